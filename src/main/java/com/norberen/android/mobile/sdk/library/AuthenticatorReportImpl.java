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

/**
 * An implementation class for {@link AuthenticatorReport}
 */
@SuppressWarnings("PMD.LawOfDemeter")
class AuthenticatorReportImpl extends ReportImpl implements AuthenticatorReport {

    /**
     * Logging tag.
     */
    private static final String TAG = "AuthenticatorReportImpl";
    /**
     * Flag indicating whether a configuration refresh was initiated.
     */
    private boolean identityProviderConfigurationRefreshInitiated;
    /**
     * Exceptions associate with IDP configuration refresh, if any.
     */
    private Collection<Exception> identityProviderConfigurationRefreshExceptions;
    /**
     * Flag indicating whether an access token refresh was initiated.
     */
    private boolean accessTokenRefreshInitiated;
    /**
     * Flag indicating whether an access token refresh prior to expiration was initiated.
     */
    private boolean accessTokenRefreshBeforeExpirationInitiated;
    /**
     * Exceptions associate with access token refresh, if any.
     */
    private Collection<Exception> accessTokenRefreshExceptions;
    /**
     * Flag indicating whether a refresh token refresh was initiated.
     */
    private boolean refreshTokenRefreshInitiated;
    /**
     * Exceptions associate with refresh token refresh, if any.
     */
    private Collection<Exception> refreshTokenRefreshExceptions;

    /*
    *  Labels used in the JSonized form of this object.
    */
    /**
     * JSon label.
     */
    private static final String TAG_CLASS_NAME = "className";
    /**
     * JSon label.
     */
    private static final String TAG_IDP_REFRESH_INITIATED = "idpRefreshInitiated";
    /**
     * JSon label.
     */
    private static final String TAG_IDP_REFRESH_EXCEPTIONS = "idpRefreshExceptions";
    /**
     * JSon label.
     */
    private static final String TAG_ACCESSTOKEN_REFRESH_INITIATED = "accessTokenRefreshPerformed";
    /**
     * JSon label.
     */
    private static final String TAG_ACCESSTOKEN_REFRESH_BEFORE_EXPIRATION_INITIATED = "accessTokenRefreshBeforeExpPerformed";
    /**
     * JSon label.
     */
    private static final String TAG_ACCESSTOKEN_REFRESH_EXCEPTIONS = "accessTokenRefreshExceptions";
    /**
     * JSon label.
     */
    private static final String TAG_REFRESHTOKEN_REFRESH_INITIATED = "refreshTokenRefreshPerformed";
    /**
     * JSon label.
     */
    private static final String TAG_REFRESHTOKEN_REFRESH_EXCEPTIONS = "refreshTokenRefreshExceptions";


    /**
     * Creates a new authentication process report from the given process.
     *
     * @param process an authentication process.
     */
    AuthenticatorReportImpl(@NonNull AuthenticatorImpl process) {

        // Only the process id is copied. Every flag starts false and every exception collection
        // starts null until the setters run.
        setAssociatedProcessUniqueId(process.getUniqueId());

    }

    /**
     * Creates an authentication process report from its JSonized form.
     *
     * @param json an authentication process report, JSonized.
     */
    AuthenticatorReportImpl(@NonNull String json) {

        // If the text cannot be parsed, the failure is only logged. The object is still built,
        // keeping whatever fields were set before the failure, or the defaults.
        fromJson(json);
    }

    /**
     * Returns a boolean indicating if the Flow report includes any exceptions.
     *
     * @return <b>true</b> if the Flow report exists any exceptions.
     */
    @Override
    public boolean existsAnyExceptions() {
        // This is true if the base report or any of the three refresh collections holds at least
        // one entry. A null or empty collection counts as no exceptions.
        return super.existsAnyExceptions()
                || existsAnyIdentityProviderConfigurationRefreshExceptions()
                || existsAnyAccessTokenRefreshExceptions()
                || existsAnyRefreshTokenRefreshExceptions();
    }


