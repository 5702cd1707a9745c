package de.pellaren.daisy.flora;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's launcher, as in Cordova's template: it loads the start page that config.xml names,
 * and Cordova starts the plugins around it.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
