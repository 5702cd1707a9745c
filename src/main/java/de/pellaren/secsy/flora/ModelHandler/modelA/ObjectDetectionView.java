/*
 * Draws a camera overlay for identification results. update() parses a JSON result, keeps the
 * inference list and its statistics, and maps the best inference's six-value transformation onto
 * the four corners of a unit square in view pixels. onDraw() then strokes that quadrilateral and,
 * unless hidden, a table of the top ten entries over the bottom half. Sizes come from
 * onSizeChanged, so corners computed before the first layout all land at 0.
 */
package de.pellaren.secsy.flora.ModelHandler.modelA;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import de.pellaren.secsy.flora.ModelHandler.templates.ModelView;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObjectDetectionView extends ModelView {
    /**
     * Hides only the text table; the quadrilateral is stroked either way.
     */
    private boolean hidden = false;

    private final Paint p = new Paint();
    /**
     * Corner coordinates: indices 0-3 hold the x of the four corners and 4-7 the matching y, in
     * the order (-1,-1), (1,-1), (1,1), (-1,1) of the reference square.
     */
    private float[] points = new float[8];

    private int height;
    private int width;
    /**
     * Bottom half of the view, rebuilt on every resize; background of the text table.
     */
    private Rect overlayRect =  new Rect(0,0,0,0);
    /**
     * Inference list from the last update; while it is null no table text is drawn.
     */
    private JSONArray data;
    private int inferenceTime = 0;
    private int featureCount = 0;
    private double sharpness = 0;

    public ObjectDetectionView(Context context) {
        super(context);
        p.setStrokeWidth(8);
        p.setTextSize(60);
    }

    @Override
    protected void onSizeChanged(int w, int h, int wOld, int hOld) {
        super.onSizeChanged(w, h, wOld, hOld);
        width = w;
        height = h;
        overlayRect = new Rect(0, height / 2, width, height);
    }

    @Override
    public boolean update(JSONObject data) {
        // Stays all zero if parsing fails before the transformation is read, which puts every
        // corner at the view centre.
        float[] query = new float[6];
        JSONArray inferences = null;
        JSONObject bestInference = null;
        try {
            inferences = data.getJSONArray("inferences");
            bestInference = inferences.getJSONObject(0);
            this.data = inferences;
            this.inferenceTime = data.getInt("processing_time");
            // Rounds to two decimals, e.g. 0.4567 -> round(45.67) = 46 -> 0.46.
            this.sharpness = Math.round(data.getDouble("sharpness")*100)/100.0;
            this.featureCount = data.getInt("feature_count");
            JSONArray trans = bestInference.getJSONArray("transformation");
            for (int i = 0; i < 6; i++){
                query[i] = (float)trans.getDouble(i);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 3x4 row-major matrix: row 0 is the x of the square's corners, row 1 their y, and row 2
        // homogeneous ones.
        float[] referenceImage = {-1, 1, 1, -1, -1,-1, 1,1,1,1,1,1};
        // Pads the six values to a 3x3 row-major affine matrix whose last row is 0, 0, 1.
        float[] transform = Arrays.copyOf(query, 9);
        transform[8] = 1;

        float[] FourCornerPoint = new float[8];
        int ref = 0;
        int trans = 0;
        // Multiplies the first two matrix rows by each reference column. ref picks row 0 for i<4
        // and row 1 (offset 3) after that, and trans cycles through columns 0-3. E.g. the values
        // 1,0,0,0,1,0 give x = -1,1,1,-1 and y = -1,-1,1,1.
        for (int i = 0; i < 8; i++){
            if ((i!=0) && (i % 4 == 0)){
                ref+=3;
            }
            if ((trans!=0) && (trans % 4 == 0)){
                trans = 0;
            }
            float x = (transform[ref]* referenceImage[trans] + transform[ref + 1] * referenceImage[trans + 4] + transform[ref + 2] * referenceImage[trans + 8]);
            FourCornerPoint[i] = x;
            trans ++;
        }

        // Maps [-1,1] to [0,size]: x=-1 -> 0, x=0 -> width/2, x=1 -> width; y uses height the same
        // way.
        for (int i = 0; i < 8; i++){
            if (i < 4){
                this.points[i] = ((FourCornerPoint[i] + 1.0f) / 2)* width;
            }
            else {
                this.points[i] = ((FourCornerPoint[i] + 1.0f) / 2)* height;
            }
        }

        invalidate();

        return  true;
    }

    @Override
    public void reset() {
        // Collapses the outline to the origin; the table keeps showing the last data.
        points = new float[8];
        invalidate();
    }

    @Override
    public boolean isHidden() {
        return hidden;
    }

    @Override
    public boolean setHidden(boolean hidden){
        this.hidden = hidden;
        this.invalidate();
        return  true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The outline uses whatever colour p holds; after the table has been drawn once, that is
        // the opaque black set below.
        super.onDraw(canvas);

        // plot transformed image
        canvas.drawLine(
                points[0],
                points[4],
                points[1],
                points[5],
                p);
        canvas.drawLine(
                points[1],
                points[5],
                points[2],
                points[6],
                p);
        canvas.drawLine(
                points[2],
                points[6],
                points[3],
                points[7],
                p);
        canvas.drawLine(
                points[3],
                points[7],
                points[0],
                points[4],
                p);

        if (!hidden) {
            // draw background for text
            p.setARGB(100, 255, 255, 0);
            canvas.drawRect(overlayRect, p);

            // draw text
            p.setARGB(255, 0, 0, 0);
            p.setTextSize(50f);
            if (this.data != null) {
                try {
                    // Rows are height/26 apart starting at mid-height: row 1 is the header, row 2
                    // the column titles, rows 3-12 the ten entries and row 13 the sharpness. For
                    // example, a height of 2600 puts the header at y=1400. Columns start at 0,
                    // 1/10, 5/10 and 8/10 of the width.
                    canvas.drawText("Identifications: ( " + this.inferenceTime + " ms, " + this.featureCount + " features)", 0, Math.round(height / 2.0 + height / 26.0), p);
                    canvas.drawText("ID", 0, Math.round(height / 2.0 + height / 26.0 * 2), p);
                    canvas.drawText("Name", Math.round(width / 10.0), Math.round(height / 2.0 + height / 26.0 * 2), p);
                    canvas.drawText("Score", Math.round(width * 5 / 10.0), Math.round(height / 2.0 + height / 26.0 * 2), p);
                    canvas.drawText("Comb", Math.round(width * 8 / 10.0), Math.round(height / 2.0 + height / 26.0 * 2), p);
                    // With fewer than ten inferences getJSONObject throws; the catch keeps the
                    // rows already drawn, and the sharpness line is still drawn.
                    for (int i = 0; i < 10; i++) {
                        JSONObject inference = data.getJSONObject(i);
                        canvas.drawText(String.valueOf(i + 1), 0, Math.round(height / 2.0 + height / 26.0 * (i + 3)), p);
                        canvas.drawText(inference.getString("class_name"), Math.round(width / 10.0), Math.round(height / 2.0 + height / 26.0 * (i + 3)), p);
                        canvas.drawText(String.valueOf(Math.round(inference.getDouble("score") * 100) / 100.0), Math.round(width * 5 / 10.0), Math.round(height / 2.0 + height / 26.0 * (i + 3)), p);
                        canvas.drawText(String.valueOf(Math.round(inference.getDouble("combined_score") * 100) / 100.0), Math.round(width * 8 / 10.0), Math.round(height / 2.0 + height / 26.0 * (i + 3)), p);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                canvas.drawText("last sharpness: " + this.sharpness,  Math.round(width * 3 / 10.0), Math.round(height / 2.0 + height / 26.0 * 13), p);
            }
        }
    }
}
