/*
 * Runs one logout on its own thread. It records the disallow settings, starts token revocation
 * when a refresh token exists, deletes the stored authentication and opens the provider's logout
 * page in a Custom Tab. The revocation task and the Custom Tabs callback both report into one
 * UnAuthenticateCompleteCallback, which run polls every 100 ms until both halves are done or the
 * un-authenticator times out. The profile finishes through unAuthenticationComplete or, when
 * retired, through retire; whichever first takes the client callback notifies the client.
 */
package com.norberen.android.mobile.sdk.library;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.customtabs.CustomTabsIntent;
import android.util.Log;

import com.norberen.android.mobile.sdk.library.util.DateTimeUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.browser.ExactBrowserMatcher;
import net.openid.appauth.connectivity.ConnectionBuilder;

class UnAuthenticationProfile extends Thread implements Runnable, Retireable {

    private static final String TAG = "UnAuthenticationProfile";
    private Context context;
    private UnAuthenticatorImpl unAuthenticator;
    /**
     * Only set when a browser logout is launched; unAuthenticationComplete disposes it when not
     * null.
     */
    private AuthorizationService authService;

    /**
     * Thresholds passed to RetireableCache.shouldRetire, in the order stopped-not-completed,
     * started-not-stopped, created-not-started.
     */
    private static final long RETIREMENT_STOPPED_NOT_COMPLETED_DURATION = 10 * DateTimeUtil.MINUTE_IN_MILLIS; // 10 minutes, in Milliseconds
    private static final long RETIREMENT_STARTED_NOT_STOPPED_DURATION = 20 * DateTimeUtil.MINUTE_IN_MILLIS; // 20 minutes, in Milliseconds
    private static final long RETIREMENT_CREATED_NOT_STARTED_DURATION = 3 * DateTimeUtil.MINUTE_IN_MILLIS; // 3 minutes, in milliseconds

    // Retireable interface - Start ----
    @Override
    public String getUniqueId() {
        return getUnAuthenticator().getUniqueId();
    }

    @Override
    public Report getReport() {
        return this.unAuthenticator.getUnAuthenticatorReport();
    }
    // Retireable interface - End ----

    public UnAuthenticationProfile(Context context, final UnAuthenticator unAuthenticator) {
        // The profile enters the retireable cache here, at creation, and leaves it in
        // unAuthenticationComplete.
        this.context = context;
        this.unAuthenticator = (UnAuthenticatorImpl) unAuthenticator;
        ((ServiceContextImpl) ServiceContextFactory.getInstance()).getRetireableCache().put(this);
    }

    UnAuthenticatorImpl getUnAuthenticator() {
        return this.unAuthenticator;
    }

