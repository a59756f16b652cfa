/*
 * Rebuilds an APK from an older local APK plus downloaded byte ranges, guided by a chunk index of
 * the target. writeIndex cuts the target into content-defined chunks and stores each chunk's
 * length and a 128-bit hash after a header holding the target length and full SHA-256. apply loads
 * that index into a Plan, scans the local APK with the same chunking to find chunks it already
 * holds, and reports the missing bytes and request count to the RangeSource. It then writes local
 * and fetched ranges into a temp file in order, and moves it to out only when length and SHA-256
 * match; cancellation is polled throughout.
 */
package ai.sol.next.core.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.DigestException;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

public final class ApkChunkIndex {
    /**
     * Written first in every index and compared by Plan to reject files of another format.
     */
    private static final long MAGIC = 6002815953833121841L;
    /**
     * Bytes before the first row: 8 for MAGIC, 8 for the APK length, 32 for the SHA-256.
     */
    private static final int HEADER = 48;
    /**
     * One row per chunk: a 4-byte length and two 8-byte halves of the chunk hash.
     */
    private static final int ROW = 20;
    /**
     * No cut is searched before 3072 bytes and a chunk is forced to end at 262144 bytes; only the
     * final chunk may be shorter than MIN.
     */
    private static final int MIN = 3 << 10;
    private static final int MAX = 1 << 18;
    /**
     * Cap on the number of separate ranges apply asks the RangeSource for.
     */
    private static final int MAX_REQUESTS = 192;

    private ApkChunkIndex() {}

    /**
     * The SHA-256 is only parsed and stored, not checked against the file; the scan cannot be
     * cancelled because its supplier always returns false.
     */
    public static void writeIndex(File apk, String sha256, OutputStream raw) throws IOException {
        DataOutputStream out = new DataOutputStream(raw);
        out.writeLong(MAGIC);
        out.writeLong(apk.length());
        out.write(digestBytes(sha256));
        scan(apk, (start, length, a, b) -> {
            out.writeInt(length);
            out.writeLong(a);
            out.writeLong(b);
        }, () -> false);
        out.flush();
    }

    /**
     * Requires existing apk and index files and an out path that does not exist yet; length is the
     * target APK's length and must match the index header.
     */
    public static void apply(File apk, File index, File out, String sha256, long length,
                             RangeSource source, BooleanSupplier cancelled) throws IOException {
        check(cancelled);
        require(apk.isFile() && index.isFile() && !out.exists(), "Invalid APK paths");
        byte[] digest = digestBytes(sha256);
        Plan plan = new Plan(index, length, digest, cancelled);
        scan(apk, plan::match, cancelled);
        plan.mergeAndReport(source);
        check(cancelled);
        writeChecked(out, "sn-index-", length, digest, "Reconstructed APK SHA-256 mismatch", cancelled, output -> {
            try (RandomAccessFile inputApk = new RandomAccessFile(apk, "r")) {
                plan.rebuild(inputApk, output, source, cancelled);
            }
        });
    }

    @FunctionalInterface
    interface Body {
        void write(OutputStream output) throws IOException;
    }

    /**
     * Runs body into a temp file beside out, then moves it onto out only when its length and
     * SHA-256 match; on any failure no out file is left.
     */
    static void writeChecked(File out, String prefix, long length, byte[] digest, String mismatch,
                             BooleanSupplier cancelled, Body body) throws IOException {
        // Created beside out so the final move stays within one directory; the finally block
        // removes it on failure and does nothing after a successful move.
        File temp = File.createTempFile(prefix, ".partial", out.getAbsoluteFile().getParentFile());
        try {
            MessageDigest sha = sha256();
            try (OutputStream output = new DigestOutputStream(
                         new BufferedOutputStream(new FileOutputStream(temp), 1 << 17), sha)) {
                body.write(output);
            }
            // A length or hash mismatch throws before out is created, and the partial file is then
            // deleted.
            require(temp.length() == length && MessageDigest.isEqual(digest, sha.digest()), mismatch);
            check(cancelled);
            Files.move(temp.toPath(), out.toPath());
        } finally {
            Files.deleteIfExists(temp.toPath());
        }
    }

