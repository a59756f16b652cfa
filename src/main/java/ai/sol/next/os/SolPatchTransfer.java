/*
 * Rebuilds a newer arm64 APK in a working folder from a small download, without fetching the whole
 * file. fetch reads the release feed, while fetchPinned takes release text and values the caller
 * already holds; both end in build. build checks the release fields against each other, then
 * either downloads a per-version delta for ApkDelta when the installed file's SHA-256 matches a
 * listed base, or downloads a chunk index and lets ApkChunkIndex pull only the changed byte ranges
 * through read. Every download shares one buffer and the phase, planned and transferred counters,
 * so calls on one instance must not overlap; checkActive aborts between reads on cancel or thread
 * interrupt.
 */
package ai.sol.next.os;

import ai.sol.next.core.net.ApkChunkIndex;
import ai.sol.next.core.net.ApkDelta;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SolPatchTransfer {
    /**
     * Callback for progress and cancellation; a total of 0 is passed while the size is not yet
     * known, as in start("检查更新", 0) and the "计算变化" report.
     */
    public interface Listener {
        void progress(String phase, long done, long total);

        boolean cancelled();
    }

    /**
     * The release host; the system property update.host points it elsewhere, such as at a release
     * server stand-in on this machine.
     */
    private static final String HOST = System.getProperty("update.host", "https://dl.updates.example/");
    /**
     * Byte caps on the feed and on the chunk index; BLOCK also limits how many bytes one read call
     * asks for.
     */
    private static final int FEED_MAX = 512 * 1024;
    private static final int INDEX_MAX = 16 * 1024 * 1024;
    private static final int BLOCK = 128 * 1024;
    private final byte[] buffer = new byte[BLOCK];
    private final Listener listener;
    /**
     * The progress state for the current phase; start zeroes transferred, but plan in build keeps
     * it, so the index bytes count toward the changed-range total.
     */
    private String phase;
    private long planned;
    private long transferred;

    private SolPatchTransfer(Listener listener) {
        this.listener = listener;
    }

    /**
     * Versions equal to or older than installedCode end with an IOException, and any missing or
     * mistyped JSON field becomes an IOException; build re-reads the same fields, which here are
     * compared with themselves.
     */
    public static File fetch(File installed, int installedCode, File work, Listener listener) throws IOException {
        SolPatchTransfer transfer = new SolPatchTransfer(listener);
        transfer.start("检查更新", 0);
        String raw = transfer.feed();
        JSONObject release;
        int latest;
        String arm64Sha256;
        long arm64Size;
        String arm64Url;
        try {
            release = new JSONObject(raw);
            latest = release.getInt("versionCode");
            if (latest <= installedCode) throw new IOException("当前已是最新版本");
            arm64Sha256 = release.getString("arm64Sha256");
            arm64Size = release.getLong("arm64SizeBytes");
            arm64Url = release.getString("arm64Url");
            return transfer.build(
                installed,
                installedCode,
                work,
                release,
                latest,
                arm64Sha256,
                arm64Size,
                arm64Url
            );
        } catch (JSONException error) {
            throw new IOException("更新信息无效，请稍后重试", error);
        }
    }

    /**
     * Makes no feed request and no first start call; build verifies that raw carries exactly the
     * pinned code, digest, size and URL, and rejects it otherwise.
     */
    public static File fetchPinned(
        File installed,
        int installedCode,
        File work,
        Listener listener,
        String raw,
        int latestCode,
        String arm64Sha256,
        long arm64Size,
        String arm64Url
    ) throws IOException {
        try {
            return new SolPatchTransfer(listener).build(
                installed,
                installedCode,
                work,
                new JSONObject(raw),
                latestCode,
                arm64Sha256,
                arm64Size,
                arm64Url
            );
        } catch (JSONException error) {
            throw new IOException("补丁信息无效", error);
        }
    }

    /**
     * Each new phase restarts the byte count at zero and reports it at once.
     */
    private void start(String name, long total) {
        phase = name;
        planned = total;
        transferred = 0;
        listener.progress(name, 0, total);
    }

    private void checkActive() throws IOException {
        if (listener.cancelled() || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("已暂停更新");
        }
    }

    /**
     * Every validation failure surfaces as the same IOException message.
     */
    private static void check(boolean ok) throws IOException {
        if (!ok) throw new IOException("更新文件与公开版本不匹配");
    }

    private static String digest(JSONObject release, String key) throws JSONException, IOException {
        String value = release.getString(key);
        // Only 64 lowercase hex characters pass, so an uppercase digest is rejected.
        check(value.matches("[a-f0-9]{64}"));
        return value;
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new AssertionError(error);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte item : bytes) {
            // Adding 0x100 forces three hex digits and characters 1 to 3 keep the last two: byte
            // 0x0a gives 0x10a, so "0a"; byte -1 gives 0x1ff, so "ff".
            result.append(Integer.toHexString((item & 0xFF) + 0x100), 1, 3);
        }
        return result.toString();
    }

    private String hash(File file) throws IOException {
        MessageDigest digest = sha256();
        try (InputStream input = new FileInputStream(file)) {
            int count;
            // Uses the shared buffer, so hashing must not overlap a download on the same instance.
            while ((count = input.read(buffer)) >= 0) {
                checkActive();
                digest.update(buffer, 0, count);
            }
        }
        return hex(digest.digest());
    }

    private HttpURLConnection connect(String url) throws IOException {
        checkActive();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(30_000);
        connection.setUseCaches(false);
        // With redirects off, a 3xx answer fails the later check for 200 or 206.
        connection.setInstanceFollowRedirects(false);
        // Asking for the identity encoding keeps byte counts and Range offsets in terms of the raw
        // file bytes.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Cache-Control", "no-cache");
        return connection;
    }

    private String feed() throws IOException {
        HttpURLConnection connection = connect(HOST + "latest.json");
        try {
            check(connection.getResponseCode() == HttpURLConnection.HTTP_OK);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                int count;
                while ((count = input.read(buffer)) >= 0) {
                    checkActive();
                    // The cap is checked before writing, so a feed of exactly 512 KiB passes and
                    // one more byte fails.
                    check(output.size() + count <= FEED_MAX);
                    output.write(buffer, 0, count);
                }
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Copies bytes from to from + size - 1 of a remote file of fileSize bytes into output, adding
     * each chunk to transferred.
     */
    private void read(String url, long from, long size, long fileSize, OutputStream output) throws IOException {
        long next = from;
        long end = from + size;
        int retry = 0;
        check(from >= 0 && size > 0 && end > from && end <= fileSize);
        while (next < end) {
            HttpURLConnection connection = connect(url);
            // A plain GET is sent only for the whole file from offset 0; from 100, size 50,
            // fileSize 1000 sends Range bytes=100-149 and needs 206 with Content-Range "bytes
            // 100-149/1000".
            boolean range = next > 0 || end != fileSize;
            try {
                if (range) {
                    connection.setRequestProperty("Range", "bytes=" + next + "-" + (end - 1));
                }
                check(connection.getResponseCode() == (range ? HttpURLConnection.HTTP_PARTIAL : HttpURLConnection.HTTP_OK));
                if (range) check(("bytes " + next + "-" + (end - 1) + "/" + fileSize)
                    .equals(connection.getHeaderField("Content-Range")));
                long declared = connection.getContentLengthLong();
                // -1 means the server gave no length, which is accepted; any other length must
                // equal the bytes still wanted.
                check(declared == -1 || declared == end - next);
                try (InputStream input = connection.getInputStream()) {
                    while (next < end) {
                        checkActive();
                        // The cast cannot overflow because the value is bounded by the buffer
                        // length.
                        int expected = (int) Math.min(end - next, buffer.length);
                        int count = input.read(buffer, 0, expected);
                        if (count <= 0) throw new EOFException("下载中断");
                        output.write(buffer, 0, count);
                        next += count;
                        transferred += count;
                        listener.progress(phase, transferred, planned);
                    }
                    // After the exact byte count, the stream must end; one extra byte fails the
                    // check.
                    check(input.read() == -1);
                }
                return;
            } catch (IOException error) {
                // one retry resumes from the bytes already written, unless everything arrived
                checkActive();
                // retry++ >= 1 lets the first failure through and rethrows the second; once a byte
                // was written next is above 0, so the reconnect always sends a Range request.
                if (next == end || retry++ >= 1) throw error;
            } finally {
                connection.disconnect();
            }
        }
    }

    /**
     * Downloads a whole small file named in part, after checking its size limit, name pattern and
     * extension, then checks its length and SHA-256 against the listed values.
     */
    private void getSmall(JSONObject part, String extension, long maximum, File output, String name)
        throws JSONException, IOException {
        String file = part.getString("name");
        long size = part.getLong("size");
        check(size > 0 && size <= maximum && file.matches("[A-Za-z0-9][A-Za-z0-9._-]{0,128}")
            && file.endsWith(extension) && !file.contains(".."));
        String expected = digest(part, "sha256");
        start(name, size);
        try (OutputStream stream = new FileOutputStream(output)) {
            read(HOST + "fast/" + file, 0, size, size, stream);
        }
        check(output.length() == size && expected.equals(hash(output)));
    }

    private File build(
        File installed,
        int installedCode,
        File work,
        JSONObject release,
        int latest,
        String arm64Sha256,
        long arm64Size,
        String arm64Url
    ) throws JSONException, IOException {
        checkActive();
        // Cross-checks every passed value against the JSON and rejects drafts, prereleases, sizes
        // under 1,000,000 or over Integer.MAX_VALUE, and URLs off the host; for latest 57 the path
        // must end "-build.57-arm64.apk".
        check("ai.sol.next".equals(release.getString("packageName")) && !release.getBoolean("draft")
            && !release.getBoolean("prerelease") && latest > installedCode && installedCode > 0
            && latest == release.getInt("versionCode") && arm64Sha256.equals(digest(release, "arm64Sha256"))
            && arm64Size == release.getLong("arm64SizeBytes") && arm64Size >= 1_000_000
            && arm64Size <= Integer.MAX_VALUE && arm64Url.equals(release.getString("arm64Url"))
            && arm64Url.startsWith(HOST) && arm64Url.substring(HOST.length())
            .matches("v[0-9.]+/Sol-Next-v[0-9.]+-build\\." + latest + "-arm64\\.apk"));
        JSONObject patch = release.optJSONObject("patchV1");
        // Without a patchV1 object the call fails instead of falling back to a full download.
        if (patch == null) throw new IOException("当前版本暂未提供补丁，可在应用内更新");
        check(installed.isFile() && installed.length() > 0 && (work.isDirectory() || work.mkdirs()));
        File part = new File(work, "part.bin");
        File output = new File(work, "rebuilt.apk");
        // Leftover files from an earlier run must be deletable, or the check fails.
        check((!part.exists() || part.delete()) && (!output.exists() || output.delete()));
        File[] staleIndexes = work.listFiles((folder, name) ->
            name.startsWith("sn-index-") && name.endsWith(".partial"));
        if (staleIndexes != null) for (File stale : staleIndexes) stale.delete();
        // Needs free space for the full target plus 32 MiB.
        if (work.getUsableSpace() < arm64Size + 32L * 1024 * 1024) {
            throw new IOException("空间不足，请清理存储后重试");
        }
        boolean rebuilt = false;
        try {
            start("检查本机版本", 0);
            JSONArray previous = patch.optJSONArray("from");
            String installedDigest = null;
            // A list longer than 128 entries is skipped entirely, leaving the chunk-index path.
            if (previous != null && previous.length() <= 128) {
                for (int index = 0; index < previous.length(); index++) {
                    JSONObject entry = previous.getJSONObject(index);
                    // An entry qualifies only for the installed versionCode, with a delta smaller
                    // than the target and room for both plus 16 MiB.
                    if (installedCode == entry.optInt("versionCode") && entry.optLong("size") < arm64Size
                        && entry.optLong("size") + arm64Size + 16L * 1024 * 1024 <= work.getUsableSpace()) {
                        // The installed file is hashed at most once and reused for every entry and
                        // for ApkDelta.
                        if (installedDigest == null) installedDigest = hash(installed);
                        if (installedDigest.equals(digest(entry, "baseSha256"))) {
                            // The limit arm64Size - 1 keeps the delta strictly smaller than the
                            // target APK.
                            getSmall(entry, ".snd.gz", arm64Size - 1, part, "下载补丁");
                            listener.progress("合成安装包", transferred, planned);
                            ApkDelta.apply(
                                installed,
                                part,
                                output,
                                installedDigest,
                                arm64Sha256,
                                digest(entry, "sha256"),
                                arm64Size,
                                listener::cancelled
                            );
                            rebuilt = true;
                            // The first entry whose base digest matches is used; later entries are
                            // not tried.
                            break;
                        }
                    }
                }
            }
            if (!rebuilt) {
                // Reached when no entry matched, including when the installed hash differed from
                // every base.
                getSmall(patch.getJSONObject("index"), ".sidx", INDEX_MAX, part, "下载分块索引");
                long base = part.length();
                listener.progress("计算变化", base, 0);
                ApkChunkIndex.apply(
                    installed,
                    part,
                    output,
                    arm64Sha256,
                    arm64Size,
                    new ApkChunkIndex.RangeSource() {
                        @Override
                        public void plan(long changedBytes, int ranges) throws IOException {
                            check(changedBytes >= 0 && changedBytes <= arm64Size && ranges >= 0 && ranges <= 512);
                            phase = "下载变化部分";
                            // planned adds the changed bytes to the index size already counted: an
                            // index of 200 KB and 3 MB of changes gives 3.2 MB, with transferred
                            // already at 200 KB.
                            planned = base + changedBytes;
                            listener.progress(phase, transferred, planned);
                        }

                        @Override
                        public void copy(long offset, int size, OutputStream destination) throws IOException {
                            // Passing arm64Size as fileSize makes each range check its
                            // Content-Range against the full APK size.
                            read(arm64Url, offset, size, arm64Size, destination);
                        }
                    },
                    listener::cancelled
                );
            }
            checkActive();
            // Whichever path ran, the rebuilt file must have exactly the published size.
            check(output.length() == arm64Size);
            listener.progress("校验更新", transferred, planned);
        } catch (Throwable error) {
            // part.bin holds the delta or index only, so it is removed on every failure.
            part.delete();
            // a finished delta rebuild survives only failures other than I/O or runtime errors
            if (!rebuilt || error instanceof IOException || error instanceof RuntimeException) output.delete();
            // The try block throws only IOException and JSONException as checked types, so
            // rethrowing the Throwable compiles and keeps its original type.
            throw error;
        }
        // On success only rebuilt.apk stays in the folder, and the caller receives it.
        part.delete();
        return output;
    }
}
