/*
 * Runs one authentication attempt for an AuthenticatorImpl on its own thread and reports the
 * outcome to the client through the authenticator's callback. run() checks the identity provider's
 * endpoints, builds an AppAuth AuthorizationService, and then either fetches the discovery
 * document or builds the configuration from known endpoints, handing the result to
 * RetrieveConfigurationCallbackImpl. makeTokenRequest is the refresh-token path and
 * makeAuthRequest the browser path; the browser returns through AuthCodeResolutionActivity or
 * AuthCodeCanceledActivity, which find this profile in the RetireableCache by the authenticator's
 * unique id. Completion goes through authenticationComplete, or through retire when the cache
 * retires the profile. Both dispose the service, set the stop time and pass the report to the
 * callback taken from the authenticator.
 */
package com.norberen.android.mobile.sdk.library;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.customtabs.CustomTabsIntent;
import android.util.Base64;
import android.util.Log;

import com.norberen.android.mobile.sdk.library.util.DateTimeUtil;
import com.norberen.android.mobile.sdk.library.util.DeviceUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.AuthorizationServiceDiscovery;
import net.openid.appauth.ClientSecretBasic;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.browser.ExactBrowserMatcher;
import net.openid.appauth.connectivity.ConnectionBuilder;

/**
 * <P>
 * A class that retains the aspects
 * of the asynchronous Authentication interaction, including AuthenticatorImpl and
 * AuthorizationService objects.
 * </P>
 */
class AuthenticationProfile extends Thread implements Runnable, Retireable
{
    private static final String TAG = "AuthenticationProfile";
    /**
     * Extra key that carries the discovery document JSON into AuthCodeResolutionActivity's intent
     * when a document is present.
     */
    private static final String EXTRA_AUTH_SERVICE_DISCOVERY = "authServiceDiscovery";

    /**
     * These keys are shared with the two redirect activities, both for intent extras and for their
     * saved instance state.
     */
    static final String KEY_AUTH_STATE = "authState";
    static final String KEY_IDENTITY_PROVIDER = "identityProvider";
    static final String KEY_AUTHENTICATOR_UNIQUEID = "authenticatorUniqueId";

    private Context context;
    private AuthenticatorImpl authenticator;

    /**
     * Created in run(), then disposed and cleared by authenticationComplete or retire. The
     * redirect activity reuses it for the code exchange through getAuthorizationService, so it
     * must stay live until the profile completes.
     */
    private AuthorizationService authService;

    /**
     * The three retirement limits (10, 20 and 3 minutes) are passed in this order to
     * RetireableCache.shouldRetire, which makes the retirement decision.
     */
    private static final long  RETIREMENT_STOPPED_NOT_COMPLETED_DURATION = 10 * DateTimeUtil.MINUTE_IN_MILLIS;    // 10 minutes
    private static final long RETIREMENT_STARTED_NOT_STOPPED_DURATION = 20 * DateTimeUtil.MINUTE_IN_MILLIS;     // 20 minutes
    private static final long RETIREMENT_CREATED_NOT_STARTED_DURATION = 3 * DateTimeUtil.MINUTE_IN_MILLIS;      //  3 minutes

    public AuthenticationProfile(Context context, Authenticator authenticator)
    {
        this.context = context;
        this.authenticator = (AuthenticatorImpl)authenticator;
    }

    AuthenticatorImpl getAuthenticator()
    {
        return authenticator;
    }

    AuthorizationService getAuthorizationService()
    {
        return authService;
    }

