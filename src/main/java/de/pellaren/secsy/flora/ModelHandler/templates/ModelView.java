/*
 * Abstract Android View that shows model results: subclasses update from detection JSON, reset
 * their display, and report or change whether they are hidden.
 */
package de.pellaren.secsy.flora.ModelHandler.templates;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

public abstract class ModelView extends View {

    public ModelView(Context context) {
            super(context);
    }


    protected abstract boolean update(JSONObject jsonDetections);
    protected abstract void reset();
    protected abstract boolean isHidden() ;
    protected abstract boolean setHidden(boolean hide);

}
