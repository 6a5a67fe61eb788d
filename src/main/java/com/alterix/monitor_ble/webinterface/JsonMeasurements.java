/*
 * Upload body that Gson writes as the login token plus an array of measurement objects under data.
 */
package com.alterix.monitor_ble.webinterface;

import java.util.Collection;

public final class JsonMeasurements {
    private final String token;

    private final Collection<JsonMeasurement> data;

    public JsonMeasurements( final String token,
                          final Collection<JsonMeasurement> data ) {
        this.token = token;
        this.data = data;
    }
}
