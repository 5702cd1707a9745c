package de.pellaren.secsy.flora.camera;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Rational;
import android.util.Size;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowMetrics;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.camera.camera2.interop.Camera2CameraControl;
import androidx.camera.camera2.interop.Camera2CameraInfo;
import androidx.camera.camera2.interop.CaptureRequestOptions;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraFilter;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.DisplayOrientedMeteringPointFactory;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCaseGroup;
import androidx.camera.core.ViewPort;
import androidx.camera.extensions.ExtensionMode;
import androidx.camera.extensions.ExtensionsManager;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import de.pellaren.secsy.flora.DeepCameraPlugin;
import de.pellaren.secsy.flora.FragmentReadyListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeepCameraFragment extends Fragment {
    private final String TAG = "DeepCameraFragment";
    private PreviewView previewView;
    private ImageView blurView;
    private ProcessCameraProvider cameraProvider;
    private CameraControl control;
    private CallbackContext cameraCallback;
    private FragmentReadyListener fragmentReadyListener;
    private CameraOptions cameraOptions;
    private boolean cameraRunning = false;
    private ImageCapture imageCapture;
    private Camera camera;
    private Camera2CameraControl focusController;
    private CameraBuilder cameraBuilder;
    private DeepCameraPlugin pluginRef;
    private Size targetResolution;
    private ExtensionsManager extensionManager;
    /**
     * A single thread keeps analyzer frames in order, one at a time.
     */
    private final Executor analysisExecutor = Executors.newSingleThreadExecutor();
    private double currentZoom = 1D;
    private ImageAnalysis.Analyzer analyzer;
    private double focusX = 0.5D, focusY = 0.5D;
    private int currentFocusMode = 2; //0: manual, 1: continuous, 2: touch focus
    private float lastFocusDistance = 0f;
    private int currentTorchMode = 0; //-1: off, 0: auto flash on capture, 1: torch on
    private SingleCameraInfo currentCamera;
    private CameraManager manager;
    private boolean camWasRunning = false;
    private Bitmap blurOverlay = Bitmap.createBitmap(1,1, Bitmap.Config.ARGB_8888);  // 1px transparent bitmap used to clear the blur overlay
    private final Object rotationResumeLocker = new Object();

    public double getCurrentZoom() {
        return currentZoom;
    }

    public Size getPreviewSize() {
        if (previewView != null) {
            return new Size(previewView.getWidth(), previewView.getHeight());
        } else {
            return null;
        }
    }

    /**
     * calculate if this camera supports focus
     * @return whether this camera supports any focus
     */
    public boolean getFocusSupport() {
        boolean value = false;
        // True if any mode is supported; an empty array gives false.
        for (int i = 0; i < currentCamera.supportedFocusModes.length; i++) {
            if(currentCamera.supportedFocusModes[i]) {
                value = true;
                break;
            }
        }
        return value;
    }

    /**
     * image capture getter
     * @return current image capture object
     */
    public ImageCapture getImageCapture() {
        return imageCapture;
    }

    public void initialize(DeepCameraPlugin pluginRef, CallbackContext cameraCallback, Size resolution, ImageAnalysis.Analyzer analyzer, CameraOptions options, FragmentReadyListener fragmentReadyListener) {
        cameraOptions = options;
        this.fragmentReadyListener = fragmentReadyListener;
        this.cameraCallback = cameraCallback;
        targetResolution = resolution;
        // A no-op analyzer stands in for null, so setAnalyzer always receives an instance.
        if (analyzer == null) {
            this.analyzer = image -> {
            };
        } else {
            this.analyzer = analyzer;
        }
        this.pluginRef = pluginRef;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Without initialize() having set pluginRef, no views or camera are created, and
            // onCreateView returns an empty layout.
            if (pluginRef != null) {
                previewView = new PreviewView(context);
                blurView = new ImageView(context);
                cameraProvider = ProcessCameraProvider.getInstance(context).get();

                if (cameraOptions.enableVendorExtensions) {
                    try {
                        // Waits at most 2 seconds. On timeout extensionManager stays null and
                        // startCamera never uses extensions. Other failures fall through to the
                        // outer catch and abort opening the camera.
                        extensionManager = ExtensionsManager.getInstanceAsync(context, cameraProvider).get(2, TimeUnit.SECONDS);
                    } catch (TimeoutException e) {
                        Log.w(TAG, "Vendor Extensions could not be initialized!");
                    }
                }

                cameraBuilder = new CameraBuilder();
                manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                cameraBuilder.constructCameraInfo(manager, cameraProvider, cameraOptions);
                currentCamera = cameraBuilder.getCameraInfoByID(cameraBuilder.getMainCamera());
                startCamera(currentCamera.ID);
            }

        } catch (Exception | AssertionError e) {
            e.printStackTrace();
            if (cameraCallback != null) {
                cameraCallback.error("Error opening camera");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(container.getContext());
        if (pluginRef != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            previewView.setLayoutParams(params);
            layout.addView(previewView);
            // Added after previewView so the blur overlay draws on top of the preview.
            layout.addView(blurView);
        }

        return layout;
    }

    /**
     * apply blur to bitmap
     * @param bitmapOriginal bitmap to be applied
     * @return blurred bitmap
     */
    private Bitmap blurBitmap(Bitmap bitmapOriginal) {
        Bitmap bitmapBlur = Bitmap.createBitmap(bitmapOriginal.getWidth(), bitmapOriginal.getHeight(), Bitmap.Config.ARGB_8888);
        RenderScript renderScript = RenderScript.create(getActivity());
        Allocation original = Allocation.createFromBitmap(renderScript, bitmapOriginal);
        Allocation blur = Allocation.createFromBitmap(renderScript, bitmapBlur);
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        script.setInput(original);
        // 25 is the largest radius ScriptIntrinsicBlur accepts. The output has the input's size.
        script.setRadius(25);
        script.forEach(blur);
        blur.copyTo(bitmapBlur);
        renderScript.destroy();
        return bitmapBlur;
    }

    /**
     * set the camera zoom. if the zoom level goes outside the current camera range, other camera will automatically selected and zoomed
     * @param relativeScale the zoom level to be applied
     * @return current zoom level
     */
    public double setZoom(float relativeScale) {
        if (cameraRunning) {
            // relativeScale is a zoom across all cameras. When it maps to another camera, the
            // switch is posted to the UI thread and a background thread polls every 100 ms until
            // that camera is current and running before applying its own ratio.
            Pair<String, Float> newCamera = cameraBuilder.mapGlobalZoomToSpecificCamera(relativeScale);
            if(newCamera == null) {
                return -1;
            }
            if (!newCamera.first.equals(currentCamera.ID)) {
                switchCamera(newCamera.first);
                new Thread() {
                    public void run() {
                        while (!cameraRunning || !currentCamera.ID.equals(newCamera.first)) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        camera.getCameraControl().setZoomRatio(newCamera.second);
                        currentZoom = relativeScale;
                        Log.d(TAG, "CurrentZoom: " + relativeScale / currentCamera.opticalZoomFactor);
                    }
                }.start();
            } else {
                // Camera-specific ratio is the global scale divided by this camera's optical
                // factor. For example, global 3.0 on a camera with factor 2.0 gives
                // setZoomRatio(1.5).
                camera.getCameraControl().setZoomRatio(relativeScale / currentCamera.opticalZoomFactor);
                currentZoom = relativeScale;
                Log.d(TAG, "CurrentZoom: " + relativeScale / currentCamera.opticalZoomFactor);
            }
            return currentZoom;
        }
        // -1 means nothing was applied, because the camera is not streaming or no camera covers
        // the requested zoom.
        return -1;
    }

    /**
     * start camera with given id and apply all current attributes to it. reports an init error if the preview is not streaming after 5 seconds
     * @param cameraID the cameraID of the camera to be started
     */
    private void startCamera(String cameraID) {
        boolean camInit = false;
        boolean forceJpeg = false;
        // On API 21, or when the option requests it, the YUV buffer format is never set, so
        // ImageCapture uses its default format.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || cameraOptions.forceUseJPEG) {
            forceJpeg = true;
        }
        boolean useExtensions = false;
        int tryCount = 0;
        ImageAnalysis imageAnalysis = null;

        // Retries until binding succeeds: the first attempt uses the vendor-extension selector
        // when available, every later attempt uses the plain selector, and the third attempt
        // forces the JPEG buffer format. Only an IllegalArgumentException from binding leads to a
        // retry; when the third attempt fails too, an AssertionError leaves the method.
        while(!camInit) {
            Preview preview = (new Preview.Builder()).build();
            previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
            // Keeps only the camera whose Camera2 ID equals cameraID, so the selector resolves to
            // exactly that camera.
            CameraFilter filter = cameraInfos -> {
                List<CameraInfo> outputList = new ArrayList<>();
                for (int i = 0; i < cameraInfos.size(); i++) {
                    if (Camera2CameraInfo.from(cameraInfos.get(i)).getCameraId().equals(cameraID)) {
                        outputList.add(cameraInfos.get(i));
                    }
                }
                return outputList;
            };

            CameraSelector cameraSelector = new CameraSelector.Builder().addCameraFilter(filter).build();

            if (extensionManager != null) {
                // useExtensions is recomputed on every attempt and keeps reporting availability
                // after the first try, so the YUV buffer format stays off whenever extensions
                // exist, even though the extension selector is used only on the first try.
                useExtensions = extensionManager.isExtensionAvailable(cameraSelector, ExtensionMode.AUTO);
            }
            if (useExtensions && tryCount == 0 && cameraOptions.enableVendorExtensions) {
                cameraSelector = extensionManager.getExtensionEnabledCameraSelector(cameraSelector, ExtensionMode.AUTO);
                Log.d(TAG, "CameraX Extensions activated");
            } else {
                Log.d(TAG, "CameraX Extensions not available for current camera");
            }

            Size maxRes = null;
            try {
                StreamConfigurationMap map = manager.getCameraCharacteristics(cameraID).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // pick the largest YUV output size below the resolution limit
                Size[] outputSizes = map.getOutputSizes(ImageFormat.YUV_420_888);
                Size largest = null;
                int size = 0;
                for (Size outputSize : outputSizes) {
                    int area = outputSize.getHeight() * outputSize.getWidth();
                    // Area must be strictly below maxPictureResolution, and a later size with
                    // equal area does not replace an earlier one. For example, 4000x3000
                    // (12,000,000) qualifies. If nothing qualifies, or the characteristics lookup
                    // throws, maxRes stays null and no maximum is set.
                    if (area > size && area < maxPictureResolution) {
                        largest = outputSize;
                        size = area;
                    }
                }
                maxRes = largest;
            } catch (CameraAccessException | IllegalArgumentException e) {
                e.printStackTrace();
            }

            ImageAnalysis.Builder imageAnalysisBuilder = new ImageAnalysis.Builder();
            imageAnalysisBuilder.setTargetResolution(targetResolution);
            imageAnalysisBuilder.setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888);
            imageAnalysis = imageAnalysisBuilder.build();
            ImageCapture.Builder builder = new ImageCapture.Builder();
            if (!forceJpeg && !useExtensions) {
                builder.setBufferFormat(ImageFormat.YUV_420_888);
            }
            if (maxRes != null) {
                builder.setMaxResolution(maxRes);
            }

            builder.setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY);
            imageCapture = builder.build();

            preview.setSurfaceProvider(previewView.getSurfaceProvider());
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((Activity) this.requireContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            Display display = ((Activity) this.requireContext()).getWindowManager().getDefaultDisplay();
            Size screenSize = new Size(displayMetrics.widthPixels, displayMetrics.heightPixels);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowMetrics metrics = ((Activity) requireContext()).getWindowManager().getCurrentWindowMetrics();
                Rect bounds = metrics.getBounds();
                screenSize = new Size(bounds.width(), bounds.height());
            }
            // The crop aspect ratio is the window size. For example, a 1080x2400 window gives a
            // 1080:2400 viewport in the current display rotation.
            ViewPort viewPort = new ViewPort.Builder(new Rational(screenSize.getWidth(), screenSize.getHeight()), display.getRotation()).build();
            UseCaseGroup useCaseGroup = new UseCaseGroup.Builder()
                    .addUseCase(preview)
                    .addUseCase(imageCapture)
                    .addUseCase(imageAnalysis)
                    .setViewPort(viewPort)
                    .build();
            try {
                // Unbinding first makes this bind replace any previous session.
                cameraProvider.unbindAll();

                // Bind use cases to camera
                camera = cameraProvider.bindToLifecycle(this, cameraSelector,useCaseGroup);


                camInit = true;

            } catch (IllegalArgumentException ex) {
                Log.d(TAG, "Changing camera config for compatibility");
                tryCount++;
                if (tryCount == 2) {
                    forceJpeg = true;
                } else if (tryCount > 2) {
                    throw new AssertionError("Camera could not be bound", ex);
                }
            }

        }
        control = camera.getCameraControl();
        focusController = Camera2CameraControl.from(control);
        imageAnalysis.setAnalyzer(analysisExecutor, analyzer);

        blurView.setImageBitmap(blurOverlay); // set Bitmap to transparent bmp to remove old blur

        // Wait for the preview to stream, then resize the transparent bitmap to the preview size
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Polls the stream state with no delay and no timeout until it reports STREAMING.
                boolean isNotOpen = true;
                while (isNotOpen) {
                    if(previewView.getPreviewStreamState().getValue() == PreviewView.StreamState.STREAMING){
                        isNotOpen = false;
                    }
                }
                // After a switch, blurOverlay is the blurred snapshot shown in blurView. When
                // sizes match it is erased in place, which clears the overlay once the new preview
                // streams. Otherwise a new bitmap is created.
                if(blurOverlay.getHeight() != previewView.getHeight() || blurOverlay.getWidth() != previewView.getWidth()) { // check if your bitmap has to be replaced
                    blurOverlay = Bitmap.createBitmap(previewView.getWidth(), previewView.getHeight(), Bitmap.Config.ARGB_8888);
                }
                // Alpha 0 makes every pixel fully transparent whatever the RGB values.
                blurOverlay.eraseColor(Color.argb(0, 255,0,0));

            }
        }.start();

        // Fires on every transition to STREAMING, including after switches and resumes.
        // cameraRunning becomes true only here.
        previewView.getPreviewStreamState().removeObservers(this);
        previewView.getPreviewStreamState().observe(this, streamState -> {
            if (streamState == PreviewView.StreamState.STREAMING) {
                cameraRunning = true;
                fragmentReadyListener.fragmentReady();
            }
        });
        if (pluginRef != null) {
            // Rebuilding created a new ImageCapture, so the plugin must be given the new instance.
            pluginRef.setImageCapture(imageCapture);

        }
        ExecutorService executor = Executors.newCachedThreadPool();

        // Wait for max. 5 Seconds for the camera to open
        executor.submit(() -> {
            try {
                Thread.sleep(5000);
                if (!cameraRunning) {
                    fragmentReadyListener.fragmentInitError("Preview could not be initialized");
                }
            } catch (InterruptedException e) {
                fragmentReadyListener.fragmentInitError("Preview could not be initialized");
            }
            executor.shutdown();
        });

    }

    /**
     * Rounds to two decimals, for example 1.234 to 1.23 and 1.236 to 1.24.
     */
    public double round(double value) {
        return Math.round(value * 100) / 100d;
    }

    /**
     * Blocks the caller until unbinding has run on the UI thread. Called from the UI thread,
     * runOnUiThread executes the action immediately, so the latch is already released when await
     * is reached. Without an attached activity, the exception releases the latch and cameraRunning
     * is still cleared.
     */
    public void stopCamera() {
        Log.d(TAG, "Stop Camera");
        CountDownLatch latch = new CountDownLatch(1);
        try {
            // unbinding has to happen on the UI thread
            requireActivity().runOnUiThread(() -> {
                cameraProvider.unbindAll();
                latch.countDown();
            });
        } catch (IllegalStateException | NullPointerException e) {
            latch.countDown();
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            Log.e(TAG, "Stopping camera was interrupted and may be completed incorrectly");
        }

        cameraRunning = false;
    }

    public JSONObject getCurrentCameraCapabilities() throws JSONException {
        JSONObject cameraData = new JSONObject();
        JSONArray opticalZoomFactors = new JSONArray();

        // Return available optical zoom factors
        for (int i = 0; i < cameraBuilder.opticalZoomPointsList.size(); i++) {
            opticalZoomFactors.put(i, round(cameraBuilder.opticalZoomPointsList.get(i)));
        }

        JSONObject availableZoomFactors = new JSONObject();
        availableZoomFactors.put("optical_zoom_factors", opticalZoomFactors);

        // Optical factors are rounded to two decimals; the maximum factor is sent unrounded.
        availableZoomFactors.put("max_zoom_factor", cameraBuilder.wholeZoomRange.getUpper());
        availableZoomFactors.put("current_zoom_factor", currentZoom);

        cameraData.put("zoom_capabilities", availableZoomFactors);
        cameraData.put("flash_unit", currentCamera.hasFlash);
        // Considers only the first two entries of supportedFocusModes.
        cameraData.put("focus_available", currentCamera.supportedFocusModes[0] || currentCamera.supportedFocusModes[1]);
        return cameraData;
    }

    /**
     * change camera based on zoom level required
     * @param cameraID the cameraID of the camera that will be loaded
     */
    public void switchCamera(String cameraID) {
        // Runs entirely on the UI thread. A blurred snapshot of the last preview frame covers the
        // view while the camera restarts. If the preview has no bitmap yet, requireNonNull throws,
        // the NullPointerException is caught and the camera is not switched.
        requireActivity().runOnUiThread(() -> {
            try {
                blurOverlay = blurBitmap(Objects.requireNonNull(previewView.getBitmap())); // get image and apply blur to it
                blurView.setImageBitmap(blurOverlay);
                stopCamera();
                // currentCamera must be updated before torch and focus are restored, because both
                // read hasFlash and focusRange from it. They are restored after startCamera
                // because control and focusController belong to the newly bound camera.
                currentCamera = cameraBuilder.getCameraInfoByID(cameraID);
                startCamera(cameraID);
                setTorchMode(currentTorchMode);
                setFocus(currentFocusMode, lastFocusDistance, focusX, focusY);
                if (pluginRef.cameraCapabilitiesCallback != null) {
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, getCurrentCameraCapabilities());
                    // Keeping the callback lets the same JS callback receive a new capability
                    // report on every switch.
                    pluginResult.setKeepCallback(true);
                    pluginRef.cameraCapabilitiesCallback.sendPluginResult(pluginResult);

                }
            } catch (NullPointerException | AssertionError | JSONException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Per axis, the ratio of window bounds to display metrics is folded to at most 1 by inverting
     * values above 1. For example, bounds height 2400 over metrics height 2280 gives 1.0526, which
     * becomes 0.95. Below API 30 both factors stay 1.
     */
    private PointF calculateCorrectionFactors() {
        float xCorrectionFactor = 1, yCorrectionFactor = 1, preXCorrectionFactor, preYCorrectionFactor;
        //Build Version which supports getting the real screen size
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((Activity) requireContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            WindowMetrics metrics = ((Activity) requireContext()).getWindowManager().getCurrentWindowMetrics();
            Rect bounds = metrics.getBounds();
            preYCorrectionFactor = (float) bounds.height() / displayMetrics.heightPixels;
            yCorrectionFactor = preYCorrectionFactor > 1 ? 1 / preYCorrectionFactor : preYCorrectionFactor;
            preXCorrectionFactor = (float) bounds.width() / displayMetrics.widthPixels;
            xCorrectionFactor = preXCorrectionFactor > 1 ? 1 / preXCorrectionFactor : preXCorrectionFactor;
        }
        return new PointF(xCorrectionFactor, yCorrectionFactor);
    }

    /**
     * used by the point based focus modes.
     * this code converts the relative focusing point to its corrected coordinates
     * @param relativeX relative focus point x coordinate
     * @param relativeY relative focus point y coordinate
     */
    private void setFocusPoint(double relativeX, double relativeY) {
        Log.d(TAG, "Set Focus Point");
        float xCorrectionFactor = 0, yCorrectionFactor = 0;
        PointF correctionPoints = calculateCorrectionFactors();
        xCorrectionFactor = correctionPoints.x;
        yCorrectionFactor = correctionPoints.y;
        //Calculate real focus point
        this.focusX = relativeX * xCorrectionFactor;
        this.focusY = relativeY * yCorrectionFactor;
    }

    /**
     * set the focus mode for this camera
     * @param mode the desired focus mode
     * @param lenDist optional distance for manual focus mode
     * @param x focus point x coordinate, only required if mode is set to touch focus
     * @param y focus point y coordinate, only required if mode is set to touch focus
     */
    public void setFocus(int mode, float lenDist, double x, double y) {
        CaptureRequestOptions.Builder camTwoRequestOptionsBuilder = new CaptureRequestOptions.Builder();

        // Manual mode with distance 0 turns autofocus off and uses the
        // upper end of focusRange.
        if (lenDist == 0f && mode == 0) {
            camTwoRequestOptionsBuilder.setCaptureRequestOption(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
            camTwoRequestOptionsBuilder.setCaptureRequestOption(
                    CaptureRequest.LENS_FOCUS_DISTANCE, currentCamera.focusRange.getUpper() );
            focusController.setCaptureRequestOptions(camTwoRequestOptionsBuilder.build());
            lastFocusDistance = lenDist;
        } else {
            switch (mode) {
                case 0://Manual
                    // Maps lenDist linearly. For example, lower 1 and upper 10 with lenDist 1
                    // gives 1 + (10 - 1) * 1 = 10, and lenDist 0.5 gives 5.5.
                    float focDist = (currentCamera.focusRange.getLower() + ((currentCamera.focusRange.getUpper() - currentCamera.focusRange.getLower()) * lenDist));
                    camTwoRequestOptionsBuilder.setCaptureRequestOption(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                    camTwoRequestOptionsBuilder.setCaptureRequestOption(CaptureRequest.LENS_FOCUS_DISTANCE, focDist);
                    focusController.setCaptureRequestOptions(camTwoRequestOptionsBuilder.build());
                    lastFocusDistance = lenDist;
                    break;
                case 1: //Continuous
                    setFocusPoint(x, y);
                    // Factory size 1x1 means focusX/focusY are normalized display coordinates in
                    // 0..1. Without disableAutoCancel the library would cancel the focus point
                    // after its default duration.
                    MeteringPointFactory factory = new DisplayOrientedMeteringPointFactory(requireActivity().getWindowManager().getDefaultDisplay(), camera.getCameraInfo(), 1f, 1f);
                    MeteringPoint point = factory.createPoint((float) focusX, (float) focusY);

                    camera.getCameraControl().startFocusAndMetering(new FocusMeteringAction.Builder(point,
                            FocusMeteringAction.FLAG_AF)
                            .disableAutoCancel()
                            .build());
                    break;
                case 2://TouchFocus
                    // clear previously set capture request options
                    focusController.setCaptureRequestOptions(camTwoRequestOptionsBuilder.build());

                    setFocusPoint(x, y);

                    MeteringPointFactory factory2 = new DisplayOrientedMeteringPointFactory(requireActivity().getWindowManager().getDefaultDisplay(), camera.getCameraInfo(), 1f, 1f);
                    MeteringPoint point2 = factory2.createPoint((float) focusX, (float) focusY);
                    camera.getCameraControl().startFocusAndMetering(new FocusMeteringAction.Builder(point2)
                            .setAutoCancelDuration(4, TimeUnit.SECONDS)
                            .build());

                    break;

            }
        }
        // Stored even for modes outside 0-2, which change nothing on the camera, so the value is
        // reapplied after switches and resumes.
        currentFocusMode = mode;

    }

    /**
     * set torch mode for this camera
     * @param setFlashMode -1: torch is turned off, 0: image capture uses auto flash, 1: torch is turned on
     * @return boolean, true if the camera has a flash unit, false otherwise
     */
    public boolean setTorchMode(int setFlashMode) {
        // Without a flash unit nothing changes and currentTorchMode keeps its old value.
        if (currentCamera.hasFlash) {
            switch (setFlashMode) {
                case -1: //Flash off
                    control.enableTorch(false);
                    break;
                case 0://Image capture uses auto flash
                    // This mode does not change the torch state.
                    imageCapture.setFlashMode(ImageCapture.FLASH_MODE_AUTO);
                    break;
                case 1: //Torch always on
                    control.enableTorch(true);
                    break;
            }
            // Values other than -1, 0 and 1 are stored without touching the hardware.
            currentTorchMode = setFlashMode;
            return true;
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // camWasRunning is set only here, so onResume restarts the camera only after an instance
        // save that found it running.
        if (cameraRunning) {
            camWasRunning = true;
            stopCamera();
        } else {
            camWasRunning = false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // currentCamera is null when onAttach skipped or failed to open a camera.
        if(currentCamera == null) {
            Log.e(TAG, "onConfigurationChanged called with empty currentCamera, skip startCamera");
            return;
        }

        // Shares a lock with onResume so the two restart paths never run startCamera at the same
        // time.
        synchronized (this.rotationResumeLocker) {
            Log.d(TAG, "Rotation");
            try {
                startCamera(this.currentCamera.ID);
            } catch (AssertionError e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        synchronized (this.rotationResumeLocker) {
            Log.d(TAG, "Resume");
            //restart camera after app pause or instance save if camera was running
            if (camWasRunning) {
                try {
                    startCamera(currentCamera.ID);
                    // setZoom only acts once cameraRunning is true, which the stream observer sets
                    // after startCamera, so a background thread waits for it, as in setZoom.
                    new Thread(() -> {
                        while (!cameraRunning) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        setZoom((float) currentZoom);
                    }).start();
                    setTorchMode(currentTorchMode);
                    setFocus(currentFocusMode, lastFocusDistance, focusX, focusY);
                } catch (AssertionError e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Upper bound (in pixels) for the capture resolution
    private static int maxPictureResolution = 16779264;
}
