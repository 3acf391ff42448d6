/*
 * Sets up the application object: ACRA crash reporting configured by the class annotation (dialog
 * mode with the listed report fields), a NotificationQueue kept for the app's lifetime, and an
 * early load of the AsyncTask class.
 */
package com.jalreza.de;

import android.app.Application;
import android.util.Log;

import com.jalreza.de.units.NotificationQueue;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "", resNotifText = R.string.crash_notif_text,
        resNotifTitle = R.string.crash_notif_title, mode = ReportingInteractionMode.DIALOG,
        resNotifTickerText = R.string.crash_notif_ticker_text,
        resNotifIcon = android.R.drawable.stat_notify_error,
        resDialogTitle = R.string.crash_dialog_title,
        resDialogText = R.string.crash_dialog_text,
        resDialogIcon = android.R.drawable.ic_dialog_info,
        resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
        mailTo = "reports@app.example",
        resToastText = R.string.crash_toast_text,
        additionalSharedPreferences = {"ACRA"}, customReportContent = {ReportField.APP_VERSION_CODE,
        ReportField.APP_VERSION_NAME, ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL,
        ReportField.SHARED_PREFERENCES, ReportField.STACK_TRACE, ReportField.CUSTOM_DATA})
public class Fuhrerschein extends Application {

    private NotificationQueue notificationQueue;

    // Returns null until onCreate has run.
    public NotificationQueue getNotificationQueue()
    {
        return notificationQueue;
    }
    
    @Override
    public void onCreate() {
        // ACRA.init runs before super.onCreate and the rest of startup, so later failures in
        // onCreate can already be reported.
        ACRA.init(this);
        super.onCreate();

        notificationQueue = new NotificationQueue();
        
        try {
            // Loads AsyncTask on the thread that runs onCreate; a failure is only logged, and
            // startup continues.
            Class.forName("android.os.AsyncTask");
        } catch(Throwable ignore) {
            Log.d("Fuhrerschein", "android.os.AsyncTask not found!");
            ignore.printStackTrace();
        }
    }

}
