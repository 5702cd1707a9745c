package de.pellaren.daisy.flora;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

public class FloraAppIntents extends CordovaPlugin {
    private static final String TAG = "FloraAppIntents";
    /**
     * The stamp has 8 date digits, a literal T and 6 time digits, which is exactly the shape the
     * regex in removeStaleFiles matches.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.GERMAN);
    /**
     * This is 86,400,000 ms. removeStaleFiles compares with a strict greater-than, so a file
     * exactly one day old is kept.
     */
    private static final long ONE_DAY_IN_MILLIS = 24L * 60 * 60 * 1000;
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // This handles the intent that started the activity. onNewIntent covers shares that arrive
        // while the activity already exists.
        Intent intent = cordova.getActivity().getIntent();
        this.handleDeepLinkImages(intent);
    }

    void propagate(String path) {
        String url = "https://go.plant-app.example/" + path;
        // The intent is limited to this app's package, so the link opens inside the app instead of
        // going to a browser or a chooser.
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        viewIntent.setPackage(this.cordova.getContext().getPackageName());
        this.cordova.getActivity().startActivity(viewIntent);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.handleDeepLinkImages(intent);
    }

    /**
     * Uses the content resolver's type first. It falls back to the file extension only when the
     * resolver gives null or the generic octet-stream type. For example, a URI ending in
     * "photo.JPG" with no resolver type gives "JPG", which is lowercased to "jpg" and maps to
     * "image/jpeg".
     */
    public static String getMimeType(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }

        String mimeType = context.getContentResolver().getType(uri);
        if (mimeType == null || OCTET.equals(mimeType)) {
            String extension = getFileExtensionFromUri(uri);
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }
        return mimeType;
    }

    /**
     * Takes the text after the last dot in the path, so "/img/photo.heic" gives "heic". A path
     * with no dot, or one ending in a dot, falls back to MimeTypeMap on the whole URI string.
     */
    private static String getFileExtensionFromUri(Uri uri) {
        String path = uri.getPath();
        if (path != null) {
            int lastDotIndex = path.lastIndexOf('.');
            if (lastDotIndex >= 0 && lastDotIndex < path.length() - 1) {
                return path.substring(lastDotIndex + 1);
            }
        }
        return MimeTypeMap.getFileExtensionFromUrl(uri.toString());
    }

    private static final String OCTET = "application/octet-stream";
    /**
     * The subtype after the slash ("jpeg" or "heic") also becomes the extension of the copied
     * file.
     */
    private static final List<String> allowedImageTypes = Arrays.asList("image/jpeg", "image/heic");
    private void handleDeepLinkImages(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();
        if (!(Intent.ACTION_SEND_MULTIPLE.equals(action) || Intent.ACTION_SEND.equals(action))
            || type == null) {
            return;
        }
        List<Uri> sharedUris;
        if (Intent.ACTION_SEND.equals(action)) {
            sharedUris = new ArrayList<>();
            // If the single-item extra is missing, a null entry is added. getMimeType maps a null
            // URI to null, so that entry is skipped.
            sharedUris.add(intent.getParcelableExtra(Intent.EXTRA_STREAM));
        } else {
            sharedUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        }
        if (sharedUris != null) {
            // Errors from perform are only logged, so a failed import never stops the activity
            // from starting.
            try {
                this.perform(sharedUris);
            } catch (Exception e) {
                // A share with no JPEG or HEIC image is skipped, so the app starts as usual.
                Log.e(TAG, e.toString());
            }
        }
    }

    public void perform(List<Uri> items) throws Exception {
        if (items.isEmpty()) {
            throw new Exception("insufficientImages: Please provide at least one images.");
        }
        // The index counts every item, including skipped ones, so names can have gaps. For
        // example, items 0 (PNG) and 1 (HEIC) give only "<identifier>-1.heic".
        String identifier = "extension-import-" + DATE_FORMAT.format(new Date());
        List<String> paths = new ArrayList<>();

        try {
            String cacheDir = this.cordova.getContext().getCacheDir().getPath();
            File cacheDirectory = new File(cacheDir);

            // Failing to prune the cache, for example on an unparsable stamp, is logged and does
            // not block the import.
            removeStaleFiles(cacheDirectory);
        } catch (Exception e) {
            // ignore.
            Log.e(TAG, e.toString());
        }

        for (int index = 0; index < items.size(); index++) {
            Uri item = items.get(index);
            String mimeType = getMimeType(this.cordova.getContext(), item);

            // A null MIME type is not in the list, so items whose type cannot be resolved are
            // skipped.
            if (allowedImageTypes.contains(mimeType)) {
                String destination = (this.cordova.getContext().getCacheDir()) + "/"
                        + identifier
                        + "-" + index
                        + "." + mimeType.split("/")[1];
                try (InputStream in = this.cordova.getActivity().getContentResolver().openInputStream(item);
                     OutputStream out = new FileOutputStream(destination)) {
                    byte[] buf = new byte[1024];
                    int len;
                    if (in != null) {
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                    }
                    paths.add("file://" + destination);
                } catch (IOException ignored) {
                    Log.e(TAG, "failed to copy to " + destination);
                }
            }
        }
        // This fails when nothing was copied, for example when a share holds only PNG images.
        if (paths.isEmpty()) {
            throw new Exception("failedImport: Could not import the selected images.");
        }
        byte[] encoded = Base64.encode(String.join(",", paths)
            .getBytes(StandardCharsets.ISO_8859_1), Base64.DEFAULT);
        propagate("wizard/" + new String(encoded));
    }

    /**
     * Deletes all files in the given directory that contain the regex pattern for a date and are
     * older than one day.
     *
     * @param directoryPath Path to the directory to scan for files to remove.
     * @throws ParseException Thrown when a date in a filename cannot be parsed using the expected format.
     */
    private void removeStaleFiles(File directoryPath) throws ParseException {
        // find() picks the first run of 8 digits, T and 6 digits anywhere in the name.
        Pattern datePattern = Pattern.compile("(\\d{8}T\\d{6})");
        Date currentDate = new Date();

        // Ensure the provided path is a directory
        if (!directoryPath.isDirectory()) {
            throw new IllegalArgumentException("The provided directory is not valid.");
        }

        // Iterate over all files in the directory
        File[] files = directoryPath.listFiles((dir, name) -> name.startsWith("extension-import-"));

        // listFiles returns null when the directory cannot be read.
        if (files == null) return;

        for (File file : files) {
            String fileName = file.getName();
            Matcher matcher = datePattern.matcher(fileName);

            if (!matcher.find()) continue;

            String dateString = matcher.group(1);
            // A stamp that matches the regex but is rejected by DATE_FORMAT throws ParseException,
            // which ends the whole sweep; perform catches it.
            Date fileDate = dateString != null ? DATE_FORMAT.parse(dateString) : null;

            // If a date was found and the file is older than one day, delete it
            if (fileDate != null && (currentDate.getTime() - fileDate.getTime()) > ONE_DAY_IN_MILLIS) {
                if (file.delete()) {
                    Log.i(TAG, "Removed stale file: " + fileName);
                } else {
                    Log.e(TAG, "Failed to delete file: " + fileName);
                }
            }
        }
    }
}
