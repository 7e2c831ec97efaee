/*
 * Public handle for one un-authentication, exposing only its unique identifier.
 */
package com.norberen.android.mobile.sdk.library;

import android.support.annotation.NonNull;

/**
 * Un-Authenticator interface class.
 */

public interface UnAuthenticator {

    @NonNull
    String getUniqueId();
}
