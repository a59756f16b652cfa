/*
 * Rebuilds an APK from the installed APK and a downloaded delta made against exactly that file.
 * The delta is a gzip stream of big-endian values: an 8-byte MAGIC, then operations, each one
 * byte followed by its fields, until END:
 *   COPY (1):   8-byte base offset, 4-byte length; copies length bytes of the base from offset.
 *   INSERT (2): 4-byte length, then that many literal bytes.
 *   END (0):    no fields; the stream must end right after it.
 * apply checks the base and delta SHA-256 first, writes the operations' output into a temp file
 * beside out, and moves it to out only when length and SHA-256 match; cancellation is polled
 * between blocks.
 */
package ai.sol.next.core.net;

import static ai.sol.next.core.net.ApkChunkIndex.check;
import static ai.sol.next.core.net.ApkChunkIndex.digestBytes;
import static ai.sol.next.core.net.ApkChunkIndex.require;
import static ai.sol.next.core.net.ApkChunkIndex.sha256;
import static ai.sol.next.core.net.ApkChunkIndex.writeChecked;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

public final class ApkDelta {
    /**
     * Written first in every delta, so files of another format are rejected before any operation.
     */
    private static final long MAGIC = 0x534e44454c544131L;
    private static final int END = 0;
    private static final int COPY = 1;
    private static final int INSERT = 2;
    private static final int BLOCK = 1 << 17;

    private ApkDelta() {}

    /**
     * Requires existing base and delta files and an out path that does not exist yet; targetSize
     * and targetSha256 describe the APK the delta must produce.
     */
    public static void apply(File base, File delta, File out, String baseSha256, String targetSha256,
                             String deltaSha256, long targetSize, BooleanSupplier cancelled) throws IOException {
        check(cancelled);
        require(base.isFile() && delta.isFile() && !out.exists(), "Invalid APK paths");
        byte[] target = digestBytes(targetSha256);
        require(MessageDigest.isEqual(digestBytes(baseSha256), hash(base, cancelled)), "Base APK SHA-256 mismatch");
        require(MessageDigest.isEqual(digestBytes(deltaSha256), hash(delta, cancelled)), "APK delta SHA-256 mismatch");
        writeChecked(out, "sn-delta-", targetSize, target, "Patched APK SHA-256 mismatch", cancelled, output -> {
            try (DataInputStream input = new DataInputStream(new BufferedInputStream(
                         new GZIPInputStream(new FileInputStream(delta), BLOCK), BLOCK));
                 RandomAccessFile source = new RandomAccessFile(base, "r")) {
                require(input.readLong() == MAGIC, "Invalid APK delta header");
                byte[] buffer = new byte[BLOCK];
                long written = 0;
                // readUnsignedByte and readFully throw EOFException when the stream ends early.
                for (int operation = input.readUnsignedByte(); operation != END; operation = input.readUnsignedByte()) {
                    require(operation == COPY || operation == INSERT, "Unknown APK delta operation");
                    long offset = operation == COPY ? input.readLong() : 0;
                    int length = input.readInt();
                    require(length > 0 && length <= targetSize - written, "APK delta exceeds target size");
                    require(operation == INSERT || (offset >= 0 && offset <= source.length() - length),
                            "APK delta copy outside base");
                    if (operation == COPY) source.seek(offset);
                    for (int remaining = length; remaining > 0; remaining -= BLOCK) {
                        check(cancelled);
                        int read = Math.min(BLOCK, remaining);
                        if (operation == COPY) source.readFully(buffer, 0, read);
                        else input.readFully(buffer, 0, read);
                        output.write(buffer, 0, read);
                    }
                    written += length;
                }
                require(input.read() == -1, "Trailing APK delta data");
            }
        });
    }

    private static byte[] hash(File file, BooleanSupplier cancelled) throws IOException {
        MessageDigest digest = sha256();
        byte[] buffer = new byte[BLOCK];
        try (InputStream input = new FileInputStream(file)) {
            for (int count; (count = input.read(buffer)) >= 0; ) {
                check(cancelled);
                digest.update(buffer, 0, count);
            }
        }
        return digest.digest();
    }
}
