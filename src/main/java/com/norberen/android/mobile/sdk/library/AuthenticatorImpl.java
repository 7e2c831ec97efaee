package com.norberen.android.mobile.sdk.library;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.norberen.android.mobile.sdk.library.util.DateTimeUtil;

import java.util.UUID;

import net.openid.appauth.AuthState;
import net.openid.appauth.browser.BrowserDescriptor;

/**
 * Implementation of the authenticator.
 *
 */
class AuthenticatorImpl implements Authenticator, Retireable
{   private static final String TAG = "AuthenticatorImpl";

    private static final String EXTRA_AUTH_SERVICE_DISCOVERY = "authServiceDiscovery";
    static final String KEY_AUTH_STATE = "authState";
    static final String KEY_IDENTITY_PROVIDER = "identityProvider";
    static final String KEY_AUTHENTICATOR_UNIQUEID = "authenticatorUniqueId";

    private Context context;
    private BrowserDescriptor browserDescriptor;
    /**
     * There is no default here because the builder always sets it: to -1 when the client never
     * chose a lead time, otherwise to zero or more milliseconds.
     */
    private long lAccessTokenRefreshBeforeExpirationBy;

    private boolean bForceIdentityProviderRefresh = false;
    private boolean bForceAccessTokenRefresh = false;
    private boolean bForceRefreshTokenRefresh = false;

    private boolean bDisallowIdentityProviderRefresh = false;
    private boolean bDisallowAccessTokenRefresh = false;
    private boolean bDisallowRefreshTokenRefresh = false;

    /**
     * The id is random per instance and fixed for its lifetime. It identifies this authenticator
     * in the retire log.
     */
    private String uniqueId = UUID.randomUUID().toString();

    /**
     * Field initialisers run before the constructor body, so the report is built with this before
     * context and callback are assigned. Its constructor must therefore not read them.
     * setCreationTime in the constructor then stamps the report once it exists.
     */
    private AuthenticatorReportImpl  authenticatorReport = new AuthenticatorReportImpl ( this );

    private AuthenticatorClientCallback onCompleteClientCallback;

    private AuthState authState;

    /**
     * Construct.
     *
     * @param context                 The context.
     * @param onCompleteClientCallback The client callback.
     */
    AuthenticatorImpl(@NonNull Context context, @NonNull AuthenticatorClientCallback onCompleteClientCallback )
    {   authenticatorReport.setCreationTime();

        this.context = context;
        // The callback is held until removeCallBack clears it. A null here means this
        // authenticator has already handed its callback out.
        this.onCompleteClientCallback = onCompleteClientCallback;

    }

    /**
     * Get the context.
     * @return The context provided during construction.
     */
    Context getContext()
    {   return context;
    }

    /**
     * Set the browser descriptor.
     *
     * @param browserDescriptor descriptor of customs tabs compatible browser
     */
    void setBrowserDescriptor ( @Nullable BrowserDescriptor browserDescriptor )
    {   this.browserDescriptor = browserDescriptor;
    }

    /**
     * Get the browser descriptor.
     *
     * @return descriptor of customs tabs compatible browser
     */
    @Nullable BrowserDescriptor getBrowserDescriptor()
    {   return browserDescriptor;
    }

    /**
     * Set the access token refresh value.
     *
     * @param lAccessTokenRefreshBeforeExpirationBy In milliseconds the time before token expiration to initiate a refresh.
     */
    void setAccessTokenRefreshBeforeExpirationBy( long lAccessTokenRefreshBeforeExpirationBy )
    {   this.lAccessTokenRefreshBeforeExpirationBy = lAccessTokenRefreshBeforeExpirationBy;
    }

    /**
     * Set the force identity provider refresh flag.
     *
     * @param bForceIdentityProviderRefresh True to force an identity provider configuration refresh, false to not force.
     */
    void setForceIdentityProviderRefresh ( boolean bForceIdentityProviderRefresh )
    {   this.bForceIdentityProviderRefresh = bForceIdentityProviderRefresh;
    }

    /**
     * Get the the force identity provider refresh flag.
     *
     * @return True if client wants to force a identity provider configuration refresh.
     */
    boolean isForceIdentityProviderRefresh()
    {   return bForceIdentityProviderRefresh;
    }

    /**
     * Set the force access token refresh flag.
     *
     * @param bForceAccessTokenRefresh True to force an access token refresh, false to not force.
     */
    void setForceAccessTokenRefresh( boolean bForceAccessTokenRefresh )
    {   this.bForceAccessTokenRefresh = bForceAccessTokenRefresh;
    }

    /**
     * Get the force access token refresh flag.
     *
     * @return True if client wants to force a access token refresh.
     */
    boolean isForceAccessTokenRefresh()
    {   return bForceAccessTokenRefresh;
    }

    /**
     * Set the force refresh token flag.
     *
     * @param bForceRefreshTokenRefresh True to force a refresh token refresh, false to not force.
     */
    void setForceRefreshTokenRefresh( boolean bForceRefreshTokenRefresh )
    {   this.bForceRefreshTokenRefresh = bForceRefreshTokenRefresh;
    }

    /**
     * Get the force refresh token refresh flag.
     *
     * @return True if client wants to force a refresh token refresh.
     */
    boolean isForceRefreshTokenRefresh()
    {   return  bForceRefreshTokenRefresh;
    }

