/*
 * Checked exception carrying no message or data; only its type signals.
 */
package com.jalrero.dysolve.core.database;

public class InvalidArrayContentException extends Exception {

    public InvalidArrayContentException() {
    }
}
