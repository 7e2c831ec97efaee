/*
 * Holds the configuration of one OAuth identity provider: provider URL, client credentials,
 * redirect URI, scope, a set of endpoint URIs, and a token revocation method and parameter
 * template. Instances are built from explicit values, from a base URL joined with fixed Access
 * Manager paths, from another provider overlaid with AppAuth discovery results, or from JSON
 * written by toJson. toJson and fromJson share the TAG_ keys. hashCode folds every field except
 * the provider type, so lists of providers can be compared. getProviderType works the type out
 * lazily from endpoint paths and caches it in providerType.
 */
package com.norberen.android.mobile.sdk.library;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.norberen.android.mobile.sdk.library.util.HashUtil;
import com.norberen.android.mobile.sdk.library.util.JsonUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.openid.appauth.AuthorizationServiceDiscovery;

import org.json.JSONException;
import org.json.JSONObject;

class IdentityProviderImpl implements IdentityProvider
{
    private static final String TAG = IdentityProviderImpl.class.getSimpleName();

    /**
     * UNDETERMINED only means the type has not been worked out yet; the first call to
     * getProviderType replaces it with one of the other two values.
     */
    enum ProviderType
    {
        UNDETERMINED,
        UNRECOGNIZED,
        ACCESSMANAGER
    }

    /**
     * Only the base-URL constructor sets this directly; no constructor copies or deserializes it,
     * so copies and JSON-built instances start as UNDETERMINED.
     */
    private ProviderType providerType = ProviderType.UNDETERMINED;

    private String providerUrl;
    private String clientId;
    private String clientSecret;
    private Uri discoveryEndPoint;
    private Uri registrationEndPoint;
    private Uri authorizationEndPoint;
    private Uri tokenEndPoint;
    private Uri userInfoEndPoint;
    private Uri logoutEndPoint;
    private Uri tokenRevocationEndPoint;
    private String tokenRevocationMethod;
    private String tokenRevocationParameterFormatString;
    private Uri redirectUri;
    private String scope;

    /**
     * Keys of the JSON form; toJson writes them and fromJson reads the same names, so renaming a
     * key makes that field unreadable in JSON stored earlier. TAG_CLASS_NAME is written but
     * fromJson does not read it.
     */
    private static final String TAG_CLASS_NAME = "className";
    private static final String TAG_PROVIDER_URL = "providerUrl";
    private static final String TAG_CLIENT_ID = "clientId";
    private static final String TAG_CLIENT_SECRET = "clientSecret";
    private static final String TAG_REDIRECT_URI = "redirectUri";
    private static final String TAG_SCOPE = "scope";
    private static final String TAG_ENDPOINT_DISCOVERY = "discoveryEndPoint";
    private static final String TAG_ENDPOINT_AUTHORIZATION = "authorizationEndPoint";
    private static final String TAG_ENDPOINT_TOKEN = "tokenEndPoint";
    private static final String TAG_ENDPOINT_REGISTRATION = "registrationEndPoint";
    private static final String TAG_ENDPOINT_USERINFO = "userInfoEndPoint";
    private static final String TAG_ENDPOINT_LOGOUT = "logoutEndPoint";
    private static final String TAG_ENDPOINT_TOKENREVOKE = "tokenRevokeEndPoint";
    private static final String TAG_ENDPOINT_TOKENREVOKE_METHOD = "tokenRevokeMethod";
    private static final String TAG_ENDPOINT_TOKENREVOKE_PARAM_FMT_STRING = "tokenRevokeParameterFormatString";


