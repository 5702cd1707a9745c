/*
 * Launches the app with share intents whose items are content URIs served by a test provider, and
 * checks what the launch does with them. JPEG and HEIC items are copied into the cache folder
 * under timestamped names, and the copies are handed on together in one ACTION_VIEW intent for the
 * app's own package. Copies older than a day are deleted on launch, and shares with nothing usable
 * start the app without that intent. SharedItems and the static helpers build the shared items;
 * each test only launches, then inspects the started intent and the cache folder.
 */
package de.pellaren.daisy.flora;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FloraAppIntentsTest {

    /** A sharing app's provider: it reports each item's type and serves its bytes. */
    public static class SharedItems extends ContentProvider {
        /**
         * Static so that item(), which runs outside the provider instance, can fill them; both
         * maps are keyed by the URI's last path segment.
         */
        static final Map<String, String> TYPES = new HashMap<>();
        static final Map<String, byte[]> BYTES = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // An unknown name gives null, so such an item has no type.
            return TYPES.get(uri.getLastPathSegment());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try {
                // Each open writes the item's bytes to a new temp file and serves it read-only,
                // since ParcelFileDescriptor.open needs a real file.
                File file = File.createTempFile("shared", null);
                Files.write(file.toPath(), BYTES.get(uri.getLastPathSegment()));
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                // Rewrapped as FileNotFoundException, the only checked exception openFile may
                // throw.
                throw new FileNotFoundException(e.getMessage());
            }
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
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

    private File cache;

    @Before
    public void sharingApp() {
        // Registers the provider under the authority that item() puts into its URIs, before any
        // launch reads them.
        Robolectric.setupContentProvider(SharedItems.class, "sharing.app");
        // The folder where the imported copies are expected and where the cleanup test plants its
        // files.
        cache = RuntimeEnvironment.getApplication().getCacheDir();
    }

    /**
     * Registers the item's type and bytes under its name and returns the content URI whose last
     * segment is that name.
     */
    private static Uri item(String name, String type, String content) {
        SharedItems.TYPES.put(name, type);
        SharedItems.BYTES.put(name, content.getBytes(StandardCharsets.UTF_8));
        return Uri.parse("content://sharing.app/" + name);
    }

    /**
     * One broad image type for the whole share; each item's own type comes from the provider.
     */
    private static Intent share(Uri... items) {
        return new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(items)));
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void sharedImagesAreCopiedAndOpenedInTheWizard() throws Exception {
        MainActivity activity = AppLaunch.launch(share(item("a.jpg", "image/jpeg", "jpeg bytes"), item("b", "image/heic", "heic bytes")));

        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(activity.getPackageName(), link.getPackage());
        String url = link.getDataString();
        String prefix = "https://go.plant-app.example/wizard/";
        assertTrue(url, url.startsWith(prefix));
        // The part after the prefix is Base64 of the copies' file URLs joined by commas, read back
        // here as ISO-8859-1 text.
        String[] paths = new String(Base64.decode(url.substring(prefix.length()), Base64.DEFAULT), StandardCharsets.ISO_8859_1).split(",");
        assertEquals(2, paths.length);
        // Names carry a yyyyMMddTHHmmss stamp and the item's index, and the extension follows the
        // provider's type, so item b, which has no extension of its own, becomes .heic.
        assertTrue(paths[0], paths[0].matches("file://" + cache + "/extension-import-\\d{8}T\\d{6}-0\\.jpeg"));
        assertTrue(paths[1], paths[1].matches("file://" + cache + "/extension-import-\\d{8}T\\d{6}-1\\.heic"));
        assertEquals("jpeg bytes", read(paths[0].substring("file://".length())));
        assertEquals("heic bytes", read(paths[1].substring("file://".length())));
    }

    @Test
    public void importsOlderThanADayAreRemoved() throws Exception {
        // A stamp far older than a day; the fresh file uses the current time and an unused index
        // of 5, so only the stamp's age tells the two apart.
        File stale = new File(cache, "extension-import-20000101T000000-0.jpeg");
        String now = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.GERMAN).format(new Date());
        File fresh = new File(cache, "extension-import-" + now + "-5.jpeg");
        assertTrue(stale.createNewFile() && fresh.createNewFile());

        // The cleanup runs as part of a share launch, so a usable item is shared to trigger it.
        AppLaunch.launch(share(item("c.jpg", "image/jpeg", "new")));

        assertFalse(stale.exists());
        assertTrue(fresh.exists());
    }

    @Test
    public void sharesWithoutJpegOrHeicAreSkippedAndTheAppStarts() {
        // A PNG alone is not imported, and a send with no stream extra has nothing to import; in
        // both cases the app still launches and starts no view intent.
        MainActivity pngOnly = AppLaunch.launch(share(item("leaf.png", "image/png", "png bytes")));
        assertNull(shadowOf(pngOnly).getNextStartedActivity());

        MainActivity noStream = AppLaunch.launch(new Intent(Intent.ACTION_SEND).setType("image/jpeg"));
        assertNull(shadowOf(noStream).getNextStartedActivity());
    }
}
