/*
 * Camera capture callback for a picture capture: onCaptureCompleted ignores the call when any
 * argument is null and otherwise simply calls the base implementation.
 */
package draratro.secsy.plugin_draratro

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult

class TakePictureCaptureListener : CameraCaptureSession.CaptureCallback() {
    override fun onCaptureCompleted(session: CameraCaptureSession?, request: CaptureRequest?, result: TotalCaptureResult?) {
        if (session == null || request == null || result == null ) {
            return
        }
        super.onCaptureCompleted(session, request, result)
    }
}
