/*
 * Turns consent JSON into a BVNConsentResponse. A plain Gson instance fills the annotated fields,
 * then the modes array is rebuilt by hand and set on the result. Each element of the array is an
 * object whose entries become key/value modes.
 */
package com.melvadex.libsmileid.core.consent.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BVNConsentResponseDeserializer implements JsonDeserializer<BVNConsentResponse> {

    @Override
    public BVNConsentResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        Gson gson = new Gson();
        BVNConsentResponse smileResponse = gson.fromJson(json.getAsJsonObject(), BVNConsentResponse.class);
        List<BVNConsentMode> bvnConsentModes = new ArrayList<>();

        // When success is false, the mode list stays empty and is still set, so getModes never
        // returns null after this method.
        if (smileResponse.isSuccess()) {
            JsonArray modesJsonArray = json.getAsJsonObject().getAsJsonArray("modes");
            if (modesJsonArray != null) {
                for (int i = 0; i < modesJsonArray.size(); i++) {
                    JsonObject modeJsonObject = modesJsonArray.get(i).getAsJsonObject();
                    Set<Map.Entry<String, JsonElement>> entrySet = modeJsonObject.entrySet();
                    BVNConsentMode bvnConsentMode = null;
                    // Only the last entry of each object survives. For example, {"a":"x","b":"y"}
                    // yields the single mode (b, y), and an empty object yields no mode and is
                    // skipped.
                    for (Map.Entry<String, JsonElement> entry : entrySet) {
                        bvnConsentMode =
                                new BVNConsentMode(entry.getKey(), entry.getValue().getAsString()
                                );
                    }
                    if (bvnConsentMode != null) {
                        bvnConsentModes.add(bvnConsentMode);
                    }
                }
            }
        }

        smileResponse.setModes(bvnConsentModes);
        return smileResponse;
    }
}
