package de.pellaren.secsy.flora.ImageUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

import androidx.camera.core.ImageProxy;

import java.nio.ByteBuffer;

/**
 * Converts YUV_420_888 camera frames to an RGBA bitmap by packing the planes into one NV21-ordered
 * byte buffer and running the RenderScript YUV-to-RGB intrinsic on it.
 */
public class ImageProxyToRgb {
    private final RenderScript rs;
    private int pixelCount = -1;
    private ByteBuffer yuvBuffer;
    private byte[] rowBuffer;

    public ImageProxyToRgb(Context context) {
        yuvBuffer = ByteBuffer.allocate(0);
        rowBuffer = new byte[1];

        rs = RenderScript.create(context);
    }


    public void yuvToRgb(ImageProxy image, Bitmap output) {
        // Reallocated only when the frame size changes. It holds width*height*4 bytes, while the
        // NV21 data fills the first width*height*3/2, e.g. 640x480 gives 1,228,800 bytes with
        // 460,800 used.
        if (yuvBuffer.capacity() != image.getWidth() * image.getHeight() * 4) {
            yuvBuffer = ByteBuffer.allocate(image.getHeight() * image.getWidth() * 4);
        }
        // Must be set before imageToByteArray, which places the chroma bytes right after the
        // pixelCount luma bytes.
        pixelCount = image.getWidth() * image.getHeight();
        final int width = image.getWidth();
        final int height = image.getHeight();

        imageToByteArray(image);

        ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));

        Type.Builder yuvType = new Type.Builder(rs, Element.U8(rs)).setX(yuvBuffer.capacity());
        Allocation in = Allocation.createTyped(rs, yuvType.create(), Allocation.USAGE_SCRIPT);

        Type.Builder rgbaType = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(width).setY(height);
        Allocation out = Allocation.createTyped(rs, rgbaType.create(), Allocation.USAGE_SCRIPT);

        // Copies the whole backing array, so the input allocation is sized from the buffer
        // capacity.
        in.copyFrom(yuvBuffer.array());

        yuvToRgbIntrinsic.setInput(in);
        yuvToRgbIntrinsic.forEach(out);

        // The output bitmap must match the image's width and height.
        out.copyTo(output);
        in.destroy();
        out.destroy();
        yuvToRgbIntrinsic.destroy();
    }

    private void imageToByteArray(ImageProxy image) {
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            // Any other format throws, so callers must only pass YUV_420_888 frames.
            throw new AssertionError("Assertion failed");
        }

        // Read image data
        Rect crop = new Rect(0, 0, image.getWidth(), image.getHeight());

        ImageProxy.PlaneProxy[] planes = image.getPlanes();

        // Because of the variable row stride it's not possible to know in
        // advance the actual necessary dimensions of the yuv planes.

        Rect wrappedCrop = crop;
        for (int i = 0; i < planes.length; i++) {
            int shift = 0;
            int pixelsPerCopy = 1;

            switch (i) {
                case 0:  // Y
                    shift = 0;
                    pixelsPerCopy = 1;
                    break;
                case 1:  // U
                    // Swap U and V since we are swapping the color planes - we want NV21, not NV12.
                    shift = pixelCount + 1;
                    pixelsPerCopy = 2;
                    break;
                case 2:  // V
                    // V starts at pixelCount and U one byte later, each advancing by 2, giving
                    // interleaved VUVU. For a 4x2 frame, V goes to 8 and 10, U to 9 and 11.
                    shift = pixelCount;
                    pixelsPerCopy = 2;

                    break;
                default:
                    // Planes beyond the third end the copy.
                    return;
            }

            ByteBuffer buffer = planes[i].getBuffer();
            int rowStride = planes[i].getRowStride();
            int pixelStride = planes[i].getPixelStride();

            // Chroma planes are subsampled by two in both directions, so a 640x480 crop becomes
            // 320x240.
            Rect planeCrop = (i == 0) ? wrappedCrop : new Rect(
                    wrappedCrop.left / 2,
                    wrappedCrop.top / 2,
                    wrappedCrop.right / 2,
                    wrappedCrop.bottom / 2
            );

            int planeWidth = planeCrop.width();
            int planeHeight = planeCrop.height();

            // Resized whenever the row stride differs between planes or frames, since every row is
            // read into it.
            if (rowBuffer.length != rowStride) {
                rowBuffer = new byte[rowStride];
            }

            int rowLength;
            if (pixelStride == 1 && pixelsPerCopy == 1) {
                rowLength = planeWidth;
            } else {
                // Take into account that the stride may include data from pixels other than this
                // particular plane and row, and that could be between pixels and not after every
                // pixel:
                //
                // |---- Pixel stride ----|                    Row ends here --> |
                // | Pixel 1 | Other Data | Pixel 2 | Other Data | ... | Pixel N |
                //
                // We need to get (N-1) * (pixel stride bytes) per row + 1 byte for the last pixel
                rowLength = (planeWidth - 1) * pixelStride + 1;
            }

            for (int row = 0; row < planeHeight; row++) {
                // Moves to the first wanted byte of this row, skipping rowStride bytes per row and
                // pixelStride bytes per cropped column.
                buffer.position(
                        (row + planeCrop.top) * rowStride + planeCrop.left * pixelStride
                );

                if (pixelStride == 1 && pixelsPerCopy == 1) {
                    // When there is a single stride value for pixel and output, we can just copy
                    // the entire row in a single step
                    buffer.get(yuvBuffer.array(), shift, rowLength);
                    shift += rowLength;
                } else {
                    // When either pixel stride or output stride != 1, we must copy pixel by pixel
                    buffer.get(rowBuffer, 0, rowLength);
                    for (int col = 0; col < planeWidth; col++) {
                        // The absolute put leaves yuvBuffer's position untouched, so shift alone
                        // tracks the output offset.
                        yuvBuffer.put(shift, rowBuffer[col * pixelStride]);
                        shift += pixelsPerCopy;
                    }
                }
            }
        }
    }
}
