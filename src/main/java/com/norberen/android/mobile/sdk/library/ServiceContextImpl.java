/*
 * Implements the shared service context. It owns the persisted Settings, the identity-provider and
 * authentication caches, and a RetireableCache holding the one authentication or unauthentication
 * profile allowed to run at a time. onStart must run before anything that touches settings or the
 * caches, since that is where they are lazily created. onStart also calls
 * EncryptionHandler.getKey() and records a key creation time when none is known. authenticate and
 * unauthenticate register a profile and start it, while key rolls and deleteIdentityProvider lock
 * the authentication cache before the identity-provider cache. invokeWithFreshToken runs a task
 * either with the stored access token or after issuing an AppAuth refresh-token request.
 */
package com.norberen.android.mobile.sdk.library;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.norberen.android.mobile.sdk.library.util.DeviceUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.ClientSecretBasic;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.connectivity.ConnectionBuilder;

class ServiceContextImpl implements ServiceContext {
    /**
     * Holds the running profile; a non-zero size makes authenticate and unauthenticate refuse to
     * start another one.
     */
    private RetireableCache retireableCache;
    /**
     * Set in onStart and cleared by onPause and onStop.
     */
    private Context context;
    /**
     * This and the two caches below stay null until onStart. Calling getKeyAge, or any accessor
     * that synchronizes on a cache, before then throws NullPointerException.
     */
    private Settings settings;
    private IdentityProviderCache identityProviderCache;
    private AuthenticationCache authenticationCache;


    static final String ONE_IDP_HOST = "oneidphost";
    static final String ONE_IDP_CLIENTID = "oneidpclientid";

    // Lower bound of the reported time to expiration, kept above the special ACCESS_TOKEN_EXPIRATION_* values.
    private static final long ACCESS_TOKEN_EXPIRATION_MINIMUM_NEGATIVE = Long.MIN_VALUE + 2;
    /**
     * Only the retireable cache is built here; everything else waits for onStart, which supplies a
     * Context.
     */
    ServiceContextImpl() {
        retireableCache = new RetireableCache();
    }

    RetireableCache getRetireableCache() {
        return retireableCache;
    }

    @Override
    public void onStart(Context context) {
        this.context = context;
        // These null checks make repeated onStart calls keep the objects already loaded instead of
        // reading persisted state again.
        if (null == this.settings) {
            this.settings = PersistenceUtil.getPersistedSettings(context);
        }

        if (KEYAGE_UNKNOWN == settings.getKeyAge()) { // No key creation time recorded yet.
            // The key is fetched before the creation time is stamped and persisted, so the
            // recorded key age starts from this call.
            EncryptionHandler.getKey();
            settings.setKeyCreationTime(System.currentTimeMillis());
            PersistenceUtil.putPersistedSettings(context, settings);
        }

        if (null == this.identityProviderCache) {
            this.identityProviderCache = new IdentityProviderCache(context);
        }

        if (null == this.authenticationCache) {
            this.authenticationCache = new AuthenticationCache(context);
        }
    }

    @Override
    public void onResume() {
    }


    @Override
    public void onPause() {
        this.context = null;
    }

    @Override
    public void onStop() {
        this.context = null;
    }

    @Override
    public long getKeyAge() {
        // Settings returns -1, the same value as KEYAGE_UNKNOWN, when no creation time is stored.
        return settings.getKeyAge();
    }

    @Override
    public void rollKey(@NonNull Context context, @NonNull RollKeyCallback callback) {
        // A null argument makes the call return without rolling the key or calling back.
        if ((null == context) || (null == callback)) {
            return;
        }

        // The roll runs on an AsyncTask worker thread, and the callback arrives later on the main
        // thread through onPostExecute.
        new KeyRollerTask(context, callback).execute();
    }

