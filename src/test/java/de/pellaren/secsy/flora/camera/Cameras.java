/*
 * Builds camera2 characteristics for a fake back camera from its focal length, sensor width, pixel
 * count and stabilization flag, with every other value fixed. It registers the camera under an id
 * with Robolectric's shadow CameraManager, so code under test finds it through the system camera
 * service. Tests add cameras before the builder reads them and call forget afterwards.
 */
package de.pellaren.secsy.flora.camera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.util.Size;
import android.util.SizeF;

import androidx.camera.lifecycle.ProcessCameraProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/** Registers back cameras with ShadowCameraManager, which stands in for the device's cameras. */
public class Cameras {
    /** CameraX keeps the cameras it found for the process; the next test registers its own. */
    public static void forget() throws Exception {
        // get() waits for the shutdown future, so the next test does not start while the provider
        // is still shutting down.
        ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get().shutdownAsync().get();
    }

    /**
     * @param focalLength  in mm; with the sensor's physical size it gives the field of view
     * @param sensorWidth  physical width in mm (the height is three quarters of it)
     * @param megaPixels   pixel array size in millions, 4:3
     */
    public static void add(String id, float focalLength, float sensorWidth, int megaPixels, boolean ois) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics c = shadowOf(characteristics);
        // Solves w * (3w / 4) = megaPixels million for w: 12 gives sqrt(16,000,000) = 4000 and
        // height 3000; 8 gives 3265 and, truncated, 2448. The product is int arithmetic, so it
        // stays in range only for megaPixels up to 536.
        int width = (int) Math.sqrt(megaPixels * 1_000_000 * 4 / 3.0);
        Size pixels = new Size(width, width * 3 / 4);
        c.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        c.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        c.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        // Every camera offers the same three 4:3 sizes, 1920x1440, 640x480 and 320x240, in each of
        // three output formats.
        c.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, new Size(1920, 1440)).addOutputSize(0x22, new Size(1920, 1440))
                .addOutputSize(0x23, new Size(1920, 1440)).addOutputSize(0x21, new Size(640, 480))
                .addOutputSize(0x22, new Size(640, 480)).addOutputSize(0x23, new Size(640, 480))
                .addOutputSize(0x21, new Size(320, 240)).addOutputSize(0x22, new Size(320, 240))
                .addOutputSize(0x23, new Size(320, 240)).build());
        c.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[]{CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        c.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, pixels);
        // The active array covers the whole pixel array, with no cropped border.
        c.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, pixels.getWidth(), pixels.getHeight()));
        c.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(sensorWidth, sensorWidth * 3 / 4));
        // Only one focal length is listed, so each fake camera has a fixed lens.
        c.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{focalLength});
        c.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        c.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        c.set(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE, 0.5f);
        c.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{CameraMetadata.CONTROL_AF_MODE_OFF,
                CameraMetadata.CONTROL_AF_MODE_AUTO, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        // This 4x limit is where CameraBuilderTest expects mapped zoom ratios to be clamped.
        c.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        // OFF is always listed and ON only when ois is true, so stabilization shows as the
        // presence of the ON mode.
        c.set(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION, ois
                ? new int[]{CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_OFF, CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_ON}
                : new int[]{CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_OFF});
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera(id, characteristics);
    }
}
