/*
 * A camera view that captures both sides of an ID card. It stacks a live preview, a guide overlay,
 * a progress spinner and a bottom bar, and reports captured images and errors to a
 * SmartCardViewCallBack. startCapture checks the listener, session id, camera permission and
 * hardware. It then builds the CardScanner and child views once and resumes scanning on the
 * preview surface. Scanner callbacks update the overlay and are passed on to the listener. An
 * optional orientation sensor listener keeps the guide frame aligned with the device. The
 * frontCapturing flag selects which side is being captured and which listener method gets the
 * result.
 */
package com.melvadex.libsmileid.core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.melvadex.libsmileid.R;
import com.melvadex.libsmileid.core.captureCallback.IDCardState;
import com.melvadex.libsmileid.exception.SIDException;
import com.melvadex.libsmileid.utils.SIDError;
import com.melvadex.libsmileid.utils.SIDLog;

import lombok.SneakyThrows;

public class SmartCardView extends FrameLayout implements CardScanner.SIDIDCardCallBack, OverlayView.OverlayViewCallBack {
    private static final String TAG = SmartCardView.class.getSimpleName();
    /**
     * Built in setPreviewLayout from the scanner's selected preview size; null until the first
     * successful startCapture.
     */
    Preview mPreview;
    private SmartCardViewCallBack callback;
    private OrientationEventListener orientationListener;
    /**
     * One of the CardScanner ORIENTATION_ constants, kept in step with deviceDegrees by
     * doOrientationChange and reset by onFirstFrame.
     */
    private int deviceOrientation;
    private IDCaptureOrientation orientationMode;
    /**
     * Current rotation in degrees (0, 90, 180 or 270); doOrientationChange compares against it so
     * the guide is rebuilt only when the band changes.
     */
    private int deviceDegrees;
    private Rect guideFrame;
    private CardScanner cardScanner;
    /**
     * Passed to the CardScanner and the OverlayView when they are built, so setting it again after
     * the first startCapture does not reach them.
     */
    private String sessionId;
    /**
     * These texts are copied into the overlay once, by setPreviewLayout, so their setters below
     * only take effect when called before the first startCapture; setIDBackCapture re-sends only
     * the back fit text.
     */
    private String backIdConfirmMessage;
    private String noFlashErrorMessage;
    private String faceDetectedMessage;
    private String noFaceDetectedMessage;
    private String fitIdMessage;
    private String fitIdBackMessage;
    private String insufficientLightMessage;
    private String blurryMessage;
    private String tooFarMessage;
    private String loadingMessage;
    private String detectingFaceMessage;
    private String capturedBlurryMessage;
    private String capturedDarkMessage;
    private OverlayView overlayView;
    private ProgressBar progressBar;
    private RelativeLayout bottomLayout;
    private LinearLayout customOverlayLayout;
    /**
     * Taken from the view's context in init; the scanner is built with it.
     */
    private Activity activity;
    /* Document type */
    private IdType idType = IdType.Idcard;
    /**
     * Result of the last front-side face check from onComplete; cleared by pauseCapture and by any
     * error, and sent with the front bitmap in onSelectedBitmap.
     */
    private boolean faceDetected = false;
    private boolean enableChecks = true;
    /**
     * True while the front side is being captured; setIDBackCapture is the only place that changes
     * it, switching it to false.
     */
    private boolean frontCapturing = true;

    public SmartCardView(@NonNull Context context) {
        super(context);
        init(null);
    }