    private class KeyRollerTask extends AsyncTask<Void, Void, Void> {
        private Context context;
        private RollKeyCallback callback;
        KeyRollerTask(Context context, RollKeyCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // The authentication cache is locked before the identity-provider cache, the same
            // order deleteIdentityProvider uses, so the two cannot deadlock against each other.
            // Holding both keeps every cache accessor here waiting while persisted data is
            // re-encrypted.
            synchronized (authenticationCache) {
                synchronized (identityProviderCache) {
                    PersistenceUtil.rollKey(context);
                }
            }

            // The new key's creation time is stamped only after the roll, so getKeyAge restarts
            // near zero once the callback fires.
            settings.setKeyCreationTime(System.currentTimeMillis());
            PersistenceUtil.putPersistedSettings(context, settings);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            callback.onComplete(context);
        }
    }

    @Override
    public String toJson(AuthenticatorReport authenticatorReport) {
        // Only AuthenticatorReportImpl is accepted; any other implementation fails the cast with
        // ClassCastException.
        return ((AuthenticatorReportImpl) authenticatorReport).toJson();
    }

    @Override
    public AuthenticatorReport fromJsonAuthenticatorReport(String authenticatorReport) {
        return new AuthenticatorReportImpl(authenticatorReport);
    }

    @Override
    public String toJson(UnAuthenticatorReport unAuthenticatorReport) {
        return ((UnAuthenticatorReportImpl) unAuthenticatorReport).toJson();
    }

    @Override
    public UnAuthenticatorReport fromJsonUnAuthenticatorReport(String strUnAuthenticatorReport) {
        return new UnAuthenticatorReportImpl(strUnAuthenticatorReport);
    }


    @Override
    public @NonNull AuthenticatorBuilder getAuthenticatorBuilder(@NonNull Context context, AuthenticatorClientCallback onCompleteClientCallback) {
        return new AuthenticatorBuilderImpl(context, onCompleteClientCallback);
    }

    @Override
    public void authenticate(Authenticator authenticator) throws AuthenticatorException {
        // The cast requires an AuthenticatorImpl, and any start time other than NOT_STARTED marks
        // an authenticator that has already been used.
        AuthenticatorImpl authenticatorImpl = (AuthenticatorImpl) authenticator;
        // A start time other than NOT_STARTED means this authenticator was already used.
        if (Report.NOT_STARTED != authenticatorImpl.getReport().getStartTime()) {
            throw AuthenticatorException.CANNOT_REUSE_AUTHENTICATOR;
        }

        AuthenticationProfile profile = null;
        // Locking the cache makes the size check and the put one step, so two concurrent calls
        // cannot both see it empty. size() sweeps first, so a profile past its retire limits no
        // longer blocks a new authentication.
        synchronized(retireableCache) {
            if (0 != retireableCache.size()) {
                throw AuthenticatorException.ACTIVE_AUTHENTICATION;
            }

            // The start time is set only after the busy check passes, so a rejected call leaves
            // the authenticator reusable.
            authenticatorImpl.getAuthenticatorReport().setStartTime();
            profile = new AuthenticationProfile(authenticatorImpl.getContext(), authenticatorImpl);
            retireableCache.put(profile);
        }

        // start() is called after the lock is released.
        profile.start();
    }

    @Override
    public @NonNull UnAuthenticatorBuilder getUnAuthenticatorBuilder(@NonNull Context context, @NonNull UnAuthenticatorClientCallback onCompleteClientCallback) {
        return new UnAuthenticatorBuilderImpl(context, onCompleteClientCallback);
    }


    @Override
    public void unauthenticate(@NonNull UnAuthenticator unAuthenticator) throws AuthenticatorException {

        // Follows the same steps as authenticate against the same retireable cache, so a running
        // authentication blocks an unauthentication and the reverse.
        UnAuthenticatorImpl unAuthenticatorImpl = (UnAuthenticatorImpl) unAuthenticator;

        if (Report.NOT_STARTED != unAuthenticatorImpl.getUnAuthenticatorReport().getStartTime()) {
            throw AuthenticatorException.CANNOT_REUSE_AUTHENTICATOR;
        }

        UnAuthenticationProfile profile = null;
        synchronized (retireableCache) {
            if (0 != retireableCache.size()) {
                throw AuthenticatorException.ACTIVE_AUTHENTICATION;
            }
            unAuthenticatorImpl.getUnAuthenticatorReport().setStartTime();
            profile = new UnAuthenticationProfile(unAuthenticatorImpl.getContext(), unAuthenticatorImpl);
            retireableCache.put(profile);
        }

        profile.start();
    }

