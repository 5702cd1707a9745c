/*
 * Checks, under Robolectric, which fake back camera CameraBuilder picks as main, which cameras it
 * keeps as optical zoom points, and how it maps a global zoom value to a camera id and that
 * camera's own ratio. Each test registers cameras with Cameras.add before build() makes the
 * builder read them. forgetCameras shuts the CameraX provider down after every test so that the
 * next test sees only its own cameras.
 */
package de.pellaren.secsy.flora.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.hardware.camera2.CameraManager;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.util.Pair;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraBuilderTest {

    /**
     * Must run after the cameras are added, since constructCameraInfo reads them here; get()
     * blocks until the CameraX provider is ready.
     */
    private static CameraBuilder build() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CameraBuilder builder = new CameraBuilder();
        builder.constructCameraInfo((CameraManager) context.getSystemService(Context.CAMERA_SERVICE),
                ProcessCameraProvider.getInstance(context).get(), new CameraOptions());
        return builder;
    }

    /** Main 12 MP with OIS, wide 48 MP without, tele 8 MP with OIS. */
    private static CameraBuilder buildWideMainTele() throws Exception {
        // All share a 6.4 mm sensor, so field of view differs only by focal length: 2.2 mm is
        // widest and 8.6 mm narrowest; 12 MP gives a 4000x3000 pixel array and 48 MP gives
        // 8000x6000.
        Cameras.add("0", 4.3f, 6.4f, 12, true);
        Cameras.add("1", 2.2f, 6.4f, 48, false);
        Cameras.add("2", 8.6f, 6.4f, 8, true);
        return build();
    }

    @After
    public void forgetCameras() throws Exception {
        Cameras.forget();
    }

    @Test
    public void stabilizedCameraIsMainOverTheLargestSensor() throws Exception {
        CameraBuilder builder = buildWideMainTele();

        // Camera "1" has the largest pixel array but no OIS, so the stabilized "0" is expected as
        // main, with zoom factor 1.
        assertEquals("0", builder.getMainCamera());
        // Sorted by optical zoom relative to the main camera: wide, main, tele.
        assertEquals(3, builder.opticalZoomPointsList.size());
        assertEquals(1.0f, builder.getCameraInfoByID("0").opticalZoomFactor, 1e-6);
        assertEquals(builder.getCameraInfoByID("1").opticalZoomFactor, builder.opticalZoomPointsList.get(0), 0);
        assertEquals(builder.getCameraInfoByID("2").opticalZoomFactor, builder.opticalZoomPointsList.get(2), 0);
    }

    @Test
    public void largestSensorWinsWhenItIsStabilized() throws Exception {
        Cameras.add("0", 4.3f, 6.4f, 12, true);
        Cameras.add("1", 2.2f, 6.4f, 48, true);
        assertEquals("1", build().getMainCamera());
    }

    @Test
    public void nearDuplicateOfTheMainCameraIsDropped() throws Exception {
        // Camera "3" has nearly the main camera's focal length on the same sensor, so its field of
        // view almost matches; only the main zoom point should remain, and "3" gets no info.
        Cameras.add("0", 4.3f, 6.4f, 12, true);
        Cameras.add("3", 4.4f, 6.4f, 8, false);
        CameraBuilder builder = build();

        assertEquals(Arrays.asList(1.0f), builder.opticalZoomPointsList);
        assertNull(builder.getCameraInfoByID("3"));
    }

    @Test
    public void globalZoomMapsToTheRightCameraAndItsOwnRatio() throws Exception {
        CameraBuilder builder = buildWideMainTele();
        float wide = builder.getCameraInfoByID("1").opticalZoomFactor;
        float tele = builder.getCameraInfoByID("2").opticalZoomFactor;

        // Each expected ratio is the global zoom divided by the chosen camera's own factor: 0.8
        // falls to the wide camera, 1.5 stays on the main camera, whose factor is 1, and 2.5 goes
        // to tele.
        assertZoom("1", 0.8f / wide, builder.mapGlobalZoomToSpecificCamera(0.8f));
        assertZoom("0", 1.5f, builder.mapGlobalZoomToSpecificCamera(1.5f));
        assertZoom("2", 2.5f / tele, builder.mapGlobalZoomToSpecificCamera(2.5f));
        // Beyond the tele camera's digital zoom (4) the value is clamped.
        assertZoom("2", 4f, builder.mapGlobalZoomToSpecificCamera(100f));
    }

    private static void assertZoom(String camera, float ratio, Pair<String, Float> mapped) {
        assertEquals(camera, mapped.first);
        assertEquals(ratio, mapped.second, 1e-4);
    }
}
