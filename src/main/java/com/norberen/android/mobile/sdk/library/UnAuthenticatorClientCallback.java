package com.norberen.android.mobile.sdk.library;

import android.support.annotation.NonNull;

/**
 * Client callback interface class.
 * <p>
 * This interface is used to indicate completion of the un-authentication.
 */

public interface UnAuthenticatorClientCallback {

    /**
     * This method is called back when an unAuthentication is complete.
     *
     * @param unAuthenticatorReport The unAuthenticator report. Not null.
     */
    void onUnAuthenticationComplete(@NonNull UnAuthenticatorReport unAuthenticatorReport);
}
