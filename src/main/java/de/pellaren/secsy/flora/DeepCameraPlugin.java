/*
 * Bridges JavaScript actions to a camera fragment that is placed behind a transparent WebView, and
 * replies through Cordova callbacks. execute turns the action name into a cmdEnum and checks it
 * against whether deepCameraFragment exists, then calls the fragment, SavePicture or the Android
 * pickers. Starting takes several queued steps: startPlugin checks the camera permission,
 * permissionHandler builds and adds the fragment, and the fragment's ready listener posts to
 * waitForCamReady, which sends the camera capabilities back to the caller. A non-null
 * deepCameraFragment marks the plugin as running, and stopPlugin clears it. While volume handling
 * is on, volume keys pressed in the WebView are broadcast locally and reported to a kept
 * JavaScript callback.
 */
package de.pellaren.secsy.flora;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Size;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageCapture;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.pellaren.secsy.flora.ImageUtils.ExifInformation;
import de.pellaren.secsy.flora.ImageUtils.SavePicture;
import de.pellaren.secsy.flora.camera.CameraOptions;
import de.pellaren.secsy.flora.camera.DeepCameraFragment;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.annotation.Nullable;

public class DeepCameraPlugin extends CordovaPlugin {

    /**
     * Intent action and extra name for the local broadcast that carries the raw volume key code;
     * receivers must register with LocalBroadcastManager to get it.
     */
    public static final String KEY_EVENT_ACTION = "key_event_action";
    public static final String KEY_EVENT_EXTRA = "key_event_extra";

