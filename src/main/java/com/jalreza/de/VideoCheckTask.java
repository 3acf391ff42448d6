/*
 * Progress notification task used for the HD video check: it runs the given callback only when the
 * result list has at least one entry, and an empty result does nothing.
 */
package com.jalreza.de;

import android.content.Context;

import com.jalreza.de.units.ProgressNotifier;

import java.util.ArrayList;

class VideoCheckTask extends ProgressNotifier<ArrayList<String>> {
    private Runnable onVideosFound;

    VideoCheckTask(Context context, Runnable onVideosFound) {
        super(context, context.getString(R.string.notification_title_high_resolution_video_assets_check_in_progress));
        this.onVideosFound = onVideosFound;
    }

    @Override
    public void onResult(ArrayList<String> result) {
        if (result.size() > 0) {
            onVideosFound.run();
        }
    }
}
