/*
 * A FrameLayout drawn over the camera preview, with two modes keyed on capturedBitmap. In live
 * mode it dims everything outside guideRect, strokes the guide and turns a lifted finger into an
 * autofocus request. In captured mode a copy of the card fills the view, with retake and, later,
 * confirm. Its buttons only forward to OverlayViewCallBack; the capture code drives it back
 * through setGuideAndRotation, setIDCardState and setBitmap. Each message text must be given
 * through its setter before the state that shows it arrives.
 */
package com.melvadex.libsmileid.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvadex.libsmileid.R;
import com.melvadex.libsmileid.core.captureCallback.IDCardState;

/**
 * Drawn over the ID camera preview: the guide frame, the message for what the capture sees, and
 * the controls (capture, torch, close). After a capture it shows the captured card with confirm
 * and retake. A tap elsewhere asks the camera to focus.
 */
public class OverlayView extends FrameLayout {
    private final OverlayViewCallBack callBack;
    private final boolean torchSupported;
    private final Paint guidePaint = new Paint();
    private final Paint dimPaint = new Paint();
    private final Rect guideRect = new Rect();
    private final Rect cameraPreviewRect = new Rect();
    private final TextView messageView;
    private final ImageView logoView;
    private final ImageView capturedView;
    private final Button captureButton;
    private final Button torchButton;
    private final Button confirmButton;
    private final Button retakeButton;
    private Bitmap capturedBitmap;
    /**
     * Counts the face-search answers seen since the current capture. setBitmap resets it, and
     * confirm appears when it reaches 2.
     */
    private int answersSinceCapture;
    /**
     * The texts below are set by the host and read only when a matching state, setBitmap or the
     * torch button needs them; a text not yet set is null.
     */
    private String scanInstructions;
    private String noFlashErrorMessage;
    private String fitIdMessage;
    private String detectingFaceMessage;
    private String faceDetectedMessage;
    private String noFaceDetectedMessage;
    private String backIdConfirmMessage;
    private String insufficientLightMessage;
    private String blurryMessage;
    private String capturedBlurryMessage;
    private String capturedDarkMessage;

