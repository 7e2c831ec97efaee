/*
 * Receives Custom Tabs navigation events for the logout page and reflects them in the
 * un-authenticator report. Started, finished, failed and aborted events each set their own report
 * flag. The last three also mark the browser half of the logout complete on the shared
 * UnAuthenticateCompleteCallback, which lets the profile's wait loop end.
 */
package com.norberen.android.mobile.sdk.library;

import android.content.Context;
import android.os.Bundle;
import android.support.customtabs.CustomTabsCallback;

// Records browser navigation events in the UnAuthenticatorReport and signals when the browser based logout has completed.
class UnAuthenticateCustomTabsCallback extends CustomTabsCallback {

    private Context context;
    private UnAuthenticationProfile profile;
    /**
     * Shared with the token revocation task; both halves must report before the logout counts as
     * complete.
     */
    private UnAuthenticateCompleteCallback callback;

    UnAuthenticateCustomTabsCallback(Context context, UnAuthenticationProfile profile, UnAuthenticateCompleteCallback callback) {
        this.context = context;
        this.profile = profile;
        this.callback = callback;
    }

    /**
     * Handle navigation events received from the logout process through a Browser.
     */
    @Override
    public void onNavigationEvent(int navigationEvent, Bundle extras) {
        // Other event codes fall through to default and change nothing.
        switch (navigationEvent) {
            case NAVIGATION_STARTED:
                profile.getUnAuthenticator().getUnAuthenticatorReport().setBrowserBasedLogoutStarted(true);
                break;
            case NAVIGATION_FINISHED:
                profile.getUnAuthenticator().getUnAuthenticatorReport().setBrowserBasedLogoutFinished(true);
                break;
            case NAVIGATION_FAILED:
                profile.getUnAuthenticator().getUnAuthenticatorReport().setBrowserBasedLogoutFailed(true);
                break;
            case NAVIGATION_ABORTED:
                profile.getUnAuthenticator().getUnAuthenticatorReport().setBrowserBasedLogoutAborted(true);
                break;
            default:
                break;
        }

        // Any terminal navigation event ends the browser based logout.
        switch (navigationEvent) {
            case NAVIGATION_FINISHED:
            case NAVIGATION_FAILED:
            case NAVIGATION_ABORTED:
                // May be reached more than once, which is harmless since it only sets a flag.
                this.callback.onBrowserLogoutComplete();
                break;
            default:
                break;
        }
    }
}
