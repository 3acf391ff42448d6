/*
 * Static helpers for network checks, HTML cleanup and splitting, an install UUID, MD5 hex,
 * dialogs, font scale, file copying and plain HTTP requests, plus a few instance methods that use
 * the context given to the constructor. Shared state lives in the "userDetails" preferences.
 * getDeviceUuid reads "uuid" and falls back to createDeviceUuid, which derives and saves it.
 * isFirstRun flips "firstRun" to false, and resetFontScale reads "fontScale". The network helpers
 * all treat a missing ConnectivityManager or NetworkInfo as not connected.
 */
package com.jalreza.de.units;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import com.jalreza.de.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Utility functions for a variety of purposes.
 */
public class AppUtils {

    /**
     * Used only by the instance methods; BillingLauncher passes its context up through the
     * constructor.
     */
    private Context context;

    public AppUtils(Context context){
        this.context = context;
    }

    /**
     * Determines if device has an active network connection.
     *
     * @param context The Application Context to check device connectivity from.
     * @return true if active network connection.
     */
    @SuppressWarnings("WeakerAccess")
    public static boolean hasActiveNetwork(Context context) {
        // A missing ConnectivityManager counts as no network.
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // Only the active network counts, and it must be connected, not just connecting.
        return (ni != null && ni.isConnected());
    }

    /**
     * Strip HTML tags from a string.
     *
     * @param unstripped the unstripped HTML
     * @return the stripped value
     */
    @SuppressWarnings("deprecation")
    public static String stripHtml(String unstripped) {
        // After HTML rendering, leftover tag fragments and entities become spaces. The text up to
        // and including the first ">" on one line is replaced. Runs of three or more hyphens
        // become "durch".
        return Html.fromHtml(unstripped).toString().replaceAll("<(.*?)\\>"," ")
                .replaceAll("<(.*?)\\\n"," ").replaceFirst("(.*?)\\>", " ")
                .replaceAll("&nbsp;"," ").replaceAll("&amp;"," ")
                .replaceAll("-{3,}","durch");
    }

    /**
     * Return a UUID for the current installation of this application. Returns the
     * value saved in persistent storage if there is one; otherwise generates a new
     * UUID and saves this to persistent storage.
     *
     * @param context the Application Context
     * @return the installation UUID
     */
    @SuppressWarnings("WeakerAccess")
    public static String getDeviceUuid(Context context) {
        // try to get saved uuid from the preferences file
        PreferenceStore store = new PreferenceStore(context,
                "userDetails", "PREFERENCE_KEY_PLACEHOLDER", true);
        // A saved UUID is reused. A new one is created and stored only when none exists.
        String uuid = store.getString("uuid", null);
        if (uuid == null) {
            uuid = createDeviceUuid(context);
        }
        return uuid;
    }

    @SuppressLint("HardwareIds")
    private static String createDeviceUuid(Context context) {
        PreferenceStore store = new PreferenceStore(context,
                "userDetails", "PREFERENCE_KEY_PLACEHOLDER", true);
        // generate a new uuid and save to the preferences file
        String uuid;
        // The same ANDROID_ID always yields the same name-based UUID. A null id gives a random
        // UUID instead.
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if(androidId == null){
            uuid = UUID.randomUUID().toString();
        } else {
            uuid = uuidFromAndroidId(androidId).toString();
        }
        // Saving the UUID means later calls skip generation. If it were lost, the same ANDROID_ID
        // would still give the same UUID again.
        store.putString("uuid", uuid);
        return uuid;
    }

