/*
 * Feeds camera frames to a TensorFlow Lite model and turns its outputs into the JSON that the view
 * reads. preprocessImage copies the first image plane into a bitmap, crops or pads it to 340x340
 * and fills the input slots with a two-slot feature-vector buffer, the image and the stored count.
 * postProcess may first store the frame's feature vector into that buffer, then builds the top-ten
 * result list. An advanceIdentification command arms one store on the next postProcess, and
 * resetIdentification sets the count back to zero. setLabelAndIDs must run before postProcess,
 * whose label lookups use those lists.
 */
package de.pellaren.secsy.flora.ModelHandler.modelA;

import android.graphics.Bitmap;
import android.util.Size;

import androidx.camera.core.ImageProxy;

import de.pellaren.secsy.flora.DeepCameraPlugin;
import de.pellaren.secsy.flora.ModelHandler.templates.ModelProcessing;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.tensorflow.lite.DataType;
import org.tensorflow.lite.support.image.ImageProcessor;
import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.support.image.ops.ResizeWithCropOrPadOp;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

public class standardModel implements ModelProcessing {
    private ImageProcessor preProcessor;
    private TensorImage tImage = new TensorImage(DataType.FLOAT32);
    private final int featureVectorSize = 1280;
    /**
     * Holds two 1280-float vectors back to back (2560 floats): slot 0 at offset 0 and slot 1 at
     * offset 1280. It goes to the model with every frame.
     */
    private final TensorBuffer featureVector = TensorBuffer.createFixedSize(new int[]{2, this.featureVectorSize}, DataType.FLOAT32);
    /**
     * Set by advanceIdentification and cleared by the next postProcess after it stores one vector,
     * so each command stores at most one.
     */
    private boolean newFeatureVector = false;
    private final Size modelInputSize = new Size(340, 340);
    /**
     * Number of filled slots, from 0 to 2; passed to the model as its third input.
     */
    private int featureCount = 0;
    private List<String> associatedAxisLabels = null;
    private List<String> labelIDs = null;

    // constructor
    public standardModel(){
        setImageTransformer();
    }

    // set up image pre-processor
    void setImageTransformer(){
        // set up the image transformation pipeline that is used to transform the images
        ImageProcessor.Builder builder = new ImageProcessor.Builder();
        // Crops or pads around the centre to 340x340 without scaling.
        builder.add(new ResizeWithCropOrPadOp(this.modelInputSize.getHeight(), this.modelInputSize.getWidth()));
        this.preProcessor = builder.build();
    }

