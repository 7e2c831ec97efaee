package com.norberen.android.mobile.sdk.library;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import java.util.concurrent.Callable;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenResponse;

/**
 * Shared test helpers: a signed-in AuthState as the code exchange leaves it, and a wait that keeps
 * the main looper running while the SDK's threads and tasks work.
 */
class Fixtures
{
	static AuthState authState(String accessToken, String refreshToken, long expiresAt)
	{
		AuthorizationServiceConfiguration config = new AuthorizationServiceConfiguration(Uri.parse("https://idp.test/authz"), Uri.parse("https://idp.test/token"));
		AuthorizationRequest request = new AuthorizationRequest.Builder(config, "client", ResponseTypeValues.CODE, Uri.parse("app:/done")).build();
		AuthorizationResponse response = new AuthorizationResponse.Builder(request).setAuthorizationCode("code").build();
		TokenResponse tokens = new TokenResponse.Builder(response.createTokenExchangeRequest())
				.setTokenType("Bearer").setAccessToken(accessToken).setRefreshToken(refreshToken)
				.setAccessTokenExpirationTime(expiresAt).build();
		return new AuthState(response, tokens, null);
	}

	static void await(Callable<Boolean> done) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (!done.call() && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("timed out", done.call());
	}
}
