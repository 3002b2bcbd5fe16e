/*
 * Turns an SIDResponse into a typed answer and keeps that answer's raw JSON and tag.
 */
package com.melvadex.libsmileid.net.model;

import com.melvadex.java.network.SIDResponse;

import org.json.JSONException;

/**
 * A server answer read from an {@link SIDResponse}, which keeps its raw JSON so that it can be
 * stored and read again.
 */
public interface JsonResponse<T> {
    /**
     * Throws JSONException when the payload is not the JSON the type expects.
     */
    T fromSIDResponse(SIDResponse sidResponse) throws JSONException;

    String getRawJsonString();

    String getTag();
}
