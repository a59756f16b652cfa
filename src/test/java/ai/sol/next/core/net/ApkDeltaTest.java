/*
 * Tests ApkDelta.apply on a small base and target made of ASCII text. One delta copies and then
 * inserts to rebuild the target exactly. Three refused calls (wrong base hash, unknown operation,
 * wrong target hash) must throw their messages and leave the temp folder as it was. The delta
 * builder writes MAGIC, operations and END through gzip in the same big-endian layout apply reads.
 */
package ai.sol.next.core.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApkDeltaTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /**
     * TARGET's first ten bytes "456789abcd" are BASE bytes 4..13, and its last ten are "+new
     * bytes", so one COPY and one INSERT of 10 bytes each give all 20 bytes.
     */
    private static final byte[] BASE = "0123456789abcdefghij".getBytes();
    private static final byte[] TARGET = "456789abcd+new bytes".getBytes();

    /**
     * Lowercase hex, two digits per byte, so 64 characters; every baseSha256, targetSha256 and
     * deltaSha256 passed to apply in these tests is made here.
     */
    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", value));
        return hex.toString();
    }

    /** MAGIC, then a copy of base bytes 4..13, an insert of "+new bytes", then END. */
    private static byte[] delta(int copyOperation) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
            // Must equal ApkDelta.MAGIC, or apply fails with the header message before reading any
            // operation.
            out.writeLong(0x534e44454c544131L);
            // 1 makes this a COPY; any other byte, such as 7, reaches apply's unknown-operation
            // check first, since the hashes and header still match.
            out.writeByte(copyOperation);
            // Offset 4 and length 10 stay inside the 20-byte base (4 <= 20 - 10), so the
            // copy-bounds check passes.
            out.writeLong(4);
            out.writeInt(10);
            // INSERT (2) with length 10, followed by the literal bytes TARGET[10..19].
            out.writeByte(2);
            out.writeInt(10);
            out.write(TARGET, 10, 10);
            // END; closing the stream at the end of the try finishes the gzip trailer, so bytes
            // holds a complete stream only after that block.
            out.writeByte(0);
        }
        return bytes.toByteArray();
    }

    private File write(String name, byte[] bytes) throws IOException {
        File file = new File(temp.getRoot(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test public void copyAndInsertRebuildTarget() throws Exception {
        byte[] delta = delta(1);
        File out = new File(temp.getRoot(), "out.apk");
        // The delta hash comes from the same bytes written to d.snd.gz, and the supplier always
        // answers false, so the run is never cancelled.
        ApkDelta.apply(write("base.apk", BASE), write("d.snd.gz", delta), out, sha256(BASE), sha256(TARGET),
                sha256(delta), TARGET.length, () -> false);
        assertArrayEquals(TARGET, Files.readAllBytes(out.toPath()));
    }

    @Test public void refusalsLeaveNoOutFile() throws Exception {
        File base = write("base.apk", BASE);
        byte[] good = delta(1);
        byte[] unknown = delta(7);
        File delta = write("d.snd.gz", good);
        File corrupt = write("bad.snd.gz", unknown);
        File out = new File(temp.getRoot(), "out.apk");
        String[] before = temp.getRoot().list();
        // sha256(TARGET) is given as the base hash, so the base check fails before the delta is
        // opened.
        IOException wrongBase = assertThrows(IOException.class, () -> ApkDelta.apply(base, delta, out,
                sha256(TARGET), sha256(TARGET), sha256(good), TARGET.length, () -> false));
        assertEquals("Base APK SHA-256 mismatch", wrongBase.getMessage());
        // Both hashes match, so the run gets past the header and stops on the first operation
        // byte, 7.
        IOException badOperation = assertThrows(IOException.class, () -> ApkDelta.apply(base, corrupt, out,
                sha256(BASE), sha256(TARGET), sha256(unknown), TARGET.length, () -> false));
        assertEquals("Unknown APK delta operation", badOperation.getMessage());
        // The operations rebuild TARGET correctly and its length matches, but the expected hash is
        // BASE's, so only the final SHA-256 check inside writeChecked refuses it.
        IOException wrongResult = assertThrows(IOException.class, () -> ApkDelta.apply(base, delta, out,
                sha256(BASE), sha256(BASE), sha256(good), TARGET.length, () -> false));
        assertEquals("Patched APK SHA-256 mismatch", wrongResult.getMessage());
        assertFalse(out.exists());
        // An identical listing shows that no temp file with the sn-delta- prefix and no out.apk
        // survive any of the three refusals.
        assertEquals(Arrays.asList(before), Arrays.asList(temp.getRoot().list()));
    }
}
