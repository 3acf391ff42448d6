/*
 * Plays the device around the app for Robolectric tests. newProcess waits for background tasks and
 * puts static state back to a fresh start. installStore and placeExpansionFile supply the store
 * and the OBB zip, and chooseClasses writes the class choice into settings, which newProcess
 * leaves alone. settle, pass and waitFor drive main-thread and background work; follow and open
 * turn started intents into running activities. texts and screenshot record what a screen shows.
 */
package com.jalreza.de;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ViewAnimator;

import org.robolectric.RuntimeEnvironment;

import com.android.vending.billing.UnpaidBillingService;
import com.sun.net.httpserver.HttpsServer;
import com.google.android.vending.expansion.downloader.Helpers;
import com.amazon.device.iap.PurchasingService;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.jalreza.de.units.AdBase;
import com.jalreza.de.units.AppStateChangeDetector;
import com.jalreza.de.units.BaseAdManager;
import com.jalreza.de.units.BuildFlavor;
import com.jalreza.de.units.DatabaseHelper;
import com.jalreza.de.units.VideoDialog;
import com.jalreza.de.units.VideoManager2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import servers.StandInServers;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The device's part, played for the app under Robolectric: the store's billing service, the
 * expansion file in the OBB folder, the answer to a permission request, and the activities the app
 * starts. It also prints what a screen shows and saves a picture of it.
 */
final class Host {
    /** The media the question database names, as the expansion file holds them. */
    static final Path MEDIA = Paths.get("src/test/resources/expansion");

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts from a new process, as a device does for each app start: the app's static state of an
     * earlier start in this test JVM is set back to what a fresh process holds.
     */
    static void newProcess() throws Exception {
        // A device starts the new process once the old one has ended, with its background tasks:
        // a task still writing would otherwise meet the database closed below. A video's progress
        // poller only ends when its screen pauses or its dialog is cancelled, so the wait stops
        // after five seconds.
        ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Both running tasks and queued ones are checked, since a task queued but not yet started
        // would otherwise be missed; 500 rounds of 10 ms make the limit.
        for (int i = 0; i < 500 && (background.getActiveCount() > 0 || !background.getQueue().isEmpty()); i++) {
            Thread.sleep(10);
        }
        // DatabaseHelper keeps its instance in a static field; closing and clearing it leaves no
        // connection open from the earlier start.
        Field database = DatabaseHelper.class.getDeclaredField("instance");
        database.setAccessible(true);
        if (database.get(null) != null) {
            ((DatabaseHelper) database.get(null)).close();
        }
        database.set(null, null);
        // Each call names a static field and the value a fresh process holds; a renamed field
        // makes getDeclaredField throw NoSuchFieldException here.
        reset(AppStateChangeDetector.class, "lastPauseTime", 0L);
        reset(AdBase.class, "adShown", false);
        reset(BaseAdManager.class, "interstitialManager", null);
        reset(BaseAdManager.class, "lastShownTime", 0L);
        reset(BaseAdManager.class, "pendingCallback", null);
        reset(VideoDialog.class, "enabled", true);
        reset(VideoManager2.class, "stopRequested", false);
        reset(DownloaderServiceMarshaller.class, "downloadRequested", false);
        reset(PurchasingService.class, "listener", null);
        reset(com.squareup.picasso.Picasso.class, "singleton", null);
        // A device creates the app's content providers when its process starts.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "com.jalreza.de.com.squareup.picasso");
        // FileProvider caches its path settings in the static sCache map; clearing it makes them
        // be read again for the new application.
        Field fileProviderPaths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        fileProviderPaths.setAccessible(true);
        ((java.util.Map<?, ?>) fileProviderPaths.get(null)).clear();
        // The device plays sounds and videos: each media file lasts a tenth of a second.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /**
     * Sets a static field by name whatever its access; the null target is what makes it a static
     * access.
     */
    private static void reset(Class<?> owner, String field, Object value) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Starts the stand-in licence, video and image servers on this machine. */
    static HttpsServer startServers() throws Exception {
        // Serves the video and image folders over HTTPS with the key store from test resources;
        // the server is returned so the caller can stop it.
        return StandInServers.start(new File("src/test/resources/servers.p12"), "standin".toCharArray(),
                new File("src/test/resources/videos"), new File("src/test/resources/images"));
    }

    /** Registers the store's billing service, which answers as an unpaid store. */
    static UnpaidBillingService installStore() {
        UnpaidBillingService store = new UnpaidBillingService();
        // Routes binds to the billing intent, limited to the store package, to this in-process
        // object.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        return store;
    }

    /**
     * Places the main expansion file where the store puts it: a zip of the media, stored
     * uncompressed so that entries can be read in place.
     */
    static File placeExpansionFile(Context context) throws IOException {
        // The path comes from the downloader library's own Helpers, with true asking for the main
        // file name and the flavour's expansion version, so the app looks exactly here.
        File obb = new File(Helpers.generateSaveFileName(context,
                Helpers.getExpansionAPKFileName(context, true, BuildFlavor.expansionVersion)));
        obb.getParentFile().mkdirs();
        List<Path> files = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(MEDIA)) {
            // Sorted so the entries come in the same order on every run.
            walk.filter(Files::isRegularFile).sorted().forEach(files::add);
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            for (Path file : files) {
                byte[] bytes = Files.readAllBytes(file);
                // Names are relative to MEDIA and always use '/', as zip entry names do, whatever
                // the platform separator.
                ZipEntry entry = new ZipEntry(MEDIA.relativize(file).toString().replace(File.separatorChar, '/'));
                // STORED entries need their size and CRC before putNextEntry, or ZipOutputStream
                // throws; hence the CRC32 over the whole file first.
                entry.setMethod(ZipEntry.STORED);
                // A fixed time keeps the zip's bytes identical from run to run.
                entry.setTime(946684800000L);
                entry.setSize(bytes.length);
                CRC32 crc = new CRC32();
                crc.update(bytes);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(bytes);
                zip.closeEntry();
            }
        }
        return obb;
    }

