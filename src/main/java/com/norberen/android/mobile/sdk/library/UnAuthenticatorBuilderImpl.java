/*
 * Collects un-authentication options and turns them into an UnAuthenticatorImpl. Setters store
 * values and return the builder for chaining. build checks that a client callback and a context
 * exist, then copies the timeout, disallow flags and browser descriptor into a new instance, so
 * later setter calls do not affect un-authenticators already built.
 */
package com.norberen.android.mobile.sdk.library;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import net.openid.appauth.browser.BrowserDescriptor;

class UnAuthenticatorBuilderImpl implements UnAuthenticatorBuilder {

    private static final String TAG = "AuthBuilderImpl";

    private Context context;
    private UnAuthenticatorClientCallback onCompleteClientCallback;
    /**
     * Stays at the default of 60,000 ms unless setTimeout is called.
     */
    private long lTimeoutInMilliseconds = UnAuthenticatorBuilder.TIMEOUT_DEFAULT;
    private BrowserDescriptor browserDescriptor;
    /**
     * Both disallow flags default to false, so revocation and browser logout are attempted unless
     * turned off.
     */
    private boolean bDisallowTokenRevocation;
    private boolean bDisallowBrowserBasedLogout;

    public UnAuthenticatorBuilderImpl(@NonNull Context context, @NonNull UnAuthenticatorClientCallback onCompleteClientCallback) {
        this.context = context;
        this.onCompleteClientCallback = onCompleteClientCallback;
    }

    @Override
    @NonNull
    public UnAuthenticatorBuilderImpl setBrowserDescriptor(@Nullable BrowserDescriptor browserDescriptor) {
        this.browserDescriptor = browserDescriptor;
        return this;
    }

    @Override
    @NonNull
    public UnAuthenticatorBuilder setDisallowTokenRevocation(boolean bDisallowTokenRevocation) {
        this.bDisallowTokenRevocation = bDisallowTokenRevocation;
        return this;
    }

    @Override
    @NonNull
    public UnAuthenticatorBuilder setDisallowBrowserBasedLogout(boolean bDisallowBrowserBasedLogout) {
        this.bDisallowBrowserBasedLogout = bDisallowBrowserBasedLogout;
        return this;
    }

    @Override
    @NonNull
    public UnAuthenticatorBuilder setTimeout(long lTimeoutInMilliseconds) {
        // Values below the minimum are raised instead of rejected. For example, setTimeout(2000)
        // stores 6,000 ms, while setTimeout(30000) is kept as given. There is no upper bound.
        if (lTimeoutInMilliseconds < TIMEOUT_MINIMUM) {
            lTimeoutInMilliseconds = TIMEOUT_MINIMUM;
        }
        this.lTimeoutInMilliseconds = lTimeoutInMilliseconds;
        return this;
    }

    @Override
    @NonNull
    public UnAuthenticator build() throws AuthenticatorException {

        // The callback is checked before the context, so when both are null the callback error is
        // thrown.
        if (null == onCompleteClientCallback) {
            throw AuthenticatorException.CLIENT_CALLBACK_MISSING;
        }

        if (null == context) {
            throw AuthenticatorException.AUTHENTICATOR_CREATION_NO_APPLICATION_CONTEXT;
        }

        UnAuthenticatorImpl unauthenticator = new UnAuthenticatorImpl(context, onCompleteClientCallback, lTimeoutInMilliseconds);
        unauthenticator.setDisallowBrowserBasedLogout(bDisallowBrowserBasedLogout);
        unauthenticator.setDisallowTokenRevocation(bDisallowTokenRevocation);
        unauthenticator.setBrowserDescriptor(browserDescriptor);
        return unauthenticator;
    }
}
