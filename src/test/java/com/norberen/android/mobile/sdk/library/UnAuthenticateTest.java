/*
 * Tests sign-out against the local IdentityProviderServer. Each test prepares a stored provider,
 * runs an unauthenticator through serviceContext and waits for the report its callback delivers.
 * It then checks the report's flags against what the server saw: the requests it recorded and
 * whether it still holds the refresh token. Token revocation and browser-based logout can each be
 * disallowed, unconfigured, rejected or timed out, and the tests show which of these keep a run
 * successful and which make it partial.
 */
package com.norberen.android.mobile.sdk.library;

import static org.junit.Assert.*;

import host.Browser;
import host.IdentityProviderServer;

import org.junit.Test;

public class UnAuthenticateTest extends SdkTestCase
{
	/**
	 * Written by the callback of every builder that unAuthenticator() makes, so only one report
	 * can be awaited at a time.
	 */
	private UnAuthenticatorReport report;

	/**
	 * Sets the authorization and token end points but neither logout nor revocation, so each test
	 * adds only what it needs; missingConfigurationIsRecorded relies on both being absent.
	 */
	private IdentityProviderBuilder configuredProvider()
	{
		return provider().setAuthorizationEndPoint(IdentityProviderServer.AUTHORIZATION).setTokenEndPoint(IdentityProviderServer.TOKEN);
	}

	private UnAuthenticatorBuilder unAuthenticator()
	{
		return serviceContext.getUnAuthenticatorBuilder(activity, r -> report = r);
	}

	private UnAuthenticatorReport unauthenticate(UnAuthenticatorBuilder builder) throws Exception
	{
		// Without this reset, a report left by an earlier run in the same test would satisfy the
		// wait below at once.
		report = null;
		serviceContext.unauthenticate(builder.build());
		await(() -> null != report);
		return report;
	}

	@Test
	public void signsOut() throws Exception
	{
		signIn(provider().build());
		String refreshToken = serviceContext.getRefreshToken(context);
		UnAuthenticatorReport report = unauthenticate(unAuthenticator());

		IdentityProviderServer.Request revocation = server.requests(IdentityProviderServer.REVOCATION).get(0);
		assertEquals("POST", revocation.method);
		assertEquals(refreshToken, revocation.parameters.get("token"));
		assertFalse(server.isRefreshTokenValid(refreshToken));
		assertNull(serviceContext.getAuthentication());
		// Logout loads the logout page exactly once; the three browser flags follow the Custom
		// Tabs navigation events that host.Browser sends around that load.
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
		// Sends revocation by GET with a format string that includes the client secret; the server
		// reads client_id and client_secret from the query, so this revocation succeeds.
		IdentityProviderBuilder builder = configuredProvider().setLogoutEndPoint(IdentityProviderServer.LOGOUT)
				.setTokenRevocationEndPoint(IdentityProviderServer.REVOCATION).setTokenRevocationMethod(IdentityProvider.REVOCATION_TOKEN_METHOD_GET);
		signIn(builder.setTokenRevocationParameterFormatString("token={$REFRESHTOKEN}&client_id={$CLIENTID}&client_secret={$CLIENTSECRET}").build());
		String refreshToken = serviceContext.getRefreshToken(context);
		UnAuthenticatorReport report = unauthenticate(unAuthenticator());
		IdentityProviderServer.Request revocation = server.requests(IdentityProviderServer.REVOCATION).get(0);
		assertEquals("GET", revocation.method);
		assertEquals(refreshToken, revocation.parameters.get("token"));
		assertFalse(server.isRefreshTokenValid(refreshToken));
		assertTrue(report.isSuccessfulUnAuthentication());

		// Same builder without client_secret: the server answers 401 and keeps the token. Local
		// authentication is still cleared, which makes the run partial but not failed.
		signIn(builder.setTokenRevocationParameterFormatString("token={$REFRESHTOKEN}&client_id={$CLIENTID}").build());
		refreshToken = serviceContext.getRefreshToken(context);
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
		signIn(configuredProvider().setLogoutEndPoint(IdentityProviderServer.LOGOUT).setTokenRevocationEndPoint(IdentityProviderServer.REVOCATION)
				.setTokenRevocationParameterFormatString(IdentityProviderImpl.NIDP_ENDPOINT_TOKENREVOKE_PARAMETER_FORMAT_STRING).build());
		String refreshToken = serviceContext.getRefreshToken(context);
		// With revocation disallowed, no revocation request arrives and the token stays valid, yet
		// the run still counts as successful, so a disallowed step is not a failure.
		UnAuthenticatorReport report = unauthenticate(unAuthenticator().setDisallowTokenRevocation(true));
		assertTrue(report.tokenRevocationDisallowed());
		assertFalse(report.tokenRevocationInitiated());
		assertTrue(server.requests(IdentityProviderServer.REVOCATION).isEmpty());
		assertTrue(server.isRefreshTokenValid(refreshToken));
		assertTrue(report.isSuccessfulUnAuthentication());

		// Reuses the provider stored by the first run. The revocation count of 1 below is this
		// run's request alone, since the first run sent none.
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
		// With neither step configured, each step records a configuration-missing exception and no
		// request reaches the server at all, but the local sign-in is still cleared, giving a
		// partial result.
		signIn(configuredProvider().build());
		UnAuthenticatorReport report = unauthenticate(unAuthenticator());
		assertTrue(report.getTokenRevocationExceptions().contains(AuthenticatorException.TOKEN_REVOCATION_CONFIGURATION_MISSING));
		assertTrue(report.getBrowserBasedLogoutExceptions().contains(AuthenticatorException.BROWSER_BASED_LOGOUT_CONFIGURATION_MISSING));
		assertTrue(server.requests.isEmpty());
		assertNull(serviceContext.getAuthentication());
		assertTrue(report.isPartialUnAuthentication());

		// With no stored provider, the SDK reports it cannot resolve one, and the browser step
		// still reports its configuration as missing.
		serviceContext.deleteIdentityProvider(context);
		report = unauthenticate(unAuthenticator());
		assertTrue(report.getAuthenticatorExceptions().contains(AuthenticatorException.IDENTITY_PROVIDER_NOT_RESOLVABLE));
		assertTrue(report.getBrowserBasedLogoutExceptions().contains(AuthenticatorException.BROWSER_BASED_LOGOUT_CONFIGURATION_MISSING));
	}

