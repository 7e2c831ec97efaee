package com.norberen.android.mobile.sdk.library;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import net.openid.appauth.browser.BrowserDescriptor;

/**
 * Each setter returns the builder for chaining, and build() is called once after all of them.
 * AuthenticationProfile enforces the flags as follows. A forced Identity Provider refresh without
 * a discovery endpoint is recorded as an error and stops the run before any request. Disallowing
 * the Identity Provider refresh while the authorization or token endpoint is missing does the
 * same. Disallowing the Access Token refresh stops makeTokenRequest, records both
 * ACCESS_TOKEN_REFRESH_REQUIRED_BUT_CLIENT_DISALLOWED and UNAUTHORIZED_CLIENT, and marks the
 * AuthState with UNAUTHORIZED_CLIENT. Disallowing the Refresh Token refresh does the same in
 * makeAuthRequest, so no browser flow is launched.
 */
public interface AuthenticatorBuilder
{
    /**
     * It is set to a value that indicates that the authentication library
     * should NOT attempt to pre-emptively refresh an access token prior to
     * the AuthState automatically requesting the access token on the first
     * HTTP request.
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    long DO_NOT_REFRESH_ACCESS_TOKEN_BEFORE_EXPIRATION = -1;

    /**
     * <P>
     * Set the Browser Descriptor.  If null, no descriptor will be used.
     * </P>
     *
     * @param browserDescriptor the Browser Descriptor to use, or null.
     *
     * @return The modified instance.
     */
    @NonNull AuthenticatorBuilder setBrowserDescriptor( @Nullable BrowserDescriptor browserDescriptor );

    /**
     * <P>
     * Allows an automatic token refresh cycle to be kicked off before
     * the token expires.
     * </P>
     *
     * <P>
     * The caller of this method will specify the number of milliseconds to expiration time of
     * the access token at which point the AuthorizationService will attempt a token refresh.
     * For example if set to 120 seconds, the AuthenticatorImpl will pre-emptively attempt to refresh
     * the access token before its expiration time if the token is used within that 120 second interval
     * until expiration.  If used more than 120 seconds before expiration, the AuthenticatorImpl
     * will not attempt an access token refresh until it reaches that 120 second window before
     * expiration, at which a refresh will be attempted.  If the AuthenticatorImpl is not then used
     * until after expiration, the refresh will still be attempted with the {@link net.openid.appauth.AuthState}
     * GraceValue.
     * </P>
     *
     * @param accessTokenRefreshBeforeExpirationBy millis before the expiration an access token refresh should kick off.
     *                                         If void (0) or {@link #DO_NOT_REFRESH_ACCESS_TOKEN_BEFORE_EXPIRATION},
     *                                         automatic token refresh cycle will <STRONG>not</STRONG> be kicked off.
     *                                         (The AuthState performs an
     *                                         automatic refresh cycle using the AuthState GraceValue on the first HTTP
     *                                         request.)
     *
     * @return The modified builder instance for chaining method calls.
     */
    @NonNull AuthenticatorBuilder setAccessTokenRefreshBeforeExpirationBy( long accessTokenRefreshBeforeExpirationBy );

    /**
     * <P>
     * Instructs the AuthenticatorImpl to always make an Identity Provider Refresh request., irrespective of whether
     * the Identity Provider information is already available locally.
     * </P>
     *
     * <P>
     * The caller of this method is attempting to ensure that the latest Identity Provider command and
     * control information, including the authoritative end points, is always used.
     * </P>
     *
     * <P>
     * Use of this flag is <STRONG>not</STRONG> recommended.
     * </P>
     *
     * @param forceIdentityProviderRefresh If true, always perform an Identity Provider refresh.
     *
     * @return The modified builder instance for chaining method calls.
     */
    @NonNull AuthenticatorBuilder setForceIdentityProviderRefresh( boolean forceIdentityProviderRefresh );

    /**
     * <P>
     * Instructs the AuthenticatorImpl to always make an Access Token refresh request prior to
     * calling AuthState.getAccessToken().
     * </P>
     *
     * <P>
     * The caller of this method is attempting to reduce the risk that the client application
     * continues to apply out of date, but not yet expired, access tokens.  For example, the
     * access token could have been unilaterally revoked as a result of the login having been
     * revoked by an administrator or provider activity.
     * </P>
     *
     * <P>
     * Use of this flag is <STRONG>not</STRONG> recommended, as its use could be reduce
     * the ability of the client application to resiliently respond to platform exceptions.
     * </P>
     *
     * @param forceAccessTokenRefresh If true, always perform an access token refresh regardless of whether
     *                                the existing access token is expired.
     *
     * @return The modified builder instance for chaining method calls.
     */
    @NonNull AuthenticatorBuilder setForceAccessTokenRefresh( boolean forceAccessTokenRefresh );

