package com.jalrero.dysolve.core.inet;

import java.io.Serializable;

/**
 * A user's login and password, as sent to the server with every task. An empty password asks
 * only about the login and authorizes nobody.
 */
public class UserCredentials implements Serializable {

    private String login;
    private String password;

    public UserCredentials(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }
}