    /**
     * Indicates whether a configuration refresh was initiated.
     *
     * @return <b>true</b> if an IDP configuration refresh was came into play.
     */
    @Override
    public boolean identityProviderConfigurationRefreshInitiated() {

        return identityProviderConfigurationRefreshInitiated;
    }

    /**
     * Get all exceptions associate with an IDP configuration refresh.
     *
     * @return a collection of all exceptions associate with an IDP configuration refresh, or <b>null</b> if none exist.
     */
    @Override
    @Nullable
    public Collection<Exception> getIdentityProviderConfigurationRefreshExceptions() {

        // This returns the stored collection itself rather than a copy, so changes made by the
        // caller show up in this report.
        return identityProviderConfigurationRefreshExceptions;
    }

    /**
     * Indicates whether an access token refresh was initiated.
     *
     * @return <b>true</b> if an access token refresh was initiated.
     */
    @Override
    public boolean accessTokenRefreshInitiated() {

        return accessTokenRefreshInitiated;
    }

    /**
     * Indicates whether an access token refresh was initiated, prior to the current token's expiration.
     *
     * @return <b>true</b> if an access token refresh was initiated before the current token's expiration.
     */
    @Override
    public boolean accessTokenRefreshBeforeExpirationInitiated() {

        return accessTokenRefreshBeforeExpirationInitiated;
    }

    /**
     * Get all exceptions associate with an access token refresh.
     *
     * @return a collection of all exceptions associate with an access token refresh, or <b>null</b> if none exist.
     */
    @Override
    @Nullable
    public Collection<Exception> getAccessTokenRefreshExceptions() {

        return accessTokenRefreshExceptions;
    }

    /**
     * Indicates whether a refresh token refresh was initiated.
     *
     * @return <b>true</b> if a refresh token refresh was initiated.
     */
    @Override
    public boolean refreshTokenRefreshInitiated() {

        return refreshTokenRefreshInitiated;
    }

    /**
     * Get all exceptions associate with a refresh token refresh.
     *
     * @return a collection of all exceptions associate with a refresh token refresh, or <b>null</b> if none exist.
     */
    @Override
    @Nullable
    public Collection<Exception> getRefreshTokenRefreshExceptions() {

        return refreshTokenRefreshExceptions;
    }


    /**
     * Sets the flag indicating whether an IDP configuration refresh was initiated.
     *
     * @param identityProviderConfigurationRefreshInitiated a flag indicating whether an IDP configuration refresh was initiated.
     */
    void setIdentityProviderConfigurationRefreshInitiated(boolean identityProviderConfigurationRefreshInitiated) {

        this.identityProviderConfigurationRefreshInitiated = identityProviderConfigurationRefreshInitiated;
    }

    /**
     * Sets the flag indicating whether an IDP configuration refresh was initiated.
     *
     * @param identityProviderConfigurationRefreshInitiated a string representation of a flag indicating whether an IDP configuration refresh was initiated.
     */
    void setIdentityProviderConfigurationRefreshInitiated(String identityProviderConfigurationRefreshInitiated) {

        // A null or empty string ends up false. Any other text also becomes false unless it equals
        // "true" ignoring case, so "TRUE" gives true and "yes" gives false.
        if ((null == identityProviderConfigurationRefreshInitiated) || (identityProviderConfigurationRefreshInitiated.isEmpty())) {

            setIdentityProviderConfigurationRefreshInitiated(false);
        }

        // This line also runs after the branch above. Boolean.parseBoolean(null) and
        // parseBoolean("") both return false, so the result does not change.
        setIdentityProviderConfigurationRefreshInitiated(Boolean.parseBoolean(identityProviderConfigurationRefreshInitiated));
    }

