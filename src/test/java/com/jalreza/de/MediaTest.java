/*
 * Robolectric tests for media, files and downloads. They cover video questions played from the
 * expansion file through ZipFileProvider and HD video downloads from the local servers that Host
 * starts. They also cover the ad slot per licence, selfies taken from the settings, the error log
 * shared through the file provider, online question images, and the cleanup of small video copies.
 * Question screens are reached through the LearnTest helpers, and any server started is stopped in
 * a finally block even when an assertion fails.
 */
package com.jalreza.de;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import com.jalreza.de.provider.ZipFileProvider;
import com.jalreza.de.units.LicenceManager;
import com.jalreza.de.units.Question;
import com.jalreza.de.units.VideoDialog;
import com.jalreza.de.units.VideoManager2;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Native graphics mode makes bitmap drawing and JPEG encoding produce real pixels, which the
 * selfie tests read back.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class MediaTest {
    /**
     * The path of one video entry inside the expansion file. The tests compare it both as a
     * content URI and as the file under Host.MEDIA.
     */
    private static final String VIDEO_ENTRY = "WVGA/35ac3869775d0469f7a479d79d89dbd8.mp4";

    /**
     * Filter 10 of chapter 2.7 opens on a video question. Its play button must show the
     * videoDialog with the content URI of VIDEO_ENTRY and leave the question's video counter at 4.
     * Cancelling must stop the dialog's progress timer.
     */
    @Test
    public void aVideoQuestionPlaysItsVideoFromTheExpansionFile() throws Exception {
        QuestionActivity questions = LearnTest.openChapter("2.7", 10);
        Question question = LearnTest.shown(questions);
        assertTrue(question.isVideo());

        LearnTest.slide(questions).findViewById(R.id.playVideoButton).performClick();
        Host.settle();
        VideoDialog video = Host.field(questions, "videoDialog");
        assertTrue(video.isShowing());
        assertEquals(ZipFileProvider.buildContentUri(VIDEO_ENTRY), Host.field(video, "videoUri"));
        assertEquals(4, question.getVideoCounter());

        video.findViewById(R.id.cancel_button).performClick();
        assertFalse(Host.<Boolean>field(Host.field(video, "progressTimer"), "running"));
    }

    @Test
    public void theZipProviderServesTheBytesOfAnEntry() throws Exception {
        AppStart.start();
        Uri entry = ZipFileProvider.buildContentUri(VIDEO_ENTRY);
        // The expected bytes come straight from the media folder, so the provider must return the
        // entry without any change.
        byte[] expected = Files.readAllBytes(Host.MEDIA.resolve(VIDEO_ENTRY));
        try (AssetFileDescriptor file = Host.app().getContentResolver().openAssetFileDescriptor(entry, "r")) {
            // The buffer is sized from the descriptor's length. The single read must fill it
            // completely, so a short read fails the test.
            byte[] read = new byte[(int) file.getLength()];
            try (FileInputStream in = file.createInputStream()) {
                assertEquals(read.length, in.read(read));
            }
            assertArrayEquals(expected, read);
        }
    }

    /**
     * As a full-version user, startDownload must queue a download service. That service is then
     * run synchronously against the local servers. Afterwards, HQ counts as downloaded, the
     * download counts as finished and the saved quality is "HD".
     */
    @Test
    public void hdVideosAreDownloadedFromTheVideoServer() throws Exception {
        Host.chooseClasses("B");
        new LicenceManager(Host.app()).setFullVersion(true);
        FuhrerscheinActivity menu = AppStart.start();
        HttpsServer servers = Host.startServers();
        try {
            new VideoManager2(menu, null).startDownload();
            Intent download = shadowOf(Host.app()).getNextStartedService();
            // Started services without a component are skipped. If the queue runs out first,
            // getNextStartedService returns null and the loop throws.
            while (download.getComponent() == null) {
                download = shadowOf(Host.app()).getNextStartedService();
            }
            Robolectric.buildIntentService(com.jalreza.de.units.DownloadVideoService.class, download).create().handleIntent();
            Host.settle();
        } finally {
            // Stopping with a delay of 0 closes the servers at once, whether or not the download
            // succeeded.
            servers.stop(0);
        }
        assertTrue(VideoManager2.isHqDownloaded(menu));
        assertTrue(new VideoManager2(menu, null).isDownloadFinished());
        assertEquals("HD", VideoManager2.getSavedQuality(menu));
    }

    /**
     * A free user's menu gets exactly one child in adContainer, and it stays GONE. After the
     * licence turns full, a fresh start must leave the container without children.
     */
    @Test
    public void freeUsersGetAnAdSlotThatStaysEmptyAndFullUsersNone() throws Exception {
        Host.chooseClasses("B");
        FuhrerscheinActivity free = AppStart.start();
        LinearLayout slot = free.findViewById(R.id.adContainer);
        assertEquals(1, slot.getChildCount());
        assertEquals(View.GONE, slot.getChildAt(0).getVisibility());

        new LicenceManager(Host.app()).setFullVersion(true);
        FuhrerscheinActivity full = AppStart.start();
        assertEquals(0, ((LinearLayout) full.findViewById(R.id.adContainer)).getChildCount());
    }

    /** Takes a grey 320 x 240 selfie through the settings' button and opens its labelled preview. */
    static ImagePreviewActivity takeSelfie(int button) throws Exception {
        Host.chooseClasses("B");
        SettingsActivity settings = SettingsAndPurchaseTest.openSettings(AppStart.start());
        settings.findViewById(button).performClick();

        Intent camera = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(320, 240, android.graphics.Bitmap.Config.ARGB_8888);
        shot.eraseColor(0xFF90A4AE);
        try (java.io.OutputStream out = settings.getContentResolver().openOutputStream(photo)) {
            shot.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(settings).receiveResult(camera, android.app.Activity.RESULT_OK, null);
        return Host.follow(settings);
    }

    /**
     * The labelled picture must keep its width of 320. The pixel at (300, 40) must differ from the
     * fill colour, because something was drawn there. Sharing must wrap a stream URI from the
     * app's file provider in a chooser, and cancelling must delete the picture file.
     */
    @Test
    public void aSelfieFromTheSettingsIsLabelledSharedAndDeletedOnCancel() throws Exception {
        ImagePreviewActivity preview = takeSelfie(R.id.settingsSelfieTheory);
        File picture = new File(preview.getIntent().getStringExtra("ImagePreviewPath"));
        android.graphics.Bitmap labelled = android.graphics.BitmapFactory.decodeFile(picture.getPath());
        assertEquals(320, labelled.getWidth());
        assertTrue(labelled.getPixel(300, 40) != 0xFF90A4AE);

        preview.findViewById(R.id.imagePreviewButtonShare).performClick();
        Intent chooser = shadowOf(preview).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("de.jalreza.lite.fileprovider", shared.getAuthority());

        preview.findViewById(R.id.imagePreviewButtonCancel).performClick();
        assertFalse(picture.exists());
    }

    @Test
    public void aPracticeSelfieKeepsTheLogoInItsProportions() throws Exception {
        ImagePreviewActivity preview = takeSelfie(R.id.settingsSelfiePractice);
        android.graphics.Bitmap labelled = android.graphics.BitmapFactory.decodeFile(preview.getIntent().getStringExtra("ImagePreviewPath"));
        // The 96 x 40 logo is drawn 86 px wide from (193, 35), so 35 px high.
        assertTrue(android.graphics.Color.red(labelled.getPixel(200, 60)) < 60);
        // Row 60 lies inside the logo, which spans rows 35 to 70, so it must be dark. Row 74 lies
        // below the logo, so it must keep the light background. Column 200 lies inside columns 193
        // to 279.
        assertTrue(android.graphics.Color.red(labelled.getPixel(200, 74)) > 100);
    }

    /**
     * A failing video with MEDIA_ERROR_UNKNOWN first offers online mode. Declining leads to the
     * error-report question. Accepting that must start a chooser whose stream is a log file from
     * the file provider, and its text begins with "Device: ".
     */
    @Test
    public void aVideoThatFailsOffersTheLogReportThroughTheFileProvider() throws Exception {
        QuestionActivity questions = LearnTest.openChapter("2.7", 10);
        LearnTest.slide(questions).findViewById(R.id.playVideoButton).performClick();
        Host.settle();
        VideoDialog video = Host.field(questions, "videoDialog");
        android.widget.VideoView view = Host.field(video, "videoView");

        shadowOf(view).getOnErrorListener().onError(null, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(questions.getString(R.string.cSETTINGS_ONLINE_MODE_DIALOG_TEXT), Host.dialogMessage());
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.settle();
        assertEquals(questions.getString(R.string.cSEND_ERROR_REPORT), Host.dialogMessage());
        // Forgetting here makes sure the chooser read below is the one started by the positive
        // button.
        Host.forgetStartedActivities();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();

        Intent chooser = shadowOf(questions).getNextStartedActivity();
        Uri log = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("de.jalreza.lite.fileprovider", log.getAuthority());
        try (java.io.InputStream in = questions.getContentResolver().openInputStream(log)) {
            assertTrue(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).startsWith("Device: "));
        }
    }

    /**
     * With the "onlineMode" flag set, the question image is fetched from the local image server.
     * Each poll advances the clock by 200 ms until currentImage is set, and the image must then be
     * 160 px wide.
     */
    @Test
    public void inOnlineModeTheQuestionImageComesFromTheImageServer() throws Exception {
        Host.app().getSharedPreferences("userDetails", 0).edit().putBoolean("onlineMode", true).apply();
        HttpsServer servers = Host.startServers();
        try {
            QuestionActivity questions = LearnTest.openChapter("1.1", 9);
            android.widget.ImageView image = LearnTest.slide(questions).findViewById(R.id.qImage);
            // Picasso hands the loaded image over after a short delay, so time has to pass.
            Host.waitFor(() -> {
                Host.pass(Duration.ofMillis(200));
                return Host.<android.graphics.Bitmap>field(questions, "currentImage") != null;
            });
            assertEquals(160, Host.<android.graphics.Bitmap>field(questions, "currentImage").getWidth());
        } finally {
            servers.stop(0);
        }
    }

    /**
     * An HD file and a WVGA file, one byte each, are written before the start. The start must
     * delete the small copy and show an alert with the HQ-available message. Every shown dialog is
     * searched, since a later dialog may cover it.
     */
    @Test
    public void afterAnUpdateTheHdVideosAreCheckedAndTheSmallCopiesRemoved() throws Exception {
        Host.chooseClasses("B");
        new LicenceManager(Host.app()).setFullVersion(true);
        File videos = Host.app().getExternalFilesDir(null);
        File staleHd = new File(videos, "video/HD/old.mp4");
        File smallCopy = new File(videos, "video/WVGA/old.mp4");
        staleHd.getParentFile().mkdirs();
        smallCopy.getParentFile().mkdirs();
        Files.write(staleHd.toPath(), new byte[] {1});
        Files.write(smallCopy.toPath(), new byte[] {1});

        FuhrerscheinActivity menu = AppStart.start();
        Host.waitFor(() -> !smallCopy.exists());
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof android.app.AlertDialog
                && menu.getString(R.string.cVIDEO_HQ_AVAILABLE).equals(String.valueOf(shadowOf((android.app.AlertDialog) dialog).getMessage()))));
    }
}
