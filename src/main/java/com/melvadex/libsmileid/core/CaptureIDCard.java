/*
 * Runs a tap-to-capture ID card camera on a SurfaceView with the legacy Camera API. The
 * constructor wires up the surface callback, the touch listener, the prompt timer and the picture
 * callback, and surfaceCreated opens the back camera and starts the preview. A tap sets focus
 * areas and repaints the overlay. The overlay's onDraw arms capture when the tap lies inside the
 * central guide box, then autofocuses (or shoots directly) and takes the picture. The JPEG is
 * cropped, optionally searched for a face, stored in LanreNixSingleton and saved by
 * SaveIDCardImagesService, and the result goes to the IDCaptureCompleteListener through onComplete
 * or onError. pause, stop and onStop release the camera.
 */
package com.melvadex.libsmileid.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.mlkit.vision.face.Face;
import com.melvadex.libsmileid.R;
import com.melvadex.libsmileid.core.concurrent.ExecutorSupplier;
import com.melvadex.libsmileid.exception.SIDException;
import com.melvadex.libsmileid.utils.AppData;
import com.melvadex.libsmileid.utils.SIDError;
import com.melvadex.libsmileid.utils.SIDLog;
import com.melvadex.libsmileid.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds one capture session for a single tag. The camera, the tap state and the flags are fields
 * shared by UI callbacks, camera callbacks and the background setup task.
 */
@Deprecated
@SuppressWarnings("deprecation")
public class CaptureIDCard implements SurfaceHolder.Callback {
    private Context context;
    private AppData appData;
    private static final String LOG_TAG = "CaptureIDCard";
    private String tag = "";
    private SurfaceHolder surfaceHolder;
    private SurfaceView surfaceView;
    private Camera camera;
    private Camera.Parameters cameraParameters;
    /**
     * Target resolution. It starts from the VideoCaps maxima and drives lens and preview setup.
     * computeOptimalResolution may replace it before the picture size is chosen.
     */
    private int horizontalResolution = 0;
    private int verticalResolution = 0;
    private CameraUtils cameraUtils;
    private LanreNixSingleton lanreNixSingleton;
    private TextView messageView;
    private Handler promptHandler;
    private Handler touchHandler;
    private int screenRotation = 0;
    /**
     * Set by onDraw only when the last tap fell inside the guide box; captureImage does nothing
     * while it is false.
     */
    private boolean captureArmed = false;
    /**
     * Becomes true on the first drawn tap, so the delayed prompt in showPromptMessages no longer
     * rewrites the message.
     */
    private boolean promptDismissed = false;
    /**
     * Counts failed autofocus results since the last armed tap; autoFocusCallback uses it to limit
     * retries.
     */
    private int focusAttempts = 0;
    /**
     * Read in onPictureTaken to choose between the face-detection path and the plain save path.
     */
    private boolean extractProminentFace = false;

    private CaptureConfig captureConfig;

    /**
     * Runs detection and extraction callbacks on the main thread; onStop shuts it down, while stop
     * leaves it running.
     */
    private ScopedExecutor scopedExecutor;
    private String referenceId;

    private Camera.PictureCallback pictureCallback;


    private IDCaptureCompleteListener completeListener = null;
    /**
     * Passed to face detection as a value and to extractFaceFromId as the holder itself; nothing
     * in this class changes it from 0.
     */
    private AtomicInteger orientation = new AtomicInteger(0);