    @Override
    public @NonNull IdentityProviderBuilder getIdentityProviderBuilder(@NonNull String strHost, @NonNull String clientId, @NonNull String clientSecret, @NonNull String strRedirectURI) {
        return new IdentityProviderBuilderImpl(strHost, clientId, clientSecret, strRedirectURI);
    }

    @Override
    public @NonNull IdentityProviderBuilder getIdentityProviderBuilder(@NonNull String strIdentityProviderJson) {
        return new IdentityProviderBuilderImpl(strIdentityProviderJson);
    }

    @Override
    public @NonNull IdentityProviderBuilder getIdentityProviderBuilder(@NonNull IdentityProvider identityProvider) {
        return new IdentityProviderBuilderImpl(identityProvider);
    }

    @Override
    public @Nullable IdentityProvider getIdentityProvider() {
        synchronized (identityProviderCache) {
            return identityProviderCache.get();
        }
    }

    @Override
    public IdentityProvider putIdentityProvider(@NonNull final Context context, @NonNull IdentityProvider identityProvider) {
        synchronized (identityProviderCache) {
            return identityProviderCache.put(context, identityProvider);
        }
    }

    @Override
    public @Nullable IdentityProvider deleteIdentityProvider(@NonNull final Context context) {
        // Both caches are locked in the same order as KeyRollerTask: authentication first, then
        // identity provider. The authentication is removed before the provider, and the removed
        // provider is returned.
        synchronized (authenticationCache) {
            synchronized (identityProviderCache) {
                authenticationCache.remove(context);
                return identityProviderCache.remove(context);
            }
        }
    }

    @Override
    public @Nullable AuthState deleteAuthentication(@NonNull final Context context) {
        synchronized (authenticationCache) {
            return authenticationCache.remove(context);
        }
    }

    @Override
    public @Nullable AuthState getAuthentication() {
        synchronized (authenticationCache) {
            return authenticationCache.get();
        }
    }

    void putAuthentication(@NonNull final Context context, @NonNull AuthState authState) {
        synchronized (authenticationCache) {
            authenticationCache.put(context, authState);
        }
    }

    /**
     * Returns null both when nothing is stored and when the stored AuthState has no refresh token;
     * only the cache read happens under the lock.
     */
    @Override
    public String getRefreshToken(@NonNull Context context) {
        AuthState authState = null;
        synchronized (authenticationCache) {
            authState = authenticationCache.get();
        }

        if (null != authState) {
            return authState.getRefreshToken();
        }

        return null;
    }
    
    @Override
    public @Nullable String getAccessToken(@NonNull Context context) {
        AuthState authState = null;
        synchronized (authenticationCache) {
            authState = authenticationCache.get();
        }

        if (null != authState) {
            return authState.getAccessToken();
        }

        return null;
    }

    /**
     * Returns ACCESS_TOKEN_EXPIRATION_NO_AUTHENTICATION when nothing is stored and
     * ACCESS_TOKEN_EXPIRATION_NOT_FOUND when there is no access token. A token with no expiry time
     * gives Long.MAX_VALUE; otherwise the result is expiry minus now, negative once expired.
     * Example: expiry 1000 ms ahead returns 1000, and expiry 500 ms past returns -500.
     */
    @Override
    public long getTimeToAccessTokenExpiration(@NonNull Context context) {
        AuthState authState = null;

        synchronized (authenticationCache) {
            authState = authenticationCache.get();
        }

        if (null != authState) {
            if (null == authState.getAccessToken()) {
                return ServiceContext.ACCESS_TOKEN_EXPIRATION_NOT_FOUND;
            }

            // A token issued without an expiry time never expires, as AppAuth takes it.
            if (null == authState.getAccessTokenExpirationTime()) {
                return Long.MAX_VALUE;
            }

            long lActualDuration = authState.getAccessTokenExpirationTime() - System.currentTimeMillis();
            // Clamping keeps even an extreme past expiry from equaling the two special values
            // Long.MIN_VALUE and Long.MIN_VALUE + 1.
            if (lActualDuration < ACCESS_TOKEN_EXPIRATION_MINIMUM_NEGATIVE) {
                lActualDuration = ACCESS_TOKEN_EXPIRATION_MINIMUM_NEGATIVE;
            }

            return lActualDuration;
        }

        return ServiceContext.ACCESS_TOKEN_EXPIRATION_NO_AUTHENTICATION;
    }

