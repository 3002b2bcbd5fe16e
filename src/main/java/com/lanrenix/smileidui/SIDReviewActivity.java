/*
 * Shows a captured image with a prompt, a tip and two styled buttons, letting the user confirm or
 * retake it before the activity finishes with a result. The image arrives as a Parcelable Bitmap
 * extra, and all text, styles and button colors come from sidSelfieCaptureConfig. onCreate
 * inflates the layout before calling initView, which finds views by id and so depends on that
 * order. confirm and retake set RESULT_OK and RESULT_CANCELED without extras, while
 * cancelledResult and setResultOkay add a review code and currentTag.
 */
package com.lanrenix.smileidui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;

import com.melvadex.libsmileid.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SIDReviewActivity extends BaseSIDActivity {
    /**
     * Read from the launching Intent in onCreate; it is null when the extra is absent, and the
     * preview is then left empty.
     */
    private Bitmap previewBitmap;

    // Applies the width and height (in dp) from the style JSON; missing values keep their defaults
    private void setButtonDimensions(TextView tv, String style) {
        // The cast assumes the button's parent is a ConstraintLayout. A style string that is not
        // valid JSON, including an empty one, falls back to match-parent width and wrap-content
        // height.
        ViewGroup.MarginLayoutParams layoutParams = (ConstraintLayout.LayoutParams) tv.getLayoutParams();

        JSONObject jsonObject;
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;

        try {
            jsonObject = new JSONObject(style);
        } catch (JSONException e) {
            layoutParams.width = width;
            layoutParams.height = height;
            return;
        }

        JsonUtils jsonUtils = new JsonUtils();

        // Example: style {"width":120} gives a width of 120 dp converted to pixels and leaves the
        // height at wrap-content.
        if (jsonObject.has("width")) {
            width = Utils.dpToPx(this, jsonUtils.getInt(jsonObject, "width"));
        }

        if (jsonObject.has("height")) {
            height = Utils.dpToPx(this, jsonUtils.getInt(jsonObject, "height"));
        }

        layoutParams.width = width;
        layoutParams.height = height;

        tv.setLayoutParams(layoutParams);
    }

    private void setColorStateList(GradientDrawable shape, String colors) {
        // colors lists up to three entries separated by commas: default, pressed, disabled. With a
        // single entry, all three states share that color.
        String[] colorSplit = colors.split(",");
        int defaultColor = com.melvadex.libsmileid.utils.Utils.getColorFromHexString(colorSplit[0]);
        int pressedColor = defaultColor, disabledColor = defaultColor;

        // If the second color parses but the third is missing, pressedColor keeps its value and
        // only disabledColor falls back.
        try {
            pressedColor = com.melvadex.libsmileid.utils.Utils.getColorFromHexString(colorSplit[1]);
            disabledColor = com.melvadex.libsmileid.utils.Utils.getColorFromHexString(colorSplit[2]);
        } catch (Exception err) {
        }

        int[] buttonStateColors = new int[]{
            defaultColor,
            pressedColor,
            disabledColor
        };

        // Rows are matched in order and each pairs with the color at the same index. The first
        // covers enabled and not pressed, the second enabled and pressed, and the third any
        // disabled state.
        int[][] states = new int[][]{
            new int[]{android.R.attr.state_enabled, -android.R.attr.state_pressed}, // enabled
            new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, // pressed
            new int[]{-android.R.attr.state_enabled} // disabled
        };
        // Every button passed in also gets 20 dp rounded corners here.
        shape.setCornerRadius(Utils.dpToPx(this, 20.0F));

        // Below Lollipop the tint goes through DrawableCompat, because Drawable.setTintList is
        // unavailable there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            shape.setTintList(new ColorStateList(states, buttonStateColors));
        } else {
            DrawableCompat.setTintList(shape, new ColorStateList(states, buttonStateColors));
        }
    }

    @Override
    protected void cancelledResult(int result) {
        Intent intent = new Intent();
        intent.putExtra("com.lanrenix.smileidui.SELFIE_REVIEW_RESULT", result);
        intent.putExtra("com.lanrenix.smileidui.SELFIE_REQUEST_RESULT_TAG", currentTag);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    public void confirm(View v) {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected View initView() {
        // Texts and styles come from the selfie config; this returns null because the content view
        // is the inflated layout, not a built view.
        Toolbar toolbar = getToolBar(sidSelfieCaptureConfig.getReviewTitle());
        setToolBar(toolbar);
        toolbar.setVisibility(View.VISIBLE);

        ((ImageView) findViewById(R.id.ivPreview)).setImageBitmap(previewBitmap);

        TextView tvMain = findViewById(R.id.tvMain);
        tvMain.setText(sidSelfieCaptureConfig.getReviewPrompt());
        String reviewTextStyle = sidSelfieCaptureConfig.getReviewPromptStyle();

        // Empty text styles skip setStyle, but the button styles below are applied even when
        // empty.
        if (!reviewTextStyle.isEmpty()) {
            setStyle(tvMain, reviewTextStyle);
        }

        TextView tvTip = findViewById(R.id.tvTip);
        tvTip.setText(sidSelfieCaptureConfig.getReviewTip());
        String reviewTipStyle = sidSelfieCaptureConfig.getReviewTipStyle();

        if (!reviewTipStyle.isEmpty()) {
            setStyle(tvTip, reviewTipStyle);
        }

        Button btnConfirm = findViewById(R.id.btnConfirm);
        btnConfirm.setText(sidSelfieCaptureConfig.getReviewConfirmButton());
        // The cast requires the layout to give each button a GradientDrawable background.
        setColorStateList((GradientDrawable) btnConfirm.getBackground(),
                sidSelfieCaptureConfig.getReviewConfirmButtonColorStateList());
        // The same style string drives both text styling and, through setButtonDimensions, the
        // button's width and height.
        String style = sidSelfieCaptureConfig.getReviewConfirmButtonStyle();
        setStyle(btnConfirm, style);
        setButtonDimensions(btnConfirm, style);

        TextView btnRetake = findViewById(R.id.btnRetake);
        btnRetake.setText(sidSelfieCaptureConfig.getReviewRetakeButton());
        setColorStateList((GradientDrawable) btnRetake.getBackground(),
                sidSelfieCaptureConfig.getReviewRetakeButtonColorStateList());
        style = sidSelfieCaptureConfig.getReviewRetakeButtonStyle();
        setStyle(btnRetake, style);
        setButtonDimensions(btnRetake, style);

        return null;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setTheme(R.style.SmileTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        previewBitmap =
                getIntent().getParcelableExtra("com.lanrenix.smileidui.BITMAP");
        // The Bitmap extra is read before initView so the preview can be filled, and the layout
        // must be set first because initView uses findViewById.
        setContentView(R.layout.sid_review_activity);
        initView();
    }

    public void retake(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void setResultOkay() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("com.lanrenix.smileidui.SELFIE_REVIEW_RESULT", RESULT_OK);
        resultIntent.putExtra("com.lanrenix.smileidui.SELFIE_REQUEST_RESULT_TAG", currentTag);
        setResult(RESULT_OK, resultIntent);
        finish();
    }
}