    /**
     * Compared case-insensitively against endpoint path segments in getProviderType.
     */
    static final String NIDP_WEBAPP_PATH_SEGMENT = "nidp";
    /**
     * Every path here starts with "/"; the base-URL constructor appends them to the provider URL
     * through buildEndPoint.
     */
    static final String NIDP_ENDPOINT_AUTHORIZATION = "/nidp/oauth/nam/authz";
    static final String NIDP_ENDPOINT_TOKEN = "/nidp/oauth/nam/mobiletoken";
    static final String NIDP_ENDPOINT_REGISTRATION = "/nidp/oauth/nam/clients";
    static final String NIDP_ENDPOINT_USERINFO = "/nidp/oauth/nam/userinfo";
    static final String NIDP_ENDPOINT_LOGOUT = "/nidp/app/logout";
    static final String NIDP_ENDPOINT_TOKENREVOKE = "/nidp/oauth/nam/revoke";
    static final String NIDP_ENDPOINT_TOKENREVOKE_METHOD = "POST";
    /**
     * Template for the revocation request body;
     * IdentityProviderUtil.formatTokenRevocationParameterString replaces the IdentityProvider tag
     * constants found in it with URL-encoded values.
     */
    static final String NIDP_ENDPOINT_TOKENREVOKE_PARAMETER_FORMAT_STRING =
        "client_secret={$CLIENTSECRET}&client_id={$CLIENTID}&token={$REFRESHTOKEN}";

    /**
     * Builds an Access Manager provider: each endpoint except discovery is the provider URL joined
     * with a fixed path, and revocation uses POST with the template above.
     */
    IdentityProviderImpl(@NonNull String providerUrl,
                         @NonNull String clientId,
                         @NonNull String clientSecret,
                         @NonNull String redirectUri,
                         @Nullable String scope)
    {
        // buildEndPoint is called while the this() arguments are evaluated, before any instance
        // state exists, which is why it is static.
        this(providerUrl
            ,clientId
            ,clientSecret
            ,redirectUri
            ,scope
            ,null
            ,buildEndPoint(providerUrl, NIDP_ENDPOINT_AUTHORIZATION)
            ,buildEndPoint(providerUrl, NIDP_ENDPOINT_TOKEN)
            ,buildEndPoint(providerUrl, NIDP_ENDPOINT_REGISTRATION)
            ,buildEndPoint(providerUrl, NIDP_ENDPOINT_USERINFO)
            ,buildEndPoint(providerUrl, NIDP_ENDPOINT_LOGOUT)
            ,buildEndPoint(providerUrl, NIDP_ENDPOINT_TOKENREVOKE)
            ,NIDP_ENDPOINT_TOKENREVOKE_METHOD
            ,NIDP_ENDPOINT_TOKENREVOKE_PARAMETER_FORMAT_STRING
        );

        // Set after delegation because the delegate leaves the type UNDETERMINED; setting it here
        // skips the path-segment guess.
        providerType = ProviderType.ACCESSMANAGER;
    }

    /**
     * A null endpoint argument is skipped and leaves its field null; the revocation method and
     * format string are stored even when null. redirectUri always goes through Uri.parse.
     */
    IdentityProviderImpl(@NonNull String providerUrl,
                         @NonNull String clientId,
                         @NonNull String clientSecret,
                         @NonNull String redirectUri,
                         @Nullable String scope,
                         @Nullable String discoveryEndPoint,
                         @Nullable String authorizationEndPoint,
                         @Nullable String tokenEndPoint,
                         @Nullable String registrationEndPoint,
                         @Nullable String userInfoEndPoint,
                         @Nullable String logoutEndPoint,
                         @Nullable String tokenRevocationEndPoint,
                         @Nullable String tokenRevocationMethod,
                         @Nullable String tokenRevocationParameterFormatString)
    {
        setProviderUrl(providerUrl);
        setClientId(clientId);
        setClientSecret(clientSecret);
        setRedirectUri(Uri.parse(redirectUri));
        setScope(scope);

        if (null != discoveryEndPoint) {
            setDiscoveryEndPoint(Uri.parse(discoveryEndPoint));
        }

        if (null != authorizationEndPoint) {
            setAuthorizationEndPoint(Uri.parse(authorizationEndPoint));
        }

        if (null != tokenEndPoint) {
            setTokenEndPoint(Uri.parse(tokenEndPoint));
        }

        if (null != registrationEndPoint) {
            setRegistrationEndPoint(Uri.parse(registrationEndPoint));
        }

        if (null != userInfoEndPoint) {
            setUserInfoEndPoint(Uri.parse(userInfoEndPoint));
        }

        if (null != logoutEndPoint) {
            setLogoutEndPoint(Uri.parse(logoutEndPoint));
        }

        if (null != tokenRevocationEndPoint) {
            setTokenRevocationEndPoint(Uri.parse(tokenRevocationEndPoint));
        }

        setTokenRevocationMethod(tokenRevocationMethod);

        setTokenRevocationParameterFormatString(tokenRevocationParameterFormatString);
    }

