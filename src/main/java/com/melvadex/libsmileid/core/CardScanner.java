/*
 * Drives the back camera for ID card capture: it opens and sizes the camera, streams preview
 * frames through a background quality loop, and takes and crops the final picture. resumeScanning
 * and the surface callbacks start the preview; onPreviewFrame hands each buffer to
 * FrameProcessingRunnable, whose thread runs the native vision check and reports TOO_DARK, BLURRY
 * or READY through processFaceData. captureImage takes a JPEG, getROIBitmap crops it to the
 * on-screen guide frame, and when detection is on the front side goes through ML Kit face
 * detection before completeCapture stores the images and reports onComplete. The guide frame from
 * the callback is the shared geometry: getBaseCropRect maps it into preview or picture pixels for
 * metering, focus, quality checks and cropping. pauseScanning stops the frame thread before it
 * releases the camera.
 */
package com.melvadex.libsmileid.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.common.collect.Lists;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.melvadex.libsmileid.core.captureCallback.IDCardState;
import com.melvadex.libsmileid.coreNative.ProcessResult;
import com.melvadex.libsmileid.coreNative.SIDVisionLib;
import com.melvadex.libsmileid.exception.SIDException;
import com.melvadex.libsmileid.utils.AppData;
import com.melvadex.libsmileid.utils.SIDError;
import com.melvadex.libsmileid.utils.SIDLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Acts as its own preview, autofocus and surface callback, so the camera and the SurfaceHolder
 * call straight back into this object; the holder is registered in resumeScanning.
 */
