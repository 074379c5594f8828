/*
 * Describes one user account. The login is read from the wrapped credentials, while city and
 * organization stay null until addInformation sets both together.
 */
package com.jalrero.dysolve.core.inet;

import java.io.Serializable;

public class UserAccount implements Serializable {

    /**
     * Action code that SingleNetworkTask assigns to tasks built around a UserAccount.
     */
    public static final int GET_ACCOUNT_INFORMATION = 401;

    private UserCredentials credentials;
    private String city;
    private String organization;

    public UserAccount(UserCredentials prCredentials) {
        credentials = prCredentials;
    }

    public void addInformation(String prCity, String prOrganization) {
        city = prCity;
        organization = prOrganization;
    }

    public String getUserName() {
        return credentials.getLogin();
    }

    public String getCity() {
        return city;
    }

    public String getOrganization() {
        return organization;
    }
}
