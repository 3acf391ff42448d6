// Stand-in for Google Play's APK expansion downloader library: file names, paths and display texts.
// The library's own state texts are resources of this package (res/values/downloader_strings.xml).
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

public final class Helpers {
    private Helpers() {
    }

    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /** The store's OBB folder of the app: Android/obb/<package> on the shared storage. */
    static String getSaveFilePath(Context c) {
        return Environment.getExternalStorageDirectory() + "/Android/obb/" + c.getPackageName();
    }

    public static String generateSaveFileName(Context c, String fileName) {
        return getSaveFilePath(c) + File.separator + fileName;
    }

    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        File file = new File(generateSaveFileName(c, fileName));
        if (file.exists()) {
            if (file.length() == fileSize) {
                return true;
            }
            if (deleteFileOnMismatch) {
                file.delete();
            }
        }
        return false;
    }

    /**
     * Numbers here use a fixed German locale, which gives a decimal comma: 1.5 MB prints as
     * 1,50MB. The library formats with the device's locale instead.
     */
    public static String getDownloadProgressString(long overallProgress, long overallTotal) {
        if (overallTotal == 0) {
            return "";
        }
        return String.format(Locale.GERMANY, "%.2fMB / %.2fMB", overallProgress / (1024.0f * 1024.0f),
                overallTotal / (1024.0f * 1024.0f));
    }

    /** @param bytesPerMillisecond the speed, as the progress reports it */
    public static String getSpeedString(float bytesPerMillisecond) {
        return String.format(Locale.GERMANY, "%.2f", bytesPerMillisecond * 1000 / 1024);
    }

    /**
     * Adds a unit after the time, so 3725000 ms gives 1:02 h. The library prints a bare clock time
     * in the device's locale instead.
     */
    public static String getTimeRemaining(long timeRemainingMillis) {
        long seconds = timeRemainingMillis / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.GERMANY, "%d:%02d h", seconds / 3600, seconds / 60 % 60);
        }
        return String.format(Locale.GERMANY, "%d:%02d min", seconds / 60, seconds % 60);
    }

    public static int getDownloaderStringResourceIDFromState(int state) {
        switch (state) {
            case 1: return R.string.state_idle;
            case 2: return R.string.state_fetching_url;
            case 3: return R.string.state_connecting;
            case 4: return R.string.state_downloading;
            case 5: return R.string.state_completed;
            case 7: return R.string.state_paused_by_request;
            case 8: return R.string.state_paused_wifi_disabled;
            case 9: return R.string.state_paused_network_unavailable;
            case 12: return R.string.state_paused_roaming;
            case 14: return R.string.state_paused_sdcard_unavailable;
            case 15: return R.string.state_failed_unlicensed;
            case 16: return R.string.state_failed_fetching_url;
            case 18: return R.string.state_failed_cancelled;
            default: return R.string.state_unknown;
        }
    }
}