    @Override
    public void run()
    {
        final AuthenticatorReportImpl report = authenticator.getAuthenticatorReport();

        // A null provider is recorded on the report rather than thrown, so the client still
        // receives a report.
        final IdentityProvider identityProvider = ServiceContextFactory.getInstance().getIdentityProvider();
        if ( null == identityProvider )
            addException(report, AuthenticatorException.IDENTITY_PROVIDER_NOT_RESOLVABLE);

        report.setIdentityProvider( identityProvider );

        // Both flags start true, so a missing provider counts as missing every endpoint. Example:
        // with the authorization endpoint set, the token endpoint null and the discovery endpoint
        // set, required is missing but discovery is present, so no error is recorded and the
        // discovery fetch below is taken. If the disallow flag is also set, the third check
        // records an error instead.
        boolean bMissingRequiredEndPoint = true;
        boolean bMissingDiscoveryEndPoint = true;
        if ( null != identityProvider )
        {
            bMissingRequiredEndPoint = (null == identityProvider.getAuthorizationEndPoint() || null == identityProvider.getTokenEndPoint());
            bMissingDiscoveryEndPoint = (null == identityProvider.getDiscoveryEndPoint());
            // Without both direct endpoints and without a discovery address, no configuration can
            // be built.
            if (bMissingRequiredEndPoint && bMissingDiscoveryEndPoint)
                addException( report, AuthenticatorException.IDENTITY_PROVIDER_REFRESH_REQUIRED_BUT_NO_DISCOVERY_URL );

            // Record the error if the Identity Provider refresh is forced, but there is no Discovery Address.
            if ( authenticator.isForceIdentityProviderRefresh() && bMissingDiscoveryEndPoint )
                addException( report, AuthenticatorException.IDENTITY_PROVIDER_REFRESH_FORCED_BUT_NO_DISCOVERY_URL );

            // Record the error if Identity Provider refresh is disallowed, but it is required
            if ( (bMissingRequiredEndPoint) && (authenticator.isDisallowIdentityProviderRefresh()) )
                addException( report, AuthenticatorException.IDENTITY_PROVIDER_REFRESH_REQUIRED_BUT_CLIENT_DISALLOWED );
        }

        // Any recorded exception ends the attempt here, before the service is built, and reports
        // at once through authenticationComplete.
        if ( report.existsAnyExceptions() )
        {
            authenticationComplete();
            return;
        }

        // Built only for the verbose log below.
        StringBuilder sb = new StringBuilder();
        sb.append( "Id: " ).append( authenticator.getUniqueId() ).append( "\n");
        sb.append( "Identity Provider Host Name: " ).append( identityProvider.getHost()).append( "\n");
        sb.append( "Identity Provider Client Identifier: " ).append( identityProvider.getClientId() ).append( "\n");
        if ( null != authenticator.getBrowserDescriptor() )
            sb.append( "Browser: " ).append( authenticator.getBrowserDescriptor().packageName ).
                           append( ", CustomTab: " ).append( authenticator.getBrowserDescriptor().useCustomTab ).append( "\n");
        sb.append( "Flags: " );
        sb.append( "FORCE_CONFIGURATION_DISCOVERY: " ). append( authenticator.isForceIdentityProviderRefresh() ).append( "\n");
        sb.append( "FORCE_ACCESSTOKEN_REFRESH: " ). append( authenticator.isForceAccessTokenRefresh() ).append( "\n");
        sb.append( "FORCE_REFRESHTOKEN_REFRESH: " ). append( authenticator.isForceRefreshTokenRefresh() ).append( "\n");

        sb.append( "DISALLOW_ACCESSTOKEN_REFRESH: " ). append( authenticator.isDisallowAccessTokenRefresh() ).append( "\n");
        sb.append( "DISALLOW_REFRESHTOKEN_REFRESH: " ). append( authenticator.isDisallowRefreshTokenRefresh() ).append( "\n");
        sb.append( "Starting authentication." );

        Log.v( TAG, sb.toString());

        AppAuthConfiguration.Builder builder = new AppAuthConfiguration.Builder();

        if (authenticator.getBrowserDescriptor() != null)
            builder.setBrowserMatcher(new ExactBrowserMatcher( authenticator.getBrowserDescriptor()));

        // Ensure that AppAuth exchanges are made over HTTPS connections
        builder.setConnectionBuilder(new ConnectionBuilder() {
            @NonNull
            @Override
            public HttpURLConnection openConnection(@NonNull Uri uri) throws IOException
            {
                URL url = new URL(uri.toString());
                return (HttpsURLConnection)url.openConnection();
            }
        });

        final AppAuthConfiguration appAuthConfig = builder.build();
        // Kept in a field because the token request, the authorization request and the redirect
        // activity all reuse it.
        authService = new AuthorizationService(context, appAuthConfig );

        final AuthorizationServiceConfiguration.RetrieveConfigurationCallback retrieveCallback
                        = new RetrieveConfigurationCallbackImpl( context, this, identityProvider );

        // Discovery is fetched when a direct endpoint is missing or a refresh is forced. The
        // checks above record an error for each case where this branch would need an absent
        // discovery address.
        if ( ( bMissingRequiredEndPoint ) || (authenticator.isForceIdentityProviderRefresh() ) )
        {
            report.setIdentityProviderConfigurationRefreshInitiated( true );
            AuthorizationServiceConfiguration.fetchFromUrl( identityProvider.getDiscoveryEndPoint(), retrieveCallback );
        }
        else
        {
            final AuthorizationServiceConfiguration serviceConfig = new AuthorizationServiceConfiguration(
                    identityProvider.getAuthorizationEndPoint(),                    // auth endpoint
                    identityProvider.getTokenEndPoint(),                            // token endpoint
                    identityProvider.getRegistrationEndPoint()                      // registration endpoint
            );

            // With both direct endpoints present, the callback is called synchronously with a
            // locally built configuration and no error, so one callback path handles both cases.
            retrieveCallback.onFetchConfigurationCompleted( serviceConfig, null );
        }
    }