	@Test
	public void silentBrowserTimesOutAfterTheMinimum() throws Exception
	{
		signIn(provider().build());
		// host.Browser now returns without loading the page or sending navigation events, so
		// logout can only end by timing out.
		Browser.closeTab = true;
		// Asks for a timeout of 1; the assertion on getDuration checks that the wait lasted at
		// least TIMEOUT_MINIMUM instead.
		UnAuthenticatorReport report = unauthenticate(unAuthenticator().setTimeout(1));
		assertTrue(report.logoutTimedOut());
		assertTrue(report.getDuration() >= UnAuthenticatorBuilder.TIMEOUT_MINIMUM);
		assertFalse(report.browserBasedLogoutFinished());
		assertTrue(report.isPartialUnAuthentication());
	}

	@Test
	public void refusesSecondRun() throws Exception
	{
		// A null callback and a null activity each fail in build with a shared exception instance,
		// so assertSame compares by identity.
		assertSame(AuthenticatorException.CLIENT_CALLBACK_MISSING, assertThrows(AuthenticatorException.class, serviceContext.getUnAuthenticatorBuilder(activity, null)::build));
		assertSame(AuthenticatorException.AUTHENTICATOR_CREATION_NO_APPLICATION_CONTEXT, assertThrows(AuthenticatorException.class, serviceContext.getUnAuthenticatorBuilder(null, r -> {})::build));

		// The browser is not run until the wait below, so the first run stays live.
		serviceContext.putIdentityProvider(context, provider().build());
		UnAuthenticator first = unAuthenticator().build();
		UnAuthenticator second = unAuthenticator().build();
		serviceContext.unauthenticate(first);
		assertSame(AuthenticatorException.ACTIVE_AUTHENTICATION, assertThrows(AuthenticatorException.class, () -> serviceContext.unauthenticate(second)));
		// The report field is still null here, as JUnit runs each test on a fresh instance.
		await(() -> null != report);
		assertTrue(report.browserBasedLogoutFinished());
		// Once first has finished, starting the same object again is refused instead of re-running
		// it.
		assertSame(AuthenticatorException.CANNOT_REUSE_AUTHENTICATOR, assertThrows(AuthenticatorException.class, () -> serviceContext.unauthenticate(first)));
	}
}
