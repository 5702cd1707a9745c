/*
 * Starts DeepCameraPlugin inside the launched app with a fake camera registered through
 * Cameras.add, and checks its commands end to end. The tests cover permissions, placing the
 * preview fragment behind the WebView, the capabilities sent once the preview streams, focus,
 * hiding, volume keys, the folder picker and taking pictures. Robolectric makes no frames and no
 * real capture, so stream() sets the preview's stream state by hand and startWithFrame() installs
 * a mocked ImageCapture that returns a JPEG the test made itself. Most tests grant, start and
 * stream before the command they check, and forgetCameras clears the fake camera after each test.
 */
package de.pellaren.secsy.flora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.util.Size;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.camera.view.PreviewView;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;

import de.pellaren.daisy.flora.AppLaunch;
import de.pellaren.secsy.flora.camera.Cameras;
import de.pellaren.secsy.flora.camera.SingleCameraInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeepCameraPluginTest {
    private CordovaActivity app;

    @Before
    public void launch() {
        // Registered before the app launches, so the fake camera is in place when the plugin looks
        // for it.
        Cameras.add("0", 4.3f, 6.4f, 12, true);
        app = AppLaunch.launch(null);
    }

    private AppLaunch.Results exec(String action, Object... args) throws Exception {
        return AppLaunch.exec(app, "DeepCameraPlugin", action, new JSONArray(args));
    }

    private static void grant(String... permissions) {
        // Granted on the application, so later permission checks by the plugin see the permission
        // as held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** startPlugin with the defaults; vendor extensions need the device's vendor library, which no JVM has. */
    private AppLaunch.Results start() throws Exception {
        // startPlugin takes ten arguments; all but the last are JSON null, and the last is an
        // options object.
        Object[] args = new Object[10];
        Arrays.fill(args, JSONObject.NULL);
        args[9] = new JSONObject().put("enableVendorExtensions", false);
        return exec("startPlugin", args);
    }

    private List<Fragment> fragments() {
        // Fragment transactions are posted to the main looper, so it is run first; otherwise a
        // fragment that was just added or removed would not show yet.
        shadowOf(Looper.getMainLooper()).idle();
        return app.getSupportFragmentManager().getFragments();
    }

    private View webView() throws Exception {
        return AppLaunch.webView(app).getView();
    }

    /** Frames reach the preview, as the device's camera would make them. */
    private void stream() {
        // The PreviewView is the first child of the fragment's view.
        PreviewView preview = (PreviewView) ((ViewGroup) fragments().get(0).getView()).getChildAt(0);
        ((MutableLiveData<PreviewView.StreamState>) preview.getPreviewStreamState()).setValue(PreviewView.StreamState.STREAMING);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A device's WebView hands the keys that the page leaves to View.dispatchKeyEvent, which calls
     * the view's key listener; Robolectric's WebView drops them, so the listener is called as that
     * would.
     */
    private boolean key(int keyCode, int action) throws Exception {
        View view = webView();
        // The listener is read from View's private listener holder, since View has no getter for
        // it.
        View.OnKeyListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "mListenerInfo"), "mOnKeyListener");
        return listener.onKey(view, keyCode, new KeyEvent(action, keyCode));
    }

    private void volumeUp(int action) throws Exception {
        key(KeyEvent.KEYCODE_VOLUME_UP, action);
    }

    private static void assertError(DeepCameraPlugin.errorEnum expected, PluginResult result) {
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        // Errors are sent as String.valueOf of the enum constant, so the expected constant is
        // turned into text the same way.
        assertEquals(String.valueOf(expected), result.getStrMessage());
    }

    private int lastPermissionRequest() {
        // The request code of the last permission request, so a test can answer exactly that
        // request.
        return shadowOf(app).getLastRequestedPermission().requestCode;
    }

    @After
    public void forgetCameras() throws Exception {
        // Cameras keeps the fake camera in static state, which would otherwise carry into the next
        // test.
        Cameras.forget();
    }

    @Test
    public void commandsBeforeStartAndUnknownCommandsAreRefused() throws Exception {
        // Before startPlugin, a command that is otherwise valid still gets Plugin_not_started.
        assertError(DeepCameraPlugin.errorEnum.Plugin_not_started, exec("takeImage").last());

        grant(Manifest.permission.CAMERA);
        start();
        assertError(DeepCameraPlugin.errorEnum.command_unknown, exec("testFuncOne").last());
    }

    @Test
    public void deniedCameraPermissionIsAnswered() throws Exception {
        // No permission has been granted, so start asks for it and waits; the denial is then fed
        // back by hand.
        AppLaunch.Results started = start();
        app.onRequestPermissionsResult(lastPermissionRequest(), new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertError(DeepCameraPlugin.errorEnum.Camera_permission_denied, started.last());
        // A refused start leaves no fragment behind.
        assertTrue(fragments().isEmpty());
    }

    @Test
    public void startAttachesThePreviewBehindTheTransparentWebView() throws Exception {
        grant(Manifest.permission.CAMERA);
        AppLaunch.Results started = start();

        assertEquals(1, fragments().size());
        // The preview and the WebView share one parent, and the WebView's background is made
        // transparent so the preview shows through it.
        assertSame(webView().getParent(), fragments().get(0).getView().getParent());
        assertEquals(Color.TRANSPARENT, shadowOf((WebView) webView()).getBackgroundColor());
        // The preview never streams by itself here: no frames come from Robolectric's camera.
        assertTrue(started.results.isEmpty());

        stream();
        // The capabilities arrive as a JSON string on the start callback, only once stream() has
        // run.
        JSONObject capabilities = new JSONObject(started.last().getMessage());
        assertTrue(capabilities.getBoolean("flash_unit"));
        assertTrue(capabilities.getBoolean("focus_available"));
        assertEquals(1.0, capabilities.getJSONObject("zoom_capabilities").getJSONArray("optical_zoom_factors").getDouble(0), 0);
        assertEquals(4.0, capabilities.getJSONObject("zoom_capabilities").getDouble("max_zoom_factor"), 0.001);
        assertEquals(2, capabilities.getJSONArray("max_image_dimensions").length());
        // The fragment's private camera field is read to list the bound use cases; image analysis
        // must be among them.
        List<UseCase> bound = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(fragments().get(0), "camera"), "getUseCases");
        assertTrue(bound.toString(), bound.stream().anyMatch(useCase -> useCase instanceof ImageAnalysis));

        // A second start on a running plugin is refused with its own error.
        assertError(DeepCameraPlugin.errorEnum.Plugin_already_started, start().last());
    }

    @Test
    public void focusPointIsAnswered() throws Exception {
        grant(Manifest.permission.CAMERA);
        start();
        stream();
        assertEquals(PluginResult.Status.OK.ordinal(), exec("setFocusPoint", 0.3, 0.6, 2).last().getStatus());
    }

    /** A camera whose ID no longer resolves can be bound with no configuration. */
    @Test(timeout = 60000)
    public void cameraThatCannotBeBoundEndsTheRetries() throws Exception {
        grant(Manifest.permission.CAMERA);
        start();
        stream();
        Fragment fragment = fragments().get(0);
        // An ID the fake camera set does not know is put in before a configuration change makes
        // the fragment rebind; the timeout fails the test if the rebinding retries never end.
        ReflectionHelpers.setField(fragment, "currentCamera", new SingleCameraInfo("9", 1f, 4f, true, new Size(640, 480),
                10f, 0.5f, false, true, true, Arrays.asList(4.3f), new Size(640, 480), true));
        fragment.onConfigurationChanged(new Configuration());
    }

    @Test
    public void stopRemovesThePreviewAndWhitensTheWebView() throws Exception {
        grant(Manifest.permission.CAMERA);
        start();
        stream();

        // Stopping removes the fragment and turns the WebView white again, so a second stop finds
        // nothing running.
        assertEquals(PluginResult.Status.OK.ordinal(), exec("stopPlugin").last().getStatus());
        assertTrue(fragments().isEmpty());
        assertEquals(Color.WHITE, shadowOf((WebView) webView()).getBackgroundColor());

        assertError(DeepCameraPlugin.errorEnum.Plugin_not_started, exec("stopPlugin").last());
    }

    @Test
    public void previewHiddenIsSetAndRead() throws Exception {
        grant(Manifest.permission.CAMERA);
        start();
        stream();

        exec("setCameraPreviewHidden", true);
        // The hidden state is answered as the strings 1 and 0, not as booleans.
        assertEquals("1", exec("isCameraPreviewHidden").last().getMessage());
        exec("setCameraPreviewHidden", false);
        assertEquals("0", exec("isCameraPreviewHidden").last().getMessage());
    }

    @Test
    public void volumeKeysReachTheRegisteredCallbackOnly() throws Exception {
        grant(Manifest.permission.CAMERA);
        start();
        stream();
        AppLaunch.Results keys = exec("registerVolumeButtonCallback");

        // Each press and each release is sent on the registered callback, which is kept open so
        // later keys can follow.
        volumeUp(KeyEvent.ACTION_DOWN);
        volumeUp(KeyEvent.ACTION_UP);
        assertEquals(2, keys.results.size());
        assertEquals("pressed-volume-up", keys.results.get(0).getStrMessage());
        assertEquals("released-volume-up", keys.results.get(1).getStrMessage());
        assertTrue(keys.results.get(1).getKeepCallback());
        // Keys other than the volume keys are not consumed: the listener returns false and leaves
        // them to the WebView.
        assertFalse(key(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_DOWN));

        exec("deregisterVolumeButtonCallback");
        volumeUp(KeyEvent.ACTION_DOWN);
        // After deregistering, no further message arrives on the old callback.
        assertEquals(2, keys.results.size());
    }

    @Test
    public void galleryFolderIsAnsweredFromThePicker() throws Exception {
        // The picker works without a started camera; its result comes back through the activity's
        // result handling.
        AppLaunch.Results chosen = exec("chooseGalleryFolder");
        ShadowActivity.IntentForResult picker = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        String tree = "content://com.android.externalstorage.documents/tree/primary%3APictures";
        shadowOf(app).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(tree)));
        assertEquals(tree, chosen.last().getStrMessage());

        AppLaunch.Results none = exec("chooseGalleryFolder");
        // A cancelled picker is answered with an error message instead of leaving the call open.
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("No folder has been chosen", none.last().getStrMessage());

        grant(Manifest.permission.CAMERA);
        start();
        stream();
        // The picker also starts while the camera is running.
        exec("chooseGalleryFolder");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(app).getNextStartedActivityForResult().intent.getAction());
    }

    /** A started plugin whose capture hands over an 800x600 JPEG frame of the test's own. */
    private void startWithFrame() throws Exception {
        startWithFrame(0);
    }

    private void startWithFrame(int rotationDegrees) throws Exception {
        grant(Manifest.permission.CAMERA);
        start();
        stream();
        // A green 800x600 frame compressed as JPEG, which becomes the single plane of the mocked
        // ImageProxy.
        Bitmap picture = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

        ImageProxy.PlaneProxy plane = mock(ImageProxy.PlaneProxy.class);
        when(plane.getBuffer()).thenReturn(ByteBuffer.wrap(jpeg.toByteArray()));
        ImageInfo info = mock(ImageInfo.class);
        when(info.getRotationDegrees()).thenReturn(rotationDegrees);
        ImageProxy frame = mock(ImageProxy.class);
        // The JPEG format sends SavePicture down its non-YUV branch, ImageUtils.imageToBitmap.
        when(frame.getFormat()).thenReturn(ImageFormat.JPEG);
        when(frame.getPlanes()).thenReturn(new ImageProxy.PlaneProxy[]{plane});
        when(frame.getImageInfo()).thenReturn(info);
        ImageCapture capture = mock(ImageCapture.class);
        // takePicture calls the success callback at once, so the capture completes inside exec.
        doAnswer(call -> {
            call.<ImageCapture.OnImageCapturedCallback>getArgument(1).onCaptureSuccess(frame);
            return null;
        }).when(capture).takePicture(any(Executor.class), any(ImageCapture.OnImageCapturedCallback.class));
        ((DeepCameraPlugin) AppLaunch.plugin(app, "DeepCameraPlugin")).setImageCapture(capture);
    }

    @Test
    public void takeImageAnswersAJpegOfTheAskedSize() throws Exception {
        startWithFrame();
        // Arguments: width, height, save to gallery and JPEG quality; the 800x600 frame comes back
        // as 200x150.
        PluginResult result = exec("takeImage", 200, 150, false, 90).last();
        byte[] jpeg = Base64.decode(result.getStrMessage(), Base64.NO_WRAP);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(200, image.getWidth());
        assertEquals(150, image.getHeight());
    }

    @Test
    public void quarterTurnedFrameIsScaledToTheAskedSize() throws Exception {
        // A frame turned by 90 degrees: upright, the 800x600 frame is 600x800, and the answer has
        // the asked 300x400, width before height.
        startWithFrame(90);
        byte[] jpeg = Base64.decode(exec("takeImage", 300, 400, false, 90).last().getStrMessage(), Base64.NO_WRAP);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(300, image.getWidth());
        assertEquals(400, image.getHeight());
    }

    @Test
    public void galleryCopyIsSavedWithExifAndReported() throws Exception {
        startWithFrame();
        // Storage is granted beforehand, so no permission answer needs to be fed in.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppLaunch.Results saved = exec("registerOnImageCallback");
        JSONObject location = new JSONObject().put("latitude", 50.93).put("longitude", 11.59);

        // The extra arguments are the album, a location object for the GPS tags and the time
        // stored as DateTimeOriginal.
        exec("takeImage", 200, 150, true, 90, "Flora", location, "2026:12:16 10:00:00");

        File file = new File(saved.last().getStrMessage());
        // The file lands in the named album under the public Pictures folder, and the message is
        // its path.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Flora"), file.getParentFile());
        assertTrue(saved.last().getKeepCallback());
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        assertEquals(50.93, exif.getLatLong()[0], 1e-4);
        assertEquals(11.59, exif.getLatLong()[1], 1e-4);
        assertEquals("2026:12:16 10:00:00", exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
        // The gallery copy keeps the full 800 pixel width, not the 200x150 sent to the caller.
        assertEquals(800, exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0));
    }

    @Test
    public void deniedStorageIsReportedToTheImageCallback() throws Exception {
        startWithFrame();
        AppLaunch.Results saved = exec("registerOnImageCallback");
        // Without storage permission the save waits for the permission answer, so nothing has
        // arrived on the image callback yet.
        exec("takeImage", 200, 150, true, 90);
        assertFalse(saved.results.size() > 0);

        app.onRequestPermissionsResult(lastPermissionRequest(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // The permission outcome goes through a main-looper Handler, so the looper is run before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertError(DeepCameraPlugin.errorEnum.Storage_permission_denied, saved.last());
    }
}
