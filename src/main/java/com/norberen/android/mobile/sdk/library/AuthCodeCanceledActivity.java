/*
 * Handles the browser flow's cancel callback by finding the pending AuthenticationProfile in the
 * shared RetireableCache, using the unique id from saved state or the launching intent. It records
 * a user-canceled error on the profile's report and completes the profile, so the client callback
 * fires. The activity shows no UI and finishes on every path that does not throw.
 */
package com.norberen.android.mobile.sdk.library;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import net.openid.appauth.AuthorizationException;

/**
 * Activity is started when the user cancels the Authorization process.
 */
public class AuthCodeCanceledActivity extends AppCompatActivity
{
    private final static String TAG = "AuthCodeC8Activity";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AuthenticationProfile authenticationProfile = null;
        final Intent intent = getIntent();
        // The cast assumes the factory's instance is a ServiceContextImpl; any other
        // implementation throws ClassCastException here.
        final RetireableCache retireableCache = ((ServiceContextImpl)ServiceContextFactory.getInstance()).getRetireableCache();

        //  If there is saved state and it points to an AuthenticatorImpl, use it.
        if ( ( null != savedInstanceState ) && ( savedInstanceState.containsKey( AuthenticationProfile.KEY_AUTHENTICATOR_UNIQUEID ) ) )
            authenticationProfile = (AuthenticationProfile)retireableCache.get( savedInstanceState.getString( AuthenticationProfile.KEY_AUTHENTICATOR_UNIQUEID ) );

        // The intent's id is read only when saved state gave no profile, and an intent without the
        // id throws.
        if (null == authenticationProfile)
        {
            if ( !intent.hasExtra( AuthenticationProfile.KEY_AUTHENTICATOR_UNIQUEID) )
                throw new IllegalArgumentException( "The AuthenticatorImpl unique id is missing in the Auth Code Canceled intent." );

            authenticationProfile = (AuthenticationProfile)retireableCache.get((String)intent.getExtras().get( AuthenticationProfile.KEY_AUTHENTICATOR_UNIQUEID ));
        }

        // A profile retired while the user was away has already reported to its client.
        if (null == authenticationProfile)
        {
            finish();
            return;
        }

        Log.d( TAG, ".onCreate(): The user canceled the authentication process. Telling Parent Activity to FINISH!");

        // The error must be added before authenticationComplete(), because that call hands the
        // report to the client and removes the profile from the cache.
        authenticationProfile.getAuthenticator().getAuthenticatorReport().addRefreshTokenRefreshException( AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW );
        authenticationProfile.authenticationComplete();
        finish();
    }
}
