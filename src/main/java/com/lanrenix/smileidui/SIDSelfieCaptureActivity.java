/*
 * Runs the automatic, smile-triggered selfie capture screen. It builds a SmartSelfieManager over
 * the preview view and turns the manager's face-state callbacks into prompt text taken from the
 * shared sidSelfieCaptureConfig. When a bitmap is captured, it opens the review screen with
 * request code 222. The review result either restarts capture or, depending on captureType,
 * finishes with RESULT_OK or moves on to the ID capture screen with request code 333. An optional
 * agent-mode switch tears the manager down and rebuilds it on the other camera, and lifecycle
 * callbacks pause, resume and stop the manager. Failures end through cancelledResult, which
 * returns a code together with currentTag.
 */
package com.lanrenix.smileidui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.cardview.widget.CardView;

import com.melvadex.libsmileid.core.CameraSourcePreview;
import com.melvadex.libsmileid.core.SelfieCaptureConfig;
import com.melvadex.libsmileid.core.SmartSelfieManager;
import com.melvadex.libsmileid.core.captureCallback.FaceState;
import com.melvadex.libsmileid.core.captureCallback.OnFaceStateChangeListener;

public class SIDSelfieCaptureActivity extends BaseSIDActivity implements OnFaceStateChangeListener,
    SmartSelfieManager.OnCompleteListener {

  private TextView promptView, tipView;
  private SmartSelfieManager smartSelfieManager;
  private CameraSourceContainer cameraSourceContainer;

  /**
   * agentModeAllowed comes from the launching intent and decides whether the agent-mode switch is
   * shown. useBackCamera is flipped by that switch and read by getCaptureConfig each time the
   * manager is rebuilt.
   */
  private boolean agentModeAllowed = false, useBackCamera = false;

  /**
   * A fresh config is built on every call, so a rebuild after an agent-mode toggle picks up the
   * current useBackCamera value. It needs the content view already set, because it looks up the
   * cspCamera preview view. Capture is automatic, with manual capture off, and the screen flashes
   * on shutter.
   */
  private SelfieCaptureConfig getCaptureConfig() {
    return (new SelfieCaptureConfig.Builder(this))
        .setCameraType(!useBackCamera ? SelfieCaptureConfig.FRONT_CAMERA : SelfieCaptureConfig.BACK_CAMERA)
        .setPreview((CameraSourcePreview) this.findViewById(R.id.cspCamera))
        .setManualSelfieCapture(false)
        .setFlashScreenOnShutter(true)
        .build();
  }

  /**
   * Replaces the manager wholesale: it creates a new instance, wires both listeners to this
   * activity, forces brightness up, and starts capture for currentTag. Callers that run while the
   * screen is already active (the agent-mode switch and the retake path) pass true. onCreate
   * passes false and leaves resuming to onResume through resumeCapture.
   */
  private void initSmartSelfieCamera(boolean resume) {
    this.smartSelfieManager = new SmartSelfieManager(this.getCaptureConfig());
    this.smartSelfieManager.setOnCompleteListener(this);
    this.smartSelfieManager.setOnFaceStateChangeListener(this);
    this.setBrightnessToMax(this);
    this.smartSelfieManager.captureSelfie(this.currentTag);
    if (resume) this.smartSelfieManager.resume();
  }

  private void initVars() {
    Intent intent = this.getIntent();
    // A null intent leaves agent mode off.
    if (intent == null) return;
    this.agentModeAllowed = intent.getBooleanExtra(IntentHelper.AGENT_MODE_ALLOWED, false);
  }

  private void resumeCapture() {
    if (!this.permissionGranted(PERMISSIONS)) return;

    // Does nothing when no manager has been built yet or when waitingForResult is set.
    if (this.smartSelfieManager == null || this.waitingForResult) return;

    this.smartSelfieManager.resume();
  }

  private void setBrightnessToMax(Activity activity) {
    WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
    // Window brightness runs from 0 to 1, so 1 is full brightness for this window only. The
    // keep-screen-on flag stops the display from sleeping during capture.
    layoutParams.screenBrightness = 1;
    activity.getWindow().setAttributes(layoutParams);
    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  private void setCameraSourcePreview() {
    this.cameraSourceContainer = this.findViewById(R.id.cscCamera);

    // Overlay size and stroke thickness are held in dp by the config and converted to pixels here.
    // With the defaults this gives a 250 by 300 dp oval with a 16 dp progress stroke.
    this.cameraSourceContainer.setOverlayHeight(Utils.dpToPx(this,
        this.sidSelfieCaptureConfig.getOverlayHeight()));
    this.cameraSourceContainer.setOverlayWidth(Utils.dpToPx(this,
        this.sidSelfieCaptureConfig.getOverlayWidth()));
    this.cameraSourceContainer.setCapturedProgressStateColor(this.sidSelfieCaptureConfig
        .getCapturedProgressColor());
    this.cameraSourceContainer.setCapturingProgressStateColor(this.sidSelfieCaptureConfig
        .getCapturingProgressColor());
    this.cameraSourceContainer.setProgressWidth(Utils.dpToPx(this,
        this.sidSelfieCaptureConfig.getOverlayThickness()));
    this.cameraSourceContainer.setOverlayColor(this.sidSelfieCaptureConfig.getOverlayColor());
    this.cameraSourceContainer.setOverlayAlpha(this.sidSelfieCaptureConfig.getOverlayAlpha());
    this.cameraSourceContainer.setOverlayDotted(this.sidSelfieCaptureConfig.isOverlayDotted());

    // Styles default to empty strings, so a style is applied only when one was set through the
    // Builder.
    if (!this.sidSelfieCaptureConfig.getPromptStyle().isEmpty()) {
      this.setStyle(this.promptView, this.sidSelfieCaptureConfig.getPromptStyle());
    }
    if (!this.sidSelfieCaptureConfig.getTipStyle().isEmpty()) {
      this.setStyle(this.tipView, this.sidSelfieCaptureConfig.getTipStyle());
    }
  }

  /**
   * Makes the agent-mode card visible and wires its switch. Each toggle updates the card and label
   * state, clears the shared tooltip flag, and swaps cameras. Checked means the back camera.
   */
  private void setToggle() {
    CardView cvAgentMode = this.findViewById(R.id.cvAgentMode);
    cvAgentMode.setVisibility(View.VISIBLE);

    TextView tvAgentMode = this.findViewById(R.id.tvAgentMode);
    Switch sAgentMode = this.findViewById(R.id.sAgentMode);
    sAgentMode.setOnCheckedChangeListener((compoundButton, checked) -> {
      cvAgentMode.setSelected(checked);
      tvAgentMode.setSelected(checked);
      tvAgentMode.setText(checked ? "Disable Agent Mode" : "Enable Agent Mode");
      IntentHelper.SHOW_TOOLTIP = false;
      setToolTip();
      this.switchAgentMode(checked);
    });
  }

  /**
   * Both the arrow and the bubble follow the shared SHOW_TOOLTIP flag, so once it is cleared,
   * later calls keep the tooltip hidden.
   */
  private void setToolTip() {
    this.findViewById(R.id.ivTriangle).setVisibility(IntentHelper.SHOW_TOOLTIP
        ? View.VISIBLE : View.GONE);
    this.findViewById(R.id.cvTooltip).setVisibility(IntentHelper.SHOW_TOOLTIP
        ? View.VISIBLE : View.GONE);
  }

  /**
   * Pauses and stops the running manager, then rebuilds it 500 ms later through a Handler on the
   * current thread. The rebuild passes true so capture restarts without waiting for another
   * onResume.
   */
  private void switchAgentMode(boolean checked) {
    this.useBackCamera = checked;
    this.smartSelfieManager.pause();
    this.smartSelfieManager.stop();
    Handler handler = new Handler();
    handler.postDelayed(() -> this.initSmartSelfieCamera(true), 500);
  }

  public void backPressed(View view) {
    super.onBackPressed();
  }

  /**
   * Sends cancellation back to the caller with the code and currentTag in two extras, then
   * finishes. Codes used in this class: 1011 when permissions are missing, 999 on a capture error,
   * and 888 when the ID capture screen does not return OK.
   */
  @Override
  protected void cancelledResult(int cancelledCode) {
    Intent intent = new Intent();
    intent.putExtra("com.lanrenix.smileidui.SELFIE_REQUEST_RESULT", cancelledCode);
    intent.putExtra("com.lanrenix.smileidui.SELFIE_REQUEST_RESULT_TAG", this.currentTag);
    this.setResult(RESULT_CANCELED, intent);
    this.finish();
  }

  @Nullable
  @Override
  protected View initView() {
    this.promptView = this.findViewById(R.id.tvPrompt);
    this.tipView = this.findViewById(R.id.tvTips);
    this.setCameraSourcePreview();
    if (!this.agentModeAllowed) return null;
    this.setToggle();
    this.setToolTip();
    Handler handler = new Handler();
    handler.postDelayed(() -> {
      IntentHelper.SHOW_TOOLTIP = false;
      this.setToolTip();
    }, 2000);
    return null;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    switch (requestCode) {
      case 222: {
        // Any non-OK review result is treated as a retake: the old manager is stopped and a new
        // one starts capturing right away.
        if (resultCode != RESULT_OK) {
          this.smartSelfieManager.stop();
          this.initSmartSelfieCamera(true);
          break;
        }
        // SELFIE and ID_CAPTURE_AND_SELFIE finish with RESULT_OK here. SELFIE_AND_ID_CAPTURE
        // instead opens the ID capture screen under 333 and finishes when that screen returns.
        switch (this.captureType) {
          case SELFIE:
          case ID_CAPTURE_AND_SELFIE: {
            this.setResultOkay();
            break;
          }
          case SELFIE_AND_ID_CAPTURE: {
            this.navigate(SIDIDCaptureActivity.class, true, 333);
            break;
          }
        }
        break;
      }
      case 333: {
        // A failed ID capture cancels the whole flow with 888. An OK result finishes only for the
        // two combined capture types.
        if (resultCode != RESULT_OK) {
          this.cancelledResult(888);
        } else if (this.captureType == CaptureType.SELFIE_AND_ID_CAPTURE
            || this.captureType == CaptureType.ID_CAPTURE_AND_SELFIE) {
          this.setResultOkay();
        }
      }
    }
  }

  @Override
  public void onComplete(Bitmap image) {
    // A null bitmap is dropped without navigating.
    if (image == null) return;

    Bundle bundle = new Bundle();
    bundle.putParcelable("com.lanrenix.smileidui.BITMAP", image);
    // The bitmap travels to the review screen in a Bundle, and the review's answer comes back in
    // onActivityResult under 222.
    this.navigate(SIDReviewActivity.class, true, 222, bundle);
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    // The theme is set before super.onCreate so it applies to the views inflated below.
    // setContentView must come before initView and the camera setup, which look up views. initVars
    // must run before initView, which reads agentModeAllowed.
    this.setTheme(R.style.SmileTheme_NoActionBar);
    super.onCreate(savedInstanceState);
    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    this.setContentView(R.layout.sid_selfie_capture_activity);
    this.initVars();
    this.initView();

    // Capture starts only when all PERMISSIONS are granted; otherwise the screen closes at once
    // with code 1011.
    if (this.permissionGranted(PERMISSIONS)) this.initSmartSelfieCamera(false);
    else this.cancelledResult(1011);
  }

  @Override
  public void onError(Throwable throwable) {
    this.cancelledResult(999);
  }

  @Override
  public void onFaceStateChange(FaceState faceState) {
    String prompt;
    switch (faceState) {
      case DO_SMILE:
      case DO_SMILE_MORE:
        prompt = this.sidSelfieCaptureConfig.getPromptDoSmile();
        break;
      case CAPTURING:
        prompt = this.sidSelfieCaptureConfig.getPromptCapturing();
        break;
      case NO_FACE_FOUND:
        prompt = this.sidSelfieCaptureConfig.getPromptFaceNotFound();
        break;
      case DO_MOVE_CLOSER:
        prompt = this.sidSelfieCaptureConfig.getPromptMoveCloser();
        break;
      case FACE_TOO_CLOSE:
        prompt = this.sidSelfieCaptureConfig.getPromptFaceTooClose();
        break;
      case BLURRY:
        prompt = this.sidSelfieCaptureConfig.getPromptBlurry();
        break;
      case TOO_DARK:
        prompt = this.sidSelfieCaptureConfig.getPromptTooDark();
        break;
      case IDLE:
        prompt = this.sidSelfieCaptureConfig.getPromptIdle();
        break;
      case COMPATIBILITY_MODE:
        prompt = this.sidSelfieCaptureConfig.getPromptCompatibilityMode();
        break;
      default:
        prompt = this.sidSelfieCaptureConfig.getPromptDefault();
        break;
    }
    this.promptView.setText(prompt);
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (!this.permissionGranted(PERMISSIONS)) return;
    // The null check covers the case where permissions blocked creation of the manager.
    if (this.smartSelfieManager != null) this.smartSelfieManager.pause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    this.resumeCapture();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Stops the capture session as the activity goes away; the manager can be null if onCreate
    // cancelled before building it.
    if (this.smartSelfieManager != null) this.smartSelfieManager.stop();
  }

  @Override
  protected void setResultOkay() {
    Intent intent = new Intent();
    intent.putExtra("com.lanrenix.smileidui.SELFIE_REQUEST_RESULT", RESULT_OK);
    intent.putExtra("com.lanrenix.smileidui.SELFIE_REQUEST_RESULT_TAG", this.currentTag);
    this.setResult(RESULT_OK, intent);
    this.finish();
  }

}
