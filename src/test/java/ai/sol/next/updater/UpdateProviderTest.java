/*
 * Checks that UpdateProvider returns the bytes at verified() for its URI and refuses to open that
 * URI for writing.
 */
package ai.sol.next.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.Context;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateProviderTest {
    @Test public void servesVerifiedPackageReadOnly() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Five bytes starting with the zip local-header signature; openFile serves the file
        // without looking at its content.
        byte[] apk = {'P', 'K', 3, 4, 42};
        Files.write(UpdateProvider.verified(context).toPath(), apk);
        ContentResolver resolver = context.getContentResolver();
        try (InputStream input = resolver.openInputStream(UpdateProvider.URI)) {
            assertArrayEquals(apk, input.readAllBytes());
        }
        // openOutputStream asks for mode "w", which openFile rejects with FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(UpdateProvider.URI));
    }
}
