/*
 * Receives the browser redirect after authorization, rebuilds the AuthState and identity provider
 * from JSON extras, and exchanges the authorization code for tokens through the profile's
 * AuthorizationService. The profile is found by unique id in the shared RetireableCache and owns
 * that service. The token callback updates the AuthState, stores it in the service context and
 * completes the profile, which reports to the client. For all three values, saved instance state
 * takes precedence over the intent, and onSaveInstanceState writes them back under the same keys.
 */
package com.norberen.android.mobile.sdk.library;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.norberen.android.mobile.sdk.library.util.DeviceUtil;

import java.util.HashMap;
import java.util.Map;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.ClientSecretBasic;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

/**
 * Activity is started when the calling client's specified custom scheme is called back by the redirect URI.
 */
public class AuthCodeResolutionActivity extends AppCompatActivity
{
    private final static String TAG = "AuthCodeR9Activity";

    /**
     * Looked up, not owned: the profile lives in the RetireableCache and is removed from it when
     * authenticationComplete runs.
     */
    private AuthenticationProfile authenticationProfile;
    /**
     * Holds the state restored or parsed in onCreate; the token callback updates this same object
     * before storing it.
     */
    private AuthState authState;
    private IdentityProvider identityProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        final RetireableCache retireableCache = ((ServiceContextImpl)ServiceContextFactory.getInstance()).getRetireableCache();

        // Saved state is read first so a recreated instance can tell an exchange was already
        // started. A malformed saved AuthState is only logged and leaves authState null, so the
        // intent is then read and the exchange runs as on a first start.
        if (savedInstanceState != null)
        {
            if ( savedInstanceState.containsKey( AuthenticationProfile.KEY_AUTH_STATE ) )
            {
                try
                {
                    authState = AuthState.jsonDeserialize( savedInstanceState.getString( AuthenticationProfile.KEY_AUTH_STATE ) );
                }
                catch (JSONException ex)
                {
                    Log.e( TAG, "Malformed authorization JSON saved", ex);
                }
            }

            if ( savedInstanceState.containsKey( AuthenticationProfile.KEY_IDENTITY_PROVIDER ) )
            {
                final String jsonIdentityProvider = savedInstanceState.getString( AuthenticationProfile.KEY_IDENTITY_PROVIDER );
                // Rebuilt from the JSON that IdentityProvider.toJson() produced, both for the
                // intent extra and for saved state.
                identityProvider = new IdentityProviderImpl( jsonIdentityProvider );
            }

            if ( savedInstanceState.containsKey( AuthenticationProfile.KEY_AUTHENTICATOR_UNIQUEID ) )
                authenticationProfile = (AuthenticationProfile)retireableCache.get( savedInstanceState.getString( AuthenticationProfile.KEY_AUTHENTICATOR_UNIQUEID ) );
        }

        // The intent's id is read only when saved state gave no profile, and an intent without the
        // id throws.
        if (null == authenticationProfile)
        {
            if ( !intent.hasExtra( AuthenticationProfile.KEY_AUTHENTICATOR_UNIQUEID) )
                throw new IllegalArgumentException( "The AuthenticatorImpl unique id is missing in the Auth Code Resolution intent." );

            authenticationProfile = (AuthenticationProfile)retireableCache.get((String)intent.getExtras().get( AuthenticationProfile.KEY_AUTHENTICATOR_UNIQUEID ));
        }

        // A profile retired while the user was away has already reported to its client.
        if (null == authenticationProfile)
        {
            finish();
            return;
        }

        if ( null == identityProvider )
        {
            if ( !intent.hasExtra( AuthenticationProfile.KEY_IDENTITY_PROVIDER ) )
                throw new IllegalArgumentException( "The Identity Provider instance is missing in the Auth Code Resolution intent." );

            final String jsonIdentityProvider = (String)intent.getExtras().get( AuthenticationProfile.KEY_IDENTITY_PROVIDER );
            identityProvider = new IdentityProviderImpl( jsonIdentityProvider );
        }

        final AuthenticatorImpl authenticator = authenticationProfile.getAuthenticator();

