/*
 * Measures image sharpness as the spread of a 3x3 Laplacian response over a grayscale byte image.
 * getSharpness returns a fixed 10 and isSharp always returns true, neither reading the image.
 */
package de.pellaren.secsy.flora.ImageUtils;

import androidx.camera.core.ImageProxy;

public class LaplaceFilter {
    public double getSharpness(ImageProxy image) {
        return 10;
    }

    public boolean isSharp(ImageProxy image) {
        return true;
    }

    /**
     * Reads bytes row-major as w*h unsigned values and skips border pixels so every neighbour
     * index stays in range. The n-1 divisor needs at least two interior pixels.
     */
    public double laplacianStandardDeviation(byte[] bytes, int w, int h) {
        long sum = 0;
        long sqSum = 0;

        for (int y = 1; y < h - 1; y++) {
            for (int x = 1; x < w - 1; x++) {
                int i = y * w + x;

                // 3x3 Laplacian: 8 * center minus the eight neighbours
                int filterPix = Math.max(
                        0,
                        -(bytes[i - w - 1] & 0xFF) -
                                (bytes[i - 1] & 0xFF) -
                                (bytes[i + w - 1] & 0xFF) -
                                (bytes[i - w] & 0xFF) +
                                8 * (bytes[i] & 0xFF) -
                                (bytes[i + w] & 0xFF) -
                                (bytes[i - w + 1] & 0xFF) -
                                (bytes[i + 1] & 0xFF) -
                                (bytes[i + w + 1] & 0xFF)
                );
                // Negative responses were already raised to 0, and this caps them at 255, so the
                // squared value stays well within int.
                filterPix = Math.min(255, filterPix);

                sum += filterPix;
                sqSum += filterPix * filterPix;
            }
        }

        // Only interior pixels were summed.
        double len = (w - 2) * (h - 2);

        // Standard deviation of the filter response
        return Math.sqrt((sqSum - sum * sum / len) / (len - 1.0));
    }
}