    /**
     * Order matters here. The reference id must exist before deleteIDCardImage removes an earlier
     * image for it, and the handlers and DrawingView must exist before the prompt timer and touch
     * listener use them. The picture callback is built on a background executor, so it is assigned
     * asynchronously. Any failure is logged and reported as error 14.
     */
    public CaptureIDCard(Context context, String tag, SurfaceView surfaceView) {
        try {
            this.tag = tag;
            this.context = context;
            this.appData = AppData.getInstance(context);
            this.referenceId = appData.createReferenceId(tag);
            deleteIDCardImage();
            this.surfaceView = surfaceView;
            messageView = new TextView(context);
            lanreNixSingleton = LanreNixSingleton.getInstance();
            cameraUtils = new CameraUtils();

            captureConfig = new CaptureConfig(context);
            promptHandler = new Handler();
            touchHandler = new Handler();

            scopedExecutor = new ScopedExecutor(TaskExecutors.MAIN_THREAD);


            // Clears the tap circle two seconds after a draw and restores the first message. It
            // acts only while a tap is showing, so the reposts caused by its own redraw do
            // nothing.
            clearTouchRunnable = new Runnable() {
                @Override
                public void run() {
                    if (haveTouch) {
                        drawingView.setHaveTouch(false, new Rect());
                        drawingView.invalidate();
                        // Removes every other pending post on touchHandler, including clears
                        // queued by earlier redraws.
                        touchHandler.removeCallbacksAndMessages(null);
                        messageView.setText(captureConfig.getIdCardMessage1());
                    }
                }
            };
            // Used both as the JPEG rotation and as the preview display orientation in
            // startCameraPreview.
            screenRotation = cameraUtils.getScreenRotation(context);
            drawingView = new DrawingView(context);
            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(this);
            // Push buffers are the surface type the legacy Camera preview needed on old Android
            // versions; newer versions set it automatically.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

            VideoCaps captureIDCardVideoCaps = new VideoCaps();
            horizontalResolution = captureIDCardVideoCaps
                    .maxHorizontalResolution(context);
            verticalResolution = captureIDCardVideoCaps
                    .maxVerticalResolution(context);
            showPromptMessages();
            setUpSurfaceViewTouchEvent();
            ExecutorSupplier.getInstance()
                    .backgroundTask()
                    .execute(new Runnable() {
                        @Override
                        public void run() {
                            setUpJPEGCallback();
                        }
                    });
        } catch (Exception e) {
            SIDLog.e(LOG_TAG, "CaptureIDCard : CaptureIDCard() : An error occurred. " + e.getMessage());
            SIDException sidError = new SIDException(SIDError.getErrorMessage(context, 14));
            sidError.setErrorCode(14);
            sidError.setFailedTag(tag);
            onError(sidError);
        }
    }

    /**
     * Reports only when a listener has been set; otherwise the error goes nowhere beyond any
     * logging done by the caller.
     */
    private void onError(Throwable error) {
        if (completeListener != null) {
            completeListener.onError(error);
        }
    }

    @SuppressLint("UnsupportedChromeOsCameraSystemFeature")
    private boolean hasAutoFocus(Context context) {
        PackageManager pkgManager = context.getPackageManager();
        return pkgManager.hasSystemFeature(
                PackageManager.FEATURE_CAMERA) && pkgManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
    }

    /**
     * Opens the back camera, configures its parameters and starts the preview
     * on the surface.
     */
    private void startCameraPreview() {
        try {
            int targetCameraId = cameraUtils
                    .getIdForRequestedCamera(0);

            // Releases any camera this object still holds, since the legacy API allows only one
            // open handle and surfaceCreated can run again.
            checkAnotherCameraOpen();
            camera = Camera.open(targetCameraId);
        } catch (RuntimeException e) {
            SIDException sidError = new SIDException(SIDError.getErrorMessage(context, 11));
            sidError.setErrorCode(11);
            sidError.setFailedTag(tag);
            SIDLog.e(LOG_TAG, e.getMessage());
            e.printStackTrace();
            onError(sidError);
            return;
        }

        cameraParameters = camera.getParameters();


        // Lens data is computed from the VideoCaps resolution, before computeOptimalResolution may
        // change it.
        setLensCharacteristicsBack(cameraParameters, horizontalResolution,
                verticalResolution);

        // Stores a copy of the preview sizes, sorted by descending width, in the singleton.
        getPreviewSizesList();
        Camera.Size previewSize = getOptimalPreviewSize(cameraParameters.getSupportedPreviewSizes(),
                horizontalResolution, verticalResolution);
        // With no supported size list, the camera keeps its default preview size.
        if (previewSize != null) {
            cameraParameters.setPreviewSize(previewSize.width, previewSize.height);
        }
        // Runs after the preview size is chosen, so only the picture size uses the refined
        // resolution.
        computeOptimalResolution();

        getBestPictureSize();

        try {
            // The rotation is put into the parameters before setParameters applies them. Any
            // failure in this block is reported as error 11.
            cameraParameters.setRotation(screenRotation);
            camera.setParameters(cameraParameters);
            camera.setDisplayOrientation(screenRotation);
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            SIDLog.e(LOG_TAG, e.getMessage());
            SIDException sidError = new SIDException(SIDError.getErrorMessage(context, 11));
            sidError.setErrorCode(11);
            sidError.setFailedTag(tag);
            e.printStackTrace();
            onError(sidError);
        }
    }

