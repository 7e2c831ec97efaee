package com.norberen.android.mobile.sdk.library;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.Callable;

import host.Device;
import host.IdentityProviderServer;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenResponse;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts each test as an app starts the SDK, on the device and provider stand-ins, with nothing
 * stored; the SDK's instance and its caches live on from test to test, as in one app process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase
{
	static final String CLIENT_ID = "client";
	static final String CLIENT_SECRET = "secret";
	static final String REDIRECT_URI = "app.test:/done";
	private static IdentityProviderServer startedServer;

	protected Context context;
	protected Activity activity;
	protected ServiceContext serviceContext;
	protected IdentityProviderServer server;

	@Before
	public void setUp() throws Exception
	{
		context = RuntimeEnvironment.getApplication();
		Device.start(RuntimeEnvironment.getApplication());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		if (null == startedServer)
		{
			startedServer = new IdentityProviderServer(CLIENT_ID, CLIENT_SECRET, REDIRECT_URI);
			startedServer.start();
		}
		server = startedServer;
		server.requests.clear();
		server.tokenLifetimeSeconds = 3600;
		serviceContext = ServiceContextFactory.getInstance();
		serviceContext.onStart(context);
		serviceContext.deleteIdentityProvider(context);
		serviceContext.deleteAuthentication(context);
	}

	/**
	 * A builder for the provider stand-in, with its built-in end points unless others are set.
	 */
	IdentityProviderBuilder provider()
	{
		return serviceContext.getIdentityProviderBuilder(server.getUrl(), CLIENT_ID, CLIENT_SECRET, REDIRECT_URI);
	}

	/**
	 * An AuthState as the code exchange with the given provider leaves it.
	 */
	static AuthState authState(IdentityProvider provider, String accessToken, String refreshToken, Long expiresAt)
	{
		AuthorizationServiceConfiguration config = new AuthorizationServiceConfiguration(provider.getAuthorizationEndPoint(), provider.getTokenEndPoint());
		AuthorizationRequest request = new AuthorizationRequest.Builder(config, provider.getClientId(), ResponseTypeValues.CODE, provider.getRedirectUri()).build();
		AuthorizationResponse response = new AuthorizationResponse.Builder(request).setAuthorizationCode("code").build();
		TokenResponse tokens = new TokenResponse.Builder(response.createTokenExchangeRequest())
				.setTokenType("Bearer").setAccessToken(accessToken).setRefreshToken(refreshToken)
				.setAccessTokenExpirationTime(expiresAt).build();
		return new AuthState(response, tokens, null);
	}

	void putAuthentication(String accessToken, String refreshToken, Long expiresAt)
	{
		((ServiceContextImpl) serviceContext).putAuthentication(context, authState(serviceContext.getIdentityProvider(), accessToken, refreshToken, expiresAt));
	}

	/**
	 * Signs in through the browser with the given provider, then forgets the provider's requests.
	 */
	void signIn(IdentityProvider identityProvider) throws Exception
	{
		final AuthenticatorReport[] report = new AuthenticatorReport[1];
		serviceContext.putIdentityProvider(context, identityProvider);
		serviceContext.authenticate(serviceContext.getAuthenticatorBuilder(activity, r -> report[0] = r).build());
		await(() -> null != report[0]);
		server.requests.clear();
	}

	/**
	 * Runs the device while the SDK's threads and tasks work, until done holds.
	 */
	static void await(Callable<Boolean> done) throws Exception
	{
		assertTrue("timed out", Device.runUntil(done));
	}
}
