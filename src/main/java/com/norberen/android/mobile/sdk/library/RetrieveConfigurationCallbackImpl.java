package com.norberen.android.mobile.sdk.library;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationServiceConfiguration;

/**
 * AppAuth callback run after the provider configuration fetch. It chooses a full auth request, a
 * token refresh, or completion with the persisted AuthState.
 */
class RetrieveConfigurationCallbackImpl implements AuthorizationServiceConfiguration.RetrieveConfigurationCallback {
    private static final String TAG = "RtrvCfgCbkImpl";
    private Context context;
    private AuthenticationProfile authenticationProfile;
    private IdentityProvider identityProvider;

    public RetrieveConfigurationCallbackImpl(@NonNull Context context, @NonNull AuthenticationProfile authenticationProfile, @NonNull IdentityProvider identityProvider) {
        this.context = context;
        this.authenticationProfile = authenticationProfile;
        this.identityProvider = identityProvider;
    }

    /*
     * Callback called once the service configuration has loaded
     */
    @Override
    public void onFetchConfigurationCompleted(@Nullable AuthorizationServiceConfiguration serviceConfig, @Nullable AuthorizationException ex) {

        AuthenticatorImpl authenticator = authenticationProfile.getAuthenticator();

        // On failure the exception is recorded in the report and the profile completes without an
        // AuthState.
        if (null != ex) {
            authenticator.getAuthenticatorReport().addIdentityProviderConfigurationRefreshException(ex);
            Log.w(TAG, "Failed to retrieve configuration for " + identityProvider.getHost(), ex);
            authenticationProfile.authenticationComplete();
            return;
        }

        Log.d(TAG, "Configuration retrieved for " + identityProvider.getHost() +", proceeding. ID: " + identityProvider.getClientId());

        // AppAuth provides direct access to an Open ID Connect provider’s endpoint URIs through the AuthorizationServiceConfiguration.
        // An AuthorizationServiceConfiguration can be built by specifying each relevant URI, or through an OpenID Connect
        // Discovery Document (see AuthorizationServiceConfiguration Builder.fromDiscoveryDocument)
        // iff the server follows the OpenID Connect Discovery specification. This requires the client know the Issuer URI,
        // which acts as the base-URI of the server: configuration is expected to be at $ISSUER_URI/.well-known/openid-configuration,
        // per section 4 of the Discovery specification. If this endpoint returns JSON, containing a valid Open ID Connect Discovery
        // document, AppAuth is able to auto-configure - “discover” - those endpoint URIs on sign-in.

        if (null != serviceConfig.discoveryDoc) {
            // A discovered configuration replaces the provider with one built from the old
            // provider plus the document. The new provider is persisted and set on the report, so
            // the requests below use it. The cast requires an IdentityProviderImpl.
            identityProvider = new IdentityProviderImpl((IdentityProviderImpl) identityProvider, serviceConfig.discoveryDoc);
            ServiceContextFactory.getInstance().putIdentityProvider(context, identityProvider);
            authenticator.getAuthenticatorReport().setIdentityProvider(identityProvider);
        }

        // A forced refresh-token refresh takes precedence over any persisted AuthState.
        if (true == authenticator.isForceRefreshTokenRefresh()) {
            authenticationProfile.makeAuthRequest(identityProvider, serviceConfig,  new AuthState()); // Build an anonymous AuthState to abandon any persisted AuthState.
            return;
        }

        AuthState authState = ServiceContextFactory.getInstance().getAuthentication();

        // A missing AuthState or refresh token falls through to the new auth request at the end.
        if (null != authState) {
            if (null != authState.getRefreshToken()) {
                if ((true == authState.getNeedsTokenRefresh()) || (true == authenticator.isForceAccessTokenRefresh())) {
                    authenticationProfile.makeTokenRequest(identityProvider, serviceConfig, authState);
                    return;
                }

                // The Persisted AuthState does not need to be refreshed, unless it's close to AccessToken Expiration
                long lAccessTokenRefreshBeforeExpirationBy = authenticator.getAccessTokenRefreshBeforeExpirationBy();
                // A value of zero or less disables early refresh. Example: expiration at now +
                // 45000 ms with the 60000 ms default gives delta 45000 < 60000, so a refresh is
                // made.
                if (0 < lAccessTokenRefreshBeforeExpirationBy) {
                    Long lExpirationTime = authState.getAccessTokenExpirationTime();
                    // Without an expiration time the early check is skipped and the persisted
                    // AuthState is used as is.
                    if (null != lExpirationTime) {
                        long lDelta = lExpirationTime - System.currentTimeMillis();
                        if (lDelta < lAccessTokenRefreshBeforeExpirationBy) { // Refresh Trigger Reached.
                            authenticator.getAuthenticatorReport().setAccessTokenRefreshBeforeExpirationInitiated(true);
                            authenticationProfile.makeTokenRequest(identityProvider, serviceConfig, authState);
                            return;
                        }
                    }
                }

                authenticationProfile.authenticationComplete(authState);
                Log.w(TAG, "Persisted Access Token does not need a refresh yet.");
                return;
            }
        }

        authState = new AuthState(); // Build an anonymous AuthState to abandon any persisted AuthState and force re-authentication.
        authenticationProfile.makeAuthRequest(identityProvider, serviceConfig,  authState);
    }
}