    /**
     * plan is called once with the total missing bytes and range count before any copy; copy must
     * write exactly length bytes of the target from start, or rebuild throws.
     */
    public interface RangeSource {
        void plan(long bytes, int requests) throws IOException;

        void copy(long start, int length, OutputStream out) throws IOException;
    }

    /**
     * Chunking depends only on file content, so writeIndex and apply produce equal rows for equal
     * chunks; offsets are ints, which the length check below keeps in range.
     */
    private static void scan(File apk, Visitor visitor, BooleanSupplier cancelled) throws IOException {
        long length = apk.length();
        require(apk.isFile() && length > 0 && length <= Integer.MAX_VALUE, "Unsupported APK length");
        MessageDigest digest = sha256();
        byte[] digestBytes = new byte[32];
        byte[] bytes = new byte[1 << 20];
        try (DataInputStream input = new DataInputStream(new FileInputStream(apk))) {
            int offset = 0;
            int buffered = 0;
            int cursor = 0;
            while (offset < length) {
                check(cancelled);
                long remaining = length - offset;
                int target = (int) Math.min(MAX, remaining);
                int available = buffered - cursor;
                // Refill when fewer than target bytes are buffered: leftovers slide to the front
                // and the buffer fills to at most 1 MiB, capped by the bytes left so readFully
                // never reaches EOF; as target is at most MAX, one refill always suffices.
                if (available < target) {
                    System.arraycopy(bytes, cursor, bytes, 0, available);
                    buffered = (int) Math.min(bytes.length, remaining);
                    input.readFully(bytes, available, buffered - available);
                    cursor = 0;
                }
                int end = cursor + target;
                int search = cursor + MIN;
                // Content-defined boundary: cut right after a 0xD3 0x3? byte pair past the minimum chunk length.
                while (search + 1 < end) {
                    // With cursor 0, a 0xD3 at 5000 followed by 0x3A at 5001 gives a 5002-byte
                    // chunk; with no such pair the chunk is target bytes long.
                    if ((bytes[search] & 0xff) == 0xd3 && (bytes[search + 1] & 0xf0) == 0x30) {
                        end = search + 2;
                        break;
                    }
                    search++;
                }
                int chunk = end - cursor;
                digest.update(bytes, cursor, chunk);
                try {
                    // digest() completes and resets the MessageDigest, so these 32 bytes are the
                    // SHA-256 of this chunk's bytes alone; only the first 16 are passed on.
                    digest.digest(digestBytes, 0, digestBytes.length);
                } catch (DigestException exception) {
                    throw new IOException(exception);
                }
                visitor.accept(offset, chunk, word(digestBytes, 0), word(digestBytes, 8));
                offset += chunk;
                cursor = end;
            }
            // A file that grew after length() was read is rejected here.
            require(input.read() == -1, "APK changed during scan");
        }
    }

    /**
     * Big-endian read, e.g. bytes 01 00 00 00 00 00 00 02 give 0x0100000000000002.
     */
    private static long word(byte[] bytes, int offset) {
        long value = 0;
        for (int i = offset; i < offset + 8; i++) value = (value << 8) | (bytes[i] & 0xff);
        return value;
    }