    public SmartCardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs);

    }

    public SmartCardView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public SmartCardView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Starts the scanner on platforms without runtime permissions; startCapture only reaches it
     * after checkCamera passes.
     */
    private void android22AndBelowHandleCamera() {
        showCameraScannerOverlay();
    }

    /**
     * Reached from startCapture only after the CAMERA runtime permission is granted and
     * checkCamera passes.
     */
    private void android23AndAboveHandleCamera() {
        showCameraScannerOverlay();
    }

    /**
     * A hardware check that throws is reported to the listener and counts as unsupported, so
     * startCapture skips camera setup.
     */
    private boolean checkCamera() {
        boolean cameraSupported = false;
        try {
            cameraSupported = Util.hardwareSupported(getContext());
        } catch (SIDException e) {
            handleGeneralExceptionError(e);
            cameraSupported = false;
        }
        return cameraSupported;
    }

    /**
     * Adds the scanner's rotational offset to the sensor angle and snaps it to the nearest right
     * angle. A negative angle, such as OrientationEventListener.ORIENTATION_UNKNOWN for a device
     * lying flat, or a null scanner makes no change. For example, sensor 10 with offset 90 gives
     * 100, which becomes rotation 90 and ORIENTATION_LANDSCAPE_LEFT.
     */
    private void doOrientationChange(int orientation) {

        if (orientation >= 0 && cardScanner != null) {
            // Example: sensor 350 with offset 90 gives 440, which the wrap makes 80 and so
            // rotation 90. Exactly 360 is not wrapped, but it falls in the band above 345 and maps
            // to 0.
            int offsetOrientation = orientation + cardScanner.getRotationalOffset();
            if (offsetOrientation > 360) {
                offsetOrientation = offsetOrientation - 360;
            }

            int newRotation = -1;

            // Each band spans 15 degrees either side of a right angle. Angles between bands, such
            // as 40, leave newRotation at -1 and keep the current rotation, so tilting near a
            // diagonal does not make it flip back and forth.
            if ((offsetOrientation < 15 || offsetOrientation > 345)) {
                newRotation = 0;
                deviceOrientation = CardScanner.ORIENTATION_PORTRAIT;

            } else if (offsetOrientation > 75 && offsetOrientation < 105) {
                newRotation = 90;
                deviceOrientation = CardScanner.ORIENTATION_LANDSCAPE_LEFT;

            } else if (offsetOrientation > 165 && offsetOrientation < 195) {
                newRotation = 180;
                deviceOrientation = CardScanner.ORIENTATION_PORTRAIT_UPSIDE_DOWN;

            } else if (offsetOrientation > 255 && offsetOrientation < 285) {
                newRotation = 270;
                deviceOrientation = CardScanner.ORIENTATION_LANDSCAPE_RIGHT;

            }

            // The scanner orientation is set first so the guide frame built in setDeviceDegrees
            // uses the new orientation.
            if (newRotation >= 0 && newRotation != deviceDegrees) {
                cardScanner.setDeviceOrientation(deviceOrientation);
                setDeviceDegrees(newRotation);

                // The custom overlay turns the opposite way to the device, so 90 becomes 270 and
                // 270 becomes 90, while 0 and 180 are unchanged.
                float rotateAngle = newRotation == 90 ? 270.0f : newRotation == 270 ? 90.0f : newRotation;
                rotateCustomOverlay(rotateAngle);
            }
        }
    }

    /**
     * Requires a listener; startCapture refuses to run without one, so failures after it can
     * always be reported.
     */
    private void handleGeneralExceptionError(Exception ex) {
        faceDetected = false;
        callback.onSmartCardViewError(ex);
    }

    private void init(AttributeSet attrs) {
        // The view must be inflated or built with an Activity context, or this cast throws
        // ClassCastException.
        activity = (Activity) getContext();
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SmartCardView);
            enableChecks = a.getBoolean(R.styleable.SmartCardView_enableChecks, true);

            // For each message, a missing or empty XML attribute falls back to the library's
            // string resource, so every message field is non-null after init.
            noFlashErrorMessage = !TextUtils.isEmpty(a.getString(R.styleable.SmartCardView_flashMissingErrorMessage)) ? a.getString(R.styleable.SmartCardView_flashMissingErrorMessage) : getResources().getString(R.string.prompt_flash_not_available);
            faceDetectedMessage = !TextUtils.isEmpty(a.getString(R.styleable.SmartCardView_faceDetectedMessage)) ? a.getString(R.styleable.SmartCardView_faceDetectedMessage) : getResources().getString(R.string.prompt_face_detected);
            noFaceDetectedMessage = !TextUtils.isEmpty(a.getString(R.styleable.SmartCardView_noFaceDetectedMessage)) ? a.getString(R.styleable.SmartCardView_noFaceDetectedMessage) : getResources().getString(R.string.prompt_no_face_detected);
            backIdConfirmMessage = !TextUtils.isEmpty(a.getString(R.styleable.SmartCardView_backIdConfirmMessage)) ? a.getString(R.styleable.SmartCardView_backIdConfirmMessage) : getResources().getString(R.string.prompt_back_id_capture);
            fitIdMessage = !TextUtils.isEmpty(a.getString(R.styleable.SmartCardView_fitIdMessage)) ? a.getString(R.styleable.SmartCardView_fitIdMessage) : getResources().getString(R.string.prompt_fit_id);
            fitIdBackMessage = !TextUtils.isEmpty(a.getString(R.styleable.SmartCardView_fitIdBackMessage)) ? a.getString(R.styleable.SmartCardView_fitIdBackMessage) : getResources().getString(R.string.prompt_fit_back_id);
            insufficientLightMessage = !TextUtils.isEmpty(a.getString(R.styleable.SmartCardView_insufficientLightMessage)) ? a.getString(R.styleable.SmartCardView_insufficientLightMessage) : getResources().getString(R.string.prompt_insufficient_light);
            blurryMessage = !TextUtils.isEmpty(a.getString(R.styleable.SmartCardView_blurryMessage)) ? a.getString(R.styleable.SmartCardView_blurryMessage) : getResources().getString(R.string.prompt_blurry);
            tooFarMessage = !TextUtils.isEmpty(a.getString(R.styleable.SmartCardView_tooFarMessage)) ? a.getString(R.styleable.SmartCardView_tooFarMessage) : getResources().getString(R.string.prompt_too_far);
            loadingMessage = !TextUtils.isEmpty(a.getString(R.styleable.SmartCardView_loadingMessage)) ? a.getString(R.styleable.SmartCardView_loadingMessage) : getResources().getString(R.string.prompt_loading);
            detectingFaceMessage = !TextUtils.isEmpty(a.getString(R.styleable.SmartCardView_detectingFaceMessage)) ? a.getString(R.styleable.SmartCardView_detectingFaceMessage) : getResources().getString(R.string.prompt_detecting_face);
            capturedBlurryMessage = !TextUtils.isEmpty(a.getString(R.styleable.SmartCardView_capturedBlurryMessage)) ? a.getString(R.styleable.SmartCardView_capturedBlurryMessage) : getResources().getString(R.string.prompt_captured_blurry);
            capturedDarkMessage = !TextUtils.isEmpty(a.getString(R.styleable.SmartCardView_capturedDarkMessage)) ? a.getString(R.styleable.SmartCardView_capturedDarkMessage) : getResources().getString(R.string.prompt_captured_dark);
            a.recycle();
        } else {
            // Without attributes, checks are enabled and every message uses its default resource,
            // the same as the XML path when no attribute is set.
            enableChecks = true;
            noFlashErrorMessage = getResources().getString(R.string.prompt_flash_not_available);
            faceDetectedMessage = getResources().getString(R.string.prompt_face_detected);
            noFaceDetectedMessage = getResources().getString(R.string.prompt_no_face_detected);
            backIdConfirmMessage = getResources().getString(R.string.prompt_back_id_capture);
            fitIdMessage = getResources().getString(R.string.prompt_fit_id);
            fitIdBackMessage = getResources().getString(R.string.prompt_fit_back_id);
            insufficientLightMessage = getResources().getString(R.string.prompt_insufficient_light);
            blurryMessage = getResources().getString(R.string.prompt_blurry);
            tooFarMessage = getResources().getString(R.string.prompt_too_far);
            loadingMessage = getResources().getString(R.string.prompt_loading);
            detectingFaceMessage = getResources().getString(R.string.prompt_detecting_face);
            capturedBlurryMessage = getResources().getString(R.string.prompt_captured_blurry);
            capturedDarkMessage = getResources().getString(R.string.prompt_captured_dark);
        }
    }

    private void rotateCustomOverlay(float angle) {
        if (customOverlayLayout != null) {
            // Pivot is the layout's centre in pixels, using integer division, e.g. a 301 by 200
            // layout pivots at (150, 100).
            RotateAnimation animation = new RotateAnimation(0, angle,
                    customOverlayLayout.getWidth() / 2, customOverlayLayout.getHeight() / 2);
            // Zero duration with fillAfter applies the final angle at once and keeps it after the
            // animation ends.
            animation.setDuration(0);
            animation.setRepeatCount(0);
            animation.setFillAfter(true);
            customOverlayLayout.setAnimation(animation);
        }
    }

    private void setDeviceDegrees(int newDeviceDegrees) {
        SurfaceView surfaceView = mPreview.getSurfaceView();
        // Leaves deviceDegrees unchanged when the surface is not ready, so the next orientation
        // event with the same rotation retries instead of being skipped.
        if (surfaceView == null)
            return;

        // The guide rectangle depends on the current idType and the surface size, so it is
        // recomputed on each rotation change.
        guideFrame = cardScanner.getGuideFrame(idType, surfaceView);
        overlayView.setGuideAndRotation(guideFrame, newDeviceDegrees);
        deviceDegrees = newDeviceDegrees;
    }

    /**
     * Needs a prepared cardScanner because the preview takes its width and height from the
     * scanner's selected preview size. Children are added in drawing order: preview at the back,
     * then overlay, spinner and bottom bar on top.
     */
    private void setPreviewLayout() {
        FrameLayout.LayoutParams previewLayoutParams;
        this.setBackgroundColor(Color.BLACK);

        mPreview = new Preview(getContext(), null, cardScanner.getSelectedPreviewSize().width, cardScanner.getSelectedPreviewSize().height);
        previewLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP);
        mPreview.setLayoutParams(previewLayoutParams);
        addView(mPreview);

        overlayView = new OverlayView(this, null, Util.deviceSupportsTorch(getContext()), getContext(), sessionId);
        overlayView.setLayoutParams(
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlayView.loadSIDLogo();
        overlayView.setGuideColor(Color.WHITE);
        // Both instruction texts follow frontCapturing, so a setIDBackCapture call made before the
        // views exist still shows the back text.
        overlayView.setScanInstructions(frontCapturing ? fitIdMessage : fitIdBackMessage);

        overlayView.setNoFlashErrorMessage(noFlashErrorMessage);
        overlayView.setFitIdMessage(frontCapturing ? fitIdMessage : fitIdBackMessage);
        overlayView.setDetectingFaceMessage(detectingFaceMessage);
        overlayView.setFaceDetectedMessage(faceDetectedMessage);
        overlayView.setNoFaceDetectedMessage(noFaceDetectedMessage);
        overlayView.setBackIdConfirmMessage(backIdConfirmMessage);
        overlayView.setInsufficientLightMessage(insufficientLightMessage);
        overlayView.setBlurryMessage(blurryMessage);
        overlayView.setCapturedBlurryMessage(capturedBlurryMessage);
        overlayView.setCapturedDarkMessage(capturedDarkMessage);
        overlayView.setLoading(loadingMessage);
        addView(overlayView);

        progressBar = new ProgressBar(getContext(), null);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);
        FrameLayout.LayoutParams progressBarParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressBarParams.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(progressBarParams);

        addView(progressBar);

        bottomLayout = new RelativeLayout(getContext());
        bottomLayout.setGravity(Gravity.BOTTOM);
        RelativeLayout.LayoutParams bottomLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        bottomLayout.setLayoutParams(bottomLayoutParams);
        bottomLayout.setId(2);
        bottomLayout.setGravity(Gravity.RIGHT | Gravity.BOTTOM);

        RelativeLayout.LayoutParams bottomMarginParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bottomMarginParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        final float scale = getResources().getDisplayMetrics().density;
        // Converts 15 dp to pixels with rounding, e.g. density 2.0 gives 15 * 2 + 0.5 = 30.5,
        // truncated to 30.
        int pixels = (int) (15 * scale + 0.5f);
        bottomMarginParams.setMargins(0, pixels, 0, pixels);

        addView(bottomLayout, bottomMarginParams);
    }

    @SneakyThrows
    private void showCameraScannerOverlay() {
        try {
            if (cardScanner == null) {
                guideFrame = new Rect();
                deviceOrientation = CardScanner.ORIENTATION_PORTRAIT;

                cardScanner = new CardScanner(this, deviceOrientation, activity, sessionId);
                cardScanner.prepareScanner();

                setPreviewLayout();

                // Only DEVICE mode follows the sensor; in PORTRAIT and LANDSCAPE mode the rotation
                // stays as onFirstFrame set it.
                if (orientationMode == IDCaptureOrientation.DEVICE) {
                    orientationListener = new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_UI) {

                        @Override
                        public void onOrientationChanged(int orientation) {
                            doOrientationChange(orientation);
                        }
                    };
                    orientationListener.enable();
                }
            }
        } catch (Exception e) {
            // Any setup failure, whatever its type, is reported as error code 11.
            SIDException ex = new SIDException(SIDError.getErrorMessage(getContext(), 11));
            ex.setErrorCode(11);
            throw ex;
        }
        // pauseCapture turns the sensor listener off; each start turns it on again.
        if (orientationListener != null) {
            orientationListener.enable();
        }
        try {
            // Scanning starts on the preview's surface holder, so this must come after
            // setPreviewLayout has created mPreview.
            cardScanner.resumeScanning(mPreview.getSurfaceHolder());
        } catch (SIDException e) {
            SIDException ex = new SIDException(SIDError.getErrorMessage(getContext(), 11));
            ex.setErrorCode(11);
            throw ex;
        }
    }

    @Override
    public void captureImage() {
        // Shown here and hidden again in onPictureTaken, or in onSmartIdError when the capture
        // fails, which the listener is then told of.
        progressBar.setVisibility(VISIBLE);

        try {
            // The flag tells the scanner which side is being captured.
            cardScanner.captureImage(frontCapturing);
        } catch (Exception e) {
            Log.d("CAMERA_EXC", e.getMessage() + " : " + (e.getCause() != null ? e.getCause().getLocalizedMessage() : null));
            onSmartIdError(e);
        }
    }

    public String getBackIdConfirmMessage() {
        return backIdConfirmMessage;
    }

    public String getBlurryMessage() {
        return blurryMessage;
    }

    public String getDetectingFaceMessage() {
        return detectingFaceMessage;
    }

    public String getFaceDetectedMessage() {
        return faceDetectedMessage;
    }

    /**
     * Stores the given text as the back-side fit instruction; setIDBackCapture later sends it to
     * the overlay.
     */
    public void getFitIdBackMessage(String fitIdBackMessage) {
        this.fitIdBackMessage = fitIdBackMessage;
    }


    public String getFitIdMessage() {
        return fitIdMessage;
    }

    @Override
    public Rect getGuideFramePoints() {
        // Gives the scanner the guide rectangle as the overlay currently draws it.
        return overlayView.getRectPoints();
    }

    public String getInsufficientLightMessage() {
        return insufficientLightMessage;
    }

    public String getLoadingMessage() {
        return loadingMessage;
    }

    public String getNoFaceDetectedMessage() {
        return noFaceDetectedMessage;
    }

    public String getNoFlashErrorMessage() {
        return noFlashErrorMessage;
    }

    Preview getPreview() {
        return mPreview;
    }

    public String getTooFarMessage() {
        return tooFarMessage;
    }

    public boolean isFrontCapturing() {
        return frontCapturing;
    }

    @Override
    public void onComplete(boolean status) {
        // For the front side the status is whether a face was found and is kept for
        // onSelectedBitmap; the back side always moves to BACK_ID_READY whatever the status.
        if (frontCapturing) {
            overlayView.setIDCardState(status ? IDCardState.FACE_DETECTED : IDCardState.NO_FACE_DETECTED);
            faceDetected = status;
        } else overlayView.setIDCardState(IDCardState.BACK_ID_READY);

    }

    /**
     * Called after the first camera frame has been received.
     */
    @Override
    public void onFirstFrame() {

        // Stores the preview bounds in the overlay, then resets to ORIENTATION_LANDSCAPE_LEFT and
        // 0 degrees. This forces a guide frame for the now-sized surface.
        SurfaceView surfaceView = mPreview.getSurfaceView();
        // The overlay is checked for null here, but setDeviceDegrees below uses it without a
        // check, so this path relies on setPreviewLayout having run.
        if (overlayView != null) {
            overlayView.setCameraPreviewRect(new Rect(surfaceView.getLeft(), surfaceView.getTop(), surfaceView.getRight(), surfaceView.getBottom()));
        }
        deviceOrientation = CardScanner.ORIENTATION_LANDSCAPE_LEFT;
        // Calls setDeviceDegrees directly because doOrientationChange skips a rotation equal to
        // the current one, and 0 is also the field's starting value.
        setDeviceDegrees(0);
    }

    @Override
    public void onIDCardState(IDCardState idCardState) {
        SIDLog.d(TAG, "idCardState " + idCardState);
        // Posting to the main looper runs the listener call and the overlay update on the UI
        // thread, whatever thread the scanner reports from.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onIDCardStateChange(idCardState);
                overlayView.setIDCardState(idCardState);
            }
        });

    }

    @Override
    public void onPictureTaken(Bitmap image) {
        // Shows the captured image in the overlay, then hides the spinner that captureImage
        // showed.
        overlayView.setBitmap(image);
        progressBar.setVisibility(GONE);
    }

    @Override
    public void onSelectedBitmap(Bitmap bitmap) {
        // Routes the chosen image by side; the front result carries the face flag from the last
        // onComplete.
        if (frontCapturing)
            callback.onSmartCardViewFrontComplete(bitmap, faceDetected);
        else
            callback.onSmartCardViewBackComplete(bitmap);
    }

    @Override
    public void onSmartIdCaptureClose() {
        callback.onSmartCardViewClosed();
    }

    @Override
    public void onSmartIdError(Exception ex) {
        // Hides the spinner, clears the face flag and passes the error to the listener.
        progressBar.setVisibility(GONE);
        handleGeneralExceptionError(ex);
    }

    /**
     * Each step is skipped when its object is null, so this may be called before startCapture.
     * Calling startCapture again re-enables the orientation listener and resumes scanning.
     */
    public void pauseCapture() {
        faceDetected = false;
        if (overlayView != null) {
            // Clears any captured image still shown so the next session starts from the live
            // preview.
            overlayView.setBitmap(null);
        }
        if (orientationListener != null)
            orientationListener.disable();
        if (cardScanner != null)
            cardScanner.pauseScanning();
    }

    @Override
    public void resetCapture() {
        try {
            // Restarts scanning on the existing surface; a failure is reported to the listener
            // rather than thrown.
            cardScanner.resumeScanning(mPreview.getSurfaceHolder());
        } catch (SIDException e) {
            handleGeneralExceptionError(e);
        }
    }

    public void setBackIdConfirmMessage(String backIdConfirmMessage) {
        this.backIdConfirmMessage = backIdConfirmMessage;
    }

    public void setBlurryMessage(String blurryMessage) {
        this.blurryMessage = blurryMessage;
    }

    public void setCapturedBlurryMessage(String capturedBlurryMessage) {
        this.capturedBlurryMessage = capturedBlurryMessage;
    }

    public void setCapturedDarkMessage(String capturedDarkMessage) {
        this.capturedDarkMessage = capturedDarkMessage;
    }

    public void setDetectingFaceMessage(String detectingFaceMessage) {
        this.detectingFaceMessage = detectingFaceMessage;
    }


    public void setFaceDetectedMessage(String faceDetectedMessage) {
        this.faceDetectedMessage = faceDetectedMessage;
    }


    /**
     * Returns the back-side fit instruction text.
     */
    public String setFitIdBackMessage() {
        return fitIdBackMessage;
    }

    public void setFitIdMessage(String fitIdMessage) {
        this.fitIdMessage = fitIdMessage;
    }

    void setFlashOn(boolean enable) {
        // The scanner is asked only when preview and overlay exist, and mPreview exists only after
        // cardScanner is built. The overlay's torch state changes only when the scanner reports
        // success.
        boolean success = mPreview != null && overlayView != null && cardScanner.setFlashOn(enable);

        if (success) {
            overlayView.setTorchOn(enable);
        }
    }

    /**
     * Switches to the back side. The overlay gets the back instruction and drops the front image;
     * if the overlay is not built yet, setPreviewLayout picks the back text from the flag.
     */
    public void setIDBackCapture() {
        frontCapturing = false;
        if (overlayView != null) {
            overlayView.setFitIdMessage(fitIdBackMessage);
            overlayView.setBitmap(null);
        }
    }

    /**
     * Takes effect the next time setDeviceDegrees recomputes the guide frame.
     */
    public void setIdType(IdType idType) {
        this.idType = idType;
    }

    public void setInsufficientLightMessage(String insufficientLightMessage) {
        this.insufficientLightMessage = insufficientLightMessage;
    }

    public void setListener(SmartCardViewCallBack callback) {
        this.callback = callback;
    }

    public void setLoadingMessage(String loadingMessage) {
        this.loadingMessage = loadingMessage;
    }

    public void setNoFaceDetectedMessage(String noFaceDetectedMessage) {
        this.noFaceDetectedMessage = noFaceDetectedMessage;
    }

    public void setNoFlashErrorMessage(String noFlashErrorMessage) {
        this.noFlashErrorMessage = noFlashErrorMessage;
    }

    public void setTooFarMessage(String tooFarMessage) {
        this.tooFarMessage = tooFarMessage;
    }

    /**
     * Follows the device sensor for rotation by default.
     */
    public void startCapture(String sessionId) {
        startCapture(sessionId, IDCaptureOrientation.DEVICE);
    }

    /**
     * Missing listener (code 46) and empty session id (code 767) are thrown to the caller. A
     * denied camera permission (code 45) and any later failure go to the listener instead.
     */
    @SneakyThrows
    public void startCapture(String sessionId, IDCaptureOrientation idCaptureOrientation) {
        // Layout is requested before the checks, so it happens even if a check throws.
        requestLayout();
        if (callback == null) {
            SIDException ex = new SIDException(SIDError.getErrorMessage(getContext(), 46));
            ex.setErrorCode(46);
            throw ex;
        }

        if (TextUtils.isEmpty(sessionId)) {
            SIDException ex = new SIDException(SIDError.getErrorMessage(getContext(), 767));
            ex.setErrorCode(767);
            throw ex;
        }
        this.sessionId = sessionId;
        orientationMode = idCaptureOrientation;

        try {
            // Runtime camera permission exists only from Android M; on older releases it is
            // granted at install and only hardware support is checked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int result = getContext().checkSelfPermission(Manifest.permission.CAMERA);
                if (result == PackageManager.PERMISSION_DENIED) {
                    SIDException ex = new SIDException(SIDError.getErrorMessage(getContext(), 45));
                    ex.setErrorCode(45);
                    handleGeneralExceptionError(ex);
                    return;
                }
                if (checkCamera()) {
                    android23AndAboveHandleCamera();
                }
            } else if (checkCamera()) {
                android22AndBelowHandleCamera();
            }
        } catch (Exception ex) {
            handleGeneralExceptionError(ex);
        }
    }

    @Override
    public void toggleFlash() {
        // Reads the current torch state from the scanner, so this needs startCapture to have built
        // it.
        setFlashOn(!cardScanner.isFlashOn());
    }

    @Override
    public void triggerAutoFocus() {
        cardScanner.triggerAutoFocus();
    }

    /**
     * Only DEVICE is checked in this class; it enables the orientation listener.
     */
    public enum IDCaptureOrientation {DEVICE, PORTRAIT, LANDSCAPE}

    /**
     * Receives capture progress and results. The front result carries whether a face was found,
     * while the back result has only the image.
     */
    public interface SmartCardViewCallBack {
        void onIDCardStateChange(IDCardState cardState);

        void onSmartCardViewFrontComplete(Bitmap bitmap, boolean isFace);

        void onSmartCardViewBackComplete(Bitmap bitmap);

        void onSmartCardViewError(Exception exception);

        void onSmartCardViewClosed();
    }
}
