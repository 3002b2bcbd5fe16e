/*
 * Container for the camera screen. It inflates a layout holding a CameraSourcePreview, a prompt, a
 * separator and a tips text. On each layout pass it re-pins them with ConstraintSets so that the
 * prompt sits just below the preview's overlay, with the separator and tips stacked under it. Each
 * ConstraintSet is cloned from the current inner layout, then changed and applied before the next
 * one is cloned, so each later step sees the earlier constraints. The setters pass overlay and
 * progress styling straight to the preview.
 */
package com.lanrenix.smileidui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.melvadex.libsmileid.core.CameraSourcePreview;

class CameraSourceContainer extends ConstraintLayout {

    private Context context;
    /**
     * Looked up once in init(); every setter below forwards to it.
     */
    private CameraSourcePreview cameraSourcePreview;


    public CameraSourceContainer(@NonNull Context context) {
        // Delegates with null attrs, so creation from code and creation from XML share init().
        this(context, null);
    }

    public CameraSourceContainer(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    private void init(Context context) {
        this.context = context;

        // Inflates into this view, so the inflated root becomes child 0, which onLayout reads and
        // expects to be a ConstraintLayout.
        inflate(context, R.layout.layout_camera_source_container, this);

        this.cameraSourcePreview = findViewById(R.id.cspCamera);
    }

    /**
     * Replaces ConstraintLayout's own child placement. It lays out the inflated root to fill this
     * view and then rewrites the children's constraints in four rounds.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        TextView tvPrompt = findViewById(R.id.tvPrompt);
        View vSeparator = findViewById(R.id.vSeparator);
        TextView tvTips = findViewById(R.id.tvTips);

        //allocate space for camera
        ConstraintLayout constraintLayout = (ConstraintLayout) getChildAt(0);
        // Fills the whole width and height of this container; the l, t, r and b arguments are not
        // used.
        constraintLayout.layout(0, 0, getWidth(), getHeight());

        ConstraintSet set = new ConstraintSet();
        set.clone(constraintLayout);
        // Pins the preview to the left, right and top edges of the inner layout with no margin.
        set.connect(
                this.cameraSourcePreview.getId(),
                ConstraintSet.LEFT,
                constraintLayout.getId(),
                ConstraintSet.LEFT,
                0);


        set.connect(
                this.cameraSourcePreview.getId(),
                ConstraintSet.RIGHT,
                constraintLayout.getId(),
                ConstraintSet.RIGHT, 0);


       set.connect(
               this.cameraSourcePreview.getId(),
               ConstraintSet.TOP,
               constraintLayout.getId(),
               ConstraintSet.TOP,
                0);

        set.applyTo(constraintLayout);

        //place the prompt a little below the overlay
        float linePosition = this.cameraSourcePreview.getOverlayPosition() + 25;


        // A fresh set cloned after the first apply, so it already carries the preview's
        // constraints.
        set = new ConstraintSet();
        set.clone(constraintLayout);

        //position the tvPrompt underneath the overlay...
        set.connect(
                tvPrompt.getId(),
                ConstraintSet.LEFT,
                constraintLayout.getId(),
                ConstraintSet.LEFT,
                0);

        set.connect(
                tvPrompt.getId(),
                ConstraintSet.RIGHT,
                constraintLayout.getId(),
                ConstraintSet.RIGHT,
                0);


        // The top margin is the overlay position plus 25, truncated to int; for example, an
        // overlay position of 300 gives a margin of 325.
        set.connect(
                tvPrompt.getId(),
                ConstraintSet.TOP,
                constraintLayout.getId(),
                ConstraintSet.TOP,
                (int) linePosition);

        set.applyTo(constraintLayout);

        tvPrompt.setGravity(Gravity.CENTER);

        set = new ConstraintSet();
        set.clone(constraintLayout);

        //now position the separator at the bottom of tvPrompt
        float sepWidthPercent = 0.8f;
        // The separator takes 80% of the parent width, and because both its left and right edges
        // are connected it is centred.
        set.constrainPercentWidth(vSeparator.getId(), sepWidthPercent);

        set.connect(
                vSeparator.getId(),
                ConstraintSet.LEFT,
                constraintLayout.getId(),
                ConstraintSet.LEFT,
                0);

        set.connect(
                vSeparator.getId(),
                ConstraintSet.RIGHT,
                constraintLayout.getId(),
                ConstraintSet.RIGHT,
                0);

        // Placed 20 below the prompt's bottom edge, so it moves with the prompt's height.
        set.connect(
                vSeparator.getId(),
                ConstraintSet.TOP,
                tvPrompt.getId(),
                ConstraintSet.BOTTOM,
                20);

        set.applyTo(constraintLayout);

        set = new ConstraintSet();
        set.clone(constraintLayout);

        // The tips start 16 from the left edge, end at the separator's right edge and sit 14 below
        // the separator.
        set.connect(
                tvTips.getId(),
                ConstraintSet.LEFT,
                constraintLayout.getId(),
                ConstraintSet.LEFT,
                16);

        set.connect(
                tvTips.getId(),
                ConstraintSet.RIGHT,
                vSeparator.getId(),
                ConstraintSet.RIGHT,
                0);

        set.connect(
                tvTips.getId(),
                ConstraintSet.TOP,
                vSeparator.getId(),
                ConstraintSet.BOTTOM,
                14);

        set.applyTo(constraintLayout);
    }

    /**
     * This setter and the ones that follow pass their values unchanged to the preview.
     */
    public void setOverlayHeight(int overlayHeight) {
        this.cameraSourcePreview.setOverlayHeight(overlayHeight);
    }

    public void setOverlayAlpha(int alpha) {
        this.cameraSourcePreview.setOverlayAlpha(alpha);
    }

    public void setOverlayWidth(int overlayWidth) {
        this.cameraSourcePreview.setOverlayWidth(overlayWidth);
    }

    public void setProgressWidth(int progressWidth) {
        this.cameraSourcePreview.setProgressWidth(progressWidth);
    }

    public void setCapturedProgressStateColor(String progressStateCapturedColor) {
        this.cameraSourcePreview.setCapturedProgressStateColor(progressStateCapturedColor);
    }

    public void setCapturingProgressStateColor(String progressStateCapturingColor) {
        this.cameraSourcePreview.setCapturingProgressStateColor(progressStateCapturingColor);
    }

    public void setOverlayColor(String overlayColor) {
        this.cameraSourcePreview.setOverlayColor(overlayColor);
    }

    public void setOverlayDotted(boolean overlayDotted) {
        this.cameraSourcePreview.setOverlayDotted(overlayDotted);
    }
}
