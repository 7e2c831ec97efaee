/*
 * Holds the time the current encryption key was created and derives the key age from it, using -1
 * for unknown in both. It round-trips through a JSON object that stores the class name and
 * keyCreationTime as a decimal string. Parsing leaves the time unknown when the JSON or the number
 * is invalid.
 */
package com.norberen.android.mobile.sdk.library;

import android.util.Log;

import com.norberen.android.mobile.sdk.library.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class Settings {
    private static final String TAG = "Settings";
    public static final long KEYAGE_UNKNOWN = -1;
    /**
     * Uses the same -1 as KEYAGE_UNKNOWN, so an unknown creation time reads directly as an unknown
     * age.
     */
    public static final long KEYCREATIONTIME_UNKNOWN = KEYAGE_UNKNOWN;
    private long lKeyCreationTime; // When the current encryption key has been generated.
    private static final String TAG_CLASS_NAME = "className";
    private static final String TAG_KEY_CREATION_TIME = "keyCreationTime";

    Settings() {
        lKeyCreationTime = KEYCREATIONTIME_UNKNOWN;
    }

    /**
     * If the JSON is malformed or lacks keyCreationTime, the creation time stays unknown.
     */
    Settings(String strSettings) {
        this();
        fromJson(strSettings);
    }

    long getKeyAge() {
        if (KEYCREATIONTIME_UNKNOWN != lKeyCreationTime) {
            // Example: a key created at 1000 with now at 61000 gives an age of 60000 ms.
            return System.currentTimeMillis() - lKeyCreationTime;
        }

        return KEYAGE_UNKNOWN;
    }

    void setKeyCreationTime(String strKeyCreationTime) {
        lKeyCreationTime = KEYCREATIONTIME_UNKNOWN; // For invalid data
        if ((null != strKeyCreationTime) && !strKeyCreationTime.isEmpty()) {
            try {
                // Unlike the long overload, a parsed value is stored without clamping.
                lKeyCreationTime = Long.parseLong(strKeyCreationTime);
            } catch (NumberFormatException numberFormatException) {
                // This catch is empty on purpose.
            }
        }
    }

    void setKeyCreationTime(long lKeyCreationTime) {
        // Any value below -1 is stored as unknown; for example, -5 becomes -1.
        if (lKeyCreationTime < KEYCREATIONTIME_UNKNOWN) {
            lKeyCreationTime = KEYCREATIONTIME_UNKNOWN;
        }

        this.lKeyCreationTime = lKeyCreationTime;
    }

    long getKeyCreationTime() {
        return lKeyCreationTime;
    }

    void fromJson(String strJson) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(strJson);
            // A missing key leaves the current value untouched, so calling fromJson on an existing
            // object does not reset it.
            String strValue = JsonUtil.getStringIfDefined(jsonObject, TAG_KEY_CREATION_TIME);
            if (null != strValue) {
                setKeyCreationTime(strValue);
            }
        } catch (JSONException jsonException) {
            Log.d(TAG, "Failed to create Settings from JSon:\n" + strJson, jsonException);
        }
    }

    String toJson() {
        Map<String, String> mValues = new HashMap<>();
        mValues.put(TAG_CLASS_NAME, getClass().getName());
        // Written as a string that setKeyCreationTime(String) parses back; an unknown time is
        // written as "-1".
        mValues.put(TAG_KEY_CREATION_TIME, "" + getKeyCreationTime());
        return new JSONObject(mValues).toString();
    }
}
