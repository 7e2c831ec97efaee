package com.norberen.android.mobile.sdk.library;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class InvokeTaskHttpGet extends InvokeTask
{

	public InvokeTaskHttpGet(@NonNull String destinationUrl, @Nullable Map<String, String> requestHeaders, @NonNull InvokeClientCallback callback)
	{
		super(destinationUrl, requestHeaders, callback);
	}

	/**
	 * Override this method to perform a computation on a background thread. The
	 * specified parameters are the parameters passed to
	 * {@link #execute(Object[])} by the caller of this task.
	 * <p/>
	 * This method can call {@link #publishProgress} to publish updates
	 * on the UI thread.
	 *
	 * @param params The parameters of the task.
	 * @return A result, defined by the subclass of this task.
	 * @see #onPreExecute()
	 * @see #onPostExecute
	 * @see #publishProgress
	 */
	@Override
	protected Void doInBackground(Void... params)
	{
		if (null != getException() || null == getAccessToken())
			return null;

		try
		{
			// Do not encode the URL to try to retain its query string.
			URL url = new URL(getDestinationUrl());
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Authorization", "Bearer " + getAccessToken());

			// Write any caller HTTP header name/value pairs to the underlying request.
			Map<String, String> requestHeaders = getRequestHeaders();
			if (null != requestHeaders)
			{
				for (String name : requestHeaders.keySet())
				{
					String value = requestHeaders.get(name);
					connection.setRequestProperty(name, value);
				}
			}
			// Get response data.
			setHttpResponseCode(connection.getResponseCode());
			setContentType(connection.getContentType());
			setContentLength(connection.getContentLength());
			setResponseHeaders(connection.getHeaderFields());

			// Read the response input stream and build a byte array output stream of its bytes.
			ByteArrayOutputStream httpBinaryPayload = new ByteArrayOutputStream();
			byte[] arBytes = new byte[2048];
			InputStream is = connection.getInputStream();
			int iReallyRead = is.read(arBytes);
			while (-1 != iReallyRead)
			{
				httpBinaryPayload.write(arBytes, 0, iReallyRead);
				iReallyRead = is.read(arBytes);
			}
			is.close();
			setHttpBinaryPayload(httpBinaryPayload);
		}
		catch (Exception e)
		{
			setException(e);
		}

		return null;
	}
}
