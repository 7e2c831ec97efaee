/*
 * Holds one IdentityProvider in memory, loaded from persistent storage at construction, and keeps
 * memory and storage in step. put saves a non-null provider to both and returns the previous one;
 * a null provider is handed to remove, which clears both and returns what was held.
 */
package com.norberen.android.mobile.sdk.library;

import android.content.Context;

class IdentityProviderCache
{
    private static final String TAG = IdentityProviderCache.class.getSimpleName();
    private IdentityProvider identityProvider;

    IdentityProviderCache(Context c)
    {
        identityProvider = PersistenceUtil.getPersistedIdentityProvider(c);
    }

    IdentityProvider get()
    {
        return identityProvider;
    }

    IdentityProvider put(Context ctx, IdentityProvider newIdentityProvider)
    {
        IdentityProvider existing = identityProvider;
        if (null == newIdentityProvider)
            return remove(ctx);

        identityProvider = newIdentityProvider;
        PersistenceUtil.putPersistedIdentityProvider(ctx, newIdentityProvider);
        return existing;
    }

    IdentityProvider remove(Context c)
    {
        IdentityProvider toRemove = get();
        // With nothing held, storage is not touched and null is returned.
        if (null != toRemove)
        {
            identityProvider = null;
            PersistenceUtil.deletePersistedIdentityProvider(c);
        }
        return toRemove;
    }
}
