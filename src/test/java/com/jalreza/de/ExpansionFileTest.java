/*
 * Checks the expansion-file step of the start with SampleDownloaderActivity. With no file, the
 * status shows the unlicensed failure and no screen opens. With a placed file,
 * onDownloadStateChanged(5) leads to verification and then the main menu. With one byte changed,
 * verification fails and no screen opens. Each test begins with Host.newProcess, so no state of an
 * earlier test carries over.
 */
package com.jalreza.de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExpansionFileTest {

    /**
     * The status line is how these tests observe the downloader's progress.
     */
    static String status(SampleDownloaderActivity downloader) {
        return ((TextView) downloader.findViewById(R.id.statusText)).getText().toString();
    }

    @Test
    public void withoutTheExpansionFileTheDownloadIsRefusedAsUnlicensed() throws Exception {
        Host.newProcess();
        SampleDownloaderActivity downloader = Robolectric.buildActivity(SampleDownloaderActivity.class).setup().get();
        Host.settle();

        assertEquals(downloader.getString(R.string.state_failed_unlicensed), status(downloader));
        // Nothing was started, so no intent is waiting in the queue.
        assertNull(shadowOf(downloader).getNextStartedActivity());
    }

    @Test
    public void aCompletedDownloadIsVerifiedEntryByEntryBeforeTheMenuOpens() throws Exception {
        Host.newProcess();
        Host.placeExpansionFile(Host.app());
        SampleDownloaderActivity downloader = Robolectric.buildActivity(SampleDownloaderActivity.class).setup().get();
        // Clears screens started during setup, so the later check sees only what follows the state
        // change.
        Host.forgetStartedActivities();

        downloader.onDownloadStateChanged(5);
        // Verification finishes asynchronously; waitFor keeps settling until the status reads
        // complete, giving up after 500 rounds.
        Host.waitFor(() -> status(downloader).equals(downloader.getString(R.string.text_validation_complete)));
        Intent menu = shadowOf(downloader).getNextStartedActivity();
        assertEquals(FuhrerscheinActivity.class.getName(), menu.getComponent().getClassName());
    }

    @Test
    public void aDamagedEntryFailsTheVerification() throws Exception {
        Host.newProcess();
        File obb = Host.placeExpansionFile(Host.app());
        try (RandomAccessFile file = new RandomAccessFile(obb, "rw")) {
            // Changes the zip's content near its start before the downloader sees it, so one entry
            // no longer matches its recorded CRC.
            file.seek(100);
            file.write(file.read() ^ 0xFF);
        }
        SampleDownloaderActivity downloader = Robolectric.buildActivity(SampleDownloaderActivity.class).setup().get();
        Host.forgetStartedActivities();

        downloader.onDownloadStateChanged(5);
        Host.waitFor(() -> status(downloader).equals(downloader.getString(R.string.text_validation_failed)));
        // A failed verification must not move on to the menu.
        assertNull(shadowOf(downloader).getNextStartedActivity());
    }
}
