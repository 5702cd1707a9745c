/*
 * Drives the plugin's MainActivity screen in Robolectric on a 360x640 dp display, with shadows for
 * the camera device and capture session that count sessions and record the requests the screen
 * submits. Most tests register one fake camera, grant all permissions, open the screen with
 * options from DraraTroTest, and make the preview surface available. They then click views or
 * dispatch touch events and check visibility, texts, the finish result, stored preferences and the
 * recorded requests. The shadows' state is static, so tests read it relative to an earlier value
 * or from its newest entries.
 */
package draratro.secsy.plugin_draratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.floraincognita.app.floraincognita.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = {MainActivityTest.CameraDevice.class, MainActivityTest.CaptureSession.class})
public class MainActivityTest {

    /**
     * Robolectric's camera device posts session callbacks to the given handler only; Android takes
     * a null handler, as the screen passes, to mean the calling thread's looper.
     */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl")
    public static class CameraDevice extends ShadowCameraDeviceImpl {
        /**
         * Counts createCaptureSession calls; tests compare it with a value read before the action.
         */
        static int sessions;
        /**
         * Handler from the latest call, stored as passed and so possibly null; one test idles its
         * looper so the still capture runs.
         */
        static Handler handler;

        @Override
        @Implementation
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
                throws CameraAccessException {
            sessions++;
            CameraDevice.handler = handler;
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /**
     * The device's session drops queued requests on these; Robolectric's has no queue to drop. The
     * calls are kept in order, with the requests submitted.
     */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
    public static class CaptureSession extends ShadowCameraCaptureSessionImpl {
        /**
         * Order of capture, repeat and abort calls; stopRepeating adds nothing.
         */
        static final List<String> calls = new ArrayList<>();
        /**
         * Latest request given to capture; repeating holds the latest repeating request.
         */
        static CaptureRequest captured;
        static CaptureRequest repeating;

        @Override
        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) throws CameraAccessException {
            calls.add("capture");
            captured = request;
            return super.capture(request, callback, handler);
        }

        @Override
        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) throws CameraAccessException {
            calls.add("repeat");
            repeating = request;
            return super.setRepeatingRequest(request, callback, handler);
        }

        @Implementation
        protected void abortCaptures() {
            // Logged but not forwarded to Robolectric's session; one test checks that no abort
            // follows the focus capture.
            calls.add("abort");
        }

        /**
         * Does nothing: it is neither logged nor forwarded.
         */
        @Implementation
        protected void stopRepeating() {
        }
    }