    @Override
    public boolean preprocessImage(Object[] inputArray, ImageProxy image) {
        ByteBuffer buffer = Objects.requireNonNull(image.getImage()).getPlanes()[0].getBuffer();
        // copyPixelsFromBuffer reads from the buffer's current position and needs width*height*4
        // bytes for ARGB_8888, otherwise it throws.
        buffer.rewind();
        Bitmap bitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buffer);
        this.tImage.load(bitmap);
        this.tImage = this.preProcessor.process(this.tImage);
        // Input order the model receives: feature buffer, image, stored count.
        inputArray[0] = this.featureVector.getBuffer();
        inputArray[1] = this.tImage.getBuffer();
        inputArray[2] = this.featureCount;
        return true;
    }

    @Override
    public JSONObject postProcess(Map <Integer, Object> output, double processingTime){
        JSONObject responseJSON  = new JSONObject();

        // get the output tensors
        JSONObject[] inferences = new JSONObject[10];
        // Output 2 is this frame's feature vector; only its first 1280 values are stored.
        float[] currentFeatureVector = Objects.requireNonNull((TensorBuffer) output.get(2)).getFloatArray();
        if (this.newFeatureVector) {
            // one shared view, so that positioning carries over to the following put
            FloatBuffer features = this.featureVector.getBuffer().asFloatBuffer();
            // Keeps the last two stored vectors. Count 0 fills slot 0 and count 1 fills slot 1.
            // Count 2 shifts slot 1 into slot 0 and writes the new vector into slot 1, leaving the
            // count at 2.
            switch (this.featureCount){
                case 0:
                    // add the current vector to the feature vector
                    System.out.println(this.featureVector.getBuffer().asFloatBuffer().remaining());
                    features.put(currentFeatureVector, 0, this.featureVectorSize);
                    this.featureCount += 1;
                    break;

                case 1:
                    // put second feature vector in last 1280 elements
                    features.position(this.featureVectorSize);
                    System.out.println(this.featureVector.getBuffer().asFloatBuffer().remaining());
                    features.put(currentFeatureVector, 0, this.featureVectorSize);
                    this.featureCount += 1;
                    break;

                case 2:
                    // substitute first feature vector by second
                    features.put(this.featureVector.getFloatArray(), this.featureVectorSize, this.featureVectorSize);
                    features.position(this.featureVectorSize);
                    // put new feature vector in last position
                    features.put(currentFeatureVector, 0, this.featureVectorSize);
                    break;
            }
            // set newFeatureVector to false
            this.newFeatureVector = false;
        }

        int[] classes = (int[]) output.get(0);
        int[] comb = (int[]) output.get(1);
        float[] scores = Objects.requireNonNull((TensorBuffer) output.get(3)).getFloatArray();
        float[] comb_scores = Objects.requireNonNull((TensorBuffer) output.get(4)).getFloatArray();
        float[] trans = Objects.requireNonNull((TensorBuffer) output.get(5)).getFloatArray();
        try {
            // Each output must hold at least ten entries, and every class index must be valid in
            // both label lists. A non-numeric ID makes parseInt throw NumberFormatException, which
            // this catch does not handle.
            for (int i = 0; i < 10; i++) {
                inferences[i] = new JSONObject();
                inferences[i].put("score", scores[i]);
                inferences[i].put("combined_score", comb_scores[i]);
                inferences[i].put("class_name", this.associatedAxisLabels.get(classes[i]));
                inferences[i].put("combined_class", this.associatedAxisLabels.get(comb[i]));
                inferences[i].put("class_label", Integer.parseInt(this.labelIDs.get(classes[i])));
                // Every entry carries the same full transformation array; the view reads the first
                // six values from entry 0.
                inferences[i].put("transformation", new JSONArray(trans));
            }
            responseJSON.put("inferences", new JSONArray(inferences));
            // The elapsed inference time is sent under processing_time. Sharpness is always 1.0.
            responseJSON.put("processing_time", processingTime);
            // Reports the count after any store made in this call; the view reads it for its
            // header.
            responseJSON.put("feature_count", this.featureCount);
            responseJSON.put("sharpness", 1.0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return  responseJSON;
    }

    @Override
    public JSONObject modelSpecificCommand(JSONArray values) {
        JSONObject returnJSON = new JSONObject();

        // parse commands
        try {
            // valueOf throws IllegalArgumentException for a name outside the enum, and that
            // exception leaves this method. A JSONException instead returns an empty object.
            DeepCameraPlugin.cmdEnum cmd = DeepCameraPlugin.cmdEnum.valueOf(values.getString(0));
            switch (cmd) {
                case advanceIdentification:
                    this.newFeatureVector = true;
                    returnJSON.put("result", true);
                    break;

                case resetIdentification:
                    this.featureCount = 0;
                    // clear() resets only position and limit. The old floats stay until later
                    // stores overwrite them, and the count passed to the model is 0.
                    this.featureVector.getBuffer().clear();
                    returnJSON.put("result", true);
                    break;
                // Any other command reports false.
                default:
                    returnJSON.put("result", false);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return returnJSON;
    }

    @Override
    public Size getImageInputSize() {
        return this.modelInputSize;
    }

    @Override
    public void setLabelAndIDs(List<String> axis, List<String> ids) {
        this.associatedAxisLabels = axis;
        this.labelIDs = ids;
    }
}
