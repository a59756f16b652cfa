/*
 * Serves the verified update package to the system installer. UpdateActivity renames the checked
 * package onto verified() and hands URI over with a read grant; openFile opens only that file and
 * only for reading. The provider is not exported, so only granted readers reach it.
 */
package ai.sol.next.updater;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateProvider extends ContentProvider {
    public static final Uri URI = Uri.parse("content://ai.sol.next.updater.provider/update.apk");
    private static final String APK = "application/vnd.android.package-archive";

    /**
     * In the cache directory beside transfer/, so the rename from there stays on one file system.
     */
    public static File verified(Context context) {
        return new File(context.getCacheDir(), "verified.apk");
    }

    @Override public boolean onCreate() {
        return true;
    }

    @Override public String getType(Uri uri) {
        return URI.equals(uri) ? APK : null;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!URI.equals(uri) || !"r".equals(mode)) throw new FileNotFoundException("Only the update package can be read");
        return ParcelFileDescriptor.open(verified(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
