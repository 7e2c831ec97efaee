/*
 * Defines one checked exception whose instances are all created up front as public static
 * constants, each pairing a fixed message with a category from Type. Code throws these shared
 * objects directly, so the same instance is thrown each time a given failure occurs. Callers can
 * tell failures apart either by identity or by the category predicates. Each predicate compares
 * the stored Type, and isAuthenticatorException() combines four of them.
 */
package com.norberen.android.mobile.sdk.library;

/**
 * The exception type for the authenticator.
 *
 */
public class AuthenticatorException extends Exception
{   /**
     * Categories of authenticator exceptions.
     */
    enum Type
    {   INVALID_AUTHENTICATE_STATE,
        INVALID_INVOKE_STATE,
        /**
         * Used by the three force/disallow conflicts that AuthenticatorBuilderImpl.build()
         * rejects.
         */
        MUTUALLY_EXCLUSIVE_FLAGS,
        IDENTITY_PROVIDER_REFRESH,
        ACCESS_TOKEN_REFRESH,
        REFRESH_TOKEN_REFRESH,
        IDENTITY_PROVIDER_CREATION,
        AUTHENTICATOR_CREATION,
        UNAUTHENTICATOR_EXECUTION
    }
    /**
     * Set only by the constructor and never reassigned anywhere in this class.
     */
    private Type type;

    /**
     * Private, so no code outside this class can create further instances, and every
     * AuthenticatorException is one of the constants below.
     */
    private AuthenticatorException(String message, Type type)
    {   super(message);
        this.type = type;
    }

    public Type getType()
    {   return type;
    }

    /**
     * Each constant is a single object built when the class is initialised, and throwing it again
     * does not create a new exception. Comparing a caught exception with == against a constant
     * therefore identifies it exactly.
     */
    public static AuthenticatorException ACTIVE_AUTHENTICATION =
        new AuthenticatorException("An authentication is already active.", Type.INVALID_AUTHENTICATE_STATE );

    public static AuthenticatorException CANNOT_REUSE_AUTHENTICATOR =
        new AuthenticatorException("Cannot reuse an Authenticator/UnAuthenticator.", Type.INVALID_AUTHENTICATE_STATE );

    /**
     * Categorised as an invalid authenticate state even though the builder throws it during
     * build(). As a result, isAuthenticatorCreationException() is false for it and
     * isInvalidAuthenticateStateException() is true.
     */
    public static AuthenticatorException CLIENT_CALLBACK_MISSING =
        new AuthenticatorException("The client callback is null.", Type.INVALID_AUTHENTICATE_STATE );

    /**
     * INVALID_INVOKE_STATE constants fall outside every category that isAuthenticatorException()
     * accepts, so that method returns false for them.
     */
    public static AuthenticatorException REFRESH_TOKEN_MISSING =
        new AuthenticatorException( "A URL cannot be invoked because a full authentication is required (No refresh token).", Type.INVALID_INVOKE_STATE );

    public static AuthenticatorException INVOKE_PARAMETER_MISSING =
        new AuthenticatorException( "A required parameter is null or missing.", Type.INVALID_INVOKE_STATE );

    public static AuthenticatorException IDENTITY_PROVIDER_NOT_RESOLVABLE =
        new AuthenticatorException( "The identity Provider host name and client identifier did not resolve to an existing persisted IdentityProvider instance", Type.INVALID_AUTHENTICATE_STATE );

    public static AuthenticatorException MUTUALLY_EXCLUSIVE_FLAGS_IDENTITY_PROVIDER_REFRESH =
        new AuthenticatorException( "Cannot set both force and disallow identity provider refresh flags.", Type.MUTUALLY_EXCLUSIVE_FLAGS );

    public static AuthenticatorException MUTUALLY_EXCLUSIVE_FLAGS_ACCESS_TOKEN_REFRESH =
        new AuthenticatorException( "Cannot set both force and disallow access token refresh flags.", Type.MUTUALLY_EXCLUSIVE_FLAGS );

    public static AuthenticatorException MUTUALLY_EXCLUSIVE_FLAGS_REFRESH_TOKEN_REFRESH =
        new AuthenticatorException( "Cannot set both force and disallow refresh token refresh flags.", Type.MUTUALLY_EXCLUSIVE_FLAGS );

    /**
     * Refresh failures are split by kind, with identity provider, access token and refresh token
     * each having their own Type and matching predicate.
     */
    public static AuthenticatorException IDENTITY_PROVIDER_REFRESH_REQUIRED_BUT_CLIENT_DISALLOWED =
        new AuthenticatorException( "An identity Provider refresh was required, but the client set the disallow flag.", Type.IDENTITY_PROVIDER_REFRESH );

    public static AuthenticatorException IDENTITY_PROVIDER_REFRESH_REQUIRED_BUT_NO_DISCOVERY_URL =
        new AuthenticatorException( "An identity Provider refresh was required, but no identity provider discovery URL exists.", Type.IDENTITY_PROVIDER_REFRESH );

