/*
 * Plays a question's video inside a dialog and handles the fallbacks around it. playVideo picks a
 * source from the saved quality: a ZipFileProvider content URI for WVGA or a missing file,
 * otherwise the local file under storageDir. prepareVideo then requests a start and launches
 * ProgressTimerTask, which polls the view on the UI thread until playback moves. A start request
 * waits in startPending until the prepared callback sets playbackReady. Errors fall back from HD
 * to WVGA, retry once, then offer online mode and stream from the server via loadRemoteVideo,
 * which reports to the host Activity through VideoDialogListener when there is no network.
 */
package com.jalreza.de.units;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.jalreza.de.R;
import com.jalreza.de.provider.ZipFileProvider;
import com.jalreza.de.util.MutedVideoView;

import java.io.File;

@SuppressWarnings("WeakerAccess")
public class VideoDialog extends Dialog {

    public static boolean enabled = true;

    private VideoDownloadTask downloadTask;
    /**
     * While false, completion, a tap release or back starts a VideoDownloadTask for videoName;
     * playVideo sets it true on every path, loadRemoteVideo sets it false, and the download task's
     * callback can set either value.
     */
    private boolean streamingRemote;
    private Activity activity;
    private ProgressBar progressBar;
    private Uri videoUri;
    private MutedVideoView videoView;
    /**
     * Works with startPending: startPlayback only sets startPending until onVideoPrepared sets
     * this flag and then starts the view. Neither flag is reset in this class, so once prepared,
     * later starts run at once.
     */
    private boolean playbackReady = false;
    private boolean startPending = false;
    private String videoName;
    private ProgressTimerTask progressTimer;
    private boolean retried = false;
    private LicenceManager settings;
    /**
     * Limits the bad-connection dialog to one prompt at a time; it is cleared when the prompt
     * opens and set again only by that prompt's cancel button.
     */
    private boolean canPrompt;
    private String currentVideo = "";
    private String storageDir;
    /**
     * Set when playVideo finds no local file for a non-WVGA quality; nothing in this class clears
     * it.
     */
    private boolean downloadPending = false;
    private LogcatReporter downloader;
    /**
     * MD5 of the video name without ".mp4", plus ".mp4"; this one name keys both the content URI
     * and the local file path.
     */
    private String hashedFileName;

    private String quality;

    /**
     * The licence state is read once, so isPaid inside the prepared listener keeps its value from
     * construction time. Files go under the app's external files directory when external storage
     * is mounted, otherwise under its internal files directory. The cancel button stays hidden
     * until the progress timer reports a stall.
     */
    @SuppressLint("ClickableViewAccessibility")
    public VideoDialog(Activity activity,
                       int themeResId) {
        super(activity, themeResId);
        this.setContentView(R.layout.dialog_video);
        this.activity = activity;
        this.progressBar = findViewById(R.id.progressBar);
        this.videoView = findViewById(R.id.videoView);
        this.settings = new LicenceManager(this.activity);
        this.canPrompt = true;
        quality = "WVGA";
        downloader = new LogcatReporter();
        downloader.clearLogs();
        downloader.deleteOldLogs(activity);
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            storageDir = "" + this.activity.getExternalFilesDir(null);
        } else {
            storageDir = "" + this.activity.getFilesDir();
        }
        downloadTask = new VideoDownloadTask(this.activity,
                storageDir,
                createProgressCallback());

        findViewById(R.id.cancel_button).setVisibility(View.GONE);

        // add listeners for playback callbacks
        final boolean isPaid = settings.isFullVersion();
        final Context context = activity;
        videoView.setOnPreparedListener((MediaPlayer player) -> {
            onVideoPrepared(isPaid, context, player);
        });

        videoView.setOnCompletionListener((MediaPlayer player) -> {
            onVideoCompleted(player);
        });

        findViewById(R.id.cancel_button).setOnClickListener(view -> {
            onCancelClicked(view);
        });

        videoView.setOnTouchListener((view, event) -> onVideoTouch(view, event));

