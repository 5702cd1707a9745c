/*
 * Runs a camera screen that another app starts for a result, and hands back the path of one JPEG
 * photo. It asks for camera permission, builds the layout, and opens the first camera in
 * CameraManager's list into a TextureView preview. The user can pinch to zoom, tap to focus, lock
 * focus at a fixed distance and pick a flash mode before taking the picture. Every preview change
 * is written into the shared captureRequestBuilder and pushed by updatePreview as the session's
 * repeating request, and takePicture copies flash, crop and focus keys from that builder into its
 * still request. onResume and onPause start and stop the background handler thread and reopen and
 * close the camera.
 */
package draratro.secsy.plugin_draratro

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.MeteringRectangle
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.Image
import android.media.ImageReader
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.appcompat.app.AppCompatActivity
import android.transition.ChangeTransform
import android.transition.TransitionManager
import android.util.Log
import android.util.Size
import android.util.SparseIntArray
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.DecelerateInterpolator
import android.view.animation.RotateAnimation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.Toolbar

import com.floraincognita.app.floraincognita.R

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.Arrays
import java.util.Calendar

import kotlin.math.max

/**
 * Keeps all camera and UI state in mutable fields. Most camera helpers fetch fresh characteristics
 * for cameraID from CameraManager on every call instead of caching them.
 */
class MainActivity : AppCompatActivity() {
    private val TAG = "AndroidCameraAPi"
    /**
     * Set from cameraIdList[0] in openCamera, and again from the opened device in
     * createCameraPreview. Zoom, flash, focus and debug return early while it is null, so none of
     * them acts before openCamera has run.
     */
    private var cameraID: String? = null
    /**
     * Set by stateCallback.onOpened and cleared on disconnect, on error and in closeCamera.
     * updatePreview and takePicture do nothing while it is null.
     */
    protected var cameraDevice: CameraDevice? = null

    var textureView: TextureView? = null
    var packageN: String? = null

    /**
     * The preview session, stored only once its onConfigured fires. The still capture in
     * takePicture opens a separate session that is not kept here.
     */
    protected var cameraCaptureSessions: CameraCaptureSession? = null
    /**
     * The first SurfaceTexture output size the camera lists, used as the preview buffer size.
     * openCamera sets it; createCameraPreview fills it in only when it is still null.
     */
    private var imageDimensions: Size? = null
    protected var previewBuilder: CaptureRequest.Builder? = null

    /**
     * Holds the reader made by the latest takePicture, so that closeCamera can close it.
     */
    private var imageReader: ImageReader? = null
    private var file: File? = null

    /**
     * The shared preview request. Zoom, flash, tap-to-focus and the AF lock all write into it,
     * updatePreview submits it, and takePicture copies several of its keys. createCameraPreview
     * replaces it with a fresh builder, which drops every earlier setting.
     */
    protected var captureRequestBuilder: CaptureRequest.Builder? = null
    protected var captureRequest: CaptureRequest? = null

    /**
     * Handler on mBackgroundThread that receives capture callbacks and image delivery. It is null
     * after stopBackgroundThread until onResume starts the thread again.
     */
    private var mBackgroundHandler: Handler? = null
    private var mBackgroundThread: HandlerThread? = null

    private var takePictureButton: ImageButton? = null
    private var setAFButton: ImageButton? = null
    private var flashOnButton: ImageButton? = null
    private var flashOffButton: ImageButton? = null
    private var flashAutoButton: ImageButton? = null
    private var setFlashButton: ImageButton? = null
    private var keepFlashButton: ImageButton? = null
    private var cancelButton: Button? = null
    private var notice: TextView? = null
    private var infoButton: Button? = null
    private var toolbarlvl1: Toolbar? = null
    private var flashToolbar: Toolbar? = null

    var infoOpen = false

    private var mFlashSupportet: Boolean = false

    /**
     * The sensor reading, in degrees, that last rotated the buttons. The orientation listener
     * reacts only to readings at least 30 degrees away from it.
     */
    private var mOrientationDeg = 0
    private var mOrientationRounded = 0

    /**
     * True while changeAF holds a fixed manual focus distance. taptofocus ignores touches while it
     * is set.
     */
    var vAFLocked = false
    /**
     * Filled from the launching intent's "imagePath" extra in setOptions.
     */
    private var vImgpath: String? = null

    var orilist: OrientationEventListener? = null

    /**
     * Count of taps on the preview, saved under "userCount". loadUserData replaces this initial 1
     * with the stored value, or 0 when none is stored. From 3 on, setupView unlocks the shutter at
     * start-up.
     */
    private var tapcounts = 1

    /**
     * takePicture returns at once until hideandenable sets this, either from a tap on the preview
     * or at start-up for returning users.
     */
    private var takePhotounlocked = false

    /**
     * Keeps taptofocus from starting a second focus while one is in progress. It is set and
     * cleared within the same call.
     */
    private var focusing = false

    /**
     * Root layout. rotateButtons uses transitions when this is non-null and view animations when
     * it is null.
     */
    private var viewGroup: ViewGroup? = null

    private val ORIENTATIONS = SparseIntArray().apply {
        // JPEG orientation for each display rotation of a back camera mounted at 90 degrees.
        append(Surface.ROTATION_0, 90)
        // For example, a display at ROTATION_90 maps to JPEG_ORIENTATION 0, which takePicture sets
        // on the still.
        append(Surface.ROTATION_90, 0)
        append(Surface.ROTATION_180, 270)
        append(Surface.ROTATION_270, 180)
    }

    /**
     * Each code comes back to onRequestPermissionsResult. A grant under REQUEST_CAMERA_PERMISSION
     * continues with openCamera, and a grant under REQUEST_CAMERA_PERMISSIO_ONSETUP continues with
     * setupView.
     */
    private val REQUEST_CAMERA_PERMISSION = 200
    private val REQUEST_STORAGE_PERMISSION = 201
    private val REQUEST_WRITESTORAGE_PERMISSION = 202
    private val REQUEST_READSTORAGE_PERMISSION = 203
    private val REQUEST_CAMERA_PERMISSIO_ONSETUP = 204

    var localmaxSteps = 6

    /**
     * Set only after the JPEG bytes have been written. Whether it is null decides between success
     * and error in save, and successReturn returns it as "path".
     */
    private var returnImagePath: String? = null

