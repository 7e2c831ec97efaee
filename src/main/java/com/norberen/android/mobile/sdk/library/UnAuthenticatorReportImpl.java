/*
 * Records the outcome of a logout run as a set of flags and exception lists, and turns it into a
 * verdict and to and from JSON. A report is created either for a live un-authenticator, taking its
 * unique id, or rebuilt from a JSON string. Package-private setters fill in each step:
 * browser-based logout moving through initiated, started, finished, aborted or failed, token
 * revocation, and a timeout, with a String setter beside each flag for reading JSON.
 * isFailedUnAuthentication and isSuccessfulUnAuthentication each score the enabled steps together
 * with the inherited isAuthenticated() result, and isPartialUnAuthentication covers everything in
 * between. toJson and fromJson share the key constants and carry flags as "true"/"false" strings,
 * so a report survives a round trip.
 */
package com.norberen.android.mobile.sdk.library;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.norberen.android.mobile.sdk.library.util.JsonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class UnAuthenticatorReportImpl
        extends ReportImpl
        implements UnAuthenticatorReport
{

    /**
     * Log tag for the debug message written when fromJson cannot parse its input.
     */
    private static final String TAG = "UnAuthReportImpl";

    private boolean bBrowserBasedLogoutInitiated;
    private boolean bBrowserBasedLogoutStarted;
    private boolean bBrowserBasedLogoutFinished;
    private boolean bBrowserBasedLogoutAborted;
    private boolean bBrowserBasedLogoutFailed;
    /**
     * Null means no browser-based logout exception was recorded; the verdict methods test for
     * null, not for emptiness.
     */
    private Collection<Exception> browserBasedLogoutExceptions;
    private boolean bTokenRevocationInitiated;
    /**
     * Null means no token revocation exception was recorded, and the verdicts test it the same
     * way.
     */
    private Collection<Exception> tokenRevocationExceptions;
    /**
     * When set, browser-based logout is left out of both verdicts: it lowers their target count
     * instead of being scored.
     */
    private boolean bBrowserBasedLogoutDisallowed;
    /**
     * When set, token revocation is left out of both verdicts in the same way.
     */
    private boolean bTokenRevocationDisallowed;
    private boolean bLogoutTimedOut;

    /**
     * JSON keys shared by toJson and fromJson; renaming one breaks reading of reports written with
     * the old key.
     */
    private static final String
            TAG_CLASS_NAME = "className",
            TAG_BROWSER_BASED_DISALLOWED = "browserBasedLogoutDisallowed",
            TAG_TOKEN_REVOCATION_DISALLOWED = "tokenRevocationDisallowed",
            TAG_BROWSER_BASED_INITIATED = "browserBasedInitiated",
            TAG_BROWSER_BASED_STARTED = "browserBasedStarted",
            TAG_BROWSER_BASED_FINISHED = "browserBasedFinished",
            TAG_BROWSER_BASED_ABORTED = "browserBasedAborted",
            TAG_BROWSER_BASED_FAILED = "browserBasedFailed",
            TAG_BROWSER_BASED_EXCEPTIONS = "browserBasedExceptions",
            TAG_TOKEN_REVOCATION_INITIATED = "tokenRevocationInitiated",
            TAG_TOKEN_REVOCATION_EXCEPTIONS = "tokenRevocationExceptions",
            TAG_LOGOUT_TIMEDOUT = "logoutTimedOut";


    /**
     * Ties the new report to the un-authenticator run through its unique id; every flag starts
     * false and both exception lists start null.
     */
    UnAuthenticatorReportImpl(@NonNull UnAuthenticatorImpl unAuthenticator)
    {
        super();
        setAssociatedProcessUniqueId(unAuthenticator.getUniqueId());
    }

    /**
     * Rebuilds a report from toJson output; if parsing fails part-way, the fields read so far keep
     * their values and the rest stay at their defaults.
     */
    UnAuthenticatorReportImpl(@NonNull String json)
    {
        fromJson(json);
    }

    @Override
    public boolean browserBasedLogoutInitiated()
    {
        return bBrowserBasedLogoutInitiated;
    }

    @Override
    public boolean browserBasedLogoutStarted()
    {
        return bBrowserBasedLogoutStarted;
    }

    @Override
    public boolean browserBasedLogoutFinished()
    {
        return bBrowserBasedLogoutFinished;
    }

    @Override
    public boolean browserBasedLogoutAborted()
    {
        return bBrowserBasedLogoutAborted;
    }

    @Override
    public boolean browserBasedLogoutFailed()
    {
        return bBrowserBasedLogoutFailed;
    }

    @Override
    @Nullable
    public Collection<Exception> getBrowserBasedLogoutExceptions()
    {
        return browserBasedLogoutExceptions;
    }

    @Override
    public boolean tokenRevocationInitiated()
    {
        return bTokenRevocationInitiated;
    }

    @Override
    @Nullable
    public Collection<Exception> getTokenRevocationExceptions()
    {
        return tokenRevocationExceptions;
    }

    @Override
    public boolean logoutTimedOut()
    {
        return bLogoutTimedOut;
    }

    @Override
    public boolean browserBasedLogoutDisallowed()
    {
        return bBrowserBasedLogoutDisallowed;
    }

    @Override
    public boolean tokenRevocationDisallowed()
    {
        return bTokenRevocationDisallowed;
    }

    @Override
    public boolean isFailedUnAuthentication()
    {
        // iCount tallies failed checks and iTarget the checks in play: authentication state,
        // browser-based logout and token revocation, with each of the last two dropped when
        // disallowed.
        int
                iCount = 0,
                iTarget = 3;
        if(isAuthenticated()) iCount ++;
        if(!browserBasedLogoutDisallowed())
        {
            // Browser-based logout counts as failed unless it finished with no exception list at
            // all, so an unfinished logout fails even without exceptions.
            if(!(browserBasedLogoutFinished() && null == getBrowserBasedLogoutExceptions())) iCount ++;
        }
        else iTarget --;
        if(!tokenRevocationDisallowed())
        {
            // Token revocation counts as failed only when an exception list exists; a revocation
            // that was never initiated and raised nothing is not scored as a failure.
            if(null != getTokenRevocationExceptions()) iCount++;
        }
        else iTarget --;
        // Failure needs every check in play to fail. Example: with token revocation disallowed the
        // target is 2, so a still-authenticated report whose browser logout never finished scores
        // 2 and fails.
        return iCount == iTarget;
    }

    @Override
    public boolean isPartialUnAuthentication()
    {
        // Anything neither all-failed nor all-successful, for example still authenticated while
        // browser logout finished cleanly.
        return !isFailedUnAuthentication() && !isSuccessfulUnAuthentication();
    }

    @Override
    public boolean isSuccessfulUnAuthentication()
    {
        // Same scoring with the checks inverted: one point each for not being authenticated, a
        // finished browser logout with no exception list, and an initiated revocation with no
        // exception list.
        int
                iCount = 0,
                iTarget = 3;
        if(!isAuthenticated()) iCount ++;
        if(!browserBasedLogoutDisallowed())
        {
            if(browserBasedLogoutFinished() && null == getBrowserBasedLogoutExceptions()) iCount ++;
        }
        else iTarget --;
        if(!tokenRevocationDisallowed())
        {
            if(tokenRevocationInitiated() && null == getTokenRevocationExceptions()) iCount++;
        }
        else iTarget --;
        // Success needs every check in play; with both steps disallowed the target is 1, so the
        // result reduces to !isAuthenticated() and a report is then never partial.
        return iCount == iTarget;
    }

    void setBrowserBasedLogoutDisallowed(boolean b)
    {
        this.bBrowserBasedLogoutDisallowed = b;
    }

    /**
     * String form used by fromJson; the same pattern repeats for every flag below.
     */
    void setBrowserBasedLogoutDisallowed(String strDisallowed)
    {
        // Null, empty, or any text other than a case-insensitive "true" leaves the flag false,
        // since Boolean.parseBoolean returns false for those and its result is stored last.
        if(null == strDisallowed || strDisallowed.isEmpty()) setBrowserBasedLogoutDisallowed(false);
        setBrowserBasedLogoutDisallowed(Boolean.parseBoolean(strDisallowed));
    }

    void setTokenRevocationDisallowed(boolean b)
    {
        this.bTokenRevocationDisallowed = b;
    }

    void setTokenRevocationDisallowed(String strDisallowed)
    {
        if(null == strDisallowed || strDisallowed.isEmpty()) setTokenRevocationDisallowed(false);
        setTokenRevocationDisallowed(Boolean.parseBoolean(strDisallowed));
    }


    void setBrowserBasedLogoutInitiated(boolean b)
    {
        this.bBrowserBasedLogoutInitiated = b;
    }

    void setBrowserBasedLogoutInitiated(String strInitiated)
    {
        if(null == strInitiated || strInitiated.isEmpty()) setBrowserBasedLogoutInitiated(false);
        setBrowserBasedLogoutInitiated(Boolean.parseBoolean(strInitiated));
    }

    void setBrowserBasedLogoutStarted(boolean b)
    {
        this.bBrowserBasedLogoutStarted = b;
    }

    void setBrowserBasedLogoutStarted(String strStarted)
    {
        if(null == strStarted || strStarted.isEmpty()) setBrowserBasedLogoutStarted(false);
        setBrowserBasedLogoutStarted(Boolean.parseBoolean(strStarted));
    }

    void setBrowserBasedLogoutFinished(boolean b)
    {
        this.bBrowserBasedLogoutFinished = b;
    }

    void setBrowserBasedLogoutFinished(String strFinished)
    {
        if(null == strFinished || strFinished.isEmpty()) setBrowserBasedLogoutFinished(false);
        setBrowserBasedLogoutFinished(Boolean.parseBoolean(strFinished));
    }

    void setBrowserBasedLogoutAborted(boolean b)
    {
        this.bBrowserBasedLogoutAborted = b;
    }

    void setBrowserBasedLogoutAborted(String strAborted)
    {
        if(null == strAborted || strAborted.isEmpty()) setBrowserBasedLogoutAborted(false);
        setBrowserBasedLogoutAborted(Boolean.parseBoolean(strAborted));
    }

    void setBrowserBasedLogoutFailed(boolean b)
    {
        this.bBrowserBasedLogoutFailed = b;
    }

    void setBrowserBasedLogoutFailed(String strFailed)
    {
        if(null == strFailed || strFailed.isEmpty()) setBrowserBasedLogoutFailed(false);
        setBrowserBasedLogoutFailed(Boolean.parseBoolean(strFailed));
    }

    /**
     * Creates the list on first use, so later exceptions append to it.
     */
    void addBrowserBasedLogoutException(Exception e)
    {
        if(null == browserBasedLogoutExceptions) browserBasedLogoutExceptions = new ArrayList<>();
        browserBasedLogoutExceptions.add(e);
    }

    /**
     * Replaces the list outright, null included; an empty non-null collection still makes the
     * verdicts treat the step as having exceptions.
     */
    void setBrowserBasedLogoutExceptions(Collection<Exception> exceptions)
    {
        browserBasedLogoutExceptions = exceptions;
    }

    void setTokenRevocationInitiated(boolean b)
    {
        this.bTokenRevocationInitiated = b;
    }

    void setTokenRevocationInitiated(String strInitiated)
    {
        if(null == strInitiated || strInitiated.isEmpty()) setTokenRevocationInitiated(false);
        setTokenRevocationInitiated(Boolean.parseBoolean(strInitiated));
    }

    /**
     * Creates the list on first use, so later exceptions append to it.
     */
    void addTokenRevocationException(Exception e)
    {
        if(null == tokenRevocationExceptions) tokenRevocationExceptions = new ArrayList<>();
        tokenRevocationExceptions.add(e);
    }

    /**
     * Replaces the list outright, null included; an empty non-null collection counts as having
     * exceptions in both verdicts.
     */
    void setTokenRevocationExceptions(Collection<Exception> exceptions)
    {
        tokenRevocationExceptions = exceptions;
    }

    void setLogoutTimedOut(boolean b)
    {
        this.bLogoutTimedOut = b;
    }

    void setLogoutTimedOut(String strTimedOut)
    {
        if(null == strTimedOut || strTimedOut.isEmpty()) setLogoutTimedOut(false);
        setLogoutTimedOut(Boolean.parseBoolean(strTimedOut));
    }

    /**
     * Reads the base fields through the superclass first, then each flag through its String setter
     * and each exception list through getExceptions.
     */
    void fromJson(String json)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(json);
            super.fromJson(jsonObject);
            setBrowserBasedLogoutDisallowed(JsonUtil.getStringIfDefined(jsonObject, TAG_BROWSER_BASED_DISALLOWED));
            setTokenRevocationDisallowed(JsonUtil.getStringIfDefined(jsonObject, TAG_TOKEN_REVOCATION_DISALLOWED));
            setBrowserBasedLogoutInitiated(JsonUtil.getStringIfDefined(jsonObject, TAG_BROWSER_BASED_INITIATED));
            setBrowserBasedLogoutStarted(JsonUtil.getStringIfDefined(jsonObject, TAG_BROWSER_BASED_STARTED));
            setBrowserBasedLogoutFinished(JsonUtil.getStringIfDefined(jsonObject, TAG_BROWSER_BASED_FINISHED));
            setBrowserBasedLogoutAborted(JsonUtil.getStringIfDefined(jsonObject, TAG_BROWSER_BASED_ABORTED));
            setBrowserBasedLogoutFailed(JsonUtil.getStringIfDefined(jsonObject, TAG_BROWSER_BASED_FAILED));
            setBrowserBasedLogoutExceptions(getExceptions(jsonObject, TAG_BROWSER_BASED_EXCEPTIONS));
            setTokenRevocationInitiated(JsonUtil.getStringIfDefined(jsonObject, TAG_TOKEN_REVOCATION_INITIATED));
            setTokenRevocationExceptions(getExceptions(jsonObject, TAG_TOKEN_REVOCATION_EXCEPTIONS));
            setLogoutTimedOut(JsonUtil.getStringIfDefined(jsonObject, TAG_LOGOUT_TIMEDOUT));
        }
        catch(JSONException | IOException | ClassNotFoundException ex)
        {
            // A parse or exception-restoring failure is only logged at debug level; the caller
            // gets no signal, and the report keeps whatever was set before the failing step.
            Log.d(TAG, "Failed to create an Un-Authenticator Report from JSon:\n" + json, ex);
        }
    }

    public String toJson()
    {
        // Values are collected as strings so the flags go out as "true"/"false", the form the
        // String setters parse back in fromJson.
        Map<String, String> values = new HashMap<>();
        super.toJson(values);
        // Records the runtime class name alongside the fields; fromJson here does not read it
        // back.
        values.put(TAG_CLASS_NAME, getClass().getName());
        values.put(TAG_BROWSER_BASED_DISALLOWED, "" + browserBasedLogoutDisallowed());
        values.put(TAG_TOKEN_REVOCATION_DISALLOWED, "" + tokenRevocationDisallowed());
        values.put(TAG_BROWSER_BASED_INITIATED, "" + browserBasedLogoutInitiated());
        values.put(TAG_BROWSER_BASED_STARTED, "" + browserBasedLogoutStarted());
        values.put(TAG_BROWSER_BASED_FINISHED, "" + browserBasedLogoutFinished());
        values.put(TAG_BROWSER_BASED_ABORTED, "" + browserBasedLogoutAborted());
        values.put(TAG_BROWSER_BASED_FAILED, "" + browserBasedLogoutFailed());
        values.put(TAG_TOKEN_REVOCATION_INITIATED, "" + tokenRevocationInitiated());
        values.put(TAG_LOGOUT_TIMEDOUT, "" + logoutTimedOut());
        // Every string field must be in the map before this point; later additions go straight
        // into the JSONObject.
        JSONObject document = new JSONObject(values);
        // The superclass writes a second time, now into the JSONObject built from the map.
        super.toJson(document);
        // Exception lists go in last, under the same keys fromJson reads with getExceptions.
        putExceptions(document, TAG_BROWSER_BASED_EXCEPTIONS, getBrowserBasedLogoutExceptions());
        putExceptions(document, TAG_TOKEN_REVOCATION_EXCEPTIONS, getTokenRevocationExceptions());

        return document.toString();
    }

}