    public OverlayView(OverlayViewCallBack callBack, AttributeSet attrs, boolean torchSupported, Context context,
                       String sessionId) {
        super(context, attrs);
        this.callBack = callBack;
        this.torchSupported = torchSupported;
        // A ViewGroup skips onDraw unless this is turned off, so without it the dimming and the
        // guide would never be drawn.
        setWillNotDraw(false);
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setStrokeWidth(6);
        guidePaint.setColor(Color.WHITE);
        // Black at alpha 140 of 255, about 55% opaque, for the area outside the guide.
        dimPaint.setColor(Color.argb(140, 0, 0, 0));

        messageView = new TextView(context);
        messageView.setId(R.id.sid_overlay_message);
        messageView.setTextColor(Color.WHITE);
        messageView.setGravity(Gravity.CENTER);
        // Children added later are drawn on top, so when the captured image is visible it covers
        // the message and the logo, while the controls added after it stay above it.
        addView(messageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

        logoView = new ImageView(context);
        addView(logoView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));

        capturedView = new ImageView(context);
        capturedView.setId(R.id.sid_overlay_captured);
        capturedView.setBackgroundColor(Color.BLACK);
        capturedView.setVisibility(GONE);
        addView(capturedView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout controls = new LinearLayout(context);
        controls.setGravity(Gravity.CENTER);
        addView(controls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Buttons join the row in the order close, torch, capture, retake, confirm.
        Button closeButton = button(controls, R.id.sid_overlay_close, R.string.sid_close, v -> callBack.onSmartIdCaptureClose());
        torchButton = button(controls, R.id.sid_overlay_torch, R.string.sid_torch, v -> {
            // Without torch support a tap only shows noFlashErrorMessage, and toggleFlash is never
            // called.
            if (this.torchSupported) {
                callBack.toggleFlash();
            } else {
                messageView.setText(noFlashErrorMessage);
            }
        });
        captureButton = button(controls, R.id.sid_overlay_capture, R.string.sid_capture, v -> callBack.captureImage());
        retakeButton = button(controls, R.id.sid_overlay_retake, R.string.sid_retake, v -> {
            // The overlay goes back to live mode before the capture is told to reset.
            setBitmap(null);
            callBack.resetCapture();
        });
        // Hands over the overlay's own copy, not the bitmap that was passed to setBitmap.
        confirmButton = button(controls, R.id.sid_overlay_confirm, R.string.sid_confirm, v -> callBack.onSelectedBitmap(capturedBitmap));
        // bringToFront moves close to the end of the row, so it is laid out after confirm.
        closeButton.bringToFront();
        // Starts in live mode: the captured image, retake and confirm are hidden, and capture and
        // torch are shown.
        showCapturedControls(false);
    }

    private Button button(LinearLayout parent, int id, int text, OnClickListener listener) {
        Button button = new Button(getContext());
        button.setId(id);
        button.setText(text);
        button.setOnClickListener(listener);
        parent.addView(button);
        return button;
    }

    private void showCapturedControls(boolean captured) {
        capturedView.setVisibility(captured ? VISIBLE : GONE);
        // Confirm is hidden on every switch in either direction; only setIDCardState shows it.
        confirmButton.setVisibility(GONE);
        retakeButton.setVisibility(captured ? VISIBLE : GONE);
        captureButton.setVisibility(captured ? GONE : VISIBLE);
        torchButton.setVisibility(captured ? GONE : VISIBLE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn before a guide is set, or while a captured card is shown.
        if (guideRect.isEmpty() || capturedBitmap != null) {
            return;
        }
        // Four bands surround the guide: full width above and below, then left and right at the
        // guide's height, so no area is dimmed twice.
        canvas.drawRect(0, 0, getWidth(), guideRect.top, dimPaint);
        canvas.drawRect(0, guideRect.bottom, getWidth(), getHeight(), dimPaint);
        canvas.drawRect(0, guideRect.top, guideRect.left, guideRect.bottom, dimPaint);
        canvas.drawRect(guideRect.right, guideRect.top, getWidth(), guideRect.bottom, dimPaint);
        canvas.drawRect(guideRect, guidePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always returns true, so every touch is consumed here; only a finger lifted during live
        // mode asks for focus.
        if (event.getAction() == MotionEvent.ACTION_UP && capturedBitmap == null) {
            callBack.triggerAutoFocus();
        }
        return true;
    }

    /**
     * The guide frame, in this view's parent's coordinates, and the device's rotation in degrees;
     * the message turns with the device so that it stays upright.
     */
    public void setGuideAndRotation(Rect guide, int rotation) {
        guideRect.set(guide);
        // Turns the text against the device: 90 and 270 are swapped, and 0 and 180 stay as given.
        // Example: a rotation of 90 sets the view's rotation to 270.
        messageView.setRotation(rotation == 90 ? 270 : rotation == 270 ? 90 : rotation);
        invalidate();
    }

    public Rect getRectPoints() {
        // Returns a copy, so callers cannot move the guide except through setGuideAndRotation.
        return new Rect(guideRect);
    }

    public void setCameraPreviewRect(Rect rect) {
        cameraPreviewRect.set(rect);
    }

    /**
     * The message for what the capture sees. After a capture, the face search's answer
     * (FACE_DETECTED or NO_FACE_DETECTED for the front, BACK_ID_READY for the back) comes twice:
     * from CardScanner as soon as it has it, then from SmartCardView.onComplete once the images
     * are saved and the face flag is set. Confirm shows with the second.
     */
    public void setIDCardState(IDCardState state) {
        // Calls from other threads are posted to the main thread, where views may be changed, and
        // are then counted in the order they were posted.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(() -> setIDCardState(state));
            return;
        }
        boolean answered = state == IDCardState.FACE_DETECTED || state == IDCardState.NO_FACE_DETECTED
                || state == IDCardState.BACK_ID_READY;
        // Only answers are counted, and only while a capture is shown; the == 2 test fires once
        // per capture. Example: FACE_DETECTED from CardScanner makes 1, the same answer from
        // onComplete makes 2 and shows confirm.
        if (capturedBitmap != null && answered && ++answersSinceCapture == 2) {
            confirmButton.setVisibility(VISIBLE);
        }
        // A state not listed below leaves the message as it is.
        switch (state) {
            case TOO_DARK:
                messageView.setText(insufficientLightMessage);
                break;
            case BLURRY:
                messageView.setText(blurryMessage);
                break;
            case READY:
                messageView.setText(fitIdMessage);
                break;
            case FACE_DETECTED:
                messageView.setText(faceDetectedMessage);
                break;
            case NO_FACE_DETECTED:
                messageView.setText(noFaceDetectedMessage);
                break;
            case BACK_ID_READY:
                messageView.setText(backIdConfirmMessage);
                break;
        }
    }

    /**
     * Shows a copy of the captured card with confirm and retake; null goes back to the live view.
     */
    public void setBitmap(Bitmap bitmap) {
        // The copy is immutable and owned by the overlay, so the caller may recycle its own
        // bitmap.
        capturedBitmap = bitmap == null ? null : bitmap.copy(bitmap.getConfig(), false);
        answersSinceCapture = 0;
        capturedView.setImageBitmap(capturedBitmap);
        showCapturedControls(capturedBitmap != null);
        // After a capture the message switches to detecting while the face search runs; clearing
        // the capture restores the fit prompt.
        messageView.setText(capturedBitmap == null ? fitIdMessage : detectingFaceMessage);
        invalidate();
    }

    public void setTorchOn(boolean on) {
        // Only the button's selected look changes; the torch itself is toggled through the
        // callback.
        torchButton.setSelected(on);
    }

    public void loadSIDLogo() {
        logoView.setImageResource(R.drawable.sid_logo);
    }

    public void setGuideColor(int color) {
        guidePaint.setColor(color);
        invalidate();
    }

    public void setScanInstructions(String scanInstructions) {
        this.scanInstructions = scanInstructions;
        // Shown at once, unlike the other texts, which wait for their state.
        messageView.setText(scanInstructions);
    }

    public void setLoading(String loadingMessage) {
        messageView.setText(loadingMessage);
    }

    public void setNoFlashErrorMessage(String noFlashErrorMessage) {
        this.noFlashErrorMessage = noFlashErrorMessage;
    }

    public void setFitIdMessage(String fitIdMessage) {
        this.fitIdMessage = fitIdMessage;
    }

    public void setDetectingFaceMessage(String detectingFaceMessage) {
        this.detectingFaceMessage = detectingFaceMessage;
    }

    public void setFaceDetectedMessage(String faceDetectedMessage) {
        this.faceDetectedMessage = faceDetectedMessage;
    }

    public void setNoFaceDetectedMessage(String noFaceDetectedMessage) {
        this.noFaceDetectedMessage = noFaceDetectedMessage;
    }

    public void setBackIdConfirmMessage(String backIdConfirmMessage) {
        this.backIdConfirmMessage = backIdConfirmMessage;
    }

    public void setInsufficientLightMessage(String insufficientLightMessage) {
        this.insufficientLightMessage = insufficientLightMessage;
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

    /**
     * What the overlay's controls ask of the capture.
     */
    public interface OverlayViewCallBack {
        void captureImage();

        void triggerAutoFocus();

        void toggleFlash();

        void onSmartIdCaptureClose();

        void onSelectedBitmap(Bitmap bitmap);

        void resetCapture();
    }
}
