/*
 * Base class for background requests. The constructor stores the destination, request headers and
 * callback; subclasses run the request off the main thread and record the response code, body,
 * content type, length, headers, token state or exception through the setters. When the background
 * step ends, onPostExecute passes the task itself to the callback, so results must be set before
 * doInBackground returns.
 */
package com.norberen.android.mobile.sdk.library;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

public abstract class InvokeTask extends AsyncTask<Void, Void, Void>
{
    private String destinationUrl;
    private Map<String, String> requestHeaders;
    private String accessToken;
    private boolean accessTokenRefreshed;
    private InvokeClientCallback callback;
    /**
     * Stays 0 until a subclass records a response; contentLength also defaults to 0.
     */
    private int httpResponseCode;
    private ByteArrayOutputStream httpBinaryPayload;
    private String contentType;
    private long contentLength;
    private Map<String,List<String>> responseHeaders;
    /**
     * Null unless a subclass records a failure.
     */
    private Exception exception;

    /**
     * No headers and no callback, so nothing is told when the task completes.
     */
    public InvokeTask(@NonNull String destinationUrl)
    {
        this(destinationUrl
            ,null
            ,null
        );
    }

    public InvokeTask(@NonNull String destinationUrl,
        @Nullable Map<String,String> requestHeaders,
        @Nullable InvokeClientCallback callback)
    {
        this.destinationUrl = destinationUrl;

        this.requestHeaders = requestHeaders;

        this.callback = callback;
    }

    protected String getDestinationUrl() {
        return destinationUrl;
    }

    protected Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public int getHttpResponseCode()
    {
        return httpResponseCode;
    }

    protected void setHttpResponseCode(int httpResponseCode)
    {
        this.httpResponseCode = httpResponseCode;
    }

    public ByteArrayOutputStream getHttpBinaryPayload()
    {
        return httpBinaryPayload;
    }

    protected void setHttpBinaryPayload(ByteArrayOutputStream httpBinaryPayload)
    {
        this.httpBinaryPayload = httpBinaryPayload;
    }

    void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }

    void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public long getContentLength() {
        return contentLength;
    }

    void setResponseHeaders(Map<String,List<String>> responseHeaders) {
        this.responseHeaders = responseHeaders;
    }

    public Map<String,List<String>> getResponseHeaders() {
        return responseHeaders;
    }

    void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    void setAccessTokenRefreshed(boolean accessTokenRefreshed) {
        this.accessTokenRefreshed = accessTokenRefreshed;
    }

    public boolean isAccessTokenRefreshed() {
        return accessTokenRefreshed;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }

    /**
     * Runs on the main thread after doInBackground; without a callback, the results can only be
     * reached through a reference to the task.
     */
    @Override
    protected void onPostExecute(Void result)
    {
        if (null != callback) {
            callback.onInvokeComplete(this);
        }
    }

}
