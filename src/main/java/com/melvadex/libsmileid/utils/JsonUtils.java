/*
 * Reads one value from a JSONObject, giving 0 or an empty string when the key is missing; getInt
 * also gives 0 for a value that is not a number.
 */
package com.melvadex.libsmileid.utils;

import org.json.JSONObject;

/**
 * Reads style values, with 0 and "" for what is missing.
 */
public class JsonUtils {

    public int getInt(JSONObject jsonObject, String key) {
        return jsonObject.optInt(key);
    }

    public String getString(JSONObject jsonObject, String key) {
        return jsonObject.optString(key);
    }
}