    /**
     * Every Java platform must provide SHA-256, so the exception is not expected.
     */
    static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new AssertionError(exception);
        }
    }

    /**
     * Exactly 64 hex digits in either case, each pair decoded into one byte; null or any other
     * form throws IOException.
     */
    static byte[] digestBytes(String sha256) throws IOException {
        require(sha256 != null && sha256.matches("[a-fA-F0-9]{64}"), "Invalid APK SHA-256");
        byte[] value = new byte[32];
        for (int i = 0; i < value.length; i++) value[i] = (byte) Integer.parseInt(sha256.substring(i * 2, i * 2 + 2), 16);
        return value;
    }

    /**
     * The interrupt flag is only read, not cleared, so it stays set for the caller.
     */
    static void check(BooleanSupplier cancelled) throws InterruptedIOException {
        if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted())
            throw new InterruptedIOException("APK reconstruction cancelled");
    }

    static void require(boolean condition, String message) throws IOException {
        if (!condition) throw new IOException(message);
    }

    @FunctionalInterface
    private interface Visitor {
        void accept(int start, int length, long a, long b) throws IOException;
    }

    /**
     * start holds chunk offsets with start[count] equal to the APK length, local holds each
     * chunk's position in the local APK or -1, and head and next form a chained hash table over
     * the hash halves.
     */
    private static final class Plan {
        final int[] start;
        final int[] local;
        final long[] first;
        final long[] second;
        final int[] next;
        final int[] head;

        Plan(File indexFile, long length, byte[] digest, BooleanSupplier cancelled) throws IOException {
            long payload = indexFile.length() - HEADER;
            boolean valid = length > 0 && length <= Integer.MAX_VALUE && payload > 0 && payload % ROW == 0;
            if (valid) {
                long count = payload / ROW;
                long last = length - 1;
                // Non-final chunks are MIN to MAX bytes, bounding the row count; for a
                // 1,000,000-byte APK, last is 999999, so count must lie between 999999/262144+1 =
                // 4 and 999999/3072+1 = 326.
                valid = count <= (last / MIN) + 1 && count >= (last / MAX) + 1;
            }
            require(valid, "Invalid APK index size");
            int count = (int) (payload / ROW);
            start = new int[count + 1];
            local = new int[count];
            Arrays.fill(local, -1);
            first = new long[count];
            second = new long[count];
            next = new int[count];
            // A power of two above count, e.g. 5 rows give 8 buckets, so bucket can mask with
            // head.length - 1.
            head = new int[Integer.highestOneBit(count) * 2];
            try (DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(indexFile), 1 << 17))) {
                require(input.readLong() == MAGIC && input.readLong() == length, "Wrong APK index target");
                byte[] stored = new byte[32];
                input.readFully(stored);
                require(MessageDigest.isEqual(digest, stored), "Wrong APK index digest");
                for (int index = 0; index < count; index++) {
                    if ((index & 1023) == 0) check(cancelled);
                    int chunk = input.readInt();
                    // The last bound keeps offsets within the APK length, so start never
                    // overflows.
                    require(chunk > 0 && chunk <= MAX && (index == count - 1 || chunk >= MIN)
                            && chunk <= length - start[index], "Invalid APK chunk length");
                    start[index + 1] = start[index] + chunk;
                    first[index] = input.readLong();
                    second[index] = input.readLong();
                    int bucket = bucket(first[index], second[index]);
                    // Hash chains store index + 1 so that 0 marks the end of a chain.
                    next[index] = head[bucket];
                    head[bucket] = index + 1;
                }
                require(start[count] == length && input.read() == -1, "Invalid APK index coverage");
            }
        }

        /**
         * Folds both hash halves into one int with XOR before masking to a bucket.
         */
        int bucket(long a, long b) {
            return (int) ((a >>> 32) ^ (a ^ b) ^ (b >>> 32)) & (head.length - 1);
        }

        /**
         * Every indexed chunk with equal hash and length gets this local position and is unlinked,
         * so each keeps the first local occurrence found in scan order; previous stays put on
         * removal so the chain remains linked.
         */
        void match(int position, int length, long a, long b) {
            int bucket = bucket(a, b);
            int link = head[bucket] - 1;
            int previous = -1;
            while (link >= 0) {
                if (a == first[link] && b == second[link] && length == start[link + 1] - start[link]) {
                    local[link] = position;
                    if (previous < 0) head[bucket] = next[link];
                    else next[previous] = next[link];
                } else {
                    previous = link;
                }
                link = next[link] - 1;
            }
        }

        void mergeAndReport(RangeSource source) throws IOException {
            long[] runs = new long[local.length / 2];
            int count = 0;
            for (int index = 0; index < local.length; ) {
                if (local[index] < 0) {
                    index++;
                    continue;
                }
                int end = index;
                while (end < local.length && local[end] >= 0) end++;
                // Only runs with missing chunks on both sides split two requests; each entry packs
                // the run's byte length in the high 32 bits and its first chunk index in the low,
                // so sorting orders by length.
                if (index > 0 && end < local.length) runs[count++] = ((long) (start[end] - start[index]) << 32) | index;
                index = end;
            }
            // Too many gaps: drop the shortest local runs so the missing ranges merge into fewer requests.
            if (count >= MAX_REQUESTS) {
                Arrays.sort(runs, 0, count);
                // Drops the count - 191 shortest runs, e.g. 200 runs drop 9, leaving 191
                // separating runs and so at most 192 missing ranges.
                for (int index = 0; index <= count - MAX_REQUESTS; index++) {
                    // Ends because a recorded run is always followed by a missing chunk.
                    for (int offset = (int) runs[index]; local[offset] >= 0; offset++) local[offset] = -1;
                }
            }
            long bytes = 0;
            int requests = 0;
            for (int index = 0; index < local.length; index++) {
                if (local[index] < 0) {
                    bytes += start[index + 1] - start[index];
                    // A request starts at each missing chunk that is first or follows a local one,
                    // the same grouping rebuild uses.
                    if (index == 0 || local[index - 1] >= 0) requests++;
                }
            }
            source.plan(bytes, requests);
        }

        /**
         * Walks chunks in target order, emitting each maximal missing group through the source and
         * each group that is contiguous in the local APK through one seek and buffered reads.
         */
        void rebuild(RandomAccessFile apk, OutputStream out, RangeSource source, BooleanSupplier cancelled) throws IOException {
            byte[] buffer = new byte[1 << 17];
            for (int index = 0; index < local.length; ) {
                check(cancelled);
                int end = index + 1;
                if (local[index] < 0) {
                    while (end < local.length && local[end] < 0) end++;
                    RangeSink sink = new RangeSink(out, start[end] - start[index], cancelled);
                    source.copy(start[index], start[end] - start[index], sink);
                    require(sink.remaining == 0, "Short APK range");
                } else {
                    while (end < local.length && local[end] - local[index] == start[end] - start[index]) end++;
                    apk.seek(local[index]);
                    for (int remaining = start[end] - start[index]; remaining > 0; remaining -= buffer.length) {
                        check(cancelled);
                        int read = Math.min(buffer.length, remaining);
                        apk.readFully(buffer, 0, read);
                        out.write(buffer, 0, read);
                    }
                }
                index = end;
            }
        }
    }

    /**
     * Tracks bytes still owed for one range, rejecting any excess; rebuild reads remaining
     * afterwards to reject short ranges.
     */
    private static final class RangeSink extends OutputStream {
        final OutputStream out;
        final BooleanSupplier cancelled;
        int remaining;

        RangeSink(OutputStream out, int length, BooleanSupplier cancelled) {
            this.out = out;
            this.remaining = length;
            this.cancelled = cancelled;
        }

        @Override public void write(int value) throws IOException {
            check(cancelled);
            require(remaining > 0, "Excess APK range data");
            out.write(value);
            remaining--;
        }

        @Override public void write(byte[] bytes, int offset, int length) throws IOException {
            check(cancelled);
            require(length >= 0 && length <= remaining, "Excess APK range data");
            out.write(bytes, offset, length);
            remaining -= length;
        }
    }
}
