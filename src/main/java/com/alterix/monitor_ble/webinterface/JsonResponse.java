/*
 * Receives the server's JSON reply through Gson, which fills the fields by name, and maps an
 * optional reason code to a user-facing string resource. Callers compare getStatus with the STATUS
 * constants, then read getToken on success or getMessage on failure.
 */
package com.alterix.monitor_ble.webinterface;

import android.content.Context;

import com.alterix.monitor_ble.R;

public final class JsonResponse {

    public static final int STATUS_ERROR = 0;

    public static final int STATUS_SUCCESS = 1;

    public static final int STATUS_PARTIAL_SUCCESS = 2;

    public static final int REASON_INTERNAL_ERROR = 1;

    public static final int REASON_MALFORMED_JSON = 2;

    public static final int REASON_INSUFFICIENT_DATA = 3;

    public static final int REASON_EMAIL_INVALID = 4;

    public static final int REASON_EMAIL_EXISTS = 5;

    public static final int REASON_LOGON_FAILED = 6;

    public static final int REASON_INVALID_TOKEN = 7;

    public static final int REASON_EMAIL_NOT_FOUND = 8;

    /**
     * Boxed so a reply without a reason stays null, which getStringResourceForReason maps to the
     * unknown-error string.
     */
    private Integer reason;

    /**
     * Stays 0, equal to STATUS_ERROR, when the reply has no status field.
     */
    private int status;

    private String token;

    private String message;

    /**
     * Does not use the message field; the text comes from the reason code.
     */
    public String getMessage( final Context context ) {
        return context.getResources().getString( getStringResourceForReason() );
    }

    public Integer getReason() {
        return reason;
    }

    public int getStatus() {
        return status;
    }

    /**
     * For example, reason 5 gives web_emailexists, while codes outside 1 to 8 fall to the default.
     */
    private int getStringResourceForReason() {
        if ( reason != null ) {
            switch( reason ) {
                case REASON_EMAIL_INVALID:
                    return R.string.web_emailnotvalid;

                case REASON_EMAIL_EXISTS:
                    return R.string.web_emailexists;

                case REASON_INSUFFICIENT_DATA:
                    return R.string.web_insuffdata;

                case REASON_MALFORMED_JSON:
                    return R.string.web_badjson;

                case REASON_INTERNAL_ERROR:
                    return R.string.web_internalerror;

                case REASON_INVALID_TOKEN:
                    return R.string.web_invalidtoken;

                case REASON_LOGON_FAILED:
                    return R.string.web_logonfailed;

                case REASON_EMAIL_NOT_FOUND:
                    return R.string.web_emailnotfound;

                default:
                    return R.string.web_unknownerror;
            }
        } else {
            return R.string.web_unknownerror;
        }
    }

    public String getToken() {
        return token;
    }


}