    /**
     * Opens the camera as soon as the preview surface exists. This covers the first start and any
     * resume that ran before the surface was ready.
     */
    val textureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            Log.e(TAG, "Surface available")
            openCamera()
        }

        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {

        }

        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            return false
        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

        }
    }

    /**
     * Receives the outcome of manager.openCamera. On success it stores the device and builds the
     * preview; on disconnect or error it closes the device and forgets it.
     */
    private val stateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice?) {
            Log.e(TAG, "onOpened")
            // createCameraPreview reads cameraDevice, so the device must be stored before that
            // call.
            this@MainActivity.cameraDevice = camera
            createCameraPreview()

        }

        override fun onDisconnected(camera: CameraDevice?) {
            this@MainActivity.cameraDevice?.close()
            this@MainActivity.cameraDevice = null
        }

        override fun onError(camera: CameraDevice?, error: Int) {
            this@MainActivity.cameraDevice?.close()
            this@MainActivity.cameraDevice = null
        }
    }

    val captureCallbackListener: CameraCaptureSession.CaptureCallback = MainActivityCaptureCallbackListener()

    /**
     * Builds the UI once camera permission is held: it inflates the layout, binds the views, wires
     * the listeners, starts orientation tracking, applies the intent extras, then asks for
     * storage. It is called from requestCamera or from the setup permission result. It can
     * therefore run after onResume has already seen a null textureView.
     */
    private fun setupView() {
        // The layout is found by name in this package's resources rather than through the R class.
        setContentView(resources.getIdentifier("activity_main", "layout", packageName))
        viewGroup = findViewById<FrameLayout>(R.id.root_layout)

        textureView = findViewById(R.id.texture) as TextureView?
        if (textureView == null) {
            Log.e(TAG, "möp")
        }
        assert(textureView != null)
        Log.e(TAG, "Texture found")

        // rotateButtons uses !! on these buttons, so every button looked up here must exist in the
        // layout.
        takePictureButton = findViewById(R.id.btn_takepicture) as ImageButton?
        assert(takePictureButton != null)
        Log.e(TAG, "takePic found")

        setAFButton = findViewById(R.id.fix_af) as ImageButton?
        assert(setAFButton != null)
        Log.e(TAG, "setAF found")

        flashOnButton = findViewById(R.id.flashOnBtn) as ImageButton?
        assert(flashOnButton != null)
        Log.e(TAG, "flashOn found")

        flashOffButton = findViewById(R.id.flashOffBtn) as ImageButton?
        assert(flashOffButton != null)
        Log.e(TAG, "flashOff found")

        flashAutoButton = findViewById(R.id.flashAutoBtn) as ImageButton?
        assert(flashAutoButton != null)
        Log.e(TAG, "flashAuto found")

        setFlashButton = findViewById(R.id.flashMode) as ImageButton?
        assert(setFlashButton != null)
        Log.e(TAG, "setFlash found")

        keepFlashButton = findViewById(R.id.flashSign) as ImageButton?
        assert(keepFlashButton != null)
        Log.e(TAG, "keep found")

        cancelButton = findViewById(R.id.btn_cancel) as Button?
        assert(cancelButton != null)
        Log.e(TAG, "cancelFound")

        notice = findViewById(R.id.noticeView) as TextView?
        assert(notice != null)
        Log.e(TAG, "Notice found")

        infoButton = findViewById(R.id.btn_info) as Button?
        assert(infoButton != null)
        Log.e(TAG, "info found")

        toolbarlvl1 = findViewById(R.id.toolbar) as Toolbar?
        flashToolbar = findViewById(R.id.FlashToolbar)


        // Must come before the tap-count check below, which reads the stored count.
        loadUserData();

        // Users who tapped the preview three or more times in earlier sessions get the shutter
        // unlocked and the tap hint hidden right away.
        if (tapcounts >= 3) {
            hideandenable()
        }


        findViewById<ImageButton>(R.id.debug).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Log.e(TAG, "debug")
                debug();


            }


        })


        // Registered here as well as in onResume, because onResume may have run before this view
        // existed.
        textureView?.setSurfaceTextureListener(textureListener)


        // Each tap on the preview unlocks the shutter, then raises the tap count and saves it for
        // the start-up check.
        textureView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                hideandenable()
                tapcounts++
                saveUserData()

            }


        })


        // Two pointers go to zoom, one to tap-to-focus, three or more are ignored. Returning false
        // lets the texture's click listener see the tap as well.
        textureView?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                if (event != null && event.pointerCount > 1) {
                    if (event.pointerCount == 2) {
                        pinchDistance(event);
                    }


                } else {


                    taptofocus(event!!);
                }

                return false;
            }
        })

        // takePicture itself ignores presses until the shutter has been unlocked.
        takePictureButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                takePicture();
            }
        })


        setAFButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                changeAF();
            }
        })


        flashOnButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onFlash();
            }
        })


        flashOffButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                noFlash()
            }
        })


        flashAutoButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                autoFlash();
            }
        })


        // The flash menu button and the flash sign both swap between the main toolbar and the
        // flash toolbar.
        setFlashButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Log.e(TAG, "set Flash")
                switchFlash()
            }
        })


        keepFlashButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Log.e(TAG, "keep Flash")
                switchFlash()
            }
        })


        // Cancel ends the activity with code -1, which differs from the denial codes 1 and 2 and
        // from the request codes.
        cancelButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                errorReturn(-1)
            }
        })

        infoButton?.setOnClickListener(InfoPopupClickListener(this))

        // Rotates the controls to match how the device is held, without needing a configuration
        // change. A reading of -1 (ORIENTATION_UNKNOWN, as when the device lies flat) is dropped
        // by the first check.
        orilist = object : OrientationEventListener(getBaseContext()) {
            override fun onOrientationChanged(orientation: Int) {
                if (orientation < 0) {
                    return
                }
                // Readings within 30 degrees of the last applied one are ignored. For example,
                // starting from 0, a reading of 100 passes (difference 100) and falls in the 46 to
                // 135 band, so the buttons turn -90 degrees.
                if (Math.abs(mOrientationDeg - orientation) >= 30) {
                    Log.e(TAG, "Change Orientation")
                    Log.e(TAG, orientation.toString())
                    // The bands are centred on 0, 90, 180 and 270 degrees, and readings from 316
                    // to 359 count as upright again.
                    if (orientation <= 45) {
                        rotateButtons(0.0f);
                    } else if (orientation <= 135) {
                        rotateButtons(-90.0f);
                    } else if (orientation <= 225) {
                        rotateButtons(180.0f);
                    } else if (orientation <= 315) {
                        rotateButtons(90.0f);
                    } else {
                        rotateButtons(0.0f)
                    }
                    mOrientationDeg = orientation
                }
            }
        }
        assert(orilist != null)
        Log.e(TAG, "Orientation listener initialised")
        orilist!!.enable()

        val view = findViewById<TextView>(R.id.textView);
        // The hint is looked up by string name; hideandenable later hides this same view.
        view.setText(resources.getString(resources.getIdentifier("tapWarning", "string", packageName)));


        val intent=getIntent();

        val extras = intent.getExtras()

        // The extras set the step counter, the info button label and the image paths. Without any
        // extras, these views keep their layout text.
        if (extras != null && !extras.isEmpty()) {
            setOptions(extras);
        }else{
            Log.e(TAG,"empty");

        }


        // Storage is asked for only here, so it always comes after the camera permission has been
        // granted.
        requestStorage()

    }


    /**
     * Asks only for the camera permission here. All view setup waits in requestCamera until that
     * permission is held, so every view field stays null until then.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        packageN = this.packageName

        Log.e(TAG, "Start Plugin")
        requestCamera()


    }

    /**
     * Goes straight to setupView when the camera permission is already held. Otherwise the answer
     * arrives in onRequestPermissionsResult under REQUEST_CAMERA_PERMISSIO_ONSETUP, which calls
     * setupView on a grant or ends the activity with code 1 on a denial.
     */
    private fun requestCamera() {
        val permcheckCamera = ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.CAMERA
        )
        Log.e(TAG, "check Camera pemission. Permission = " + permcheckCamera.toString())
        if (permcheckCamera != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "request Permission on Setup")
            // The rationale flag is only logged; the permission is requested either way.
            val needperm = ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.CAMERA
            )
            Log.e(TAG, needperm.toString())


            ActivityCompat.requestPermissions(
                    this, //Activity
                    arrayOf<String>(Manifest.permission.CAMERA), //String Array
                    REQUEST_CAMERA_PERMISSIO_ONSETUP                             //int
            )

        } else {

            setupView()
        }
    }

    /**
     * Shows for ten seconds which AE flash modes and which manual-sensor capability the camera
     * lacks, followed by its minimum focus distance. For example, a camera that lacks only
     * auto-flash and reports a minimum focus of 10.0 shows "No Flash Auto " and "min Focus = 10.0"
     * on two lines.
     */
    private fun debug() {
        Log.e(TAG, "Debug fun")
        if (cameraID == null) {
            return
        }
        val manager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val characteristics = manager.getCameraCharacteristics(cameraID!!)
        // A camera that reports no AE modes gets no notice at all.
        val aeModes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES) ?: return

        var notice = ""
        var nooflines = 0
        if (!aeModes.contains(CaptureRequest.CONTROL_AE_MODE_OFF)) {
            Log.e(TAG, "No Flash Off")
            notice += "No Flash Off "
            nooflines++
        }
        if (!aeModes.contains(CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH)) {
            Log.e(TAG, "No Flash Auto")
            if (nooflines > 0) {
                notice += "\n"
            }
            notice += "No Flash Auto "
            nooflines++
        }
        if (!aeModes.contains(CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH)) {
            Log.e(TAG, " No Flash On")
            if (nooflines > 0) {
                notice += "\n"
            }
            notice += "No Flash On "
            nooflines++
        }

        val capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
                ?: return

        if (!capabilities.contains(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR)) {
            Log.e(TAG, "no Manual_Sensor")
            if (nooflines > 0) {
                notice += "\n"
            }
            notice += "No Sensor manual"
        }

        val minFocusDist = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE)

        if (minFocusDist != null) {
            if (nooflines > 0) {
                notice += "\n"
            }
            notice += "min Focus = " + minFocusDist.toString();
        }

        // 10000 ms keeps this longer report on screen well past the default 3000 ms.
        setNotice(notice, 10000)
    }


    /**
     * Finger distance at the previous two-pointer event, in pixels. It starts at 0, so the first
     * pinch event always counts as spreading and zooms in. It is not reset when the fingers lift,
     * so a new pinch is compared with the last distance of the one before.
     */
    var distance = 0.0f
    private fun pinchDistance(m: MotionEvent) {
        val delta_x = m.getX(0) - m.getX(1);
        val delta_y = m.getY(0) - m.getY(1);
        // Straight-line distance between the two pointers. For example, pointers at (0,0) and
        // (300,400) give 500.
        val pointerDistance = Math.sqrt((delta_x * delta_x + delta_y * delta_y).toDouble()).toFloat();
        Log.e(TAG, pointerDistance.toString());
        // zoom direction follows the change of the finger distance since the last event
        zoomCamera(pointerDistance - distance);
        distance = pointerDistance;

    }

    /**
     * Shows the text in the notice view and schedules hiding it after lenght milliseconds. The
     * default is 3000 ms.
     */
    private fun setNotice(text: String, lenght: Long = 3000) {
        notice?.setText(text);
        notice?.setVisibility(View.VISIBLE)
        Log.e(TAG, "vis")
        // Handler() binds to the calling thread's looper, so setNotice has to run on a thread that
        // has one, such as the UI thread.
        Handler().postDelayed({
            Log.e(TAG, "invis")
            notice?.setVisibility(View.INVISIBLE)
        }, lenght)
    }

    /**
     * Reads the launching intent's extras. "shortInfo" becomes the info button label, "text" is
     * only logged, "step" and "maxSteps" fill the step counter, and "imagePath" and
     * "Pictogrampath" name drawables. Missing int extras read as 0, so the counter then shows step
     * 0 of 0.
     */
    private fun setOptions(options: Bundle) {
        vImgpath = options.getString("imagePath");

        infoButton?.setText(options.getString("shortInfo"));
        val text = options.getString("text");
        Log.e(TAG, text.toString());

        val step = options.getInt("step");
        val maxSteps = options.getInt("maxSteps");

        val beginSteps = resources.getString(resources.getIdentifier("beginSteps", "string", packageName));
        val midSteps = resources.getString(resources.getIdentifier("midSteps", "string", packageName));
        val view = findViewById<TextView>(R.id.steps_view);
        // For example, step 2 and maxSteps 6 give "<beginSteps> 2 <midSteps> 6", with both words
        // taken from string resources found by name.
        view.setText(beginSteps + " " + step + " " + midSteps + " " + maxSteps);
        val imgString = options.getString("Pictogrampath");
        // A path becomes a drawable lookup through its file name. "icons/leaf.png" splits into
        // "icons" and "leaf.png", and "leaf" is then looked up. Paths without a slash are skipped,
        // and so are file names without exactly one dot.
        if (imgString != null) {
            val imgElements = imgString.split("/")
            if (imgElements.size > 1) {
                val imgName = imgElements.last().split(".")
                if (imgName.size == 2) {
                    val imgId = resources.getIdentifier(imgName[0], "drawable", packageName)
                    // getIdentifier returns 0 when no drawable has that name.
                    if (imgId != 0) {
                        Log.e(TAG, "found Image " + imgName[0] + " as id = " + imgId)
                        resources.getDrawable(imgId, null)
                    } else {
                        Log.e(TAG, "Image not found")
                    }
                }
            }
        }
        // Copied into a local val so that Kotlin's smart cast to non-null holds. A mutable
        // property like vImgpath cannot be smart-cast.
        val vImgpathOfmine = vImgpath;
        if (vImgpathOfmine != null) {
            val imgElements = vImgpathOfmine.split("/")
            if (imgElements.size > 1) {
                val imgName = imgElements.last().split(".")
                if (imgName.size == 2) {
                    val imgId = resources.getIdentifier(imgName[0], "drawable", packageName)
                    if (imgId != 0) {
                        Log.e(TAG, "found Image " + imgName[0] + " as id = " + imgId)
                        resources.getDrawable(imgId, null)
                    } else {
                        Log.e(TAG, "Image not found")
                    }
                }
            }
        }
    }

    /**
     * Current digital zoom factor, where 1 shows the whole sensor.
     */
    private var zoomLevel: Float = 1.0f
    /**
     * Only the sign of factor matters: each call moves zoomLevel by 0.05, kept between 1 and
     * SCALER_AVAILABLE_MAX_DIGITAL_ZOOM (1 when that key is absent, which pins the zoom). The crop
     * goes onto the shared builder, and updatePreview submits it.
     */
    private fun zoomCamera(factor: Float) {

        if (cameraID == null) {
            return
        }
        val manager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val characteristics = manager.getCameraCharacteristics(cameraID!!)
        val maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 1f
        var newZoom = zoomLevel
        if (factor < 0) {
            newZoom = Math.max(zoomLevel - 0.05f, 1f)
        }
        if (factor > 0) {
            newZoom = Math.min(zoomLevel + 0.05f, maxZoom)
        }
        // A factor of 0 means the finger distance did not change, so nothing is resubmitted. At a
        // limit, newZoom equals zoomLevel and the same crop is sent again.
        if (factor == 0f || newZoom == 0f) {
            return
        }
        zoomLevel = newZoom
        val sensorRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) ?: return

        // crop a centered region that is 1/zoomLevel of the sensor size
        val deltaX = sensorRect.width() - Math.round(sensorRect.width() * (1f / zoomLevel))
        val deltaY = sensorRect.height() - Math.round(sensorRect.height() * (1f / zoomLevel))
        val left = deltaX / 2
        val top = deltaY / 2

        // Worked example: a 4000x3000 active array at zoom 1.25 keeps 3200x2400, so deltaX is 800
        // and deltaY is 600. The crop is Rect(400, 300, 3600, 2700).
        val cropRegion = Rect(
                left,
                top,
                sensorRect.width() - left,
                sensorRect.height() - top
        )
        captureRequestBuilder?.set(CaptureRequest.SCALER_CROP_REGION, cropRegion)
        updatePreview()
    }

    /**
     * Hides the flash buttons for AE modes the camera does not list, and hides the AF lock button
     * when the camera lacks manual sensor control. openCamera calls it right after asking for the
     * device, and it needs only the characteristics, not the open device.
     */
    private fun preflightCheck() {
        if (cameraID == null) {
            return
        }
        val manager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val characteristics = manager.getCameraCharacteristics(cameraID!!)
        val aeModes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES) ?: return

        var avail = 0;
        if (!aeModes.contains(CaptureRequest.CONTROL_AE_MODE_OFF)) {
            Log.e(TAG, "No Flash Off")
            flashOffButton?.setVisibility(View.GONE)
            avail += 1
        }
        if (!aeModes.contains(CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH)) {
            Log.e(TAG, "No Flash Auto")
            flashAutoButton?.setVisibility(View.GONE)
            avail += 1

        }
        if (!aeModes.contains(CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH)) {
            Log.e(TAG, "No Flash On")
            flashOnButton?.setVisibility(View.GONE)
            avail += 1
        }
        // When two or three of the three flash modes are missing, the flash menu button is hidden
        // as well. With only one missing, two choices remain and the menu stays.
        if (avail > 1) {
            setFlashButton?.setVisibility(View.GONE)
        }

        val capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES) ?: return

        if (!capabilities.contains(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR)) {
            Log.e(TAG, "no Manual_Seensor")
            setAFButton?.setVisibility(View.GONE)
        }
    }

    /**
     * Unlocks the shutter and hides the tap hint. Calling it again changes nothing further.
     */
    private fun hideandenable() {
        takePictureButton?.setEnabled(true);
        takePhotounlocked = true;
        val txt = findViewById<TextView>(R.id.textView)
        txt.setVisibility(View.INVISIBLE)

    }

    /**
     * True while the flash toolbar is shown in place of the main toolbar.
     */
    private var flashOpen = false;

    /**
     * Swaps visibility and enabled state between the two toolbars. Each successful flash choice
     * calls it once, which closes the flash toolbar again.
     */
    private fun switchFlash() {

        if (flashOpen) {
            toolbarlvl1?.setEnabled(true)
            toolbarlvl1?.setVisibility(View.VISIBLE)
            flashToolbar?.setEnabled(false)
            flashToolbar?.setVisibility(View.INVISIBLE)
            flashOpen = false
        } else {
            toolbarlvl1?.setEnabled(false)
            toolbarlvl1?.setVisibility(View.INVISIBLE)
            flashToolbar?.setEnabled(true)
            flashToolbar?.setVisibility(View.VISIBLE)
            flashOpen = true
        }

    }


    /**
     * Turns the flash off with auto exposure kept on, only if the camera lists AE mode OFF;
     * otherwise nothing changes and the flash toolbar stays open.
     */
    private fun noFlash() {

        if (cameraID == null) {
            return
        }
        Log.e(TAG, "Flassh off")
        val manager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val characteristics = manager.getCameraCharacteristics(cameraID!!)
        val aeModes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES) ?: return
        if (aeModes.contains(CaptureRequest.CONTROL_AE_MODE_OFF)) {
            // With AE mode ON the camera follows FLASH_MODE, so FLASH_MODE_OFF keeps the flash
            // dark while exposure stays automatic.
            captureRequestBuilder?.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
            captureRequestBuilder?.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF)
            // The same icon goes on both the flash sign and the flash menu button, so both show
            // the current mode.
            val ImageResource = resources.getIdentifier("flash_off_white", "drawable", packageName)
            findViewById<ImageButton>(R.id.flashSign)?.setImageResource(ImageResource)
            setFlashButton?.setImageResource(ImageResource)
            updatePreview()
            switchFlash()
            val notice = resources.getString(resources.getIdentifier("flash_off", "string", packageName));
            setNotice(notice)
        }
    }

    /**
     * Switches AE to auto-flash only when the camera lists that mode; otherwise nothing changes
     * and the flash toolbar stays open. Under this AE mode the camera decides on its own when to
     * fire, and the FLASH_MODE left on the builder is not used.
     */
    private fun autoFlash() {

        if (cameraID == null) {
            return
        }
        Log.e(TAG, "Flassh Auto")
        val manager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val characteristics = manager.getCameraCharacteristics(cameraID!!)
        val aeModes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES) ?: return
        if (aeModes.contains(CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH)) {
            captureRequestBuilder?.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH)
            val ImageResource = resources.getIdentifier("flash_auto_white", "drawable", packageName)
            findViewById<ImageButton>(R.id.flashSign)?.setImageResource(ImageResource)
            setFlashButton?.setImageResource(ImageResource)
            updatePreview()
            switchFlash()
            val notice = resources.getString(resources.getIdentifier("flash_auto", "string", packageName));
            setNotice(notice)

        }

    }

    /**
     * Works like autoFlash but with AE mode ON_ALWAYS_FLASH. The still in takePicture gets this
     * mode by copying CONTROL_AE_MODE from the shared builder.
     */
    private fun onFlash() {

        if (cameraID == null) {
            return
        }
        Log.e(TAG, "Flash on")
        val manager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val characteristics = manager.getCameraCharacteristics(cameraID!!)

        val aeModes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES) ?: return
        if (aeModes.contains(CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH)) {
            captureRequestBuilder?.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH)
            val ImageResource = resources.getIdentifier("flash_on_white", "drawable", packageName)
            findViewById<ImageButton>(R.id.flashSign)?.setImageResource(ImageResource)
            setFlashButton?.setImageResource(ImageResource)
            updatePreview()
            switchFlash()
            val notice = resources.getString(resources.getIdentifier("flash_on", "string", packageName));
            setNotice(notice)
        }

    }

    private fun draw() {
    }

    var mPaint: Paint = Paint().apply {
        color = 0xff00ff00.toInt()
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        strokeWidth = 8f
        isAntiAlias = true

    }

    private fun onDraw(c: Canvas) {

        c.drawColor(Color.TRANSPARENT);

        c.drawCircle(10f,10f,10f,mPaint);
    }

    private fun drawonView() {
        val canvas = textureView!!.lockCanvas();
        canvas.drawCircle(10f, 10f, 10f, mPaint);

        textureView!!.unlockCanvasAndPost(canvas);

    }

    /**
     * Runs for every single-pointer touch event but acts only on a press. It also needs focus to
     * be unlocked and the camera to support at least one AF region. It maps the touch point onto
     * the sensor, cancels any running focus, starts an AUTO focus scan on a 50x50 sensor-pixel
     * region there, then resumes the preview with that region.
     */
    private fun taptofocus(m: MotionEvent) {

        if (cameraID == null) {
            return
        }
        Log.e(TAG, "Trying to Focus")
        val manager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val characteristics = manager.getCameraCharacteristics(cameraID!!)
        val pointerCount = m.pointerCount
        val maxAFRegioncount = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) ?: return

        // pointerCount is at least 1 for any touch, so the AF lock, region support and focusing
        // flag are what decide.
        if (pointerCount >= 1 && !vAFLocked && maxAFRegioncount >= 1 && !focusing) {
            Log.e(TAG, "Begin Focus");
            focusing = true;
            val sx = m.getX(0);
            val sy = m.getY(0);

            Log.e(TAG, sx.toString());
            Log.e(TAG, sy.toString());

            var actionString: String;
            when (m.actionMasked) {
                MotionEvent.ACTION_DOWN -> actionString = "DOWN"
                MotionEvent.ACTION_UP -> actionString = "UP"
                MotionEvent.ACTION_POINTER_DOWN -> actionString = "PNTR DOWN"
                MotionEvent.ACTION_POINTER_UP -> actionString = "PNTR UP"
                MotionEvent.ACTION_MOVE -> actionString = "MOVE"
                else -> actionString = ""
            }

            // Moves and lifts are ignored, so dragging a finger does not restart the focus.
            if (actionString == "DOWN" || actionString == "PNTR DOWN") {
                Log.e(TAG, "Tap detected");
                val sensorArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) ?: return

                // map the touch point from view coordinates to sensor coordinates
                val y = ((sy / textureView!!.height) * sensorArraySize.height()).toInt()
                val x = ((sx / textureView!!.width) * sensorArraySize.width()).toInt()
                val halfTouchwith = 25
                val halfTouchHeight = 25
                // MeteringRectangle takes x, y, width and height. A touch at (540, 960) on a
                // 1080x1920 view with a 4000x3000 array gives x=2000 and y=1500, so the rectangle
                // is (1975, 1475, 50, 50). Near the top or left edge the corner is clamped to 0.
                val afTargetRect = MeteringRectangle(
                        max(x - halfTouchwith, 0), max(y - halfTouchHeight, 0),
                        halfTouchwith * 2, halfTouchHeight * 2,
                        MeteringRectangle.METERING_WEIGHT_MAX - 1
                )

                val afRegions = Array(1) { afTargetRect };

                // The repeating preview is stopped before the two one-shot requests below, and
                // updatePreview starts it again at the end.
                cameraCaptureSessions?.stopRepeating()


                // The first one-shot request cancels any scan in progress and turns AF off.
                captureRequestBuilder?.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL)
                captureRequestBuilder?.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF)
                cameraCaptureSessions?.capture(captureRequestBuilder!!.build(), null, mBackgroundHandler)


                // The second request carries the region, AUTO mode and the START trigger, which
                // begins a single focus scan.
                captureRequestBuilder?.set(CaptureRequest.CONTROL_AF_REGIONS, afRegions)

                captureRequestBuilder?.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
                captureRequestBuilder?.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO)
                captureRequestBuilder?.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START)
                captureRequestBuilder?.get(CaptureRequest.CONTROL_AF_TRIGGER)
                cameraCaptureSessions?.capture(captureRequestBuilder!!.build(), null, mBackgroundHandler)


                // The trigger is reset to IDLE before the builder becomes the repeating request
                // again. A START left there would be sent again with every preview frame.
                captureRequestBuilder?.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE)



                // Resubmits the repeating request, which now carries the new region and AUTO focus
                // mode, without aborting the focus captures queued above.
                updatePreview(false);
                hideandenable();

            }

            focusing = false;
        }

    }

    /**
     * Toggles between AUTO focus and a lens held at a fixed distance. It unlocks when the camera
     * lacks manual sensor control or focus is already locked: AF goes to AUTO and the unlocked
     * icon is shown. Otherwise it turns AF off, sets the lens to LENS_INFO_MINIMUM_FOCUS_DISTANCE
     * (the closest focus the lens reports, in diopters) and shows the locked icon.
     */
    private fun changeAF() {

        if (cameraID == null) {
            return
        }
        val manager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val characteristics = manager.getCameraCharacteristics(cameraID!!)
        val capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES) ?: return

        if (!capabilities.contains(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR) || vAFLocked) {

            previewBuilder = cameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            previewBuilder?.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO)
            captureRequestBuilder?.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO)
            vAFLocked = false;
            val iconResource = resources.getIdentifier("af_unlocked_white", "drawable", packageName)

            setAFButton?.setImageResource(iconResource)
        } else {
            previewBuilder = cameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            previewBuilder?.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO)
            captureRequestBuilder?.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF)
            // Without a reported minimum distance the method returns here. AF is already off on
            // the builder, but vAFLocked, the icon and the preview are left unchanged.
            val minFocusDist = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) ?: return
            captureRequestBuilder?.set(CaptureRequest.LENS_FOCUS_DISTANCE, minFocusDist)
            vAFLocked = true;
            val iconResource = resources.getIdentifier("af_locked_white", "drawable", packageName)
            Log.e(TAG, "Setting locked :" + iconResource.toString())

            setAFButton?.setImageResource(iconResource)
        }
        updatePreview();
    }

    /**
     * Must run before any camera call that passes mBackgroundHandler. onResume calls it before it
     * opens the camera.
     */
    protected fun startBackgroundThread() {
        mBackgroundThread = HandlerThread("Camera Background")
        mBackgroundThread?.start()
        mBackgroundHandler = Handler(mBackgroundThread?.getLooper())
    }

    /**
     * quitSafely lets callbacks that are already queued run, and join waits for the thread to end
     * before the handler is dropped. If the join is interrupted, both fields keep their old
     * values.
     */
    protected fun stopBackgroundThread() {
        mBackgroundThread?.quitSafely()
        try {
            mBackgroundThread?.join()
            mBackgroundThread = null
            mBackgroundHandler = null
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

    }

    /**
     * Reads the saved tap count from this activity's private preferences, or 0 on first run.
     */
    protected fun loadUserData() {
        val preferenceSettings = getPreferences(Context.MODE_PRIVATE)
        tapcounts = preferenceSettings.getInt("userCount", 0)


    }

    /**
     * commit writes synchronously on the calling thread, here the UI thread, and its result only
     * decides whether the log line appears.
     */
    protected fun saveUserData() {
        val editor = getPreferences(Context.MODE_PRIVATE).edit()
                .putInt("userCount", tapcounts)
        if (editor.commit()) {
            Log.e(TAG, "change Saved")
        }
    }

    /**
     * Takes one JPEG through a new capture session whose outputs are a fresh ImageReader and the
     * preview texture. It saves the bytes to external storage and finishes the activity from save.
     * The size is the first JPEG size the camera lists, or 640x480 when none is listed. Creating
     * this session replaces the preview session on the device.
     */
    protected fun takePicture() {

        if (cameraDevice == null) {
            Log.e(TAG, "cameraDevice is null")
            return
        }
        // Presses come here before the preview is tapped or the start-up unlock has run; they are
        // ignored.
        if (takePhotounlocked == false) {
            return
        }
        Log.e(TAG, "TakePhoto")
        val manager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {

            if (cameraDevice == null) {
                return
            }

            val characteristics = manager.getCameraCharacteristics(cameraDevice!!.id)

            val streamConfigurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            var jpegSizes: Array<Size>? = null
            if (streamConfigurationMap != null) {
                jpegSizes = streamConfigurationMap.getOutputSizes(ImageFormat.JPEG)
            }
            var width = 640
            var height = 480

            // Index 0 is whichever size the camera lists first; no sorting by size happens here.
            if (jpegSizes != null && jpegSizes.size != 0) {
                width = jpegSizes!![0].getWidth()
                height = jpegSizes!![0].getHeight()
            }
            // With maxImages 1 the reader holds only one frame, which acquireLatestImage below
            // takes and the finally block closes.
            val reader = ImageReader.newInstance(width, height, ImageFormat.JPEG, 1)
            // Kept so that closeCamera closes it.
            imageReader = reader
            val outputSurfaces = ArrayList<Surface>(2)
            outputSurfaces.add(reader.surface)
            // The preview texture is also an output of the new session, but the still request
            // below targets only the reader.
            outputSurfaces.add(Surface(textureView?.getSurfaceTexture()))
            val captureBuilder = cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)
            captureBuilder.addTarget(reader.surface)
            captureBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
            // The still carries the flash, crop and focus chosen on the preview.
            captureRequestBuilder?.get(CaptureRequest.CONTROL_AE_MODE)?.let { captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, it) }
            captureRequestBuilder?.get(CaptureRequest.FLASH_MODE)?.let { captureBuilder.set(CaptureRequest.FLASH_MODE, it) }
            captureRequestBuilder?.get(CaptureRequest.SCALER_CROP_REGION)?.let { captureBuilder.set(CaptureRequest.SCALER_CROP_REGION, it) }
            captureRequestBuilder?.get(CaptureRequest.CONTROL_AF_MODE)?.let { captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, it) }
            captureRequestBuilder?.get(CaptureRequest.CONTROL_AF_REGIONS)?.let { captureBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, it) }
            captureRequestBuilder?.get(CaptureRequest.LENS_FOCUS_DISTANCE)?.let { captureBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, it) }
            // The current display rotation, not the OrientationEventListener reading, chooses the
            // JPEG rotation through ORIENTATIONS.
            val rotation = windowManager.defaultDisplay.rotation
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, ORIENTATIONS.get(rotation))
            // The file name is the current epoch time in milliseconds followed by .jpg, placed in
            // the root of external storage.
            val filename = Calendar.getInstance().getTime().getTime().toString()
            val file = File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + filename + ".jpg")
            // Runs on mBackgroundHandler's thread once the JPEG frame arrives, and writes to the
            // file local created above.
            val readerListener = object : ImageReader.OnImageAvailableListener {
                override fun onImageAvailable(imageReader: ImageReader?) {
                    var image: Image? = null
                    Log.e(TAG, "got Photo")
                    try {
                        image = imageReader!!.acquireLatestImage()
                        // A JPEG image has a single plane holding the compressed bytes, and the
                        // copy is sized from the buffer's capacity.
                        val buffer = image!!.getPlanes()[0].getBuffer()
                        val bytes = ByteArray(buffer.capacity())
                        buffer.get(bytes)
                        Log.e(TAG, "got Bytes")
                        save(bytes)
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    } finally {
                        if (image != null) {
                            image.close()
                        }
                    }
                }
                @Throws(IOException::class)
                private fun save(bytes: ByteArray) {
                    var outputStream: OutputStream? = null
                    try {
                        Log.e(TAG, "saving Photo")

                        outputStream = FileOutputStream(file)
                        outputStream.write(bytes)

                        returnImagePath = file.absolutePath;
                        Log.e(TAG, returnImagePath)

                    } finally {

                        // A stream that never opened, or a write that failed, leaves
                        // returnImagePath null and ends the activity cancelled; once written, the
                        // activity finishes through successReturn.
                        if (outputStream != null) {
                            outputStream.close()
                            Log.e(TAG, "Output closed")
                        }
                        if (returnImagePath != null) {
                            successReturn()
                        } else {
                            errorReturn()
                        }
                    }
                }
            }
            // The listener is set before the capture is submitted, so the frame cannot arrive
            // unheard.
            reader.setOnImageAvailableListener(readerListener, mBackgroundHandler)
            val captureListener: CameraCaptureSession.CaptureCallback = TakePictureCaptureListener()
            if (cameraDevice != null) {
                // Session setup is asynchronous, so the still is submitted only from onConfigured,
                // on the background handler. If configuration fails, nothing is captured and the
                // activity stays open.
                cameraDevice!!.createCaptureSession(outputSurfaces, object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(session: CameraCaptureSession?) {
                        try {
                            if (session != null) {
                                session.capture(captureBuilder.build(), captureListener, mBackgroundHandler)
                            }
                        } catch (e: CameraAccessException) {
                            e.printStackTrace()
                        }
                    }

                    override fun onConfigureFailed(session: CameraCaptureSession?) {

                    }
                }, mBackgroundHandler)
            }
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }


    }


    /**
     * Called from stateCallback.onOpened. It sizes the preview texture, creates a fresh preview
     * builder that targets it, and opens a session whose onConfigured stores the session and
     * starts the repeating preview through updatePreview.
     */
    protected fun createCameraPreview() {
        try {
            val texture: SurfaceTexture? = textureView!!.getSurfaceTexture()
            assert(texture != null)
            // openCamera normally sets the size first. This fallback reads it from the opened
            // device, and ends the activity when there is no device.
            if(imageDimensions==null) {
                if (cameraDevice != null) {
                    val manager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
                    cameraID = cameraDevice?.id
                    val characteristics = manager.getCameraCharacteristics(cameraID!!)

                    val config: StreamConfigurationMap
                    config = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)

                            ?: return

                    // The first listed SurfaceTexture size is used, whatever its aspect ratio.
                    imageDimensions = config.getOutputSizes(SurfaceTexture::class.java)[0]

                } else {
                    errorReturn()
                    return
                }
            }
            if (texture !=null){
                val imgdim=imageDimensions!!;
                texture.setDefaultBufferSize(imgdim.width, imgdim.height);
            }else{
                errorReturn()
                return
            }

            val surface = Surface(texture)
            captureRequestBuilder = cameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            captureRequestBuilder?.addTarget(surface)

            // The null handler makes the session callbacks run on the calling thread's looper.
            // Since onOpened also arrives with a null handler from openCamera, that is the main
            // thread.
            cameraDevice!!.createCaptureSession(Arrays.asList(surface),
                    object : CameraCaptureSession.StateCallback(){
                        override fun onConfigured(session: CameraCaptureSession?) {

                            // The device may have been closed, for example by onPause, while the
                            // session was being configured.
                            if(cameraDevice == null){
                                return;
                            }
                            cameraCaptureSessions = session
                            updatePreview()
                        }

                        override fun onConfigureFailed(session: CameraCaptureSession?) {
                            Toast.makeText(applicationContext,"Config changed",Toast.LENGTH_SHORT).show();
                        }
                            }, null)

        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
    }

    /**
     * Write and read are asked together under REQUEST_STORAGE_PERMISSION, and denying either ends
     * the activity with code 2.
     */
    private fun requestStorage() {
        val permcheckWrite = ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        Log.e(TAG, "look up Permission external storage write")
        // Both are asked in one request: a second request while the first is pending would be
        // answered with no grants.
        val missing = ArrayList<String>()
        if (permcheckWrite != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "request Permission external storage")
            missing.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            Log.e(TAG, "Permission external storage: " + permcheckWrite.toString())
        }
        val permcheckRead = ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.READ_EXTERNAL_STORAGE
        )
        Log.e(TAG, "look up Permission external storage read")
        if (permcheckRead != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "request Permission external storage")
            missing.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        } else {
            Log.e(TAG, "Permission external storage: " + permcheckRead.toString())
        }
        // When both permissions are already held, nothing is requested and no result callback
        // follows.
        if (missing.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                    this, //Activity
                    missing.toTypedArray(), //String Array
                    REQUEST_STORAGE_PERMISSION                             //int
            )
        }
    }

    /**
     * Opens the first camera in cameraIdList after checking the camera permission. Without that
     * permission it asks under REQUEST_CAMERA_PERMISSION, and the grant calls openCamera again.
     * The device arrives later in stateCallback.onOpened, while preflightCheck updates the buttons
     * right away.
     */
    private fun openCamera() {
        val permcheckCamera = ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.CAMERA
        )
        if (permcheckCamera != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "request Permission")
            val needperm = ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.CAMERA
            )
            Log.e(TAG, needperm.toString())


            ActivityCompat.requestPermissions(
                    this, //Activity
                    arrayOf<String>(Manifest.permission.CAMERA), //String Array
                    REQUEST_CAMERA_PERMISSION                             //int
            )
        } else {
            val manager = getSystemService(Context.CAMERA_SERVICE) as CameraManager

            Log.e(TAG, "Camera is open")
            try {
                cameraID = manager.cameraIdList.get(0);
                val characteristics = manager.getCameraCharacteristics(cameraID!!)

                val config: StreamConfigurationMap? = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                if (config == null) {
                    errorReturn()
                    return
                }

                imageDimensions = config.getOutputSizes(SurfaceTexture::class.java)[0]
                Log.e(TAG, imageDimensions.toString())

                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_CAMERA_PERMISSION)
                }
                // The null handler delivers stateCallback on this thread's looper, which is the
                // main thread.
                manager.openCamera(cameraID!!, stateCallback, null)
                preflightCheck()
            } catch (e: CameraAccessException) {
                e.printStackTrace()
            }

        }

    }

    /**
     * Pushes the current captureRequestBuilder as the session's repeating request. By default it
     * first aborts queued and in-flight captures; taptofocus passes false so its one-shot focus
     * requests survive. It does nothing until the device is open, and the request is set only once
     * the preview session exists.
     */
    protected fun updatePreview(abort: Boolean = true) {
        if (cameraDevice == null) {
            Log.e(TAG, "updatePreview error, return");
            return
        }
        Log.e(TAG, "Update Preview");
        if (abort && cameraCaptureSessions != null){
            cameraCaptureSessions?.abortCaptures()
        }
        // Every submission forces CONTROL_MODE AUTO, so that the AE, AF and flash keys on the
        // builder are what the camera follows.
        captureRequestBuilder!!.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
        try {
            cameraCaptureSessions?.setRepeatingRequest(captureRequestBuilder!!.build(), null, mBackgroundHandler)
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }

    }

    /**
     * Each field is checked first, so calling this with nothing open does nothing.
     */
    private fun closeCamera() {
        if (null != cameraDevice) {
            cameraDevice!!.close()
            cameraDevice = null
        }
        // Closing the device closed its session too.
        cameraCaptureSessions = null
        if (null != imageReader) {
            imageReader!!.close()
            imageReader = null
        }
    }


    /**
     * Codes passed to errorReturn: 1 when camera is denied, 2 when storage is denied, and the
     * request code itself when grantResults is empty because the request was interrupted. Only the
     * first grant result is read, except for storage, where any denial counts.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        Log.e(TAG, "Request Result")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Request codes other than these three get only the super call above.
        if (requestCode == REQUEST_CAMERA_PERMISSION || requestCode == REQUEST_STORAGE_PERMISSION || requestCode == REQUEST_CAMERA_PERMISSIO_ONSETUP) {
            if (grantResults.size == 0) {

                errorReturn(requestCode);
                return;
            }
            if (requestCode == REQUEST_CAMERA_PERMISSION) {
                Log.e(TAG, "Request Camera")
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    Log.e(TAG, "Request denied")
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                        // Permission denied with checking "Do not ask again".
                        Toast.makeText(this, "Sorry! Can't use this plugin without CameraPermission! Request denied permanently!", Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(this, "Sorry! Can't use this pligun without CameraPermission!", Toast.LENGTH_LONG).show()
                    }
                    errorReturn(1)
                    return
                } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, "Perm granted")
                    openCamera();
                    return
                }
            } else if (requestCode == REQUEST_STORAGE_PERMISSION) {
                Log.e(TAG, "Request Storage")
                // Every result is checked, because requestStorage may ask for one permission or
                // for two.
                if (grantResults.contains(PackageManager.PERMISSION_DENIED)) {
                    Log.e(TAG, "Request denied")
                    Toast.makeText(this, "Sorry! Can't use this without Storage Permission!", Toast.LENGTH_LONG).show()
                    errorReturn(2);
                    return
                }
            } else {
                Log.e(TAG, "Request Camera on Setup")
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    Log.e(TAG, "Request denied")
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                        // Permission denied with checking "Do not ask again".
                        Toast.makeText(this, "Sorry! Can't use this plugin without CameraPermission! Request denied permanently!", Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(this, "Sorry! Can't use this pligun without CameraPermission!", Toast.LENGTH_LONG).show()
                    }
                    errorReturn(1)
                    return
                } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, "Perm granted")
                    setupView();
                    return
                }

            }


        }
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        checkOrientation(newConfig)
    }

    /**
     * Landscape turns the buttons by -90 degrees and portrait sets them back to 0. Any other
     * orientation leaves them as they are.
     */
    private fun checkOrientation(config: Configuration?) {

        if (config != null) {
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                rotateButtons(-90f)
            }

            if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                rotateButtons(0f)
            }

        }


    }

    /**
     * Turns the overlay controls and the hint text to orientationDeg and moves the hint to the
     * matching edge of the preview. The hint is placed only for 0, 90, 180 and -90; any other
     * angle gives it plain wrap-content params with no rules. With a root view group it uses
     * ChangeTransform transitions; otherwise it uses a 500 ms RotateAnimation that starts from 0
     * degrees.
     */
    private fun rotateButtons(orientationDeg: Float) {

        val infoView = findViewById<TextView>(R.id.textView);
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        if (orientationDeg == 90f) {
            params.addRule(RelativeLayout.ALIGN_RIGHT, findViewById<TextureView>(R.id.texture).getId());
            params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            // Margins here are raw pixels, not dp.
            params.setMargins(0, 0, 800, 0)
        } else if (orientationDeg == 180f) {
            params.addRule(RelativeLayout.ALIGN_BOTTOM, findViewById<TextureView>(R.id.texture).getId());
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            params.setMargins(0, 0, 0, 20)
        } else if (orientationDeg == -90f) {
            params.addRule(RelativeLayout.ALIGN_LEFT, findViewById<TextureView>(R.id.texture).getId());
            params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            params.setMargins(800, 0, 0, 0)
        } else if (orientationDeg == 0f) {
            params.addRule(RelativeLayout.ALIGN_BOTTOM, findViewById<TextureView>(R.id.texture).getId());
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            params.setMargins(0, 0, 0, 20)
        }


        if (viewGroup != null) {

            // Rotations set after beginDelayedTransition are animated by ChangeTransform from each
            // view's old angle to its new one.
            val transition = ChangeTransform()
            transition.setDuration(0)

            infoView.setLayoutParams(params);
            TransitionManager.beginDelayedTransition(viewGroup!!, transition)
            infoView.setRotation(orientationDeg)
            transition.setDuration(300)
            TransitionManager.beginDelayedTransition(viewGroup!!, transition);
            cancelButton!!.setRotation(orientationDeg)
            infoButton!!.setRotation(orientationDeg)
            flashAutoButton!!.setRotation(orientationDeg)
            flashOffButton!!.setRotation(orientationDeg)
            flashOnButton!!.setRotation(orientationDeg)
            setAFButton!!.setRotation(orientationDeg)
            setFlashButton!!.setRotation(orientationDeg)
            keepFlashButton!!.setRotation(orientationDeg)

        } else {

            // Fallback when there is no root layout: all controls share one AnimationSet, and
            // fillAfter keeps them drawn at the end angle. A view animation like this does not
            // change the views' real rotation property.
            val anim = AnimationSet(true)
            anim.interpolator = DecelerateInterpolator()
            anim.fillAfter = true
            anim.isFillEnabled = true
            val rotateAnimation = RotateAnimation(0f, orientationDeg,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f)

            rotateAnimation.duration = 500
            rotateAnimation.fillAfter = true

            anim.addAnimation(rotateAnimation)

            cancelButton!!.setAnimation(anim)
            infoButton!!.setAnimation(anim)
            flashAutoButton!!.setAnimation(anim)
            flashOffButton!!.setAnimation(anim)
            flashOnButton!!.setAnimation(anim)
            setAFButton!!.setAnimation(anim)
            setFlashButton!!.setAnimation(anim)
            keepFlashButton!!.setAnimation(anim)
            infoView.setAnimation(anim)
            infoView.setLayoutParams(params);

            anim.startNow()
        }
    }

    /**
     * Starts the handler thread, then opens the camera if the preview surface is ready, or leaves
     * it to textureListener. Before setupView has run, textureView is null, and neither branch
     * does anything with the camera.
     */
    override fun onResume() {

        super.onResume()
        Log.e(TAG, "onResume")
        startBackgroundThread()
        if (textureView != null && textureView!!.isAvailable()) {

            openCamera()
        } else {

            textureView?.setSurfaceTextureListener(textureListener)
        }
    }

    override fun onPause() {

        super.onPause()
        Log.e(TAG, "onPause")
        // onResume opens the camera again.
        closeCamera()
        stopBackgroundThread()

    }

    /**
     * Ends with RESULT_CANCELED and puts the reason in the "code" extra: -1 from cancel, 1 or 2
     * from a denial, or a request code. It aborts captures and closes the device before finishing.
     */
    fun errorReturn(code: Int) {
        val errorIntent = Intent()
        errorIntent.putExtra("code", code)
        setResult(RESULT_CANCELED, errorIntent)
        if (cameraCaptureSessions != null){
            cameraCaptureSessions?.abortCaptures()
        }
        if(cameraDevice != null){
            cameraDevice?.close()
        }
        finish()
    }

    /**
     * Ends with RESULT_CANCELED and no "code" extra. It is used when the camera configuration or
     * surface is missing, and by save when nothing was written. The device is left to closeCamera
     * in onPause.
     */
    fun errorReturn() {
        setResult(RESULT_CANCELED, Intent());
        finish()
    }


    /**
     * Returns the saved JPEG's absolute path as the "path" extra with RESULT_OK. It is called only
     * from save after returnImagePath has been set, which the !! relies on.
     */
    fun successReturn() {

        val resultIntent = Intent()
        Log.e(TAG,"return path: " + returnImagePath!!)
        resultIntent.putExtra("path", returnImagePath)
        setResult(RESULT_OK, resultIntent)
        cameraDevice?.close();
        Log.e(TAG, "Finish him")
        finish();
    }

    /**
     * Returns true without adding any items.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        return true
    }

    /**
     * Reports every item as handled without acting on it.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return true
    }
}