class CardScanner extends BaseSIDFrameProcessor implements Camera.PreviewCallback, Camera.AutoFocusCallback,
        SurfaceHolder.Callback {

    private static final String LOG_TAG = CardScanner.class.getSimpleName();
    public static final int ORIENTATION_PORTRAIT = 1;
    public static final int ORIENTATION_PORTRAIT_UPSIDE_DOWN = 2;
    public static final int ORIENTATION_LANDSCAPE_RIGHT = 3;
    public static final int ORIENTATION_LANDSCAPE_LEFT = 4;
    /**
     * Static, so the re-entry guard in onPreviewFrame is shared by every CardScanner in the
     * process rather than kept per instance.
     */
    private static boolean inPreviewCallback = false;
    final int mDefaultFallBackPreviewWidth = 640;
    final int mDefaultFallBackPreviewHeight = 480;
    protected boolean useCamera = true;
    /**
     * Held weakly; every get() here assumes the callback is still alive, and getCurrentPreview
     * also assumes it is a SmartCardView.
     */
    protected WeakReference<SIDIDCardCallBack> mSIDCardCallBack;
    /**
     * Guards the stop sequence in pauseScanning; FrameProcessingRunnable has its own separate lock
     * for the frame hand-off.
     */
    private final Object lock = new Object();
    private WeakReference<Context> contextRef;
    private ImageUtils imageUtils;
    private Camera camera;
    private boolean surfaceReady;
    /**
     * True until the first preview frame after each preview start, when onPreviewFrame clears it
     * and fires onFirstFrame.
     */
    private boolean awaitingFirstFrame = true;
    private String tag;
    /**
     * Time of the last autofocus request; isAutoFocusing compares it with lastAutoFocusTime to
     * tell whether a request is still outstanding.
     */
    private long lastFocusRequestTime;
    /**
     * Set by onAutoFocus when a focus pass completes; zero until the first completion.
     */
    private long lastAutoFocusTime;
    /**
     * Allocated once per opened camera in resumeScanning and cleared in pauseScanning, so the next
     * camera gets a buffer sized for its own preview.
     */
    private byte[] callbackBuffer;
    private int deviceOrientation;
    private Preview preview;
    /**
     * Picture size chosen in getBestPictureSize; getROIBitmap maps the guide frame into these
     * pixels.
     */
    private Camera.Size pictureSize;
    private Thread frameThread;
    /**
     * Preview size chosen in getBestPreviewSize; the quality loop, metering and focus areas map
     * the guide frame into these pixels.
     */
    private Camera.Size previewSize;
    /**
     * Keys are the arrays made by createPreviewBuffer; Java arrays compare by identity, so only
     * those exact arrays are found when the camera hands them back.
     */
    private Map<byte[], ByteBuffer> bufferMap = new HashMap<>();
    /**
     * When false, no frame thread is started and pauseScanning skips stopping one.
     */
    private boolean qualityChecksEnabled = true;
    private SIDVisionLib visionLib;
    private FrameProcessingRunnable frameProcessor;
    /**
     * Rotation given to ML Kit and used to rotate the decoded card image before the face crop, so
     * both use the same orientation; starts at 0.
     */
    private AtomicInteger rotationDegrees = new AtomicInteger(0);
    private String referenceId;
    private FaceDetector faceDetector;
    private boolean faceDetectionEnabled = true;
    /**
     * Cleared by captureImage and set back two seconds later on the main looper, so repeated calls
     * within that window take no picture.
     */
    private boolean captureAllowed = true;
    private long lastBlurryTime = 0;
    private LanreNixSingleton singleton;

    /**
     * Runs ML Kit success and failure listeners on the main thread; shut down in pauseScanning and
     * replaced in resumeScanning.
     */
    private ScopedExecutor executor;

    /**
     * Builds a default face detector and a main-thread executor up front; a SIDException from
     * creating the vision library is printed and construction carries on without it. The reference
     * id comes from AppData for this tag.
     */
    CardScanner(SIDIDCardCallBack callback, int deviceOrientation, Context context, String tag) {
        this.mSIDCardCallBack = new WeakReference<>(callback);
        this.deviceOrientation = deviceOrientation;
        this.contextRef = new WeakReference<>(context);
        this.singleton = LanreNixSingleton.getInstance();
        this.tag = tag;
        this.referenceId = AppData.getInstance(this.contextRef.get()).createReferenceId(tag);
        this.imageUtils = new ImageUtils(context);
        FaceDetectorOptions options = new FaceDetectorOptions.Builder().build();
        faceDetector = FaceDetection.getClient(options);
        this.executor = new ScopedExecutor(TaskExecutors.MAIN_THREAD);
        try {
            this.visionLib = new SIDVisionLib(context);
        } catch (SIDException e) {
            e.printStackTrace();
        }
        // One runnable lives as long as the scanner; each preview start runs it on a new thread.
        this.frameProcessor = new FrameProcessingRunnable();
    }

    /**
     * Stores one of the ORIENTATION_ codes; onPreviewFrame resets it to portrait on each first
     * frame.
     */
    void setDeviceOrientation(int orientation) {
        this.deviceOrientation = orientation;
    }

    /**
     * Reopens the camera if needed, queues preview buffers and registers for surface events;
     * returns false only when a camera is needed and none is open. If the surface already exists
     * the preview and frame thread start here, otherwise surfaceCreated starts them once the
     * surface arrives.
     */
    boolean resumeScanning(SurfaceHolder view) {
        // pauseScanning closed the face detector and shut the executor; a resumed scan gets new
        // ones, so the front side's face search works again.
        if (executor.isShutdown()) {
            faceDetector = FaceDetection.getClient(new FaceDetectorOptions.Builder().build());
            executor = new ScopedExecutor(TaskExecutors.MAIN_THREAD);
        }
        if (camera == null) {
            prepareScanner();
        }
        if ((useCamera && camera == null)) {
            return false;
        }

        // Only one such buffer per opened camera, since pauseScanning clears it together with the
        // camera.
        if (useCamera && callbackBuffer == null) {
            Camera.Parameters parameters = camera.getParameters();
            // Integer division: for an NV21 preview at 12 bits per pixel this gives 1, so the
            // buffer is width x height x 3 bytes, e.g. 1920x1080 gives 6,220,800 bytes.
            int bpp = ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) / 8;
            int buffSize = parameters.getPreviewSize().width * parameters.getPreviewSize().height * bpp * 3;
            callbackBuffer = new byte[buffSize];
            camera.addCallbackBuffer(callbackBuffer);
        }

        // Registering the holder makes surfaceCreated and surfaceDestroyed drive the preview;
        // setType is ignored on Android 3.0 and later.
        view.addCallback(this);
        view.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        if (useCamera) {
            Camera.Parameters parameters = camera.getParameters();
            // With-buffer callbacks only deliver frames into buffers queued through
            // addCallbackBuffer, so the buffers queued below are what keeps frames arriving.
            camera.setPreviewCallbackWithBuffer(this);
            Size previewSize = new Size(parameters.getPreviewSize().width,
                    parameters.getPreviewSize().height);
            // Four registered buffers let the camera keep filling frames while one waits in
            // pendingFrame and another is being processed.
            byte[] buffer = createPreviewBuffer(previewSize);
            camera.addCallbackBuffer(buffer);
            buffer = createPreviewBuffer(previewSize);
            camera.addCallbackBuffer(buffer);
            buffer = createPreviewBuffer(previewSize);
            camera.addCallbackBuffer(buffer);
            buffer = createPreviewBuffer(previewSize);
            camera.addCallbackBuffer(buffer);
        }
        // Each scan starts with the torch off.
        setFlashOn(false);
        // surfaceReady is only true if surfaceCreated already ran for this holder; on a new
        // surface the same start happens in surfaceCreated.
        if (surfaceReady) {
            if (makePreviewGo(view)) {
                startQualityChecks();
            }
        }
        return true;
    }

    /**
     * Tears a scan down in a fixed order: flags, detector and executor, then the frame thread,
     * then the camera. The thread is joined before camera.release, so the loop has returned before
     * the camera it uses is released.
     */
    public void pauseScanning() {
        // Makes onFirstFrame fire again after the next resume.
        awaitingFirstFrame = true;
        surfaceReady = false;
        setFlashOn(false);
        bufferMap.clear();
        // The face detector and executor are closed here; resumeScanning makes new ones.
        faceDetector.close();
        executor.shutdown();
        synchronized (lock) {
            if (qualityChecksEnabled) {
                // setActive(false) wakes the loop from its wait; it sees running false and
                // returns, which lets join finish.
                this.frameProcessor.setActive(false);
                if (this.frameThread != null) {
                    try {
                        this.frameThread.join();
                    } catch (InterruptedException e) {
                        SIDLog.d(LOG_TAG, "Frame processing thread interrupted on release.");
                    }
                    this.frameThread = null;
                }
                // Drops the loop's camera so setNextFrame adopts the newly opened camera after a
                // resume.
                this.frameProcessor.release();
            }
            bufferMap.clear();
        }
        if (camera != null) {
            try {
                camera.stopPreview();
                // The display and preview callback are detached before release so no further
                // frames reach this scanner from the old camera.
                camera.setPreviewDisplay(null);
            } catch (IOException e) {
                SIDLog.w(LOG_TAG, "can't stop preview display");
            }
            camera.setPreviewCallback(null);
            camera.release();
            // Cleared with the camera so resumeScanning sizes a new buffer for the next camera.
            callbackBuffer = null;
            camera = null;
        }
    }

    /**
     * Opens the back camera and fixes preview size, picture size, display orientation and picture
     * format before any preview starts. The preview size is chosen first because
     * getBestPictureSize reads it back from the same parameters object to match its ratio. Focus
     * times are reset so the first triggerAutoFocus is not held back.
     */
    void prepareScanner() {
        awaitingFirstFrame = true;
        lastFocusRequestTime = 0;
        lastAutoFocusTime = 0;
        if (useCamera && camera == null) {
            // Pauses of 50 ms up to a 5-second limit allow at most about 100 open attempts before
            // connectToCamera gives up.
            final int retryPauseTime = 50;
            final int retryTimeout = 5000;
            camera = connectToCamera(retryPauseTime, retryTimeout);
            if (camera != null) {
                Camera.Parameters parameters = camera.getParameters();
                // Both searches aim at 3840 wide by 2160 high, a ratio of about 1.78; sizes within
                // 0.1 of the ratio qualify.
                getBestPreviewSize(parameters, 2160, 3840);
                getBestPictureSize(parameters, 2160, 3840);
                camera.setDisplayOrientation(getCameraDisplayOrientation());

                parameters.setPictureFormat(ImageFormat.NV21);
                camera.setParameters(parameters);
            } else {
                SIDLog.w(LOG_TAG, "prepare scanner couldn't connect to camera!");
            }
        }
    }

    /**
     * True while a request is outstanding: a focus was requested after the last completion, and
     * that completion is under 10 seconds old. Example: completion at 100 s, request at 102 s, no
     * callback yet: at 105 s this is true; at 112 s the window has passed and a new request is
     * allowed. With lastAutoFocusTime still 0 the elapsed time is huge, so it is false.
     */
    boolean isAutoFocusing() {
        return (TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastAutoFocusTime) < 10
                && (lastAutoFocusTime < lastFocusRequestTime));
    }

    /**
     * Starts one autofocus pass unless isAutoFocusing reports one pending; the request time is
     * stored before the call so a completion can only come after it.
     */
    void triggerAutoFocus() {
        if (useCamera) {
            if (!isAutoFocusing()) {
                try {
                    lastFocusRequestTime = System.currentTimeMillis();
                    camera.autoFocus(this);
                } catch (RuntimeException re) {
                    // Wasn't able to trigger auto-focus. Nothing to do.
                    Log.w(LOG_TAG, "could not trigger auto focus: " + re);
                }
            }
        }
    }

    /**
     * Switches between torch and off through the camera parameters; returns false when no camera
     * is open or the parameters are rejected.
     */
    public boolean setFlashOn(boolean flashOn) {
        if (camera != null) {
            try {
                Camera.Parameters cameraParams = camera.getParameters();
                cameraParams.setFlashMode(flashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(cameraParams);
                return true;
            }
            //If setting flash mode fails, fail gracefully.
            catch (RuntimeException re) {
                Log.w(LOG_TAG, "Could not set flash mode: " + re);
            }
        }
        return false;
    }

    /**
     * Needs an open camera whenever useCamera is true.
     */
    public boolean isFlashOn() {
        if (!useCamera) {
            return false;
        }
        return camera.getParameters().getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH);
    }

    /**
     * Checks device features only, not the focus modes of the opened camera.
     */
    @SuppressLint("UnsupportedChromeOsCameraSystemFeature")
    private boolean hasAutoFocus(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
    }

    /**
     * Takes a full-size JPEG and hands it to processPicture; captureFront selects whether the card
     * side gets a face search. Preview callbacks are detached first so the quality loop stops
     * receiving frames during the shot, and processPicture attaches them again. A failure to start
     * the capture reports error code 16 with the tag.
     */
    public void captureImage(final boolean captureFront) {
        Log.d("TAKE_SNAPSHOT", "HERE...");

        if (!captureAllowed) {
            return;
        }

        captureAllowed = false;

        // The re-enable is posted to the main looper, so it runs whether or not the capture
        // succeeds.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                captureAllowed = true;
            }
        }, 2000);

        try {
            camera.setPreviewCallback(null);
            camera.setPreviewCallbackWithBuffer(null);

            // Only the JPEG callback is given; shutter, raw and postview callbacks are null.
            camera.takePicture(null, null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(final byte[] data, final Camera camera) {

                    processPicture(data, camera, captureFront);
                }
            });
        } catch (Exception e) {
            SIDException ex = new SIDException(SIDError.getErrorMessage(contextRef.get(), 16));
            ex.setErrorCode(16);
            ex.setFailedTag(tag);
            mSIDCardCallBack.get().onSmartIdError(ex);
            return;
        }
        // Set only once takePicture was called; a capture that threw has reported error 16.
        AppData.getInstance(contextRef.get()).setIsIDPresentForTag(tag, true);
        AppData.getInstance(contextRef.get()).setIdTakenForTag(tag, true);
    }

    /**
     * Crops the JPEG to the guide frame, shows it through onPictureTaken, re-encodes it as JPEG at
     * quality 95 and then finishes the side. The back side completes at once with BACK_ID_READY;
     * the front side runs face detection on a new thread, and every detector outcome still ends in
     * completeCapture, with or without a face. The same error-16 exception serves crop and
     * face-extraction failures.
     */
    private void processPicture(final byte[] data, final Camera camera, final boolean captureFront) {
        SIDException ex = new SIDException(SIDError.getErrorMessage(contextRef.get(), 16));
        ex.setErrorCode(16);
        ex.setFailedTag(tag);

        Bitmap roiBitmap = null;
        try {
            // A decode or crop failure reports error 16 and leaves roiBitmap null, which ends
            // processing below.
            roiBitmap = getROIBitmap(data);
        } catch (Exception e) {
            mSIDCardCallBack.get().onSmartIdError(ex);
        }

        if (roiBitmap == null) {
            return;
        }

        Bitmap finalROIImage = roiBitmap;

        mSIDCardCallBack.get().onPictureTaken(finalROIImage);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        finalROIImage.compress(Bitmap.CompressFormat.JPEG, 95, stream);

        final byte[] idCardImageUI = stream.toByteArray();

        if (!captureFront) {
            mSIDCardCallBack.get().onIDCardState(IDCardState.BACK_ID_READY);
            completeCapture(idCardImageUI, null, finalROIImage, 90, false);
            // Frames reach the quality loop again only after the capture path has its JPEG bytes.
            this.camera.setPreviewCallbackWithBuffer(this);

            return;
        }

        this.camera.setPreviewCallbackWithBuffer(this);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // With detection off the front side is reported as BACK_ID_READY and completes
                // without a face.
                if (faceDetectionEnabled) {
                    OnFailureListener onFailureListener = new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // A detector failure is treated like finding no face, so the capture
                            // still completes.
                            mSIDCardCallBack.get().onIDCardState(IDCardState.NO_FACE_DETECTED);
                            completeCapture(idCardImageUI, null, finalROIImage, 90, true);
                        }
                    };
                    OnSuccessListener<List<Face>> listener = new OnSuccessListener<List<Face>>() {
                        @Override
                        public void onSuccess(@NonNull final List<Face> faces) {
                            try {
                                // extractFaceFromId returns null when no face is found or the crop
                                // does not fit. The state and completeCapture then report no face.
                                byte[] byteArray = extractFaceFromId(idCardImageUI, faces, finalROIImage.getWidth(), finalROIImage.getHeight(), this, onFailureListener);

                                singleton.setExtractedFaceFromCard(byteArray);
                                mSIDCardCallBack.get().onIDCardState(byteArray != null ? IDCardState.FACE_DETECTED : IDCardState.NO_FACE_DETECTED);

                                completeCapture(idCardImageUI, byteArray, finalROIImage, 90, true);
                            } catch (IOException e) {
                                mSIDCardCallBack.get().onSmartIdError(ex);
                            }
                        }
                    };

                    // Listeners run on the main-thread executor, not on this worker thread.
                    detectInImage(idCardImageUI, listener, onFailureListener, rotationDegrees.get());
                } else {
                    mSIDCardCallBack.get().onIDCardState(IDCardState.BACK_ID_READY);
                    completeCapture(idCardImageUI, null, finalROIImage, 90, true);
                }
            }
        }).start();
    }

    /**
     * Decodes the JPEG back into a bitmap for ML Kit; rotation tells the detector how the image is
     * turned.
     */
    private void detectInImage(final byte[] data, OnSuccessListener<List<Face>> listener, OnFailureListener failureListener, int rotation) {
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);

        InputImage image = InputImage.fromBitmap(bmp, rotation);

        faceDetector.process(image)
                .addOnSuccessListener(
                        executor,
                        listener)
                .addOnFailureListener(executor, failureListener);
    }

    /**
     * Crops the largest detected face out of the card JPEG and returns it as PNG, also storing the
     * crop size in the singleton. Returns null for an empty face list, for a rounded box that
     * reaches outside the card image, or when createBitmap rejects the bounds.
     */
    private byte[] extractFaceFromId(byte[] data, List<Face> faces, int imageWidth, int imageHeight, OnSuccessListener<List<Face>> listener, OnFailureListener onFailureListener) throws IOException {
        Rect frame = new Rect(0, 0, imageWidth, imageHeight);

        if (faces.size() == 0) {
            return null;
        }

        Face maxFace = faces.get(0);
        // The first face's area seeds the search; on equal areas the earlier face is kept because
        // the test is strictly greater.
        float maxFaceArea = (float) (maxFace.getBoundingBox().width() * maxFace.getBoundingBox().height());

        // Pick the face with the largest bounding box
        for (Face face : faces) {
            float area = (float) (face.getBoundingBox().width() * face.getBoundingBox().height());
            if (area > maxFaceArea) {
                maxFace = face;
            }
            maxFaceArea = Math.max(area, maxFaceArea);
        }

        Rect faceBounds = maxFace.getBoundingBox();

        // Edges and size are rounded to the nearest multiple of 4, e.g. left 127 becomes 128 and
        // width 125 becomes 124, so the face crop has dimensions divisible by 4.
        int left = makeMultipleOf(faceBounds.left, 4);
        int top = makeMultipleOf(faceBounds.top, 4);
        int width = makeMultipleOf(faceBounds.width(), 4);
        int height = makeMultipleOf(faceBounds.height(), 4);

        Rect croppedRect = new Rect(left, top, left + width, top + height);

        // Rounding can move a box near the edge outside the card image; such a face gives null
        // rather than a clipped crop.
        if (!frame.contains(croppedRect)) {
            return null;
        }

        // Rotated by the same rotationDegrees the detector was given, so the detector's box
        // coordinates line up with this bitmap.
        Bitmap originalBitmap = rotateBitmap(BitmapFactory.decodeByteArray(data, 0, data.length), rotationDegrees.get());

        Bitmap bitmap = null;

        try {
            bitmap = Bitmap.createBitmap(originalBitmap, left, top, width, height);
        } catch (IllegalArgumentException ex) {
            return null;
        }

        if (bitmap == null) {
            return null;
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

        byte[] byteArray = stream.toByteArray();

        FrameData frameData = new FrameData();
        frameData.setWidth(bitmap.getWidth());
        frameData.setHeight(bitmap.getHeight());

        LanreNixSingleton.getInstance().setExtractedFaceFromIdFrameData(frameData);

        // Both bitmaps are recycled once the PNG bytes exist; only the bytes leave this method.
        bitmap.recycle();
        originalBitmap.recycle();
        stream.close();

        return byteArray;
    }

    /**
     * Rounds to the nearest multiple with halves going up: 130 with 4 gives round(32.5) = 33, so
     * 132; 129 gives round(32.25) = 32, so 128; -2 gives round(-0.5) = 0.
     */
    public static int makeMultipleOf(float num, int multiple) {
        return multiple * Math.round(num / multiple);
    }

    /**
     * Hands the JPEG to the singleton under the tag and side, starts the save service, and reports
     * onComplete(hasFace) from the service's callback. faceImage only decides hasFace; the face
     * bytes are stored by the caller. imageBitmap is recycled here, so it must not be used after
     * this call.
     */
    private void completeCapture(final byte[] idCardImageUI, byte[] faceImage, Bitmap imageBitmap, int rotation, boolean isFront) {
        this.singleton.setIDCardImageUI(idCardImageUI, tag, isFront);

        boolean hasFace = faceImage != null;

        startSaveIDCardImagesIntentService(new Runnable() {
            @Override
            public void run() {
                mSIDCardCallBack.get().onComplete(hasFace);
            }
        });

        imageBitmap.recycle();
    }

    /**
     * Decodes the JPEG, rotates it by the display orientation so it stands like the preview, then
     * crops the guide frame mapped into picture-size pixels. Example of the even bump below: left
     * 53 becomes 54 and width 801 becomes 802. createBitmap throws if the bumped rectangle passes
     * the image edge; processPicture turns that into error 16.
     */
    private Bitmap getROIBitmap(byte[] data) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, null);

        Matrix matrix = new Matrix();
        matrix.postRotate(getCameraDisplayOrientation());

        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        // The cropped rectangle within the camera preview.
        Rect cropRect = getBaseCropRect(pictureSize);

        // Round the crop coordinates and dimensions up to even values
        int left = cropRect.left;

        if (left % 2 != 0) left = left + 1;

        int top = cropRect.top;

        if (top % 2 != 0) top = top + 1;

        int width = cropRect.width();

        if (width % 2 != 0) width = width + 1;

        int height = cropRect.height();

        if (height % 2 != 0) height = height + 1;

        return Bitmap.createBitmap(rotatedBitmap, left, top, width, height);
    }

    /**
     * Passes the tag and the completion callback to a new SaveIDCardImagesService and starts it.
     */
    private void startSaveIDCardImagesIntentService(Runnable callback) {
        final SaveIDCardImagesService saveImagesService = new SaveIDCardImagesService(contextRef.get(), this.tag, callback);
        saveImagesService.start();
    }

    // Computes the guide frame rectangle, centred in the camera view
    Rect getGuideFrame(IdType idType, SurfaceView cameraSurfaceView) {
        // Needs the context to be an Activity. Example in portrait on a 1080-wide view: a card is
        // 972 wide and about 607 high (972 / 1.6), a passport about 694 (972 / 1.4), an SA booklet
        // about 1388 (972 / 0.7). In landscape on a 1080-high view the height drives: a card is
        // 864 high and about 1382 wide, an SA booklet 972 high and about 680 wide.
        final Activity activity = (Activity) contextRef.get();

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // idWidth is a width-to-height ratio read only for SA_BOOKET_ID; factor 0.9 leaves a tenth
        // of the view's width as margin in portrait.
        double idWidth = 1.6;

        double factor = 0.9;

        if (idType == IdType.Passport || idType == IdType.SA_BOOKET_ID) {
            idWidth = .7;
        }

        // Compute the remaining space and place the rectangle in the center.
        int height = cameraSurfaceView.getHeight();
        int width = cameraSurfaceView.getWidth();

        double targetWidth = width * factor;
        double targetHeight = targetWidth / (idType != IdType.Passport && idType != IdType.SA_BOOKET_ID ? 1.6 : 1.4);

        if (idType == IdType.SA_BOOKET_ID) {
            targetHeight = targetWidth / (idWidth);
        }

        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape
            targetHeight = 0.8 * height;
            // Passports use 1.4 here; SA booklets first get 1.6 and are overwritten just below.
            targetWidth = targetHeight * (idType == IdType.Passport ? 1.4 : 1.6);

            if (idType == IdType.SA_BOOKET_ID) {
                targetHeight = height * 0.9;
                targetWidth = targetHeight * idWidth;
            }
        }

        Rect cropRect = new Rect();
        // The view's own offsets move the centred rect into the parent's coordinates, which
        // getBaseCropRect subtracts again.
        cropRect.left = (int) getRectMinX(width, (float) targetWidth) + cameraSurfaceView.getLeft();
        cropRect.top = (int) getRectMinY(height, (float) targetHeight) + cameraSurfaceView.getTop();
        cropRect.right = (int) (cropRect.left + targetWidth);
        cropRect.bottom = (int) (cropRect.top + targetHeight);

        return cropRect;
    }

    /* get x position for rect */
    float getRectMinX(float parentWidth, float targetWidth) {
        // Centres a span: (parent - target) / 2, e.g. (1080 - 972) / 2 = 54.
        float maxX = parentWidth / 2F;
        float minX = targetWidth / 2F;

        return maxX - minX;
    }

    /* get y position for rect */
    float getRectMinY(float parentHeight, float targetHeight) {
        float maxY = parentHeight / 2F;
        float minY = targetHeight / 2F;

        return maxY - minY;
    }

    /**
     * Keeps the aspect ratio with the multiplication before the integer division, e.g. 1000x600 to
     * width 500 gives 600 x 500 / 1000 = 300 high.
     */
    public Bitmap getResizedBitmap(Bitmap image, int newWidth) {
        int width = image.getWidth();

        return Bitmap.createScaledBitmap(image, newWidth, image.getHeight() * newWidth / width, true);
    }

    /**
     * Same for a target height: 1000x600 to height 300 gives 1000 x 300 / 600 = 500 wide.
     */
    public Bitmap getResizedBitmapByHeight(Bitmap image, int newHeight) {
        return Bitmap.createScaledBitmap(image, image.getWidth() * newHeight / image.getHeight(), newHeight, true);
    }

    /**
     * Chooses the picture size whose ratio is within 0.1 of the current preview size's ratio and
     * whose width is closest to the requested width. It has to run after getBestPreviewSize has
     * set the preview size on the same parameters, or the ratio comes from the camera's default
     * preview size. The height and width arguments give the ratio only when no preview size is
     * set.
     */
    private void getBestPictureSize(Camera.Parameters cameraParams, double height, double width) {
        List<Camera.Size> sizes = cameraParams.getSupportedPictureSizes();
        // Sorted widest first; on equal width distance the wider size, met first, is kept because
        // the test is strictly less.
        Collections.sort(sizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size a, Camera.Size b) {
                return Integer.valueOf(b.width).compareTo(a.width);
            }
        });

        double ratio = width / height;

        Camera.Size previewSize = cameraParams.getPreviewSize();

        if (previewSize != null) {
            ratio = (double) previewSize.width / (double) previewSize.height;
        }

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        for (Camera.Size size : sizes) {
            double previewRatio = (double) size.width / (double) size.height;

            if (Math.abs(previewRatio - ratio) > .1D) {
                continue;
            }

            if (Math.abs(size.width - width) < minDiff) {
                optimalSize = size;

                minDiff = Math.abs(size.width - width);
            }
        }

        // With no size in range, the first, widest entry is used and its fields are set to 640 by
        // 480.
        if (optimalSize == null) {
            optimalSize = sizes.get(0);

            optimalSize.width = 640;
            optimalSize.height = 480;
        }

        this.pictureSize = optimalSize;

        cameraParams.setPictureSize(pictureSize.width, pictureSize.height);
    }

    /**
     * Same search over preview sizes with the fixed 3840 by 2160 ratio. Example: with 1920x1080,
     * 1280x720 and 640x480 supported, 640x480 (ratio 1.33) is skipped and 1920x1080 wins with a
     * width gap of 1920 against 2560.
     */
    private void getBestPreviewSize(Camera.Parameters cameraParams, double height, double width) {
        List<Camera.Size> sizes = cameraParams.getSupportedPreviewSizes();
        Collections.sort(sizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size a, Camera.Size b) {
                return Integer.valueOf(b.width).compareTo(a.width);
            }
        });

        double ratio = width / height;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        for (Camera.Size size : sizes) {
            double previewRatio = (double) size.width / (double) size.height;

            if (Math.abs(previewRatio - ratio) > .1D) {
                continue;
            }

            if (Math.abs(size.width - width) < minDiff) {
                optimalSize = size;

                minDiff = Math.abs(size.width - width);
            }
        }

        if (optimalSize == null) {
            optimalSize = sizes.get(0);

            optimalSize.width = 640;
            optimalSize.height = 480;
        }

        // The full sorted list is stored in the singleton before the choice is applied.
        singleton.setPreviewSizeListBack((ArrayList<Camera.Size>) sizes);

        this.previewSize = optimalSize;

        cameraParams.setPreviewSize(optimalSize.width, optimalSize.height);
    }

    /**
     * Host side of the scanner: getGuideFramePoints supplies the on-screen guide rectangle behind
     * every crop, and the other methods receive errors, the first preview frame, per-frame and
     * capture states, the cropped picture and the final completion.
     */
    public interface SIDIDCardCallBack {
        Rect getGuideFramePoints();

        void onSmartIdError(Exception exception);

        void onFirstFrame();

        void onIDCardState(IDCardState state);

        void onPictureTaken(Bitmap originalBitmap);

        void onComplete(boolean hasFace);
    }

    /**
     * Called on a blurry frame. On devices reporting the autofocus feature it only requests a
     * focus pass; otherwise it picks a continuous focus mode if supported and sets focus and
     * metering areas to the guide frame at the top weight of 1000. Any failure is logged and
     * dropped.
     */
    private void previewRectFocus() {
        try {
            List<Camera.Area> meteringAreas = new ArrayList<>();
            meteringAreas.add(new Camera.Area(SIDCameraConfig.toArea(getBaseCropRect(previewSize), previewSize), 1000));

            Camera.Parameters parameters = camera.getParameters();

            if (hasAutoFocus(contextRef.get())) {
                // System is taking care of auto focus
                triggerAutoFocus();
            } else {
                List<String> focusModes = parameters.getSupportedFocusModes();

                if (focusModes != null) {
                    if (parameters.getSupportedFocusModes().contains(
                            Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        parameters
                                .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                        parameters
                                .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    }
                }

                parameters.setFocusAreas(Lists.newArrayList(new Camera.Area(SIDCameraConfig.toArea(getBaseCropRect(previewSize), previewSize), 1000)));
                parameters.setMeteringAreas(meteringAreas);

                camera.autoFocus(this);
                camera.setParameters(parameters);
            }
        } catch (Exception e) {
            SIDLog.e(LOG_TAG, "Camera focus error");
        }
    }

    /**
     * Runs on the camera's callback thread for each filled buffer. A re-entrant call returns its
     * buffer at once; otherwise the buffer goes to the frame processor, which either keeps it or
     * returns it.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera cameraFromPreview) {
        if (inPreviewCallback) {
            if (cameraFromPreview != null) {
                cameraFromPreview.addCallbackBuffer(data);
            }
            return;
        }

        inPreviewCallback = true;

        // onFirstFrame fires once per preview start; makePreviewGo, prepareScanner and
        // pauseScanning set awaitingFirstFrame again.
        if (awaitingFirstFrame) {
            awaitingFirstFrame = false;
            // The first frame also resets the stored orientation code to portrait.
            setDeviceOrientation(ORIENTATION_PORTRAIT);
            mSIDCardCallBack.get().onFirstFrame();
        }

        inPreviewCallback = false;

        // The buffer goes back to the camera only after the frame processor is done with it.
        frameProcessor.setNextFrame(data, cameraFromPreview);
    }

    // Starts the frame processing loop and quality checks.
    private void startQualityChecks() {
        // A new thread runs the same runnable each time; setActive(true) comes before start
        // because pauseScanning left running false, and the loop would otherwise exit at once.
        if (qualityChecksEnabled) {
            frameThread = new Thread(this.frameProcessor);
            this.frameProcessor.setActive(true);
            frameThread.start();
        }
    }

    /**
     * Runnable class that handles all the image analysis on background. It receives the output
     * frame from the camera and runs it through our Quality Checker.
     */
    private class FrameProcessingRunnable implements Runnable {

        /**
         * Guards running and pendingFrame between the camera callback thread and the loop thread.
         */
        private final Object lock = new Object();
        // Time at which this runnable was created
        private long startTime = SystemClock.elapsedRealtime();
        private long frameInterval;
        //should we still be processing
        private boolean running = true;
        //the frame that is currently being processed
        private ByteBuffer pendingFrame;
        /**
         * Camera that processed buffers go back to and whose preview format is read; adopted from
         * the first setNextFrame after a release.
         */
        private Camera camera;
        private int frameCount = 0;

        @SuppressLint("Assert")
        void release() {
            // pauseScanning joins and clears frameThread before it calls this.
            assert (frameThread == null);
            // The camera is released with the scan; the next one comes with the next frame.
            camera = null;
        }

        //Marks the runnable as active/not active.  Signals any blocked threads to continue.
        void setActive(boolean active) {
            synchronized (lock) {
                running = active;
                lock.notifyAll();
            }
        }

        // Sets the frame data received from the camera.  This adds the previous unused frame buffer (if present).
        void setNextFrame(byte[] data, Camera cameraFromPreview) {
            // Keeps the first camera it is given until release() clears it on pause.
            if (camera == null) {
                camera = cameraFromPreview;
            }

            // Only the newest frame is kept: an unprocessed earlier buffer goes back to the camera
            // before the new one takes its place, so a slow loop drops frames instead of queueing
            // them.
            synchronized (lock) {
                if (pendingFrame != null) {
                    cameraFromPreview.addCallbackBuffer(pendingFrame.array());
                    pendingFrame = null;
                }

                // Arrays not made by createPreviewBuffer, such as callbackBuffer, or any array
                // after pauseScanning cleared the map, are returned to the camera unprocessed.
                if (!bufferMap.containsKey(data)) {
                    SIDLog.d(LOG_TAG,
                            "Skipping frame.  Could not find ByteBuffer associated with the image"
                                    + " data from the camera.");
                    cameraFromPreview.addCallbackBuffer(data);
                    return;
                }

                frameInterval = SystemClock.elapsedRealtime() - startTime;
                frameCount++;
                pendingFrame = bufferMap.get(data);
                //notify unblocked thread that frame is ready.
                lock.notifyAll();
            }
        }

        /**
         * This is the main processing loop that gets all the frames to run our Quality Checks on
         */
        @Override
        public void run() {
            // Waits on the lock for a frame, takes it out of the slot while holding the lock, then
            // runs the quality check outside the lock so setNextFrame is not blocked during
            // processing. The loop ends once setActive(false) is seen or the wait is interrupted.
            ByteBuffer data;
            while (true) {
                synchronized (lock) {
                    //wait until the next frame is ready or stopped
                    while (running && pendingFrame == null) {
                        try {
                            //wait for the next signal to process
                            lock.wait();
                        } catch (InterruptedException e) {
                            SIDLog.d(LOG_TAG, "Frame processing loop terminated." + e);
                            return;
                        }
                    }
                    //processing has been stopped
                    if (!running) {
                        return;
                    }

                    data = pendingFrame;
                    pendingFrame = null;
                }

                SIDLog.e(LOG_TAG, "frame processor ex");

                try {
                    //we have a frame ready to process. If we don't have a camera to process the frame, don't.
                    if (camera != null && data != null) {
                        //do the image analysis for quality checks.
                        double[] result = visionLib.processFrame(data, getBaseCropRect(previewSize), previewSize.width, previewSize.height, camera.getParameters().getPreviewFormat(), false);

                        ProcessResult processResult = new ProcessResult();
                        processResult.setResult(result);


                        // Reuses the face-processing hook with no face or image; only
                        // processResult drives the state update.
                        processFaceData(null, null, 0, true, processResult);
                    }

                    // Callback to camera with the empty frame.
                    camera.addCallbackBuffer(data.array());
                } catch (Exception e) {
                    SIDLog.e(LOG_TAG, "frame processor ex");
                }
            }
        }
    }

    /**
     * Maps the on-screen guide frame into the pixel space of a camera size, using one scale,
     * camera width over surface width, for both axes. Example: a 1920x1080 preview at orientation
     * 90 on a 1080-wide surface gives scale 1080 / 1080 = 1; a guide at left 54, top 300, 972 by
     * 607 maps to right 1026 and bottom 907, bumped to 908.
     */
    @NonNull
    private Rect getBaseCropRect(Camera.Size previewSize) {
        //if a phone is in landscape mode, the width becomes the height etc. depending on rotation
        boolean shouldSwapDimensions;
        // Orientation 90 or 180 takes the preview height as the scale reference, otherwise the
        // width.
        shouldSwapDimensions = (getCameraDisplayOrientation() == 90 || getCameraDisplayOrientation() == 180);
        Rect cardScanViewRect = mSIDCardCallBack.get().getGuideFramePoints();
        float cardWidthPx = cardScanViewRect.width();
        float cardHeightPx = cardScanViewRect.height();
        int previewWidth = shouldSwapDimensions ? previewSize.height : previewSize.width;
        int parentWidth = getCurrentPreview().getSurfaceView().getWidth();
        int parentHeight = getCurrentPreview().getSurfaceView().getHeight();

        float ratioWidth = previewWidth / (float) parentWidth;

        float x = (cardScanViewRect.left - getSurfaceView().getLeft()) * ratioWidth;
        float y = (cardScanViewRect.top - getSurfaceView().getTop()) * ratioWidth;
        float w = cardWidthPx * ratioWidth;
        float h = cardHeightPx * ratioWidth;

        // Round the right and bottom edges up to even values
        float right = w + x;
        if ((int) right % 2 != 0) right = right + 1;

        float bottom = h + y;
        if ((int) bottom % 2 != 0) bottom = bottom + 1;

        return new Rect((int) x, (int) y, (int) right, (int) bottom);
    }

    /**
     * Converts the display's Surface rotation constant to degrees through the window service, so
     * any context works, not only an Activity; an unknown value gives 0.
     */
    int getRotationalOffset() {
        final int rotation =
                ((WindowManager) this.contextRef.get().getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay()
                        .getRotation();

        int degrees = 0;

        if (rotation == Surface.ROTATION_0) {
            degrees = 0;
        } else if (rotation == Surface.ROTATION_90) {
            degrees = 90;
        } else if (rotation == Surface.ROTATION_180) {
            degrees = 180;
        } else if (rotation == Surface.ROTATION_270) {
            degrees = 270;
        }

        return degrees;
    }

    /**
     * Reads the live preview size from the camera, so a camera has to be open.
     */
    Camera.Size getSelectedPreviewSize() {
        return camera.getParameters().getPreviewSize();
    }

    /**
     * Fetches the Preview through the callback cast to SmartCardView the first time and caches it
     * for later crop sums.
     */
    private Preview getCurrentPreview() {
        if (preview == null) {
            preview = ((SmartCardView) mSIDCardCallBack.get()).getPreview();
        }
        return preview;
    }

    private SurfaceView getSurfaceView() {
        if (preview == null) {
            getCurrentPreview();
        }
        return preview.getSurfaceView();
    }

    /*
    * Changes the focus mode to continuous focusing.  Checks the camera's capabilities to make sure the
    * capability is available.
    */
    private void setFocusMode(Camera.Parameters cameraParams) {
        // Macro is set first and continuous-picture replaces it when both exist; the parameters
        // reach the camera only in the continuous-picture case, so a macro-only device sees no
        // change.
        if (contextRef == null || cameraParams == null) {
            return;
        }
        if (!contextRef.get().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
            // no autofocus ability
            return;
        }

        List<String> supportedModes = cameraParams.getSupportedFocusModes();

        if (supportedModes != null) {
            // set close focus mode if the device supports it
            if (cameraParams.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
                cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
            }
            if (supportedModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(cameraParams);
            }
        }
    }

    /**
     * Called right after startPreview so metering targets the guide frame in preview pixels;
     * errors are only logged because the preview is already running.
     */
    private void setMetering() {
        try {
            final Rect cropRect = getBaseCropRect(previewSize);
            SIDCameraConfig.setMetering(camera, cropRect);
        } catch (Exception e) {
            SIDLog.e(LOG_TAG, "setMetering." + e);
        }
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // Marks the focus pass done, which lets isAutoFocusing allow the next request.
        lastAutoFocusTime = System.currentTimeMillis();
    }

    /**
     * Self-repeating focus loop: each completion reapplies the focus mode and starts another pass
     * with this same callback on the scanner's current camera.
     */
    private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            setFocusMode(camera.getParameters());
            CardScanner.this.camera.autoFocus(autoFocusCallback);
        }
    };

    @Override
    public boolean isIDCapture() {
        return true;
    }

    /**
     * Turns one quality result into a host state, checked in order: too dark comes before blurry,
     * and only a frame passing both reports READY. Exposure is adjusted from the brightness score
     * before the checks, so a dark frame still moves the exposure. A blurry frame also asks for a
     * refocus on the guide frame.
     */
    @Override
    public void processFaceData(Face face, InputImage image, int livenessScore, boolean isFlash, ProcessResult processResult) {
        //adjust the camera exposure to the frame's brightness
        try {
            SIDCameraConfig.updateExposure(camera, processResult.getBrightnessScore());
        } catch (Exception e) {
            SIDLog.e(LOG_TAG, "processFaceData ex");
        }

        if (processResult.isTooDark()) {
            mSIDCardCallBack.get().onIDCardState(IDCardState.TOO_DARK);

            return;
        }

        if (processResult.isBlurry()) {
            previewRectFocus();

            mSIDCardCallBack.get().onIDCardState(IDCardState.BLURRY);

            lastBlurryTime = System.currentTimeMillis();

            return;
        }

        mSIDCardCallBack.get().onIDCardState(IDCardState.READY);
    }

    /**
     * Starts the preview once the surface exists; without a camera it only logs and leaves
     * surfaceReady false, so resumeScanning will not start a preview on this surface.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        if (camera == null && useCamera) {
            SIDLog.w(LOG_TAG, "CardScanner.surfaceCreated() - camera is null!");
        } else {
            surfaceReady = true;
            if (makePreviewGo(surfaceHolder)) {
                startQualityChecks();

                if (hasAutoFocus(contextRef.get())) {
                    // Any focus pass in progress is cancelled before a new request against the
                    // fresh preview.
                    camera.cancelAutoFocus();
                    triggerAutoFocus();
                }
            }
        }
    }

    /**
     * Size changes are ignored; the preview size is fixed in prepareScanner.
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    /**
     * Stops the camera preview once the surface is destroyed.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (Exception e) {
                SIDLog.w(LOG_TAG, "error stopping camera");
            }
        }
        // The camera stays open; with surfaceReady false a later resume waits for surfaceCreated
        // before the preview starts.
        surfaceReady = false;
    }

    /**
     * Binds the holder and starts the preview, returning false if either step fails so callers
     * skip the frame thread. awaitingFirstFrame is set so onFirstFrame fires for this start;
     * without a camera it reports success.
     */
    private boolean makePreviewGo(SurfaceHolder holder) {
        awaitingFirstFrame = true;
        if (useCamera) {
            try {
                camera.setPreviewDisplay(holder);
            } catch (IOException ioe) {
                return false;
            }
            try {
                camera.startPreview();
                setMetering();
                return true;
            } catch (RuntimeException re) {
                return false;
            }
        }
        return true;
    }

    // Retries opening the back camera until the timeout passes; throws the SIDException undeclared on failure.
    private Camera connectToCamera(int retryPauseTime, int retryTimeout) {
        // Without the camera this returns null. Otherwise a RuntimeException from Camera.open is
        // retried after each pause until retryTimeout has passed; an interrupt, the timeout or any
        // other exception throws error code 11.
        if (!useCamera) {
            return null;
        }
        long timeStart = System.currentTimeMillis();
        SIDException ex = new SIDException(SIDError.getErrorMessage(contextRef.get(), 11));
        ex.setErrorCode(11);
        while (true) {
            try {
                return Camera.open(getBackCameraId());
            } catch (RuntimeException re) {
                try {
                    SIDLog.w(LOG_TAG, "Wasn't able to connect to camera service. Waiting and trying again...");
                    Thread.sleep(retryPauseTime);
                } catch (InterruptedException ie) {
                    throw sneakyThrow(ex);
                }
                if (System.currentTimeMillis() - timeStart >= retryTimeout) {
                    throw sneakyThrow(ex);
                }
            } catch (Exception e) {
                throw sneakyThrow(ex);
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so no throws clause is needed and
        // the erased cast does no check; the RuntimeException return type exists only so callers
        // can write throw.
        throw (T) thrown;
    }

    /**
     * Returns the first camera facing back, or -1 when none does; callers pass the result straight
     * to Camera.open and Camera.getCameraInfo.
     */
    private int getBackCameraId() {
        int result = -1;
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Degrees that turn the back camera's image to match the display: sensor orientation minus
     * display rotation, kept in 0 to 359 by adding 360. Example: a sensor at 90 gives 90 at
     * ROTATION_0, 0 at ROTATION_90 and 180 at ROTATION_270. The context has to be an Activity.
     */
    private int getCameraDisplayOrientation() {
        int rotation =
                ((Activity) contextRef.
                        get())
                        .getWindowManager()
                        .getDefaultDisplay()
                        .getRotation();
        int degrees = 0;

        if (rotation == Surface.ROTATION_0) {
            degrees = 0;
        } else if (rotation == Surface.ROTATION_90) {
            degrees = 90;
        } else if (rotation == Surface.ROTATION_180) {
            degrees = 180;
        } else if (rotation == Surface.ROTATION_270) {
            degrees = 270;
        }

        int result;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(getBackCameraId(), info);
        result = (info.orientation - degrees + 360) % 360;

        return result;
    }

    /**
     * Sizes one NV21 frame at 12 bits per pixel: 640x480 gives 3,686,400 bits, 460,800 bytes, plus
     * one spare byte, 460,801. The array is registered in bufferMap with its ByteBuffer so
     * setNextFrame recognises it when the camera hands it back.
     */
    private byte[] createPreviewBuffer(Size previewSize) {
        int bitsPerPixel = ImageFormat.getBitsPerPixel(ImageFormat.NV21);
        long sizeInBits = previewSize.getHeight() * previewSize.getWidth() * bitsPerPixel;
        int bufferSize = (int) Math.ceil(sizeInBits / 8.0) + 1;
        byte[] byteArray = new byte[bufferSize];
        ByteBuffer buffer = ByteBuffer.wrap(byteArray);
        // setNextFrame returns pendingFrame.array() to the camera, so the ByteBuffer has to be
        // backed by this very array.
        if (!buffer.hasArray() || (buffer.array() != byteArray)) {
            throw new IllegalStateException("Failed to create valid buffer for camera source.");
        }

        bufferMap.put(byteArray, buffer);

        return byteArray;
    }

    /**
     * Returns a new filtered bitmap turned by degrees; the input stays for the caller to recycle.
     */
    private Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
