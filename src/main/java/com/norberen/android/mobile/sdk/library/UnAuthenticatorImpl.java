/*
 * Holds the settings and state of one un-authentication: a random unique id, the client callback,
 * the timeout, the disallow flags, the browser descriptor and the report. UnAuthenticationProfile
 * reads the flags and report while running and polls isTimedOut in its wait loop. It obtains the
 * client callback through removeCallBack, which hands it out at most once.
 */
package com.norberen.android.mobile.sdk.library;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.UUID;

import net.openid.appauth.browser.BrowserDescriptor;

class UnAuthenticatorImpl implements UnAuthenticator {

    private static final String TAG = "UnAuthenticatorImpl";

    /**
     * A new random UUID per instance, used to remove the profile from the retireable cache.
     */
    private String uniqueId = UUID.randomUUID().toString();

    private Context context;
    private UnAuthenticatorClientCallback onCompleteClientCallback;
    private long lTimeoutInMilliseconds;

    private BrowserDescriptor browserDescriptor;
    private boolean bDisallowTokenRevocation;
    private boolean bDisallowBrowserBasedLogout;

    /**
     * Created during field initialisation, before the constructor body runs, so the constructor
     * can stamp its creation time.
     */
    private UnAuthenticatorReportImpl unAuthenticatorReport = new UnAuthenticatorReportImpl(this);

    UnAuthenticatorImpl(@NonNull Context context, @NonNull UnAuthenticatorClientCallback onCompleteClientCallback, long lTimeoutInMilliseconds) {
        unAuthenticatorReport.setCreationTime();
        this.context = context;
        this.onCompleteClientCallback = onCompleteClientCallback;
        this.lTimeoutInMilliseconds = lTimeoutInMilliseconds;
    }

    @NonNull
    @Override
    public String getUniqueId() {
        return uniqueId;
    }

    Context getContext() {
        return this.context;
    }

    boolean getDisallowTokenRevocation() {
        return this.bDisallowTokenRevocation;
    }

    boolean getDisallowBrowserBasedLogout() {
        return this.bDisallowBrowserBasedLogout;
    }

    void setBrowserDescriptor(@Nullable BrowserDescriptor browserDescriptor) {
        this.browserDescriptor = browserDescriptor;
    }

    void setDisallowTokenRevocation(boolean bDisallowTokenRevocation) {
        this.bDisallowTokenRevocation = bDisallowTokenRevocation;
    }

    void setDisallowBrowserBasedLogout(boolean bDisallowBrowserBasedLogout) {
        this.bDisallowBrowserBasedLogout = bDisallowBrowserBasedLogout;
    }

    // Hands out the client callback only once.
    synchronized UnAuthenticatorClientCallback removeCallBack() {
        // Synchronized so two concurrent callers cannot both receive the callback; every later
        // call gets null.
        if (null != onCompleteClientCallback) {
            UnAuthenticatorClientCallback currentCallback = onCompleteClientCallback;
            onCompleteClientCallback = null;
            return currentCallback;
        }
        return null;
    }

    @Nullable
    BrowserDescriptor getBrowserDescriptor() {
        return browserDescriptor;
    }

    UnAuthenticatorReportImpl getUnAuthenticatorReport() {
        return unAuthenticatorReport;
    }

    boolean isTimedOut() {
        // Before the report has a start time this returns false, so no timeout applies. Otherwise,
        // with a start of 10,000, a current time of 71,000 and a timeout of 60,000, the elapsed
        // 61,000 exceeds the timeout and the result is true. Exactly 60,000 elapsed does not time
        // out.
        if (unAuthenticatorReport.isStarted()) {
            return (System.currentTimeMillis() - unAuthenticatorReport.getStartTime() > lTimeoutInMilliseconds);
        }
        return false;
    }
}
