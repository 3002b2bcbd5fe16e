/*
 * Drives a selfie capture from camera frames to a saved image. captureSelfie arms the manager and
 * hooks the preview surface; resume opens the camera, and the preview starts once it is resumed
 * and both a camera and a valid surface exist. Each frame is checked by the vision library for
 * light and blur and then handed to ML Kit, and onFaces turns the tallest face into a FaceState;
 * only consecutive CAPTURING frames are kept. The third kept frame triggers complete, which sets
 * done, converts and saves the frame on a background thread, and posts the bitmap to the complete
 * listener.
 */
package com.melvadex.libsmileid.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.tasks.TaskExecutors;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.melvadex.libsmileid.core.captureCallback.FaceState;
import com.melvadex.libsmileid.core.captureCallback.OnFaceStateChangeListener;
import com.melvadex.libsmileid.core.concurrent.ExecutorSupplier;
import com.melvadex.libsmileid.coreNative.ProcessResult;
import com.melvadex.libsmileid.coreNative.SIDVisionLib;
import com.melvadex.libsmileid.exception.SIDException;
import com.melvadex.libsmileid.utils.AppData;
import com.melvadex.libsmileid.utils.SIDError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes a selfie: runs the chosen camera into the preview, checks each frame for light and
 * sharpness, finds the face, and asks for what is missing (come closer, move back, smile) until
 * the face fills the oval with a smile. It then keeps a few frames while the preview's ring fills,
 * saves the last as the selfie under the tag's reference id, and hands the selfie on.
 */
public class SmartSelfieManager implements Camera.PreviewCallback, SurfaceHolder.Callback {
    /** Frames kept while capturing; the last is the selfie. */
    public static final int FRAMES_TO_CAPTURE = 3;
    /** With no face for this long, the capture is idle. */
    public static final long IDLE_TIMEOUT_MS = 10000;
    /** Face height against the oval's: below the first the face is too far, above the second too close. */
    public static final float MIN_FACE_TO_OVAL = 0.6f;
    public static final float MAX_FACE_TO_OVAL = 1.1f;
    /** Smiling probability from which a smile counts, and from which it is enough. */
    public static final float SMILE_START = 0.2f;
    public static final float SMILE_ENOUGH = 0.5f;
    /** How long the screen stays white when the config flashes it as the selfie is taken. */
    public static final long FLASH_MS = 200;