    /**
     * Checks arguments and the persisted provider, then uses the stored token if it stays valid
     * for at least lMinimumExpirationInterval ms; otherwise it requests a refresh. Example: with
     * 30000 ms left and an interval of 60000, the task is not run here but handed to
     * TokenResponseCallbackInvokeImpl along with the refresh request.
     */
    @Override
    public void invokeWithFreshToken(@NonNull final Context context, final InvokeTask invokeTask, long lMinimumExpirationInterval) throws AuthenticatorException {
        if ((null == context) || (null == invokeTask)) {
            throw AuthenticatorException.INVOKE_PARAMETER_MISSING;
        }

        IdentityProvider identityProvider = getIdentityProvider();
        if (null == identityProvider) {
            throw AuthenticatorException.IDENTITY_PROVIDER_NOT_RESOLVABLE;
        }

        long actualExpirationDelta = getTimeToAccessTokenExpiration(context);
        // Having no stored AuthState at all is reported as a missing refresh token.
        if (ServiceContext.ACCESS_TOKEN_EXPIRATION_NO_AUTHENTICATION == actualExpirationDelta) {
            throw AuthenticatorException.REFRESH_TOKEN_MISSING;
        }

        // A stored AuthState without an access token always takes the refresh path, while
        // Long.MAX_VALUE from a token with no expiry always passes.
        if ((ServiceContext.ACCESS_TOKEN_EXPIRATION_NOT_FOUND != actualExpirationDelta) && (actualExpirationDelta >= lMinimumExpirationInterval)) {
            invokeTask.setAccessToken(getAuthentication().getAccessToken());
            invokeTask.setAccessTokenRefreshed(false);
            invokeTask.execute(); // Execute with a valid access token.
            return;
        }

        // Only reached with a stored AuthState, since the no-authentication case has already
        // thrown.
        AuthState authState = getAuthentication();
        if (null == authState.getRefreshToken()) { // Without a refresh token no new access token can be obtained.
            throw AuthenticatorException.REFRESH_TOKEN_MISSING;
        }

        // On Android, all connections to "https://" URIs are secured using HttpsURLConnection.
        AppAuthConfiguration.Builder builder = new AppAuthConfiguration.Builder();
        // The cast to HttpsURLConnection makes a request to a non-https endpoint fail with
        // ClassCastException instead of opening a plain HTTP connection.
        ConnectionBuilder connectionBuilder = new ConnectionBuilder() {
            @NonNull
            @Override
            public HttpURLConnection openConnection(@NonNull Uri uri) throws IOException {
                URL url = new URL(uri.toString());
                return (HttpsURLConnection) url.openConnection();
            }
        };

        builder.setConnectionBuilder(connectionBuilder);
        AuthorizationService authorizationService = new AuthorizationService(context, builder.build());

        // The refresh request carries two extra parameters: this device's id and display name from
        // DeviceUtil.
        Map<String, String> mParam = new HashMap<String, String>(2);
        mParam.put("revocation_id", DeviceUtil.getDeviceID(context));
        mParam.put("revocation_display_name", DeviceUtil.getDeviceName(context));
        TokenRequest tokenRequest = authState.createTokenRefreshRequest(mParam);

        // The client secret is sent with HTTP Basic authentication, and the callback receives the
        // service and AuthState together with the task and context.
        authorizationService.performTokenRequest(tokenRequest, new ClientSecretBasic(identityProvider.getClientSecret()), new TokenResponseCallbackInvokeImpl(context, invokeTask, authorizationService, authState));
    }
}
