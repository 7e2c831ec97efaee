/*
 * Tracks the two halves of a logout, token revocation and browser logout, and reports when both
 * have finished. Either half can be marked done from another thread, so every state change and the
 * isComplete check are synchronized. The wait loop in UnAuthenticationProfile polls isComplete.
 * Revocation failures, whether an exception or a status other than 200, are added to the
 * un-authenticator report.
 */
package com.norberen.android.mobile.sdk.library;

import android.content.Context;

import javax.net.ssl.HttpsURLConnection;

public class UnAuthenticateCompleteCallback {

    private Context context;
    private UnAuthenticationProfile profile;

    // Used by the UnAuthenticateRevokeTask.java to state that it has completed.
    private boolean tokenRevocationComplete = false;
    /**
     * Holds either a real HTTP status code or one of the two sentinels below.
     */
    private int tokenRevocationStatusResponse;

    /**
     * Placed next to Integer.MIN_VALUE so they cannot clash with any HTTP status code.
     */
    public static final int STATUS_RESPONSE_NOT_ATTEMPTED = Integer.MIN_VALUE + 1;
    public static final int STATUS_RESPONSE_EXCEPTION = Integer.MIN_VALUE + 2;

    // Used by the UnAuthenticateCustomTabsCallback.java to state that it has completed.
    private boolean browserLogoutComplete = false;

    UnAuthenticateCompleteCallback(Context context, UnAuthenticationProfile profile) {
        this.context = context;
        this.profile = profile;
    }

    public void onTokenRevocationComplete() {
        onTokenRevocationComplete(STATUS_RESPONSE_NOT_ATTEMPTED, null);
    }

    public void onTokenRevocationComplete(Exception exception) {
        onTokenRevocationComplete(STATUS_RESPONSE_EXCEPTION, exception);
    }

    public void onTokenRevocationComplete(int statusCode) {
        onTokenRevocationComplete(statusCode, null);
    }

    private synchronized void onTokenRevocationComplete(int statusCode, Exception exception) {
        // Only the first report counts; later calls are ignored, so the status and any exceptions
        // are recorded once.
        if (!tokenRevocationComplete) {
            tokenRevocationComplete = true;

            tokenRevocationStatusResponse = statusCode;
            if (null != exception) {
                profile.getUnAuthenticator().getUnAuthenticatorReport().addTokenRevocationException(exception);
            }

            // For example, a status of 401 adds an exception reading "HTTP Error: Status Code:
            // 401", while 200 and both sentinels add nothing here.
            if ((HttpsURLConnection.HTTP_OK != tokenRevocationStatusResponse) && (STATUS_RESPONSE_NOT_ATTEMPTED != tokenRevocationStatusResponse) && (STATUS_RESPONSE_EXCEPTION != tokenRevocationStatusResponse)) {
                exception = new Exception("HTTP Error: Status Code: " + tokenRevocationStatusResponse);
                profile.getUnAuthenticator().getUnAuthenticatorReport().addTokenRevocationException(exception);
            }
        }
    }

    public synchronized void onBrowserLogoutComplete() {
        browserLogoutComplete = true;
    }

    synchronized boolean isComplete() {
        return (tokenRevocationComplete && browserLogoutComplete);
    }
}
