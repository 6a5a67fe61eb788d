/*
 * Tests the Connect tab against WebServiceStandIn, a local HTTPS service started before each test.
 * The tests cover creating an account, logging out and back in, a wrong password, an address in
 * use or badly formed, password reset, and uploading readings. Each helper types into the tab's
 * fields and clicks, then runs the started services, so a request is finished before the asserts
 * read the login state, the latest toast and the data the service recorded.
 */
package com.alterix.monitor_ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alterix.monitor_ble.webinterface.ConnectionService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.WebServiceStandIn;

/**
 * With this mode, Robolectric leaves Conscrypt out, so HTTPS runs on the JVM's own TLS provider.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WebTest extends AppTest {
    private static final String EMAIL = "pat@example.com";
    private WebServiceStandIn web;
    private MainActivity main;

    @Before
    public void openConnectTab() throws Exception {
        // start() gives the one server for the JVM, emptied of accounts, tokens, readings and
        // reset requests, so each test begins with no account.
        web = WebServiceStandIn.start();
        main = startApp();
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(SeresApplication.CONNECT_TAB_POS);
        idle();
    }

    private void type(int id, String text) {
        ((TextView) main.findViewById(id)).setText(text);
    }

    /**
     * runServices() follows each click, so any service the click started has run before the caller
     * asserts.
     */
    private void click(int id) throws Exception {
        main.findViewById(id).performClick();
        runServices();
    }

    /**
     * Opens the create form, types the same address into both address fields and secret into both
     * password fields, accepts the terms and submits. logIn relies on that password.
     */
    private void createAccount(String email) throws Exception {
        click(R.id.button_create);
        type(R.id.et_email, email);
        type(R.id.et_emailconfirm, email);
        type(R.id.et_password, "secret");
        type(R.id.et_passwordconfirm, "secret");
        ((CheckBox) main.findViewById(R.id.cb_terms)).setChecked(true);
        click(R.id.btn_create);
    }

    /**
     * Logs in as EMAIL; passing secret matches createAccount, and any other password is refused.
     */
    private void logIn(String password) throws Exception {
        type(R.id.et_email, EMAIL);
        type(R.id.et_password, password);
        click(R.id.button_login);
    }

    @Test
    public void anAccountIsCreatedThenLoggedOutAndInAgain() throws Exception {
        createAccount(EMAIL);
        assertTrue(ConnectionService.isLoggedIn(app));
        assertEquals(EMAIL, ((TextView) main.findViewById(R.id.tv_logged)).getText().toString());

        click(R.id.btn_logout);
        assertFalse(ConnectionService.isLoggedIn(app));
        assertEquals("Logged out.", ShadowToast.getTextOfLatestToast());

        logIn("secret");
        assertTrue(ConnectionService.isLoggedIn(app));
        assertEquals("Logged in.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        createAccount(EMAIL);
        click(R.id.btn_logout);
        logIn("wrong");
        assertFalse(ConnectionService.isLoggedIn(app));
        assertEquals("Login failed: Wrong e-mail address or password.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theServiceRefusesAnAddressInUseAndTheFormABadAddress() throws Exception {
        createAccount(EMAIL);
        click(R.id.btn_logout);
        // The second createAccount with the same address, made after logout, reaches the service,
        // and the service answers that the address exists.
        createAccount(EMAIL);
        assertEquals("The account could not be created: An account with this e-mail address already exists.",
                ShadowToast.getTextOfLatestToast());

        click(R.id.button_create);
        // The service's address pattern would accept this address, so the refusal checked here
        // comes from the form, as the null next started service shows.
        type(R.id.et_email, "pat@-example.com");
        type(R.id.et_emailconfirm, "pat@-example.com");
        ((CheckBox) main.findViewById(R.id.cb_terms)).setChecked(true);
        click(R.id.btn_create);
        assertEquals("The e-mail address is not valid.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Opens the forgot-password dialog, types the address into the dialog's own et_email field and
     * confirms with the positive button.
     */
    private void askForReset(String email) throws Exception {
        main.findViewById(R.id.button_forgot).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.et_email)).setText(email);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runServices();
    }

    @Test
    public void aPasswordResetIsAskedForAKnownAddressOnly() throws Exception {
        // Before any account exists the service answers that no account has the address; after one
        // is created the reset succeeds, and exactly one request for EMAIL is recorded.
        askForReset(EMAIL);
        assertEquals("The password could not be reset: No account has this e-mail address.",
                ShadowToast.getTextOfLatestToast());

        createAccount(EMAIL);
        click(R.id.btn_logout);
        askForReset(EMAIL);
        assertEquals("A password reset e-mail has been sent.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(EMAIL), web.resetRequests());
    }

    @Test
    public void readingsSinceTheLastUploadAreUploadedAndTheNextUploadIsSet() throws Exception {
        // Two readings, stored two seconds and one second before now, exist before the account
        // does; creating the account uploads both without update being pressed.
        int device = pairSensor();
        reading(device, 330, System.currentTimeMillis() - 2000);
        reading(device, 340, System.currentTimeMillis() - 1000);
        createAccount(EMAIL);

        List<double[]> uploaded = web.readings(EMAIL);
        assertEquals(2, uploaded.size());
        // Each uploaded pair is time then vol, so index 1 is the volume: a first value of 330 is
        // expected to arrive as about 81.1, within 0.5.
        assertEquals(81.1, uploaded.get(0)[1], 0.5);
        assertNotNull(ConnectionService.getLastUploadTime(app));
        assertTrue(((TextView) main.findViewById(R.id.tv_next)).getText().length() > 0);
        boolean next = false;
        // Any scheduled intent carrying ACTION_UPLOAD counts as the next upload being set.
        for (Intent i : scheduled()) next |= ConnectionService.ACTION_UPLOAD.equals(i.getAction());
        assertTrue(next);

        reading(device, 350, System.currentTimeMillis());
        click(R.id.btn_update);
        // The service appends each upload, so a total of three rather than five shows that update
        // sent only the new reading.
        assertEquals(3, web.readings(EMAIL).size());
        assertEquals("Readings uploaded.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefusedUploadLogsOut() throws Exception {
        createAccount(EMAIL);
        reading(pairSensor(), 330, System.currentTimeMillis());
        // The saved token is replaced with one the service never issued, so data.php finds no
        // owner for it and answers with an invalid token, which must log the app out.
        app.getSharedPreferences("ConnectionService", Context.MODE_PRIVATE).edit().putString("token", "expired").commit();
        click(R.id.btn_update);
        assertFalse(ConnectionService.isLoggedIn(app));
        assertTrue(web.readings(EMAIL).isEmpty());
        assertEquals("The upload failed: Your session has expired. Please log in again.", ShadowToast.getTextOfLatestToast());
        // Finding the login button shows the tab is back on its login form.
        assertNotNull(main.findViewById(R.id.button_login));
    }
}
