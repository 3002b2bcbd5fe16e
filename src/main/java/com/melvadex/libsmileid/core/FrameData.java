/*
 * Holds a pixel width and height, which ImageUtils fills from the face it cuts out of a card.
 */
package com.melvadex.libsmileid.core;

/**
 * Size of an image kept by the SDK.
 */
public class FrameData {
    private int width;
    private int height;

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
