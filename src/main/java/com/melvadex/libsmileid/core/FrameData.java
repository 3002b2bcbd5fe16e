package com.melvadex.libsmileid.core;

/**
 * Size of an image kept by the SDK.
 */
public class FrameData {
    private int width;
    private int height;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
