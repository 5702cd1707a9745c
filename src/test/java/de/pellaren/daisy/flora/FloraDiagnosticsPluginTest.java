/*
 * Runs FloraDiagnosticsPlugin's createLogfileAndShare through AppLaunch.exec and checks both of
 * its outputs. One is the log file in the app's external Downloads folder; the other is the
 * chooser that offers that file by mail through a content URI with a read grant. A second test
 * checks that an unknown action is answered with an error instead of being left open.
 */
package de.pellaren.daisy.flora;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FloraDiagnosticsPluginTest {
    private CordovaActivity activity;

    @Before
    public void launch() {
        activity = AppLaunch.launch(null);
    }

    @Test
    public void logFileIsWrittenAndSharedThroughTheFileProvider() throws Exception {
        // Arguments in order: recipient, subject, body text, and the page's console output that
        // ends the log file.
        AppLaunch.Results result = AppLaunch.exec(activity, "FloraDiagnosticsPlugin", "createLogfileAndShare",
                new JSONArray().put("help@example.org").put("Log").put("Please look").put("js: started"));
        assertEquals(PluginResult.Status.OK.ordinal(), result.last().getStatus());

        File log = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "FloraIncognitaLog.txt");
        // The logcat stand-in has no device log to dump, so only the JavaScript part follows.
        assertEquals("\nJavaScriptConsole\njs: started", new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));

        // The plugin wraps the send intent in a chooser, so the ACTION_SEND intent is read from
        // the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[]{"help@example.org"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Log", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Please look", send.getStringExtra(Intent.EXTRA_TEXT));
        // Without the read grant, the receiving app could not open the content URI below.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The log goes out as a content URI of the sharing provider rather than a file path, and
        // the URI's path keeps the log's file name.
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.floraincognita.app.floraincognita.sharing.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/FloraIncognitaLog.txt"));
    }

    @Test
    public void unknownActionIsRefused() throws Exception {
        // An unknown action still gets an answer, so the page's error callback runs with this
        // message.
        PluginResult result = AppLaunch.exec(activity, "FloraDiagnosticsPlugin", "share", new JSONArray()).last();
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("Unrecognized method", result.getStrMessage());
    }
}
