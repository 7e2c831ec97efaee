package com.norberen.android.mobile.sdk.library;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import host.Device;
import host.IdentityProviderServer;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenResponse;

/**
 * Shared test helpers: the provider stand-in for the test client, a signed-in AuthState as the code
 * exchange leaves it, and a wait that runs the device while the SDK's threads and tasks work.
 */
class Fixtures
{
	static final String CLIENT_ID = "client";
	static final String CLIENT_SECRET = "secret";
	static final String REDIRECT_URI = "app.test:/done";
	private static IdentityProviderServer server;

	static IdentityProviderServer server() throws Exception
	{
		if (null == server)
		{
			server = new IdentityProviderServer(CLIENT_ID, CLIENT_SECRET, REDIRECT_URI);
			server.start();
		}
		server.requests.clear();
		server.tokenLifetimeSeconds = 3600;
		return server;
	}

	static AuthState authState(IdentityProvider provider, String accessToken, String refreshToken, long expiresAt)
	{
		AuthorizationServiceConfiguration config = new AuthorizationServiceConfiguration(provider.getAuthorizationEndPoint(), provider.getTokenEndPoint());
		AuthorizationRequest request = new AuthorizationRequest.Builder(config, provider.getClientId(), ResponseTypeValues.CODE, provider.getRedirectUri()).build();
		AuthorizationResponse response = new AuthorizationResponse.Builder(request).setAuthorizationCode("code").build();
		TokenResponse tokens = new TokenResponse.Builder(response.createTokenExchangeRequest())
				.setTokenType("Bearer").setAccessToken(accessToken).setRefreshToken(refreshToken)
				.setAccessTokenExpirationTime(expiresAt).build();
		return new AuthState(response, tokens, null);
	}

	static void await(Callable<Boolean> done) throws Exception
	{
		assertTrue("timed out", Device.runUntil(done));
	}
}
