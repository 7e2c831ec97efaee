/*
 * Keeps one AuthState in memory, mirrored to persistent storage through PersistenceUtil and loaded
 * once at construction; put and remove update both copies and return the value they replaced.
 */
package com.norberen.android.mobile.sdk.library;

import android.content.Context;

import net.openid.appauth.AuthState;

/**
 * <P>
 * A class that retains
 * the AuthState between the account authentications and clientline
 * requests.
 * </P>
 */
class AuthenticationCache
{
    private static final String TAG = "AuthenticationCache";
    private AuthState authState;

    AuthenticationCache(Context context)
    {
        authState = PersistenceUtil.getPersistedAuthState( context );
    }

    AuthState get()
    {
        return authState;
    }

    AuthState put(Context context, AuthState authState)
    {
        AuthState previousAuthState = this.authState;

        // Putting null counts as a remove, which also deletes the persisted copy.
        if ( null == authState )
            return remove(context);

        this.authState = authState;
        PersistenceUtil.putPersistedAuthState( context, authState );

        return previousAuthState;
    }

    AuthState remove(Context context)
    {
        AuthState authState = get();

        // Storage is cleared only when an in-memory state exists.
        if (null != authState)
        {
            this.authState = null;
            PersistenceUtil.deletePersistedAuthState(context);
        }

        return authState;
    }

}