    void makeTokenRequest( @NonNull IdentityProvider identityProvider,
                                  @NonNull AuthorizationServiceConfiguration serviceConfig,
                                  @NonNull AuthState authState)
    {
        final AuthenticatorReportImpl report = authenticator.getAuthenticatorReport();
        // Marked as initiated before the disallow check, so a refused refresh still shows as
        // attempted in the report.
        report.setAccessTokenRefreshInitiated( true );

        if ( authenticator.isDisallowAccessTokenRefresh() )
        {
            Log.e( TAG, ".makeTokenRequest(): Id: " + authenticator.getUniqueId() +
                ". Caller explicitly disallowed Access Token refresh, but Access Token refresh is required to continue." );
            // The refusal is written into authState and both the library's and AppAuth's error
            // codes go on the report; completion then passes no AuthState, so the authenticator's
            // state is not replaced.
            authState.update( (AuthorizationResponse)null, AuthorizationException.AuthorizationRequestErrors.UNAUTHORIZED_CLIENT );
            report.addAccessTokenRefreshException( AuthenticatorException.ACCESS_TOKEN_REFRESH_REQUIRED_BUT_CLIENT_DISALLOWED );
            report.addAccessTokenRefreshException( AuthorizationException.AuthorizationRequestErrors.UNAUTHORIZED_CLIENT );

            authenticationComplete();
            return;
        }

        final Map<String, String> mParam = new HashMap<>( 2 );
        mParam.put( "revocation_id", DeviceUtil.getDeviceID(context));
        mParam.put( "revocation_display_name", DeviceUtil.getDeviceName(context));

        // The refresh request is built from authState and uses HTTP Basic client authentication;
        // TokenResponseCallbackImpl receives the provider, the configuration and this same
        // authState.
        authService.performTokenRequest(
                authState.createTokenRefreshRequest( mParam ),
                new ClientSecretBasic( identityProvider.getClientSecret() ),
                new TokenResponseCallbackImpl( context, this, identityProvider, serviceConfig, authState ) );
    }

