package com.alterix.monitor_ble.webinterface;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.alterix.monitor_ble.DataHelper;
import com.alterix.monitor_ble.EHOILogger;
import com.alterix.monitor_ble.R;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

/**
 * An {@link IntentService} subclass that handles asynchronous task requests in
 * a service on a separate handler thread.
 */
public final class ConnectionService extends IntentService {
    /**
     * An "action that indicates that the upload to the web server was successful.
     *
     * This value is a String that can be used for making an Intent's action.
     */
    public static final String ACTION_UP_SUCC = "com.alterix.monitor.webinterface.ConnectionService.action.UP_SUCC";

    /**
     * An "action that indicates that the upload to the web server failed.
     *
     * This value is a String that can be used for making an Intent's action.
     */
    public static final String ACTION_UP_FAIL = "com.alterix.monitor.webinterface.ConnectionService.action.UP_FAIL";

    /**
     * An "action that indicates that the request to log on to the web server was successful.
     *
     * This value is a String that can be used for making an Intent's action.
     */
    public static final String ACTION_LOGIN_SUCC = "com.alterix.monitor.webinterface.ConnectionService.action.LOGIN_SUCC";

    /**
     * An "action that indicates that the request to log on to the web server failed.
     *
     * This value is a String that can be used for making an Intent's action.
     */
    public static final String ACTION_LOGIN_FAIL = "com.alterix.monitor.webinterface.ConnectionService.action.LOGIN_FAIL";

    /**
     * An "action that indicates that the request to log off to the web server finished.
     *
     * This value is a String that can be used for making an Intent's action.
     */
    public static final String ACTION_LOGOUT_DONE = "com.alterix.monitor.webinterface.ConnectionService.action.LOGOUT_DONE";

    /**
     * An "action that indicates that the request to create an account failed.
     *
     * This value is a String that can be used for making an Intent's action.
     */
    public static final String ACTION_CACC_FAIL = "com.alterix.monitor.webinterface.ConnectionService.action.CACC_FAIL";

    /**
     * An "action that indicates that the request to create an account succeeded.
     *
     * This value is a String that can be used for making an Intent's action.
     */
    public static final String ACTION_CACC_SUCC = "com.alterix.monitor.webinterface.ConnectionService.action.CACC_SUCC";

    /**
     * An "action that indicates that the request to have a forgotten password reset failed.
     *
     * This value is a String that can be used for making an Intent's action.
     */
    public static final String ACTION_FORGOT_FAIL = "com.alterix.monitor.webinterface.ConnectionService.action.FORGOT_FAIL";

    /**
     * An "action that indicates that the request to have a forgotten password reset succeeded.
     *
     * This value is a String that can be used for making an Intent's action.
     */
    public static final String ACTION_FORGOT_SUCC = "com.alterix.monitor.webinterface.ConnectionService.action.FORGOT_SUCC";

    /**
     * An "action to upload the data to the web server.
     *
     * This value is a String that can be used for making an Intent's action.
     */
    public static final String ACTION_UPLOAD = "com.alterix.monitor.webinterface.ConnectionService.action.UPLOAD";

    /**
     * An "action to check if an upload should take place, and execute it if it is the case.
     *
     * This value is a String that can be used for making an Intent's action.
     */
    public static final String ACTION_CHECK_UPLOAD = "com.alterix.monitor.webinterface.ConnectionService.action.CHECK_UPLOAD";

    /**
     * An "action to log on to the web server.
     *
     * This value is a String that can be used for making an Intent's action.
     */
    public static final String ACTION_LOGIN = "com.alterix.monitor.webinterface.ConnectionService.action.LOGIN";

    /**
     * An "action to log off from the web server."
     *
     * This value is a String that can be used for making an Intent's action.
     */
    public static final String ACTION_LOGOUT = "com.alterix.monitor.webinterface.ConnectionService.action.LOGOUT";

