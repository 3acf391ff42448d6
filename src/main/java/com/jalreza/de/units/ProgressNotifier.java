package com.jalreza.de.units;

import android.app.NotificationManager;
import android.content.Context;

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
        notificationBuilder = new NotificationCompat.Builder(context, "VCL_JALREZA");
        notificationBuilder
                .i(initialProgress)
                .o(R.drawable.launcher_icon)
                .l(true);
    }

    private void show() {
        if (enabled)
            notificationManager.notify(300, notificationBuilder.a());
    }

    void start(int max) {
        maxProgress = max;
        notificationBuilder
                .h("0/" + max)
                .setProgress(maxProgress, 0, false);
        show();
    }

    void cancel() {
        notificationManager.cancel(300);
    }

    void setProgress(int progress) {
        notificationBuilder
                .h(progress + "/" + maxProgress)
                .setProgress(maxProgress, progress, false);
        show();
    }

    public void disable() {
        enabled = false;
    }
}
