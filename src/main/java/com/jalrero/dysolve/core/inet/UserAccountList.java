/*
 * Collects user accounts in insertion order for contact-request tasks. getAccounts returns the
 * internal list itself, so a caller's edits change it.
 */
package com.jalrero.dysolve.core.inet;

import java.io.Serializable;
import java.util.LinkedList;

public class UserAccountList implements Serializable {

    public static final int GET_CONTACT_REQUESTS = 601;

    private LinkedList<UserAccount> accounts;

    UserAccountList() {
        accounts = new LinkedList<>();
    }

    public void addNewAccount(UserAccount account) {
        accounts.add(account);
    }

    public LinkedList<UserAccount> getAccounts() {
        return accounts;
    }
}