    /**
     * Request codes that route results back to onRequestPermissionResult and onActivityResult;
     * each must differ from the others.
     */
    private static final int DOCUMENT_REQUEST = 300;
    private static final int PERMISSION_CAMERA = 100;
    private static final int PERMISSION_STORAGE = 200;
    private static final String TAG = "FloraCamPluginHandler";
    private SavePicture savePicture;
    private boolean handleVolumeEvents = false;
    /**
     * Static, so the handler from the latest requestStoragePermission call is shared by every
     * instance; it gets message 0 when the permission is granted and 1 when it is denied.
     */
    private static Handler storagePermissionHandler;
    /**
     * Created in execute after startPlugin returns; message 0 means the fragment is ready and 1
     * means its setup failed.
     */
    private Handler waitForCamReady;
    private Handler waitForModelReady;
    /**
     * Stored by registerCameraCapabilitiesCallback; execute sends no reply on that call, so the
     * callback stays open.
     */
    public CallbackContext cameraCapabilitiesCallback;
    private CallbackContext permissionsCallback;
    private CallbackContext volumeCallback;
    private CallbackContext documentChooserCallback;
    private Handler permissionHandler;
    private final HandleImmersiveMode immersiveModeHandler = new HandleImmersiveMode();
    /**
     * The switch value is keyCode shifted left by the action, so presses and releases give
     * distinct cases: volume up is 24, so a press gives 24 << 0 = 24 and a release gives 24 << 1 =
     * 48; volume down gives 25 or 50. Any other action, such as ACTION_MULTIPLE (2), reaches the
     * default branch.
     */
    private final View.OnKeyListener keyListener = (v, keyCode, event) -> {
        if (handleVolumeEvents) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

                String keyStatus;

                switch (keyCode << event.getAction()) { // key code shifted by the action (0 = down, 1 = up)
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        keyStatus = "pressed-volume-up";
                        break;
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        keyStatus = "pressed-volume-down";
                        break;
                    case KeyEvent.KEYCODE_VOLUME_UP << KeyEvent.ACTION_UP:
                        keyStatus = "released-volume-up";
                        break;
                    case KeyEvent.KEYCODE_VOLUME_DOWN << KeyEvent.ACTION_UP:
                        keyStatus = "released-volume-down";
                        break;
                    default:
                        keyStatus = String.valueOf(keyCode << event.getAction());
                        Log.d(TAG, "Unknown Key was pressed: " + (keyCode << event.getAction()));
                }

                // Broadcast the key code locally within the application
                Intent i = new Intent(KEY_EVENT_ACTION);
                // The broadcast carries the plain key code, not the press or release status.
                i.putExtra(KEY_EVENT_EXTRA, keyCode);
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(cordova.getContext());
                localBroadcastManager.sendBroadcast(i);

                if (volumeCallback != null) {
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, keyStatus);
                    // keepCallback lets the same JavaScript callback receive every later key
                    // event.
                    pluginResult.setKeepCallback(true);
                    volumeCallback.sendPluginResult(pluginResult);
                }
                // While volume handling is on, volume keys are reported as consumed; other keys go
                // on to the WebView.
                return true;
            }
        }
        return false;
    };




    /**
     * Null means the plugin is stopped; execute uses this to decide which commands it accepts.
     */
    private DeepCameraFragment deepCameraFragment = null;



    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        Log.d(TAG, "Request Permission");

        // Results with empty grantResults are ignored, so the handler gets no message for them.
        if (requestCode == PERMISSION_CAMERA && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Camera Permission granted");
                permissionHandler.sendEmptyMessage(0);
            } else {
                // The startPlugin caller is told about the denial here; message 1 then has no
                // effect, because permissionHandler only acts on message 0.
                permissionsCallback.error(String.valueOf(errorEnum.Camera_permission_denied));
                permissionHandler.sendEmptyMessage(1);
            }
        }

        if (requestCode == PERMISSION_STORAGE && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                storagePermissionHandler.sendEmptyMessage(0);
            } else {
                storagePermissionHandler.sendEmptyMessage(1);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) throws JSONException {
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
        System.out.println("Got new Permissions callback");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // The chosen tree URI comes back as a string; when the result has no data or no URI, the
        // caller gets an error.
        if (requestCode == DOCUMENT_REQUEST) {
            if (resultData != null) {
                String path = resultData.getDataString();
                if (path != null) {
                    Log.d(TAG, "Chosen folder for export: " + path);
                    documentChooserCallback.success(path);
                } else {
                    documentChooserCallback.error("No folder has been chosen");
                }
            } else {
                documentChooserCallback.error("No folder has been chosen");
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    private void resetIdentification() {
        JSONArray jArray = new JSONArray();
        jArray.put(String.valueOf(cmdEnum.resetIdentification));
    }

    @Override
    public boolean execute(String action, CordovaArgs args, final CallbackContext callbackContext)
            throws JSONException {
        Log.d(TAG, "execute action: " + action);

        // The action must match a cmdEnum constant name exactly, or valueOf throws
        // IllegalArgumentException before any reply is sent.
        cmdEnum command = cmdEnum.valueOf(action);

        if (callbackContext == null) {
            Log.e(TAG, "Callback is null. Cant respond to Cordova");
            return false;
        }

        // startPlugin must stay ordinal 0. It is accepted only while no fragment exists, and every
        // other command only while one does; chooseGalleryFolder needs no fragment either way.
        if (command != cmdEnum.chooseGalleryFolder && (command.ordinal() > 0 && deepCameraFragment != null || (command.ordinal() == 0 && deepCameraFragment == null))) {
            // For example, stopPlugin (ordinal 2) with no fragment skips this switch and gets
            // Plugin_not_started from the else branch, while a second startPlugin while running
            // gets Plugin_already_started.
            switch (command) {
                case setIdentificationRunning:
                    callbackContext.success();
                    break;
                case startPlugin:

                    // Size takes width then height, so argument 6 is the width (default 720) and
                    // argument 5 is the height (default 1280).
                    Size size = new Size(args.isNull(6) ? 720 : args.getInt(6), args.isNull(5) ? 1280 : args.getInt(5));
                    CameraOptions camOptions = new CameraOptions();

                    // Argument 9 may hold a JSON object of camera options; otherwise the
                    // CameraOptions defaults are used.
                    if(!args.isNull(9)) {
                        JSONObject obj = args.getJSONObject(9);
                        camOptions = CameraOptions.fromJSONObject(obj);
                    }

                    if (startPlugin(callbackContext, size, camOptions)) {
                        // The handler is bound to the current looper, and permissionHandler posts
                        // through the same looper, so this field is set before fragmentReady or
                        // fragmentInitError can post to it.
                        waitForCamReady = new Handler(Looper.myLooper()) {
                            @Override
                            public void handleMessage(@NonNull Message msg) {
                                if (msg.what == 0) {
                                    try {
                                        // A null or true argument 3 resets identification before
                                        // the capabilities are returned.
                                        if (args.isNull(3) || args.getBoolean(3))
                                            resetIdentification();

                                        savePicture.setAlbumName(args.isNull(4) ? "foo" : args.getString(4));

                                        // The reply is the capabilities object with
                                        // max_image_dimensions added as [height, width] of the
                                        // preview; if either value is null, the object is sent as
                                        // it is.
                                        JSONObject obj = deepCameraFragment.getCurrentCameraCapabilities();
                                        Size previewSize = deepCameraFragment.getPreviewSize();
                                        if (obj != null && previewSize != null) {
                                            JSONArray img_res = new JSONArray();
                                            img_res.put(previewSize.getHeight());
                                            img_res.put(previewSize.getWidth());
                                            obj.put("max_image_dimensions", img_res);
                                        }

                                        callbackContext.success(obj);
                                    } catch (JSONException | NullPointerException e) {
                                        callbackContext.error(String.valueOf(errorEnum.Camera_access_error));
                                        e.printStackTrace();
                                    }
                                }
                                if (msg.what == 1) {
                                    callbackContext.error(String.valueOf(errorEnum.Camera_access_error));
                                }
                            }
                        };

                    } else {
                        callbackContext.error(String.valueOf(errorEnum.Plugin_already_started));
                    }
                    break;

                case stopPlugin:
                    stopPlugin(callbackContext);
                    break;

                case setCameraPreviewHidden:
                    // A null argument leaves visibility unchanged but still reports success.
                    if (args.isNull(0)) {
                        callbackContext.success();
                    } else {
                        setPreviewHidden(args.getBoolean(0));
                        callbackContext.success();
                    }
                    break;

                case isCameraPreviewHidden:
                    // Replies 1 when the fragment is hidden and 0 when it is shown.
                    callbackContext.success(deepCameraFragment.isHidden() ? 1 : 0);
                    break;

                case setPlatformInfoHidden:
                    callbackContext.success();
                    break;

                case isPlatformInfoHidden:
                    break;

                case isIdentificationRunning:
                    break;

                case takeImage:
                    Log.d(TAG, "Saved Picture");
                    // Arguments 0 to 3 default to 340, 340, true and 83; arguments 4 to 6 (album
                    // name, EXIF JSON and time) default to null. SavePicture sends the reply
                    // through this callback.
                    String albumName = args.isNull(4) ? null : args.getString(4);
                    ExifInformation exifInformation = args.isNull(5) ? null : ExifInformation.fromJSONObject(args.getJSONObject(5));
                    String time = args.isNull(6) ? null : args.getString(6);
                    savePicture.savePicture(args.isNull(0) ? 340 : args.getInt(0),
                                            args.isNull(1) ? 340 : args.getInt(1),
                                            args.isNull(2) || args.getBoolean(2),
                                            args.isNull(3) ? 83 : args.getInt(3),
                                            albumName,
                                            exifInformation,
                                            time,
                                            callbackContext);
                    break;

                case advanceIdentification:
                    JSONArray jArray = new JSONArray();
                    jArray.put(String.valueOf(cmdEnum.advanceIdentification));


                    // Unlike takeImage, a null argument 2 gives false here; argument 4 is passed
                    // in the album slot, and no EXIF data or time is sent.
                    String identificationRef = args.isNull(4) ? null : args.getString(4);
                    savePicture.savePicture(args.isNull(0) ? 340 : args.getInt(0),
                                            args.isNull(1) ? 340 : args.getInt(1),
                                            !args.isNull(2) && args.getBoolean(2),
                                            args.isNull(3) ? 83 : args.getInt(3),
                                            identificationRef,
                                            null,
                                            null,
                                            callbackContext);
                    break;

                case registerOnImageCallback:
                    // The callback is handed to SavePicture with no immediate reply, so it stays
                    // open for SavePicture to use.
                    savePicture.setSaveCallbackContext(callbackContext);
                    break;

                case registerOnModelExecutedCallback:
                    break;

                case registerVolumeButtonCallback:
                    // No reply is sent here; key events arrive later through this kept callback
                    // until deregistration or stopPlugin.
                    volumeCallback = callbackContext;
                    handleVolumeEvents = true;
                    break;

                case deregisterVolumeButtonCallback:
                    handleVolumeEvents = false;
                    volumeCallback = null;
                    break;

                case registerCameraCapabilitiesCallback:
                    cameraCapabilitiesCallback = callbackContext;
                    break;

                case setFocusPoint:
                    // Argument 2 selects the mode (default 1), and arguments 0 and 1 are the
                    // coordinates (default 0.5 each); the distance slot is fixed at 1.
                    if (deepCameraFragment.getFocusSupport()) {
                        // Touch Focus
                        deepCameraFragment.setFocus(args.isNull(2) ? 1 : args.getInt(2), 1, args.isNull(0) ? 0.5 : args.getDouble(0), args.isNull(1) ? 0.5 : args.getDouble(1));
                        callbackContext.success();
                    } else {
                        callbackContext.error(String.valueOf(errorEnum.Focus_not_supported));
                    }
                    break;

                case setFocusDistance:
                    // Regular Focus
                    deepCameraFragment.setFocus(0, args.isNull(0) ? 0 : (float) args.getDouble(0), 0, 0);
                    callbackContext.success();
                    break;

                case resetIdentification:
                    resetIdentification();
                    break;

                case getZoomCapabilities:
                    callbackContext.success(deepCameraFragment.getCurrentCameraCapabilities());
                    break;

                case getZoomFactor:
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, (float) deepCameraFragment.getCurrentZoom()));
                    break;

                case setZoomFactor:
                    // The value that setZoom returns is sent back, so the caller learns the zoom
                    // that was actually set.
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, (float) deepCameraFragment.setZoom((float) args.getDouble(0))));
                    break;

                case setTorchMode:
                    // Argument 0 selects the torch mode (default 0); if setTorchMode returns
                    // false, the caller gets noFlash.
                    if (deepCameraFragment.setTorchMode(args.isNull(0) ? 0 : args.getInt(0)))
                        callbackContext.success();
                    else
                        callbackContext.error(String.valueOf(errorEnum.noFlash));
                    break;

                default:
                    callbackContext.error(String.valueOf(errorEnum.command_unknown));
                    break;

            }
        } else { // plugin not started yet, started twice, or a command that needs no running plugin
            if (command == cmdEnum.chooseGalleryFolder) {
                // Opens the system folder-tree picker; setActivityResultCallback makes Cordova
                // deliver the result to onActivityResult with DOCUMENT_REQUEST, where the stored
                // callback is answered.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                documentChooserCallback = callbackContext;
                cordova.setActivityResultCallback(this);
                ActivityCompat.startActivityForResult(cordova.getActivity(), intent, DOCUMENT_REQUEST, null);
            } else {
                if (deepCameraFragment == null)
                    callbackContext.error(String.valueOf(errorEnum.Plugin_not_started));
                else
                    callbackContext.error(String.valueOf(errorEnum.Plugin_already_started));
            }
        }

        return true;
    }

    /**
     * Hides or shows the fragment through a fragment transaction; commit schedules the change to
     * run later, so it does not take effect before this method returns.
     */
    private void setPreviewHidden(boolean hidden) {
        if (hidden) {
            cordova.getActivity().getSupportFragmentManager().beginTransaction().hide(
                    deepCameraFragment).commit();
        } else {
            cordova.getActivity().getSupportFragmentManager().beginTransaction().show(
                    deepCameraFragment).commit();
        }
    }

    /**
     * The callback is kept as permissionsCallback so that a denial can be reported; the fragment
     * is only built when permissionHandler gets message 0, either at once when the permission is
     * already held or later from onRequestPermissionResult. The method always returns true.
     */
    public boolean startPlugin(CallbackContext callback, Size size, CameraOptions cameraOptions) {
        Log.d(TAG, "Plugin started");
        permissionsCallback = callback;
        DeepCameraPlugin pluginRef = this;
        this.permissionHandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg)
            {
                if (msg.what == 0) {
                    deepCameraFragment = new DeepCameraFragment();
                    // Relays the fragment's ready and error signals to waitForCamReady as messages
                    // 0 and 1.
                    deepCameraFragment.initialize(pluginRef, callback, size, null, cameraOptions, new FragmentReadyListener() {
                        @Override
                        public void fragmentReady() {
                            waitForCamReady.sendEmptyMessage(0);
                        }

                        @Override
                        public void fragmentInitError(@Nullable String err) {
                            if (err != null)
                                Log.e(TAG, err);
                            else
                                Log.e(TAG, "Camera init failed with an unknown error");

                            waitForCamReady.sendEmptyMessage(1);
                        }
                    });

                    // SavePicture is created before the fragment is added, so setImageCapture has
                    // an instance when the fragment calls it.
                    savePicture = new SavePicture(pluginRef, cordova.getContext());

                    // The fragment goes into the WebView's parent container, and
                    // commitAllowingStateLoss lets the commit go ahead even after the activity's
                    // state has been saved.
                    cordova.getActivity().getSupportFragmentManager().beginTransaction().add(
                            ((ViewGroup) webView.getView().getParent()).getId(), deepCameraFragment, null).commitAllowingStateLoss();

                    webView.getView().setOnKeyListener(keyListener);
                    // Bringing the WebView to the front keeps the web page drawn above the camera
                    // preview in the same parent.
                    cordova.getActivity().runOnUiThread(() -> webView.getView().getParent().bringChildToFront(webView.getView()));

                    // Make the WebView transparent so the camera preview behind it is visible
                    webView.getView().setBackgroundColor(Color.argb(0, 0, 0, 0));
                }
            }
        };

        if (ContextCompat.checkSelfPermission(cordova.getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            // Ask for permission
            cordova.requestPermission(this, PERMISSION_CAMERA, Manifest.permission.CAMERA);
        } else { //OK
            permissionHandler.sendEmptyMessage(0);
        }

        return true;
    }

    /**
     * The handler gets message 0 at once if the permission is already held; otherwise it gets the
     * result later through onRequestPermissionResult.
     */
    public void requestStoragePermission(Handler callback) {
        DeepCameraPlugin.storagePermissionHandler = callback;

        if (ContextCompat.checkSelfPermission(cordova.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            cordova.requestPermission(this, PERMISSION_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else { //OK
            storagePermissionHandler.sendEmptyMessage(0);
        }
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        // After a resume, the fragment's current ImageCapture is passed to SavePicture again and
        // the WebView is raised above the preview again.
        if (deepCameraFragment != null && savePicture != null) {
            ImageCapture imageCapture = deepCameraFragment.getImageCapture();
            if (imageCapture != null)
                savePicture.setImageCapture(imageCapture);
            this.cordova.getActivity().runOnUiThread(() ->{ webView.getView().getParent().bringChildToFront(webView.getView());});
        }
    }

    /**
     * Requires savePicture to exist, so it must not be called before startPlugin has built the
     * fragment.
     */
    public void setImageCapture(ImageCapture imageCapture) {
        savePicture.setImageCapture(imageCapture);
    }

    public void stopPlugin(CallbackContext callbackContext) {
        // Volume reporting stops even when the plugin was never started.
        handleVolumeEvents = false;
        if (deepCameraFragment == null) {
            callbackContext.error(String.valueOf(errorEnum.Plugin_not_started));
        } else {
            Log.d(TAG, "Stop Plugin");

            cordova.getActivity().getSupportFragmentManager().beginTransaction().remove(
                    deepCameraFragment).commit();

            // Restore an opaque white WebView background
            webView.getView().setBackgroundColor(Color.argb(255, 255, 255, 255));

            // Clearing the field lets execute accept startPlugin again and makes it reject the
            // other commands.
            deepCameraFragment = null;

            callbackContext.success();
        }
    }

    /**
     * Errors are sent to JavaScript as these constant names, using String.valueOf.
     */
    public enum errorEnum {
        Plugin_not_started, Plugin_already_started, Focus_not_supported, Zoom_not_available, Camera_access_error
        , Camera_permission_denied, Storage_permission_denied, Width_or_height_is_null, at_least_one_arg_is_null,
        isHidden_is_null, isRunning_is_null, relDistance_is_null, noFlash, command_unknown
    }

    /**
     * JavaScript action names; testFuncOne has no case in execute, so while running it gets
     * command_unknown.
     */
    public enum cmdEnum {
        startPlugin,
        setCameraPreviewHidden,
        stopPlugin,
        setIdentificationRunning,
        setPlatformInfoHidden,
        takeImage,
        advanceIdentification,
        setFocusPoint,
        setFocusDistance,
        resetIdentification,
        registerOnImageCallback,
        registerOnModelExecutedCallback,
        getZoomCapabilities,
        getZoomFactor,
        setZoomFactor,
        isCameraPreviewHidden,
        isPlatformInfoHidden,
        isIdentificationRunning,
        registerVolumeButtonCallback,
        deregisterVolumeButtonCallback,
        registerCameraCapabilitiesCallback,
        setTorchMode,
        chooseGalleryFolder,
        testFuncOne
    }
}