    /**
     * Adds an exception associate with an IDP configuration refresh.
     *
     * @param identityProviderConfigurationRefreshException an exception associate with an IDP configuration refresh.
     */
    void addIdentityProviderConfigurationRefreshException(Exception identityProviderConfigurationRefreshException) {

        // The list is created on the first add, so a report with no exceptions keeps null here.
        // existsAny() treats null as empty.
        if (null == identityProviderConfigurationRefreshExceptions) {

            identityProviderConfigurationRefreshExceptions = new ArrayList<>();
        }

        identityProviderConfigurationRefreshExceptions.add(identityProviderConfigurationRefreshException);
    }

    /**
     * Sets the collection of exceptions associate with an IDP configuration refresh.
     *
     * @param identityProviderConfigurationRefreshExceptions a collection of exceptions associate with an IDP configuration refresh.
     */
    void setIdentityProviderConfigurationRefreshExceptions(Collection<Exception> identityProviderConfigurationRefreshExceptions) {

        // The given collection is stored as is, with no copy made. Null is accepted and means
        // none.
        this.identityProviderConfigurationRefreshExceptions = identityProviderConfigurationRefreshExceptions;
    }


    /**
     * Sets the flag indicating whether an access token refresh was initiated.
     *
     * @param accessTokenRefreshInitiated a flag indicating whether an access token refresh was initiated.
     */
    void setAccessTokenRefreshInitiated(boolean accessTokenRefreshInitiated) {

        this.accessTokenRefreshInitiated = accessTokenRefreshInitiated;
    }

    /**
     * Sets the flag indicating whether an access token refresh was initiated.
     *
     * @param accessTokenRefreshInitiated a string representation a flag indicating whether an access token refresh was initiated.
     */
    void setAccessTokenRefreshInitiated(String accessTokenRefreshInitiated) {

        // This follows the same rule as the other string setters. Null, empty or anything other
        // than "true" ignoring case leaves the flag false.
        if ((null == accessTokenRefreshInitiated) || (accessTokenRefreshInitiated.isEmpty())) {

            setAccessTokenRefreshInitiated(false);
        }

        setAccessTokenRefreshInitiated(Boolean.parseBoolean(accessTokenRefreshInitiated));
    }

    /**
     * Sets the flag indicating whether an access token refresh was initiated while the token is still valid, prior to its expiration.
     *
     * @param accessTokenRefreshBeforeExpirationInitiated a flag indicating whether an access token refresh was initiated before the current token's expiration.
     */
    void setAccessTokenRefreshBeforeExpirationInitiated(boolean accessTokenRefreshBeforeExpirationInitiated) {

        this.accessTokenRefreshBeforeExpirationInitiated = accessTokenRefreshBeforeExpirationInitiated;
    }

    /**
     * Sets the flag indicating whether an access token refresh was initiated while the token is still valid, prior to its expiration.
     *
     * @param accessTokenRefreshBeforeExpirationInitiated a string representation of a flag indicating whether an access token refresh was initiated before the current token's expiration.
     */
    void setAccessTokenRefreshBeforeExpirationInitiated(String accessTokenRefreshBeforeExpirationInitiated) {

        // This follows the same rule as the other string setters. Null, empty or anything other
        // than "true" ignoring case leaves the flag false.
        if ((null == accessTokenRefreshBeforeExpirationInitiated) || (accessTokenRefreshBeforeExpirationInitiated.isEmpty())) {

            setAccessTokenRefreshBeforeExpirationInitiated(false);
        }

        setAccessTokenRefreshBeforeExpirationInitiated(Boolean.parseBoolean(accessTokenRefreshBeforeExpirationInitiated));
    }

    /**
     * Adds an exception associate with an access token refresh.
     *
     * @param accessTokenRefreshException an exception associate with an access token refresh.
     */
    void addAccessTokenRefreshException(Exception accessTokenRefreshException) {

        if (null == accessTokenRefreshExceptions) {

            accessTokenRefreshExceptions = new ArrayList<>();
        }

        accessTokenRefreshExceptions.add(accessTokenRefreshException);
    }

