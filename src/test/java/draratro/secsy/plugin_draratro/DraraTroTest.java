/*
 * Tests the DraraTro Cordova plugin's takePicture action from end to end in Robolectric. A Cordova
 * activity is launched, and the action runs through AppLaunch.exec with an options object. The
 * test checks the MainActivity intent that the plugin starts for result, hands a result back, and
 * reads the PluginResult the plugin sends. Cancel and the back button must both answer ERROR, and
 * options that lack a key answer JSON_EXCEPTION.
 */
package draratro.secsy.plugin_draratro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import de.pellaren.daisy.flora.AppLaunch;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DraraTroTest {
    private CordovaActivity app;

    /**
     * MainActivityTest also reads these values; each call builds a fresh object, so removing a key
     * in one test does not affect the others.
     */
    static JSONObject options() throws JSONException {
        return new JSONObject().put("expertMode", false).put("usePopover", true).put("text", "Leaf from above")
                .put("imagePath", "img/leaf.png").put("shortInfo", "Leaf").put("step", 2)
                .put("availableSizes", new JSONArray().put(640).put(480)).put("Pictogrampath", "img/leaf_icon.png")
                .put("startAFlocked", false).put("maxSteps", 6);
    }

    @Before
    public void launch() {
        app = AppLaunch.launch(null);
    }

    private AppLaunch.Results takePicture() throws Exception {
        // The options object is the single argument in the array; Results gathers what the plugin
        // sends back, and last() is the newest.
        return AppLaunch.exec(app, "DraraTro", "takePicture", new JSONArray().put(options()));
    }

    private Intent startedScreen() {
        // Takes the next activity started for result and checks that it is MainActivity; the same
        // intent is later given to receiveResult so the result reaches the plugin's request.
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(MainActivity.class.getName(), started.intent.getComponent().getClassName());
        return started.intent;
    }

    @Test
    public void takePictureOpensTheScreenAndSendsThePath() throws Exception {
        AppLaunch.Results result = takePicture();
        Intent screen = startedScreen();
        assertEquals(2, screen.getIntExtra("step", 0));
        assertEquals(6, screen.getIntExtra("maxSteps", 0));
        assertEquals("Leaf", screen.getStringExtra("shortInfo"));
        assertArrayEquals(new int[]{640, 480}, screen.getIntArrayExtra("availableSizes"));

        // Success carries a "path" extra; the plugin must answer OK with a JSON array message
        // whose first element is that path.
        shadowOf(app).receiveResult(screen, Activity.RESULT_OK, new Intent().putExtra("path", "/sdcard/1.jpg"));

        assertEquals(PluginResult.Status.OK.ordinal(), result.last().getStatus());
        assertEquals("/sdcard/1.jpg", new JSONArray(result.last().getMessage()).getString(0));
    }

    @Test
    public void cancelAndBackSendAnError() throws Exception {
        AppLaunch.Results cancelled = takePicture();
        shadowOf(app).receiveResult(startedScreen(), Activity.RESULT_CANCELED, new Intent().putExtra("code", -1));
        assertEquals(PluginResult.Status.ERROR.ordinal(), cancelled.last().getStatus());

        AppLaunch.Results back = takePicture();
        Intent screenIntent = startedScreen();
        // Granting these before the screen is built keeps it from stopping at a permission
        // request, so the back press is what ends it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, screenIntent).setup().get();
        screen.getOnBackPressedDispatcher().onBackPressed();
        // The screen's own result code and intent after the back press are forwarded, so this
        // checks what MainActivity really returns rather than a hand-made result.
        shadowOf(app).receiveResult(screenIntent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(PluginResult.Status.ERROR.ordinal(), back.last().getStatus());
    }

    @Test
    public void optionsMissingAKeyAnswerJsonException() throws Exception {
        JSONObject incomplete = options();
        incomplete.remove("maxSteps");
        AppLaunch.Results result = AppLaunch.exec(app, "DraraTro", "takePicture", new JSONArray().put(incomplete));
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), result.last().getStatus());
    }
}