    /** The device's camera: flash off and auto, but no always-on flash; manual focus, so the AF lock shows. */
    private static void addCamera(int focusRegions) {
        // focusRegions becomes CONTROL_MAX_REGIONS_AF, and 0 makes the camera report no AF
        // regions. The 4000x3000 active array is the frame in which camera2 crop regions, such as
        // the pinch zoom one, are given. The camera is added under id "0".
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x22, new Size(640, 480)).addOutputSize(0x21, new Size(640, 480)).build());
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[]{CameraMetadata.CONTROL_AE_MODE_OFF,
                CameraMetadata.CONTROL_AE_MODE_ON, CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH});
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[]{CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
                        CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR});
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, focusRegions);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", characteristics);
    }

    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    // Controller of the latest opened screen, replaced by every open(), so pause and resume act on
    // that screen.
    private static ActivityController<MainActivity> controller;

    // Copies the four string options from DraraTroTest plus step and maxSteps into the intent;
    // setup() takes the screen through create, start and resume. No permission is granted here, so
    // on its own the screen asks for them.
    private static MainActivity open() throws Exception {
        Intent options = new Intent();
        for (String key : new String[]{"text", "imagePath", "shortInfo", "Pictogrampath"}) {
            options.putExtra(key, DraraTroTest.options().getString(key));
        }
        options.putExtra("step", 2).putExtra("maxSteps", 6);
        controller = Robolectric.buildActivity(MainActivity.class, options).setup();
        return controller.get();
    }

    private static MainActivity openWithCamera() throws Exception {
        return openWithCamera(1);
    }

    /** Grants everything, opens the screen and makes the preview surface available. */
    private static MainActivity openWithCamera(int focusRegions) throws Exception {
        // Permissions are granted before open() so the screen does not stop at a permission
        // request.
        addCamera(focusRegions);
        grant(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity screen = open();
        SurfaceTexture surface = new SurfaceTexture(0);
        ((TextureView) screen.findViewById(R.id.texture)).setSurfaceTexture(surface);
        // The listener is called directly with the camera's 640x480 stream size, and the main
        // looper is idled so the work the screen posts runs before the test goes on.
        screen.getTextureListener().onSurfaceTextureAvailable(surface, 640, 480);
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    // Asserts that the screen is finishing with RESULT_CANCELED and returns its "code" extra, or 0
    // when the extra is absent.
    private static int resultCode(MainActivity screen) {
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent().getIntExtra("code", 0);
    }

    @Test
    public void stepsTextComesFromTheOptions() throws Exception {
        MainActivity screen = openWithCamera();
        // Built from step 2 and maxSteps 6 in the intent; shortInfo labels the info button.
        assertEquals("Step 2 of 6", ((TextView) screen.findViewById(R.id.steps_view)).getText().toString());
        assertEquals("Leaf", ((TextView) screen.findViewById(R.id.btn_info)).getText().toString());
    }

    @Test
    public void shutterStaysLockedUntilTheFirstTap() throws Exception {
        MainActivity screen = openWithCamera();
        View shutter = screen.findViewById(R.id.btn_takepicture);
        // Before any tap the shutter must not start a session, so the count stays the same.
        int sessions = CameraDevice.sessions;
        shutter.performClick();
        assertEquals(sessions, CameraDevice.sessions);

        screen.findViewById(R.id.texture).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A touch on the preview must hide textView.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.textView).getVisibility());
        // The focus captures are not aborted by the preview that follows them.
        List<String> afterFocus = CaptureSession.calls.subList(CaptureSession.calls.lastIndexOf("capture"), CaptureSession.calls.size());
        assertEquals(Arrays.asList("capture", "repeat"), afterFocus);

        // The capture opens a session of its own for the JPEG reader.
        shutter.performClick();
        assertEquals(sessions + 1, CameraDevice.sessions);
    }

    @Test
    public void cancelFinishesWithCodeMinusOne() throws Exception {
        MainActivity screen = openWithCamera();
        screen.findViewById(R.id.btn_cancel).performClick();
        // Cancel reports code -1 inside a RESULT_CANCELED result.
        assertEquals(-1, resultCode(screen));
    }

    @Test
    public void deniedPermissionsFinishWithTheirCodes() throws Exception {
        // Nothing is granted yet, so open() leaves a pending request; denying the camera must
        // finish with code 1.
        MainActivity noCamera = open();
        int request = shadowOf(noCamera).getLastRequestedPermission().requestCode;
        noCamera.onRequestPermissionsResult(request, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(1, resultCode(noCamera));

        // With the camera granted, only storage is asked for, write before read; denying read, the
        // second, must finish with code 2.
        grant(Manifest.permission.CAMERA);
        MainActivity noStorage = open();
        ShadowActivity.PermissionsRequest storage = shadowOf(noStorage).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                Arrays.asList(storage.requestedPermissions));
        noStorage.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(2, resultCode(noStorage));
    }

    @Test
    public void openedCameraHidesTheFlashModesItLacks() throws Exception {
        MainActivity screen = openWithCamera();
        // A non-null device means the camera was opened.
        assertNotNull(screen.getCameraDevice());
        assertEquals(View.GONE, screen.findViewById(R.id.flashOnBtn).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.flashOffBtn).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.flashAutoBtn).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.flashMode).getVisibility());
    }

    @Test
    public void listedFlashChoiceSetsIconNoticeAndClosesTheMenu() throws Exception {
        MainActivity screen = openWithCamera();
        // Opening the flash menu shows FlashToolbar; picking auto must set the auto icon, show the
        // "Flash auto" notice, hide the menu and bring back the main toolbar.
        screen.findViewById(R.id.flashMode).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.FlashToolbar).getVisibility());

        screen.findViewById(R.id.flashAutoBtn).performClick();

        assertEquals(R.drawable.flash_auto_white, shadowOf(((ImageButton) screen.findViewById(R.id.flashMode)).getDrawable()).getCreatedFromResId());
        TextView notice = screen.findViewById(R.id.noticeView);
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertEquals("Flash auto", notice.getText().toString());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.FlashToolbar).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.toolbar).getVisibility());
    }

    @Test
    public void aTapUnlocksTheShutterWithoutFocusRegionsAndIsCounted() throws Exception {
        // With 0 focus regions the shutter must still unlock; the UP event 10 ms later completes
        // the tap, and idling runs the posted work. The tap is expected to be counted in the
        // activity's private "userCount" preference.
        MainActivity screen = openWithCamera(0);
        View texture = screen.findViewById(R.id.texture);
        texture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        texture.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.textView).getVisibility());
        assertEquals(1, screen.getPreferences(Context.MODE_PRIVATE).getInt("userCount", 0));
    }

    @Test
    public void pinchZoomReachesThePreview() throws Exception {
        MainActivity screen = openWithCamera();
        // Two pointers, id 0 at (0,0) and id 1 at (200,200), arrive in one ACTION_MOVE; the test
        // checks only that the latest repeating preview request now carries a crop region.
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[1].x = 200;
        at[1].y = 200;
        screen.findViewById(R.id.texture).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        assertNotNull(CaptureSession.repeating.get(CaptureRequest.SCALER_CROP_REGION));
    }

    @Test
    public void stillCarriesTheFlashChoiceAndTheDisplayOrientation() throws Exception {
        MainActivity screen = openWithCamera();
        // The tap unlocks the shutter before flash off is chosen; the capture work is posted to
        // the handler the shadow recorded, so that looper is idled before the request is read.
        screen.findViewById(R.id.texture).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        screen.findViewById(R.id.flashMode).performClick();
        screen.findViewById(R.id.flashOffBtn).performClick();

        screen.findViewById(R.id.btn_takepicture).performClick();
        shadowOf(CameraDevice.handler.getLooper()).idle();

        CaptureRequest still = CaptureSession.captured;
        // With flash off, the still must use plain auto exposure and FLASH_MODE_OFF, and is
        // expected to carry a JPEG orientation of 90.
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON, (int) still.get(CaptureRequest.CONTROL_AE_MODE));
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) still.get(CaptureRequest.FLASH_MODE));
        assertEquals(90, (int) still.get(CaptureRequest.JPEG_ORIENTATION));
    }

    @Test
    public void pauseClosesTheCameraAndResumeOpensItAgain() throws Exception {
        MainActivity screen = openWithCamera();
        // Pausing must release the device; after resume the main looper is idled so the screen's
        // reopening work runs before the check.
        controller.pause();
        assertNull(screen.getCameraDevice());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(screen.getCameraDevice());
    }

    @Test
    public void infoPopupOpensOnceAndClosesOnTap() throws Exception {
        MainActivity screen = openWithCamera();
        View info = screen.findViewById(R.id.btn_info);
        Rect shown = new Rect();
        // The info button must be fully on screen: its visible rectangle equals its own size.
        assertTrue(info.getGlobalVisibleRect(shown));
        assertEquals(info.getWidth(), shown.width());
        assertEquals(info.getHeight(), shown.height());
        info.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // A second click must not open another popup: the latest popup stays the same object.
        info.performClick();
        assertSame(popup, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

        // Tapping the popup's content must close it and clear the screen's info-open flag.
        popup.getContentView().performClick();

        assertFalse(popup.isShowing());
        assertFalse(screen.getInfoOpen());
    }
}
