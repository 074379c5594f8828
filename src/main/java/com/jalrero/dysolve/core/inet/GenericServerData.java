package com.jalrero.dysolve.core.inet;

/**
 * Holds constants only and cannot be instantiated. Both ports share the one server address.
 */
public class GenericServerData {

    /** The system property "dysolve.server.address" points runs and tests at another server. */
    public static final String DYSOLVE_SERVER_IP_ADDRESS =
            System.getProperty("dysolve.server.address", "203.0.113.10");
    public static final int DYSOLVE_DOCUMENT_SERVER_PORT = 47047;
    public static final int DYSOLVE_BILLING_SERVER_PORT = 47048;

    private GenericServerData () {}
}
