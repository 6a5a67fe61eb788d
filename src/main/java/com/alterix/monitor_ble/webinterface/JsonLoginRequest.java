/*
 * Holds the e-mail and password Gson serializes, by field name, into a login request body.
 */
package com.alterix.monitor_ble.webinterface;

public final class JsonLoginRequest {

    private final String email;

    private final String password;

    public JsonLoginRequest( final String email,
                             final String password ) {
        super();

        this.email = email;
        this.password = password;
    }


}
