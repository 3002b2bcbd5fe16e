/*
 * Hosts a camera view that captures the front of an ID card, and the back when configured, then
 * returns the outcome to the calling activity as an Intent result. The view's callbacks drive the
 * flow. A completed front either restarts capture for the back or finishes, and a completed back
 * finishes. Capture starts in onResume and pauses in onPause, but only while permissions are
 * granted. Cancellations put 777, 888 or 1011 under the same key that holds RESULT_OK on success,
 * along with currentTag. For ID_CAPTURE_AND_SELFIE, the first success launches the selfie step and
 * holds the ID result in idResult until that step returns.
 */
package com.lanrenix.smileidui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;

import com.melvadex.libsmileid.core.SmartCardView;
import com.melvadex.libsmileid.core.captureCallback.IDCardState;
import com.melvadex.libsmileid.exception.SIDException;

/** This Activity provides a view to capture user Id. **/
public class SIDIDCaptureActivity extends BaseSIDActivity
        implements SmartCardView.SmartCardViewCallBack {
    /**
     * Created in initView from onCreate; onPause and onResume dereference it, so the view must
     * exist before either runs.
     */
    private SmartCardView smartCardView;
    /**
     * Recorded from the front-side callback and copied into every success Intent by setResultOkay.
     */
    private boolean faceFound;
    /** The ID side's result, kept while the selfie step of ID_CAPTURE_AND_SELFIE runs. */
    private Intent idResult;

    // initialize the Id capture view
    private void initIdCamera() {
        try {
            // Runs on every onResume, so coming back from the background restarts capture with the
            // same tag and orientation.
            smartCardView.startCapture(currentTag, sidIdCaptureConfig.getIdCaptureOrientation());
        } catch (SIDException exception) {
            // A failure to start the camera cancels with 888, the same code the view's error
            // callback reports.
            cancelledResult(888);
        }
    }

    /**
     * The cancel code goes under ID_REQUEST_RESULT, which holds RESULT_OK on success, so callers
     * tell outcomes apart by the result code and this value.
     */
    @Override
    protected void cancelledResult(int result) {
        Intent intent = new Intent();
        intent.putExtra("com.lanrenix.smileidui.ID_REQUEST_RESULT", result);
        intent.putExtra("com.lanrenix.smileidui.SELFIE_REQUEST_RESULT_TAG", currentTag);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    protected View initView() {
        // With fillViewport the vertical LinearLayout stretches to fill the screen and can still
        // scroll if the card view is taller.
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setLayoutParams(
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        scrollView.setBackgroundColor(getResources().getColor(R.color.white));

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.NO_GRAVITY);
        linearLayout.setLayoutParams(
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        // Every prompt is read from sidIdCaptureConfig, which must be set before onCreate calls
        // initView. Registering this activity as listener routes all capture events to the
        // callbacks below.
        smartCardView = new SmartCardView(this);

        smartCardView.setListener(this);
        smartCardView.setBlurryMessage(sidIdCaptureConfig.getPromptBlurry());
        smartCardView.setDetectingFaceMessage(sidIdCaptureConfig.getPromptDetectingFace());
        smartCardView.setFaceDetectedMessage(sidIdCaptureConfig.getPromptFaceDetected());
        smartCardView.setNoFaceDetectedMessage(sidIdCaptureConfig.getPromptNoFaceDetected());
        smartCardView.setFitIdMessage(sidIdCaptureConfig.getPromptFitID());
        smartCardView.setBackIdConfirmMessage(sidIdCaptureConfig.getPromptBackOfIdCapture());
        smartCardView.setInsufficientLightMessage(sidIdCaptureConfig.getPromptInsufficientLight());
        smartCardView.setLoadingMessage(sidIdCaptureConfig.getPromptLoading());
        smartCardView.setNoFlashErrorMessage(sidIdCaptureConfig.getPromptFlashMissing());
        smartCardView.setCapturedBlurryMessage(sidIdCaptureConfig.getPromptCapturedBlurry());
        smartCardView.setCapturedDarkMessage(sidIdCaptureConfig.getPromptCapturedDark());
        smartCardView.setIdType(sidIdCaptureConfig.getIdType());
        linearLayout.addView(smartCardView);
        scrollView.addView(linearLayout);
        return scrollView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 222 is the selfie step of ID_CAPTURE_AND_SELFIE: its answer goes back with the ID's.
        if (requestCode == 222) {
            // idResult is non-null here because setResultOkay assigns it before navigating with
            // request 222. Any extra key both Intents share takes the selfie's value.
            if (data != null) idResult.putExtras(data);
            // The selfie's result code becomes the combined result, so a cancelled selfie cancels
            // the whole flow even though the ID step succeeded.
            setResult(resultCode, idResult);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // A back press and a view close both report cancel code 777, set before the back press
        // finishes the activity.
        cancelledResult(777);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate so the views are created with it;
        // night mode is then forced off for the whole app.
        setTheme(R.style.SmileTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        setContentView(initView());
    }

    /**
     * State changes are ignored; only the completion, close and error callbacks move the flow
     * forward.
     */
    @Override
    public void onIDCardStateChange(IDCardState state) {
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pausing is skipped without permission because onResume never started capture in that
        // case and cancelled instead.
        if (permissionGranted(PERMISSIONS)) {
            smartCardView.pauseCapture();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (permissionGranted(PERMISSIONS)) {
            initIdCamera();
        } else {
            // Missing permissions end the activity with 1011 rather than asking for them here.
            cancelledResult(1011);
        }
    }

    @Override
    public void onSmartCardViewBackComplete(Bitmap bitmap) {
        // A completed back side always finishes the ID step; faceFound keeps the value recorded
        // for the front.
        setResultOkay();
    }

    @Override
    public void onSmartCardViewClosed() {
        onBackPressed();
    }

    @Override
    public void onSmartCardViewError(Exception e) {
        cancelledResult(888);
    }

    @Override
    public void onSmartCardViewFrontComplete(Bitmap bitmap, boolean faceDetected) {
        faceFound = faceDetected;

        // With FrontAndBack the same view switches to back mode and capture restarts, so
        // setResultOkay runs only after two callbacks, front then back. Any other side ends the
        // step at the front callback.
        if (sidIdCaptureConfig.getCaptureSide() ==
                SIDIDCaptureConfig.CaptureSide.FrontAndBack) {

            smartCardView.setIDBackCapture();
            try {
                smartCardView.startCapture(currentTag, sidIdCaptureConfig.getIdCaptureOrientation());
            } catch (SIDException exception) {
                cancelledResult(888);
            }
        } else {
            setResultOkay();
        }
    }

    @Override
    protected void setResultOkay() {
        Intent intent = new Intent();
        intent.putExtra("com.lanrenix.smileidui.ID_REQUEST_RESULT", RESULT_OK);
        intent.putExtra(
                "com.lanrenix.smileidui.ID_REQUEST_FACE_FOUND_RESULT",
                faceFound);
        intent.putExtra("com.lanrenix.smileidui.SELFIE_REQUEST_RESULT_TAG", currentTag);
        // The null check makes the selfie hand-off happen once. The first success stores the ID
        // Intent and launches the selfie with request 222, and any later call returns the result
        // directly.
        if (captureType == CaptureType.ID_CAPTURE_AND_SELFIE && idResult == null) {
            idResult = intent;
            Bundle agentMode = new Bundle();
            // Agent mode is passed through from the launching Intent and defaults to false when
            // that extra is absent.
            agentMode.putBoolean(IntentHelper.AGENT_MODE_ALLOWED, getIntent().getBooleanExtra(IntentHelper.AGENT_MODE_ALLOWED, false));
            navigate(SIDSelfieCaptureActivity.class, true, 222, agentMode);
            return;
        }
        setResult(RESULT_OK, intent);
        finish();
    }
}
