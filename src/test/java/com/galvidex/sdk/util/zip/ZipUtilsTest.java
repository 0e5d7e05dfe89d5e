/*
 * Robolectric tests of ZipUtils' background extraction. They cover finishing when there are no zip
 * assets, extracting several zips into one directory while skipping an entry that would land
 * outside it, reporting a truncated zip, and running a stop callback. Zips are built in memory,
 * and held streams block their reads on a latch so a thread stays busy while the test acts.
 * Results are read from the JSON of getDecompressionProgress and from the messages that Host.unity
 * returns.
 */
package com.galvidex.sdk.util.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qz.simple.activity.Host;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ZipUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A zip of the given entry names and contents, in pairs. */
    private static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** A zip stream whose reads wait until release opens, so that its thread stays running. */
    private static InputStream held(byte[] zip, final CountDownLatch release) {
        return new FilterInputStream(new ByteArrayInputStream(zip)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                return super.read(b, off, len);
            }
        };
    }

    private static JSONObject progress() throws Exception {
        return new JSONObject(ZipUtils.getDecompressionProgress());
    }

    private static void waitForTheThreads() throws InterruptedException {
        // Blocks until ZipUtils reports that no extraction is running.
        Host.waitFor(() -> !ZipUtils.isOnDecompression());
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void withoutZipAssetsDecompressionFinishesAtOnce() throws Exception {
        // The test application has no zip assets, so the finished message is expected straight
        // away.
        ZipUtils.decompressionAllZips(RuntimeEnvironment.getApplication(), tmp.getRoot().getPath());

        // Exactly one finished message is sent, and it reports finished as true.
        assertEquals(1, Host.unity("OnDecompressFinished").size());
        assertTrue(new JSONObject(Host.unity("OnDecompressFinished").get(0)).getBoolean("finished"));
    }

    @Test
    public void zipsAreExtractedAndEscapingEntriesSkipped() throws Exception {
        String dir = tmp.getRoot().getPath() + "/out/";
        byte[] first = zip("a.txt", "hello", "sub/b.txt", "world");
        // ../evil.txt would resolve to the temporary root, one level above out; the assertion
        // below checks that it was not written.
        byte[] second = zip("../evil.txt", "evil", "c.txt", "!");
        // The first is held until the second starts: progress adds up only while a zip is running.
        CountDownLatch release = new CountDownLatch(1);
        ZipUtils.decompressionAsync(held(first, release), dir, "first.zip");
        // Started while the first is still held, so both zips belong to the same run.
        ZipUtils.decompressionAsync(new ByteArrayInputStream(second), dir, "second.zip");
        release.countDown();
        waitForTheThreads();

        assertEquals("hello", read(new File(dir, "a.txt")));
        assertEquals("world", read(new File(dir, "sub/b.txt")));
        assertEquals("!", read(new File(dir, "c.txt")));
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        JSONObject progress = progress();
        assertTrue(progress.getBoolean("finished"));
        assertEquals(0, progress.getInt("errorCode"));
        // inputSize is the sum of both zips' compressed byte counts. sizeDecompressed is 11: hello
        // 5 + world 5 + ! 1, with the skipped entry's 4 bytes not counted.
        assertEquals(first.length + second.length, progress.getLong("inputSize"));
        assertEquals(11, progress.getLong("sizeDecompressed"));
    }

    @Test
    public void brokenZipReportsErrorCode100() throws Exception {
        byte[] whole = zip("a.txt", "some text that is long enough to be cut");
        // The first 40 bytes end inside the entry's compressed data (the 30-byte header plus the
        // 5-byte name take 35), so reading fails.
        ZipUtils.decompressionAsync(new ByteArrayInputStream(Arrays.copyOf(whole, 40)),
                tmp.getRoot().getPath() + "/", "broken.zip");
        waitForTheThreads();

        JSONObject progress = progress();
        assertEquals(100, progress.getInt("errorCode"));
        // The failed zip's name is recorded followed by a plus sign.
        assertEquals("broken.zip+", progress.getString("errorZips"));
        assertTrue(Host.unity("OnException").get(0).startsWith("ZipName:broken.zip"));
    }

    @Test
    public void stopRunsItsCallbackWhenTheThreadsEnd() throws Exception {
        AtomicInteger stopped = new AtomicInteger();
        // With no thread running, stop calls the callback at once.
        ZipUtils.stopDecompression(stopped::incrementAndGet);
        assertEquals(1, stopped.get());

        CountDownLatch release = new CountDownLatch(1);
        String dir = tmp.getRoot().getPath() + "/";
        ZipUtils.decompressionAsync(held(zip("a.txt", "1", "b.txt", "2"), release), dir, "held.zip");
        // The held thread is still running, so the callback waits and the count stays 1.
        ZipUtils.stopDecompression(stopped::incrementAndGet);
        assertEquals(1, stopped.get());
        // Releasing lets the thread see the stop and end, which then runs the waiting callback.
        release.countDown();
        waitForTheThreads();

        assertEquals(2, stopped.get());
        // The stopped thread ended before writing its second entry.
        assertFalse(new File(dir, "b.txt").exists());
    }
}
