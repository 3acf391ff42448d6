/*
 * Downloads a list of named videos one by one on the IntentService worker thread and reports
 * through the ResultReceiver passed in the intent. Each video streams into one scratch file under
 * the external files directory and is then copied into a per-quality folder under a hashed name.
 * Code 8344 carries progress, 8345 a read or write failure while free space is below the server's
 * content length, and 8346 other failures. A stop flag in VideoManager2 can end the run between
 * chunks.
 */
package com.jalreza.de.units;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class DownloadVideoService extends IntentService {
    private ResultReceiver resultReceiver;

    /**
     * Copies in 1 KB chunks until read returns zero or less; both streams are closed after the
     * loop finishes.
     */
    public void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);
        byte[] buf = new byte[1024];

        int len;
        while((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }

        in.close();
        out.close();
    }

    /**
     * Available blocks times block size, for example 1000 blocks of 4096 bytes gives 4096000; 0
     * when the directory is unavailable.
     */
    public long getAvailableStorage() {
        try {
            File file = this.getApplicationContext().getExternalFilesDir(null);
            if (file == null) {
                return 0L;
            } else {
                StatFs stat = new StatFs(file.getPath());
                long blockSize = (long)stat.getBlockSize();
                long availableBlocks = (long)stat.getAvailableBlocks();
                return availableBlocks * blockSize;
            }
        } catch (NullPointerException e) {
            return 0L;
        }
    }

    public DownloadVideoService() {
        super("DownloadVideoService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Every video is first written here, so each download overwrites the previous one before
        // it is copied out.
        String newVideoFileName = this.getApplicationContext().getExternalFilesDir(null) + "/video.mp4";
        ArrayList<String> videosToDownloadList = intent.getStringArrayListExtra("list");
        this.resultReceiver = (ResultReceiver)intent.getParcelableExtra("receiver");
        boolean preventRun = intent.getBooleanExtra("preventRun", false);
        if (!preventRun) {
            String quality = intent.getStringExtra("quality");

            (new File(this.getApplicationContext().getExternalFilesDir(null) + "/video/" + quality + "/")).mkdirs();
            Bundle resultData = new Bundle();
            resultData.putInt("progress", 0);
            this.resultReceiver.send(8344, resultData);

            downloadLoop:
            for (String videoToDownload : videosToDownloadList) {
                DebugLog.logWarning("DLVideoService", "Trying to download " + videoToDownload);
                // Any quality other than HD takes the WVGA address.
                String appender = quality.equals("HD") ? "https://videos.example/videos/Android/HD/"
                        : "https://videos.example/videos/Android/WVGA/";
                String surl = appender + videoToDownload + ".mp4";

                try {
                    URL url = new URL(surl);
                    // The content length from this connection is used later for the free-space
                    // check; the data itself is read through a second stream from openStream.
                    URLConnection conexion = url.openConnection();
                    conexion.connect();
                    InputStream urlStream;
                    try {
                        urlStream = url.openStream();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        DebugLog.logError("DLVideoService", "File not found while trying to open URL stream: " + videoToDownload);
                        continue;
                    }

                    InputStream input = new BufferedInputStream(urlStream);
                    OutputStream output = new FileOutputStream(newVideoFileName);

                    byte[] data = new byte[1024];

                    int count;
                    try {
                        while ((count = input.read(data)) != -1) {
                            // A stop request aborts the whole download run
                            if (VideoManager2.isStopRequested()) {
                                output.close();
                                input.close();
                                // Both streams are closed first; the labelled break leaves the
                                // outer loop, so the -1 message is still sent and the partial
                                // scratch file is not copied.
                                break downloadLoop;
                            }
                            output.write(data, 0, count);
                        }
                    } catch (IOException e) {
                        // getContentLength returns -1 when the size is unknown, which is never
                        // above the free space, so that case falls through to 8346.
                        if (this.getAvailableStorage() < (long)conexion.getContentLength() && this.resultReceiver != null) {
                            this.resultReceiver.send(8345, new Bundle());
                            return;
                        }

                        if (this.resultReceiver != null) {
                            this.resultReceiver.send(8346, new Bundle());
                            return;
                        }

                        break;
                    }

                    output.flush();
                    output.close();
                    input.close();
                    // Progress is the 1-based position of the name, so the third of five videos
                    // reports 3; with duplicate names indexOf gives the first position.
                    int progressValue = videosToDownloadList.indexOf(videoToDownload) + 1;
                    Bundle resumeData = new Bundle();
                    resumeData.putInt("progress", progressValue);
                    // The file name is AppUtils.md5 of the video name, so finding a video later
                    // needs the same name and quality.
                    this.copyFile(new File(newVideoFileName), new File(this.getApplicationContext().getExternalFilesDir(null) + "/video/" + quality + "/" + AppUtils.md5(videoToDownload) + ".mp4"));
                    if (this.resultReceiver != null) {
                        this.resultReceiver.send(8344, resumeData);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (this.resultReceiver != null) {
                        this.resultReceiver.send(8346, new Bundle());
                    }

                    // Any other I/O failure, including one during the copy, ends the whole run
                    // without the -1 message.
                    return;
                }
            }

            // -1 marks the end of the loop, reached after all names or after a stop request.
            Bundle finalData = new Bundle();
            finalData.putInt("progress", -1);
            if (this.resultReceiver != null) {
                this.resultReceiver.send(8344, finalData);
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each start, so a later start can replace the receiver while
        // an earlier intent is still being handled.
        this.resultReceiver = (ResultReceiver)intent.getParcelableExtra("receiver");
        return super.onStartCommand(intent, flags, startId);
    }
}