    /**
     * An "action to create a new account on the web server."
     *
     * This value is a String that can be used for making an Intent's action.
     */
    public static final String ACTION_CREATEACC =
            "com.alterix.monitor.webinterface.ConnectionService.action.CREATEACC";

    /**
     * An "action to ask for a password reset e-mail to be sent."
     *
     * This value is a String that can be used for making an Intent's action.
     */
    public static final String ACTION_FORGOTPW =
            "com.alterix.monitor.webinterface.ConnectionService.action.FORGOTPW";

    /**
     * The e-mail to use for a login or account creation.
     *
     * This value is a String that can be used for making an Intent's extra.
     */
    public static final String EXTRA_EMAIL = "com.alterix.monitor.webinterface.ConnectionService.extra.EMAIL";

    /**
     * The password to use for a login or account creation.
     *
     * This value is a String that can be used for making an Intent's extra.
     */
    public static final String EXTRA_PASSWORD = "com.alterix.monitor.webinterface.ConnectionService.extra.PASSWORD";

    /**
     * Another message to send in case of a failure.
     *
     * This value is a String that can be used for making an Intent's extra.
     */
    public static final String EXTRA_MSG = "com.alterix.monitor.webinterface.ConnectionService.extra.MSG";

    /**
     * Minimum interval between uploads, in milliseconds (MS).
     */
    public static final long UPLOAD_INTERVAL = 24*60*60*1000;

    /**
     * The tag used by the logging utility.
     */
    private static final String TAG = "ConnectionService";

    /**
     * Name of the preferences file containing the token.
     */
    private static final String UPLOAD_PREFS = "ConnectionService";

    /**
     * Name of the last update time.
     */
    private static final String LAST_UPDATE = "lastUpdate";

    /**
     * Name of the login token.
     */
    private static final String LOGIN_TOKEN = "token";

    /**
     * Name of the login e-mail.
     */
    private static final String EMAIL_LOGIN = "email";

    /**
     * The web service's address, set with the system property monitor_ble.server.
     */
    private static final String SERVER = System.getProperty( "monitor_ble.server", "https://www.vendor.example" );

    /**
     * URL used to login to the web service.
     */
    private static final String LOGIN_URL = SERVER + "/wp-content/plugins/service-api/api/login.php";

    /**
     * URL used to upload data to the web service.
     */
    private static final String DATA_POST_URL = SERVER + "/wp-content/plugins/service-api/api/data.php";

    /**
     * URL used to create an account to the web service.
     */
    private static final String CREATE_ACC_URL = SERVER + "/wp-content/plugins/service-api/api/reg.php";

    /**
     * URL used to request a password reset from the web service.
     */
    private static final String FORGOT_URL = SERVER + "/wp-content/plugins/service-api/api/resetpwd.php";

    /**
     * Shared preferences that store the current login token and last upload time.
     */
    private SharedPreferences mSettings;

    /**
     * Gets the time of the last upload based on the SharedPreferences.
     *
     * @param context the context to use when accessing the SharedPreferences.
     *
     * @return the time of the last upload. If no upload happened so far, the returned
     * value is null.
     */
    public static Date getLastUploadTime( final Context context ) {
        // Static helpers open the same preferences file the service writes through mSettings, so
        // they can be called from outside the service.
        final SharedPreferences settings =
                context.getSharedPreferences( UPLOAD_PREFS, MODE_PRIVATE );
        final long val = settings.getLong( LAST_UPDATE, -1 );

        // -1 means "never uploaded". The service's own getLastUpload() uses 0 instead, which makes
        // the first data query start at the epoch.
        return val==-1 ? null : new Date( val );
    }

    /**
     * Gets the e-mail that was last used to login. If the user is currently logged in, this
     * e-mail is that of the user currently logged in.
     *
     * @param context the context to use when accessing the SharedPreferences.
     *
     * @return the last e-mail used
     */
    public static String getLoginEmail( final Context context ) {
        final SharedPreferences settings =
                context.getSharedPreferences( UPLOAD_PREFS, MODE_PRIVATE );
        // Null until a login or account creation succeeds, and null again after invalidateLogin()
        // removes the key.
        return settings.getString( EMAIL_LOGIN, null );
    }

