/*
 * One reading that Gson writes as a JSON object with fields time and vol.
 */
package com.alterix.monitor_ble.webinterface;

public final class JsonMeasurement {
    private final long time;
    private final double vol;

    public JsonMeasurement(final long time,
                           final double vol) {
        this.time = time;
        this.vol = vol;
    }
}
