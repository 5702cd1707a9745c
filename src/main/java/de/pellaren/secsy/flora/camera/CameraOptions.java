/*
 * Holds three device flags that change camera behaviour: JPEG-only output, vendor extensions, and
 * restricting use to camera "0". The constructor fills defaults by matching Build values against
 * fixed device and brand lists, and fromJSONObject then overrides any flag that a JSON object
 * supplies. CameraBuilder.constructCameraInfo reads onlyUseCam0 to pick its fallback camera list.
 */
package de.pellaren.secsy.flora.camera;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The CameraOptions can change the device behavior.
 * Do not pack defunct code into here please.
 */
public class CameraOptions {

    private static final String TAG = "CameraOptions" ;
    public boolean enableVendorExtensions ;
    public boolean forceUseJPEG ;
    public boolean onlyUseCam0 ;

    public CameraOptions() {
        forceUseJPEG = deviceOnlySupportsJPEG() ;
        enableVendorExtensions = !isVendorExtensionBroken() ;
        onlyUseCam0 = deviceCameraInfoIsBroken() ;
    }

    /**
     * Keys that are absent keep the device defaults. A JSONException, such as a key whose value is
     * not a boolean, drops any overrides already applied and returns fresh defaults.
     */
    public static CameraOptions fromJSONObject(@Nullable JSONObject object) {
        CameraOptions options = new CameraOptions() ;
        if (object == null) {
            return options ;
        }
        try {
            if (object.has("forceUseJPEG")) {
                options.forceUseJPEG = object.getBoolean("forceUseJPEG") ;
            }
            if (object.has("enableVendorExtensions")) {
                options.enableVendorExtensions = object.getBoolean("enableVendorExtensions") ;
            }
            if (object.has("onlyUseCam0")) {
                options.onlyUseCam0 = object.getBoolean("onlyUseCam0") ;
            }
        } catch (JSONException e) {
            Log.e(TAG, "Exception while processing camera options");
            // Just return normal options on error
            return new CameraOptions();
        }
        return options;
    }


    private static boolean deviceCameraInfoIsBroken() {
        List<String> brokenCamDevices = Arrays.asList(
                "HWEML",
                "HWCLT",
                "HW-01K",
                "HWVTR",
                "HWVKY",
                "HWEVA",
                "HWVIE",
                "HWLON",
                "HWMHA",
                "HWALP",
                "HWBLA",
                "F2",
                "a52sxq",
                "FP4");
        List<String> brokenCamBrands = Arrays.asList(
                "OUKITEL",
                "DOOGEE"
        );
        // Exact, case-sensitive match on the device code or the brand.
        return brokenCamDevices.contains(Build.DEVICE) || brokenCamBrands.contains(Build.BRAND);
    }

    /**
     * List of devices on which only JPEG output is used
     */
    private static boolean deviceOnlySupportsJPEG() {
        List<String> jpegOnlyDevices = Arrays.asList(
                "BGT_sprout",
                "FP4",
                "duo2");
        // Exact, case-sensitive match on the device code only.
        return jpegOnlyDevices.contains(Build.DEVICE);
    }


    /**
     * Checks in order: exact device code match, case-sensitive brand substrings, case-insensitive
     * brand substrings, then any /proc/cpuinfo line containing the listed vendor string, ignoring
     * case. If the process cannot be started or read, the error is logged and the result is false.
     */
    private static boolean isVendorExtensionBroken() {
        List<String> vendorProblem = Arrays.asList(
                "lake_n",
                "channel"
        );
        if (vendorProblem.contains(Build.DEVICE)) {
            return true ;
        }
        if (Build.BRAND.contains("ZTE") || Build.BRAND.contains("realme")) {
            return true ;
        }
        if (Build.BRAND.toLowerCase().contains("blackview") || Build.BRAND.toLowerCase().contains("doro")) {
            return true ;
        }
        Process process = null;
        try {
            // Reached only when no Build check matched; because the constructor calls this method,
            // each new CameraOptions can start a process, including the second one built on the
            // JSON error path.
            process = Runtime.getRuntime().exec("cat /proc/cpuinfo");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.toLowerCase().contains("unisoc")) {
                    return true ;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not get CPU Vendor");
        } finally {
            // Destroying the process also closes its streams.
            if (process != null) {
                // The finally block also runs after the early return inside the loop, so the
                // process is destroyed on every path that started it.
                process.destroy();
            }
        }
        return false;
    }
}
