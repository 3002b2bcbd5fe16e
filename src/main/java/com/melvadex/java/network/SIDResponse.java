/*
 * Holds one REST call's outcome as three final values, set by the constructor and only read
 * afterwards.
 */
package com.melvadex.java.network;

/**
 * The outcome of one REST call: whether the server answered with a 2xx code, the HTTP code (-1
 * when no answer came) and the body text, or the error message when no answer came.
 */
public class SIDResponse {
    /**
     * Stored as given rather than derived from code, so whoever builds the response keeps the two
     * consistent.
     */
    private final boolean success;
    private final int code;
    private final String payload;

    public SIDResponse(boolean success, int code, String payload) {
        this.success = success;
        this.code = code;
        this.payload = payload;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getCode() {
        return code;
    }

    public String getPayload() {
        return payload;
    }
}
