/*
 * Picks, checks and uses storage directories through the Android Storage Access Framework. A
 * caller opens a directory-tree picker with showLocatePicker or showExportPicker, which stores the
 * caller's listener in one static field. The host activity must then forward its result to
 * onActivityResult, which checks the returned Uri by request code, calls the listener once and
 * clears it. getDocumentRootDir turns the saved "download_location" preference into a writable
 * directory, falling back to the app data directory. moveDocument checks its inputs and then moves
 * a document by copying its bytes and deleting the source.
 */
package com.zenvira.library.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import com.zenvira.library.Log;
import com.zenvira.library.R;
import com.zenvira.library.settings.PreferenceStore;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageUtils {
    public static final String TAG = "StorageUtils";

    /**
     * One listener is shared by every picker. It is set by showPicker and cleared after one
     * callback in onActivityResult, so a second showPicker call before a result replaces the first
     * listener.
     */
    private static StoragePickerResult _pickerListener;

    /**
     * These codes are what getPickerResult compares against, and they decide which check a picked
     * Uri gets. A result with any other request code gives no Uri.
     */
    public static final int DOWNLOAD_LOCATION_REQUEST_CODE = 10003;
    public static final int EXPORT_LOCATION_REQUEST_CODE = 10005;

    /**
     * Returns the saved "download_location" when it opens and canWrite() is true for it, otherwise the
     * app data directory. Returns null only for a null context.
     */
    public static DocumentFile getDocumentRootDir(Context context) {
        if (context == null) {
            return null;
        }

        PreferenceStore store = PreferenceStore.defaultStore(context);
        String uriStr = store.getString("download_location", null);
        DocumentFile dir = null;

        // An empty string is treated the same as having no preference saved.
        if (uriStr != null && uriStr.length() > 0) {
            dir = openDocumentDir(context, Uri.parse(uriStr));
            if (dir != null) {
                // A location that opens but cannot be written is dropped here, so the
                // data-directory fallback below is used instead.
                if (!dir.canWrite()) {
                    Log.e(TAG, "User has specified custom download location: " + uriStr + " but it is not writable.");
                    dir = null;
                }
            }
        }

        // This is reached with no saved location, with a location openDocumentDir could not open,
        // or with a location that is not writable.
        if (dir == null) {
            String fileDir = Utils.getDataDir(context);
            dir = DocumentFile.fromFile(new File(fileDir));
        }

        return dir;
    }

    /**
     * Takes the Uri from the result intent's data and checks it by request code: a locate pick
     * needs canRead() and an export pick needs canWrite(). A failed check has already shown the
     * user an alert by the time null comes back. An unknown request code gives null without any
     * alert.
     */
    private static Uri getPickerResult(Activity activity, int requestCode, Intent intent) {
        Uri result = null;

        if (activity != null && intent != null) {
            result = intent.getData();

            if (requestCode == StorageUtils.DOWNLOAD_LOCATION_REQUEST_CODE) {
                if (!verifyLocateUri(activity, result)) {
                    result = null;
                }
            } else if (requestCode == StorageUtils.EXPORT_LOCATION_REQUEST_CODE) {
                if (!verifyExportUri(activity, result)) {
                    result = null;
                }
            } else {
                result = null;
            }
        } else {
            // This branch is taken when either the activity or the intent is null.
            Log.e(TAG, "Failed to get picker result: activity is null!");
        }

        return result;
    }

    /**
     * Returns false for a null resolver, a source failing canRead(), or a destination failing canWrite(). Equal
     * Uris count as success with nothing copied.
     */
    public static boolean moveDocument(ContentResolver resolver, DocumentFile src, DocumentFile dest) {
        if (resolver == null) {
            Log.e(TAG, "Failed to move document: Provide a valid content resolver.");
            return false;
        }

        if (src == null || !src.canRead()) {
            Log.e(TAG, "Failed to move document: Unable to read source file.");
            return false;
        }

        if (dest == null || !dest.canWrite()) {
            Log.e(TAG, "Failed to move document: Unable to write destination file.");
            return false;
        }

        // This check runs after the read and write checks, so a source that matches dest but
        // cannot be read still gives false.
        if (src.getUri().equals(dest.getUri())) {
            // URI's are the same don't do anything
            Log.d(TAG, "Move Document: Ignoring document with matching source and destination Uris.");
            return true;
        }

        // The move is done by copying the bytes and then deleting the source.
        boolean result = moveDocumentCompat(resolver, src, dest);

        return result;
    }

    /**
     * DocumentsContract.moveDocument exists from API 24 (N). Below that, or when getParentFile() gives null
     * for either side, this returns false without trying. Exceptions are logged and give false.
     */
    private static boolean moveDocumentApi24(ContentResolver resolver, DocumentFile src, DocumentFile dest) {
        if (resolver == null || src == null || dest == null) {
            return false;
        }

        boolean result = false;

        try {
            // Below API 24 the body is skipped and result stays false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                DocumentFile srcParent = src.getParentFile();
                if (srcParent != null) {
                    DocumentFile destParent = dest.getParentFile();
                    if (destParent != null) {
                        // dest supplies only its parent directory here, so the document is moved
                        // into dest's parent and keeps its own name.
                        Uri destUri = DocumentsContract.moveDocument(resolver, src.getUri(), srcParent.getUri(), destParent.getUri());
                        // A non-null return is the Uri of the document at its new location.
                        if (destUri != null) {
                            result = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to move document with Api 24 method: " + e.getMessage());
        }

        return result;
    }

    /**
     * Copies src into dest in 8192-byte chunks, then calls delete() on src. Returns true only if the
     * copy and delete() complete without throwing; any exception is logged and gives false.
     */
    private static boolean moveDocumentCompat(ContentResolver resolver, DocumentFile src, DocumentFile dest) {
        if (resolver == null || src == null || dest == null) {
            return false;
        }

        boolean result = false;

        try {
            InputStream in = resolver.openInputStream(src.getUri());
            // openInputStream can return null, and that case is treated as a failure to open the
            // source.
            if (in != null) {
                OutputStream out = resolver.openOutputStream(dest.getUri());
                if (out != null) {
                    int BUF_LEN = 8192;
                    byte[] buf = new byte[BUF_LEN];

                    int len = 0;
                    // read() returns -1 at the end of the stream. For example, a 20000-byte file
                    // is read as 8192, 8192 and 3616 bytes, and then the loop stops.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }

                    // Both streams are closed before delete() runs on the source.
                    Utils.tryCloseHandle(in);
                    Utils.tryCloseHandle(out);

                    // Deletes the source file
                    src.delete();

                    result = true;
                } else {
                    Log.e(TAG, "Failed to move document: Unable to open destination file.");

                    // The input is the only stream open at this point, so it is closed here before
                    // returning false.
                    Utils.tryCloseHandle(in);
                }
            } else {
                Log.e(TAG, "Failed to move document: Unable to open source file.");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to move document with compat method: " + e.getMessage());
        }

        return result;
    }

    /**
     * The host activity must forward its onActivityResult here. With no pending listener this
     * returns false without looking at the codes. Any result other than RESULT_OK counts as a
     * cancel for whatever request code is given. If the result is OK but the Uri fails its check,
     * the listener stays set and false is returned.
     */
    public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        boolean handled = false;

        if (_pickerListener != null) {
            if (resultCode == Activity.RESULT_OK) {
                Uri result = getPickerResult(activity, requestCode, intent);
                if (result != null) {
                    handled = true;
                    _pickerListener.onPickerLocationSelected(result);
                    _pickerListener = null;
                }
            } else {
                handled = true;
                _pickerListener.onPickerCancelled();
                _pickerListener = null;
            }
        }

        return handled;
    }

    /**
     * Tries the Uri through fromTreeUri() first, then as a plain file path through fromFile(). Exceptions from each
     * try are dropped so the next can run. Null when neither gives a value.
     */
    public static DocumentFile openDocumentDir(Context context, Uri uri) {
        // A null context or a null Uri gives null without trying either way of opening.
        if (context != null && uri != null) {
            // Try Document Uri
            try {
                // If this throws or gives null, the file-path attempt below still runs.
                DocumentFile dir = DocumentFile.fromTreeUri(context, uri);
                if (dir != null) {
                    return dir;
                }
            } catch (Exception e) {
            }

            // Try File Paths
            try {
                // getPath() can be null, and new File(null) then throws a NullPointerException,
                // which is caught so that null is returned.
                DocumentFile dir = DocumentFile.fromFile(new File(uri.getPath()));
                if (dir != null) {
                    return dir;
                }
            } catch (Exception e) {
            }
        }

        return null;
    }

    /**
     * Both pickers ask for read and write grants. Only the request code differs, and it decides
     * the check the result gets.
     */
    public static boolean showExportPicker(Activity activity, StoragePickerResult listener) {
        return showPicker(activity, Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION, EXPORT_LOCATION_REQUEST_CODE, listener);
    }

    public static boolean showLocatePicker(Activity activity, StoragePickerResult listener) {
        return showPicker(activity, Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION, DOWNLOAD_LOCATION_REQUEST_CODE, listener);
    }

    /**
     * The listener is stored before the launch, so if startActivityForResult throws, it stays
     * stored and false is returned. A null activity ends up in the catch as well.
     */
    public static boolean showPicker(Activity activity, int permissionScopeFlags, int requestCode, StoragePickerResult listener) {
        boolean result = false;

        try {
            // This intent lets the user choose a whole directory tree, not a single file.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addFlags(permissionScopeFlags);
            _pickerListener = listener;
            activity.startActivityForResult(intent, requestCode);
            result = true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to open SAF document picker: " + e.getMessage());
        }

        return result;
    }

    /**
     * Shows an alert and returns false for a null Uri, a null resolver, or a location where fromTreeUri()
     * gives null or canWrite() is false.
     */
    private static boolean verifyExportUri(Context context, Uri uri) {
        // The context must be non-null. getPickerResult calls this only with a non-null activity.
        String message = "";

        if (uri == null) {
            Log.d(TAG, "User has chosen an invalid location.");
            message = context.getString(R.string.android_export_location_invalid);
            Utils.showAlert(context, context.getString(R.string.android_export_location), message);
            return false;
        }

        ContentResolver resolver = context.getContentResolver();
        if (resolver == null) {
            Log.e(TAG, "Unable to read content resolver for selected location: content resolver is null!");
            message = context.getString(R.string.error_unknown);
            Utils.showAlert(context, context.getString(R.string.android_export_location), message);
            return false;
        }

        // fromTreeUri treats the pick as a directory tree, matching the ACTION_OPEN_DOCUMENT_TREE
        // picker.
        DocumentFile dir = DocumentFile.fromTreeUri(context, uri);
        if (dir != null && dir.canWrite()) {
            return true;
        }

        Log.d(TAG, "User has chosen read only export location: " + uri);
        message = context.getString(R.string.android_export_location_not_writable);
        Utils.showAlert(context, context.getString(R.string.android_export_location), message);
        return false;
    }

    /**
     * Same steps as verifyExportUri, but accepts on canRead() rather than canWrite() and uses literal alert
     * text.
     */
    private static boolean verifyLocateUri(Context context, Uri uri) {
        String message = "";

        if (uri == null) {
            Log.d(TAG, "User has chosen an invalid location.");
            message = "The directory you have chosen is invalid. Please try another directory.";
            Utils.showAlert(context, "Locate Downloads", message);
            return false;
        }

        ContentResolver resolver = context.getContentResolver();
        if (resolver == null) {
            Log.e(TAG, "Unable to read content resolver for selected location: content resolver is null!");
            message = "An unknown error occurred.";
            Utils.showAlert(context, "Locate Downloads", message);
            return false;
        }

        // Only readability is needed to accept a location here.
        DocumentFile dir = DocumentFile.fromTreeUri(context, uri);
        if (dir != null && dir.canRead()) {
            return true;
        }

        Log.d(TAG, "User has chosen read only export location: " + uri);
        message = "The directory you have chosen is not writable. Please try another directory.";
        Utils.showAlert(context, "Locate Downloads", message);
        return false;
    }

    /**
     * For each picker round at most one of these two methods is called, and then the listener is
     * cleared.
     */
    public interface StoragePickerResult {
        void onPickerLocationSelected(Uri uri);
        void onPickerCancelled();
    }
}
