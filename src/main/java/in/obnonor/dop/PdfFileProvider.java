package in.obnonor.dop;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves a PDF to the app that it is shared with, as content://in.obnonor.dop.files/PATH. The
 * provider is not exported: another app reads only a Uri it was granted in the share intent.
 */
public class PdfFileProvider extends ContentProvider {
    public static final String AUTHORITY = "in.obnonor.dop.files";

    public static Uri uriFor(File file) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.getAbsolutePath()).build();
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up. Every call works from the Uri alone.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Every Uri is reported as a PDF, since only PDFs are shared.
        return "application/pdf";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // getPath returns the absolute path that uriFor put in. It opens read-only and throws
        // FileNotFoundException when the file is gone.
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No rows are offered. Only openFile serves data.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