    private final SelfieCaptureConfig config;
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Classification mode is what fills in the smiling probability; without it every face would
     * come back with a null probability and be told to smile.
     */
    private final FaceDetector faceDetector = FaceDetection.getClient(new FaceDetectorOptions.Builder()
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL).build());
    private final SIDVisionLib visionLib;
    /**
     * Holds copies of consecutive CAPTURING frames only; any other state clears it through
     * restartCapture.
     */
    private final List<byte[]> keptFrames = new ArrayList<>();
    private OnCompleteListener completeListener;
    private OnFaceStateChangeListener faceStateListener;
    private Camera camera;
    private Camera.Size previewSize;
    private int frameRotation;
    private String tag;
    private boolean resumed;
    private boolean surfaceReady;
    /**
     * True from the start of a frame's check until ML Kit answers, so only one frame is checked at
     * a time and the ones that arrive meanwhile are returned unread.
     */
    private boolean analysing;
    /**
     * Set by complete; afterwards frames and late detector answers are ignored and resume does not
     * reopen the camera.
     */
    private boolean done;
    /**
     * Time of the last frame that had a face, used to tell IDLE from NO_FACE_FOUND.
     */
    private long lastFaceTime;
    /**
     * Last state reported, so the listener hears only changes.
     */
    private FaceState lastState;

    public SmartSelfieManager(SelfieCaptureConfig config) {
        this.config = config;
        this.context = config.getContext();
        this.visionLib = new SIDVisionLib(context);
    }

    public void setOnCompleteListener(OnCompleteListener completeListener) {
        this.completeListener = completeListener;
    }

    public void setOnFaceStateChangeListener(OnFaceStateChangeListener faceStateListener) {
        this.faceStateListener = faceStateListener;
    }

    /**
     * Starts a selfie for the tag; the camera runs once resumed and the preview's surface exists.
     */
    public void captureSelfie(String tag) {
        this.tag = tag;
        // Clearing done and the kept frames lets the same manager take another selfie after a
        // finished one.
        done = false;
        keptFrames.clear();
        // The idle timer starts now, so 10 s with no face from the start also counts as idle.
        lastFaceTime = SystemClock.uptimeMillis();
        SurfaceHolder holder = config.getPreview().getSurfaceView().getHolder();
        holder.addCallback(this);
        // A surface that already exists will not call surfaceCreated for a callback added after
        // the fact, so readiness is read directly here.
        surfaceReady = holder.getSurface() != null && holder.getSurface().isValid();
    }

    public void resume() {
        resumed = true;
        // A camera already open (resume twice) or a finished capture leaves the camera as it is;
        // startPreview then does nothing unless everything it needs is in place.
        if (camera == null && !done) {
            openCamera();
        }
        startPreview();
    }

    public void pause() {
        resumed = false;
        if (camera != null) {
            camera.stopPreview();
            // The frame callback is cleared before release so no frame arrives for a released
            // camera; the buffers go with it, and openCamera queues new ones.
            camera.setPreviewCallbackWithBuffer(null);
            camera.release();
            camera = null;
        }
    }

    public void stop() {
        // Unlike pause, stop also closes the face detector and unhooks the surface callback.
        pause();
        faceDetector.close();
        config.getPreview().getSurfaceView().getHolder().removeCallback(this);
    }

    private void openCamera() {
        // Any value other than BACK_CAMERA means the front camera.
        boolean front = config.getCameraType() != SelfieCaptureConfig.BACK_CAMERA;
        int cameraId = new CameraUtils().getIdForRequestedCamera(front
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            // Reported through the complete listener's onError; camera stays null, so startPreview
            // will not run.
            fail(11);
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180
                : rotation == Surface.ROTATION_270 ? 270 : 0;
        // Rotation that turns a frame upright. Example: a front sensor at 270 with the display at
        // ROTATION_0 gives (270+0)%360 = 270; a back sensor at 90 with the display at ROTATION_90
        // gives (90-90+360)%360 = 0.
        frameRotation = front ? (info.orientation + degrees) % 360 : (info.orientation - degrees + 360) % 360;
        // a front camera's preview is mirrored, so it turns the other way
        camera.setDisplayOrientation(front ? (360 - frameRotation) % 360 : frameRotation);

        Camera.Parameters parameters = camera.getParameters();
        Camera.Size best = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            // Keeps the supported size whose width is nearest 640; on a tie the earlier size
            // stays. Example: widths 800 and 480 are both 160 away, so whichever comes first is
            // kept.
            if (best == null || Math.abs(size.width - 640) < Math.abs(best.width - 640)) {
                best = size;
            }
        }
        parameters.setPreviewSize(best.width, best.height);
        // NV21 is fixed here because the buffer size below, the vision check and the YUV-to-RGB
        // conversion in upright all assume it.
        parameters.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(parameters);
        previewSize = best;
        camera.setPreviewCallbackWithBuffer(this);
        // With setPreviewCallbackWithBuffer, frames are delivered only into queued buffers, so
        // three are queued up front. Each holds a full NV21 frame, width*height luma plus half
        // that again of chroma: 640x480 gives 460800 bytes.
        for (int i = 0; i < 3; i++) {
            camera.addCallbackBuffer(new byte[best.width * best.height * 3 / 2]);
        }
    }

    private void startPreview() {
        // Called from both resume and surfaceCreated; whichever of the two comes last is the one
        // that actually starts the preview.
        if (camera == null || !resumed || !surfaceReady) {
            return;
        }
        try {
            camera.setPreviewDisplay(config.getPreview().getSurfaceView().getHolder());
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            fail(11);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (camera != null) {
            // The camera stays open, so a new surface only needs surfaceCreated to start the
            // preview again.
            camera.stopPreview();
        }
    }

    /**
     * Checks one frame at a time; frames that come while one is checked go back to the camera.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        if (done || analysing || previewSize == null) {
            // Returning the buffer at once keeps the camera's queue of three buffers full.
            frameCamera.addCallbackBuffer(data);
            return;
        }
        analysing = true;
        // Copied because the original buffer goes straight back to the camera and will be
        // overwritten, while the detector and keptFrames still need this frame's bytes.
        final byte[] frame = data.clone();
        frameCamera.addCallbackBuffer(data);
        final int width = previewSize.width;
        final int height = previewSize.height;
        ProcessResult check = new ProcessResult();
        // Only the central half of the frame is checked for light and blur: 640x480 gives
        // Rect(160, 120, 480, 360).
        check.setResult(visionLib.processFrame(ByteBuffer.wrap(frame),
                new Rect(width / 4, height / 4, width * 3 / 4, height * 3 / 4), width, height, ImageFormat.NV21, false));
        if (check.isTooDark() || check.isBlurry()) {
            // There is no asynchronous step on this path, so the flag is cleared here; darkness is
            // reported ahead of blur when the frame is both.
            analysing = false;
            restartCapture(check.isTooDark() ? FaceState.TOO_DARK : FaceState.BLURRY);
            return;
        }
        // frameRotation lets the detector see the face upright. The success and failure listeners
        // run on the main thread, so onFaces and the analysing flag are updated there.
        faceDetector.process(InputImage.fromByteArray(frame, width, height, frameRotation, InputImage.IMAGE_FORMAT_NV21))
                .addOnSuccessListener(TaskExecutors.MAIN_THREAD, faces -> {
                    analysing = false;
                    onFaces(faces, frame);
                })
                .addOnFailureListener(TaskExecutors.MAIN_THREAD, e -> {
                    analysing = false;
                    // A detector failure reports its state but does not clear the frames kept so
                    // far.
                    report(FaceState.COMPATIBILITY_MODE);
                });
    }

    private void onFaces(List<Face> faces, byte[] frame) {
        // An answer may land after complete or pause; it is then dropped.
        if (done || camera == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (faces.isEmpty()) {
            // lastFaceTime is not moved when no face is found, so after more than 10000 ms without
            // a face every empty frame reports IDLE; before that, NO_FACE_FOUND.
            restartCapture(now - lastFaceTime > IDLE_TIMEOUT_MS ? FaceState.IDLE : FaceState.NO_FACE_FOUND);
            return;
        }
        lastFaceTime = now;
        Face face = faces.get(0);
        // The tallest bounding box is taken as the face, as the one nearest the camera.
        for (Face other : faces) {
            if (other.getBoundingBox().height() > face.getBoundingBox().height()) {
                face = other;
            }
        }
        // Example: a face box 300 px tall against an oval 400 px tall in the frame gives 0.75,
        // inside the 0.6 to 1.1 range.
        float faceToOval = face.getBoundingBox().height() / ovalHeightInFrame();
        Float smiling = face.getSmilingProbability();
        // Distance is judged before the smile. With the ratio in range, a probability of null or
        // under 0.2 gives DO_SMILE, 0.3 gives DO_SMILE_MORE, and 0.5 or more gives CAPTURING.
        FaceState state = faceToOval < MIN_FACE_TO_OVAL ? FaceState.DO_MOVE_CLOSER
                : faceToOval > MAX_FACE_TO_OVAL ? FaceState.FACE_TOO_CLOSE
                : smiling == null || smiling < SMILE_START ? FaceState.DO_SMILE
                : smiling < SMILE_ENOUGH ? FaceState.DO_SMILE_MORE : FaceState.CAPTURING;
        if (state != FaceState.CAPTURING) {
            restartCapture(state);
            return;
        }
        report(FaceState.CAPTURING);
        keptFrames.add(frame);
        // The ring reads 1/3, then 2/3, then 1.
        config.getPreview().setProgress(keptFrames.size() / (float) FRAMES_TO_CAPTURE);
        // Reached only after three CAPTURING frames in a row, because any other state in between
        // empties the list.
        if (keptFrames.size() == FRAMES_TO_CAPTURE) {
            complete();
        }
    }

    /**
     * The oval's height in the upright frame's pixels, as the preview shows the frame across its
     * width.
     */
    private float ovalHeightInFrame() {
        CameraSourcePreview preview = config.getPreview();
        // For a frame rotated by 90 or 270 degrees, the upright width is the frame's height.
        int uprightWidth = frameRotation % 180 == 0 ? previewSize.width : previewSize.height;
        // Example: a 640x480 frame at 270 degrees is 480 wide upright; a preview 1080 wide gives a
        // scale of 2.25, so an oval 900 view pixels tall is 400 frame pixels. A preview not yet
        // laid out (width 0) uses a scale of 1.
        float scale = preview.getWidth() == 0 ? 1 : preview.getWidth() / (float) uprightWidth;
        return preview.getOverlayRect().height() / scale;
    }

    /** Frames kept so far no longer count: capturing starts over. */
    private void restartCapture(FaceState state) {
        keptFrames.clear();
        config.getPreview().setProgress(0);
        report(state);
    }

    private void report(FaceState state) {
        if (state != lastState && faceStateListener != null) {
            faceStateListener.onFaceStateChange(state);
        }
        // Updated even with no listener, so a listener set later hears only states that differ
        // from this one.
        lastState = state;
    }

    /**
     * Takes the last kept frame as the selfie, flashing the screen when the config asks, and saves
     * it off the main thread, then hands it on.
     */
    private void complete() {
        // Set first so that frames and detector answers arriving while the save runs are ignored;
        // the camera itself stays open until pause.
        done = true;
        if (config.isFlashScreenOnShutter()) {
            flashScreen();
        }
        final byte[] frame = keptFrames.get(keptFrames.size() - 1);
        // The size is read on this thread, so the background task does not touch the manager's
        // fields apart from frameRotation, read in upright.
        final int width = previewSize.width;
        final int height = previewSize.height;
        ExecutorSupplier.getInstance().backgroundTask().execute(() -> {
            try {
                // Reference id, YUV-to-RGB conversion, JPEG compression at quality 95 and the file
                // save all run off the main thread; only the outcome is posted back.
                String referenceId = AppData.getInstance(context).createReferenceId(tag);
                Bitmap selfie = upright(frame, width, height);
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                selfie.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
                new SIFileManager().saveImage(referenceId, context, SIFileManager.SELFIE_FILE_NAME, jpeg.toByteArray());
                mainHandler.post(() -> completeListener.onComplete(selfie));
            } catch (IOException e) {
                // Only an IOException becomes error 16, reported on the main thread.
                mainHandler.post(() -> fail(16));
            }
        });
    }

    /** Covers the preview in white for a moment, as a camera's flash would light the face. */
    private void flashScreen() {
        CameraSourcePreview preview = config.getPreview();
        ColorDrawable white = new ColorDrawable(Color.WHITE);
        white.setBounds(0, 0, preview.getWidth(), preview.getHeight());
        // The view's overlay draws above its content; the handler removes the drawable again after
        // FLASH_MS, 200 ms.
        preview.getOverlay().add(white);
        mainHandler.postDelayed(() -> preview.getOverlay().remove(white), FLASH_MS);
    }

    private void fail(int code) {
        // The exception carries the message looked up for the code, the code itself and the tag;
        // with no listener it is dropped.
        SIDException ex = new SIDException(SIDError.getErrorMessage(context, code));
        ex.setErrorCode(code);
        ex.setFailedTag(tag);
        if (completeListener != null) {
            completeListener.onError(ex);
        }
    }

    /** An NV21 frame as an upright bitmap. */
    private Bitmap upright(byte[] frame, int width, int height) {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = frame[y * width + x] & 0xFF;
                // NV21 stores width*height luma bytes, then interleaved V,U pairs, one pair for
                // each 2x2 block. Example: 640x480 at x=5, y=3 gives uv = 307200 + 1*640 + 4 =
                // 307844, with V there and U at 307845.
                int uv = width * height + (y / 2) * width + (x & ~1);
                int v = (frame[uv] & 0xFF) - 128;
                int u = (frame[uv + 1] & 0xFF) - 128;
                // Each channel is luma plus weighted chroma, clamped to a byte, using the usual
                // YUV-to-RGB coefficients.
                pixels[y * width + x] = Color.rgb(clamp(luma + 1.402 * v), clamp(luma - 0.344 * u - 0.714 * v),
                        clamp(luma + 1.772 * u));
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        Matrix matrix = new Matrix();
        matrix.postRotate(frameRotation);
        // The filtered rotation by frameRotation swaps width and height for 90 and 270 degrees.
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    private static int clamp(double value) {
        // Example: 250 + 1.402*20 = 278.04 becomes 255, and a negative value becomes 0.
        return (int) Math.max(0, Math.min(255, value));
    }

    /**
     * onComplete gets the upright selfie on the main thread once the file is saved; onError gets
     * the SIDException built by fail.
     */
    public interface OnCompleteListener {
        void onComplete(Bitmap image);

        void onError(Throwable throwable);
    }
}
