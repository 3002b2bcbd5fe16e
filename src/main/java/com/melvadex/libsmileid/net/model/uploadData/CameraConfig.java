package com.melvadex.libsmileid.net.model.uploadData;

/**
 * Camera settings that an upload answer may carry.
 */
public class CameraConfig {
}
