/*
 * An unchecked exception that carries a numeric error code and a failed tag. Both are set after
 * construction, and the code stays 0 until setErrorCode runs.
 */
package com.melvadex.libsmileid.exception;

/**
 * An SDK failure with its error code (see SIDError) and the tag of the job that failed.
 */
public class SIDException extends RuntimeException {
    private int errorCode;
    private String failedTag;

    public SIDException(String message) {
        super(message);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setFailedTag(String failedTag) {
        this.failedTag = failedTag;
    }
}
