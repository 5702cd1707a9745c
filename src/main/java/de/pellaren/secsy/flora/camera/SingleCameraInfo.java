package de.pellaren.secsy.flora.camera;

import android.util.Range;
import android.util.Size;

import java.util.List;

/**
 * The facts of one camera that CameraBuilder collects. The optical zoom factor starts at the
 * default and is set relative to the main camera by updateOpticalZoom.
 */
public class SingleCameraInfo {
    public final String ID;
    public float opticalZoomFactor;
    /**
     * From the optical zoom factor to that factor times the maximum digital zoom.
     */
    public Range<Float> zoomRange;
    public final Size sensorSize;
    public final boolean hasOIS;
    public final boolean hasFlash;
    /**
     * In constructor order: macro, auto, manual.
     */
    public final boolean[] supportedFocusModes;
    /**
     * In diopters, from the hyperfocal distance to the minimum focus distance.
     */
    public final Range<Float> focusRange;
    private final float maxDigitalZoom;

    public SingleCameraInfo(String ID, float opticalZoomFactor, float maxDigitalZoom, boolean hasFlash,
                            Size maxPictureSize, float minFocusDistance, float hyperfocalDistance,
                            boolean supportsMacroFocus, boolean supportsAutoFocus, boolean supportsManualFocus,
                            List<Float> focalLengths, Size sensorSize, boolean hasOIS) {
        this.ID = ID;
        this.maxDigitalZoom = maxDigitalZoom;
        this.hasFlash = hasFlash;
        this.supportedFocusModes = new boolean[]{supportsMacroFocus, supportsAutoFocus, supportsManualFocus};
        this.focusRange = new Range<>(hyperfocalDistance, minFocusDistance);
        this.sensorSize = sensorSize;
        this.hasOIS = hasOIS;
        updateOpticalZoom(opticalZoomFactor);
    }

    public float getOpticalZoomFactor() {
        return opticalZoomFactor;
    }

    public void updateOpticalZoom(float opticalZoomFactor) {
        this.opticalZoomFactor = opticalZoomFactor;
        this.zoomRange = new Range<>(opticalZoomFactor, opticalZoomFactor * maxDigitalZoom);
    }
}
