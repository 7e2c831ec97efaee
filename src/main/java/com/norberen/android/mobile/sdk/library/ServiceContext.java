package com.norberen.android.mobile.sdk.library;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.norberen.android.mobile.sdk.library.util.DateTimeUtil;

import net.openid.appauth.AuthState;

/**
 * Public entry point to the SSO services. The single instance comes from ServiceContextFactory.
 */
public interface ServiceContext {

    /**
     * 60 * 1000 = 60000 ms, one minute.
     */
    long ACCESS_TOKEN_REFRESH_BEFORE_EXPIRATION_BY_DEFAULT = DateTimeUtil.MINUTE_IN_MILLIS; // the number of milliseconds.
    /**
     * Same value as Settings.KEYAGE_UNKNOWN; ServiceContextImpl.onStart compares the two.
     */
    long KEYAGE_UNKNOWN = -1;
    /**
     * The sentinels sit at the bottom of the long range. ServiceContextImpl clamps real results to
     * Long.MIN_VALUE + 2, so a time-to-expiration never equals either sentinel.
     */
    long ACCESS_TOKEN_EXPIRATION_NO_AUTHENTICATION = Long.MIN_VALUE;
    long ACCESS_TOKEN_EXPIRATION_NOT_FOUND = Long.MIN_VALUE + 1;

    /**
     * In ServiceContextImpl this loads the settings, records a key creation time on first use and
     * creates the caches. Methods using them need onStart to have run.
     */
    public void onStart(Context context);
    /**
     * A no-op in ServiceContextImpl.
     */
    public void onResume();
    /**
     * In ServiceContextImpl, onPause and onStop clear the stored Context until the next onStart.
     */
    public void onPause();
    public void onStop();

    /**
     * Returns the amount of milliseconds the encrypted data is encrypted with the current key,
     * or KEYAGE_UNKNOWN if the key creation time is unknown.
     * The longer the current key is used to encrypt data, the more at risk the data is.
     */
    public long getKeyAge();

    /**
     * Rolls (re-encrypts if needed) the key used by the Services to encrypt the persisted
     * data. It is advised to roll the key at a regular interval.
     *
     * The key roll runs in the background, serialized against access to the persisted
     * identity provider and authentication; the callback is called once it is complete.
     *
     * @param context
     * @param callback
     */
    public void rollKey(@NonNull Context context, @NonNull RollKeyCallback callback);

    /**
     * ServiceContextImpl calls onComplete from AsyncTask.onPostExecute, so it runs on the main
     * thread.
     */
    public static interface RollKeyCallback {
        /**
         * Called When Key Roll is complete
         *
         * @param context
         */
        public void onComplete(Context context);
    }

    /**
     * Serializes an AuthenticatorReport to Json, e.g. to preserve it across device restart.
     *
     * @param authenticatorReport
     */
    public String toJson(AuthenticatorReport authenticatorReport);

    /**
     * Deserializes an AuthenticatorReport from Json.
     *
     * @param strAuthenticatorReport
     */
    public AuthenticatorReport fromJsonAuthenticatorReport(String strAuthenticatorReport);

    /**
     * Serializes an UnAuthenticatorReport to Json, e.g. to preserve it across device restart.
     *
     * @param unAuthenticatorReport
     */
    public String toJson(UnAuthenticatorReport unAuthenticatorReport);

    /**
     * Deserializes an UnAuthenticatorReport from Json.
     *
     * @param strUnAuthenticatorReport
     */
    public UnAuthenticatorReport fromJsonUnAuthenticatorReport(String strUnAuthenticatorReport);

    /**
     * Returns an AuthenticatorBuilder for the purpose of initiating an Authentication.
     * @param context
     * @param onCompleteClientCallback
     */
    public @NonNull AuthenticatorBuilder getAuthenticatorBuilder(@NonNull Context context, @NonNull AuthenticatorClientCallback onCompleteClientCallback);

    /**
     * Trigger Authentication when an Interactive gesture is received (e.g. Click on "Sign-In" button)
     *
     * @param authenticator
     * @throws AuthenticatorException if an Authentication is currently taking place or the authenticator has already been used.
     */
    public void authenticate(Authenticator authenticator) throws AuthenticatorException;