    @Override
    public void run() {
        final UnAuthenticatorReportImpl unAuthenticatorReport = unAuthenticator.getUnAuthenticatorReport();
        // Copied into the report first, so the report shows which halves were skipped by request.
        unAuthenticatorReport.setBrowserBasedLogoutDisallowed(unAuthenticator.getDisallowBrowserBasedLogout());
        unAuthenticatorReport.setTokenRevocationDisallowed(unAuthenticator.getDisallowTokenRevocation());

        IdentityProvider identityProvider = ServiceContextFactory.getInstance().getIdentityProvider();

        // A missing provider is recorded but does not stop the run. The null checks below then
        // skip revocation and browser logout, while the stored authentication is still deleted.
        if (null == identityProvider) {
            addException(unAuthenticatorReport, AuthenticatorException.IDENTITY_PROVIDER_NOT_RESOLVABLE);
        }

        unAuthenticatorReport.setIdentityProvider(identityProvider);
        // One instance is shared by both halves, so isComplete reflects revocation and browser
        // logout together.
        UnAuthenticateCompleteCallback completeCallback = new UnAuthenticateCompleteCallback(context, this);

        // Read before deleteAuthentication below, so the revocation task gets the tokens held at
        // that point.
        String refreshToken = ServiceContextFactory.getInstance().getRefreshToken(context);
        String accessToken = ServiceContextFactory.getInstance().getAccessToken(context);

        if (null != refreshToken && !unAuthenticator.getDisallowTokenRevocation()) {
            // All three revocation settings must be present; if any is null, the case is reported
            // as missing configuration instead of being attempted.
            if (null != identityProvider && null != identityProvider.getTokenRevocationEndPoint() && null != identityProvider.getTokenRevocationMethod() && null != identityProvider.getTokenRevocationParameterFormatString()) {
                unAuthenticatorReport.setTokenRevocationInitiated(true);
                new UnAuthenticateRevokeTask(accessToken, refreshToken, identityProvider, completeCallback).execute();
            } else {
                // Token revocation is not configured for the identity provider.
                unAuthenticatorReport.addTokenRevocationException(AuthenticatorException.TOKEN_REVOCATION_CONFIGURATION_MISSING);
            }
        }

        // Covers disallowed revocation, no refresh token, no provider and missing configuration.
        // Marking it complete with the not-attempted status keeps the wait loop from waiting on
        // it.
        if (!unAuthenticatorReport.tokenRevocationInitiated()) {
            completeCallback.onTokenRevocationComplete(); // No revocation was started, so mark it as complete.
        }

        ServiceContextFactory.getInstance().deleteAuthentication(context);

        if (!unAuthenticator.getDisallowBrowserBasedLogout()) {
            // Without a provider there is no endpoint, which is then reported as missing
            // configuration.
            Uri logoutEndPoint = null != identityProvider ? identityProvider.getLogoutEndPoint() : null;

            if (null == logoutEndPoint) {
                // Browser based logout is not configured for the identity provider.
                unAuthenticatorReport.addBrowserBasedLogoutException(AuthenticatorException.BROWSER_BASED_LOGOUT_CONFIGURATION_MISSING);
            } else {
                unAuthenticatorReport.setBrowserBasedLogoutInitiated(true);

                AppAuthConfiguration.Builder appAuthBuilder = new AppAuthConfiguration.Builder();

                // A browser descriptor limits the Custom Tab to that exact browser; otherwise the
                // library's default matching applies.
                if (unAuthenticator.getBrowserDescriptor() != null) {
                    appAuthBuilder.setBrowserMatcher(new ExactBrowserMatcher(unAuthenticator.getBrowserDescriptor()));
                }

                appAuthBuilder.setConnectionBuilder(new ConnectionBuilder() {
                    // An authentication config object (AppAuthConfiguration) is needed to create a AuthorizationService object, to supply an alternate ConnectionBuilder object, which supplies an alternate HttpUrlConnection object.

                    @Override
                    @NonNull
                    public HttpURLConnection openConnection(@NonNull Uri uri) throws IOException {
                        URL url = new URL(uri.toString());
                        return (HttpsURLConnection) url.openConnection();
                    }
                });
                // Kept in the field so it can be disposed after the logout ends.
                authService = new AuthorizationService(context, appAuthBuilder.build());

                // The session carries UnAuthenticateCustomTabsCallback, so navigation events from
                // this tab can mark the browser half complete.
                CustomTabsIntent.Builder customTabsIntentBuilder = new CustomTabsIntent.Builder(authService.getCustomTabManager().createSession(new UnAuthenticateCustomTabsCallback(context, this, completeCallback)));
                final CustomTabsIntent customTabsIntent = customTabsIntentBuilder.build();

                customTabsIntent.launchUrl(context, logoutEndPoint);
            }
        }

        // When no browser logout was launched, the browser half is marked done now, so only
        // revocation is awaited.
        if (!unAuthenticatorReport.browserBasedLogoutInitiated()) {
            completeCallback.onBrowserLogoutComplete();
        }

        // Polls every 100 ms; with the default 60,000 ms timeout that is about 600 checks once the
        // report has started, since isTimedOut returns false before that.
        while (!completeCallback.isComplete() && !unAuthenticator.isTimedOut()) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                // Ignored; the loop keeps checking for completion and timeout.
            }
        }

        // Timeout is reported only when a half is still open, so a logout finishing just as time
        // runs out is not marked as timed out.
        if (!completeCallback.isComplete() && unAuthenticator.isTimedOut()) {
            unAuthenticatorReport.setLogoutTimedOut(true);
        }

        unAuthenticationComplete();
    }

    private void addException(UnAuthenticatorReportImpl report, AuthenticatorException e) {
        // Only exceptions flagged as authenticator exceptions are added to the report; others are
        // dropped.
        if (e.isAuthenticatorException()) {
            report.addAuthenticatorException(e);
        }
    }

    void unAuthenticationComplete() {
        // Stop time is set first, so the duration logged at the end covers the whole run.
        unAuthenticator.getUnAuthenticatorReport().setStopTime();

        ((ServiceContextImpl) ServiceContextFactory.getInstance()).getRetireableCache().remove(unAuthenticator.getUniqueId());

        // Records whatever authentication the service context still returns after deletion, so the
        // report shows whether tokens remain.
        AuthState authState = ServiceContextFactory.getInstance().getAuthentication();
        if (null != authState) {
            unAuthenticator.getUnAuthenticatorReport().setAccessToken(authState.getAccessToken());
            unAuthenticator.getUnAuthenticatorReport().setRefreshToken(authState.getRefreshToken());
        }

        if (null != authService) {
            authService.dispose();
        }

        // removeCallBack returns the callback only once, so the client is not notified twice if
        // retire also runs.
        UnAuthenticatorClientCallback callback = unAuthenticator.removeCallBack();
        if (null != callback) {
            callback.onUnAuthenticationComplete(unAuthenticator.getUnAuthenticatorReport());
        }

        Log.v(TAG, ".unAuthenticationComplete(): Id: " + unAuthenticator.getUniqueId() + ", Duration: " + unAuthenticator.getUnAuthenticatorReport().getDuration());
    }

    @Override
    public boolean shouldRetire() {
        return RetireableCache.shouldRetire(this,
                RETIREMENT_STOPPED_NOT_COMPLETED_DURATION, RETIREMENT_STARTED_NOT_STOPPED_DURATION, RETIREMENT_CREATED_NOT_STARTED_DURATION);
    }

    @Override
    public void retire() {
        // Unlike unAuthenticationComplete, this path leaves the cache entry and authService alone.
        // It only stops the report and notifies the client if no one has done so yet.
        unAuthenticator.getUnAuthenticatorReport().setStopTime();

        UnAuthenticatorClientCallback callback = unAuthenticator.removeCallBack();
        if (null != callback) {
            callback.onUnAuthenticationComplete(unAuthenticator.getUnAuthenticatorReport());
        }

        Log.v(TAG, ".retire(): Id: " + unAuthenticator.getUniqueId() + ", Duration: " + unAuthenticator.getUnAuthenticatorReport().getDuration());
    }
}