        videoView.setOnErrorListener((MediaPlayer player, int what, int extra) ->
                onVideoError(player, what, extra));
    }

    /**
     * Shows LogcatReporter's report dialog tagged "VideoDialog"; confirming does nothing here,
     * while cancelling dismisses this video dialog.
     */
    private void retryDownload(DialogInterface dialog, int id) {
        downloader.showReportDialog("VideoDialog", getContext(), new LogcatReporter.ReportCallback() {

            @Override
            public void onConfirm() {

            }

            @Override
            public void onCancel() {
                dismiss();
            }
        });
    }

    /**
     * Opens the system settings screen so the user can turn on a connection; loadRemoteVideo has
     * already dismissed the video dialog by this point.
     */
    private void openSettings(DialogInterface dialog, int id) {
        dialog.dismiss();
        Intent i = new Intent(Settings.ACTION_SETTINGS);
        activity.startActivity(i);
    }

    /**
     * Cancelling the offline warning leads straight to the question of whether to answer without
     * the video.
     */
    private void dismissAndAsk(DialogInterface dialog, int id) {
        dialog.dismiss();
        showAnswerAnywayDialog();
    }

    /**
     * Streams the given video file from the server in the given quality
     * (or the saved quality if none is given).
     *
     * @return false if there is no network or the quality is unknown
     */
    private boolean loadRemoteVideo(String filename, String quality) {
        // Cleared first, so a remote stream that completes or is closed by a tap or back starts
        // the download of videoName afterwards.
        streamingRemote = false;
        // Without a network the dialog closes, the offline warning opens, and the host Activity,
        // which must implement VideoDialogListener, gets onNoNetwork.
        if (!AppUtils.hasActiveNetwork(activity)) {
            videoView.stopVideo();
            dismiss();
            showOfflineWarning();
            ((VideoDialogListener)activity).onNoNetwork();
            return false;
        } else {
            // The parameter shadows the quality field, so null here reads the saved setting
            // without changing the field. Only HD and WVGA map to a server folder; any other value
            // returns false before the view is touched.
            if (quality == null) {
                quality = VideoManager2.getSavedQuality(activity);
            }
            String config = "";
            switch (quality) {
                case "HD":
                    config = "https://videos.example/videos/Android/HD/" + filename;
                    break;
                case "WVGA":
                    config = "https://videos.example/videos/Android/WVGA/" + filename;
                    break;
                default:
                    return false;
            }
            Log.d("VideoDialog", "setting video remote url: " + config);
            videoUri = Uri.parse(config);
            videoView.setVideoURI(videoUri);
            // then play it
            prepareVideo(false);
            return true;
        }
    }


    /**
     * Yes and No close the prompt and forward to the host Activity's onConfirmAnswer and
     * onDeclineAnswer.
     */
    private void showAnswerAnywayDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setMessage("Wollen Sie die Frage trotzdem beantworten?");

        builder.setPositiveButton("Ja", (dialog, id) -> {
            onAnswerAnywayConfirmed(dialog, id);
        });

        builder.setNeutralButton("Nein", (dialog, id) -> {
            onAnswerAnywayDeclined(dialog, id);
        });

        @SuppressLint("ShowToast")
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Last step of onVideoError. If online mode is off, the user is asked to enable it: Yes stores
     * the setting and streams, No opens the log report dialog. If it is already on, currentVideo
     * streams at once in the saved quality.
     */
    private void ensureOnlineMode() {
        // if not in online mode, offer to switch to it
        if (!settings.isOnlineMode()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.cSETTINGS_ONLINE_MODE_DIALOG_TEXT)
                    .setPositiveButton(R.string.yes, (dialog, id) -> {
                        onOnlineModeConfirmed(dialog, id);
                    }).setNegativeButton(R.string.no, (dialogInterface, id) -> {
                retryDownload(dialogInterface, id);
            });

            builder.show();
        } else {
            loadRemoteVideo(currentVideo, null);
        }

    }

    private void showOfflineWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setMessage("Zum Laden oder Streamen der Filme benötigen Sie eine Internetverbindung!");

        builder.setPositiveButton("Internetverbindung aktivieren", (dialog, id) -> {
            openSettings(dialog, id);
        });

        builder.setNeutralButton("Abbrechen", (dialog, id) -> {
            dismissAndAsk(dialog, id);
        });

        @SuppressLint("ShowToast") AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * With downloaded=true a MediaController anchored to the view is attached before starting. A
     * NullPointerException from the start attaches one anyway and tries once more. Each call
     * launches a new ProgressTimerTask on the thread pool to watch this view.
     */
    private void prepareVideo(boolean downloaded) {
        if (downloaded){
            MediaController mediaController= new MediaController(activity);
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);
        }

        try{
            startPlayback(videoView);
        } catch ( NullPointerException e){
            e.printStackTrace();
            MediaController mediaController= new MediaController(activity);
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);
            try{
                startPlayback(videoView);
            } catch ( NullPointerException e1) {
                e1.printStackTrace();
            }
        }
        this.progressTimer = new ProgressTimerTask();
        this.progressTimer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videoView);
    }

    /**
     * Starts playback if the video is prepared, otherwise marks the start as pending
     * until the prepared callback arrives.
     *
     * @param videoView video view to start
     */
    private void startPlayback(final MutedVideoView videoView) {
        if (playbackReady){
            videoView.start();
        } else {
            startPending = true;
        }
    }

    /**
     * The download task reports through this listener whether it is streaming, which decides
     * whether the dismiss paths start another download.
     */
    private VideoDownloadTask.DownloadListener createProgressCallback() {
        return streaming -> setStreaming(streaming);
    }

    private void setStreaming(boolean streaming) {
        streamingRemote = streaming;
    }

    /**
     * Users without the full version who have WVGA saved get a toast that HD needs the full
     * version. A start requested before preparation runs now.
     */
    private void onVideoPrepared(final boolean isPaid,
                                 Context context, MediaPlayer player) {
        if (!isPaid && VideoManager2.getSavedQuality(context).equals("WVGA")){
            Toast.makeText(context.getApplicationContext(),
                    R.string.cHQ_VIDEO_AVAIL_IN_FULL_VERSION, Toast.LENGTH_LONG).show();
        }
        playbackReady = true;


        if (startPending) {
            startPlayback(videoView);
        }
    }

    /**
     * Ends playback and closes the dialog; if nothing is streaming and no download runs, a fresh
     * VideoDownloadTask is started with storageDir and videoName.
     */
    private void onVideoCompleted(MediaPlayer player) {
        videoView.stopVideo();
        dismiss();
        if (!streamingRemote && !downloadTask.isRunning()) {
            downloadTask = new VideoDownloadTask(activity,
                    storageDir,
                    createProgressCallback());
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videoName);
        }

    }

    /**
     * The timer is stopped before dismissing so its loop ends and posts no more checks to the UI
     * thread.
     */
    private void onCancelClicked(View view) {
        videoView.stopVideo();
        if (progressTimer != null) {
            progressTimer.stop();
        }

        dismiss();
    }

    /**
     * Any tap release closes the dialog, and the touch is always consumed. The download start
     * matches onVideoCompleted, and progressTimer must already exist, which prepareVideo ensures.
     */
    private boolean onVideoTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            if (!streamingRemote && !downloadTask.isRunning()) {
                downloadTask = new VideoDownloadTask(activity,
                        storageDir,
                        createProgressCallback());
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videoName);
                progressTimer.stop();
            }
            dismiss();
        }
        return true;
    }

    /**
     * Returning true tells MediaPlayer the error is handled, so the completion listener is not
     * called for it.
     */
    private boolean onVideoError(MediaPlayer mediaPlayer, int what, int extra) {
        // first of all, stop the progress timer
        if (progressTimer != null) {
            progressTimer.stop();
        }
        boolean qualityHD = quality.equals("HD");
        // try to reload the video in WVGA if in HD
        Log.d("VideoDialog", "video view error loading video: what=" + what +
                ", extra=" + extra + ", qualityHD=" + qualityHD);
        // Example: quality HD and hashedFileName h.mp4 reloads the content URI for WVGA/h.mp4 and
        // prepares again; later errors skip this branch because quality is now WVGA.
        if (qualityHD) {
            mediaPlayer.reset();
            videoView.stopVideo();
            quality = "WVGA";
            streamingRemote = true;
            videoUri = ZipFileProvider.buildContentUri("WVGA/" + hashedFileName);
            videoView.setVideoURI(videoUri);
            prepareVideo(false);
            return true;
        }
        // Error code 100 gets one reload of the same URI; retried is never reset, so this happens
        // once per dialog. The online-mode check below runs in either case.
        if (what == 100 && !retried) {
            retried = true;
            videoView.stopVideo();
            videoView.setVideoURI(videoUri);
            startPlayback(videoView);
        }
        ensureOnlineMode();
        return true;
    }

    /**
     * For the host to call when leaving: cancels the download, stops the polling loop and closes
     * the dialog.
     */
    public void releaseResources() {
        if (downloadTask != null) {
            downloadTask.cancel();
        }
        if (progressTimer != null) {
            progressTimer.stop();
        }
        this.dismiss();
    }

    /**
     * Both answer buttons close the prompt before notifying the host; the Activity must implement
     * VideoDialogListener or the cast throws.
     */
    private void onAnswerAnywayDeclined(DialogInterface dialog, int id) {
        dialog.dismiss();
        ((VideoDialogListener)activity).onDeclineAnswer();
    }

    private void onAnswerAnywayConfirmed(DialogInterface dialog, int id) {
        dialog.dismiss();
        ((VideoDialogListener)activity).onConfirmAnswer();
    }

    /**
     * Saves online mode, logs the change as an analytics event, then streams currentVideo in the
     * saved quality.
     */
    private void onOnlineModeConfirmed(DialogInterface dialog, int id) {
        settings.setOnlineMode(true);
        AnalyticsLogger.logEvent(getContext(), "Settings", "Click",
                "Online mode change to: true");
        loadRemoteVideo(currentVideo, null);
    }

    /**
     * Polls the view every 100 ms. doInBackground only sleeps, and each check is posted to the UI
     * thread because view calls need it there. Progress value 1 means playback has moved and 2
     * means a stall.
     */
    class ProgressTimerTask extends AsyncTask<MutedVideoView, Integer, Integer> {

        private boolean running;
        private long startTime;
        private boolean checkingBuffer;

        /**
         * A position above 0 publishes 1 and ends the loop. Otherwise a stopped view with 50 to 99
         * percent buffered is started, and after 15 seconds a non-streaming source publishes 2; an
         * IllegalStateException from the view publishes 2 at once.
         */
        private void checkPlayback(MutedVideoView[] views) {
            if (views[0].getCurrentPosition() > 0) {
                publishProgress(1);
                running = false;
            } else {
                try {
                    if (!views[0].isPlaying() && views[0].getBufferPercentage() >= 50 && views[0].getBufferPercentage() != 100) {
                        startPlayback(views[0]);
                    }

                    if (System.currentTimeMillis() - startTime > 15000 && !streamingRemote) {
                        publishProgress(2);
                    }
                }
                catch (IllegalStateException e){
                    publishProgress(2);
                }
            }
        }

        public void stop() {
            running = false;
        }

        @Override
        protected Integer doInBackground(final MutedVideoView... mutedVideoViews) {
            // delay between progress updates
            Log.d("VideoDialog", "starting Timer doInBackground proc");
            // running is set in onPreExecute, before this method runs, and cleared by stop() or a
            // detected start. Checks are posted, so a few may still run after it turns false.
            while (running) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                activity.runOnUiThread(() -> {
                    checkPlayback(mutedVideoViews);
                });
            }
            Log.d("VideoDialog", "doInBackground completed");
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Value 1 hides the spinner and cancel button and clears the white background set by
            // playVideo. Value 2 shows cancel only while checkingBuffer holds, and opens the
            // bad-connection dialog at most once per task, when canPrompt allows.
            if (values[0].equals(1)) {
                findViewById(R.id.cancel_button).setVisibility(View.GONE);
                Log.e("VIDEO", "is playing " + videoView.isPlaying());
                progressBar.setVisibility(View.INVISIBLE);
                videoView.setBackgroundColor(Color.TRANSPARENT);
            } else if (values[0].equals(2) && checkingBuffer) {
                findViewById(R.id.cancel_button).setVisibility(View.VISIBLE);

                if (canPrompt && running) {
                    canPrompt = false;
                    checkingBuffer = false;
                    showBadConnectionDialog();
                }
            }
        }

        void showBadConnectionDialog() {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setMessage(R.string.cBAD_DATA_CPNNECTION);

            // Yes only closes the prompt; polling goes on, but checkingBuffer stays false, so this
            // task shows no further prompt.
            builder.setPositiveButton(R.string.cYES, (dialog, which) -> {
                dialog.dismiss();
            });

            builder.setNegativeButton(R.string.cCANCEL, (dialog, which) -> {
                onDialogCancelled(dialog, which);
            });
            final AlertDialog alert = builder.create();
            alert.show();
        }

        /**
         * Allows prompting again, stops the timer and closes both the prompt and the video dialog.
         */
        private void onDialogCancelled(DialogInterface dialog, int which) {
            canPrompt = true;
            if (progressTimer != null) {
                progressTimer.stop();
            }
            videoView.stopVideo();
            dialog.dismiss();
            VideoDialog.this.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground; startTime anchors the 15-second stall
            // limit.
            startTime = System.currentTimeMillis();
            checkingBuffer = true;
            running = true;
        }
    }

    // implemented by the activity hosting this dialog
    public interface VideoDialogListener {
        void onDeclineAnswer();

        void onConfirmAnswer();

        void onNoNetwork();
    }

    public void clearState() {
    }

    /**
     * loads the given video into the dialog and starts playback
     */
    public boolean playVideo(String videoUrl) {
        if (videoUrl == null) {
            return false; // nothing to play
        }
        // reset state of players and surfaces 
        videoView.stopVideo();
        videoView.setBackgroundColor(Color.WHITE);
        progressBar.setVisibility(View.VISIBLE);
        // Example: "intro.mp4" becomes AppUtils.md5 of "intro" plus ".mp4"; replace removes every
        // ".mp4" in the name, not only the suffix.
        hashedFileName = AppUtils.md5(videoUrl.replace(".mp4", "")) + ".mp4";
        Log.d("VideoDialog", "setting video file name to '" + hashedFileName + "'");

        // Switching to another video cancels the running download; replaying the same one lets it
        // continue.
        if (!currentVideo.equals(videoUrl)) {
            // cancel any in-progress download
            downloadTask.cancel();
        }
        currentVideo = videoUrl;
        videoName = videoUrl;
        // Saved WVGA always plays from the content URI. For another quality, a missing local file
        // also falls back to the WVGA content URI and sets downloadPending, while an existing file
        // plays from storageDir/video/<quality>/<hash>. Every branch sets streamingRemote,
        // attaches a MediaController and returns true.
        synchronized (this) {
            // WVGA videos are played from the local copy
            quality = VideoManager2.getSavedQuality(activity);
            if (quality.equals("WVGA")) {
                streamingRemote = true;
                videoUri = ZipFileProvider.buildContentUri("WVGA/" + hashedFileName);
                videoView.setVideoURI(videoUri);
                prepareVideo(true);
                return true;
            }
            String destinationFile = storageDir + "/video/"
                    + VideoManager2.getSavedQuality(activity)
                    + "/" + hashedFileName;

            Log.d("VideoDialog", "checking whether video file exists: " + destinationFile);
            if (!(new File(destinationFile)).exists()) {
                downloadPending = true;
                streamingRemote = true;
                videoUri = ZipFileProvider.buildContentUri("WVGA/" + hashedFileName);
                videoView.setVideoURI(videoUri);
                prepareVideo(true);
                // we don't immediately download so we have to pretend we're streaming
                return true;
            } else {
                Log.d("VideoDialog", "showing downloaded video file for " + videoUrl);
                streamingRemote = true;
                videoView.setVideoPath("" + new File(storageDir + "/video/"
                        + VideoManager2.getSavedQuality(activity) + "/"
                        + hashedFileName));
                prepareVideo(true);
                return true;
            }
        }
    }
    
    /**
     * @return true when the last video was asked for in HD
     */
    public boolean isHqSelected() {
        // The HD error fallback also switches quality to WVGA, so this turns false after a failed
        // HD load.
        return "HD".equals(quality);
    }

    public boolean isDownloadPending() {
        return downloadPending;
    }

    /**
     * Hashes the name the same way as playVideo and checks the saved-quality folder under the
     * external files directory.
     */
    public boolean hasDownloadedVideo(String fileName) {
        fileName = AppUtils.md5(fileName.replace(".mp4", "")) + ".mp4";
        File downloadedFile = new File(activity.getExternalFilesDir(null) + "/video/"
                + VideoManager2.getSavedQuality(activity)+ "/" + fileName);
        return downloadedFile.exists();
    }

    /**
     * After the base class handles back, starts the same download as a tap release; progressTimer
     * must already exist.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (!streamingRemote && !downloadTask.isRunning()) {
            downloadTask = new VideoDownloadTask(activity,
                    storageDir,
                    createProgressCallback());
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videoName);
            progressTimer.stop();
        }
    }

}
