package com.norberen.android.mobile.sdk.library;

import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Revokes the refresh token at the identity provider's token revocation end point, sending the
 * formatted revocation parameters as a form body (POST) or as the query string (GET), and reports
 * the HTTP status, or the exception, to the UnAuthenticateCompleteCallback.
 */
class UnAuthenticateRevokeTask extends AsyncTask<Void, Void, Void>
{
	private String accessToken;
	private String refreshToken;
	private IdentityProvider identityProvider;
	private UnAuthenticateCompleteCallback completeCallback;

	UnAuthenticateRevokeTask(@Nullable String accessToken, @NonNull String refreshToken, @NonNull IdentityProvider identityProvider, @NonNull UnAuthenticateCompleteCallback completeCallback)
	{
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		this.identityProvider = identityProvider;
		this.completeCallback = completeCallback;
	}

	/**
	 * Reports from the background thread: UnAuthenticationProfile polls the callback from its own
	 * thread, not from the main thread.
	 */
	@Override
	protected Void doInBackground(Void... params)
	{
		try
		{
			String parameters = IdentityProviderUtil.formatTokenRevocationParameterString(identityProvider, refreshToken, accessToken);
			Uri endPoint = identityProvider.getTokenRevocationEndPoint();
			boolean bPost = IdentityProvider.REVOCATION_TOKEN_METHOD_POST.equals(identityProvider.getTokenRevocationMethod());
			if (!bPost)
				endPoint = Uri.parse(endPoint.toString() + (null == endPoint.getQuery() ? "?" : "&") + parameters);

			HttpsURLConnection connection = (HttpsURLConnection) new URL(endPoint.toString()).openConnection();
			connection.setRequestMethod(identityProvider.getTokenRevocationMethod());
			if (bPost)
			{
				// Write the parameters as a form body.
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = connection.getOutputStream();
				os.write(parameters.getBytes("UTF-8"));
				os.close();
			}

			int statusCode = connection.getResponseCode();
			connection.disconnect();
			completeCallback.onTokenRevocationComplete(statusCode);
		}
		catch (Exception e)
		{
			completeCallback.onTokenRevocationComplete(e);
		}

		return null;
	}
}