        // The authorization result is read from the intent only when authState was not restored. A
        // restored authState skips the code exchange: the exchange that the earlier instance started
        // completes the profile, so this instance only finishes.
        if (null == authState)
        {
            if ( !intent.hasExtra( AuthenticationProfile.KEY_AUTH_STATE ) )
                throw new IllegalArgumentException( "The AuthState instance is missing in " +
                        " the Auth Code Resolution intent.");

            try
            {
                authState = AuthState.jsonDeserialize(intent.getStringExtra( AuthenticationProfile.KEY_AUTH_STATE ) );
            }
            catch (JSONException ex)
            {
                Log.e(TAG,"Malformed AuthState JSON saved", ex);
                // A corrupt AuthState extra is fatal, because unlike a corrupt saved one there is
                // no other source to fall back on.
                throw new IllegalArgumentException("The AuthState instance is missing in the intent.");
            }

            // AppAuth puts either a response or an exception into the redirect intent. update()
            // records whichever is present on authState, so a failed flow still leaves its error
            // in the state passed to authenticationComplete.
            AuthorizationResponse response = AuthorizationResponse.fromIntent(intent);
            AuthorizationException ex = AuthorizationException.fromIntent(intent);
            authState.update(response, ex);

            if (response != null)
            {
                Log.d(TAG,"(): Received AuthorizationResponse.");

                // The exchange authenticates the client with HTTP Basic using the provider's
                // client secret. It adds the device id and display name as extra parameters, the
                // same pair that makeAuthRequest and makeTokenRequest send.
                final ClientAuthentication clientAuthentication = new ClientSecretBasic(identityProvider.getClientSecret());
                final Map<String, String> mParam = new HashMap<>( 2 );
                mParam.put( "revocation_id", DeviceUtil.getDeviceID(getApplicationContext()));
                mParam.put( "revocation_display_name", DeviceUtil.getDeviceName(getApplicationContext()));

                authenticationProfile.getAuthorizationService().performTokenRequest(response.createTokenExchangeRequest( mParam ),
                    clientAuthentication,
                    new AuthorizationService.TokenResponseCallback()
                    {
                        @Override
                        public void onTokenRequestCompleted(@Nullable TokenResponse tokenResponse,
                                                            @Nullable AuthorizationException authException)
                        {
                            receivedTokenResponse( tokenResponse, authException);
                        }
                    });

                // Returning here keeps the activity alive until the asynchronous token callback,
                // which completes the profile and finishes.
                return;
            }
            else
            {
                // With no response, ex carries the failure; it is recorded on the report, and the
                // flow falls through to complete the profile with the updated authState.
                authenticator.getAuthenticatorReport().addRefreshTokenRefreshException( ex );
                Log.i(TAG,"():Authorization failed: " + ex);
            }
        }
        else
        {
            finish();
            return;
        }

        // Reached only when the redirect carried no authorization response.
        Log.d( TAG, ".onCreate(): There was an authentication error. Telling Parent Activity to FINISH!");

        authenticationProfile.authenticationComplete(authState);
        finish();
    }

    /**
     * Saved while the code exchange is pending, so that a recreated instance does not exchange the
     * code again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // These are the keys onCreate checks first, so a recreated instance sees a non-null
        // authState and skips a second exchange.
        outState.putString( AuthenticationProfile.KEY_AUTH_STATE, authState.jsonSerializeString() );
        outState.putString( AuthenticationProfile.KEY_IDENTITY_PROVIDER, identityProvider.toJson() );
        outState.putString( AuthenticationProfile.KEY_AUTHENTICATOR_UNIQUEID, authenticationProfile.getUniqueId() );
    }

    /**
     * Called from the AuthorizationService token callback; either argument may be null, and
     * update() merges whichever is present into authState.
     */
    private void receivedTokenResponse(@Nullable TokenResponse tokenResponse,
                                            @Nullable AuthorizationException authException)
    {
        Log.d(TAG, ".receivedTokenResponse(): Received Token Response: Success: " + ( null != tokenResponse ? "Yes" : "No") );

        if (null != authException)
        {
            authenticationProfile.getAuthenticator().getAuthenticatorReport().addRefreshTokenRefreshException( authException );
            Log.d(TAG, ".receivedTokenResponse(): Received Token Response Exception: " + authException.getMessage() );
        }

        if (null != tokenResponse)
            Log.d(TAG, ".receivedTokenResponse(): Token Response received." );

        // The merged state is stored in the service context before completing.
        // authenticationComplete also sets it on the authenticator and copies the access token and
        // expiry to the report.
        authState.update(tokenResponse, authException);
        ((ServiceContextImpl)ServiceContextFactory.getInstance()).putAuthentication( this, authState);

        Log.d( TAG, ".receivedTokenResponse(): Auth State updated. Authentication Complete!");
        authenticationProfile.authenticationComplete(authState);
        finish();
    }
}
