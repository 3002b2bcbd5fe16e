/*
 * Receives upload progress as two byte counts; the fraction done is bytesWritten divided by
 * contentLength.
 */
package com.melvadex.java.network;

/**
 * Told how much of an upload's body has been written so far.
 */
public interface UploadListener {
    void onRequestProgress(long bytesWritten, long contentLength);
}