    /**
     * Returns an UnAuthenticatorBuilder for the purpose of initiating an UnAuthentication.
     * @param context
     * @param onCompleteClientCallback
     */
    public @NonNull UnAuthenticatorBuilder getUnAuthenticatorBuilder(@NonNull Context context, @NonNull UnAuthenticatorClientCallback onCompleteClientCallback);

    /**
     * Trigger UnAuthentication in an Interactive gesture is received (e.g. Click on "Sign-Out" button)
     *
     * @param unAuthenticator
     * @throws AuthenticatorException if an Authentication or Unauthentication is currently taking place.
     */
    public void unauthenticate(@NonNull UnAuthenticator unAuthenticator) throws AuthenticatorException;

    /**
     * Returns an IdentityProviderBuilder for the purpose of creating a new IdentityProvider object
     * Use putIdentityProvider to persist this identityProvider.
     */
    public @NonNull IdentityProviderBuilder getIdentityProviderBuilder(@NonNull String strHost, @NonNull String clientId, @NonNull String clientSecret, @NonNull String strRedirectURI);

    /**
     * Returns an IdentityProviderBuilder for the purpose of deserializing an IdentityProvider from Json.
     */
    public @NonNull IdentityProviderBuilder getIdentityProviderBuilder(@NonNull String strIdentityProviderJson);

    /**
     * Returns an IdentityProviderBuilder initialized from an existing IdentityProvider.
     */
    public @NonNull IdentityProviderBuilder getIdentityProviderBuilder(@NonNull IdentityProvider identityProvider);

    /**
     * Returns null if no IdenityProvider has been persisted.
     */
    public @Nullable
    IdentityProvider getIdentityProvider();

    /**
     * Persists IdentityProvider.
     *
     * @param context
     * @param identityProvider
     */
    public @Nullable
    IdentityProvider putIdentityProvider(@NonNull Context context, @NonNull IdentityProvider identityProvider);

    /**
     * Removes the persisted IdentityProvider along with its authentication.
     *
     * @param context
     * @return null if no IdentityProvider was persisted.
     */
    public @Nullable
    IdentityProvider deleteIdentityProvider(@NonNull Context context);

    /**
     * Will remove and return the authentication for the singleton identityProvider defined in the IdentityProviderCache.
     * @param context
     */
    public @Nullable AuthState deleteAuthentication(@NonNull final Context context);

    /**
     * Return the latest successful authentication for the singleton identityProvider defined in the IdentityProviderCache.
     */
    public @Nullable
    AuthState getAuthentication();

    /**
     * Retrieve the refresh token currently active in the SSO Service Context.
     *   - null if there is no authentication stored in the SSO Service Context.
     *
     * @param context
     */
    public String getRefreshToken(@NonNull Context context);

    /**
     * @param context
     * @return the last Successful accessToken associated with the identityProvider stored in the SSO Service Context.
     */
    public @Nullable
    String getAccessToken(@NonNull Context context);

    /**
     * Returns ACCESS_TOKEN_EXPIRATION_NO_AUTHENTICATION if there is no AuthState.
     * Returns ACCESS_TOKEN_EXPIRATION_NOT_FOUND if the AuthState exists but does not have an access token yet.
     *
     * @param context
     * @return the time remaining (in milliseconds) until the Access Token associated with the last
     *         Successful authentication for the singleton identityProvider defined in the
     *         IdentityProviderCache expires.
     */
    public long getTimeToAccessTokenExpiration(@NonNull Context context);

    /**
     * Executes the given task with an Access Token that does not expire within minimumExpirationInterval.
     * If the stored Access Token expires sooner, a token refresh request is made first using the
     * stored refresh token, and the task is executed from the token response callback.
     *
     * @param context
     * @param asyncTask the task to execute once a fresh token is available
     * @param minimumExpirationInterval
     * @throws AuthenticatorException if a parameter is missing, no IdentityProvider is persisted,
     *         or there is no authentication / refresh token to obtain a fresh Access Token from.
     */
    public void invokeWithFreshToken(@NonNull Context context, @NonNull InvokeTask asyncTask, long minimumExpirationInterval) throws AuthenticatorException;
}