    /**
     * Gets the next upload time based on the SharedPreferences.
     *
     * @param context the context to use when accessing the SharedPreferences.
     *
     * @return the next upload time. If no upload happened so far, the returned
     * value is null.
     */
    public static Date getNextUploadTime( final Context context ) {
        final SharedPreferences settings =
                context.getSharedPreferences( UPLOAD_PREFS, MODE_PRIVATE );
        final long val = settings.getLong( LAST_UPDATE, -1 );

        // Next upload is one day after the last one: a last upload at 1,000,000 ms gives
        // 87,400,000 ms, because 24*60*60*1000 = 86,400,000.
        return val==-1 ? null : new Date( val + UPLOAD_INTERVAL );
    }

    /**
     * Returns whether the user is logged in to the web server.
     *
     * @param context the context to use when accessing the SharedPreferences.
     *
     * @return the login state.
     */
    public static boolean isLoggedIn( final Context context ) {
        final SharedPreferences settings =
                context.getSharedPreferences( UPLOAD_PREFS, MODE_PRIVATE );
        // Logged in means only that a token is stored. setLogin(null, null) removes the key, so a
        // cleared login reads as null here.
        return settings.getString( LOGIN_TOKEN, null ) != null;
    }

    /**
     * Creates an IntentService.
     */
    public ConnectionService() {
        // The name is given to the IntentService worker thread. Intents are handled one at a time
        // on that thread.
        super( "ConnectionService" );
    }

    /**
     * @return the bad JSON message.
     */
    private String getBadJsonMessage() {
        // The same localized text is used whenever the server reply cannot be parsed as JSON.
        return getResources().getString( R.string.web_badjson );
    }

    /**
     * Contacts the server via HTTP.
     * @param req the data being sent to the server
     * @param url the URL of the HTTP server
     * @return the answer from the server
     */
    private String getHTTPResponse( final String url,
                                    final String req ) {
        System.out.println("Update to URLConnection");
        // Stays null if any I/O step throws, including timeouts and HTTP error statuses, or if the
        // reply is empty. Every caller treats null as a failed request.
        String ans = null;

        // Try to connect with the server
        try {

            final URL compatibleURL = new URL( url );
            // Only https URLs work. For any other scheme the cast throws, and that exception is
            // not caught here.
            final HttpsURLConnection connection =
                    ( HttpsURLConnection ) compatibleURL.openConnection();

            connection.setDoOutput( true );
            connection.setDoInput( true );
            connection.setRequestMethod( "POST" );
            // Times out after 10 s without reply data or 15 s without a connection. Either timeout
            // raises an IOException, so the method returns null.
            connection.setReadTimeout( 10000 );
            connection.setConnectTimeout( 15000 );

            final OutputStream os = connection.getOutputStream();
            // The request body is written as UTF-8, and the reply below is decoded the same way.
            final BufferedWriter writer = new BufferedWriter( new OutputStreamWriter( os, "UTF-8" ) );

            writer.write( req );
            writer.flush();
            writer.close();
            os.close();

            connection.connect();

            connection.getResponseCode();
            connection.getResponseMessage();

            // For HTTP status 400 and above, getInputStream() throws an IOException, so error
            // replies also come back as null.
            final InputStream inputStream = connection.getInputStream();
            BufferedReader r = new BufferedReader( new InputStreamReader( inputStream, "UTF-8" ) );
            int BUFFER_SIZE = 500;
            char[] buffer = new char[BUFFER_SIZE];
            // The reply is read to its end, as it may be longer than the buffer or come in parts.
            final StringBuilder reply = new StringBuilder();
            for ( int n; ( n = r.read( buffer ) ) != -1; ) {
                reply.append( buffer, 0, n );
            }
            r.close();
            connection.disconnect();

            // An empty reply carries no status, so it counts as a failed request too.
            if ( reply.length() > 0 ) {
                ans = reply.toString();
            }

        } catch ( final IOException e ) {
            EHOILogger
                    .getInstance( getApplicationContext() )
                    .addLineToLogFile( String.format( "A request to the online service failed: %s.", e.getMessage() ) );
        }

        return ans;

    }

