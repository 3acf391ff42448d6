// Stand-in for Google Play's APK expansion downloader library: the service side of the messenger
// protocol. A download needs the Play licence server, which always refuses here, so once a download
// was asked for, the service answers with STATE_FAILED_UNLICENSED, and a pause with
// STATE_PAUSED_BY_REQUEST. Without a download it has nothing to report.
package com.google.android.vending.expansion.downloader;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public final class DownloaderServiceMarshaller {
    static final int MSG_REQUEST_PAUSE = 1;
    static final int MSG_REQUEST_CONTINUE = 2;
    static final int MSG_CLIENT_UPDATED = 3;
    static final int MSG_STATE_CHANGED = 10;

    /** Set when the app found its expansion files missing and asked for the download. */
    static volatile boolean downloadRequested;

    private DownloaderServiceMarshaller() {
    }

    /** The service's messenger: it answers each request with the download's new state. */
    static Messenger createServiceMessenger() {
        return new Messenger(new Handler(Looper.getMainLooper(), msg -> {
            if (!downloadRequested) {
                return true;
            }
            int state = msg.what == MSG_REQUEST_PAUSE ? IDownloaderClient.STATE_PAUSED_BY_REQUEST
                    : IDownloaderClient.STATE_FAILED_UNLICENSED;
            send(msg.replyTo, Message.obtain(null, MSG_STATE_CHANGED, state, 0), null);
            return true;
        }));
    }

    public static IDownloaderService CreateProxy(Messenger service) {
        return new IDownloaderService() {
            private Messenger client;

            @Override
            public void requestPauseDownload() {
                send(service, Message.obtain(null, MSG_REQUEST_PAUSE), client);
            }

            @Override
            public void requestContinueDownload() {
                send(service, Message.obtain(null, MSG_REQUEST_CONTINUE), client);
            }

            // Drops the flags, unlike the library, which sends them on to the service.
            @Override
            public void setDownloadFlags(int flags) {
            }

            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                client = clientMessenger;
                send(service, Message.obtain(null, MSG_CLIENT_UPDATED), client);
            }
        };
    }

    private static void send(Messenger to, Message message, Messenger replyTo) {
        if (to == null) {
            return;
        }
        message.replyTo = replyTo;
        try {
            to.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
