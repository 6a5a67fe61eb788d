/*
 * Holds the e-mail and password that Gson serializes, by field name, into the JSON body of an
 * account creation request.
 */
package com.alterix.monitor_ble.webinterface;

public final class JsonCreateAccountRequest {

    /**
     * The user e-mail address.
     */
    private final String email;

    /**
     * The user password.
     */
    private final String password;

    public JsonCreateAccountRequest( final String email,
                                     final String password ) {
        super();

        this.email = email;
        this.password = password;
    }
}