    /**
     * Starts from a copy of source, then takes the authorization, token, userinfo and registration
     * endpoints from the discovery document; discovery, logout and revocation settings stay as
     * they are in source.
     */
    IdentityProviderImpl(@NonNull IdentityProviderImpl source,
                         @NonNull AuthorizationServiceDiscovery discovery)
    {
        // Delegates to the IdentityProvider copy constructor, so the result's providerType starts
        // over at UNDETERMINED.
        this(source);

        // default "discovery" end points to those retrieved from discovery handler
        setAuthorizationEndPoint(discovery.getAuthorizationEndpoint());
        setTokenEndPoint(discovery.getTokenEndpoint());
        setUserInfoEndPoint(discovery.getUserinfoEndpoint());
        setRegistrationEndPoint(discovery.getRegistrationEndpoint());
    }

    /**
     * Fields are filled by fromJson; if parsing fails, fields reached before the error keep their
     * values and the rest stay null.
     */
    IdentityProviderImpl(@NonNull String json)
    {
        fromJson(json);
    }

    /**
     * Copies field by field through the interface getters, so any IdentityProvider implementation
     * can be the source; the same Uri objects are stored, not re-parsed.
     */
    IdentityProviderImpl(@NonNull IdentityProvider source)
    {
        setProviderUrl(source.getProviderUrl());
        setClientId(source.getClientId());
        setClientSecret(source.getClientSecret());
        setDiscoveryEndPoint(source.getDiscoveryEndPoint());
        setRegistrationEndPoint(source.getRegistrationEndPoint());
        setAuthorizationEndPoint(source.getAuthorizationEndPoint());
        setTokenEndPoint(source.getTokenEndPoint());
        setUserInfoEndPoint(source.getUserInfoEndPoint());
        setLogoutEndPoint(source.getLogoutEndPoint());
        setRedirectUri(source.getRedirectUri());
        setScope(source.getScope());
        setTokenRevocationEndPoint(source.getTokenRevocationEndPoint());
        setTokenRevocationMethod(source.getTokenRevocationMethod());
        setTokenRevocationParameterFormatString(source.getTokenRevocationParameterFormatString());
    }

    @Override
    @NonNull
    public String getProviderUrl()
    {
        return providerUrl;
    }

    @Override
    @NonNull
    public String getHost()
    {
        // Parses providerUrl again on every call; the comparator in IdentityProviderUtil sorts
        // providers by this value.
        return Uri.parse(getProviderUrl()).getHost();
    }

    @Override
    @NonNull
    public String getClientId()
    {
        return clientId;
    }

    @Override
    @NonNull
    public String getClientSecret()
    {
        return clientSecret;
    }

    @Override
    @Nullable
    public Uri getDiscoveryEndPoint() {
        return discoveryEndPoint;
    }

    @Override
    @Nullable
    public Uri getRegistrationEndPoint()
    {
        return registrationEndPoint;
    }

    @Override
    @Nullable
    public Uri getAuthorizationEndPoint()
    {
        return authorizationEndPoint;
    }

    @Override
    @Nullable
    public Uri getTokenEndPoint()
    {
        return tokenEndPoint;
    }

    @Override
    @Nullable
    public Uri getUserInfoEndPoint()
    {
        return userInfoEndPoint;
    }

