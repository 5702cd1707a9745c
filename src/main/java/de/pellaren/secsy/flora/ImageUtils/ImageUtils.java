/*
 * Static helpers for sizing, decoding and rotating camera images. In rotateAndScaleBitmap, the
 * source size is swapped for quarter turns and then fitted to the requested box with
 * calculateAspectRatio. calculateSampleSize gives a power-of-two ratio, and the input is then
 * scaled with createScaledBitmap and rotated with a Matrix. longestSideMatch and imageToBitmap
 * stand alone.
 */
package de.pellaren.secsy.flora.ImageUtils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Size;

import androidx.camera.core.ImageProxy;

import java.nio.ByteBuffer;

public class ImageUtils {
    /**
     * Puts the target length on the actual image's longer side and scales the other side to match,
     * rounded to an even number. For actual 1600x1200 and target 640x480, the height is
     * 2*round(1200*640/1600/2) = 480. A square image takes the else branch and keeps targetHeight.
     */
    public static Size longestSideMatch(int targetWidth, int targetHeight, int actualWidth, int actualHeight) {
        if (actualHeight < actualWidth) {
            return new Size(
                    targetWidth,
                    2 * (int) (
                            Math.round(
                                    (actualHeight * targetWidth / (double)actualWidth) / 2
                            )
                    )
            );
        } else {
            return new Size(
                    2 * (int) (
                            Math.round(
                                    (actualWidth * targetHeight / (double)actualHeight) / 2
                            )
                    ),
                    targetHeight
            );
        }
    }

    /**
     * Copies the first plane buffer into an array and decodes it with BitmapFactory, so the plane
     * must hold compressed image data; decodeByteArray returns null when the bytes cannot be
     * decoded.
     */
    public static Bitmap imageToBitmap(ImageProxy imageProxy) {
        ByteBuffer buffer = imageProxy.getPlanes()[0].getBuffer();
        byte[] bytes = new byte[buffer.capacity()];
        buffer.get(bytes);

        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, null);
    }


    /**
     * Caps the request at the original size, then shrinks one side to keep the original aspect
     * ratio. A non-positive side is derived from the other, and if both are non-positive the
     * original size is returned. For 800x600 into 300x400, origRatio 1.33 exceeds 0.75, so the
     * height becomes 600*300/800 = 225.
     */
    private static int[] calculateAspectRatio(int origWidth, int origHeight, int newWidth,
                                              int newHeight) {
        int finalWidth = Math.min(newWidth, origWidth);
        int finalHeight = Math.min(newHeight, origHeight);

        if (finalWidth <= 0 && finalHeight <= 0) {
            return new int[] {origWidth, origHeight};
        }
        if (finalWidth <= 0) {
            finalWidth = (int)((finalHeight / (double)origHeight) * origWidth);
        } else if (finalHeight <= 0) {
            finalHeight = (int)((finalWidth / (double)origWidth) * origHeight);
        } else {
            double ratio = finalWidth / (double)finalHeight;
            double origRatio = origWidth / (double)origHeight;
            if (origRatio > ratio) {
                finalHeight = (origHeight * finalWidth) / origWidth;
            } else if (origRatio < ratio) {
                finalWidth = (origWidth * finalHeight) / origHeight;
            }
        }

        return new int[] {finalWidth, finalHeight};
    }

    /**
     * Divides along the side that limits the fit, which is the width when the source is relatively
     * wider; for example, 800x600 to 400x400 gives 800/400 = 2.
     */
    private static int calculateSampleSize(int origWidth, int origHeight, int newWidth, int newHeight) {
        final float srcAspect = (float)origWidth / (float)origHeight;
        final float dstAspect = (float)newWidth / (float)newHeight;

        if (srcAspect > dstAspect) {
            return origWidth / newWidth;
        } else {
            return origHeight / newHeight;
        }
    }

    public static Bitmap rotateAndScaleBitmap(Bitmap input, int rotation, int newWidth, int newHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        int origWidth, origHeight;

        // The source size is the input bitmap's, swapped for quarter turns so that it compares
        // with the requested size after rotation.
        if (rotation == 90 || rotation == 270) {
            origWidth = input.getHeight();
            origHeight = input.getWidth();
        } else {
            origWidth = input.getWidth();
            origHeight = input.getHeight();
        }

        final int[] resize = calculateAspectRatio(origWidth, origHeight, newWidth, newHeight);

        // highestOneBit rounds the ratio down to a power of two, so 3 becomes 2, and max lifts a
        // ratio of 0 to 1.
        options.inSampleSize = Math.max(
                1, Integer.highestOneBit(
                        calculateSampleSize(origWidth, origHeight, resize[0], resize[1])
                )
        );

        options.inJustDecodeBounds = false;
        options.inDensity = origWidth;
        options.inTargetDensity = resize[0] * options.inSampleSize;
        options.inScaled = (options.inTargetDensity > 0
                && options.inDensity > 0
                && options.inTargetDensity != options.inDensity);

        if (!options.inScaled) {
            options.inDensity = options.inTargetDensity = 0;
        }

        // Scaling happens before rotation. For an 800x600 input, 300x400 at 90 degrees gives resize
        // 300x400, the input is scaled to 400x300, and the rotated result is 300x400.
        final Bitmap scaled = (rotation == 90 || rotation == 270)
                ? Bitmap.createScaledBitmap(input, resize[1], resize[0], true)
                : Bitmap.createScaledBitmap(input, resize[0], resize[1], true);

        if (scaled == null) return null;

        // Angles other than 0 are rotated through a Matrix with filtering, and a 90 or 270 turn
        // swaps the scaled width and height.
        if (rotation == 0) {
            return scaled;
        } else {
            final Matrix matrix = new Matrix();
            matrix.setRotate(rotation);

            return Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(), scaled.getHeight(), matrix, true);
        }
    }
}
