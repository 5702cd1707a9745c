/*
 * Decides whether camera vendor extensions count as broken on this device: true if the build brand
 * matches one of four fixed names, otherwise true if any line of the CPU info text names one
 * vendor, else false.
 */
package de.pellaren.secsy.flora.camera;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class CameraUtils {
   final static String TAG = "CameraUtils";

   static boolean isVendorExtensionBroken() {
      // The first two names are matched case-sensitively, the last two after lowercasing the
      // brand.
      if (Build.BRAND.contains("ZTE")
            || Build.BRAND.contains("realme")
            || Build.BRAND.toLowerCase().contains("blackview")
            || Build.BRAND.toLowerCase().contains("doro")) {
         return true;
      }

      // Devices with a Unisoc CPU are treated as broken as well
      Process process = null;
      try {
         process = Runtime.getRuntime().exec("cat /proc/cpuinfo");
         BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
         for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            if (line.toLowerCase().contains("unisoc")) {
               return true;
            }
         }
      } catch (Exception e) {
         // If starting or reading the process fails, the result falls back to false.
         Log.e(TAG, "Could not get CPU Vendor");
      } finally {
         // Destroying the process also closes its streams.
         if (process != null) {
            process.destroy();
         }
      }

      return false;
   }
}
