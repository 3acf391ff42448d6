/*
 * Notifies subclasses when the app comes back after being away for at least one minute. Callers
 * invoke pause and resume from the matching activity lifecycle callbacks. The pause time is
 * static, so every instance compares against the last pause of any activity.
 */
package com.jalreza.de.units;

import android.app.Activity;
import android.util.Log;

import java.util.concurrent.TimeUnit;

public abstract class AppStateChangeDetector {
    /**
     * Static and starting at 0, so a resume before any pause measures from the epoch and triggers
     * onAppResumed.
     */
    private static long lastPauseTime;
    private Activity activity;

    protected AppStateChangeDetector(Activity activity) {
        this.activity = activity;
    }
    public void pause()
    {
        Log.d("AppStateChangeDetector", "onPause " + activity);
        lastPauseTime = System.currentTimeMillis();
    }

    public void resume()
    {
        Log.d("AppStateChangeDetector", "onResume " + activity);
        long timeSinceLastPause = System.currentTimeMillis() - lastPauseTime;
        long minutes = TimeUnit.MILLISECONDS.toMinutes(timeSinceLastPause);

        // toMinutes truncates, so 59999 ms away gives 0 and no callback, while 60000 ms gives 1.
        if (minutes >= 1) {
            Log.d("AppStateChangeDetector", "onAppResumed");

            onAppResumed();
        }
    }

    protected abstract void onAppResumed();
}