    /**
     * Replaces the target resolution with CameraSupportedResolution's optimal one only when the
     * camera supports ID capture; otherwise the VideoCaps values remain.
     */
    private void computeOptimalResolution() {
        CameraSupportedResolution support = new CameraSupportedResolution(camera);
        if (support.supportsIDCapture()) {
            CameraSupportedResolution.Resolution imageResolution = support
                    .getOptimalResolution();

            verticalResolution = imageResolution.getHeight();
            horizontalResolution = imageResolution.getWidth();
        }
    }

    /**
     * Sorts the supported picture sizes by ascending width and takes the first non-square size at
     * least as large as the target in both dimensions, so the smallest qualifying width wins. For
     * a 1920x1080 target with sizes 1280x960, 2048x1536 and 4000x3000, 1280x960 fails the width
     * check and 2048x1536 is chosen. If none qualifies, the picture size is left unchanged.
     */
    private void getBestPictureSize() {
        List<Camera.Size> supportedPictureSize = cameraParameters
                .getSupportedPictureSizes();

        Collections.sort(supportedPictureSize, new Comparator<Camera.Size>() {

            @Override
            public int compare(Camera.Size size1, Camera.Size size2) {
                return Integer.valueOf(size1.width).compareTo(size2.width);
            }
        });


        for (int i = 0; i < supportedPictureSize.size(); i++) {
            Camera.Size size = supportedPictureSize.get(i);

            if (size.width >= horizontalResolution
                    && size.height >= verticalResolution
                    && size.height != size.width) {
                cameraParameters.setPictureSize(size.width, size.height);
                break;
            }
        }

    }

    /**
     * Picks the preview size closest in height to the target among sizes within
     * the aspect ratio tolerance, or among all sizes if none matches the ratio.
     */
    private Camera.Size getOptimalPreviewSize(final List<Camera.Size> sizes,
                                              final int screenWidth, final int screenHeight) {
        final double aspectTolerance = 0.1;
        // The target ratio is width over height. For 1920x1080 it is 1.778, so 1280x720 (1.778)
        // qualifies with a height gap of 360, while 640x480 (1.333) is skipped by the 0.1
        // tolerance.
        final double targetRatio = (double) screenWidth / screenHeight;
        if (sizes == null) {
            return null;
        }
        Camera.Size optimalSize = null;

        double minPreviewHeightDiff = Double.MAX_VALUE;
        for (final Camera.Size size : sizes) {
            final double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > aspectTolerance) {
                continue;
            }
            final int sizeHeightDiff = Math.abs(size.height - screenHeight);
            if (sizeHeightDiff < minPreviewHeightDiff) {
                optimalSize = size;
                minPreviewHeightDiff = sizeHeightDiff;
            }
        }

