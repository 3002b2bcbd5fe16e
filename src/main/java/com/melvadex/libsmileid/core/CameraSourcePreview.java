/*
 * Lays its single SurfaceView over the whole area and, after drawing it, paints the overlay colour
 * everywhere except an oval of overlayWidth by overlayHeight. A ring is drawn around the oval and,
 * while capture is under way, an arc in the capturing colour. setProgress drives the arc and the
 * ring's colour. The other setters change size, colours, alpha, dashes and stroke width, then ask
 * for a redraw or relayout.
 */
package com.melvadex.libsmileid.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.melvadex.libsmileid.utils.Utils;

/**
 * Holds the selfie camera's SurfaceView and draws the oval the face goes in: the rest of the view
 * is covered in the overlay colour, and a ring around the oval fills with the capture's progress.
 */
public class CameraSourcePreview extends ViewGroup {
    private final SurfaceView surfaceView;
    private final Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int overlayWidth = 250;
    private int overlayHeight = 300;
    private int overlayColor = Color.WHITE;
    private int overlayAlpha = 255;
    private int capturingColor = Color.RED;
    private int capturedColor = Color.BLUE;
    private float progress;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clears the ViewGroup's default no-draw flag so the view is treated as one that draws its
        // own content.
        setWillNotDraw(false);
        surfaceView = new SurfaceView(context);
        addView(surfaceView);
        ringPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStyle(Paint.Style.STROKE);
        // Both the ring and the progress arc start with a 16 px stroke.
        setProgressWidth(16);
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The surface always fills the whole view.
        surfaceView.layout(0, 0, right - left, bottom - top);
    }

    /**
     * The oval, centred across and in the upper part of the view.
     */
    public RectF getOverlayRect() {
        // For example, a 1080x1920 view with the 250x300 default gives left 415 and top (1280 -
        // 300) / 2 = 490, so the rect is 415,490 to 665,790. left is not clamped, so a view
        // narrower than the oval puts part of it past the left edge.
        float left = (getWidth() - overlayWidth) / 2f;
        // max keeps top at 0 when the oval is taller than two thirds of the view.
        float top = Math.max(0, (getHeight() * 2 / 3f - overlayHeight) / 2f);
        return new RectF(left, top, left + overlayWidth, top + overlayHeight);
    }

    /**
     * The oval's bottom edge, under which the prompt goes.
     */
    public float getOverlayPosition() {
        return getOverlayRect().bottom;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the overlay covers the camera surface.
        super.dispatchDraw(canvas);
        RectF oval = getOverlayRect();
        Path outside = new Path();
        // Under EVEN_ODD, the oval lies inside both the rect and itself, so it is left unfilled
        // and the camera shows through it.
        outside.setFillType(Path.FillType.EVEN_ODD);
        outside.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        outside.addOval(oval, Path.Direction.CW);
        overlayPaint.setColor(overlayColor);
        // Alpha must be set after the colour, because setColor also replaces the paint's alpha.
        overlayPaint.setAlpha(overlayAlpha);
        canvas.drawPath(outside, overlayPaint);
        // The ring stays light grey until progress reaches 1, then takes the captured colour.
        ringPaint.setColor(progress >= 1 ? capturedColor : Color.LTGRAY);
        canvas.drawOval(oval, ringPaint);
        if (progress > 0 && progress < 1) {
            progressPaint.setColor(capturingColor);
            // The arc starts at the top (-90°) and sweeps clockwise; progress 0.25 gives 90°,
            // reaching the oval's right side. At 0 or at 1 or more no arc is drawn.
            canvas.drawArc(oval, -90, 360 * progress, false, progressPaint);
        }
    }

    /**
     * How far the capture has come, 0 to 1; 1 shows the ring in the captured colour.
     */
    public void setProgress(float progress) {
        this.progress = progress;
        // postInvalidate lets progress be set from a thread other than the UI thread; the other
        // setters call invalidate or requestLayout directly.
        postInvalidate();
    }

    public void setOverlayWidth(int overlayWidth) {
        this.overlayWidth = overlayWidth;
        requestLayout();
    }

    public void setOverlayHeight(int overlayHeight) {
        this.overlayHeight = overlayHeight;
        requestLayout();
    }

    public void setOverlayColor(String overlayColor) {
        this.overlayColor = Utils.getColorFromHexString(overlayColor);
        invalidate();
    }

    public void setOverlayAlpha(int overlayAlpha) {
        this.overlayAlpha = overlayAlpha;
        invalidate();
    }

    public void setOverlayDotted(boolean dotted) {
        // Dashes of 12 px drawn and 12 px skipped; false restores a solid ring.
        ringPaint.setPathEffect(dotted ? new DashPathEffect(new float[] {12, 12}, 0) : null);
        invalidate();
    }

    public void setProgressWidth(int progressWidth) {
        // The width applies to both the ring and the progress arc, so they stay the same
        // thickness.
        ringPaint.setStrokeWidth(progressWidth);
        progressPaint.setStrokeWidth(progressWidth);
        invalidate();
    }

    public void setCapturingProgressStateColor(String color) {
        capturingColor = Utils.getColorFromHexString(color);
        invalidate();
    }

    public void setCapturedProgressStateColor(String color) {
        capturedColor = Utils.getColorFromHexString(color);
        invalidate();
    }
}
