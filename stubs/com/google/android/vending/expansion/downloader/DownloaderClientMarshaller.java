// Stand-in for Google Play's APK expansion downloader library: the client side of the messenger
// protocol. The download service is answered in-process by DownloaderServiceMarshaller.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

public final class DownloaderClientMarshaller {
    public static final int DOWNLOAD_REQUIRED = 2;

    private DownloaderClientMarshaller() {
    }

    public static IStub CreateStub(IDownloaderClient client, Class<?> downloaderService) {
        Messenger clientMessenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
            // Only state changes are passed on, so onDownloadProgress is never called, unlike with
            // the library's client.
            if (msg.what == DownloaderServiceMarshaller.MSG_STATE_CHANGED) {
                client.onDownloadStateChanged(msg.arg1);
            }
            return true;
        }));
        return new IStub() {
            @Override
            public Messenger getMessenger() {
                return clientMessenger;
            }

            @Override
            public void connect(Context context) {
                // Hands over the service messenger at once, without binding a service as the
                // library does.
                client.onServiceConnected(DownloaderServiceMarshaller.createServiceMessenger());
            }

            @Override
            public void disconnect(Context context) {
            }
        };
    }

    /** Called only when the expansion files are missing, so a download is always required. */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        DownloaderServiceMarshaller.downloadRequested = true;
        return DOWNLOAD_REQUIRED;
    }
}
