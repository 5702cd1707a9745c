/*
 * Builds the list of back-facing cameras from the CameraX provider and camera2 characteristics,
 * picks a main camera, and orders the cameras by optical zoom relative to that main camera.
 * constructCameraInfo is the entry point: it turns each camera into a SingleCameraInfo via
 * createCameraInfoByID, chooses logical, single or fallback camera "0" records, then runs
 * determineMainCamera, sortCameraListByOpticalZoom and constructZoomRange in that order, because
 * each step reads what the previous one wrote. cameraList, mainCameraID, wholeZoomRange and
 * opticalZoomPointsList are the shared state that mapGlobalZoomToSpecificCamera and
 * getCameraInfoByID read, so those should be called only after construction.
 */
package de.pellaren.secsy.flora.camera;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Build;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;

import androidx.camera.camera2.interop.Camera2CameraInfo;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraProvider;
import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class CameraBuilder {

    private final String TAG = "CameraInfo";

    /**
     * Null until constructCameraInfo runs; after sortCameraListByOpticalZoom it is in ascending
     * opticalZoomFactor order, which constructZoomRange and mapGlobalZoomToSpecificCamera rely on.
     */
    private List<SingleCameraInfo> cameraList;

    /**
     * Spans from the widest camera's optical factor to the upper zoomRange bound of the last
     * camera in the sorted list; stays null if construction stopped before constructZoomRange.
     */
    public Range<Float> wholeZoomRange;
    /**
     * One entry per camera in cameraList, ascending, cleared and refilled on each sort.
     */
    public List<Float> opticalZoomPointsList = new ArrayList<>() ;
    /**
     * If no main camera can be determined, 0 will be used as default ID
     */
    private String mainCameraID = "0" ;

    /**
     * Placeholder factor given to every new record until sortCameraListByOpticalZoom replaces it.
     */
    private static final float DEFAULT_ZOOM_FACTOR = 1.0f ;

    public CameraBuilder() {
    }

    /**
     * Returns "0" until determineMainCamera runs; afterwards it can be null when cameraList was
     * empty.
     */
    public String getMainCamera() {
        return this.mainCameraID ;
    }

    /**
     * Needs a non-empty, sorted cameraList; on an empty list get(0) throws, which
     * constructCameraInfo catches and logs. Example: factors 0.5, 1.0 and 2.7 give a lower bound
     * of 0.5 and the 2.7 camera's zoomRange upper bound as upper bound.
     */
    private void constructZoomRange() {
        float zoomLow = cameraList.get(0).opticalZoomFactor ;
        float zoomHigh = cameraList.get(cameraList.size()-1).zoomRange.getUpper();
        wholeZoomRange = new Range<>(zoomLow, zoomHigh) ;
    }

    /**
     * Reads one camera's characteristics into a SingleCameraInfo; the optical zoom factor is only
     * set later, once all cameras and the main camera are known.
     */
    private SingleCameraInfo createCameraInfoByID(String cameraID, CameraCharacteristics characteristics) {
            // Full sized size of the camera sensor
            Size sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE) ;
            Size[] outputFormats = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(ImageFormat.YUV_420_888) ;
            // Get the largest possible output size
            Size maxRefPicSize = new Size(1,1);
            // Keeps the output size with the largest pixel area; starting from 1x1 lets any real
            // size win, and on equal areas the first one found stays.
            for(Size size: outputFormats) {
                if(maxRefPicSize.getHeight()*maxRefPicSize.getWidth() < size.getHeight()*size.getWidth()) {
                    maxRefPicSize = size ;
                }
            }
            Float availableMaxDigitalZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ;
            // A missing or below-1.0 maximum digital zoom becomes 1.0, so every camera allows at
            // least no digital zoom.
            float maxDigitalZoom = ((availableMaxDigitalZoom == null) || (availableMaxDigitalZoom < 1.0f)) ? 1.0f : availableMaxDigitalZoom ;
            boolean hasFlash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) ;
            boolean hasOIS = false ;
            // OIS counts only when the ON mode is listed; a null list leaves it false.
            int[] stabilizationModes = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
            if (stabilizationModes != null) {
                for (int mode : stabilizationModes) {
                    if (mode == CameraCharacteristics.LENS_OPTICAL_STABILIZATION_MODE_ON) {
                        hasOIS = true;
                        break;
                    }
                }
            }
            // Variables for focus calculation
            Float tmpMinFocus = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) ;
            Float tmpHyperFocal = characteristics.get(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE) ;
            float minFocusPos = 0.0f ;
            float hyperfocalDistance = 0.0f ;
            // Both distances are taken only when both are reported, otherwise both stay 0.0.
            if ((tmpMinFocus != null) && (tmpHyperFocal != null) ) {
                minFocusPos = tmpMinFocus ;
                hyperfocalDistance = tmpHyperFocal ;
            }
            boolean supportsMacroFocus = false ;
            boolean supportsAutoFocus = false ;
            boolean supportsOFF = false ;
            // Each listed autofocus mode sets its own flag; modes other than macro, auto and off
            // are ignored.
            for (int modus: characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)) {
                switch (modus) {
                    case CameraMetadata.CONTROL_AF_MODE_MACRO:
                        supportsMacroFocus = true ;
                        break;
                    case CameraMetadata.CONTROL_AF_MODE_AUTO:
                        supportsAutoFocus = true ;
                        break;
                    case CameraMetadata.CONTROL_AF_MODE_OFF:
                        supportsOFF = true;
                        break ;
                }
            }
            // Optical zoom and physical camera size
            float[] focalLengthList = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS) ;
            List<Float> focalLengthListF = new ArrayList<>() ;
            for (float f : focalLengthList) {
                focalLengthListF.add(f) ;
            }
            // The optical zoom factor starts at the default value.
            // The correct value will be calculated later in sortCameraListByOpticalZoom()
            return new SingleCameraInfo(
                    cameraID,
                    DEFAULT_ZOOM_FACTOR,
                    maxDigitalZoom,
                    hasFlash,
                    maxRefPicSize,
                    minFocusPos,
                    hyperfocalDistance,supportsMacroFocus, supportsAutoFocus, minFocusPos != 0.0f,
                    focalLengthListF,
                    sensorSize,
                    hasOIS
            ) ;
    }


    /**
     * Gives each camera an optical zoom factor equal to the main camera's diagonal field of view
     * divided by its own, using the first listed focal length and physical sensor size. Per axis
     * the angle is 2*atan(size/(2*focal)) in radians. Example: a 6.4x4.8 mm sensor at 4.8 mm gives
     * 1.1760 and 0.9273, diagonal 1.4976; the same sensor at 14.4 mm gives 0.4375 and 0.3303,
     * diagonal 0.5482, so its factor is 1.4976/0.5482 = 2.73, while the main camera itself gets
     * 1.0. mainCameraID must already be set; a null ID makes getCameraCharacteristics throw to the
     * caller.
     */
    private void sortCameraListByOpticalZoom(CameraManager cameraManager) throws CameraAccessException {
        // Get the camera info relative to base magnification camera
        CameraCharacteristics baseCharacteristics = cameraManager.getCameraCharacteristics(mainCameraID);
        float baseFocalLength = baseCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0];
        SizeF baseSensorPhysicalSize = baseCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        Rect baseSensorActiveArraySize = baseCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        Size baseSensorPixelArraySize = baseCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);

        // Physical sensor size is given in millimeters
        float baseLensWidth = baseSensorPhysicalSize.getWidth();
        float baseLensHeight = baseSensorPhysicalSize.getHeight();
        float baseFOVx = (float) (2 * Math.atan(baseLensWidth / (2 * baseFocalLength)));
        float baseFOVy = (float) (2 * Math.atan(baseLensHeight / (2 * baseFocalLength)));
        double baseFOVDiagonal = Math.sqrt(Math.pow(baseFOVx, 2) + Math.pow(baseFOVy, 2));
        boolean baseFovDiagonalSet = false;

        for (int ii = 0; ii < cameraList.size(); ii++) {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraList.get(ii).ID);
            float focalLength = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0];
            SizeF sensorPhysicalSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
            Rect sensirActiveArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            Size sensorPixelArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);

            float lensWidth = sensorPhysicalSize.getWidth();
            float lensHeight = sensorPhysicalSize.getHeight();
            float FOVx = (float) (2 * Math.atan(lensWidth / (2 * focalLength)));
            float FOVy = (float) (2 * Math.atan(lensHeight / (2 * focalLength)));
            double FOVDiagonal = Math.sqrt(Math.pow(FOVx, 2) + Math.pow(FOVy, 2));

            // Perform Calc
            double opticalZoomFactor = baseFOVDiagonal / FOVDiagonal;
            // Record it
            cameraList.get(ii).updateOpticalZoom((float) opticalZoomFactor);
            // Restart the pass once after the main camera was reached
            if (cameraList.get(ii).ID.equals(mainCameraID) && !baseFovDiagonalSet) {
                baseFovDiagonalSet = true;
                ii = -1;
            }
        }
        // Remove duplicate cameras
        cameraList = filterIdenticalCameras(cameraList);
        // Sort the camera list
        cameraList.sort(new CamComparator());
        opticalZoomPointsList.clear();
        for (int ii = 0 ; ii < cameraList.size() ; ii++) {
            opticalZoomPointsList.add(cameraList.get(ii).opticalZoomFactor) ;
        }
    }

    /**
     * Collects every pair of cameras whose factors differ by less than 0.05, for example 1.00 and
     * 1.03, against the list before anything is removed. For each pair the first camera is removed
     * unless it is the main camera; if it is, the second is removed unless it is also the main
     * one. Example: order ["0","2"] with main "0" removes "2"; order ["2","0"] also removes "2".
     * The passed list is changed in place and returned.
     */
    List<SingleCameraInfo> filterIdenticalCameras(List<SingleCameraInfo> currentCameraList) {
        List<SingleCameraInfo[]> problemList = new ArrayList<>() ;
        for (int ii = 0 ; ii < currentCameraList.size() ; ii++) {
            SingleCameraInfo camera1 = currentCameraList.get(ii);
            for (int jj = ii+1 ; jj < currentCameraList.size() ; jj++) {
                SingleCameraInfo camera2 = currentCameraList.get(jj);
                if (Math.abs(camera1.getOpticalZoomFactor()-camera2.getOpticalZoomFactor()) < 0.05) {
                    // Those cameras are basically the same
                    problemList.add(new SingleCameraInfo[]{camera1,camera2});
                }
            }
        }
        // Resolve the problems
        for (SingleCameraInfo[] cams: problemList) {
            SingleCameraInfo cam1 = cams[0];
            SingleCameraInfo cam2 = cams[1];
            // cam1 is not the main cam
            if (!Objects.equals(cam1.ID, mainCameraID)) {
                currentCameraList.remove(cam1) ;
                continue;
            }
            if (!Objects.equals(cam2.ID, mainCameraID)) {
                currentCameraList.remove(cam2) ;
            }
        }
        return currentCameraList ;
    }

    /**
     * Walks every camera CameraX reports, sorts back-facing colour cameras into logical
     * multi-cameras and single cameras, picks one list, then derives the main camera, zoom factors
     * and zoom range. Any exception while reading one camera is logged and only that camera is
     * skipped.
     */
    void constructCameraInfo(CameraManager cameraManager, CameraProvider cameraProvider, CameraOptions options) throws CameraAccessException {
        cameraList = new ArrayList<>() ;
        List<SingleCameraInfo> singleCameras = new ArrayList<>() ;
        List<SingleCameraInfo> logicalCameras = new ArrayList<>() ;
        // Add Cam 0 as fallback.
        List<SingleCameraInfo> sicherheitsListe = new ArrayList<>() ;
        // Check if logical is better than single
        List<CameraInfo> allCameraInfos = cameraProvider.getAvailableCameraInfos();
        List<String> physicalCamIds = new ArrayList<>() ;
        for (CameraInfo cameraInfo: allCameraInfos) {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(Camera2CameraInfo.from(cameraInfo).getCameraId()) ;

            // This runs before the facing check, so camera "0" reaches the fallback list even when
            // it is front-facing or monochrome.
            if (Camera2CameraInfo.from(cameraInfo).getCameraId().equals("0")) {
                // Add this as savety list
                sicherheitsListe.add(createCameraInfoByID("0", characteristics));
            }
            try {
                // A missing LENS_FACING value throws during unboxing and lands in the catch below,
                // skipping the camera.
                if (characteristics.get(CameraCharacteristics.LENS_FACING) != CameraMetadata.LENS_FACING_BACK) {
                    continue;
                }
                boolean maybeMono = false;
                boolean isLogicalCamera = false;

                // Check capabilities
                int[] capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                Integer sensorArrangement = characteristics.get(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT);
                // The MONO and NIR colour filter values exist only from API 29, hence the version
                // check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                        sensorArrangement != null &&
                        (sensorArrangement == CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_MONO ||
                                sensorArrangement == CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_NIR)) {
                    maybeMono = true;
                }
                // The loop stops at a monochrome capability since the camera is skipped anyway, so
                // a later logical capability is not looked at.
                for (int capability : capabilities) {
                    if (capability == CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MONOCHROME) {
                        maybeMono = true;
                        break;
                    }
                    if (capability == CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA) {
                        isLogicalCamera = true;
                    }
                }
                if (maybeMono) {
                    // Monochrome cameras are skipped
                    continue;
                }

                // getPhysicalCameraIds needs API 28; below it a logical camera is treated as a
                // single camera.
                if (isLogicalCamera && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    logicalCameras.add(createCameraInfoByID(Camera2CameraInfo.from(cameraInfo).getCameraId(), characteristics));
                    physicalCamIds.addAll(characteristics.getPhysicalCameraIds());
                } else {
                    singleCameras.add(createCameraInfoByID(Camera2CameraInfo.from(cameraInfo).getCameraId(), characteristics));
                }
            } catch (AssertionError | Exception e){
                // Error
                e.printStackTrace() ;
                Log.w(TAG, "Accessing certain Camera Characteristic was denied");
            }
        }
        // Log device names
        Log.d(TAG, "Device Code Name: " + Build.DEVICE);
        Log.d(TAG, "Device Brand Name: " + Build.MODEL);
        // True when the single cameras cover every physical ID of every logical camera, and also
        // when there are no logical cameras. Choice order: onlyUseCam0 uses the fallback list;
        // logical cameras whose physical members are not all available singly are used alone;
        // otherwise logical cameras come first, followed by the single cameras that are not their
        // members; with no logical cameras only single cameras are used.
        boolean allPhysCamerasIncluded = singleCameras.stream().map(ii -> ii.ID).collect(Collectors.toSet()).containsAll(physicalCamIds) ;
        // Prioritize => Options => Logical with all physical => Single => Fallback
        if (options.onlyUseCam0) {
            cameraList = sicherheitsListe ;
        } else  if (!logicalCameras.isEmpty() && !allPhysCamerasIncluded) {
            // Fall back case, at least according to specification logical is better
            cameraList = logicalCameras;
        } else if (!logicalCameras.isEmpty()) {
            // If logical is not absurd, fore it as it is mostly better than Single.
            cameraList = new ArrayList<>(logicalCameras) ;
            // Remove all single cams present in logical cam sensor set
            Set<String> physicalCamIdSet = new HashSet<>(physicalCamIds) ;
            // Example: logical "0" with physical {"2","3"} and singles "2", "3", "4" gives the
            // list ["0","4"], so each sensor appears once.
            Iterator<SingleCameraInfo> iterator = singleCameras.iterator() ;
            while (iterator.hasNext()) {
                SingleCameraInfo available = iterator.next();
                if (physicalCamIdSet.contains(available.ID)) {
                    iterator.remove();
                }
            }
            cameraList.addAll(singleCameras) ;
        } else {
            // Worst case, Single camera only
            cameraList = singleCameras;
        }
        // If no cameras are found or accessible in a fancy way, fall back
        if (!cameraList.stream().map(cam -> cam.ID).collect(Collectors.toSet()).contains("0")) {
            // The main camera has to be found
            Log.w(TAG, "Using fallback camera List");
            // Any list without camera "0" is replaced by the fallback list, which is itself empty
            // when no camera "0" was reported.
            cameraList = sicherheitsListe;
        }

        // Determine the main camera
        // Post processing for best camera usage
        try {
            // Order matters: the sort measures zoom against mainCameraID and the range needs the
            // sorted list. A failure in any step is logged and the later steps are not run.
            determineMainCamera();
            sortCameraListByOpticalZoom(cameraManager);
            constructZoomRange();
        } catch  (AssertionError | Exception e) {
            Log.e(TAG, "Constructing camera information failed");
        }
    }

    /**
     * Prefers the largest-sensor camera when it also has OIS, otherwise the first OIS camera in
     * list order, otherwise the largest sensor. Example: A with 12 MP and OIS and B with 48 MP
     * without OIS gives A; with OIS on neither, B.
     */
    private void determineMainCamera() {
        // Get cameras with best mega pixel values
        String cameraIDMEGA = determineMainCameraByMegaPixels() ;
        // Get cameras with OIS
        List<String> cameraIDsOIS = determineMainCameraByStabilizationMode() ;
        // If they match take it, if not, prio OIS over normal
        if (cameraIDsOIS.contains(cameraIDMEGA)) {
            mainCameraID = cameraIDMEGA ;
        } else if (!cameraIDsOIS.isEmpty()) {
            mainCameraID = cameraIDsOIS.get(0) ;
        } else {
            mainCameraID = cameraIDMEGA ;
        }
        Log.d(TAG, "Chosen main camera id: " + mainCameraID);
    }

    /**
     * Compares full pixel array area with a strict greater-than, so among equal sizes the earlier
     * camera wins; returns null for an empty list.
     */
    private String determineMainCameraByMegaPixels() {
        Size bestSensor = new Size(1,1) ;
        String chosenID = null ;
        for (int ii = 0 ; ii < cameraList.size() ; ii++) {
            if ((cameraList.get(ii).sensorSize.getWidth()*cameraList.get(ii).sensorSize.getHeight()) > (bestSensor.getHeight()*bestSensor.getWidth())) {
                bestSensor = cameraList.get(ii).sensorSize ;
                chosenID = cameraList.get(ii).ID  ;
            }
        }
        return chosenID ;
    }

    /**
     * Keeps cameraList order, which decides the OIS fallback pick in determineMainCamera.
     */
    private List<String> determineMainCameraByStabilizationMode() {
        List<String> cameraIDs = new ArrayList<>() ;
        for (int ii = 0 ; ii < cameraList.size() ; ii++) {
            if (cameraList.get(ii).hasOIS) {
                cameraIDs.add(cameraList.get(ii).ID) ;
            }
        }
        return cameraIDs ;
    }

    /**
     * Get the camera ID and the zoom value of a specific camera
     * @param opticalZoomToChieve The zoom value that we want to get an image with
     * @return The camera ID and the zoom value that needs to be set to achieve the given value
     */
    Pair<String, Float> mapGlobalZoomToSpecificCamera(float opticalZoomToChieve) {
        // Clip to allowed zoom
        opticalZoomToChieve = wholeZoomRange.clamp(opticalZoomToChieve) ;
        // Go through list of cameras in descending order
        for (int ii = cameraList.size()-1 ; ii >= 0 ; ii--) {
            // Walking down from the highest factor, the first camera whose factor does not exceed
            // the clamped target is used, and the rest of the zoom becomes digital zoom
            // target/factor. Example: factors 0.5, 1.0 and 2.7 with target 2.0 give the 1.0 camera
            // and digital zoom 2.0; target 0.3 is clamped to 0.5 and gives the 0.5 camera and 1.0.
            // Needs wholeZoomRange to be set.
            SingleCameraInfo currentCam = cameraList.get(ii) ;
            if (currentCam.opticalZoomFactor <= opticalZoomToChieve) {
                return new Pair<>(currentCam.ID, opticalZoomToChieve/currentCam.opticalZoomFactor) ;
            }
        }
        // This should never happen, as the opticalZoomToChieve value was clamped by wholeZoomRange
        return new Pair<>(cameraList.get(0).ID, opticalZoomToChieve/cameraList.get(0).opticalZoomFactor) ;
    }


    /**
     * Scans the whole list without stopping, so with repeated IDs the last match is returned; null
     * when no camera has the ID.
     */
    SingleCameraInfo getCameraInfoByID(String cameraID) {
        SingleCameraInfo res = null;
        for (int ii = 0 ; ii < cameraList.size() ; ii++) {
            if (cameraList.get(ii).ID.equals(cameraID)) {
                res = cameraList.get(ii) ;
            }
        }
        return res ;
    }

    /**
     * Smaller values first
     */
    static class CamComparator implements Comparator<SingleCameraInfo> {
        @Override
        public int compare(SingleCameraInfo cam1, SingleCameraInfo cam2) {
            // Ascending by optical factor; List.sort is stable, so cameras with equal factors keep
            // their earlier order.
            return Double.compare(cam1.opticalZoomFactor , cam2.opticalZoomFactor) ;
        }
    }

}
