package com.norberen.android.mobile.sdk.library;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Identity Provider builder implementation
 */

class IdentityProviderBuilderImpl implements IdentityProviderBuilder
{

    private String         providerUrl;
    private String         clientId;
    private String         clientSecret;
    private String         redirectUri;
    private String         scope;
    private String         discoveryEndPoint;
    private String         authorizationEndPoint;
    private String         tokenEndPoint;
    private String         registrationEndPoint;
    private String         userInfoEndPoint;
    private String         logoutEndPoint;
    private String         tokenRevocationEndPoint;
    private String         tokenRevocationMethod;
    private String         tokenRevocationParameterFormatString;
    private String         json;
    private IdentityProvider source;

    /**
     * Used when fields are set one by one. The four arguments are the required values that build()
     * checks for.
     */
    IdentityProviderBuilderImpl(@NonNull String providerUrl, @NonNull String clientId, @NonNull String clientSecret, @NonNull String redirectUri)
    {
        this.providerUrl = providerUrl;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.redirectUri = redirectUri;
    }

    /**
     * The JSON is parsed only in build(), not here.
     */
    IdentityProviderBuilderImpl(@NonNull String json)
    {
        this.json = json;
    }

    /**
     * In build(), every field is copied from this source, overwriting anything set through the
     * setters.
     */
    IdentityProviderBuilderImpl(@NonNull IdentityProvider source)
    {
        this.source = source;
    }

    /**
     * The scopes for the identity provider
     *
     * @param scope space delimited list of scopes the client application will use, or <b>null</b>
     * @return The same IdentityProviderBuilderImpl instance
     */
    @Override
    @NonNull
    public IdentityProviderBuilderImpl setScope(@Nullable String scope)
    {
        this.scope = scope;
        return this;
    }

    /**
     * Discovery end point of the OpenId Connect provider
     *
     * If the discovery end point is null, the authorization end point, and the token end point must
     * be supplied.
     *
     * @param discoveryEndPoint URL to the discovery end point of the OpenId Connect provider
     * @return The same IdentityProviderBuilderImpl instance
     */
    @Override
    @NonNull
    public IdentityProviderBuilderImpl setDiscoveryEndPoint(@Nullable String discoveryEndPoint)
    {
        this.discoveryEndPoint = discoveryEndPoint;
        return this;
    }

    /**
     * Authorization end point of the OpenId Connect provider.
     *
     * @param authorizationEndPoint URL to the authorization end point of the OpenId Connect provider
     * @return The same IdentityProviderBuilderImpl instance
     */
    @Override
    @NonNull
    public IdentityProviderBuilderImpl setAuthorizationEndPoint(@Nullable String authorizationEndPoint)
    {
        this.authorizationEndPoint = authorizationEndPoint;
        return this;
    }

    /**
     * Token end point of the OpenId Connect provider.
     *
     * @param tokenEndPoint URL to the token end point of the OpenId Connect provider
     * @return The same IdentityProviderBuilderImpl instance
     */
    @Override
    @NonNull
    public IdentityProviderBuilderImpl setTokenEndPoint(@Nullable String tokenEndPoint)
    {
        this.tokenEndPoint = tokenEndPoint;
        return this;
    }

    /**
     * Registration end point of the OpenId Connect provider.
     *
     * @param registrationEndPoint URL to the registration end point of this provider
     * @return The same IdentityProviderBuilderImpl instance
     */
    @Override
    @NonNull
    public IdentityProviderBuilderImpl setRegistrationEndPoint(@Nullable String registrationEndPoint)
    {
        this.registrationEndPoint = registrationEndPoint;
        return this;
    }

    /**
     * UserInfo end point of the OpenId Connect provider.
     *
     * @param userInfoEndPoint URL to the UserInfo end point of this provider
     * @return The same IdentityProviderBuilderImpl instance
     */
    @NonNull
    @Override
    public IdentityProviderBuilderImpl setUserInfoEndPoint(@Nullable String userInfoEndPoint)
    {
        this.userInfoEndPoint = userInfoEndPoint;
        return this;
    }

