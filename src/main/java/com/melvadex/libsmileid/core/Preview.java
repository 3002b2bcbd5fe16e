/*
 * A ViewGroup with one SurfaceView child that shows the camera preview letterboxed. It takes
 * whatever size its parent gives it. In both measure and layout it asks childSize for the largest
 * box of the preview's aspect ratio that fits, and it centres the surface in that box. The preview
 * size is fixed at construction.
 */
package com.melvadex.libsmileid.core;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

/**
 * Holds the camera's SurfaceView, centred and sized to the preview's aspect ratio (turned upright
 * in portrait), as large as fits.
 */
public class Preview extends ViewGroup {
    private final SurfaceView surfaceView;
    private final int previewWidth;
    private final int previewHeight;

    public Preview(Context context, AttributeSet attrs, int previewWidth, int previewHeight) {
        super(context, attrs);
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        surfaceView = new SurfaceView(context);
        addView(surfaceView);
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    public SurfaceHolder getSurfaceHolder() {
        return surfaceView.getHolder();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the size the parent offers for itself; the child is then measured to exactly the
        // fitted size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int[] size = childSize(getMeasuredWidth(), getMeasuredHeight());
        surfaceView.measure(MeasureSpec.makeMeasureSpec(size[0], MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(size[1], MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        int[] size = childSize(width, height);
        // Splits the leftover space evenly; an odd leftover leaves the extra pixel on the right or
        // at the bottom.
        int childLeft = (width - size[0]) / 2;
        int childTop = (height - size[1]) / 2;
        surfaceView.layout(childLeft, childTop, childLeft + size[0], childTop + size[1]);
    }

    private int[] childSize(int width, int height) {
        // In any orientation other than landscape, the preview's width and height are swapped to
        // get the on-screen aspect ratio.
        boolean portrait = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        int aspectWidth = portrait ? previewHeight : previewWidth;
        int aspectHeight = portrait ? previewWidth : previewHeight;
        // A zero view size or a zero preview dimension skips fitting and returns the view's size,
        // which avoids dividing by zero.
        if (width == 0 || height == 0 || aspectWidth == 0 || aspectHeight == 0) {
            return new int[] {width, height};
        }
        // Compares the view's ratio with the aspect ratio by cross-multiplying in long: a wider
        // view is fitted by height, otherwise by width. Example: portrait, preview 1920x1080, view
        // 1080x2400: 1080*1920 is not above 2400*1080, so the child is 1080 by 1080*1920/1080 =
        // 1920, placed 240 px from the top.
        if ((long) width * aspectHeight > (long) height * aspectWidth) {
            return new int[] {height * aspectWidth / aspectHeight, height};
        }
        return new int[] {width, width * aspectHeight / aspectWidth};
    }
}
