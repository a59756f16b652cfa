/*
 * Stand-in for the release server, for tests and tries on this machine. Given the host URL that the
 * app's update.host names, a folder, the new arm64 APK with its versionCode and versionName, and
 * older APKs with their versionCodes, it publishes into the folder what SolPatchTransfer reads:
 * latest.json, the APK under v<name>/, a chunk index in fast/ written by ApkChunkIndex.writeIndex,
 * and one delta in ApkDelta's format per older APK. It then serves the folder over plain HTTP on
 * loopback: a whole file as 200 with Content-Length, "Range: bytes=a-b" as 206 with Content-Range,
 * and a missing file as 404. Every path and Range asked for is kept in requests.
 *
 * Run: java release.ReleaseServer <host> <folder> <new.apk> <versionCode> <versionName>
 *      [<old.apk> <versionCode>]...
 */
package release;

import ai.sol.next.core.net.ApkChunkIndex;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReleaseServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d+)");
    /** Bytes compared at once when the delta encoder looks for base bytes in the new APK. */
    private static final int WINDOW = 64;

    /** Each request as its path, followed by " bytes=a-b" when it asked for a range. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final File folder;
    private final HttpServer server;

    public ReleaseServer(String host, File folder, File apk, int code, String name, File[] bases, int[] baseCodes)
        throws IOException, JSONException {
        this.folder = folder;
        String file = "Sol-Next-v" + name + "-build." + code + "-arm64";
        byte[] target = Files.readAllBytes(apk.toPath());
        File fast = new File(folder, "fast");
        fast.mkdirs();
        File published = new File(folder, "v" + name + "/" + file + ".apk");
        published.getParentFile().mkdirs();
        Files.write(published.toPath(), target);
        String sha256 = sha256(target);
        try (OutputStream out = new FileOutputStream(new File(fast, file + ".sidx"))) {
            ApkChunkIndex.writeIndex(published, sha256, out);
        }
        JSONArray from = new JSONArray();
        for (int index = 0; index < bases.length; index++) {
            byte[] base = Files.readAllBytes(bases[index].toPath());
            String delta = "Sol-Next-build." + baseCodes[index] + "-to-" + code + ".snd.gz";
            Files.write(new File(fast, delta).toPath(), delta(base, target));
            from.put(part(delta).put("versionCode", baseCodes[index]).put("baseSha256", sha256(base)));
        }
        JSONObject release = new JSONObject()
            .put("packageName", "ai.sol.next")
            .put("draft", false)
            .put("prerelease", false)
            .put("versionCode", code)
            .put("versionName", name)
            .put("arm64Sha256", sha256)
            .put("arm64SizeBytes", target.length)
            .put("arm64Url", host + "v" + name + "/" + file + ".apk")
            .put("patchV1", new JSONObject().put("index", part(file + ".sidx")).put("from", from));
        Files.write(new File(folder, "latest.json").toPath(), release.toString().getBytes("UTF-8"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), URI.create(host).getPort()), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** name, size and sha256 of a file in fast/. */
    private JSONObject part(String name) throws IOException, JSONException {
        byte[] bytes = Files.readAllBytes(new File(folder, "fast/" + name).toPath());
        return new JSONObject().put("name", name).put("size", bytes.length).put("sha256", sha256(bytes));
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String range = exchange.getRequestHeaders().getFirst("Range");
            requests.add(range == null ? path : path + " " + range);
            File file = new File(folder, path);
            if (path.contains("..") || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            long size = file.length();
            long from = 0;
            long to = size - 1;
            if (range != null) {
                Matcher matcher = RANGE.matcher(range);
                boolean valid = matcher.matches();
                if (valid) {
                    from = Long.parseLong(matcher.group(1));
                    to = Long.parseLong(matcher.group(2));
                }
                if (!valid || from > to || to >= size) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
            }
            exchange.sendResponseHeaders(range == null ? 200 : 206, to - from + 1 == 0 ? -1 : to - from + 1);
            try (RandomAccessFile input = new RandomAccessFile(file, "r"); OutputStream output = exchange.getResponseBody()) {
                input.seek(from);
                byte[] buffer = new byte[1 << 16];
                for (long left = to - from + 1; left > 0; ) {
                    int count = input.read(buffer, 0, (int) Math.min(buffer.length, left));
                    output.write(buffer, 0, count);
                    left -= count;
                }
            }
        }
    }

    /**
     * ApkDelta's format: copies from base every run of at least WINDOW bytes that it finds at a
     * WINDOW-aligned base offset, extended both ways, and inserts the bytes between them.
     */
    static byte[] delta(byte[] base, byte[] target) throws IOException {
        Map<Long, Integer> blocks = new HashMap<>();
        for (int at = 0; at + WINDOW <= base.length; at += WINDOW) blocks.putIfAbsent(key(base, at), at);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
            out.writeLong(0x534e44454c544131L);
            int literal = 0;
            for (int position = 0; position + WINDOW <= target.length; ) {
                Integer at = blocks.get(key(target, position));
                if (at == null || !Arrays.equals(base, at, at + WINDOW, target, position, position + WINDOW)) {
                    position++;
                    continue;
                }
                int from = position;
                int start = at;
                while (from > literal && start > 0 && base[start - 1] == target[from - 1]) {
                    from--;
                    start--;
                }
                int end = position + WINDOW;
                for (int next = at + WINDOW; end < target.length && next < base.length && base[next] == target[end]; next++) end++;
                insert(out, target, literal, from);
                out.writeByte(1);
                out.writeLong(start);
                out.writeInt(end - from);
                position = literal = end;
            }
            insert(out, target, literal, target.length);
            out.writeByte(0);
        }
        return bytes.toByteArray();
    }

    private static void insert(DataOutputStream out, byte[] target, int from, int to) throws IOException {
        if (to == from) return;
        out.writeByte(2);
        out.writeInt(to - from);
        out.write(target, from, to - from);
    }

    private static long key(byte[] bytes, int at) {
        long value = 0;
        for (int index = at; index < at + WINDOW; index++) value = value * 1_000_003 + bytes[index];
        return value;
    }

    /** Lowercase hex SHA-256, the form latest.json lists. */
    public static String sha256(byte[] bytes) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", value));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException error) {
            throw new IOException(error);
        }
    }

    public static void main(String[] args) throws Exception {
        int bases = (args.length - 5) / 2;
        if (args.length < 5 || args.length % 2 == 0) {
            System.err.println("usage: <host> <folder> <new.apk> <versionCode> <versionName> [<old.apk> <versionCode>]...");
            System.exit(2);
        }
        File[] files = new File[bases];
        int[] codes = new int[bases];
        for (int index = 0; index < bases; index++) {
            files[index] = new File(args[5 + index * 2]);
            codes[index] = Integer.parseInt(args[6 + index * 2]);
        }
        new ReleaseServer(args[0], new File(args[1]), new File(args[2]), Integer.parseInt(args[3]), args[4], files, codes);
        System.out.println("Release server stand-in serving " + args[1] + " at " + args[0]);
    }
}
