/*
 * Shows progress as an ongoing, low-importance notification with a bar and an n/max text.
 * Subclasses call start with the total, then setProgress for each step, and cancel at the end. All
 * of these use the same notification id, so each post replaces the previous one. onResult is left
 * to subclasses for delivering results.
 */
package com.jalreza.de.units;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.jalreza.de.R;

public abstract class ProgressNotifier<T_RESULTS> {
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private int maxProgress;
    private boolean enabled = true;

    public abstract void onResult(T_RESULTS param);

    protected ProgressNotifier(Context context, String initialProgress)
    {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android 8.0 and later require a channel before posting, and the initial text doubles as
        // the channel name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(new NotificationChannel("VCL_JALREZA", initialProgress, NotificationManager.IMPORTANCE_LOW));
        notificationBuilder = new NotificationCompat.Builder(context, "VCL_JALREZA");
        notificationBuilder
                .setContentTitle(initialProgress)
                .setSmallIcon(R.drawable.launcher_icon)
                .setOngoing(true);
    }

    /**
     * When disabled, the builder still receives updates, but nothing is posted.
     */
    private void show() {
        if (enabled)
            notificationManager.notify(300, notificationBuilder.build());
    }

    void start(int max) {
        maxProgress = max;
        notificationBuilder
                .setContentText("0/" + max)
                .setProgress(maxProgress, 0, false);
        show();
    }

    void cancel() {
        notificationManager.cancel(300);
    }

    /**
     * Example: after start(20), setProgress(5) shows 5/20 with the bar a quarter full. Before
     * start is called, maxProgress is 0.
     */
    void setProgress(int progress) {
        notificationBuilder
                .setContentText(progress + "/" + maxProgress)
                .setProgress(maxProgress, progress, false);
        show();
    }

    /**
     * Does not remove a notification that is already shown; only cancel does that.
     */
    public void disable() {
        enabled = false;
    }
}
