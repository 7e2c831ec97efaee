package com.norberen.android.mobile.sdk.library;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Used to supply {@link IdentityProvider} information to the {@link Authenticator}.
 */
public interface IdentityProviderBuilder {
    /**
     * @param scope scopes requested during authentication flows
     * @return the builder instance
     */
    @NonNull
    IdentityProviderBuilder setScope(@Nullable String scope);

    /**
     * @param discoveryEndPoint discovery endpoint configuration data
     * @return the builder instance
     */
    @NonNull
    IdentityProviderBuilder setDiscoveryEndPoint(@Nullable String discoveryEndPoint);

    /**
     * @param authorizationEndPoint authorization endpoint configuration data
     * @return the builder instance
     */
    @NonNull
    IdentityProviderBuilder setAuthorizationEndPoint(@Nullable String authorizationEndPoint);

    /**
     * @param tokenEndPoint token endpoint configuration data
     * @return the builder instance
     */
    @NonNull
    IdentityProviderBuilder setTokenEndPoint(@Nullable String tokenEndPoint);

    /**
     * @param registrationEndPoint registration endpoint configuration data
     * @return the builder instance
     */
    @NonNull
    IdentityProviderBuilder setRegistrationEndPoint(@Nullable String registrationEndPoint);

    /**
     * @param userInfoEndPoint user info endpoint configuration data
     * @return the builder instance
     */
    @NonNull
    IdentityProviderBuilder setUserInfoEndPoint(@Nullable String userInfoEndPoint);

    /**
     * @param logoutEndPoint logout endpoint configuration data
     * @return the builder instance
     */
    @NonNull
    IdentityProviderBuilder setLogoutEndPoint(@Nullable String logoutEndPoint);

    /**
     * @param tokenRevocationEndPoint revocation endpoint configuration data
     * @return the builder instance
     */
    @Nullable
    IdentityProviderBuilder setTokenRevocationEndPoint(@Nullable String tokenRevocationEndPoint);

    /**
     * @param tokenRevocationMethod token revocation method configuration data
     * @return the builder instance
     */
    @NonNull
    IdentityProviderBuilder setTokenRevocationMethod(@Nullable String tokenRevocationMethod);

    /**
     * @param tokenRevocationParameterFormatString revocation endpoint parameter string configuration data
     * @return the builder instance
     * @see com.norberen.android.mobile.sdk.library.IdentityProvider
     */
    @Nullable
    IdentityProviderBuilder setTokenRevocationParameterFormatString(@Nullable String tokenRevocationParameterFormatString);

    /**
     * Used to create an {@link IdentityProvider} with the current property settings.
     *
     * @return an implementation of an identity provider interface
     * @throws AuthenticatorException if the identity provider cannot be built
     */
    @NonNull
    IdentityProvider build() throws AuthenticatorException;
}
