package com.norberen.android.mobile.sdk.library;

import android.support.annotation.NonNull;

/**
 * <P>
 * An opaque token that enables the caller to complete the authentication
 * flow.
 * </P>
 */
public interface Authenticator
{
    /**
     * @return The Id associated with the Authenticator instance.
     */
    @NonNull String getUniqueId();
}
