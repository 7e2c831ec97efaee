/*
 * Collects authenticator options through chained setters and turns them into an AuthenticatorImpl
 * in build(). Each setter returns this builder so calls can be chained. Nothing is checked until
 * build(), which rejects a missing context or callback and any refresh kind whose force and
 * disallow flags are both set. It then copies every stored option onto the new authenticator. The
 * builder keeps its values after build(), so calling build() again yields another authenticator
 * with the same settings and the same callback.
 */
package com.norberen.android.mobile.sdk.library;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import net.openid.appauth.browser.BrowserDescriptor;

/**
 * Implementation of the authenticator builder.
 *
 */
class AuthenticatorBuilderImpl implements AuthenticatorBuilder
{
    private static final String TAG = "AuthBuilderImpl";

    /**
     * Required: build() throws while this is still null, and the value is handed unchanged to the
     * authenticator's constructor.
     */
    private Context context;
    /**
     * Also required, and the same callback object is passed to every authenticator this builder
     * creates.
     */
    private AuthenticatorClientCallback onCompleteClientCallback;

    /**
     * May stay null, and is passed to the authenticator as it is.
     */
    private BrowserDescriptor browserDescriptor;
    /**
     * Starts at the interface constant, which bypasses the clamp in the setter. It reaches the
     * authenticator unchanged unless the setter is called.
     */
    private long lAccessTokenRefreshBeforeExpirationBy = DO_NOT_REFRESH_ACCESS_TOKEN_BEFORE_EXPIRATION;
    /**
     * Each force flag pairs with the disallow flag of the same refresh kind below. build() refuses
     * a pair where both are true and accepts every other mix, including both false.
     */
    private boolean bForceIdentityProviderRefresh = false;
    private boolean bForceAccessTokenRefresh = false;
    private boolean bForceRefreshTokenRefresh = false;
    private boolean bDisallowIdentityProviderRefresh = false;
    private boolean bDisallowAccessTokenRefresh = false;
    private boolean bDisallowRefreshTokenRefresh = false;

    /**
     * Construct.
     *
     * @param context                 The context.
     * @param onCompleteClientCallback The client callback.
     */
    public AuthenticatorBuilderImpl ( Context context, AuthenticatorClientCallback onCompleteClientCallback )
    {
        this.context=context;
        this.onCompleteClientCallback=onCompleteClientCallback;
    }

    /**
     * Setters only store their value and return this builder. Checks that compare values with each
     * other wait until build().
     */
    @Override
    public @NonNull AuthenticatorBuilderImpl setBrowserDescriptor ( @Nullable BrowserDescriptor browserDescriptor )
    { this.browserDescriptor = browserDescriptor;
        return this;
    }

    @Override @NonNull
    public AuthenticatorBuilderImpl setAccessTokenRefreshBeforeExpirationBy ( long lAccessTokenRefreshBeforeExpirationBy )
    {   this.lAccessTokenRefreshBeforeExpirationBy = lAccessTokenRefreshBeforeExpirationBy;
        // Negative values are clamped to zero: for example, -5000 is stored as 0, while 30000 is
        // kept as 30000.
        if ( 0L > this.lAccessTokenRefreshBeforeExpirationBy )
        {   this.lAccessTokenRefreshBeforeExpirationBy = 0L;
        }
        return this;
    }

    @Override @NonNull
    public AuthenticatorBuilderImpl setForceIdentityProviderRefresh ( boolean bForceIdentityProviderRefresh )
    {   this.bForceIdentityProviderRefresh = bForceIdentityProviderRefresh;
        return this;
    }

    @Override @NonNull
    public AuthenticatorBuilderImpl setForceAccessTokenRefresh ( boolean bForceAccessTokenRefresh )
    {   this.bForceAccessTokenRefresh = bForceAccessTokenRefresh;
        return this;
    }

    @Override @NonNull
    public AuthenticatorBuilderImpl setForceRefreshTokenRefresh ( boolean bForceRefreshTokenRefresh )
    {   this.bForceRefreshTokenRefresh = bForceRefreshTokenRefresh;
        return this;
    }

    @Override @NonNull
    public AuthenticatorBuilderImpl setDisallowIdentityProviderRefresh ( boolean bDisallowIdentityProviderRefresh )
    {   this.bDisallowIdentityProviderRefresh = bDisallowIdentityProviderRefresh;
        return this;
    }

    @Override @NonNull
    public AuthenticatorBuilderImpl setDisallowAccessTokenRefresh ( boolean bDisallowAccessTokenRefresh )
    {   this.bDisallowAccessTokenRefresh = bDisallowAccessTokenRefresh;
        return this;
    }

    @Override @NonNull
    public AuthenticatorBuilderImpl setDisallowRefreshTokenRefresh ( boolean bDisallowRefreshTokenRefresh )
    {   this.bDisallowRefreshTokenRefresh = bDisallowRefreshTokenRefresh;
        return this;
    }

    /**
     * Checks run in a fixed order and the first failure wins, so with both context and callback
     * null the context error is thrown. Any failure throws one of the shared constant exceptions
     * before an authenticator is created.
     */
    @Override @NonNull public Authenticator build() throws AuthenticatorException
    {   if ( null == context )
        {   throw AuthenticatorException.AUTHENTICATOR_CREATION_NO_APPLICATION_CONTEXT;
        }

        if ( null == onCompleteClientCallback )
        {   throw AuthenticatorException.CLIENT_CALLBACK_MISSING;
        }

        // For example, setForceIdentityProviderRefresh(true) together with
        // setDisallowIdentityProviderRefresh(true) stops here, even if the access token and
        // refresh token pairs are valid.
        if (bForceIdentityProviderRefresh && bDisallowIdentityProviderRefresh )
        {   throw AuthenticatorException.MUTUALLY_EXCLUSIVE_FLAGS_IDENTITY_PROVIDER_REFRESH;
        }

        if ( bForceAccessTokenRefresh && bDisallowAccessTokenRefresh )
        {   throw AuthenticatorException.MUTUALLY_EXCLUSIVE_FLAGS_ACCESS_TOKEN_REFRESH;
        }

        if ( bForceRefreshTokenRefresh&& bDisallowRefreshTokenRefresh )
        {   throw AuthenticatorException.MUTUALLY_EXCLUSIVE_FLAGS_REFRESH_TOKEN_REFRESH;
        }


        // Each call creates a new authenticator, which gets its own random unique id and a report
        // stamped with its creation time.
        AuthenticatorImpl authenticator = new AuthenticatorImpl ( context, onCompleteClientCallback );

        authenticator.setBrowserDescriptor(browserDescriptor);

        // When set through this builder's setter the value is already clamped, because the
        // authenticator's own setter stores it without any check.
        authenticator.setAccessTokenRefreshBeforeExpirationBy(lAccessTokenRefreshBeforeExpirationBy);

        authenticator.setForceIdentityProviderRefresh(bForceIdentityProviderRefresh);
        authenticator.setForceAccessTokenRefresh(bForceAccessTokenRefresh);
        authenticator.setForceRefreshTokenRefresh(bForceRefreshTokenRefresh);

        authenticator.setDisallowIdentityProviderRefresh(bDisallowIdentityProviderRefresh);
        authenticator.setDisallowAccessTokenRefresh(bDisallowAccessTokenRefresh);
        authenticator.setDisallowRefreshTokenRefresh(bDisallowRefreshTokenRefresh);

        return authenticator;
    }
}
