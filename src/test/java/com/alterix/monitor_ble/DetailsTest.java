/*
 * Fills the patient details list row by row through the dialog each row opens. It then checks the
 * PatientDetails preferences, the rows' text and the row count after an address is removed. The
 * list field is set once the details fragment is on screen, and the open, enter and pickDate
 * helpers all rely on it. Each helper clicks a row, idles the main looper so the click's dialog is
 * shown, and acts on the most recent dialog.
 */
package com.alterix.monitor_ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DetailsTest extends AppTest {
    private ListView list;

    private AlertDialog open(int position) {
        shadowOf(list).performItemClick(position);
        idle();
        // getLatestDialog returns whichever dialog was shown last, so a row that opens no dialog
        // would hand back the previous one.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void enter(int position, String text) {
        AlertDialog dialog = open(position);
        ((TextView) dialog.findViewById(R.id.et_detail)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void pickDate(int position, int year, int month, int day) {
        DatePickerDialog dialog = (DatePickerDialog) open(position);
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String row(int position) {
        // Passing no recycled view makes the adapter build a fresh row, so the text reflects its
        // data now rather than an older on-screen row.
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    @Test
    public void eachDetailSetThroughItsDialogIsStoredAndShown() {
        // commit() writes synchronously, so these values are stored before startApp() runs.
        app.getSharedPreferences("ConnectionService", Context.MODE_PRIVATE).edit()
                .putString("token", "t").putString("email", "pat@example.com").commit();
        MainActivity main = startApp();
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(SeresApplication.CONNECT_TAB_POS);
        idle();
        main.findViewById(R.id.btn_details).performClick();
        idle();
        list = (ListView) main.getSupportFragmentManager().findFragmentByTag("details_fragment").getView();

        enter(1, "Pat Smith");
        enter(3, "12345");
        // Months count from zero, so 2 is March. The stored value keeps that zero-based month,
        // 1985 * 10000 + 2 * 100 + 7 = 19850207, while the row shows 7 March.
        pickDate(5, 1985, 2, 7);
        // Item 1 of the ostomy type list is the one stored as Ileostomy below.
        shadowOf((AlertDialog) open(7)).clickOnItem(1);
        idle();
        AlertDialog frequency = open(9);
        ((NumberPicker) shadowOf(frequency).getView()).setValue(10);
        frequency.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Month 10 is November, matching the midnight GregorianCalendar expected as the cumulative
        // start time.
        pickDate(11, 2026, 10, 2);
        enter(13, "a@example.com");
        enter(14, "b@example.com");

        SharedPreferences details = app.getSharedPreferences("PatientDetails", Context.MODE_PRIVATE);
        assertEquals("Pat Smith", details.getString("name", null));
        assertEquals("12345", details.getString("patientnumber", null));
        assertEquals(19850207, details.getInt("dateofbirth", -1));
        assertEquals("Ileostomy", details.getString("ostomytype", null));
        assertEquals(10, details.getInt("reportfrequency", -1));
        assertEquals(new GregorianCalendar(2026, Calendar.NOVEMBER, 2).getTimeInMillis(),
                details.getLong("cumulativestarttime", -1));
        assertTrue(DetailsFragment.detailsSet(app));

        assertEquals("Pat Smith", row(1));
        assertEquals(java.text.DateFormat.getDateInstance().format(
                new GregorianCalendar(1985, Calendar.MARCH, 7).getTime()), row(5));
        assertEquals("Every 10 days", row(9));
        // Two addresses give 16 rows and removing one leaves 15, so each address has its own row.
        assertEquals(16, list.getCount());

        String first = row(13);
        // Either address may land in row 13, so the check is only that the one left is not the one
        // that row showed.
        open(13).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(15, list.getCount());
        String left = details.getString("emailadresses_sep", "");
        assertTrue(left.equals("a@example.com") || left.equals("b@example.com"));
        assertTrue(!left.equals(first));
    }

    @Test
    public void addressesAreJoinedWithTheSeparator() {
        DetailsFragment details = new DetailsFragment();
        // The separator goes only between elements, so an empty array joins to an empty string.
        assertEquals("a@x.org@@@b@x.org", details.join(new String[] { "a@x.org", "b@x.org" }, "@@@"));
        assertEquals("", details.join(new String[0], "@@@"));
    }
}
