/*
 * Handles the result of a refresh-token request for an authentication profile. The outcome is
 * first folded into the shared AuthState. On failure the error is logged, recorded in the
 * authenticator report, and the profile restarts with an interactive authorization request. On
 * success the updated state is stored through the service context and the profile is told that
 * authentication is complete.
 */
package com.norberen.android.mobile.sdk.library;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenResponse;

class TokenResponseCallbackImpl implements AuthorizationService.TokenResponseCallback {

    private static final String TAG = "TknRspCbkImpl";

    /**
     * Held for the service context call that stores the refreshed state on success.
     */
    private Context context;
    private AuthenticationProfile authenticationProfile;
    private IdentityProvider identityProvider;
    private AuthorizationServiceConfiguration serviceConfig;
    private AuthState authState;

    /**
     * This callback is executed after an application has used the refresh token to generate a new access token
     */
    public TokenResponseCallbackImpl(@NonNull Context context, @NonNull AuthenticationProfile authenticationProfile, @NonNull IdentityProvider identityProvider, @NonNull AuthorizationServiceConfiguration serviceConfig, @NonNull AuthState authState) {
        this.context = context;
        this.authenticationProfile = authenticationProfile;
        this.identityProvider = identityProvider;
        this.serviceConfig = serviceConfig;
        this.authState = authState;
    }

    @Override
    public void onTokenRequestCompleted(@Nullable TokenResponse response, @Nullable AuthorizationException ex) {

        // Updated before branching, so both the fallback request and the stored state work from
        // the outcome of this token request.
        authState.update(response, ex);

        if (null != ex) {
            Log.w(TAG, "Failed to obtain an Access Token using the current Refresh Token for " + identityProvider.getHost(), ex);
            // Recorded before the fallback, so the report keeps the refresh failure even if the
            // interactive request later succeeds.
            authenticationProfile.getAuthenticator().getAuthenticatorReport().addAccessTokenRefreshException(ex);

            // The refresh failed, so fall back to an interactive authorization request.
            authenticationProfile.makeAuthRequest(identityProvider, serviceConfig, authState);
        } else {
            Log.d(TAG, "Access Token retrieved using current Refresh Token for " + identityProvider.getHost() + ", proceeding. IDP client ID: " + identityProvider.getClientId());
            ((ServiceContextImpl) ServiceContextFactory.getInstance()).putAuthentication(context, authState); // To persist and make the new AccessToken the accessible version.
            // Called only after putAuthentication, so the profile learns of completion once the
            // new state has been handed to the service context.
            authenticationProfile.authenticationComplete(authState);
        }
    }
}
