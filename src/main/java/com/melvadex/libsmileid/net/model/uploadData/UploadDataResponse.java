/*
 * Parses a JSON payload carried by an SIDResponse into upload details: an upload URL, job and
 * reference IDs, a numeric code and an error string. fromSIDResponse fills this same object in
 * place and keeps the raw payload, so getRawJsonString can hand it back for AppData to store and
 * later parse again.
 */
package com.melvadex.libsmileid.net.model.uploadData;

import android.text.TextUtils;

import com.melvadex.java.network.SIDResponse;
import com.melvadex.libsmileid.net.model.JsonResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadDataResponse implements JsonResponse<UploadDataResponse> {

    private String uploadUrl;
    private String smileJobId;
    private String refId;
    private int code;
    private String error;
    private CameraConfig cameraConfig = null;
    
    private String rawJsonString = "";

    /**
     * An absent key gives an empty string, or 0 for code, rather than an exception.
     */
    private void setUploadDataResponse(JSONObject payload) {
        this.uploadUrl = payload.optString("upload_url");
        this.smileJobId = payload.optString("smile_job_id");
        this.refId = payload.optString("ref_id");
        this.code = payload.optInt("code");
        this.error = payload.optString("error");
    }
    
    @Override
    public UploadDataResponse fromSIDResponse(SIDResponse sidResponse) throws JSONException {
        // Returns null, not this, when there is no response or its payload is empty. The raw
        // payload is stored before parsing, so a JSONException from malformed JSON still leaves it
        // in rawJsonString.
        if (sidResponse != null && !TextUtils.isEmpty(sidResponse.getPayload())) {
            this.rawJsonString = sidResponse.getPayload();
            setUploadDataResponse(new JSONObject(rawJsonString));
            return this;
        }
        return null;
    }

    public Map<String, String> getAdditionalProperties() {
        return additionalProperties;
    }

    private Map<String, String> additionalProperties = new HashMap<>();

    public CameraConfig getCameraConfig() {
        return cameraConfig;
    }

    public int getCode() {
        return code;
    }

    public String getError() {
        return error;
    }


    @Override
    public String getRawJsonString() {
        return this.rawJsonString;
    }

    public String getRefId() {
        return refId;
    }

    public String getSmileJobId() {
        return smileJobId;
    }

    /**
     * Uses the runtime class name, so a subclass reports its own name.
     */
    @Override
    public String getTag() {
        return this.getClass().getName();
    }

    public String getUploadUrl() {
        return uploadUrl;
    }
}