    private long getLastUpload() {
        // Defaults to 0 (the epoch), not -1, so with no upload on record the interval check passes
        // and the data range covers everything.
        return mSettings.getLong( LAST_UPDATE, 0 );
    }

    private String getLoginToken() {
        // Null means the user is not logged in. handleUpload and the CHECK_UPLOAD branch both
        // depend on this.
        return mSettings.getString( LOGIN_TOKEN, null );
    }

    /**
     * Creates an account on the web service and saves the returned login.
     *
     * @param email the e-mail of the new account
     * @param password the password of the new account
     */
    private void handleAccoutCreation( final String email,
                                       final String password ) {
        // When creation succeeds, the user is also logged in: the returned token and this e-mail
        // are stored.
        final Gson gson = new Gson();
        final JsonCreateAccountRequest req = new JsonCreateAccountRequest( email, password );
        final String reqJson = gson.toJson( req );

        final String jsonResp = getHTTPResponse( CREATE_ACC_URL, reqJson );

        // If the response is fine, do something
        if ( jsonResp != null ) {
            // Read the JSON response
            try {
                final JsonResponse resp = gson.fromJson( jsonResp, JsonResponse.class );

                // Check the status
                if ( resp.getStatus() == JsonResponse.STATUS_SUCCESS ) {
                    // Save the token
                    setLogin( resp.getToken(), email );

                    // Notify caller of the success
                    postCreateAccountSuccess();
                } else {
                    // On failure the stored login is left untouched, unlike handleLogin, which
                    // clears it.
                    postCreateAccountFailure( resp.getMessage( this ) );
                }

            } catch ( final JsonSyntaxException e ) {
                postCreateAccountFailure( getBadJsonMessage() );
            } // handled

        } else {
            postCreateAccountFailure( getResources().getString( R.string.web_unknownerror ) );
        }
    }

    /**
     * Asks the web service to send a password reset e-mail.
     *
     * @param email the e-mail of the account
     */
    private void handleForgotPassRequest( final String email ) {
        // Only broadcasts the result. It never reads or changes the stored login.
        final Gson gson = new Gson();
        final JsonForgotPassRequest req = new JsonForgotPassRequest( email );
        final String reqJson = gson.toJson( req );

        final String jsonResp = getHTTPResponse( FORGOT_URL, reqJson );

        // If the response is fine, do something
        if ( jsonResp != null ) {
            // Read the JSON response
            try {
                final JsonResponse resp = gson.fromJson( jsonResp, JsonResponse.class );

                // Check the status
                if ( resp.getStatus() == JsonResponse.STATUS_SUCCESS ) {
                    // Notify caller of the success
                    postForgotPassSuccess();
                } else {
                    postForgotPassFailure( resp.getMessage( this ) );
                }

            } catch ( final JsonSyntaxException e ) {
                postForgotPassFailure( getBadJsonMessage() );
            } // handled

        } else {
            postForgotPassFailure( getResources().getString( R.string.web_unknownerror ) );
        }
    }