    @Override
    @Nullable
    public Uri getLogoutEndPoint()
    {
        return logoutEndPoint;
    }

    @Override
    @Nullable
    public Uri getTokenRevocationEndPoint() {
        return tokenRevocationEndPoint;
    }

    @Override
    @NonNull
    public String getTokenRevocationMethod() {
        return tokenRevocationMethod;
    }

    @Override
    @Nullable
    public String getTokenRevocationParameterFormatString() {
        return tokenRevocationParameterFormatString;
    }

    @Override
    @Nullable
    public Uri getRedirectUri()
    {
        return redirectUri;
    }

    @Override
    @Nullable
    public String getScope()
    {
        return scope;
    }

    void setProviderUrl(@NonNull String providerUrl)
    {
        this.providerUrl = providerUrl;
    }

    void setClientId(@NonNull String clientId)
    {
        this.clientId = clientId;
    }

    void setClientSecret(@NonNull String clientSecret)
    {
        this.clientSecret = clientSecret;
    }

    void setDiscoveryEndPoint(@Nullable Uri discoveryEndPoint)
    {
        this.discoveryEndPoint = discoveryEndPoint;
    }

    void setRegistrationEndPoint(@NonNull Uri registrationEndPoint)
    {
        this.registrationEndPoint = registrationEndPoint;
    }

    void setAuthorizationEndPoint(@NonNull Uri authorizationEndPoint)
    {
        this.authorizationEndPoint = authorizationEndPoint;
    }

    void setTokenEndPoint(@Nullable Uri tokenEndPoint)
    {
        this.tokenEndPoint = tokenEndPoint;
    }

    void setUserInfoEndPoint(@Nullable Uri userInfoEndPoint)
    {
        this.userInfoEndPoint = userInfoEndPoint;
    }

    void setLogoutEndPoint(@Nullable Uri logoutEndPoint)
    {
        this.logoutEndPoint = logoutEndPoint;
    }

    void setTokenRevocationEndPoint(@Nullable Uri tokenRevocationEndPoint) {
        this.tokenRevocationEndPoint = tokenRevocationEndPoint;
    }

    void setTokenRevocationMethod(@NonNull String tokenRevocationMethod) {
        this.tokenRevocationMethod = tokenRevocationMethod;
    }

    void setTokenRevocationParameterFormatString(@Nullable String tokenRevocationParameterFormatString) {
        this.tokenRevocationParameterFormatString = tokenRevocationParameterFormatString;
    }

    void setRedirectUri(@Nullable Uri redirectUri)
    {
        this.redirectUri = redirectUri;
    }

    void setScope(@Nullable String scope)
    {
        this.scope = scope;
    }

    /**
     * Caches the classification in providerType. Once the type is no longer UNDETERMINED, later
     * endpoint changes do not reclassify the provider.
     */
    ProviderType getProviderType()
    {
        if (ProviderType.UNDETERMINED == providerType) {
            // determine provider type based on best guess
            Uri uriToExamine = getAuthorizationEndPoint();
            // The authorization endpoint is examined first, then discovery, then token; only the
            // first non-null one is searched.
            if (null == uriToExamine) {
                uriToExamine = getDiscoveryEndPoint();
                if (null == uriToExamine) {
                    uriToExamine = getTokenEndPoint();
                }
            }
            if (null != uriToExamine) {
                // For "/nidp/oauth/nam/mobiletoken" the segments are nidp, oauth, nam,
                // mobiletoken; the first one matches, so the type becomes ACCESSMANAGER.
                List<String> pathSegments = uriToExamine.getPathSegments();
                if (null != pathSegments) {
                    // search end point path segments for hard-coded path segment used by Access Manager
                    for (String segment : pathSegments) {
                        if (NIDP_WEBAPP_PATH_SEGMENT.equalsIgnoreCase(segment)) {
                            providerType = ProviderType.ACCESSMANAGER;
                            return providerType;
                        }
                    }
                }
            }
            // Reached when no endpoint is set, or when none of the examined endpoint's segments
            // equals "nidp".
            providerType = ProviderType.UNRECOGNIZED;
        }
        return providerType;
    }

