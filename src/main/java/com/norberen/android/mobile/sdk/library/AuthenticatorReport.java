package com.norberen.android.mobile.sdk.library;

import android.support.annotation.Nullable;

import java.util.Collection;

/**
 * Report on an authentication result.
 *
 */
public interface AuthenticatorReport extends Report
{
    /**
     * Was an identity provider configuration refresh initiated?
     *
     * @return True if yes, false if no.
     */
    boolean identityProviderConfigurationRefreshInitiated();

    /**
     * Get a list of any exceptions that occurred during an identity provider configuration refresh.
     * @return Any exceptions that were generated.
     */
    @Nullable
    Collection<Exception> getIdentityProviderConfigurationRefreshExceptions();


    /**
     * Was an access token refresh initiated?
     *
     * @return True if yes, false if no.
     */
    boolean accessTokenRefreshInitiated();

    /**
     * Was an access token refresh (before expiration) initiated?
     *
     * @return True if yes, false if no.
     */
    boolean accessTokenRefreshBeforeExpirationInitiated();

    /**
     * Get a list of any exceptions that occurred during an access token refresh.
     * @return Any exceptions that were generated.
     */
    @Nullable Collection<Exception> getAccessTokenRefreshExceptions();


    /**
     * Was an refresh token refresh initiated?
     *
     * @return True if yes, false if no.
     */
    boolean refreshTokenRefreshInitiated();

    /**
     * Get a list of any exceptions that occurred during an refresh token refresh.
     * @return Any exceptions that were generated.
     */
    @Nullable Collection<Exception> getRefreshTokenRefreshExceptions();
}