    /**
     * Set the disallow identity provider refresh flag.
     *
     * @param bDisallowIdentityProviderRefresh True to disallow an identity provider refresh, false to not disallow.
     */
    void setDisallowIdentityProviderRefresh( boolean bDisallowIdentityProviderRefresh )
    {   this.bDisallowIdentityProviderRefresh = bDisallowIdentityProviderRefresh;
    }

    /**
     * Get the disallow identity provider refresh flag.
     *
     * @return True if client wants to disallow an identity provider refresh.
     */
    boolean isDisallowIdentityProviderRefresh()
    {   return  bDisallowIdentityProviderRefresh;
    }

    /**
     * Set the disallow access token refresh flag.
     *
     * @param bDisallowAccessTokenRefresh True to disallow an access token refresh, false to not disallow.
     */
    void setDisallowAccessTokenRefresh( boolean bDisallowAccessTokenRefresh )
    {   this.bDisallowAccessTokenRefresh = bDisallowAccessTokenRefresh;
    }

    /**
     * Get the disallow access token refresh flag.
     *
     * @return True if client wants to disallow an access token  refresh.
     */
    boolean isDisallowAccessTokenRefresh()
    {   return  bDisallowAccessTokenRefresh;
    }

    /**
     * Set the disallow refresh token flag.
     *
     * @param bDisallowRefreshTokenRefresh True to disallow a refresh token refresh, false to not disallow.
     */
    void setDisallowRefreshTokenRefresh( boolean bDisallowRefreshTokenRefresh )
    {   this.bDisallowRefreshTokenRefresh = bDisallowRefreshTokenRefresh;
    }

    /**
     * Get the disallow refresh token refresh flag.
     *
     * @return True if client wants to disallow a refresh token refresh.
     */
    boolean isDisallowRefreshTokenRefresh()
    {   return  bDisallowRefreshTokenRefresh;
    }

    /**
     * Get the Id.
     *
     * @return The id.
     */
    @Override
    public @NonNull String getUniqueId()
    {   return uniqueId;
    }

    /**
     * Get the access token refresh token before expiration value.
     *
     * @return In milliseconds the time before token expiration to initiate a refresh.
     */
    long getAccessTokenRefreshBeforeExpirationBy()
    {   return lAccessTokenRefreshBeforeExpirationBy;
    }

    /**
     * Get the report.
     *
     * @return The report.
     */
    AuthenticatorReportImpl getAuthenticatorReport()
    {   return authenticatorReport;
    }

    /**
     * Set the authorization state.
     *
     * @param authState The authorization state.
     */
    void setAuthState( AuthState authState )
    {   this.authState = authState;
    }

    /**
     * Remove the call back, thereby flagging this authenticator has having completed the authentication operation
     *
     * @return The callback, or null if it's already been removed.
     */
    synchronized AuthenticatorClientCallback removeCallBack()
    {   if ( null != onCompleteClientCallback )
        {   AuthenticatorClientCallback currentCallback = onCompleteClientCallback;
            // Clearing under the lock hands the callback out at most once. Any later or concurrent
            // caller gets null, so the client is notified only once.
            onCompleteClientCallback = null;
            return currentCallback;
        }
        return null;
    }


    /**
     * This returns the same report object the callback receives, not a copy.
     */
    @Override
    public Report getReport()
    {    return  getAuthenticatorReport();
    }

    /**
     * These are millisecond limits, passed to RetireableCache.shouldRetire in this order:
     * stopped-not-completed, started-not-stopped, created-not-started. For example, 10 * 60 * 1000
     * = 600,000 ms; the other two are 1,200,000 and 180,000.
     */
    private static final long RETIREMENT_STOPPED_NOT_COMPLETED_DURATION = (10L * DateTimeUtil.MINUTE_IN_MILLIS); // 10 minutes
    private static final long RETIREMENT_STARTED_NOT_STOPPED_DURATION = (20L * DateTimeUtil.MINUTE_IN_MILLIS);   // 20 minutes
    private static final long RETIREMENT_CREATED_NOT_STARTED_DURATION = (3L * DateTimeUtil.MINUTE_IN_MILLIS);  // 3 minutes

    /**
     * Should this be retired?
     *
     * @return True if yes, false if no
     */
    @Override
    public boolean shouldRetire()
    {   return RetireableCache.shouldRetire( this, RETIREMENT_STOPPED_NOT_COMPLETED_DURATION,
                                            RETIREMENT_STARTED_NOT_STOPPED_DURATION,
                                            RETIREMENT_CREATED_NOT_STARTED_DURATION );

    }

    /**
     * The callback fires only if nobody has taken it yet, and it receives the report in whatever
     * state it has reached. A client already notified is not called again.
     */
    @Override
    public void retire()
    {   AuthenticatorClientCallback callback = removeCallBack();
        if ( null != callback )
        {   callback.onAuthenticationComplete(getAuthenticatorReport());
        }

        // This logs at verbose level whether or not the callback fired.
        Log.v ( TAG, ".retire(): Id: " + getUniqueId() + ", Duration: " + getAuthenticatorReport().getDuration() );

     }
}