    /**
     * Logout end point of the OpenId Connect provider.
     *
     * @param logoutEndPoint URL to the logout end point of this provider
     * @return The same IdentityProviderBuilderImpl instance
     */
    @Override
    @NonNull
    public IdentityProviderBuilderImpl setLogoutEndPoint(@Nullable String logoutEndPoint)
    {
        this.logoutEndPoint = logoutEndPoint;
        return this;
    }

    /**
     * Sets the URL for revoking a token.
     *
     * @param tokenRevocationEndPoint The URL for revoking a token.
     */
    @Override
    @Nullable
    public IdentityProviderBuilder setTokenRevocationEndPoint(@Nullable String tokenRevocationEndPoint)
    {
        this.tokenRevocationEndPoint = tokenRevocationEndPoint;
        return this;
    }

    /**
     * Sets the HTTP method to use for token revocation. Anything other than POST or GET
     * becomes POST.
     *
     * @param method an HTTP method to use for token revocation
     */
    @Override
    @NonNull
    public IdentityProviderBuilder setTokenRevocationMethod(@Nullable String method)
    {
        // Null is kept as null; build() turns null or empty into POST when it returns a provider
        // with end points. The comparison is case-sensitive, so "post" also becomes "POST".
        tokenRevocationMethod = method;
        if (null != tokenRevocationMethod &&
            !tokenRevocationMethod.equals(IdentityProvider.REVOCATION_TOKEN_METHOD_POST) &&
            !tokenRevocationMethod.equals(IdentityProvider.REVOCATION_TOKEN_METHOD_GET))
            tokenRevocationMethod = IdentityProvider.REVOCATION_TOKEN_METHOD_POST;
        return this;
    }

    /**
     * Sets a format string used to format the parameter for revoking a token.
     *
     * @param format parameter format string
     */
    @Override
    @Nullable
    public IdentityProviderBuilder setTokenRevocationParameterFormatString(@Nullable String format)
    {
        tokenRevocationParameterFormatString = format;
        return this;
    }

