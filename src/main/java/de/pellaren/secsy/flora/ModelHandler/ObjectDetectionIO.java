/*
 * Wraps a TensorFlow Lite detection model. It loads the model from the app's assets, prepares one
 * reusable buffer per input and output tensor, and runs single frames through it. The constructor
 * fixes the tensor names and the processing object, then initialises the interpreter; that step
 * also sizes the buffers and hands the label lists to the processing object. runModel has the
 * processing object fill the inputs from a camera frame, runs the interpreter, has the outputs
 * turned into JSON, and rewinds the buffers for the next frame.
 */
package de.pellaren.secsy.flora.ModelHandler;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

import androidx.camera.core.ImageProxy;

import de.pellaren.secsy.flora.ModelHandler.modelA.ObjectDetectionView;
import de.pellaren.secsy.flora.ModelHandler.modelA.standardModel;
import de.pellaren.secsy.flora.ModelHandler.templates.ModelProcessing;
import de.pellaren.secsy.flora.ModelHandler.templates.ModelView;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;
import org.tensorflow.lite.DataType;
import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.Tensor;
import org.tensorflow.lite.gpu.CompatibilityList;
import org.tensorflow.lite.gpu.GpuDelegate;
import org.tensorflow.lite.support.common.FileUtil;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

public class ObjectDetectionIO {

    private static final String TAG = "ModelIO";

    private Interpreter interpreter = null;

    /**
     * Indexed by interpreter input index. Each entry is the ByteBuffer behind a TensorBuffer, or a
     * plain int array for INT32 tensors; these are what the interpreter reads and writes.
     */
    private Object[] inputTensorBuffers;
    private Map<Integer, Object> outputTensorBuffers;
    private Object[] inputTensors;
    /**
     * Output wrappers keyed by output index, sharing memory with outputTensorBuffers; postProcess
     * reads the results through these.
     */
    private Map<Integer, Object> outputTensors;
    private List<String> associatedAxisLabels = null;
    private List<String> labelIDs = null;
    List<String> inputNames;
    List<String> outputNames;

    private final ModelView view;
    private final ModelProcessing processing;

    private static final String LABELS_FILE = "listed-labels.txt";
    private static final String LABEL_IDS_FILE = "listed-ids.txt";

    ObjectDetectionIO(Context c){
        view = new ObjectDetectionView(c);
        processing = new standardModel();
        // Tensors are looked up by these names rather than by position, so each name used during
        // setup must exist in the model.
        String[] INPUTS = {"feature_in","image","num_features_in"};
        String[] OUTPUTS = {"Identity","Identity_1","Identity_2","Identity_3","Identity_4","Identity_5"};
        inputNames = Arrays.asList(INPUTS);
        outputNames = Arrays.asList(OUTPUTS);
        initInterpreter(c, "model.tflite");
    }

    void initInterpreter(Context context, String modelName){
        Log.d(TAG, "Init TFLite Interpreter");
        Interpreter.Options opts = new Interpreter.Options();
        CompatibilityList compatList = new CompatibilityList();
        GpuDelegate gpuDelegate = null;

        // Uses the GPU delegate with the best options for the device when it is supported,
        // otherwise four CPU threads. If building the interpreter fails, the delegate is closed
        // and a second attempt uses default options.
        if(compatList.isDelegateSupportedOnThisDevice()){
            GpuDelegate.Options delegateOptions = compatList.getBestOptionsForThisDevice();
            gpuDelegate = new GpuDelegate(delegateOptions);
            opts.addDelegate(gpuDelegate);
            System.out.println("Inference runs on GPU");
        }else{
            System.out.println("Inference runs on CPU");
            opts.setNumThreads(4);
        }

        try {
            interpreter = new Interpreter(loadModelFile(context, modelName).asReadOnlyBuffer(), opts);
        } catch (Exception e){
            if (gpuDelegate != null) {
                gpuDelegate.close();
            }
            try {
                Log.d(TAG, "Model doesn't support GPU. Running in CPU mode");
                interpreter = new Interpreter(loadModelFile(context,modelName).asReadOnlyBuffer());
            } catch (Exception f){
                f.printStackTrace();
            }
        }

        // Buffers are sized from the interpreter's tensor shapes and types, so they can only be
        // built after the interpreter exists.
        prepareBuffers();
        interpreter.allocateTensors();

        // A label file that cannot be read is logged, and its list stays null; null is then what
        // the processing object receives.
        try {
            associatedAxisLabels = FileUtil.loadLabels(context, LABELS_FILE);
        } catch (IOException e) {
            Log.e(TAG, "Error reading label file", e);
        }

        try {
            labelIDs = FileUtil.loadLabels(context, LABEL_IDS_FILE);
        } catch (IOException e) {
            Log.e(TAG, "Error reading label file", e);
        }

        processing.setLabelAndIDs(associatedAxisLabels, labelIDs);
    }

