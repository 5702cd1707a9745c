/*
 * Takes one picture through the ImageCapture handed in by setImageCapture and turns the captured
 * ImageProxy into a Bitmap. It answers the caller at once with a Base64 JPEG made by
 * ImageUtils.rotateAndScaleBitmap from the frame's rotation and the asked size, then, when asked,
 * saves the unscaled picture through saveToGallery. The setters must run before savePicture: with
 * no ImageCapture the call fails with Camera_access_error, and the album name and save callback
 * are read only when a capture finishes. The gallery copy waits for DeepCameraPlugin's storage
 * permission, and its path, or a permission error, goes to the long-lived save callback rather
 * than the per-call one.
 */
package de.pellaren.secsy.flora.ImageUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import de.pellaren.secsy.flora.DeepCameraPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

/**
 * Takes a picture with the fragment's ImageCapture, answers it as a scaled Base64 JPEG and, when
 * asked, saves the full-size picture to an album in the shared Pictures folder.
 */
public class SavePicture {
    private static final String TAG = "SavePicture";
    private final DeepCameraPlugin plugin;
    private final Context context;
    /**
     * Null until setImageCapture runs; savePicture refuses to capture while it is null.
     */
    private ImageCapture imageCapture;
    /**
     * Fallback album, used only when a savePicture call passes a null album; if both are null the
     * picture goes directly into Pictures.
     */
    private String albumName;
    private CallbackContext saveCallbackContext;
    /**
     * Built on the first YUV_420_888 frame and reused for later ones; frames in other formats
     * never create it.
     */
    private ImageProxyToRgb yuvConverter;

    public SavePicture(DeepCameraPlugin plugin, Context context) {
        this.plugin = plugin;
        this.context = context;
    }

    public void setImageCapture(ImageCapture imageCapture) {
        this.imageCapture = imageCapture;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    /**
     * Kept open: it hears of each picture saved to the gallery.
     */
    public void setSaveCallbackContext(CallbackContext saveCallbackContext) {
        this.saveCallbackContext = saveCallbackContext;
    }

    public void savePicture(int width, int height, boolean saveToGallery, int quality, String album,
                            ExifInformation exif, String time, CallbackContext callback) {
        // Checked first so that a call made before an ImageCapture is set fails on the caller's
        // own callback.
        if (imageCapture == null) {
            callback.error(String.valueOf(DeepCameraPlugin.errorEnum.Camera_access_error));
            return;
        }
        // The main executor makes both callbacks below run on the main thread, where the Handler
        // for the permission answer is also created.
        imageCapture.takePicture(ContextCompat.getMainExecutor(context), new ImageCapture.OnImageCapturedCallback() {
            @Override
            public void onCaptureSuccess(@NonNull ImageProxy image) {
                // Read while the frame is still open, since image.close() below releases it.
                int rotation = image.getImageInfo().getRotationDegrees();
                Bitmap bitmap;
                // YUV frames are converted into a new ARGB_8888 bitmap of the frame's size; any
                // other format, such as the JPEG frame the tests hand in, goes through
                // ImageUtils.imageToBitmap.
                if (image.getFormat() == ImageFormat.YUV_420_888) {
                    if (yuvConverter == null) {
                        yuvConverter = new ImageProxyToRgb(context);
                    }
                    bitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
                    yuvConverter.yuvToRgb(image, bitmap);
                } else {
                    bitmap = ImageUtils.imageToBitmap(image);
                }
                // Closed once the pixels are in the bitmap; everything after this works only on
                // the bitmap.
                image.close();

                Bitmap scaled = ImageUtils.rotateAndScaleBitmap(bitmap, rotation, width, height);
                // The caller is answered before any gallery work, so a slow or refused save never
                // delays or changes this result; an 800x600 frame asked as 200x150 comes back as a
                // 200x150 JPEG.
                callback.success(Base64.encodeToString(toJpeg(scaled, quality), Base64.NO_WRAP));

                if (saveToGallery) {
                    // The permission outcome arrives as a message on a main-looper Handler: a what
                    // of 0 saves the picture, and any other value is reported to the save callback
                    // if one is registered.
                    plugin.requestStoragePermission(new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(@NonNull Message msg) {
                            if (msg.what == 0) {
                                // The call's album wins over albumName, and the bitmap passed on
                                // is the full-size, still unrotated one, not the scaled copy sent
                                // to the caller.
                                saveToGallery(bitmap, rotation, quality, album != null ? album : albumName, exif, time);
                            } else if (saveCallbackContext != null) {
                                saveCallbackContext.error(String.valueOf(DeepCameraPlugin.errorEnum.Storage_permission_denied));
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(@NonNull ImageCaptureException exception) {
                Log.e(TAG, "Capture failed", exception);
                callback.error(String.valueOf(DeepCameraPlugin.errorEnum.Camera_access_error));
            }
        });
    }

    /**
     * Encodes in memory; quality goes straight to Bitmap.compress, which takes 0 to 100.
     */
    private static byte[] toJpeg(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    /**
     * Writes the upright picture to Pictures/album/current time in ms.jpg, adds the EXIF data,
     * has the media scanner list it and sends its path to the save callback.
     */
    private void saveToGallery(Bitmap bitmap, int rotation, int quality, String album, ExifInformation exif, String time) {
        // The bitmap is still in capture orientation, so it is turned by the frame's rotation
        // here; at 0 it is used as is, and at 90 an 800x600 frame becomes 600x800.
        Bitmap upright = bitmap;
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(rotation);
            upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        // Public Pictures folder; a null album leaves the file directly in it.
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (album != null) {
            folder = new File(folder, album);
        }
        // The result of mkdirs is not checked; if the folder is missing, the FileOutputStream
        // below throws and the IOException branch logs and returns.
        folder.mkdirs();
        File file = new File(folder, System.currentTimeMillis() + ".jpg");
        try {
            // The JPEG must be fully written and closed before ExifInterface opens the file to
            // read and rewrite it.
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(toJpeg(upright, quality));
            }
            ExifInterface exifInterface = new ExifInterface(file.getAbsolutePath());
            // GPS tags come from exif.getLocation(); a null exif leaves them out.
            if (exif != null) {
                exifInterface.setGpsInfo(exif.getLocation());
            }
            if (time != null) {
                exifInterface.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, time);
            }
            // Writes the tags set above back into the file on disk.
            exifInterface.saveAttributes();
        } catch (IOException e) {
            Log.e(TAG, "Could not save the picture to the gallery", e);
            return;
        }
        // Lets the media scanner index the new file as image/jpeg so gallery apps can list it; no
        // completion callback is passed.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
        if (saveCallbackContext != null) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, file.getAbsolutePath());
            // Keeping the callback lets the same registered callback receive the path of every
            // later save.
            result.setKeepCallback(true);
            saveCallbackContext.sendPluginResult(result);
        }
    }
}
