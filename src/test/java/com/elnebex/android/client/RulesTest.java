/*
 * Robolectric checks of path building and encoding, local folder mapping, string helpers, file
 * type and size formatting, input validators and the two sized schedulers. The scheduler test
 * shares one result list across its LIFO and FIFO parts, so the last assertion includes what the
 * first part recorded.
 */
package com.elnebex.android.client;

import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.onboarding.util.OnboardingValidator;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.utility.HttpPath;
import com.elnebex.android.client.utility.SizedFIFOScheduledExecutorService;
import com.elnebex.android.client.utility.SizedLIFOScheduledExecutorService;
import com.elnebex.android.client.utility.StringUtil;
import com.elnebex.android.client.utility.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The rules the jobs rest on: addresses, names, file types, sizes, input checks, scheduling.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Everything below the mount point is one encoded segment; spaces, "+" and "#" survive.
     */
    @Test
    public void serverPathsBecomeTheServiceAddresses() throws Exception {
        HttpPath path = new HttpPath("https://jfs.elnebex.com/jfs/user1/My Dev/Archive/my folder/a+b #1.jpg");
        path.addParam(new org.apache.http.message.BasicNameValuePair("mode", "bin"));
        // Device and mount point are encoded as separate segments. "my folder/a+b #1.jpg" becomes
        // one segment: "/" as %2F, "+" as %2B, "#" as %23 and spaces as %20.
        assertEquals("https://jfs.elnebex.com/jfs/user1/My%20Dev/Archive/my%20folder%2Fa%2Bb%20%231.jpg?mode=bin", path.constructURI().toString());
        assertEquals("My Dev", path.getDevice());
        assertEquals("Archive", path.getMountPoint());
        // A path given without a host gets the service host and /jfs prefix, and "@" in the
        // username stays unencoded.
        assertEquals("https://jfs.elnebex.com/jfs/ann@example.com/Dev/Archive/a.txt", new HttpPath("/ann@example.com/Dev/Archive/a.txt").constructURI().toString());

        AndroidHost.installDevice();
        SettingManager.getInstance().setUsername("user1");
        // The copy drops the query string but keeps the same encoding.
        assertEquals("https://jfs.elnebex.com/jfs/user1/My%20Dev/Archive/my%20folder%2Fa%2Bb%20%231.jpg", path.copyWithoutParams().constructURI().toString());
        // Mapping to a local folder decodes %20 back to a space under Elnebex/username.
        assertTrue(Utility.convertServer2LocalFolder("https://jfs.elnebex.com/jfs/user1/My%20Dev/a.jpg").endsWith("/Elnebex/user1/My Dev/a.jpg"));
        // Only the first letter changes; the underscore and the rest stay as given.
        assertEquals("Camera_uploads", StringUtil.capitalize("camera_uploads"));
        // Under the Turkish default locale, case mapping of "i" differs, so this pins the built
        // segment to "Audio" whatever the default locale is.
        java.util.Locale.setDefault(new java.util.Locale("tr"));
        assertEquals("/user1/Dev/Media/Audio", HttpPath.buildPath("Dev", com.elnebex.android.client.sync.SyncType.AUDIO).getPath());
        // Sets the default locale to US for the rest of the run.
        java.util.Locale.setDefault(java.util.Locale.US);
        // A string of only spaces trims to nothing and so gives null.
        assertEquals(null, StringUtil.trimToNull("  "));
    }

    @Test
    public void fileTypesSizesAndInput() {
        assertEquals(UploadListItem.ItemType.PICTURE, Utility.filterFile("holiday.jpg"));
        assertEquals(UploadListItem.ItemType.PDF, Utility.filterFile("report.pdf"));
        // An unlisted extension gives UNKNOWN rather than failing.
        assertEquals(UploadListItem.ItemType.UNKNOWN, Utility.filterFile("archive.unknownext"));

        // 1536 bytes is 1.5 × 1024, shown as 1.5 KB.
        assertEquals("1.5 KB", Utility.convertToStringRepresentation(1536));
        // Zero is shown in MB, and -1 means unlimited.
        assertEquals("0 MB", Utility.convertToStringRepresentation(0));
        assertEquals("Unlimited", Utility.convertToStringRepresentation(-1));

        assertTrue(OnboardingValidator.validateEmail("kari.nordmann@example.no"));
        // The domain has no dot, so EMAIL_PATTERN does not match.
        assertFalse(OnboardingValidator.validateEmail("someone@nowhere"));
        assertTrue(OnboardingValidator.validatePhone("+4791234567"));
        // Letters cannot match the digits-only pattern.
        assertFalse(OnboardingValidator.validatePhone("kari"));
    }

    /**
     * With one task waiting, LIFO runs the newest request only, FIFO keeps the first and refuses
     * the new one.
     */
    @Test
    public void sizedSchedulersKeepOneWaitingTask() throws Exception {
        List<String> ran = new CopyOnWriteArrayList<String>();
        CountDownLatch done = new CountDownLatch(1);
        // One delegate thread and room for one waiting task.
        ScheduledExecutorService lifo = new SizedLIFOScheduledExecutorService(new ScheduledThreadPoolExecutor(1), 1);
        lifo.schedule(() -> { ran.add("first"); }, 200, TimeUnit.MILLISECONDS);
        // When second is scheduled, first is still waiting (size 1), so LIFO cancels it and only
        // second runs.
        lifo.schedule(() -> { ran.add("second"); done.countDown(); }, 200, TimeUnit.MILLISECONDS);
        done.await(5, TimeUnit.SECONDS);
        lifo.shutdown();
        // Waits for queued work to finish before the list is read.
        assertTrue(lifo.awaitTermination(5, TimeUnit.SECONDS));
        assertEquals("[second]", ran.toString());

        // Same limit, but a full queue refuses the new task.
        ScheduledExecutorService fifo = new SizedFIFOScheduledExecutorService(new ScheduledThreadPoolExecutor(1), 1);
        CountDownLatch kept = new CountDownLatch(1);
        fifo.schedule(() -> { ran.add("kept"); kept.countDown(); }, 200, TimeUnit.MILLISECONDS);
        try {
            // kept is still in its 200 ms delay, so this one is refused and never adds to ran.
            fifo.schedule(() -> { ran.add("refused"); }, 200, TimeUnit.MILLISECONDS);
            fail("a second waiting task is refused");
        } catch (RejectedExecutionException expected) {
        }
        // Once kept has run, its wrapper has already removed it from pending, so the next task is
        // accepted.
        kept.await(5, TimeUnit.SECONDS);
        CountDownLatch later = new CountDownLatch(1);
        fifo.schedule(() -> { ran.add("later"); later.countDown(); }, 0, TimeUnit.MILLISECONDS);
        later.await(5, TimeUnit.SECONDS);
        // "second" is left over from the LIFO part, and "refused" never appears.
        assertEquals("[second, kept, later]", ran.toString());
    }
}