    /**
     * Logs in to the web service with the given credentials.
     */
    private void handleLogin( final String email,
                              final String password ) {
        final Gson gson = new Gson();
        final JsonLoginRequest req = new JsonLoginRequest( email, password );
        final String reqJson = gson.toJson( req );

        final String jsonResp = getHTTPResponse( LOGIN_URL, reqJson );

        // If the response is fine, do something
        if ( jsonResp != null ) {
            // Read the JSON response
            try {
                final JsonResponse resp = gson.fromJson( jsonResp, JsonResponse.class );

                // Check the status
                if ( resp.getStatus() == JsonResponse.STATUS_SUCCESS ) {
                    // Save the token
                    setLogin( resp.getToken(), email );

                    // Notify caller of the success
                    postLoginSuccess();
                } else {
                    // Every failed login path clears any previously stored token and e-mail before
                    // broadcasting.
                    invalidateLogin();
                    postLoginFailure( resp.getMessage( this ) );
                }

            } catch ( final JsonSyntaxException e ) {
                // Write the error to the log file
                EHOILogger
                        .getInstance( getApplicationContext() )
                        .addLineToLogFile(String.format("There was a syntax error detected when logging into the Acme online service: %s.", e.getMessage()));

                // Send error to the UI
                invalidateLogin();
                postLoginFailure( getBadJsonMessage() );
            } // handled

        } else {
            invalidateLogin();
            postLoginFailure( getResources().getString( R.string.web_unknownerror ) );
        }
    }

    /**
     * Clears the login and notifies that the logout is done.
     */
    private void handleLogout() {
        // Local only: the stored token and e-mail are removed, and the server is not contacted.
        invalidateLogin();
        postLogoutDone();
    }

    /**
     * Handle action Upload in the provided background thread with the provided
     * parameters.
     */
    private void handleUpload() {
        // Check if we are logged in
        final String token = getLoginToken();
        if ( token == null ) {
            // Only the failure broadcast is sent. No upload time is stamped and no alarm is set.
            postUploadFailure( getResources().getString( R.string.web_notloggedin ) );
        } else {
            // Get the data
            final DataHelper data = new DataHelper( this );
            // Rows from the last upload time up to now. If nothing is new, success is still
            // broadcast and the time is stamped, but no alarm is scheduled.
            final double[][] dataVec = data.getMlData( new Date( getLastUpload() ), new Date() );

            // Don't upload if no new data
            if ( dataVec.length == 0 ){
                // Notify caller of the success
                postUploadSuccess();

                // Save the new upload time
                setLastUpload( System.currentTimeMillis() );

            } else {
                // Timestamps are sent in seconds and values are passed through unchanged.
                final Collection<JsonMeasurement> col = new ArrayList<>( dataVec.length );
                for ( final double[] entry : dataVec ) {
                    // The cast applies before the division, so this is integer division of the
                    // truncated value: 1,234,567.9 becomes 1,234,567 and then 1,234.
                    col.add( new JsonMeasurement( ( long )entry[0]/1000, entry[1] ));
                }

                final Gson gson = new Gson();
                final JsonMeasurements jmeas = new JsonMeasurements( token, col );

                final String reqJson = gson.toJson( jmeas );
                final String jsonResp = getHTTPResponse( DATA_POST_URL, reqJson );

                // If the response is fine, do something
                if ( jsonResp != null ) {
                    // Read the JSON response
                    try {
                        // Steps on success: store the token from the reply, stamp the time, then
                        // set the alarm for one day later.
                        final JsonResponse resp = gson.fromJson( jsonResp, JsonResponse.class );

                        // Check the status
                        if ( resp.getStatus() == JsonResponse.STATUS_SUCCESS ) {
                            // Save the new token
                            updateToken( resp.getToken() );

                            // Save the new upload time
                            setLastUpload( System.currentTimeMillis() );

                            // Setup the next upload
                            setNextUpload();

                            postUploadSuccess();
                        } else {
                            // Any status other than STATUS_SUCCESS, including
                            // STATUS_PARTIAL_SUCCESS, logs the user out.
                            invalidateLogin();
                            postUploadFailure( resp.getMessage( this ) );

                            EHOILogger
                                .getInstance( getApplicationContext() )
                                .addLineToLogFile(String.format("Data upload failed. The response code was %d.",
                                    resp.getStatus()));

                        }

                    } catch ( final JsonSyntaxException e ) {
                        // Send error to the UI
                        invalidateLogin();
                        postUploadFailure( getBadJsonMessage() );

                        // Write the error to the log file
                        EHOILogger
                                .getInstance( getApplicationContext() )
                                .addLineToLogFile(String.format("There was a syntax error detected when logging into the Acme online service: %s.", e.getMessage()));
                    } // handled

                } else {
                    // A network or HTTP failure also clears the login, so the user has to log in
                    // again before the next upload.
                    invalidateLogin();
                    postUploadFailure( getResources().getString( R.string.web_unknownerror ) );

                    // Write the error to the log file
                    EHOILogger
                            .getInstance( getApplicationContext() )
                            .addLineToLogFile("Data upload failed due to an unknown error. The user's login has been invalidated.");
                }
            }
        }
    }