    /**
     * Determines if device has a mobile network connection.
     *
     * @param context the Application Context to check device connectivity from.
     * @return true if connected by mobile.
     */
    public static boolean isMobileConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // Asks about the mobile network itself, so the result can be true while Wi-Fi is the
        // active network.
        NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return (ni != null && ni.isConnected());
    }

    /**
     * Check if string is an MD5 hash
     *
     * @param stringValue the string to check
     * @return true if it consists of 32 hex digits
     */
    public static boolean isMd5Hash(String stringValue) {

        // The whole string must be exactly 32 hex digits, in either case.
        return stringValue.matches("[a-fA-F0-9]{32}");

    }


    /**
     * Determines if device has a WiFi connection.
     *
     * @param context the Application Context to check device connectivity from.
     * @return true if connected by WiFi.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // Same check as isMobileConnected, applied to the Wi-Fi network.
        NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return (ni != null && ni.isConnected());
    }

    /**
     * Returns 32 lowercase hex digits, or "" if MD5 is unavailable.
     */
    public static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, which is UTF-8 on Android, so non-ASCII
            // text is hashed as its UTF-8 bytes.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF stops negative bytes from sign-extending, and the loop pads to
                // two digits. For example, -1 becomes "ff" and 10 becomes "0a".
                StringBuilder h = new StringBuilder(Integer.toHexString(0xFF & aMessageDigest));
                while (h.length() < 2) {
                    h.insert(0, "0");
                }
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Generates a name-based UUID from the given id.
     *
     * @param id the original string.
     * @return the UUID.
     */
    private static UUID uuidFromAndroidId(String id) {
        // The fixed prefix is hashed with the id, so the UUID differs from one derived from the
        // bare id.
        return UUID.nameUUIDFromBytes(("JalrezaDeUUID" + id).getBytes());
    }

    /**
     * Shows a dialog asking whether data transfer may be used.
     * @param context - context to show the dialog in
     * @param listener - OnClickListener for the positive button
     */

    public static void showDataTransferDialog(Context context, DialogInterface.OnClickListener listener) {

        // The title is empty. The negative button only dismisses, and the caller's listener
        // decides what "yes" does.
        new AlertDialog.Builder(context)
                .setTitle("")
                .setMessage(R.string.cDATA_TRANSFER_ENABLED)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(R.string.cYES, listener)
                .setNegativeButton(R.string.cNO, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Shows a no-internet dialog whose positive button opens the WiFi settings
     * @param activity activity to show the dialog in
     */

    public static void showNoInternetDialog(Activity activity){
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        // The dialog cannot be cancelled, so the user must pick one of the buttons.
        alert.setMessage(activity.getString(R.string.cNO_INTERNET)).setCancelable(false).setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The positive button opens the system Wi-Fi settings on top of the activity; the
                // negative one only closes the dialog.
                Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
                activity.startActivity(i);
            }
        }).setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();

    }

    /**
     * Splits one HTML-string into String array of n strings of about 4000 characters each.
     * If needed, lengths are adjusted to string splits by whitespace
     *
     * @param source - a string to split in several subsrings
     * @return String array of n strings of about 4000 characters each, split at whitespace
     */

    public static String[] splitText(String source) {
        // The section sign is spelled out as "Paragraph" before tags and entities are removed.
        String cleaned = Html.fromHtml(source).toString().replace("\u00A7","Paragraph")
                .replaceAll("<(.*?)\\>", " ")
                .replaceAll("<(.*?)\\\n", " ")
                .replaceFirst("(.*?)\\>", " ").replaceAll("&nbsp;"," ")
                .replaceAll("&amp;", " ");
        int chunkSize = 4000; // characters
        // The slot count is length / 4000 + 1. For example, 9500 characters give 3 slots.
        int newLength = (cleaned.length()/chunkSize) + 1; // roughly evaluated
        // The slot count is fixed before splitting, so the last slot takes whatever the backward
        // scans left over and can exceed 4000 characters. For example, 7999 characters give 2
        // slots; if the first ends at a space at 3990, the second holds 4009. Empty text gives one
        // slot holding empty text.
        String[] splits = new String[newLength];
        int start=0;
        int end;

        for (int i = 0; i < splits.length; i++) {
            // Each end scans back from start + 4000 to a space, and the next chunk starts at that
            // space. The last chunk takes the rest of the text.
            end = i == splits.length - 1 ? cleaned.length() : Math.min(start + chunkSize, cleaned.length());
            // In a window with no space, end walks back to start, so that slot is empty and the
            // next one starts at the same place.
            while(end < cleaned.length() && end > start && !(cleaned.charAt(end) == ' ')){
                end--;
            }
            splits[i] = cleaned.substring(start, end);
            start = end;
        }
        return splits;
    }

    /**
     * Same test as hasActiveNetwork, using the context held by this instance.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            return false;
        }

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null
                && activeNetwork.isConnected();
        return isConnected;
    }

    @SuppressWarnings("deprecation")
    public SparseArray<String> loadCatalogTexts(){
        final String[] catalog1Array = context.getResources().getStringArray(R.array.catalog1Texts);
        final String[] catalog2Array = context.getResources().getStringArray(R.array.catalog2Texts);
        SparseArray<String> array = new SparseArray<>();
        // Keys 11–18 map to catalog1 entries 0–7 and keys 21–28 to catalog2 entries 0–7. Each
        // array needs at least 8 entries.
        for(int i=11; i<=18; i++){
            array.put(i, catalog1Array[i-11]);
        }
        for(int j=21; j<=28; j++){
            array.put(j, catalog2Array[j-21]);
        }
        return array;
    }

    public void openUrl(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        // If no app can show the URL, startActivity throws ActivityNotFoundException, which is not
        // caught here.
        context.startActivity(i);
    }

    /**
     * Applies the font scale stored by the main menu ("fontScale", 0.85 to 1.0) to the activity.
     */
    public static void resetFontScale(Activity activity) {
        // 1.0 is used when no scale has been saved.
        float fontScale = activity.getSharedPreferences("userDetails", Context.MODE_PRIVATE).getFloat("fontScale", 1.0f);
        Configuration configuration = activity.getResources().getConfiguration();
        configuration.fontScale = fontScale;
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // scaledDensity has to follow the new scale because sp sizes are drawn with it: a density
        // of 2.0 at scale 0.85 gives 1.7.
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        activity.getResources().updateConfiguration(configuration, metrics);
    }

    /**
     * @return true the first time it is asked after installation, false afterwards
     */
    public static boolean isFirstRun(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("userDetails", Context.MODE_PRIVATE);
        boolean firstRun = preferences.getBoolean("firstRun", true);
        // The value is read before it is overwritten, so only the very first call returns true;
        // apply saves in the background.
        preferences.edit().putBoolean("firstRun", false).apply();
        return firstRun;
    }

    /**
     * @return the longer side of the screen in pixels
     */
    public static int getScreenMaxDimension(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Same as AdBase.getLayoutSize: 1080 by 2340 gives 2340 in either orientation.
        return Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * @param classNumber number of a class as the database numbers them (ZCLASS.ZNUMBER)
     * @return the class's name, e.g. "B" for 3
     */
    public static String findClassName(Context context, Integer classNumber) {
        // The index is the number minus one. A number of 0, or one past the end of the array,
        // throws ArrayIndexOutOfBoundsException, and null throws NullPointerException on unboxing.
        return context.getResources().getStringArray(R.array.classItemsDic)[classNumber - 1];
    }

    /**
     * @return the extension of a file name with its dot, e.g. ".jpg", or "" without one
     */
    public static String getFileExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // The last dot wins, so "clip.hd.mp4" gives ".mp4". A name whose only dot is its first
        // character, such as ".nomedia", is all extension.
        return dot < 0 ? "" : fileName.substring(dot);
    }

    /**
     * Copies a file, creating the target's folder when needed.
     */
    public static void copyFile(File source, File target) throws IOException {
        File folder = target.getParentFile();
        // Fails only when the folder is missing and mkdirs could not create it; an existing folder
        // is fine.
        if (folder != null && !folder.exists() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        // Both streams are closed even when copying fails, and an existing target file is
        // overwritten.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at the end of the file, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * Sends a form to the server and returns its reply.
     *
     * @param post true to send the query as a POST body, false to append it to the URL
     * @throws IOException when the server can't be reached or answers with an error status
     */
    public static String postRequest(String url, String query, boolean post) throws IOException {
        // For GET the query is appended as given, so it must already be form-encoded. For POST the
        // URL stays bare and the query goes into the body.
        HttpURLConnection connection = (HttpURLConnection) new URL(post ? url : url + "?" + query).openConnection();
        try {
            // Connecting and each read wait at most 15 seconds before throwing
            // SocketTimeoutException, which is an IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (post) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    // The body is the query's UTF-8 bytes. The stream is closed before the
                    // response is requested.
                    out.write(query.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request and waits for the status. Any 4xx or 5xx status
            // becomes an IOException naming the code and the URL.
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    reply.write(buffer, 0, read);
                }
                // The reply is decoded as UTF-8, whatever charset the server declares.
                return reply.toString("UTF-8");
            }
        } finally {
            // The connection is released on success and on every exception alike.
            connection.disconnect();
        }
    }

    /**
     * Opens the system's settings page of this app, where permissions can be granted.
     */
    public static void openAppSettings(Activity activity) {
        // The URI has the form "package:" followed by this app's package name, which the settings
        // page uses to pick the app.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    /**
     * Closes the app: every activity of its task.
     */
    public static void finishAppTask(Activity activity) {
        // Finishes every activity in the task and removes the task from the recent apps list.
        activity.finishAndRemoveTask();
    }

    /**
     * Ad requests need no test devices here: the ad network is not reached from this build.
     */
    public static void setTestDevices() {
    }
}
