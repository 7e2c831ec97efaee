package com.norberen.android.mobile.sdk.library;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;

import host.Browser;
import host.Device;
import host.IdentityProviderServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnAuthenticateTest
{
	private Context context;
	private Activity activity;
	private ServiceContext serviceContext;
	private IdentityProviderServer server;
	private AuthenticatorReport authenticatorReport;
	private UnAuthenticatorReport report;

	@Before
	public void setUp() throws Exception
	{
		Device.start(RuntimeEnvironment.getApplication());
		context = RuntimeEnvironment.getApplication();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		server = Fixtures.server();
		serviceContext = ServiceContextFactory.getInstance();
		serviceContext.onStart(context);
		serviceContext.deleteIdentityProvider(context);
		serviceContext.deleteAuthentication(context);
	}

	private IdentityProviderBuilder provider()
	{
		return serviceContext.getIdentityProviderBuilder(server.getUrl(), Fixtures.CLIENT_ID, Fixtures.CLIENT_SECRET, Fixtures.REDIRECT_URI)
				.setAuthorizationEndPoint(IdentityProviderServer.AUTHORIZATION).setTokenEndPoint(IdentityProviderServer.TOKEN);
	}

	/**
	 * Signs in through the browser with the given provider and returns the refresh token.
	 */
	private String signIn(IdentityProvider identityProvider) throws Exception
	{
		serviceContext.putIdentityProvider(context, identityProvider);
		authenticatorReport = null;
		serviceContext.authenticate(serviceContext.getAuthenticatorBuilder(activity, r -> authenticatorReport = r).build());
		Fixtures.await(() -> null != authenticatorReport);
		server.requests.clear();
		return serviceContext.getRefreshToken(context);
	}

	private UnAuthenticatorBuilder unAuthenticator()
	{
		return serviceContext.getUnAuthenticatorBuilder(activity, r -> report = r);
	}

	private UnAuthenticatorReport unauthenticate(UnAuthenticatorBuilder builder) throws Exception
	{
		report = null;
		serviceContext.unauthenticate(builder.build());
		Fixtures.await(() -> null != report);
		return report;
	}

	@Test
	public void signsOut() throws Exception
	{
		String refreshToken = signIn(serviceContext.getIdentityProviderBuilder(server.getUrl(), Fixtures.CLIENT_ID, Fixtures.CLIENT_SECRET, Fixtures.REDIRECT_URI).build());
		UnAuthenticatorReport report = unauthenticate(unAuthenticator());

		IdentityProviderServer.Request revocation = server.requests(IdentityProviderServer.REVOCATION).get(0);
		assertEquals("POST", revocation.method);
		assertEquals(refreshToken, revocation.parameters.get("token"));
		assertFalse(server.isRefreshTokenValid(refreshToken));
		assertNull(serviceContext.getAuthentication());
		assertEquals(1, server.requests(IdentityProviderServer.LOGOUT).size());
		assertTrue(report.tokenRevocationInitiated());
		assertTrue(report.browserBasedLogoutInitiated());
		assertTrue(report.browserBasedLogoutStarted());
		assertTrue(report.browserBasedLogoutFinished());
		assertFalse(report.logoutTimedOut());
		assertTrue(report.isSuccessfulUnAuthentication());
		assertFalse(report.isPartialUnAuthentication());
	}

	@Test
	public void revokesWithGetAndReportsErrorStatus() throws Exception
	{
		IdentityProviderBuilder builder = provider().setLogoutEndPoint(IdentityProviderServer.LOGOUT)
				.setTokenRevocationEndPoint(IdentityProviderServer.REVOCATION).setTokenRevocationMethod(IdentityProvider.REVOCATION_TOKEN_METHOD_GET);
		String refreshToken = signIn(builder.setTokenRevocationParameterFormatString("token={$REFRESHTOKEN}&client_id={$CLIENTID}&client_secret={$CLIENTSECRET}").build());
		UnAuthenticatorReport report = unauthenticate(unAuthenticator());
		IdentityProviderServer.Request revocation = server.requests(IdentityProviderServer.REVOCATION).get(0);
		assertEquals("GET", revocation.method);
		assertEquals(refreshToken, revocation.parameters.get("token"));
		assertFalse(server.isRefreshTokenValid(refreshToken));
		assertTrue(report.isSuccessfulUnAuthentication());

		refreshToken = signIn(builder.setTokenRevocationParameterFormatString("token={$REFRESHTOKEN}&client_id={$CLIENTID}").build());
		report = unauthenticate(unAuthenticator());
		assertEquals("HTTP Error: Status Code: 401", report.getTokenRevocationExceptions().iterator().next().getMessage());
		assertTrue(server.isRefreshTokenValid(refreshToken));
		assertNull(serviceContext.getAuthentication());
		assertTrue(report.isPartialUnAuthentication());
		assertFalse(report.isFailedUnAuthentication());
	}

	@Test
	public void disallowedStepsAreSkipped() throws Exception
	{
		String refreshToken = signIn(provider().setLogoutEndPoint(IdentityProviderServer.LOGOUT).setTokenRevocationEndPoint(IdentityProviderServer.REVOCATION)
				.setTokenRevocationParameterFormatString(IdentityProviderImpl.NIDP_ENDPOINT_TOKENREVOKE_PARAMETER_FORMAT_STRING).build());
		UnAuthenticatorReport report = unauthenticate(unAuthenticator().setDisallowTokenRevocation(true));
		assertTrue(report.tokenRevocationDisallowed());
		assertFalse(report.tokenRevocationInitiated());
		assertTrue(server.requests(IdentityProviderServer.REVOCATION).isEmpty());
		assertTrue(server.isRefreshTokenValid(refreshToken));
		assertTrue(report.isSuccessfulUnAuthentication());

		signIn(serviceContext.getIdentityProvider());
		report = unauthenticate(unAuthenticator().setDisallowBrowserBasedLogout(true));
		assertTrue(report.browserBasedLogoutDisallowed());
		assertFalse(report.browserBasedLogoutInitiated());
		assertTrue(server.requests(IdentityProviderServer.LOGOUT).isEmpty());
		assertEquals(1, server.requests(IdentityProviderServer.REVOCATION).size());
		assertTrue(report.isSuccessfulUnAuthentication());
	}

	@Test
	public void missingConfigurationIsRecorded() throws Exception
	{
		signIn(provider().build());
		UnAuthenticatorReport report = unauthenticate(unAuthenticator());
		assertTrue(report.getTokenRevocationExceptions().contains(AuthenticatorException.TOKEN_REVOCATION_CONFIGURATION_MISSING));
		assertTrue(report.getBrowserBasedLogoutExceptions().contains(AuthenticatorException.BROWSER_BASED_LOGOUT_CONFIGURATION_MISSING));
		assertTrue(server.requests.isEmpty());
		assertNull(serviceContext.getAuthentication());
		assertTrue(report.isPartialUnAuthentication());

		serviceContext.deleteIdentityProvider(context);
		report = unauthenticate(unAuthenticator());
		assertTrue(report.getAuthenticatorExceptions().contains(AuthenticatorException.IDENTITY_PROVIDER_NOT_RESOLVABLE));
		assertTrue(report.getBrowserBasedLogoutExceptions().contains(AuthenticatorException.BROWSER_BASED_LOGOUT_CONFIGURATION_MISSING));
	}

	@Test
	public void silentBrowserTimesOutAfterTheMinimum() throws Exception
	{
		signIn(serviceContext.getIdentityProviderBuilder(server.getUrl(), Fixtures.CLIENT_ID, Fixtures.CLIENT_SECRET, Fixtures.REDIRECT_URI).build());
		Browser.closeTab = true;
		UnAuthenticatorReport report = unauthenticate(unAuthenticator().setTimeout(1));
		assertTrue(report.logoutTimedOut());
		assertTrue(report.getDuration() >= UnAuthenticatorBuilder.TIMEOUT_MINIMUM);
		assertFalse(report.browserBasedLogoutFinished());
		assertTrue(report.isPartialUnAuthentication());
	}

	@Test
	public void refusesSecondRun() throws Exception
	{
		assertBuildFails(AuthenticatorException.CLIENT_CALLBACK_MISSING, serviceContext.getUnAuthenticatorBuilder(activity, null));
		assertBuildFails(AuthenticatorException.AUTHENTICATOR_CREATION_NO_APPLICATION_CONTEXT, serviceContext.getUnAuthenticatorBuilder(null, r -> {}));

		// The browser is not run until the wait below, so the first run stays live.
		serviceContext.putIdentityProvider(context, serviceContext.getIdentityProviderBuilder(server.getUrl(), Fixtures.CLIENT_ID, Fixtures.CLIENT_SECRET, Fixtures.REDIRECT_URI).build());
		UnAuthenticator first = unAuthenticator().build();
		serviceContext.unauthenticate(first);
		assertUnauthenticateFails(AuthenticatorException.ACTIVE_AUTHENTICATION, unAuthenticator().build());
		Fixtures.await(() -> null != report);
		assertTrue(report.browserBasedLogoutFinished());
		assertUnauthenticateFails(AuthenticatorException.CANNOT_REUSE_AUTHENTICATOR, first);
	}

	private static void assertBuildFails(AuthenticatorException expected, UnAuthenticatorBuilder builder)
	{
		try
		{
			builder.build();
			fail();
		}
		catch (AuthenticatorException e)
		{
			assertSame(expected, e);
		}
	}

	private void assertUnauthenticateFails(AuthenticatorException expected, UnAuthenticator unAuthenticator)
	{
		try
		{
			serviceContext.unauthenticate(unAuthenticator);
			fail();
		}
		catch (AuthenticatorException e)
		{
			assertSame(expected, e);
		}
	}
}
