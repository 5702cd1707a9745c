package de.pellaren.daisy.flora;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app's launcher activity under Robolectric and plays the web page's part
 * of cordova.exec for the calls in the system property "calls", a JSON array of
 * [service, action, args]. Every PluginResult that comes back is printed. The default test run
 * leaves this class out; the tests use its helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLaunch {

    /** A CallbackContext that keeps what the plugin sends, as the page's callbacks would get it. */
    public static class Results extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<>();
        private final String label;

        public Results(String label, CordovaWebView webView) {
            super(label, webView);
            this.label = label;
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
            System.out.println(label + " -> " + PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage());
        }

        public PluginResult last() {
            return results.get(results.size() - 1);
        }
    }

    public static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    public static CordovaWebView webView(CordovaActivity activity) throws ReflectiveOperationException {
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        return (CordovaWebView) appView.get(activity);
    }

    public static CordovaPlugin plugin(CordovaActivity activity, String service) throws ReflectiveOperationException {
        PluginManager pluginManager = webView(activity).getPluginManager();
        return pluginManager.getPlugin(service);
    }

    /**
     * Runs one call as cordova.exec does, answering an unknown service and a thrown exception as
     * PluginManager.exec does, then lets the main looper run what it posted.
     */
    public static Results exec(CordovaActivity activity, String service, String action, JSONArray args) throws Exception {
        Results callback = new Results(service + "." + action, webView(activity));
        CordovaPlugin plugin = plugin(activity, service);
        if (plugin == null) {
            callback.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION));
        } else {
            try {
                boolean handled = plugin.execute(action, args, callback);
                if (!handled) {
                    System.out.println(service + "." + action + ": execute returned false");
                }
            } catch (JSONException e) {
                callback.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
            } catch (Exception e) {
                callback.error(e.getMessage());
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return callback;
    }

    @Test
    public void run() throws Exception {
        MainActivity activity = launch(null);
        JSONArray calls = new JSONArray(System.getProperty("calls", "[]"));
        for (int i = 0; i < calls.length(); i++) {
            JSONArray call = calls.getJSONArray(i);
            exec(activity, call.getString(0), call.getString(1), call.optJSONArray(2) == null ? new JSONArray() : call.getJSONArray(2));
        }
    }
}