    /**
     * Clears the user login information from the configuration.
     */
    private void invalidateLogin() {
        setLogin( null, null );
    }

    /**
     * mSettings must be set here, before onHandleIntent runs, because every instance helper reads
     * it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Set up some stuff we need.
        mSettings = getSharedPreferences( UPLOAD_PREFS, MODE_PRIVATE );
    }

    @Override
    protected void onHandleIntent( final Intent intent ) {
        if ( intent != null ) {
            final String action = intent.getAction();
            // Login, account creation and password reset need these extras. Upload, check-upload
            // and logout never read b.
            final Bundle b = intent.getExtras();

            if ( action.equals( ACTION_UPLOAD ) ) {
                handleUpload();
            } else if ( action.equals( ACTION_CHECK_UPLOAD ) ) {
                // Strict comparison: after an upload at T, a check uploads only after T +
                // 86,400,000 ms, and only if a token is stored.
                if ( getLastUpload() + UPLOAD_INTERVAL < System.currentTimeMillis()
                     && getLoginToken() != null ) {
                    handleUpload();
                }
            } else if ( action.equals( ACTION_LOGIN ) ) {
                final String email = b.getString( EXTRA_EMAIL );
                final String password = b.getString( EXTRA_PASSWORD );
                handleLogin( email, password );
            } else if ( action.equals( ACTION_CREATEACC ) ) {
                final String email = b.getString( EXTRA_EMAIL );
                final String password = b.getString( EXTRA_PASSWORD );
                handleAccoutCreation( email, password );
            } else if ( action.equals( ACTION_FORGOTPW ) ) {
                final String email = b.getString( EXTRA_EMAIL );
                handleForgotPassRequest( email );
            } else if ( action.equals( ACTION_LOGOUT ) ) {
                // Actions not listed here are ignored.
                handleLogout();
            }
        }
    }

    /**
     * Sends a message saying the account creation failed.
     *
     * @param msg an additional message to send, can be null to indicate no additional
     *            information to send.
     */
    private void postCreateAccountFailure( final String msg ) {
        final Intent intent = new Intent( ACTION_CACC_FAIL );
        intent.putExtra( EXTRA_MSG, msg );
        // EXTRA_MSG may be null, and receivers must allow for that.
        sendBroadcast( intent );
    }

    /**
     * Sends a message saying the account creation succeeded.
     */
    private void postCreateAccountSuccess() {
        final Intent intent = new Intent( ACTION_CACC_SUCC );
        sendBroadcast( intent );
    }

    /**
     * Sends a message saying the requested password change failed.
     *
     * @param msg an additional message to send, can be null to indicate no additional
     *            information to send.
     */
    private void postForgotPassFailure( final String msg ) {
        final Intent intent = new Intent( ACTION_FORGOT_FAIL );
        intent.putExtra( EXTRA_MSG, msg );
        sendBroadcast( intent );
    }

    /**
     * Sends a message saying the requested password change succeeded.
     */
    private void postForgotPassSuccess() {
        final Intent intent = new Intent( ACTION_FORGOT_SUCC );
        sendBroadcast( intent );
    }

