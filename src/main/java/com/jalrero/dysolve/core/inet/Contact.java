/*
 * Carries one contact operation as a serializable payload: a login plus an action code. The
 * one-argument constructor always sets REQUEST_CONTACT (201), while the two-argument one sets
 * CONFIRM_CONTACT (202) when confirmed and IGNORE_CONTACT (203) when not.
 */
package com.jalrero.dysolve.core.inet;

import java.io.Serializable;

public class Contact implements Serializable {

    public static final int REQUEST_CONTACT = 201;
    public static final int CONFIRM_CONTACT = 202;
    public static final int IGNORE_CONTACT = 203;

    private int action;

    private String contactLogin;

    public Contact(String contactLogin) {
        this.contactLogin = contactLogin;
        action = REQUEST_CONTACT;
    }

    public Contact(String contactLogin, boolean isConfirmed) {
        this.contactLogin = contactLogin;
        action = isConfirmed ? CONFIRM_CONTACT : IGNORE_CONTACT;
    }

    public int getAction() {
        return action;
    }

    public String getContactLogin() {
        return contactLogin;
    }
}