    /**
     * Sets the collection of exceptions associate with an access token refresh.
     *
     * @param accessTokenRefreshExceptions a collection of exceptions associate with an access token refresh.
     */
    void setAccessTokenRefreshExceptions(Collection<Exception> accessTokenRefreshExceptions) {

        this.accessTokenRefreshExceptions = accessTokenRefreshExceptions;
    }


    /**
     * Sets the flag indicating whether a refresh token refresh was initiated.
     *
     * @param refreshTokenRefreshInitiated a flag indicating whether a refresh token refresh was initiated.
     */
    void setRefreshTokenRefreshInitiated(boolean refreshTokenRefreshInitiated) {

        this.refreshTokenRefreshInitiated = refreshTokenRefreshInitiated;
    }

    /**
     * Sets the flag indicating whether a refresh token refresh was initiated.
     *
     * @param refreshTokenRefreshInitiated a string representation of a flag indicating whether a refresh token refresh was initiated.
     */
    void setRefreshTokenRefreshInitiated(String refreshTokenRefreshInitiated) {

        // This follows the same rule as the other string setters. Null, empty or anything other
        // than "true" ignoring case leaves the flag false.
        if ((null == refreshTokenRefreshInitiated) || (refreshTokenRefreshInitiated.isEmpty())) {

            setRefreshTokenRefreshInitiated(false);
        }

        setRefreshTokenRefreshInitiated(Boolean.parseBoolean(refreshTokenRefreshInitiated));
    }

    /**
     * Adds an exception associate with a refresh token refresh.
     *
     * @param refreshTokenRefreshException an exception associate with a refresh token refresh.
     */
    void addRefreshTokenRefreshException(Exception refreshTokenRefreshException) {

        if (null == refreshTokenRefreshExceptions) {

            refreshTokenRefreshExceptions = new ArrayList<>();
        }

        refreshTokenRefreshExceptions.add(refreshTokenRefreshException);
    }

    /**
     * Sets the collection of exceptions associate with a refresh token refresh.
     *
     * @param refreshTokenRefreshExceptions a collection of exceptions associate with a refresh token refresh.
     */
    void setRefreshTokenRefreshExceptions(Collection<Exception> refreshTokenRefreshExceptions) {

        this.refreshTokenRefreshExceptions = refreshTokenRefreshExceptions;
    }

    /**
     * Indicates whether the Flow report includes exceptions associate with an IDP configuration refresh.
     *
     * @return <b>true</b> if the Flow report exists exceptions associate with an IDP configuration refresh.
     */
    private boolean existsAnyIdentityProviderConfigurationRefreshExceptions() {

        return existsAny(getIdentityProviderConfigurationRefreshExceptions());
    }

    /**
     * Indicates whether the Flow report includes exceptions associate with an access token refresh.
     *
     * @return <b>true</b> if the Flow report exists exceptions associate with an access token refresh.
     */
    private boolean existsAnyAccessTokenRefreshExceptions() {

        return existsAny(getAccessTokenRefreshExceptions());
    }

    /**
     * Indicates whether the Flow report includes exceptions associate with a refresh token refresh.
     *
     * @return <b>true</b> if the Flow report exists exceptions associate with a refresh token refresh.
     */
    private boolean existsAnyRefreshTokenRefreshExceptions() {

        return existsAny(getRefreshTokenRefreshExceptions());
    }

    /**
     * Indicates whether a certain source includes any elements.
     *
     * @param source a given source.
     * @return <b>true</b> if the collection contains at least one element.
     */
    private boolean existsAny(Collection<Exception> source) {

        // A null collection and an empty collection both count as no exceptions.
        return (null != source) && (0 != source.size());
    }