    /**
     * Builds an immutable IdentityProvider instance.  This IdentityProvider will be checked for
     * sufficient information to ensure that a Client could be created.
     *
     * @return An immutable IdentityProvider
     * @throws AuthenticatorException if the provider is invalid due to some missing or invalid field.
     */
    @NonNull
    @Override
    public IdentityProvider build() throws AuthenticatorException
    {
        // Non-empty JSON takes priority over a source passed to the other constructor. An empty
        // string is treated as absent.
        if (null != json && !json.isEmpty())
            source = new IdentityProviderImpl(json);

        // Values from the source replace all setter values, including with null. The POST/GET
        // normalization in setTokenRevocationMethod is not applied to them.
        if (null != source)
        {
            providerUrl                           = source.getProviderUrl();
            clientId                              = source.getClientId();
            clientSecret                          = source.getClientSecret();
            redirectUri                           = uriToString(source.getRedirectUri());
            scope                                 = source.getScope();
            discoveryEndPoint                     = uriToString(source.getDiscoveryEndPoint());
            authorizationEndPoint                 = uriToString(source.getAuthorizationEndPoint());
            tokenEndPoint                         = uriToString(source.getTokenEndPoint());
            registrationEndPoint                  = uriToString(source.getRegistrationEndPoint());
            userInfoEndPoint                      = uriToString(source.getUserInfoEndPoint());
            logoutEndPoint                        = uriToString(source.getLogoutEndPoint());
            tokenRevocationEndPoint               = uriToString(source.getTokenRevocationEndPoint());
            tokenRevocationMethod                 = source.getTokenRevocationMethod();
            tokenRevocationParameterFormatString  = source.getTokenRevocationParameterFormatString();
        }

        // The four required fields must be non-null and non-empty. Each has its own exception,
        // checked in this order.
        if (null == providerUrl || providerUrl.isEmpty())
            throw AuthenticatorException.IDENTITY_PROVIDER_CREATION_NO_PROVIDER_URL;

        if (null == clientId || clientId.isEmpty())
            throw AuthenticatorException.IDENTITY_PROVIDER_CREATION_NO_CLIENT_ID;

        if (null == clientSecret || clientSecret.isEmpty())
            throw AuthenticatorException.IDENTITY_PROVIDER_CREATION_NO_CLIENT_SECRET;

        if (null == redirectUri || redirectUri.isEmpty())
            throw AuthenticatorException.IDENTITY_PROVIDER_CREATION_NO_REDIRECT_URI;

        // This must run before the end points are fixed, because fixupEndPoint tests each end
        // point against the normalized provider URL as a prefix.
        providerUrl = fixupProviderUrl(providerUrl);

        // Logout and token revocation end points are not part of this test. When none of these
        // five are set, only the provider URL, client and scope values are passed on.
        if (null == discoveryEndPoint &&
            null == authorizationEndPoint &&
            null == tokenEndPoint &&
            null == registrationEndPoint &&
            null == userInfoEndPoint )
            // No end points supplied
            return new IdentityProviderImpl(providerUrl, clientId, clientSecret, redirectUri, scope);

        // This needs a non-empty discovery end point, or both authorization and token end points.
        // An empty string counts as set in the test above, so it reaches the exception below.
        if ( (null != discoveryEndPoint && !discoveryEndPoint.isEmpty()) ||
             (null != authorizationEndPoint && !authorizationEndPoint.isEmpty() &&
              null != tokenEndPoint && !tokenEndPoint.isEmpty()) )
        {
            // Did supply discovery end point or authorization and token end points
            String fixedDiscoveryEndPoint       = fixupEndPoint(providerUrl, discoveryEndPoint);
            String fixedAuthorizationEndPoint   = fixupEndPoint(providerUrl, authorizationEndPoint);
            String fixedTokenEndPoint           = fixupEndPoint(providerUrl, tokenEndPoint);
            String fixedRegistrationEndPoint    = fixupEndPoint(providerUrl, registrationEndPoint);
            String fixedUserInfoEndPoint        = fixupEndPoint(providerUrl, userInfoEndPoint);
            String fixedLogoutEndPoint          = fixupEndPoint(providerUrl, logoutEndPoint);
            String fixedTokenRevocationEndPoint = fixupEndPoint(providerUrl, tokenRevocationEndPoint);
            // Default to POST when the method was never set or came empty from the source.
            if (null == tokenRevocationMethod || tokenRevocationMethod.isEmpty())
                tokenRevocationMethod = IdentityProvider.REVOCATION_TOKEN_METHOD_DEFAULT;
            return new IdentityProviderImpl(
                    providerUrl, clientId, clientSecret, redirectUri, scope, fixedDiscoveryEndPoint,
                    fixedAuthorizationEndPoint, fixedTokenEndPoint, fixedRegistrationEndPoint,
                    fixedUserInfoEndPoint, fixedLogoutEndPoint,
                    fixedTokenRevocationEndPoint,
                    tokenRevocationMethod, tokenRevocationParameterFormatString);
        }

        // Some end point was given, but neither a discovery end point nor an authorization and
        // token pair.
        throw AuthenticatorException.IDENTITY_PROVIDER_CREATION_NO_DISCOVERY_URL;
    }

    private static String fixupProviderUrl(@NonNull String providerUrl)
    {
        providerUrl = providerUrl.trim();
        if (!providerUrl.startsWith("http://") && !providerUrl.startsWith("https://"))
            providerUrl = "https://" + providerUrl;

        if (providerUrl.endsWith("/"))
            providerUrl = providerUrl.substring(0, providerUrl.lastIndexOf("/"));

        return providerUrl;
    }

    private static String fixupEndPoint(@NonNull String providerUrl, @NonNull String endPoint)
    {
        if (null != endPoint)
        {
            endPoint = endPoint.trim();
            if (endPoint.isEmpty())
                endPoint = null;
            else if (!endPoint.startsWith(providerUrl) && !endPoint.startsWith("http://") && !endPoint.startsWith("https://"))
            {
                // 256 is only the initial capacity; the builder grows as needed.
                StringBuilder sb = new StringBuilder(1<<8)
                        .append(providerUrl);
                if (!endPoint.startsWith("/"))
                    sb.append("/");
                return sb
                        .append(endPoint)
                        .toString();
            }
        }

        return endPoint;
    }

    /**
     * Keeps absent end points from the source as null instead of failing on them.
     */
    private String uriToString( Uri uri )
    {
        if (null != uri)
            return uri.toString();
        return null;
    }
}
