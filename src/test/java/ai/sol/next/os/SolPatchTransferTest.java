/*
 * End-to-end tests of SolPatchTransfer against a ReleaseServer publishing one new APK, with listed
 * given as the only earlier build (code 1050). A listed base must be rebuilt from the delta alone.
 * An unlisted base must be rebuilt from ranged requests covering a small part of the APK plus the
 * .sidx file. Pinned values that disagree, and broken or exhausted feeds, must end in the exact
 * messages. Tests that count requests clear server.requests first.
 */
package ai.sol.next.os;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import release.ReleaseServer;

public class SolPatchTransferTest {
    @ClassRule public static TemporaryFolder temp = new TemporaryFolder();

    /**
     * Path prefix of ranged APK requests; the recorded form is this path, then " bytes=start-end".
     */
    private static final String APK = "/v1.6.5/Sol-Next-v1.6.5-build.1065-arm64.apk";
    private static ReleaseServer server;
    private static File site;
    private static byte[] target;
    private static File listed;
    private static File unlisted;

    /** A stored zip with a native library, so changed bytes stay where they were changed. */
    public static File apk(File file, byte[] library, String dex) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // STORED keeps entries uncompressed, so a changed library byte changes the same byte
            // in the zip. ZipOutputStream needs size and CRC set before putNextEntry for stored
            // entries, hence the CRC32 work below.
            zip.setMethod(ZipOutputStream.STORED);
            // classes.dex comes first, and "build 1065", "build 1050" and "build 1040" are all 10
            // bytes, so the library starts at the same offset in every APK.
            for (Object[] entry : new Object[][] {{"classes.dex", dex.getBytes(StandardCharsets.UTF_8)},
                                                  {"lib/arm64-v8a/libsol.so", library}}) {
                byte[] bytes = (byte[]) entry[1];
                ZipEntry item = new ZipEntry((String) entry[0]);
                CRC32 crc = new CRC32();
                crc.update(bytes);
                item.setSize(bytes.length);
                item.setCrc(crc.getValue());
                zip.putNextEntry(item);
                zip.write(bytes);
            }
        }
        return file;
    }

    @BeforeClass public static void start() throws Exception {
        // Seed 7 makes the 1.2 MB library the same on every run.
        byte[] library = new byte[1_200_000];
        new Random(7).nextBytes(library);
        File newApk = apk(temp.newFile("new.apk"), library, "build 1065");
        target = Files.readAllBytes(newApk.toPath());
        byte[] older = library.clone();
        // XOR with 0x5a changes the 20,000 bytes 600,000..619,999, so listed differs from the
        // target in one 20 kB region and in the dex text.
        for (int index = 600_000; index < 620_000; index++) older[index] ^= 0x5a;
        listed = apk(temp.newFile("listed.apk"), older, "build 1050");
        // One more flipped bit at 100,000 gives unlisted different bytes and a different hash from
        // listed, so it cannot be the base for listed's delta.
        older[100_000] ^= 1;
        unlisted = apk(temp.newFile("unlisted.apk"), older, "build 1040");
        site = temp.newFolder("site");
        server = new ReleaseServer(System.getProperty("update.host"), site, newApk, 1065, "1.6.5",
            new File[] {listed}, new int[] {1050});
    }

    @AfterClass public static void stop() {
        server.stop();
    }

    /**
     * Ignores progress and never cancels.
     */
    private static final SolPatchTransfer.Listener LISTENER = new SolPatchTransfer.Listener() {
        @Override public void progress(String phase, long done, long total) {}

        @Override public boolean cancelled() {
            return false;
        }
    };

    /**
     * A fresh empty folder for each call, so fetches never share work files.
     */
    private static File work() throws IOException {
        return temp.newFolder();
    }

    @Test public void chunkIndexFetchesOnlyChangedRanges() throws Exception {
        server.requests.clear();
        File rebuilt = SolPatchTransfer.fetch(unlisted, 1040, work(), LISTENER);
        assertArrayEquals(target, Files.readAllBytes(rebuilt.toPath()));
        long fetched = 0;
        List<String> apkRequests = new ArrayList<>();
        for (String request : server.requests) if (request.startsWith(APK)) apkRequests.add(request);
        assertFalse(apkRequests.isEmpty());
        for (String request : apkRequests) {
            // For "bytes=0-99" this adds 99 - 0 + 1 = 100, because both ends of a range are
            // inclusive.
            String[] range = request.substring((APK + " bytes=").length()).split("-");
            fetched += Long.parseLong(range[1]) - Long.parseLong(range[0]) + 1;
        }
        // A tenth of the roughly 1.2 MB target is about 120 kB. The changed bytes span about 20 kB
        // plus one byte plus the dex text, so fetching the whole file fails this check.
        assertTrue("fetched " + fetched, fetched < target.length / 10);
        assertTrue(server.requests.contains("/fast/Sol-Next-v1.6.5-build.1065-arm64.sidx"));
    }

    @Test public void listedBaseUsesDeltaWithoutRanges() throws Exception {
        server.requests.clear();
        File rebuilt = SolPatchTransfer.fetch(listed, 1050, work(), LISTENER);
        assertArrayEquals(target, Files.readAllBytes(rebuilt.toPath()));
        // The exact list: the feed and the delta only, with no range requests and no .sidx.
        assertEquals(List.of("/latest.json", "/fast/Sol-Next-build.1050-to-1065.snd.gz"), server.requests);
    }

    /**
     * The feed stays correct, but the pinned size is one more than the feed's, so fetchPinned must
     * refuse and leave the work folder empty.
     */
    @Test public void pinnedValueThatDisagreesIsRefused() throws Exception {
        String raw = new String(Files.readAllBytes(new File(site, "latest.json").toPath()), StandardCharsets.UTF_8);
        JSONObject release = new JSONObject(raw);
        File work = work();
        IOException error = assertThrows(IOException.class, () -> SolPatchTransfer.fetchPinned(listed, 1050, work,
            LISTENER, raw, 1065, release.getString("arm64Sha256"), release.getLong("arm64SizeBytes") + 1,
            release.getString("arm64Url")));
        assertEquals("更新文件与公开版本不匹配", error.getMessage());
        assertEquals(0, work.list().length);
    }

    /**
     * Three feed cases: code 1065 is already current, truncated JSON is invalid, and a feed
     * without patchV1 offers no patch.
     */
    @Test public void feedErrorsEndInMessages() throws Exception {
        File feed = new File(site, "latest.json");
        byte[] good = Files.readAllBytes(feed.toPath());
        try {
            assertEquals("当前已是最新版本", assertThrows(IOException.class,
                () -> SolPatchTransfer.fetch(listed, 1065, work(), LISTENER)).getMessage());
            Files.write(feed.toPath(), "{\"versionCode\":".getBytes(StandardCharsets.UTF_8));
            assertEquals("更新信息无效，请稍后重试", assertThrows(IOException.class,
                () -> SolPatchTransfer.fetch(listed, 1050, work(), LISTENER)).getMessage());
            JSONObject release = new JSONObject(new String(good, StandardCharsets.UTF_8));
            release.remove("patchV1");
            Files.write(feed.toPath(), release.toString().getBytes(StandardCharsets.UTF_8));
            assertEquals("当前版本暂未提供补丁，可在应用内更新", assertThrows(IOException.class,
                () -> SolPatchTransfer.fetch(listed, 1050, work(), LISTENER)).getMessage());
        } finally {
            // Restores the good feed even when an assert fails, because the other tests in this
            // class read the same latest.json.
            Files.write(feed.toPath(), good);
        }
    }
}
