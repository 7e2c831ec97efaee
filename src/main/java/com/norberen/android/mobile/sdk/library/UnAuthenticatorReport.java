package com.norberen.android.mobile.sdk.library;

import android.support.annotation.Nullable;

import java.util.Collection;

/**
 * Un-Authenticator report interface class.
 */

public interface UnAuthenticatorReport extends Report {

    /**
     * @return Indicating that the browser based logout, e.g. through Custom Tabs, has been initiated.
     */
    boolean browserBasedLogoutInitiated();

    /**
     * These four reflect Custom Tabs navigation events; finished, failed and aborted each end the
     * wait for browser logout.
     */
    boolean browserBasedLogoutStarted();

    boolean browserBasedLogoutFinished();

    boolean browserBasedLogoutAborted();

    boolean browserBasedLogoutFailed();

    /**
     * @return {@code Collection<Exception>} browser based logout exceptions
     */
    @Nullable
    Collection<Exception> getBrowserBasedLogoutExceptions();

    /**
     * @return Indicating that the token revocation has been initiated.
     */
    boolean tokenRevocationInitiated();

    /**
     * @return {@code Collection<Exception>} token revocation exceptions
     */
    @Nullable
    Collection<Exception> getTokenRevocationExceptions();

    /**
     * @return Indicating that the {@link UnAuthenticatorBuilder#setTimeout(long)} {@code long} timeout value has been reached for the un-authentication process.
     */
    boolean logoutTimedOut();

    /**
     * @return Indicating that the application has requested that browser based logout is disallowed for an un-authentication.
     */
    boolean browserBasedLogoutDisallowed();

    /**
     * @return Indicating that the application has requested that token revocation is disallowed for an un-authentication.
     */
    boolean tokenRevocationDisallowed();

    /**
     * @return Indicating that the un-authentication failed.
     */
    boolean isFailedUnAuthentication();

    /**
     * @return Indicating that only part of the un-authentication succeeded.
     */
    boolean isPartialUnAuthentication();

    /**
     * @return Indicating that the un-authentication succeeded.
     */
    boolean isSuccessfulUnAuthentication();
}