    void makeAuthRequest( @NonNull IdentityProvider identityProvider,
                                 @NonNull AuthorizationServiceConfiguration serviceConfig,
                                 @NonNull AuthState authState)
    {
        final AuthenticatorReportImpl report = authenticator.getAuthenticatorReport();
        // Marked as initiated before the disallow check, so a refused refresh still shows as
        // attempted in the report.
        report.setRefreshTokenRefreshInitiated( true );

        if ( authenticator.isDisallowRefreshTokenRefresh() )
        {
            Log.e( TAG, ".makeAuthRequest(): Id: " + authenticator.getUniqueId() +
                            ". Client explicitly disallowed Refresh Token refresh, but Refresh Token refresh is required to continue." );
            authState.update( (AuthorizationResponse)null, AuthorizationException.AuthorizationRequestErrors.UNAUTHORIZED_CLIENT );
            report.addRefreshTokenRefreshException( AuthenticatorException.REFRESH_TOKEN_REFRESH_REQUIRED_BUT_CLIENT_DISALLOWED );
            report.addRefreshTokenRefreshException( AuthorizationException.AuthorizationRequestErrors.UNAUTHORIZED_CLIENT );

            authenticationComplete();
            return;
        }

        final Map<String, String> mParam = new HashMap<>( 2 );
        mParam.put( "revocation_id", DeviceUtil.getDeviceID(context));
        mParam.put( "revocation_display_name", DeviceUtil.getDeviceName(context));

        final String clientIdEncoded = Base64.encodeToString( identityProvider.getClientId().getBytes(), Base64.NO_WRAP );

        // Asks for an authorization code at the provider's redirect URI with the device parameters
        // added; the code comes back through the completed PendingIntent.
        final AuthorizationRequest authRequest =
                new AuthorizationRequest.Builder( serviceConfig,
                                                  identityProvider.getClientId(), // client id
                                                  ResponseTypeValues.CODE,        // response type
                                                  identityProvider.getRedirectUri())
                                        .setScope( identityProvider.getScope() )  // scope
                                        .setLoginHint( "FIXME: Login Hint" )
                                        .setAdditionalParameters( mParam )
                                        .build();

        Log.d( TAG, ".makeAuthRequest(): Making auth request to " +
                        serviceConfig.authorizationEndpoint);

        final CustomTabsIntent customTabsIntent = authService.createCustomTabsIntentBuilder(null).build();
        // The completed intent carries the authState JSON, the provider JSON, the unique id and
        // any discovery document; the canceled intent carries only the unique id, which is enough
        // for each activity to find this profile.
        final PendingIntent piCompleted = createAuthorizationCompletedIntent( authenticator, identityProvider, authRequest, serviceConfig.discoveryDoc, authState );
        authService.performAuthorizationRequest( authRequest,
                                                 piCompleted,
                                                 createAuthorizationCanceledIntent(authenticator),
                                                 customTabsIntent );
    }

    private PendingIntent createAuthorizationCompletedIntent( @NonNull Authenticator authenticator,
                                                              @NonNull IdentityProvider identityProvider,
                                                              @NonNull AuthorizationRequest request,
                                                              @Nullable AuthorizationServiceDiscovery discoveryDoc,
                                                              @NonNull AuthState authState )
    {
        Intent intent = new Intent( context, AuthCodeResolutionActivity.class );
        intent.putExtra( KEY_AUTH_STATE, authState.jsonSerializeString() );

        if ( discoveryDoc != null )
            intent.putExtra( EXTRA_AUTH_SERVICE_DISCOVERY, discoveryDoc.docJson.toString() );

        intent.putExtra( KEY_IDENTITY_PROVIDER, identityProvider.toJson() );
        intent.putExtra( KEY_AUTHENTICATOR_UNIQUEID, authenticator.getUniqueId());

        // With flags 0, PendingIntent.getActivity returns an existing matching PendingIntent
        // unchanged, including its old extras. Distinct request codes (the request's hash here,
        // the unique id's hash for cancel) keep different attempts from sharing one.
        return PendingIntent.getActivity(context, request.hashCode(), intent, 0);
    }

