/*
 * A single static method that resolves a Uri in stages. Document Uris from the system picker are
 * handled first: they either become an external-storage path at once or are rewritten to a
 * MediaStore table with an _id filter. After that, file Uris return their path, and content Uris
 * are read from the DATA column.
 */
package com.fendavel.banta.utilities;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.net.URISyntaxException;

/**
 * Turns a picked or captured media Uri into a file path.
 */
public class PathUtil {

    /**
     * file:// gives its path. content:// (a media or external-storage document from the picker, or
     * a MediaStore item) gives the file behind it. Anything else, or a provider that has no file
     * path, gives null.
     */
    public static String getPath(Context context, Uri uri) throws URISyntaxException {
        String selection = null;
        String[] selectionArgs = null;
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // Document ids look like "primary:DCIM/a.jpg" or "image:42".
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            // Only the part after the colon is used, so "primary:DCIM/a.jpg" gives the external
            // storage directory plus "/DCIM/a.jpg"; the volume before the colon is ignored.
            if ("com.android.externalstorage.documents".equals(uri.getAuthority()) && split.length > 1) {
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority()) && split.length > 1) {
                // For example, "image:42" becomes the images table filtered on _id 42; any type
                // other than "video" is looked up in the images table.
                uri = "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                selection = "_id=?";
                selectionArgs = new String[]{split[1]};
            } else {
                return null;
            }
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        // try-with-resources closes the cursor; a null cursor is skipped and the method gives
        // null.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // A provider without a DATA column gives -1 here, and so null.
                return column < 0 ? null : cursor.getString(column);
            }
        } catch (SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return null;
    }
}
