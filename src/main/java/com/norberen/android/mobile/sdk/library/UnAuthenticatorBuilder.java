package com.norberen.android.mobile.sdk.library;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.norberen.android.mobile.sdk.library.util.DateTimeUtil;

import net.openid.appauth.browser.BrowserDescriptor;

/**
 * Un-Authenticator Builder interface class.
 */

public interface UnAuthenticatorBuilder {

    /**
     * Timeout measured from the report's start time, covering revocation and browser logout
     * together.
     */
    long TIMEOUT_DEFAULT = DateTimeUtil.MINUTE_IN_MILLIS; // Timeout - 60,000 milliseconds
    /**
     * 60,000 / 10 = 6,000 ms; values passed to setTimeout below this are raised to it.
     */
    long TIMEOUT_MINIMUM = TIMEOUT_DEFAULT / 10; // Minimum 10%

    /**
     * Set the timeout of the un-authenticator.
     * <p>
     * Default: {@link UnAuthenticatorBuilder#TIMEOUT_DEFAULT} = 60,000 milliseconds = 60 seconds.
     * <p>
     * Note: Values below {@link UnAuthenticatorBuilder#TIMEOUT_MINIMUM} = 6,000 milliseconds = 6 seconds, are not allowed/accepted.
     *
     * @param lTimeoutInMilliseconds The timeout value of the un-authenticator, in milliseconds.
     * @return {@code UnAuthenticatorBuilder}
     */
    @NonNull
    UnAuthenticatorBuilder setTimeout(long lTimeoutInMilliseconds);

    /**
     * Disallow revoking the tokens during un-authentication.
     *
     * @param bDisallowTokenRevocation true to skip token revocation.
     * @return {@code UnAuthenticatorBuilder}
     */
    @NonNull
    UnAuthenticatorBuilder setDisallowTokenRevocation(boolean bDisallowTokenRevocation);

    /**
     * Disallow the browser based logout during un-authentication.
     *
     * @param bDisallowBrowserBasedLogout true to skip the browser based logout.
     * @return {@code UnAuthenticatorBuilder}
     */
    @NonNull
    UnAuthenticatorBuilder setDisallowBrowserBasedLogout(boolean bDisallowBrowserBasedLogout);

    /**
     * Null keeps the default browser matching for the logout.
     */
    @NonNull UnAuthenticatorBuilder setBrowserDescriptor(@Nullable BrowserDescriptor browserDescriptor); // Can set a different browser match for logout.

    /**
     * Build the un-authenticator.
     *
     * @return {@code UnAuthenticator}
     */
    @NonNull
    UnAuthenticator build() throws AuthenticatorException;
}
