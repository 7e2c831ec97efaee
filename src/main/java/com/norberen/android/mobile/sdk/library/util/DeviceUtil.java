package com.norberen.android.mobile.sdk.library.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class DeviceUtil {

    private DeviceUtil() {
    }

    /**
     * Obtain the device ID. The value is derived from the Android ID once
     * and then kept in the default shared preferences.
     * @param context the current context.
     * @return a String representing the device ID.
     */
    public static String getDeviceID(final Context context) {

        // retrieve value stored in preferences
        String uid = null;
        // The value cached under DEVICE_UUID is returned on later calls, so the ID is computed
        // once and stays fixed even if ANDROID_ID changes.
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        uid = settings.getString("DEVICE_UUID", null);

        // if we had no value stored, compute device ID
        if (null == uid || uid.isEmpty()) {
            String pseudoID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            // this Android ID value is known to be invalid and shared by many devices: a random
            // one takes its place.
            if (pseudoID.equals("9774d56d682e549c")) {
                Log.d("UTILS", "device id is bogus");
                pseudoID = UUID.randomUUID().toString();
            }

            try {
                // A name-based (MD5, version 3) UUID, so the same Android ID always maps to the
                // same UUID.
                uid = UUID.nameUUIDFromBytes(pseudoID.getBytes("utf8")).toString();
            } catch (final UnsupportedEncodingException e) {
                Log.d("UTILS", "unable to convert UUID");
            }

            final SharedPreferences.Editor editor = settings.edit();
            editor.putString("DEVICE_UUID", uid);
            // commit writes synchronously, so the value is persisted before this method returns.
            editor.commit();
        }
        return uid;
    }

    /**
     * Retrieve the device name.
     * @param context where the request is being made from.
     * @return the device name or {@code Unknown} if not found.
     */
    public static String getDeviceName(final Context context) {

        // Example result: "Maker-Model-SERIAL". "Unknown" appears only when all three fields are
        // null.
        StringBuilder builder = new StringBuilder();

        if (Build.MANUFACTURER != null) {
            builder.append(Build.MANUFACTURER).append("-");
        }
        if (Build.MODEL != null) {
            builder.append(Build.MODEL).append("-");
        }
        if (Build.SERIAL != null) {
            builder.append(Build.SERIAL);
        }
        if (builder.length() == 0) {
            builder.append("Unknown");
        }

        return builder.toString();
    }
}
