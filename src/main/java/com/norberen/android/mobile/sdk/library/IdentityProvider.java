package com.norberen.android.mobile.sdk.library;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Provides metadata about an identity provider for use with a flow or authenticator.
 */
@SuppressWarnings("PMD.TooManyMethods")
public interface IdentityProvider {

    /**
     * The value used to specifically indicate that <b>POST</b> is used to perform a token revocation.
     */
    String REVOCATION_TOKEN_METHOD_POST = "POST";
    /**
     * The value used to specifically indicate that <b>GET</b> is used to perform a token revocation.
     */
    String REVOCATION_TOKEN_METHOD_GET = "GET";
    /**
     * The value used by default in the absence of specific indication to the contrary.
     */
    String REVOCATION_TOKEN_METHOD_DEFAULT = REVOCATION_TOKEN_METHOD_POST;

    /**
     * The token used to identify where in the revocation endpoint string the client ID
     * should be injected.
     */
    String PARAMETER_FORMATTING_TAG_CLIENTID = "{$CLIENTID}";
    /**
     * The token used to identify where in the revocation endpoint string the client
     * password should be injected.
     */
    String PARAMETER_FORMATTING_TAG_CLIENTSECRET = "{$CLIENTSECRET}";
    /**
     * The token used to identify where in the revocation endpoint string the refresh
     * token should be injected.
     */
    String PARAMETER_FORMATTING_TAG_REFRESHTOKEN = "{$REFRESHTOKEN}";
    /**
     * The token used to identify where in the revocation endpoint string the access
     * token should be injected.
     */
    String PARAMETER_FORMATTING_TAG_ACCESSTOKEN = "{$ACCESSTOKEN}";

    /**
     * Returns the URL for the provider, as used for discovery (this is normally everything up to, but not including, the "/.well-known/openid-configuration" portion).
     *
     * @return The URL.
     */
    @NonNull
    String getProviderUrl();

    /**
     * Returns the host portion of the provider URL.
     *
     * @return the provider host.
     */
    @NonNull
    String getHost();

    /**
     * Returns the client ID to be used with the identity provider.
     *
     * @return the client ID.
     */
    @NonNull
    String getClientId();

    /**
     * Returns the OAuth client secret to be used for confidential clients.
     *
     * @return the client secret.
     */
    @NonNull
    String getClientSecret();

    /**
     * The authorized client's login redirect URI.
     *
     * @return the redirect URI.
     */
    @NonNull
    Uri getRedirectUri();

    /**
     * Returns the discovery endpoint if configured.
     *
     * @return the discovery endpoint.
     */
    @Nullable
    Uri getDiscoveryEndPoint();

    /**
     * Returns the registration endpoint if configured.
     *
     * @return the registration endpoint.
     */
    @Nullable
    Uri getRegistrationEndPoint();

    /**
     * Returns the authorization endpoint if configured.
     *
     * @return the authorization endpoint.
     */
    @Nullable
    Uri getAuthorizationEndPoint();

    /**
     * Returns the token endpoint if configured.
     *
     * @return the token endpoint.
     */
    @Nullable
    Uri getTokenEndPoint();

    /**
     * Returns the user info endpoint if configured.
     *
     * @return the user info endpoint.
     */
    @Nullable
    Uri getUserInfoEndPoint();

    /**
     * Returns the logout endpoint if configured.
     *
     * @return the logout endpoint.
     */
    @Nullable
    Uri getLogoutEndPoint();

    /**
     * Returns the token revocation endpoint if configured.
     *
     * @return the token revocation endpoint.
     */
    @Nullable
    Uri getTokenRevocationEndPoint();

    /**
     * Returns the identity provider method used for token revocation, currently either <b>GET</b> or <b>POST</b>.
     *
     * @return the provider token revocation method.
     */
    @NonNull
    String getTokenRevocationMethod();

    /**
     * The token revocation parameter formatting data, if applicable to a <b>GET</b> revocation.
     *
     * @return the token revocation parameter formatting data
     * @see #PARAMETER_FORMATTING_TAG_ACCESSTOKEN
     * @see #PARAMETER_FORMATTING_TAG_REFRESHTOKEN
     * @see #PARAMETER_FORMATTING_TAG_CLIENTSECRET
     * @see #PARAMETER_FORMATTING_TAG_CLIENTID
     */
    @Nullable
    String getTokenRevocationParameterFormatString();

    /**
     * Return the Auth scopes requested when directing a sign-in.
     *
     * @return the requested scope.
     */
    @Nullable
    String getScope();

    /**
     * Creates a JSonized copy of this object.
     *
     * @return a JSonized version of the object.
     */
    @NonNull
    String toJson();
}
