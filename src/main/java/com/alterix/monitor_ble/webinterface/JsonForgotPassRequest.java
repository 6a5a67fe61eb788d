/*
 * Carries the e-mail that Gson serializes as the body of a password reset request.
 */
package com.alterix.monitor_ble.webinterface;

public final class JsonForgotPassRequest {

    /**
     * The user e-mail address.
     */
    private final String email;

    public JsonForgotPassRequest( final String email ) {
        super();

        this.email = email;
    }
}
