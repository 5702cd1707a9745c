/*
 * Camera capture callback that adds no work of its own: onCaptureCompleted returns early if any
 * argument is null and otherwise calls the base implementation.
 */
package draratro.secsy.plugin_draratro

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult

class MainActivityCaptureCallbackListener : CameraCaptureSession.CaptureCallback() {
    override fun onCaptureCompleted(session: CameraCaptureSession?, request: CaptureRequest?, result: TotalCaptureResult?) {
        if (session == null || request == null || result == null ) {
            return
        }
        super.onCaptureCompleted(session, request, result)
    }
}
