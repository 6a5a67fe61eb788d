/*
 * Exercises the help screen opened from MainActivity's menu, plus the settings and about screens.
 * Help rows are clicked through the ListView shadow, and the dialog a row opens is taken as the
 * latest shown dialog. Log loading goes through AsyncTask: one test runs it inline, and the other
 * defers it until after the log dialog is closed.
 */
package com.alterix.monitor_ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class HelpTest extends AppTest {
    private AlertDialog openRow(ListView list, int position) {
        shadowOf(list).performItemClick(position);
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void helpOpensOverTheTabsWithTheLogAndSupport() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Written before startup with background work running inline, so the log dialog can show
        // it when opened.
        EHOILogger.getInstance(app).addLineToLogFile("First line");
        MainActivity main = startApp();
        shadowOf(main).clickMenuItem(R.id.menu_help);
        idle();
        ListView list = main.findViewById(R.id.base_list_view);
        // Row 7 opens the log, row 6 the support contacts and row 1 the legal screen.
        assertEquals(8, list.getCount());

        AlertDialog log = openRow(list, 7);
        assertTrue(((TextView) log.findViewById(R.id.tv_logtext)).getText().toString().contains("First line"));
        log.findViewById(R.id.button_resetlog).performClick();
        idle();
        // Resetting empties the log, so its display text is the empty string.
        assertEquals("", EHOILogger.getInstance(app).presentLogForDisplay());

        openRow(list, 6).findViewById(R.id.btn_send_sms).performClick();
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals("sms", sms.getData().getScheme());
        // The SMS body contains Android; the email button instead uses ACTION_SENDTO with a mailto
        // address.
        assertTrue(sms.getStringExtra("sms_body").contains("Android"));
        openRow(list, 6).findViewById(R.id.btn_send_email).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        shadowOf(list).performItemClick(1);
        // Row 1 starts LegalActivity directly rather than opening a dialog.
        assertEquals(LegalActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.onBackPressed();
        idle();
        // Back closes the help screen, so its list is gone from the activity's views.
        assertNull(main.findViewById(R.id.base_list_view));
    }

    @Test
    public void aLogClosedBeforeItIsReadOrAPhoneWithNoMessagingAppLeavesTheHelpOpen() {
        List<Runnable> background = new ArrayList<>();
        // Log loading is queued so the log dialog can be cancelled before the load finishes;
        // running the queue afterwards must not fail.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        MainActivity main = startApp();
        shadowOf(main).clickMenuItem(R.id.menu_help);
        idle();
        ListView list = main.findViewById(R.id.base_list_view);
        openRow(list, 7).findViewById(R.id.button_cancellog).performClick();
        idle();
        background.forEach(Runnable::run);
        idle();

        // With activity checks on, an intent that no installed app resolves fails to start, as on
        // a phone with no messaging app, and the help list must stay on screen.
        shadowOf(app).checkActivities(true);
        openRow(list, 6).findViewById(R.id.btn_send_sms).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNotNull(main.findViewById(R.id.base_list_view));
    }

    @Test
    public void settingsSwitchesDemoMode() {
        MainActivity main = startApp();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Intent settings = shadowOf(main).getNextStartedActivity();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        // Clicking the first settings row turns demo mode on.
        shadowOf(activity.getListView()).performItemClick(0);
        assertTrue(SeresApplication.inDemoMode(app));
    }

    @Test
    public void aboutShowsTheLegalText() {
        MainActivity main = startApp();
        shadowOf(main).clickMenuItem(R.id.menu_about);
        Intent about = shadowOf(main).getNextStartedActivity();
        LegalActivity activity = Robolectric.buildActivity(LegalActivity.class, about).setup().get();
        // The legal screen's text view holds the disclaimer.
        assertTrue(((TextView) activity.findViewById(R.id.tv_legal)).getText().toString().contains("not medical advice"));
    }
}