    /**
     * <P>
     * Instructs the AuthenticatorImpl to always make a Refresh Token refresh request, irrespective of
     * whether the caller perceives the Refresh Token is expired.
     * </P>
     *
     * <P>
     * The caller of this method is attempting to reduce the risk that the client application
     * continues to assume inaccurately that the Refresh Token is active and able to facilitate
     * the obtaining of access token.  For example, the Refresh Token could have been unilaterally
     * revoked as a result of the client application's pre-approved authorizations having been revoked as a result
     * of the credentials have changed or been revoked.
     * </P>
     *
     * <P>
     * An example of where it could be envisaged that such a behavior could be needed is where the
     * user is manipulating scopes, or even provisioning a new credential.  Thus this flag could be turned
     * on after the first successful access token request, and off after the next successful request.
     * </P>
     *
     * <P>
     * Use of this flag is <STRONG>not</STRONG> recommended, as its use could be reduce
     * the ability of the client application to resiliently respond to platform exceptions.
     * </P>
     *
     * @param forceRefreshTokenRefresh If true, always perform a refresh token exchange regardless
     *                                 whether the existing refresh token is expired.
     *
     * @return The modified builder instance for chaining method calls.
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    @NonNull AuthenticatorBuilder setForceRefreshTokenRefresh( boolean forceRefreshTokenRefresh );

    /**
     * <P>
     * Disallows an Identity Provider Refresh request from being issued, even if the
     * information is missing for example.
     * </P>
     *
     * <P>
     * The caller of this method is attempting to ensure that the latest Identity Provider command and
     * control information is always used, and therefore is absolutely certain that the authoritative
     * end points are available.
     * </P>
     *
     * <P>
     * Use of this flag is <STRONG>not</STRONG> recommended, as it will cause an authentication failure
     * if the client does not have the authoritative end point information.
     * </P>
     *
     * @param disallowIdentityProviderRefresh If true, disallows an Identity Provider refresh.
     *
     * @return The modified builder instance for chaining method calls.
     */
    @NonNull AuthenticatorBuilder setDisallowIdentityProviderRefresh( boolean disallowIdentityProviderRefresh );

    /**
     * <P>
     * Disallows an Access Token refresh (and therefore resetting the relevant information
     * within AuthState).
     * </P>
     *
     * <P>
     * The caller of this method is only interested in the construction of AuthState
     * information for caching purposes.  For example an AuthenticatorImpl instance is constructed
     * so that a refresh token is acquired and cached.  This method assists an Authenticator to
     * be configured to perform this task.
     * </P>
     *
     * <P>
     * Use of this flag is <STRONG>not</STRONG> recommended, as it will result in
     * the authentication ceasing
     * and setting the AuthenticatorReport exception to
     * {@link AuthenticatorException#ACCESS_TOKEN_REFRESH_REQUIRED_BUT_CLIENT_DISALLOWED}.
     * </P>
     *
     * @param disallowAccessTokenRefresh If true, disallows an Access Token refresh.
     *
     * @return The modified builder instance for chaining method calls.
     */
    @NonNull AuthenticatorBuilder setDisallowAccessTokenRefresh( boolean disallowAccessTokenRefresh );

    /**
     * <P>
     * Disallow a Refresh Token refresh request.
     * </P>
     *
     * <P>
     * The caller of this method is certain that a perceived existing active Refresh Token obtaining
     * Access Token is active.  One example of usage is where the AuthenticatorImpl would normally
     * construct a brand new AuthState, but in reality the AuthState was meant to be constructed with
     * an already obtained Access Token and associated information.
     * </P>
     *
     * <P>
     * It's use is <STRONG>not</STRONG> recommended, as it will result in the AuthenticatorImpl
     * ceasing and setting the AuthenticatorReport exception to
     * {@link AuthenticatorException#REFRESH_TOKEN_REFRESH_REQUIRED_BUT_CLIENT_DISALLOWED}.
     * </P>
     *
     * @param disallowRefreshTokenRefresh if true, disallows a Refresh Token exchange to obtain
     *                                    a new Access Token.
     *
     * @return The modified builder instance for chaining method calls.
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    @NonNull AuthenticatorBuilder setDisallowRefreshTokenRefresh( boolean disallowRefreshTokenRefresh );

    /**
     * <P>
     * Construct an AuthenticatorImpl instance.
     * </P>
     *
     * <P>
     * This method should only be called once all required and optional construction operations have been completed.
     * </P>
     *
     * @return The constructed AuthenticatorImpl instance.
     *
     * @throws AuthenticatorException if an error is encountered.
     */
    @NonNull Authenticator build() throws AuthenticatorException;
}
