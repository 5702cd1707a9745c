/*
 * Drives SharedSecretsPlugin through AppLaunch.exec, the way the page's cordova.exec would. A
 * value set under a key is read back, a removed key reads as an error, and calls with too few
 * arguments or an unknown action are refused with a message and a false return from execute.
 */
package de.pellaren.daisy.flora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharedSecretsPluginTest {
    private CordovaActivity activity;

    @Before
    public void launch() {
        activity = AppLaunch.launch(null);
    }

    /**
     * The varargs become the JSON argument array, so exec("get", "user") sends ["user"].
     */
    private AppLaunch.Results exec(String action, Object... args) throws Exception {
        return AppLaunch.exec(activity, "SharedSecretsPlugin", action, new JSONArray(args));
    }

    @Test
    public void setThenGetReturnsTheValue() throws Exception {
        // Each step checks the status of its own answer, so a failed set cannot pass as a later
        // successful get.
        assertEquals(PluginResult.Status.OK.ordinal(), exec("set", "user", "s3cret").last().getStatus());
        PluginResult got = exec("get", "user").last();
        assertEquals(PluginResult.Status.OK.ordinal(), got.getStatus());
        assertEquals("s3cret", got.getStrMessage());
    }

    @Test
    public void removeThenGetFindsNothing() throws Exception {
        exec("set", "gone", "value");
        assertEquals(PluginResult.Status.OK.ordinal(), exec("remove", "gone").last().getStatus());
        PluginResult got = exec("get", "gone").last();
        // A missing key gives an error result rather than an empty OK, with the message checked
        // below.
        assertEquals(PluginResult.Status.ERROR.ordinal(), got.getStatus());
        assertEquals("No user credentials found in the Google Account", got.getStrMessage());
    }

    @Test
    public void missingArgumentsAndUnknownCommandsAreRefused() throws Exception {
        JSONArray keyOnly = new JSONArray().put("key");
        // execute is called directly because AppLaunch.exec only prints a false return, while this
        // test must assert it.
        AppLaunch.Results set = new AppLaunch.Results("set", AppLaunch.webView(activity));
        // A key with no value: the plugin sends its error message and also returns false.
        assertFalse(AppLaunch.plugin(activity, "SharedSecretsPlugin").execute("set", keyOnly, set));
        assertEquals("No key/value pair for storing given.", set.last().getStrMessage());

        AppLaunch.Results get = new AppLaunch.Results("get", AppLaunch.webView(activity));
        assertFalse(AppLaunch.plugin(activity, "SharedSecretsPlugin").execute("get", new JSONArray(), get));
        assertEquals("No key for storing given.", get.last().getStrMessage());

        AppLaunch.Results unknown = new AppLaunch.Results("list", AppLaunch.webView(activity));
        assertFalse(AppLaunch.plugin(activity, "SharedSecretsPlugin").execute("list", new JSONArray(), unknown));
        assertEquals("Unrecognized command", unknown.last().getStrMessage());
    }
}