    private MappedByteBuffer loadModelFile(Context c, String modelName) throws IOException {
        Log.d(TAG,"Load Model");
        // Maps the asset at its start offset with its declared length. An asset file descriptor
        // may point into a larger file, so mapping from zero would read the wrong bytes.
        // The mapping stays valid after the descriptor and the stream are closed.
        try (AssetFileDescriptor afd = c.getAssets().openFd(modelName);
             FileInputStream fis = new FileInputStream(afd.getFileDescriptor())) {
            FileChannel fc = fis.getChannel();
            long startOffset = afd.getStartOffset();
            long declaredLength = afd.getDeclaredLength();
            return fc.map(FileChannel.MapMode.READ_ONLY, startOffset,declaredLength);
        }
    }

    /**
     * After a run, resets each ByteBuffer's position to zero so the next preprocessing and
     * inference start at the beginning; int arrays have no position and are skipped. The output
     * loop looks up keys 0 to size minus one, which are the interpreter output indices that
     * prepareBuffers stored.
     */
    private void rewindBuffers(){
        for (Object buffer : inputTensorBuffers) {
            if (buffer instanceof ByteBuffer) {
                ((ByteBuffer) buffer).rewind();
            }
        }
        for (int o = 0; o < outputTensorBuffers.size(); o++) {
            if (outputTensorBuffers.get(o) instanceof ByteBuffer) {
                (Objects.requireNonNull((ByteBuffer) outputTensorBuffers.get(o))).rewind();
            }
        }
    }

    private Object getBufferObjectByType(Tensor tensor) {
        Object obj;
        DataType dType = tensor.dataType();
        int[] shape = tensor.shape();
        // Shapes with fewer than two dimensions get a leading 1: [5] becomes [1, 5] and a scalar
        // [] becomes [1], giving sizes 5 and 1. The padded shape only feeds the element count; the
        // TensorBuffers below use the tensor's own shape.
        if (shape.length < 2) {
            int[] tmp = new int[shape.length + 1];
            System.arraycopy(shape, 0, tmp, 1, shape.length);
            tmp[0] = 1;
            shape = tmp;
        }
        int size = 1;
        for (int a : shape) {
            size = size * a;
        }

        // INT32 tensors get a flat int array of that size, INT8 tensors are held in a UINT8
        // TensorBuffer, and every other type gets a TensorBuffer of its own type.
        switch (dType) {
            case INT32:
                obj = new int[size];
                break;
            case INT8:
                obj = TensorBuffer.createFixedSize(tensor.shape(), DataType.UINT8);
                break;
            default:
                obj = TensorBuffer.createFixedSize(tensor.shape(), tensor.dataType());
        }
        return obj;
    }

    private void prepareBuffers(){
        int inputCounter = interpreter.getInputTensorCount();
        inputTensors = new Object[inputCounter];
        inputTensorBuffers = new Object[inputCounter];
        for(int i = 0; i<inputCounter; i++){
            // Each buffer is stored at the interpreter's index for that name, not at i.
            // runForMultipleInputsOutputs matches inputs by array position and outputs by map key.
            int idx = interpreter.getInputIndex(inputNames.get(i));
            Object tmp = getBufferObjectByType(interpreter.getInputTensor(idx));
            inputTensors[idx] = tmp;
            if (tmp instanceof TensorBuffer) {
                inputTensorBuffers[idx] = ((TensorBuffer) tmp).getBuffer();
            } else {
                inputTensorBuffers[idx] = tmp;
            }
        }

        int outputCounter = interpreter.getOutputTensorCount();
        outputTensors = new HashMap<>(outputCounter);
        outputTensorBuffers = new HashMap<>(outputCounter);
        for(int i = 0; i<outputCounter; i++){
            int idx = interpreter.getOutputIndex(outputNames.get(i));
            Object tmp = getBufferObjectByType(interpreter.getOutputTensor(idx));
            outputTensors.put(idx, tmp);
            if (tmp instanceof TensorBuffer) {
                outputTensorBuffers.put(idx,((TensorBuffer) tmp).getBuffer());
            } else {
                outputTensorBuffers.put(idx,tmp);
            }
        }
    }

    /**
     * Preprocessing must come before the run, and postProcess before rewindBuffers, since
     * postProcess reads the outputs the run just wrote.
     */
    JSONObject runModel(ImageProxy proxy){
        processing.preprocessImage(inputTensorBuffers, proxy);
        long start = System.nanoTime();
        interpreter.runForMultipleInputsOutputs(inputTensorBuffers, outputTensorBuffers);
        long end = System.nanoTime();
        // Converts nanoseconds to whole milliseconds, truncated: 23,900,000 ns gives 23 ms. Only
        // the interpreter call is timed, not preprocessing or postprocessing.
        long inferenceTime = (end-start)/1000000;
        JSONObject scores = processing.postProcess(outputTensors,inferenceTime);
        rewindBuffers();
        return scores;
    }

    /**
     * Passes the JSON command array straight to the processing object and returns its reply
     * unchanged.
     */
    public JSONObject modelSpecificCommand(JSONArray a){
        return processing.modelSpecificCommand(a);
    }

}
