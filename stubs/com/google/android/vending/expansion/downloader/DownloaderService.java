// Stand-in for Google Play's APK expansion downloader library: the download service an app extends.
// The Play servers that hand out the download can't be had here, so DownloaderServiceMarshaller
// answers for it in-process and this service itself does no work.
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class DownloaderService extends Service {
    /**
     * No binder here; the library's service returns its messenger's binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
