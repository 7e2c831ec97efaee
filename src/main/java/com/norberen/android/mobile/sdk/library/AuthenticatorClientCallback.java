package com.norberen.android.mobile.sdk.library;

import android.support.annotation.NonNull;

/**
 * Authentication event callback.
 *
 */
public interface AuthenticatorClientCallback
{   /**
     * Authentication event callback, called once on completion of an authentication attempt.
     *
     * @param authenticateReport The authentication report.
     */
    public void onAuthenticationComplete(@NonNull AuthenticatorReport authenticateReport);
}