    /**
     * Sets fields in key order. Provider URL, client id, client secret and redirect URI use
     * getString, which throws JSONException when the key is absent, so a missing required key
     * stops the parse and leaves the later fields unset.
     */
    void fromJson(String json)
    {
        try {
            final JSONObject jsonObject = new JSONObject(json);

            setProviderUrl(jsonObject.getString(TAG_PROVIDER_URL));

            setClientId(jsonObject.getString(TAG_CLIENT_ID));

            setClientSecret(jsonObject.getString(TAG_CLIENT_SECRET));

            setRedirectUri(Uri.parse(jsonObject.getString(TAG_REDIRECT_URI)));

            setScope(JsonUtil.getStringIfDefined(jsonObject, TAG_SCOPE));

            String endPoint = JsonUtil.getStringIfDefined(jsonObject, TAG_ENDPOINT_DISCOVERY);
            // An optional endpoint is set only when its lookup yields non-null; otherwise the
            // field keeps its current value.
            if (null != endPoint) {
                setDiscoveryEndPoint(Uri.parse(endPoint));
            }

            endPoint = JsonUtil.getStringIfDefined(jsonObject, TAG_ENDPOINT_AUTHORIZATION);
            if (null != endPoint) {
                setAuthorizationEndPoint(Uri.parse(endPoint));
            }

            endPoint = JsonUtil.getStringIfDefined(jsonObject, TAG_ENDPOINT_TOKEN);
            if (null != endPoint) {
                setTokenEndPoint(Uri.parse(endPoint));
            }

            endPoint = JsonUtil.getStringIfDefined(jsonObject, TAG_ENDPOINT_REGISTRATION);
            if (null != endPoint) {
                setRegistrationEndPoint(Uri.parse(endPoint));
            }

            endPoint = JsonUtil.getStringIfDefined(jsonObject, TAG_ENDPOINT_USERINFO);
            if (null != endPoint) {
                setUserInfoEndPoint(Uri.parse(endPoint));
            }

            endPoint = JsonUtil.getStringIfDefined(jsonObject, TAG_ENDPOINT_LOGOUT);
            if (null != endPoint) {
                setLogoutEndPoint(Uri.parse(endPoint));
            }

            endPoint = JsonUtil.getStringIfDefined(jsonObject, TAG_ENDPOINT_TOKENREVOKE);
            if (null != endPoint) {
                setTokenRevocationEndPoint(Uri.parse(endPoint));
            }

            // The method and format string are assigned even when the lookup yields null, which
            // overwrites any earlier value.
            setTokenRevocationMethod(JsonUtil.getStringIfDefined(jsonObject, TAG_ENDPOINT_TOKENREVOKE_METHOD));

            setTokenRevocationParameterFormatString(JsonUtil.getStringIfDefined(jsonObject, TAG_ENDPOINT_TOKENREVOKE_PARAM_FMT_STRING));

        } catch (JSONException ex) {
            // The exception is only logged; the caller gets no signal, and the object is left
            // partly filled.
            Log.d(TAG, "Failed to create Identity Provider from JSon", ex);
        }
    }