    private PendingIntent createAuthorizationCanceledIntent( @NonNull Authenticator authenticator )
    {
        Intent intent = new Intent( context, AuthCodeCanceledActivity.class );
        intent.putExtra( KEY_AUTHENTICATOR_UNIQUEID, authenticator.getUniqueId());

        return PendingIntent.getActivity(context, authenticator.getUniqueId().hashCode(), intent, 0);
    }

    private void addException(AuthenticatorReportImpl report, AuthenticatorException e)
    {
        // Routes by the exception's category; an exception that matches none of the four is not
        // recorded.
        if (e.isIdentityProviderRefreshException())
            report.addIdentityProviderConfigurationRefreshException(e);
        else if (e.isAccessTokenRefreshException())
            report.addAccessTokenRefreshException(e);
        else if (e.isRefreshTokenRefreshException())
            report.addRefreshTokenRefreshException(e);
        else if (e.isAuthenticatorException())
            report.addAuthenticatorException(e);
    }

    void authenticationComplete()
    {
        authenticationComplete( null );
    }

    /**
     * Order matters: results are copied into the authenticator and report, the service is
     * disposed, the stop time is set, and the profile is removed from the RetireableCache before
     * the client is called. After that, the redirect activities find no profile and just finish.
     */
    void authenticationComplete( AuthState authState )
    {
        final AuthenticatorReportImpl report = authenticator.getAuthenticatorReport();

        if ( null != authState )
        {
            authenticator.setAuthState( authState );

            // The expiry time is copied only when an access token is also present.
            if ( null != authState.getAccessToken())
            {
                report.setAccessToken( authState.getAccessToken() );

                if (null != authState.getAccessTokenExpirationTime())
                    report.setAccessTokenExpirationTime( authState.getAccessTokenExpirationTime() );
            }
        }

        if ( authService != null )
        {
            authService.dispose();
            authService = null;
        }

        report.setStopTime();

        ((ServiceContextImpl)ServiceContextFactory.getInstance()).getRetireableCache().remove( authenticator.getUniqueId() );

        // Nothing is called when removeCallBack returns null.
        AuthenticatorClientCallback authenticatorClientCallback = authenticator.removeCallBack();

        if ( null != authenticatorClientCallback )
            authenticatorClientCallback.onAuthenticationComplete( report );

        Log.v( TAG, ".authenticationComplete(): Id: " + authenticator.getUniqueId() +
                        ", Duration: " + report.getDuration() );
    }

    @Override
    public Report getReport() { return authenticator.getAuthenticatorReport(); }

    @Override
    public String getUniqueId()
    {
        return authenticator.getUniqueId();
    }

    @Override
    public boolean shouldRetire()
    {
        return RetireableCache.shouldRetire( this,
                                             RETIREMENT_STOPPED_NOT_COMPLETED_DURATION,
                                             RETIREMENT_STARTED_NOT_STOPPED_DURATION,
                                             RETIREMENT_CREATED_NOT_STARTED_DURATION );
    }

    @Override
    public void retire()
    {
        // Mirrors authenticationComplete, but it does not remove the profile from the
        // RetireableCache or copy an AuthState into the report; interrupt() then targets this
        // profile's own thread.
        if ( authService != null )
        {
            authService.dispose();
            authService = null;
        }

        authenticator.getAuthenticatorReport().setStopTime();

        AuthenticatorClientCallback authenticatorClientCallback = authenticator.removeCallBack();

        if ( null != authenticatorClientCallback )
            authenticatorClientCallback.onAuthenticationComplete( authenticator.getAuthenticatorReport() );

        interrupt();     // attempt to interrupt anything that this profile's thread might be hung on.

        Log.v( TAG, ".retire(): Id: " + getUniqueId() + ", Duration: " + authenticator.getAuthenticatorReport().getDuration() );
    }
}
