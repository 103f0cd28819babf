/*
 * Copies attachment content into the app's private external files directory under date-based
 * names, deletes files there, and resolves MIME types. Most file operations first call
 * checkStorage; when external storage is not mounted read-write, they show a toast and return null
 * or false. createExternalStoragePrivateFile gets a target from createNewAttachmentFile and copies
 * the Uri content through a content resolver stream. If that throws an IOException, it retries
 * from a filesystem path. getMimeTypeInternal reduces any type to one of three coarse values.
 */
package com.ixnora.ttsnote.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.common.CommonTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class StorageHelper {

    /**
     * Returns true only for MEDIA_MOUNTED; read-only media count as unusable because both flags
     * must be true.
     */
    public static boolean checkStorage() {
        boolean mExternalStorageAvailable;
        boolean mExternalStorageWriteable;
        String state = Environment.getExternalStorageState();

        switch (state) {
            case Environment.MEDIA_MOUNTED:
                // We can read and write the media
                mExternalStorageAvailable = mExternalStorageWriteable = true;
                break;
            case Environment.MEDIA_MOUNTED_READ_ONLY:
                // We can only read the media
                mExternalStorageAvailable = true;
                mExternalStorageWriteable = false;
                break;
            default:
                // Something else is wrong. It may be one of many other states, but all we need
                //  to know is we can neither read nor write
                mExternalStorageAvailable = mExternalStorageWriteable = false;
                break;
        }

        return mExternalStorageAvailable && mExternalStorageWriteable;
    }

    /**
     * Returns null when storage is unavailable or every copy route fails; otherwise the new file,
     * named from the sortable date plus the extension.
     */
    public static File createExternalStoragePrivateFile(Context context, Uri attachmentUri, String extension) {
        if (checkStorage() == false) {
            CommonTools.showToast(context.getString(R.string.storage_not_available));
            return null;
        }

        // createNewAttachmentFile checks storage again and returns null if it became unavailable
        // since the check above.
        File file = createNewAttachmentFile(context, extension);
        InputStream is = null;
        OutputStream os = null;
        try {
            is = context.getContentResolver().openInputStream(attachmentUri);
            os = new FileOutputStream(file);
            // An IOException from opening either stream, or a failed copy, leads to the fallbacks.
            // copyFile reports copy errors by returning false, not by throwing.
            if (!copyFile(is, os)) {
                throw new IOException("Copy of attachment content failed");
            }
        } catch (IOException e) {
            try {
                try {
                    // If the resolved path is null, new File throws NullPointerException and the
                    // Uri's own path is tried instead.
                    FileUtils.copyFile(new File(FileHelper.getPath(context, attachmentUri)), file);
                } catch (NullPointerException npe) {
                    FileUtils.copyFile(new File(attachmentUri.getPath()), file);
                }
            } catch (IOException e1) {
                // Both path fallbacks failed, so the method returns null.
                file = null;
            }
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                // Nothing to do here
            }
        }
        return file;
    }

    /**
     * Returns false instead of throwing on an I/O error; both streams stay open for the caller to
     * close.
     */
    public static boolean copyFile(InputStream in, OutputStream out) {
        try {
            IOUtils.copy(in, out);
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    public static boolean deleteExternalStoragePrivateFile(Context context, String filename) {
        if (checkStorage() == false) {
            CommonTools.showToast(context.getString(R.string.storage_not_available));
            return false;
        }

        // The name is resolved against the external files root, so it must be a plain name, not a
        // full path.
        File file = new File(context.getExternalFilesDir(null), filename);
        return file.delete();
    }

    public static boolean delete(Context context, String path) {
        if (checkStorage() == false) {
            CommonTools.showToast(context.getString(R.string.storage_not_available));
            return false;
        }
        try {
            // FileUtils.forceDelete also removes directories recursively and throws if the target
            // does not exist, which triggers the retry below.
            FileUtils.forceDelete(new File(path));
            return true;
        } catch (IOException e) {
            // Retry with the same file name inside the private storage dir
            try {
                File f = new File(path);
                // Keeps only the last path segment; for example, /old/dir/a.jpg is retried as
                // a.jpg inside the private directory.
                FileUtils.forceDelete(new File(getExternalStoragePrivateDir(context), f.getName()));
                return true;
            } catch (IOException e1) {
                return false;
            }
        }
    }

    public static File createNewAttachmentFile(Context context, String extension) {
        if(checkStorage())
            return new File(getExternalStoragePrivateDir(context), createNewAttachmentName
                    (extension));
        else return null;
    }

    /**
     * synchronized so concurrent callers don't overlap; the extension is appended exactly as
     * given, with no dot added, so ".jpg" must include its dot.
     */
    private static synchronized String createNewAttachmentName(String extension) {
        String fileName = DateHelper.getSortableDate();
        fileName += extension == null ? "" : extension;
        return fileName;
    }

    public static File getExternalStoragePrivateDir(Context context) {
        // mkdirs creates the directory tree when it is missing, and its result is ignored.
        File file = new File(context.getExternalFilesDir(null) + File.separator);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    public static String getMimeType(Context c, Uri uri) {
        String mimeType = c.getContentResolver().getType(uri);
        if (mimeType == null) {
            // Falls back to the extension of the full Uri string when the content resolver reports
            // no type.
            mimeType = getMimeType(uri.toString());
        }
        return mimeType;
    }

    public static String getMimeType(String filename) {
        String mimeType = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(filename);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            mimeType = mime.getMimeTypeFromExtension(extension);
        }
        return mimeType;
    }

    public static String getMimeTypeInternal(Context c, Uri uri) {
        return getMimeTypeInternal(c, getMimeType(c, uri));
    }

    public static String getMimeTypeInternal(Context context, String mimeType) {
        if (mimeType != null) {
            if (mimeType.contains("image/")) {
                mimeType = "image/jpeg";
            } else if (mimeType.contains("audio/")) {
                mimeType = "audio/mp3";
            } else {
                mimeType = "file/*";
            }
        }
        return mimeType;
    }
}
