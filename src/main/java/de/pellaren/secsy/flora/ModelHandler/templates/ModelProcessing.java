/*
 * Contract for a model's processing steps: fill an input array from a camera ImageProxy, turn a
 * raw prediction map into a JSONObject, report the expected input Size, accept label and ID lists,
 * and answer JSON commands.
 */
package de.pellaren.secsy.flora.ModelHandler.templates;

import android.util.Size;

import androidx.camera.core.ImageProxy;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ModelProcessing {

    boolean preprocessImage(Object[] input, ImageProxy imageProxy);

    JSONObject postProcess(Map<Integer, Object> rawPrediction, double triggerMilliseconds);

    JSONObject modelSpecificCommand(JSONArray commandTree);

    Size getImageInputSize();

    void setLabelAndIDs(List<String> labelList, List<String> IDList);
}
