package com.norberen.android.mobile.sdk.library.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    /**
     * Get a String from JSON or {@code null} if not defined.
     * @param jsonObject containing key that may be defined.
     * @param key the key to look up.
     * @return the String value or null.
     * @throws JSONException if the key is defined but its value cannot be read as a String.
     */
    public static String getStringIfDefined(final JSONObject jsonObject, final String key) throws JSONException {
        // An absent key yields null here, where getString would throw.
        if (!jsonObject.has(key)) {
            return null;
        }
        return jsonObject.getString(key);
    }

    private JsonUtil() {
    }
}