    /**
     * Writes the required fields every time and the optional ones only when non-null, so a null
     * field shows up in the JSON as an absent key. The redirect URI must be set here, since
     * toString is called on it directly.
     */
    @Override
    public String toJson()
    {
        Map<String,String> map = new HashMap<>();

        // Records the concrete class name next to the data.
        map.put(TAG_CLASS_NAME, this.getClass().getName());

        map.put(TAG_PROVIDER_URL, getProviderUrl());

        map.put(TAG_CLIENT_ID, getClientId());

        map.put(TAG_CLIENT_SECRET, getClientSecret());

        map.put(TAG_REDIRECT_URI, getRedirectUri().toString());

        if (null != getScope()) {
            map.put(TAG_SCOPE, getScope());
        }

        if (null != getDiscoveryEndPoint()) {
            map.put(TAG_ENDPOINT_DISCOVERY, getDiscoveryEndPoint().toString());
        }

        if (null != getAuthorizationEndPoint()) {
            map.put(TAG_ENDPOINT_AUTHORIZATION, getAuthorizationEndPoint().toString());
        }

        if (null != getTokenEndPoint()) {
            map.put(TAG_ENDPOINT_TOKEN, getTokenEndPoint().toString());
        }

        if (null != getRegistrationEndPoint()) {
            map.put(TAG_ENDPOINT_REGISTRATION, getRegistrationEndPoint().toString());
        }

        if (null != getUserInfoEndPoint()) {
            map.put(TAG_ENDPOINT_USERINFO, getUserInfoEndPoint().toString());
        }

        if (null != getLogoutEndPoint()) {
            map.put(TAG_ENDPOINT_LOGOUT, getLogoutEndPoint().toString());
        }

        if (null != getTokenRevocationEndPoint()) {
            map.put(TAG_ENDPOINT_TOKENREVOKE, getTokenRevocationEndPoint().toString());
        }

        if (null != getTokenRevocationMethod()) {
            map.put(TAG_ENDPOINT_TOKENREVOKE_METHOD, getTokenRevocationMethod());
        }

        if (null != getTokenRevocationParameterFormatString()) {
            map.put(TAG_ENDPOINT_TOKENREVOKE_PARAM_FMT_STRING, getTokenRevocationParameterFormatString());
        }

        return new JSONObject(map).toString();
    }

    /**
     * Joins the base URL and the path. "p/" with "/nidp/app/logout" drops the trailing slash,
     * giving "p/nidp/app/logout"; "p" with "nidp/app/logout" inserts a slash, giving the same
     * result; "p" with "/nidp/app/logout" is concatenated as is.
     */
    private static String buildEndPoint(@NonNull String providerUrl, @NonNull String strPath)
    {
        if (providerUrl.endsWith("/") && strPath.startsWith("/")) {
            // lastIndexOf finds the trailing slash checked just above, so substring removes
            // exactly that one character.
            return (providerUrl.substring(0, providerUrl.lastIndexOf("/")) + strPath);
        }

        String strSeparator = "";

        if (!providerUrl.endsWith("/")) {
            if (!strPath.startsWith("/")) {
                strSeparator = "/";
            }
        } else if (false == strPath.startsWith("/")) {
            strSeparator = "/";
        }

        return providerUrl + strSeparator + strPath;

    }

    /**
     * Only the provider URL is printed, so two providers with the same URL look alike in logs.
     */
    @Override
    public String toString()
    {
        return getProviderUrl();
    }

    /**
     * Folds the configuration fields into one value in a fixed order, starting from
     * HashUtil.MAGIC_PRIME; providerType is left out. IdentityProviderUtil.equals compares
     * providers only through this value, so a field left out here is ignored when provider lists
     * are compared.
     */
    @Override
    public int hashCode()
    {
        int code = HashUtil.MAGIC_PRIME;

        code = HashUtil.hash(code, getProviderUrl());

        code = HashUtil.hash(code, getClientId());

        code = HashUtil.hash(code, getClientSecret());

        code = HashUtil.hash(code, getRedirectUri());

        code = HashUtil.hash(code, getScope());

        code = HashUtil.hash(code, getDiscoveryEndPoint());

        code = HashUtil.hash(code, getAuthorizationEndPoint());

        code = HashUtil.hash(code, getTokenEndPoint());

        code = HashUtil.hash(code, getRegistrationEndPoint());

        code = HashUtil.hash(code, getUserInfoEndPoint());

        code = HashUtil.hash(code, getLogoutEndPoint());

        code = HashUtil.hash(code, getTokenRevocationEndPoint());

        code = HashUtil.hash(code, getTokenRevocationMethod());

        code = HashUtil.hash(code, getTokenRevocationParameterFormatString());

        return code;
    }
}