    /** Chooses licence classes in the settings, as the class selection screen stores them. */
    static void chooseClasses(String... classNames) {
        // Only adds keys: for example, "B" sets classB to true, and classes set earlier in the
        // same settings stay set.
        android.content.SharedPreferences.Editor prefs = app().getSharedPreferences("userDetails", Context.MODE_PRIVATE).edit();
        for (String className : classNames) {
            prefs.putBoolean("class" + className, true);
        }
        prefs.apply();
    }

    /** Runs the main thread and waits for the app's background work until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // Up to 500 settle rounds, each with a 10 ms sleep, so roughly five seconds of real time
        // besides the main-thread work.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            settle();
        }
        // Tests once more after the loop, so a condition that becomes true in the last round still
        // passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("the app did not get there");
        }
    }

    /** Lets queued work on the main thread and in background tasks run. */
    static void settle() {
        // Idles the main looper, sleeps so background threads can post their results, then idles
        // again to run what they posted.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main thread, for the app's timers. */
    static void pass(Duration time) {
        // idleFor moves the looper's clock forward and runs delayed messages as their time comes,
        // without sleeping in real time.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Scrolls each answer of the shown question fully into sight, as a user's swipe would, and ticks it. */
    static void tickEveryAnswer(ViewAnimator slides) {
        for (int id : new int[]{R.id.checkBox1, R.id.checkBox2, R.id.checkBox3}) {
            CheckBox answer = slides.getCurrentView().findViewById(id);
            // Asks the scrolling parents to show the whole box immediately, without animation;
            // settle then lays the result out.
            answer.requestRectangleOnScreen(new Rect(0, 0, answer.getWidth(), answer.getHeight()), true);
            settle();
            Rect seen = new Rect();
            // The visible part must be as tall as the box, so a half-hidden answer fails.
            if (!answer.getGlobalVisibleRect(seen) || seen.height() < answer.getHeight()) {
                throw new AssertionError("answer " + answer.getText() + " can't be brought into sight");
            }
            answer.performClick();
            if (!answer.isChecked()) {
                throw new AssertionError("answer " + answer.getText() + " can't be ticked");
            }
        }
    }

    /** Answers the activity's last permission request with "allow". */
    static void grantRequestedPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app()).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, which is PackageManager.PERMISSION_GRANTED for every
        // requested permission.
        int[] results = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Opens the screen that the activity started last, as the system would, or returns null. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Activity from) {
        // Taking the intent removes it from the queue, so each started screen is followed at most
        // once.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return null;
        }
        try {
            Class<T> screen = (Class<T>) Class.forName(next.getComponent().getClassName());
            // The activity is built with the intent, so it sees the extras the app sent, and setup
            // runs it through to resumed.
            return Robolectric.buildActivity(screen, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Reads a field of the app's object, for what a screen shows only through its state. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            // Looks only at the object's own class, so a field declared in a superclass is not
            // found and ends in AssertionError.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The message of the dialog shown last, or "" when none is shown. */
    static String dialogMessage() {
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // Empty both when no dialog exists and when the latest one has no message.
        return dialog == null || shadowOf(dialog).getMessage() == null ? "" : shadowOf(dialog).getMessage().toString();
    }

    /** Forgets the screens the app has asked to open so far. */
    static void forgetStartedActivities() {
        // Each call removes one intent; the loop ends when the queue is empty.
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // drained
        }
    }

    /** Taps a view of the screen and opens the screen that the tap starts. */
    static <T extends Activity> T open(Activity from, int viewId) {
        // Old intents are cleared first, so follow opens the screen this tap starts rather than an
        // earlier one.
        forgetStartedActivities();
        from.findViewById(viewId).performClick();
        return follow(from);
    }

    /** The texts a screen shows, one a line. */
    static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Views that are invisible or gone are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out; buttons and edit fields are included, being TextViews.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Saves a picture of the screen as a PNG file. */
    static void screenshot(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        // At least 1 by 1, since createBitmap rejects a zero size, as for a view not yet laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality argument does not matter for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