    /**
     * Sends a message saying the login failed.
     *
     * @param msg an additional message to send, can be null to indicate no additional
     *            information to send.
     */
    private void postLoginFailure( final String msg ) {
        final Intent intent = new Intent( ACTION_LOGIN_FAIL );
        intent.putExtra( EXTRA_MSG, msg );
        sendBroadcast( intent );
    }

    /**
     * Sends a message saying the login succeeded.
     */
    private void postLoginSuccess() {
        final Intent intent = new Intent( ACTION_LOGIN_SUCC );
        sendBroadcast( intent );
    }

    /**
     * Sends a message saying the logout process has finished.
     */
    private void postLogoutDone() {
        final Intent intent = new Intent( ACTION_LOGOUT_DONE );
        sendBroadcast( intent );
    }

    /**
     * Sends a message saying the upload failed.
     *
     * @param msg an additional message to send, can be null to indicate no additional
     *            information to send.
     */
    private void postUploadFailure( final String msg ) {
        final Intent intent = new Intent( ACTION_UP_FAIL );
        intent.putExtra( EXTRA_MSG, msg );
        sendBroadcast( intent );
    }

    /**
     * Sends a message saying the upload succeeded.
     */
    private void postUploadSuccess() {
        final Intent intent = new Intent( ACTION_UP_SUCC );
        sendBroadcast( intent );
    }

    /**
     * Updates the last update time.
     *
     * @param time the upload time to save.
     */
    private void setLastUpload( final long time ) {
        final SharedPreferences.Editor editor = mSettings.edit();
        editor.putLong( LAST_UPDATE, time );
        // apply() updates the in-memory values at once and writes to disk asynchronously.
        editor.apply();
    }

    /**
     * Updates the login information.
     *
     * @param token the token to save.
     */
    private void setLogin( final String token,
                           final String email ) {
        final SharedPreferences.Editor editor = mSettings.edit();
        // E-mail and token are written in one edit. Null values remove the keys.
        editor.putString( EMAIL_LOGIN, email );
        editor.putString( LOGIN_TOKEN, token );
        editor.apply();
    }

    /**
     * Schedules the next upload in the alarm manager.
     *
     */
    @SuppressLint( "NewApi" )
    private void setNextUpload() {
        // Create an intent to send to the service
        PendingIntent pIntent = PendingIntent.getService(this, 0,
                 new Intent(ConnectionService.ACTION_UPLOAD, null, this, ConnectionService.class),
                 PendingIntent.FLAG_CANCEL_CURRENT);

        // Schedule the action
        AlarmManager am = ( AlarmManager ) getSystemService(Context.ALARM_SERVICE);
        // setExact exists only from API 19, hence the version check and the NewApi suppression.
        // Older versions use set(). FLAG_CANCEL_CURRENT replaces any alarm intent set earlier.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
            // RTC does not wake the device; a sleeping device runs the upload at its next wake.
            // The alarm sends ACTION_UPLOAD, so the interval check is skipped.
            am.setExact( AlarmManager.RTC, UPLOAD_INTERVAL + System.currentTimeMillis(), pIntent );
        } else {
            am.set( AlarmManager.RTC, UPLOAD_INTERVAL + System.currentTimeMillis(), pIntent );
        }

        // Recomputed for the log only, so it can differ slightly from the scheduled alarm time.
        final Date myDate = new Date();
        myDate.setTime(UPLOAD_INTERVAL + System.currentTimeMillis());


        EHOILogger
                .getInstance( getApplicationContext() )
                .addLineToLogFile( String.format("The next data upload time was set to: %s.", myDate.toString()) );
    }

    /**
     * Updates the login token; should be done after a successful login request.
     *
     * @param token the token to save.
     */
    private void updateToken( final String token ) {
        // Only the token changes; the stored e-mail is kept.
        final SharedPreferences.Editor editor = mSettings.edit();
        editor.putString( LOGIN_TOKEN, token );
        editor.apply();
    }
}
