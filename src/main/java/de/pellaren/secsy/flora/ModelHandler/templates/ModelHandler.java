/*
 * Abstract Fragment contract for a model handler: subclasses save and restore their state through
 * a Bundle, switch inference and platform-info visibility on or off with a boolean result, take
 * preprocessing and inference delays, and answer model-specific commands given as a JSON array
 * with a JSONObject.
 */
package de.pellaren.secsy.flora.ModelHandler.templates;

import android.app.Fragment;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ModelHandler extends Fragment {
    // General State Management
    protected abstract Bundle getState() ;
    protected abstract boolean setState(Bundle state);

    // Inference Settings
    protected abstract boolean setInferenceRunning(boolean inferenceIsRunning);
    protected abstract boolean setPlatformInfoHidden(boolean hidePlatformInfo);

    protected abstract boolean isPlatformInfoHidden() ;

    protected abstract void setDelays(double preProcessDelay, double inferenceDelay) ;
    // Specific Settings
    protected abstract JSONObject modelSpecificCommand(JSONArray commandTree) ;

}
