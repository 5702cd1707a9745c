/*
 * Bridges a JavaScript "takePicture" call to the MainActivity screen and returns the picture path
 * to JavaScript. execute copies the options from the first argument into Intent extras through
 * decodeArgs and starts the activity for a result. onActivityResult then sends the "path" extra
 * back through the callback context saved by execute. The field `request` ties the launch to the
 * result, so the two methods must agree on it. The actions "onPause", "onResume" and "initialize"
 * do nothing and return true, and any other action returns false, which Cordova reports as an
 * unknown action.
 */
package draratro.secsy.plugin_draratro

import android.app.Activity
import android.content.Intent
import android.util.Log

import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaInterface
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.CordovaWebView
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONObject

class DraraTro : CordovaPlugin() {

    /**
     * Request code used both to launch MainActivity and to check the returned result; a result
     * carrying any other code is reported as an error.
     */
    private val request = 13
    /**
     * Holds the callback of the latest takePicture call; a second call before the first result
     * replaces it, so only the newest caller receives a reply.
     */
    var callbackContext: CallbackContext? = null
    private val TAG = "AndroidCameraAPi"
    private var startIntent: Intent? = null


    override fun initialize(cordova: CordovaInterface?, webView: CordovaWebView?) {
        super.initialize(cordova, webView)
    }

    override fun pluginInitialize() {
        super.pluginInitialize()
    }

    override fun execute(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {

        Log.e(TAG, "executing Order 66")
        Log.e(TAG,"Using v1.2.34")
        Log.e(TAG,action)
        if (action == "takePicture") {
            // Saved before launching because the result arrives later, in onActivityResult, not
            // within this call.
            this.callbackContext = callbackContext
            Log.e(TAG, "takePicture")
            Log.e(TAG,args.toString(1))
            var intent = Intent(cordova.activity, MainActivity::class.java)
            intent = decodeArgs(args, intent)
            // Makes Cordova route the activity result to this plugin's onActivityResult, so it
            // must be registered before the activity starts.
            cordova.setActivityResultCallback(this)
                cordova.activity.startActivityForResult(intent, this.request)
            return true
        }
        else if(action == "onPause"){
           return true
        }
        else if(action == "onResume"){
            return true
        }
        else if(action == "initialize"){
            return true
        }
        return false
    }
    private fun startActivity() {
        Log.e(TAG, this.callbackContext?.isFinished.toString())
        cordova.activity
        cordova.setActivityResultCallback(this)
        cordova.activity.startActivityForResult(startIntent, this.request)
    }
    /**
     * Expects args[0] to be a JSON object, or a string holding one, with every listed key;
     * getBoolean, getString and getInt throw JSONException on a missing or mistyped key, and that
     * exception leaves execute.
     */
    private fun decodeArgs(args: JSONArray, intent: Intent): Intent {
        val obj = JSONObject(args.get(0).toString())
        intent.putExtra("expertMode", obj.getBoolean("expertMode"))
        intent.putExtra("usePopover", obj.getBoolean("usePopover"))
        intent.putExtra("text", obj.getString("text"))
        intent.putExtra("imagePath", obj.getString("imagePath"))
        intent.putExtra("shortInfo", obj.getString("shortInfo"))
        intent.putExtra("step", obj.getInt("step"))
        val array = obj.getJSONArray("availableSizes")
        // For example, [640, 480] becomes IntArray [640, 480]; an empty array sets no extra, so
        // the receiver finds "availableSizes" absent rather than empty.
        if (array.length() > 0) {
            val arg = IntArray(array.length())
            for (i in 0 until array.length()) {
                arg[i] = array.getInt(i)
            }
            intent.putExtra("availableSizes", arg)
        }
        intent.putExtra("Pictogrampath", obj.getString("Pictogrampath"))
        intent.putExtra("startAFlocked", obj.getBoolean("startAFlocked"))
        intent.putExtra("maxSteps", obj.getInt("maxSteps"))
        return intent
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.e(TAG, "sending Result")
        Log.e(TAG,this.callbackContext?.isFinished.toString())
        val result: PluginResult
        // Both conditions are needed, so a cancelled or otherwise failed activity yields a plain
        // ERROR result with no message.
        if (resultCode == Activity.RESULT_OK && requestCode == this.request) {
            val arg = JSONArray()
            // The "path" string extra becomes the only element of the array passed to the success
            // callback.
            arg.put(data?.getStringExtra("path"))
            result = PluginResult(PluginResult.Status.OK, arg)
        } else {
            result = PluginResult(PluginResult.Status.ERROR)
        }
        Log.e(TAG,result.toString())
        // Closes the JavaScript callback after this single result.
        result.keepCallback = false
        Log.e(TAG,result.status.toString())
        this.callbackContext?.sendPluginResult(result)
    }
}
