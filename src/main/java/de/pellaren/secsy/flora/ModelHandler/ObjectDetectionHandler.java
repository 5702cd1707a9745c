/*
 * Runs object detection on camera frames inside an Android fragment and reports each result to an
 * on-screen overlay and to a Cordova callback. onAttach builds the overlay view and the model
 * wrapper. onCreateView then places the overlay full-size and tells the registered listener the
 * fragment is ready, so setListener has to be called before the view is created. CameraX calls the
 * analyzer for each frame. The analyzer waits on a shared lock while inference is switched off,
 * throttles runs by the configured delays, and passes each frame through the model wrapper before
 * closing it.
 */
package de.pellaren.secsy.flora.ModelHandler;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.camera.core.ImageAnalysis;

import de.pellaren.secsy.flora.FragmentReadyListener;
import de.pellaren.secsy.flora.ModelHandler.modelA.ObjectDetectionView;
import de.pellaren.secsy.flora.ModelHandler.templates.ModelHandler;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

//Handling of the algorithm running objectdetection

public class ObjectDetectionHandler extends ModelHandler {
    private ObjectDetectionView modelView;
    private ObjectDetectionIO modelIO;
    private FragmentReadyListener fragmentListener;
    private CallbackContext modelResultCallbackContext;
    /**
     * Monitor shared by setInferenceRunning and the analyzer thread for wait and notify; running
     * is volatile so the checks made outside the lock still see updates.
     */
    private final Object analysisRunner = new Object();
    private volatile boolean running = false;
    /**
     * Timestamps from System.nanoTime, stored as doubles; the delays below are compared with their
     * differences, so the delays are in nanoseconds.
     */
    private double lastStartTime = 0;
    private double lastEndTime = 0;
    private double sleepDelay = 0;

    private double startDelay = 0;

    public static ObjectDetectionHandler newInstance() {
        return new ObjectDetectionHandler();
    }

    @Override
    public Bundle getState() {

        return null;
    }

    @Override
    public boolean setState(Bundle state) {
        return false;
    }

    public void setListener(FragmentReadyListener listener) {
        fragmentListener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Each is created only once, so a fragment that is attached again keeps its loaded model
        // and overlay.
        if (modelView == null) {
            modelView = new ObjectDetectionView(context);
        }
        if (modelIO == null) {
            modelIO = new ObjectDetectionIO(context);
        }
    }

    public void setModelResultCallbackContext(CallbackContext modelResultCallbackContext) {
        this.modelResultCallbackContext = modelResultCallbackContext;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        modelView.setLayoutParams(params);
        fragmentListener.fragmentReady();
        return modelView;
    }

    @Override
    public boolean setInferenceRunning(boolean inferenceRunning) {
        // Only a real change flips the flag. On a switch from paused to running, notify wakes the
        // analyzer thread waiting on the lock; the flip happens inside the same lock, so the woken
        // thread sees the new value when it checks again.
        if (running != inferenceRunning) {
            synchronized (analysisRunner) {
                if (!running) {
                    analysisRunner.notify();
                }
                running = !running;
            }
        }
        return true;
    }

    public boolean isInferenceRunning() {
        return running;
    }

    @Override
    public JSONObject modelSpecificCommand(JSONArray input) {
        return modelIO.modelSpecificCommand(input);
    }

    @Override
    public boolean isPlatformInfoHidden() {
        return modelView.isHidden();
    }

    @Override
    public boolean setPlatformInfoHidden(boolean hidden) {
        return modelView.setHidden(hidden);
    }

    @Override
    public void setDelays(double startDelay, double sleepDelay) {
        this.startDelay = startDelay;
        this.sleepDelay = sleepDelay;
    }

    // Analyzer
    ImageAnalysis.Analyzer analyzer = imageProxy -> {
        // While paused, the camera's analysis thread blocks here until setInferenceRunning(true)
        // calls notify; the flag is read again under the lock, so a resume just before the wait
        // is not missed. The overlay is reset first so stale detections are not shown during the
        // pause. An interrupt ends the wait without analysing the frame.
        if (!running) {
            synchronized (analysisRunner) {
                try {
                    modelView.reset();
                    while (!running) {
                        analysisRunner.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    imageProxy.close();
                    return;
                }
            }
        }
        double now = System.nanoTime();
        // A frame runs only when more than sleepDelay has passed since the last run ended and more
        // than startDelay since it started. For example, with startDelay 1e9 and sleepDelay 2e8,
        // runs start at most once a second and never within 0.2 s of the previous finish. Skipped
        // frames are only closed.
        if ((now - lastEndTime > sleepDelay) && (now - lastStartTime > startDelay)) {
            lastStartTime = System.nanoTime();
            JSONObject modelResults = modelIO.runModel(imageProxy);
            lastEndTime = System.nanoTime();
            modelView.update(modelResults);
            // send model result to plugin callback
            if (modelResultCallbackContext != null) {
                PluginResult result = new PluginResult(PluginResult.Status.OK, modelResults);
                // Keeping the callback lets the same Cordova callback receive a result for every
                // analysed frame, not just the first.
                result.setKeepCallback(true);
                modelResultCallbackContext.sendPluginResult(result);
            }
        }
        // CameraX delivers the next frame to the analyzer only after this one is closed.
        imageProxy.close();
    };

    public ImageAnalysis.Analyzer getAnalyser() {
        return analyzer;
    }
}