    /**
     * Creates a report from its JSonized form.
     *
     * @param json the report JSonized.
     */
    void fromJson(String json) {

        try {

            @SuppressWarnings("PMD.PrematureDeclaration")
            JSONObject jsonMap = new JSONObject(json);
            // The base fields are read first. If the text is not a JSON object, the JSONObject
            // constructor throws before any field is touched.
            super.fromJson(jsonMap);

            // The flags are stored as the strings "true" and "false" by toJson(), which is why the
            // string setters are used here. A missing key reaches the setter and leaves the flag
            // false. These key strings are the stored form, so renaming one stops older JSON from
            // being read.
            setIdentityProviderConfigurationRefreshInitiated(JsonUtil.getStringIfDefined(jsonMap, AuthenticatorReportImpl.TAG_IDP_REFRESH_INITIATED));
            setAccessTokenRefreshInitiated(JsonUtil.getStringIfDefined(jsonMap, AuthenticatorReportImpl.TAG_ACCESSTOKEN_REFRESH_INITIATED));
            setAccessTokenRefreshBeforeExpirationInitiated(JsonUtil.getStringIfDefined(jsonMap, AuthenticatorReportImpl.TAG_ACCESSTOKEN_REFRESH_BEFORE_EXPIRATION_INITIATED));
            setRefreshTokenRefreshInitiated(JsonUtil.getStringIfDefined(jsonMap, AuthenticatorReportImpl.TAG_REFRESHTOKEN_REFRESH_INITIATED));

            // Each collection is replaced outright, not merged with anything added before. Reading
            // the exceptions can throw IOException or ClassNotFoundException, and both are caught
            // below.
            setIdentityProviderConfigurationRefreshExceptions(getExceptions(jsonMap, AuthenticatorReportImpl.TAG_IDP_REFRESH_EXCEPTIONS));
            setAccessTokenRefreshExceptions(getExceptions(jsonMap, AuthenticatorReportImpl.TAG_ACCESSTOKEN_REFRESH_EXCEPTIONS));
            setRefreshTokenRefreshExceptions(getExceptions(jsonMap, AuthenticatorReportImpl.TAG_REFRESHTOKEN_REFRESH_EXCEPTIONS));

        } catch (JSONException | IOException | ClassNotFoundException jSONException) {

            Log.d(TAG, "Failed to create an Authenticator Report from JSon:\n" + json, jSONException);
        }
    }

    /**
     * Creates a JSonized form of a report.
     *
     * @return the JSonized version of this report.
     */
    public String toJson() {

        // The base class writes in two passes. First it writes into this string map, then into the
        // JSONObject built from it.
        Map<String, String> partialJsonMap = new HashMap<>();
        super.toJson(partialJsonMap);
        // This is put after the base pass, so the concrete class name is the value left under this
        // key.
        partialJsonMap.put(TAG_CLASS_NAME, this.getClass().getName());
        // The concatenation turns the flag into "true" or "false", which is the form fromJson()
        // expects to read back.
        partialJsonMap.put(TAG_IDP_REFRESH_INITIATED, "" + identityProviderConfigurationRefreshInitiated());
        partialJsonMap.put(TAG_ACCESSTOKEN_REFRESH_INITIATED, "" + accessTokenRefreshInitiated());
        partialJsonMap.put(TAG_ACCESSTOKEN_REFRESH_BEFORE_EXPIRATION_INITIATED, "" + accessTokenRefreshBeforeExpirationInitiated());
        partialJsonMap.put(TAG_REFRESHTOKEN_REFRESH_INITIATED, "" + refreshTokenRefreshInitiated());

        JSONObject jsonMap = new JSONObject(partialJsonMap);
        super.toJson(jsonMap);

        // The exception collections are written straight into the JSON object rather than through
        // the string map.
        putExceptions(jsonMap, TAG_IDP_REFRESH_EXCEPTIONS, getIdentityProviderConfigurationRefreshExceptions());
        putExceptions(jsonMap, TAG_ACCESSTOKEN_REFRESH_EXCEPTIONS, getAccessTokenRefreshExceptions());
        putExceptions(jsonMap, TAG_REFRESHTOKEN_REFRESH_EXCEPTIONS, getRefreshTokenRefreshExceptions());

        return jsonMap.toString();
    }
}
