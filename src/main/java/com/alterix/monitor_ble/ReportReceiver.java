/*
 * Routes this app's report broadcasts: alarm wake-ups and device boot start a report-due check in
 * ReportService, while the send action, fired from the report notification, opens
 * ReportGenActivity to build the graphs.
 */
package com.alterix.monitor_ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ReportReceiver extends BroadcastReceiver {
    /** Action for ReportReceiver */
    protected static final String ACTION_REPORT_SERV_WAKE = "com.alterix.monitor.ReportReceiver.action.REPORT_SERV_WAKE";
    /** Action for ReportReceiver */
    protected static final String ACTION_REPORT_SERV_SEND = "com.alterix.monitor.ReportReceiver.action.REPORT_SERV_SEND";

    /**
     * Standard boot action, so the due check, and the alarm it may set, run again after a restart.
     */
    public static final String      ACTION_BOOT           = "android.intent.action.BOOT_COMPLETED";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals(ACTION_REPORT_SERV_WAKE) || action.equals(ACTION_BOOT)) {
            Intent serv = new Intent(ReportService.ACTION_REPORT_CHECK, null, context,
                    ReportService.class);
            context.startService(serv);
        }
        else if (action.equals(ACTION_REPORT_SERV_SEND)) {
            Intent activity = new Intent(context, ReportGenActivity.class);
            // A receiver's context is not an activity, so the new activity needs its own task.
            activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(activity);
        }
    }

}