        // The fallback ignores aspect ratio completely, so null comes back only for an empty or
        // null list.
        if (optimalSize == null) {
            double minDiff = Double.MAX_VALUE;
            for (final Camera.Size size : sizes) {
                if (Math.abs(size.height - screenHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - screenHeight);
                }
            }
        }

        return optimalSize;
    }

    private void setLensCharacteristicsBack(
            final Camera.Parameters cameraParameters, final int width,
            final int height) {
        // Stores in the singleton the lens characteristics that CameraUtils derives from the
        // parameters and the target size.
        lanreNixSingleton.setLensCharacteristicsBack(new CameraUtils()
                .setLensCharacteristics(cameraParameters, width, height));
    }

    private void getPreviewSizesList() {
        List<Camera.Size> previewSizeList = cameraParameters
                .getSupportedPreviewSizes();
        // Sorts the returned list in place, then copies it, so the singleton gets its own
        // ArrayList in width-descending order.
        Collections.sort(previewSizeList, new Comparator<Camera.Size>() {

            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                return Integer.valueOf(rhs.width).compareTo(lhs.width);
            }
        });
        ArrayList<Camera.Size> sortedSizeList = new ArrayList<>(previewSizeList);
        lanreNixSingleton.setPreviewSizeListBack(sortedSizeList);
    }

    /**
     * Shared by DrawingView and clearTouchRunnable; true while a tap circle should be drawn and
     * checked against the guide box.
     */
    private boolean haveTouch;

    /**
     * Overlay view. Each repaint either draws nothing or, after a tap, decides whether to arm and
     * trigger capture, then draws a circle at the tap.
     */
    private class DrawingView extends View {
        boolean haveFace;
        Rect touchArea;
        Paint drawingPaint;

        public DrawingView(Context context) {
            super(context);
            haveFace = false;
            drawingPaint = new Paint();
            drawingPaint.setColor(Color.GREEN);
            drawingPaint.setStyle(Paint.Style.STROKE);
            // Writes the outer class's flag, so creating the view clears any earlier tap state.
            haveTouch = false;
        }

        @Override
        protected void onDraw(Canvas cameraCanvas) {
            try {
                if (!haveTouch) {
                    // Draws a zero-radius transparent circle, so nothing visible appears.
                    drawingPaint.setColor(Color.TRANSPARENT);
                    cameraCanvas.drawCircle(0, 0, 0, drawingPaint);
                } else {
                    int canvasWidth = cameraCanvas.getWidth();
                    double midWidth = cameraCanvas.getWidth() / 2.0;
                    float midHeight = (float) (cameraCanvas.getHeight() / 2.0);
                    // Guide box example: on a 1000x2000 canvas, midHeight is 1000 and the
                    // half-height is 833.3, so the box spans y 166.7 to 1833.3 and x from 500 -
                    // 1333.3 to 500 + 1333.3. On a tall canvas, any x passes and only the vertical
                    // bounds matter.
                    float boxSizeDelta = midHeight / 1.2f;
                    float boxTop = midHeight - boxSizeDelta;
                    float boxBottom = midHeight + boxSizeDelta;
                    double minWidth = midWidth - (Math.abs(boxTop - boxBottom) * 0.8);
                    double maxWidth = midWidth + (Math.abs(boxTop - boxBottom) * 0.8);
                    // Checks the edges of the touch rectangle, not its centre, so a tap near the
                    // box edge can fail when its rectangle crosses the edge.
                    if ((touchArea.left >= minWidth && touchArea.right < maxWidth)
                            && (touchArea.top > boxTop && touchArea.bottom < boxBottom)) {
                        // Arming resets the focus counter before focusing starts. The picture is
                        // taken from the autofocus callback, or straight away when there is no
                        // autofocus.
                        captureArmed = true;
                        messageView.setText(captureConfig.getIdCardMessage1());
                        focusAttempts = 0;

                        if (hasAutoFocus(getContext())) {
                            camera.autoFocus(autoFocusCallback);
                        } else {
                            captureImage();
                        }

                    } else {
                        captureArmed = false;
                        messageView.setText(captureConfig.getIdCardMessage2());
                    }

                    // Any drawn tap, inside or outside the box, stops the delayed prompt from
                    // changing the text.
                    promptDismissed = true;
                    drawingPaint.setColor(Color.WHITE);
                    drawingPaint.setStrokeWidth(0.005f * canvasWidth);
                    // The circle is centred on the rectangle's top-left corner, with a radius of
                    // one twentieth of the canvas width.
                    cameraCanvas.drawCircle(touchArea.left, touchArea.top, canvasWidth / 20.0f, drawingPaint);

                }
                // Posted on every draw, including the redraw that the clear itself causes.
                touchHandler.postDelayed(clearTouchRunnable, 2000);
            } catch (Exception e) {
                // Any failure while drawing, focusing or starting capture is reported as error 18.
                SIDException sidError = new SIDException(SIDError.getErrorMessage(context, 18));
                sidError.setErrorCode(18);
                sidError.setFailedTag(tag);
                onError(sidError);
            }
        }

        /**
         * Sets the shared tap state; callers follow this with invalidate so that onDraw evaluates
         * it.
         */
        public void setHaveTouch(boolean touched, Rect area) {
            haveTouch = touched;
            touchArea = area;
        }

    }

    private Runnable clearTouchRunnable;


    /**
     * On success, takes the picture; on failure, switches the focus mode and retries. With
     * focusAttempts starting at 0, failures at 0 and 1 retry and a failure at 2 only logs the
     * tap-again text, so one armed tap leads to at most three focus attempts.
     */
    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            try {
                if (success) {
                    captureImage();
                } else {
                    if (focusAttempts != 2) {
                        setFocusMode();
                        CaptureIDCard.this.camera.autoFocus(this);
                    } else {
                        SIDLog.i(LOG_TAG, context.getString(R.string.alert_tap_again));
                    }
                    focusAttempts++;
                }
            } catch (Exception e) {
                SIDLog.e(LOG_TAG, "CaptureIDCard : onAutoFocus() : An error occurred. " + e.getMessage());
            }
        }
    };

    /**
     * Does nothing unless the last tap armed capture. It clears the overlay, then takes the
     * picture. It marks the tag as having an ID image in AppData immediately, before the JPEG
     * callback runs.
     */
    private void captureImage() {

        if (captureArmed) {
            drawingView.setHaveTouch(false, new Rect());
            drawingView.invalidate();

            camera.takePicture(shutterCallback, null,
                    pictureCallback);
            appData.setIsIDPresentForTag(tag, true);
            appData.setIdTakenForTag(tag, true);
        }

    }

    /**
     * Prefers macro focus, then continuous-picture focus. If neither is supported, or the device
     * lacks autofocus, the mode is left as it is.
     */
    private void setFocusMode() {
        if (context != null && cameraParameters != null) {
            if (context.getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
                List<String> focusModes = cameraParameters
                        .getSupportedFocusModes();
                if (focusModes != null) {
                    if (cameraParameters.getSupportedFocusModes().contains(
                            Camera.Parameters.FOCUS_MODE_MACRO)) {
                        cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
                        camera.setParameters(cameraParameters);
                    } else {
                        if (focusModes
                                .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                            cameraParameters
                                    .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                            camera.setParameters(cameraParameters);
                        }
                    }
                }
            }
        }
    }

    /**
     * Restores the first prompt and restarts the preview, which the legacy takePicture stops. It
     * returns early when the surface no longer exists.
     */
    private void refreshCamera() {
        messageView.setText(captureConfig.getIdCardMessage1());
        if (surfaceHolder.getSurface() == null)
        // preview surface does not exist
        {
            return;
        }

        // stop preview before making changes
        try {
            camera.stopPreview();
        } catch (Exception e) {
        // ignore: tried to stop a non-existent preview
        }

        // start preview again
        try {

            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            SIDLog.e(LOG_TAG, "CaptureCameraID : refreshCamera() : An error occurred.  " + e.getMessage());
        }
    }

    private Camera.ShutterCallback shutterCallback;

    private DrawingView drawingView;

    /**
     * Builds the JPEG handler that captureImage passes to takePicture.
     */
    private void setUpJPEGCallback() {
        pictureCallback = new Camera.PictureCallback() {

            @Override
            public void onPictureTaken(final byte[] data, Camera camera) {
                try {
                    ImageUtils imageUtils = new ImageUtils(context);
                    // The crop is taken from the raw JPEG bytes. The full frame is decoded only to
                    // give face extraction the original width and height.
                    final byte[] idCardImageUI = imageUtils.cardCrop(data, 50);
                    final Bitmap cameraBitMap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    // Face path: detection and extraction complete asynchronously through
                    // scopedExecutor, and the card image is stored only after extraction returns.
                    if (extractProminentFace) {
                        // Failure handler shared by detection and extraction; it reports error 16
                        // and restarts the preview.
                        final OnFailureListener faceDetectingFailureListener = new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                SIDLog.e(LOG_TAG, "CaptureIDCard : jpegCallback() : An error occurred. " + e.getMessage());
                                SIDException sidError = new SIDException(SIDError.getErrorMessage(context, 16));
                                sidError.setErrorCode(16);
                                sidError.setFailedTag(tag);
                                onError(sidError);
                                refreshCamera();
                            }
                        };
                        imageUtils.detectInImage(idCardImageUI, new OnSuccessListener<List<Face>>() {
                            @Override
                            public void onSuccess(@NonNull List<Face> faces) {
                                try {
                                    final byte[] extractedFace = imageUtils.extractFaceFromId(
                                            idCardImageUI, faces, cameraBitMap.getWidth(),
                                            cameraBitMap.getHeight(), orientation, scopedExecutor, this, faceDetectingFailureListener
                                    );
                                    // A null face is still stored and reported with
                                    // hasFaceExtracted false.
                                    lanreNixSingleton.setExtractedFaceFromCard(extractedFace);
                                    lanreNixSingleton.setIDCardImageUI(idCardImageUI, tag);
                                    // The runnable handed to the save service reads the stored
                                    // image back as a bitmap. It reports error 16 if that yields
                                    // null; otherwise it completes with whether a face was found
                                    // and restarts the preview.
                                    startSaveIDCardImagesIntentService(() -> {
                                        Bitmap displayBitmap = lanreNixSingleton
                                                .getIDCardImageUIAsBmp(context,tag);
                                        if (displayBitmap == null) {
                                            SIDException sidError = new SIDException(SIDError.getErrorMessage(context, 16));
                                            sidError.setErrorCode(16);
                                            sidError.setFailedTag(tag);
                                            onError(sidError);
                                        } else {
                                            onComplete(displayBitmap, extractedFace != null);
                                            refreshCamera();
                                        }
                                    });


                                } catch (IOException e) {
                                    SIDLog.e(LOG_TAG, "CaptureIDCard : jpegCallback() : An error occurred. " + e.getMessage());
                                    SIDException sidError = new SIDException(SIDError.getErrorMessage(context, 16));
                                    sidError.setErrorCode(16);
                                    sidError.setFailedTag(tag);
                                    onError(sidError);
                                }
                            }
                        }, faceDetectingFailureListener, orientation.get(), scopedExecutor);
                    } else {
                        // Without face extraction this save and onComplete(..., false) are the
                        // picture's only ones.
                        lanreNixSingleton.setIDCardImageUI(idCardImageUI, tag);

                        startSaveIDCardImagesIntentService(() -> {
                            // Same read-back check as the face path: a null bitmap becomes error
                            // 16.
                            Bitmap displayBitmap = lanreNixSingleton.getIDCardImageUIAsBmp(context, tag);
                            if (displayBitmap == null) {
                                SIDException sidError = new SIDException(SIDError.getErrorMessage(context, 16));
                                sidError.setErrorCode(16);
                                sidError.setFailedTag(tag);
                                onError(sidError);
                            } else {
                                onComplete(displayBitmap, false);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any synchronous failure in cropping, decoding or starting detection is
                    // reported as error 16.
                    SIDLog.e(LOG_TAG, "CaptureIDCard : jpegCallback() : An error occurred. " + e.getMessage());
                    SIDException sidError = new SIDException(SIDError.getErrorMessage(context, 16));
                    sidError.setErrorCode(16);
                    sidError.setFailedTag(tag);
                    onError(sidError);
                }
                // Runs as soon as the synchronous part returns, before detection or saving finish,
                // so the preview restarts while results are still pending.
                refreshCamera();
            }
        };
    }

    /**
     * Like stop, but it also shuts down scopedExecutor.
     */
    @Deprecated
    public void onStop() {
        try {
            releaseCamera();
            scopedExecutor.shutdown();
            if (promptHandler != null) {
                promptHandler.removeCallbacksAndMessages(null);
            }
            if (touchHandler != null) {
                touchHandler.removeCallbacksAndMessages(null);
            }
        } catch (Exception e) {
            SIDLog.i(LOG_TAG, "CaptureIDCard : release() : An error occurred. " + e.getMessage());
        }
    }

    /**
     * Releases the camera and cancels pending prompt and touch-clear posts; scopedExecutor stays
     * running.
     */
    public void stop() {
        try {
            releaseCamera();
            if (promptHandler != null) {
                promptHandler.removeCallbacksAndMessages(null);
            }
            if (touchHandler != null) {
                touchHandler.removeCallbacksAndMessages(null);
            }
        } catch (Exception e) {
            SIDLog.i(LOG_TAG, "CaptureIDCard : release() : An error occurred. " + e.getMessage());
        }
    }

    /**
     * The null check makes repeated calls no-ops, since camera is cleared after release.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Hides the surface and releases the camera. resume makes the view visible again, and the
     * camera reopens from surfaceCreated when the surface is recreated.
     */
    public void pause() {
        surfaceView.setVisibility(View.GONE);
        releaseCamera();
    }

    public void resume() {
        surfaceView.setZOrderOnTop(false);
        surfaceView.setVisibility(View.VISIBLE);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The camera is opened each time the surface is created and released each time it is
        // destroyed.
        startCameraPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    /**
     * Starts the prompt timer. getIDCardDelay() is in seconds, so a delay of 3 posts the reminder
     * after 3000 ms, and it updates the text only if no tap has been drawn by then.
     */
    private void showPromptMessages() {
        captureArmed = false;
        promptDismissed = false;
        messageView.setText(captureConfig.getIdCardMessage1());
        promptHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!promptDismissed) {
                    messageView.setText(captureConfig.getIdCardMessage1());
                }
            }
        }, captureConfig.getIDCardDelay() * 1000);
    }

    /**
     * Same release steps as releaseCamera; startCameraPreview calls it before opening.
     */
    public void checkAnotherCameraOpen() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Takes effect for pictures taken afterwards, because onPictureTaken reads the flag when the
     * JPEG arrives.
     */
    public void extractProminentFaceFromID(boolean extract) {
        extractProminentFace = extract;
    }

    /**
     * Sets the {@link IDCaptureCompleteListener} for this capture session
     *
     * @param listener listener to notify on success or errors
     */
    public void setOnCompleteListener(IDCaptureCompleteListener listener) {
        completeListener = listener;
    }

    private void setUpSurfaceViewTouchEvent() {
        surfaceView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN starts focusing, but every event is consumed by returning true.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    float x = event.getX();
                    float y = event.getY();

                    float touchMajor = event.getTouchMajor();
                    float touchMinor = event.getTouchMinor();

                    // The tap becomes a rectangle built from the axes of the contact ellipse. At
                    // (300, 400) with major 40 and minor 20 it is (280, 390, 320, 410).
                    Rect touchRect = new Rect((int) (x - touchMajor / 2), (int) (y - touchMinor / 2),
                            (int) (x + touchMajor / 2), (int) (y + touchMinor / 2));
                    touchFocus(touchRect);
                }
                return true;
            }
        });
    }

    private void touchFocus(Rect touchRect) {
        try {
            // Maps view pixels to the camera's -1000..1000 focus coordinates with integer math. On
            // a 1000-pixel-wide view, left 250 becomes 250*2000/1000 - 1000 = -500. A view size of
            // zero throws, and the catch below handles it.
            Rect targetFocusRect = new Rect(
                    touchRect.left * 2000 / drawingView.getWidth() - 1000,
                    touchRect.top * 2000 / drawingView.getHeight() - 1000,
                    touchRect.right * 2000 / drawingView.getWidth() - 1000,
                    touchRect.bottom * 2000 / drawingView.getHeight() - 1000);

            List<Camera.Area> focusList = new ArrayList<>();
            // A weight of 1000 is the highest the legacy area API accepts.
            Camera.Area focusArea = new Camera.Area(targetFocusRect, 1000);
            focusList.add(focusArea);
            Camera.Parameters parameters = camera.getParameters();
            // Focus areas are set only when the camera supports any. The tap is still drawn and
            // may still arm capture.
            if (parameters.getMaxNumFocusAreas() > 0) {
                parameters.setFocusAreas(focusList);
            }
            camera.setParameters(parameters);

            // The redraw, not this method, decides whether to arm capture and take the picture.
            drawingView.setHaveTouch(true, touchRect);
            drawingView.invalidate();

        } catch (Exception e) {
            // Failures report error 9, then fall back to setFocusMode.
            SIDException sidError = new SIDException(SIDError.getErrorMessage(context, 9));
            sidError.setErrorCode(9);
            sidError.setFailedTag(tag);
            onError(sidError);
            e.printStackTrace();
            SIDLog.e(LOG_TAG, "CaptureIDCard : touchFocus() : An error occurred : " + e.getMessage());
            setFocusMode();
        }

    }

    private void startSaveIDCardImagesIntentService(Runnable runnable) {
        // Each call starts a new SaveIDCardImagesService for this tag, carrying the completion
        // runnable.
        new SaveIDCardImagesService(context, tag, runnable).start();
    }

    private boolean isTagFormatValid(String tag) {
        if (!StringUtils.hasSpecialChars(tag)) {
            if (completeListener != null) {
                SIDException sidError = new SIDException(SIDError.getErrorMessage(context, 767));
                sidError.setErrorCode(767);
                sidError.setFailedTag(tag);
                completeListener.onError(sidError);
            }
            return false;
        }
        return true;
    }

    private void onComplete(Bitmap idCardImage, boolean hasFaceExtracted) {
        // Delivered only when a listener is set.
        if (completeListener != null) {
            completeListener.onComplete(idCardImage, hasFaceExtracted);
        }
    }

    public DrawingView getDrawingView() {
        return this.drawingView;
    }

    /**
     * Removes the stored ID image for the new reference id. Failures are only printed, so
     * construction continues.
     */
    private void deleteIDCardImage() {
        try {
            SIFileManager fm = new SIFileManager();
            fm.deleteIDCardImage(referenceId, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Listener: Camera results
     */
    public interface IDCaptureCompleteListener {
        /**
         * Triggered when capture has completed successfully
         *
         * @param idCardBitmap     cropped bitmap from camera
         * @param hasFaceExtracted true if face was detected and cropped from the card
         */
        void onComplete(Bitmap idCardBitmap, boolean hasFaceExtracted);

        /**
         * Triggered when camera hits a problem
         *
         * @param throwable error type
         */
        void onError(Throwable throwable);
    }

}
