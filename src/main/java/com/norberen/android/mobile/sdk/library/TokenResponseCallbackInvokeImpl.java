/*
 * Completes a pending InvokeTask once a refresh-token request returns. The AuthState is updated
 * with the outcome. The task then gets either the exception, or the new access token with its
 * refreshed flag after the state is stored. In both cases the task is executed before the
 * AuthorizationService is disposed.
 */
package com.norberen.android.mobile.sdk.library;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.TokenResponse;

class TokenResponseCallbackInvokeImpl implements net.openid.appauth.AuthorizationService.TokenResponseCallback {

    private static final String TAG = "TknRspCbkIvkImpl";

    private Context context;
    private InvokeTask task;
    private AuthorizationService authorizationService;
    private AuthState authState;

    /**
     * This callback is executed after an application has used the refresh token to generate a new access token
     */
    public TokenResponseCallbackInvokeImpl(@NonNull Context context, @NonNull InvokeTask task, @NonNull AuthorizationService authorizationService, @NonNull AuthState authState) {
        this.context = context;
        this.task = task;
        this.authorizationService = authorizationService;
        this.authState = authState;
    }

    @Override
    public void onTokenRequestCompleted(@Nullable TokenResponse response, @Nullable AuthorizationException ex) {

        authState.update(response, ex);

        if (null != ex) {
            Log.w(TAG, "Failed to obtain an Access Token.", ex);
            // The task still runs below; it receives the exception instead of a token.
            task.setException(ex);
        } else {
            Log.d(TAG, "Access Token retrieved using current Refresh Token.");
            ((ServiceContextImpl) ServiceContextFactory.getInstance()).putAuthentication(context, authState);
            task.setAccessToken(authState.getAccessToken());
            task.setAccessTokenRefreshed(true);
        }

        // Executed on both branches, so the waiting task proceeds whether it holds a token or an
        // error.
        task.execute();
        // Disposed last, since the service is not used again once this one request has answered.
        authorizationService.dispose();
    }
}
