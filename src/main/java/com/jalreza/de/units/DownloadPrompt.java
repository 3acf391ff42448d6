/*
 * Asks the user whether to download videos after checking connectivity; on a mobile connection,
 * the user must first approve the data use. Confirming starts a VideoManager2 download. Declining
 * stops video downloads and switches quality to WVGA.
 */
package com.jalreza.de.units;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.jalreza.de.R;

public class DownloadPrompt {

    private Context context;

    public DownloadPrompt(Context context) {
        this.context = context;
    }

    /**
     * Always passes both resource ids, so this prompt always has a Later button.
     */
    private void showDownloadPrompt(final String message) {
        showPrompt(message,
                R.string.cDOWNLOAD_NOW,
                R.string.cDOWNLOAD_LATER);
    }

    /**
     * A neg_button_res_id of zero or less leaves out the negative button, while the positive
     * button always opens the download manager.
     */
    private void showPrompt(String message, int action_res_id, int neg_button_res_id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);

        // OK button: open download manager
        builder.setPositiveButton(action_res_id, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openDownloadManager();
            }
        });

        // Later button: stop downloading videos
        if (neg_button_res_id > 0)
            builder.setNegativeButton(neg_button_res_id, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    VideoManager2.stopDownloadingVideos(context);
                    VideoManager2.setQualityWvga(context);
                    dialog.dismiss();
                }
            });

        AlertDialog aldev = builder.create();

        aldev.show();
    }

    public void promptForDownload(final String message)
    {
        // Without a network, only the no-internet dialog appears; the cast means the context must
        // be an Activity on this path.
        if (!AppUtils.hasActiveNetwork(context)) {
            AppUtils.showNoInternetDialog((Activity)context);
            return;
        }

        if (AppUtils.isMobileConnected(context)) {
            // On mobile data, the download prompt appears only after the user accepts the data
            // transfer dialog.
            AppUtils.showDataTransferDialog(context, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    showDownloadPrompt(message);
                }
            });
        } else {
            showDownloadPrompt(message);
        }
    }
    public void openDownloadManager() {
        VideoManager2.DownloadListener vl = null;
        // Passes the context as download listener only when it implements DownloadListener;
        // otherwise the manager receives null.
        if (context instanceof VideoManager2.DownloadListener)
            vl = (VideoManager2.DownloadListener)context;
        VideoManager2 vm = new VideoManager2(context, vl);
        vm.startDownload();
    }

}