    public static AuthenticatorException IDENTITY_PROVIDER_REFRESH_FORCED_BUT_NO_DISCOVERY_URL =
            new AuthenticatorException( "An identity Provider refresh was forced, but no identity provider discovery URL exists.", Type.IDENTITY_PROVIDER_REFRESH );

    public static AuthenticatorException ACCESS_TOKEN_REFRESH_REQUIRED_BUT_CLIENT_DISALLOWED =
        new AuthenticatorException( "An access token refresh was required, but the client set the disallow flag.", Type.ACCESS_TOKEN_REFRESH );

    public static AuthenticatorException REFRESH_TOKEN_REFRESH_REQUIRED_BUT_CLIENT_DISALLOWED =
        new AuthenticatorException( "An refresh token refresh was required, but the client set the disallow flag.", Type.REFRESH_TOKEN_REFRESH );

    public static AuthenticatorException IDENTITY_PROVIDER_CREATION_NO_DISCOVERY_URL =
        new AuthenticatorException( "Cannot construct an Identity Provider with no discovery end point and no authorization or no token end point.", Type.IDENTITY_PROVIDER_CREATION );

    public static AuthenticatorException IDENTITY_PROVIDER_CREATION_NO_PROVIDER_URL =
        new AuthenticatorException( "Cannot construct an Identity Provider without a Provider URL.", Type.IDENTITY_PROVIDER_CREATION );

    public static AuthenticatorException IDENTITY_PROVIDER_CREATION_NO_CLIENT_ID =
        new AuthenticatorException( "Cannot construct an Identity Provider without a client identifier.", Type.IDENTITY_PROVIDER_CREATION );

    public static AuthenticatorException IDENTITY_PROVIDER_CREATION_NO_CLIENT_SECRET =
            new AuthenticatorException( "Cannot construct an Identity Provider without a client secret.", Type.IDENTITY_PROVIDER_CREATION );

    public static AuthenticatorException IDENTITY_PROVIDER_CREATION_NO_REDIRECT_URI =
        new AuthenticatorException( "Cannot construct an Identity Provider without a redirect URI.", Type.IDENTITY_PROVIDER_CREATION );

    /**
     * Thrown by AuthenticatorBuilderImpl.build() when the context given to its constructor is
     * null, and checked before the callback.
     */
    public static AuthenticatorException AUTHENTICATOR_CREATION_NO_APPLICATION_CONTEXT =
        new AuthenticatorException( "Cannot construct an Authenticator/UnAuthenticator without an application context.", Type.AUTHENTICATOR_CREATION );

    /**
     * The two UNAUTHENTICATOR_EXECUTION constants can be recognised only through getType(), and
     * isAuthenticatorException() returns false for them.
     */
    public static AuthenticatorException BROWSER_BASED_LOGOUT_CONFIGURATION_MISSING =
            new AuthenticatorException( "The browser based logout URL is missing from the identity provider configuration.", Type.UNAUTHENTICATOR_EXECUTION );

    public static AuthenticatorException TOKEN_REVOCATION_CONFIGURATION_MISSING =
            new AuthenticatorException( "The token revocation URL is missing from the identity provider configuration.", Type.UNAUTHENTICATOR_EXECUTION );


    /**
     * Each of these predicates is true for exactly one Type, so for any exception at most one of
     * the single-category predicates returns true.
     */
    public boolean isInvalidAuthenticateStateException()
    {   return ( Type.INVALID_AUTHENTICATE_STATE == getType() );
    }

    public boolean isMutuallyExclusiveFlagException()
    {   return ( Type.MUTUALLY_EXCLUSIVE_FLAGS == getType() );
    }

    public boolean isIdentityProviderRefreshException()
    {   return ( Type.IDENTITY_PROVIDER_REFRESH == getType() );
    }

    public boolean isAccessTokenRefreshException()
    {   return ( Type.ACCESS_TOKEN_REFRESH == getType() );
    }

    public boolean isRefreshTokenRefreshException()
    {   return ( Type.REFRESH_TOKEN_REFRESH == getType() );
    }

    public boolean isIdentityProviderCreationException()
    {   return ( Type.IDENTITY_PROVIDER_CREATION == getType() );
    }

    public boolean isAuthenticatorCreationException()
    {   return ( Type.AUTHENTICATOR_CREATION == getType() );
    }

    /**
     * Returns true for INVALID_AUTHENTICATE_STATE, MUTUALLY_EXCLUSIVE_FLAGS,
     * IDENTITY_PROVIDER_CREATION and AUTHENTICATOR_CREATION. For example,
     * MUTUALLY_EXCLUSIVE_FLAGS_ACCESS_TOKEN_REFRESH gives true.
     * ACCESS_TOKEN_REFRESH_REQUIRED_BUT_CLIENT_DISALLOWED, REFRESH_TOKEN_MISSING and
     * TOKEN_REVOCATION_CONFIGURATION_MISSING give false, because refresh, invoke-state and
     * unauthenticator types are not in that list.
     */
    public boolean isAuthenticatorException()
    {   return ( isInvalidAuthenticateStateException()
                 || isMutuallyExclusiveFlagException()
                 || isIdentityProviderCreationException()
                 || isAuthenticatorCreationException()
               );
    }
}
