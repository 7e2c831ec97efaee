/*
 * Drives the SDK's sign-in, token refresh and fresh-token calls end to end against the in-process
 * identity provider server, with the browser, device rotation and tab closing controlled through
 * host flags. Each test builds a provider, calls authenticate or invokeWithFreshToken, and waits
 * on fields that the callbacks set: report and reports for sign-in, invoked for calls. The
 * assertions compare the report with what the service context stored and with the requests the
 * server logged for each end point. setUp clears that log, and signIn clears it again, so the
 * request counts cover only what a test does after that point. Flags such as Device.rotate and
 * Browser.closeTab are set before the call they are meant to affect.
 */
package com.norberen.android.mobile.sdk.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Collections;

import host.Browser;
import host.Device;
import host.IdentityProviderServer;

import net.openid.appauth.AuthorizationException;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AuthenticateTest extends SdkTestCase
{
	/**
	 * Latest sign-in report. It is cleared before each authenticate so that the wait only ends on
	 * the new report.
	 */
	private AuthenticatorReport report;
	/**
	 * Counts every callback delivery, so tests can check that a sign-in reported exactly once. It
	 * is never reset within a test.
	 */
	private int reports;
	/**
	 * Holds the finished task from invoke; it is cleared before each call.
	 */
	private InvokeTask invoked;

	/**
	 * Returns a new builder on each call, whose callback writes both fields. Tests chain flags
	 * onto it before calling build.
	 */
	private AuthenticatorBuilder authenticator()
	{
		return serviceContext.getAuthenticatorBuilder(activity, r -> {
			report = r;
			reports++;
		});
	}

	/**
	 * Clears report first, because a report left from an earlier sign-in would end the wait at
	 * once.
	 */
	private AuthenticatorReport authenticate(AuthenticatorBuilder builder) throws Exception
	{
		report = null;
		serviceContext.authenticate(builder.build());
		await(() -> null != report);
		return report;
	}

	@Test
	public void signsInThroughTheBrowserWithDiscovery() throws Exception
	{
		// With a discovery end point, the authorization and token end points are learned from the
		// server. The report therefore shows a configuration refresh, and the stored provider then
		// carries the server's authorization URL.
		serviceContext.putIdentityProvider(context, provider().setDiscoveryEndPoint(IdentityProviderServer.DISCOVERY).build());
		AuthenticatorReport report = authenticate(authenticator());

		assertFalse(report.existsAnyExceptions());
		assertNotNull(report.getAccessToken());
		assertEquals(report.getAccessToken(), serviceContext.getAccessToken(context));
		// 3500000 ms leaves 100 s of slack under the 3600 s token lifetime that setUp sets on the
		// server.
		assertTrue(report.getAccessTokenExpirationTime() > System.currentTimeMillis() + 3500000);
		assertTrue(report.identityProviderConfigurationRefreshInitiated());
		assertTrue(report.refreshTokenRefreshInitiated());
		assertEquals(server.getUrl() + IdentityProviderServer.AUTHORIZATION, serviceContext.getIdentityProvider().getAuthorizationEndPoint().toString());
		assertEquals(server.getUrl() + IdentityProviderServer.AUTHORIZATION, report.getIdentityProvider().getAuthorizationEndPoint().toString());
		// Discovery is fetched exactly once for this sign-in.
		assertEquals(1, server.requests(IdentityProviderServer.DISCOVERY).size());
		assertNotNull(server.requests(IdentityProviderServer.TOKEN).get(0).parameters.get("revocation_display_name"));
	}

	@Test
	public void signsInThroughTheBrowserWithConfiguredEndPoints() throws Exception
	{
		// Both end points are configured directly, so no discovery request is made and no
		// configuration refresh is reported.
		serviceContext.putIdentityProvider(context, provider().setAuthorizationEndPoint(IdentityProviderServer.AUTHORIZATION).setTokenEndPoint(IdentityProviderServer.TOKEN).build());
		AuthenticatorReport report = authenticate(authenticator());

		assertFalse(report.existsAnyExceptions());
		assertFalse(report.identityProviderConfigurationRefreshInitiated());
		assertEquals(report.getAccessToken(), serviceContext.getAccessToken(context));
		// The stored refresh token is one the server accepts, so later refreshes can use it.
		assertTrue(server.isRefreshTokenValid(serviceContext.getRefreshToken(context)));
		assertEquals(0, server.requests(IdentityProviderServer.DISCOVERY).size());
		assertNotNull(server.requests(IdentityProviderServer.AUTHORIZATION).get(0).parameters.get("revocation_id"));
	}

	@Test
	public void turningTheDeviceDuringTheCodeExchangeExchangesTheCodeOnce() throws Exception
	{
		serviceContext.putIdentityProvider(context, provider().build());
		// With rotation on, the asserts below require exactly one token request and exactly one
		// report.
		Device.rotate = true;
		AuthenticatorReport report = authenticate(authenticator());

		assertFalse(report.existsAnyExceptions());
		assertNotNull(report.getAccessToken());
		assertEquals(report.getAccessToken(), serviceContext.getAccessToken(context));
		assertEquals(1, server.requests(IdentityProviderServer.TOKEN).size());
		assertEquals(1, reports);
	}

	@Test
	public void cancelReportsUserCanceled() throws Exception
	{
		serviceContext.putIdentityProvider(context, provider().build());
		// closeTab closes the browser tab instead of finishing the sign-in. The authorization end
		// point is never reached, and AppAuth's user-canceled error ends up in the refresh-token
		// exceptions.
		Browser.closeTab = true;
		AuthenticatorReport report = authenticate(authenticator());

		assertTrue(report.getRefreshTokenRefreshExceptions().contains(AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW));
		assertNull(report.getAccessToken());
		// Nothing is stored after a cancel.
		assertNull(serviceContext.getAuthentication());
		assertEquals(0, server.requests(IdentityProviderServer.AUTHORIZATION).size());
	}

	@Test
	public void validStoredTokensCompleteWithoutTokenRequest() throws Exception
	{
		// signIn clears the server's request log, so any request seen after this line comes from
		// the second authenticate.
		signIn(provider().build());
		String accessToken = serviceContext.getAccessToken(context);
		AuthenticatorReport report = authenticate(authenticator());

		assertEquals(accessToken, report.getAccessToken());
		assertFalse(report.accessTokenRefreshInitiated());
		assertFalse(report.refreshTokenRefreshInitiated());
		// The stored tokens are still valid, so the second sign-in sends no request at all to the
		// server.
		assertTrue(server.requests.isEmpty());
	}

	@Test
	public void expiredForcedOrEarlyTokensAreRefreshed() throws Exception
	{
		// With a 30 s lifetime, the stored token counts as needing a refresh on the next
		// authenticate. The report marks this as an ordinary refresh, not an early one.
		server.tokenLifetimeSeconds = 30;
		signIn(provider().build());
		String accessToken = serviceContext.getAccessToken(context);
		AuthenticatorReport report = authenticate(authenticator());
		assertTrue(report.accessTokenRefreshInitiated());
		assertFalse(report.accessTokenRefreshBeforeExpirationInitiated());
		assertNotEquals(accessToken, report.getAccessToken());
		assertEquals(report.getAccessToken(), serviceContext.getAccessToken(context));
		// The refresh uses the refresh_token grant, not the browser.
		assertEquals("refresh_token", server.requests(IdentityProviderServer.TOKEN).get(0).parameters.get("grant_type"));

		server.tokenLifetimeSeconds = 3600;
		// A forced refresh goes to the token end point even though the token is valid. The new
		// token gets the restored 3600 s lifetime.
		report = authenticate(authenticator().setForceAccessTokenRefresh(true));
		assertTrue(report.accessTokenRefreshInitiated());
		assertTrue(report.getAccessTokenExpirationTime() > System.currentTimeMillis() + 3500000);

		// Asking for a refresh 2 h before expiry makes a 1 h token due now, so the early-refresh
		// flag is set. That makes three token requests in all (expired, forced and early) and none
		// through the browser.
		report = authenticate(authenticator().setAccessTokenRefreshBeforeExpirationBy(2 * 3600000));
		assertTrue(report.accessTokenRefreshBeforeExpirationInitiated());
		assertEquals(3, server.requests(IdentityProviderServer.TOKEN).size());
		assertEquals(0, server.requests(IdentityProviderServer.AUTHORIZATION).size());
	}

	@Test
	public void refusedRefreshFallsBackToTheBrowser() throws Exception
	{
		signIn(provider().build());
		// Stores an expired access token with a refresh token the server refuses. The refresh
		// fails and its error is recorded. A browser sign-in then follows, and it yields a refresh
		// token the server accepts.
		putAuthentication("old", "unknown", System.currentTimeMillis() - 1000);
		AuthenticatorReport report = authenticate(authenticator());

		assertTrue(report.accessTokenRefreshInitiated());
		assertFalse(report.getAccessTokenRefreshExceptions().isEmpty());
		assertTrue(report.refreshTokenRefreshInitiated());
		assertEquals(report.getAccessToken(), serviceContext.getAccessToken(context));
		assertTrue(server.isRefreshTokenValid(serviceContext.getRefreshToken(context)));

		// Forcing a refresh-token refresh goes through the browser again. The count of two
		// authorization requests covers both sign-ins since signIn cleared the log.
		report = authenticate(authenticator().setForceRefreshTokenRefresh(true));
		assertTrue(report.refreshTokenRefreshInitiated());
		assertEquals(2, server.requests(IdentityProviderServer.AUTHORIZATION).size());
	}

	@Test
	public void disallowedRefreshesEndInTheReport() throws Exception
	{
		signIn(provider().build());
		// The refresh token is known but the access token has expired, so only an access-token
		// refresh is needed. Disallowing it ends the sign-in with that exception and no token.
		putAuthentication("old", serviceContext.getRefreshToken(context), System.currentTimeMillis() - 1000);
		AuthenticatorReport report = authenticate(authenticator().setDisallowAccessTokenRefresh(true));
		assertTrue(report.getAccessTokenRefreshExceptions().contains(AuthenticatorException.ACCESS_TOKEN_REFRESH_REQUIRED_BUT_CLIENT_DISALLOWED));
		assertNull(report.getAccessToken());

		// With nothing stored, a browser sign-in would be needed. Disallowing it also ends in the
		// report, and neither of the two cases sent a request.
		serviceContext.deleteAuthentication(context);
		report = authenticate(authenticator().setDisallowRefreshTokenRefresh(true));
		assertTrue(report.getRefreshTokenRefreshExceptions().contains(AuthenticatorException.REFRESH_TOKEN_REFRESH_REQUIRED_BUT_CLIENT_DISALLOWED));
		assertTrue(server.requests.isEmpty());
	}

	@Test
	public void refusesInvalidAuthenticators() throws Exception
	{
		// These checks run inside build. A null context, a missing callback, and each
		// force/disallow pair for the same refresh each throw a matching shared constant, which is
		// why assertSame can be used.
		assertSame(AuthenticatorException.AUTHENTICATOR_CREATION_NO_APPLICATION_CONTEXT, assertThrows(AuthenticatorException.class, serviceContext.getAuthenticatorBuilder(null, r -> {})::build));
		assertSame(AuthenticatorException.CLIENT_CALLBACK_MISSING, assertThrows(AuthenticatorException.class, serviceContext.getAuthenticatorBuilder(activity, null)::build));
		assertSame(AuthenticatorException.MUTUALLY_EXCLUSIVE_FLAGS_IDENTITY_PROVIDER_REFRESH, assertThrows(AuthenticatorException.class, authenticator().setForceIdentityProviderRefresh(true).setDisallowIdentityProviderRefresh(true)::build));
		assertSame(AuthenticatorException.MUTUALLY_EXCLUSIVE_FLAGS_ACCESS_TOKEN_REFRESH, assertThrows(AuthenticatorException.class, authenticator().setForceAccessTokenRefresh(true).setDisallowAccessTokenRefresh(true)::build));
		assertSame(AuthenticatorException.MUTUALLY_EXCLUSIVE_FLAGS_REFRESH_TOKEN_REFRESH, assertThrows(AuthenticatorException.class, authenticator().setForceRefreshTokenRefresh(true).setDisallowRefreshTokenRefresh(true)::build));

		serviceContext.putIdentityProvider(context, provider().build());
		// Only one sign-in runs at a time. A second authenticator is refused while the first is
		// running, and a finished authenticator cannot be started again. Only the first one
		// reports.
		Authenticator first = authenticator().build();
		serviceContext.authenticate(first);
		Authenticator second = authenticator().build();
		assertSame(AuthenticatorException.ACTIVE_AUTHENTICATION, assertThrows(AuthenticatorException.class, () -> serviceContext.authenticate(second)));
		// Waits for the first sign-in to finish so that the reuse check runs on a finished
		// authenticator.
		await(() -> null != report);
		assertSame(AuthenticatorException.CANNOT_REUSE_AUTHENTICATOR, assertThrows(AuthenticatorException.class, () -> serviceContext.authenticate(first)));
		assertEquals(1, reports);
	}

	@Test
	public void missingConfigurationEndsInTheReport() throws Exception
	{
		// setUp deleted the provider, so none can be resolved and the report carries none.
		AuthenticatorReport report = authenticate(authenticator());
		assertTrue(report.getAuthenticatorExceptions().contains(AuthenticatorException.IDENTITY_PROVIDER_NOT_RESOLVABLE));
		assertNull(report.getIdentityProvider());

		serviceContext.putIdentityProvider(context, provider().build());
		// A forced configuration refresh needs a discovery URL, which the default builder does not
		// set.
		report = authenticate(authenticator().setForceIdentityProviderRefresh(true));
		assertTrue(report.getIdentityProviderConfigurationRefreshExceptions().contains(AuthenticatorException.IDENTITY_PROVIDER_REFRESH_FORCED_BUT_NO_DISCOVERY_URL));

		// Built directly to get a provider with no end points at all, because the builder would
		// fill in its built-in ones. The report then lists both the missing discovery URL and the
		// disallowed refresh.
		serviceContext.putIdentityProvider(context, new IdentityProviderImpl(server.getUrl(), CLIENT_ID, CLIENT_SECRET, REDIRECT_URI,
				null, null, null, null, null, null, null, null, null, null));
		report = authenticate(authenticator().setDisallowIdentityProviderRefresh(true));
		assertTrue(report.getIdentityProviderConfigurationRefreshExceptions().containsAll(java.util.Arrays.asList(
				AuthenticatorException.IDENTITY_PROVIDER_REFRESH_REQUIRED_BUT_NO_DISCOVERY_URL, AuthenticatorException.IDENTITY_PROVIDER_REFRESH_REQUIRED_BUT_CLIENT_DISALLOWED)));

		// A discovery path the server does not serve. The fetch fails with an
		// AuthorizationException, and the sign-in stops before the browser is opened.
		serviceContext.putIdentityProvider(context, provider().setDiscoveryEndPoint("/missing").build());
		report = authenticate(authenticator());
		assertTrue(report.identityProviderConfigurationRefreshInitiated());
		assertTrue(report.getIdentityProviderConfigurationRefreshExceptions().iterator().next() instanceof AuthorizationException);
		assertNull(serviceContext.getAuthentication());
		assertTrue(server.requests(IdentityProviderServer.AUTHORIZATION).isEmpty());
	}

	@Test
	public void abandonedSignInIsRetiredAndReportedOnce() throws Exception
	{
		serviceContext.putIdentityProvider(context, provider().build());
		// The cast gives access to the report and the unique id under which the authenticator is
		// cached.
		AuthenticatorImpl authenticator = (AuthenticatorImpl) authenticator().build();
		serviceContext.authenticate(authenticator);
		// Only the main looper runs: the browser is never shown.
		for (int i = 0; i < 2000 && null == shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity(); i++)
		{
			// Idles the main looper up to 2000 times, 10 ms apart (about 20 s at most), until the
			// sign-in has started an activity.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}

		// Removes the started intent from the list, keeping it to replay later.
		Intent abandoned = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

		// The user leaves the browser: date the run back past its limits. The next sign-in retires it.
		authenticator.getAuthenticatorReport().setStartTime("" + (System.currentTimeMillis() - 21 * 60 * 1000));
		// The cache's last retirement time is a private static field, so it is set through
		// reflection, with setLong on null. Moving it 6 minutes back, together with the report's
		// start time 21 minutes back, makes the next authenticate run a retirement pass.
		Field lastRetirementTime = RetireableCache.class.getDeclaredField("lastRetirementTime");
		lastRetirementTime.setAccessible(true);
		lastRetirementTime.setLong(null, System.currentTimeMillis() - 6 * 60 * 1000);
		// This new sign-in retires the abandoned one. The abandoned one reports once, stopped and
		// without a token, and is removed from the cache.
		serviceContext.authenticate(authenticator().build());

		assertEquals(1, reports);
		assertTrue(report.isStopped());
		assertNull(report.getAccessToken());
		assertNull(((ServiceContextImpl) serviceContext).getRetireableCache().get(authenticator.getUniqueId()));
		// Retiring again does not report a second time.
		authenticator.retire();
		assertEquals(1, reports);
		// The second report comes from the new sign-in, which completes through the browser.
		await(() -> 2 == reports);
		assertNotNull(report.getAccessToken());

		// The user comes back to the abandoned sign-in's browser late: nothing is left to complete.
		activity.startActivity(abandoned);
		// Replaying the abandoned browser result after the new sign-in has finished completes
		// nothing and reports nothing.
		Device.step();
		assertEquals(2, reports);
	}

	/**
	 * minimum is the lowest remaining token lifetime, in ms, that the call accepts without
	 * refreshing first.
	 */
	private InvokeTask invoke(long minimum) throws Exception
	{
		invoked = null;
		serviceContext.invokeWithFreshToken(context, new InvokeTaskHttpGet(server.getUrl() + IdentityProviderServer.USERINFO,
				Collections.singletonMap("Accept", "application/json"), task -> invoked = task), minimum);
		await(() -> null != invoked);
		return invoked;
	}

	@Test
	public void invokesWithFreshToken() throws Exception
	{
		signIn(provider().build());
		String accessToken = serviceContext.getAccessToken(context);
		// A fresh token has about an hour left, which is more than the 60000 ms asked for. So
		// there is no refresh and no token request, and the server receives the stored token as a
		// Bearer header.
		InvokeTask task = invoke(60000);

		assertNull(task.getException());
		assertEquals(200, task.getHttpResponseCode());
		assertEquals("application/json", task.getContentType());
		assertEquals("{\"sub\":\"user\"}", task.getHttpBinaryPayload().toString("UTF-8"));
		assertTrue(task.getResponseHeaders().keySet().toString().toLowerCase().contains("content-type"));
		assertFalse(task.isAccessTokenRefreshed());
		assertEquals("Bearer " + accessToken, server.requests(IdentityProviderServer.USERINFO).get(0).parameters.get("Authorization"));
		assertTrue(server.requests(IdentityProviderServer.TOKEN).isEmpty());

		// A token issued without an expiry time does not expire.
		putAuthentication(accessToken, serviceContext.getRefreshToken(context), null);
		// A token stored without an expiry time reports Long.MAX_VALUE remaining, so any minimum
		// is met.
		assertEquals(Long.MAX_VALUE, serviceContext.getTimeToAccessTokenExpiration(context));
		task = invoke(60000);
		assertFalse(task.isAccessTokenRefreshed());
		assertEquals(200, task.getHttpResponseCode());
	}

	@Test
	public void invokeRefreshesATokenExpiringSooner() throws Exception
	{
		signIn(provider().build());
		String accessToken = serviceContext.getAccessToken(context);
		// Asking for two hours against a one-hour token forces a refresh before the GET. The task
		// carries the new token, which is also stored.
		InvokeTask task = invoke(2 * 3600000);

		assertTrue(task.isAccessTokenRefreshed());
		assertEquals(200, task.getHttpResponseCode());
		assertNotEquals(accessToken, task.getAccessToken());
		assertEquals(task.getAccessToken(), serviceContext.getAccessToken(context));
		assertEquals("refresh_token", server.requests(IdentityProviderServer.TOKEN).get(0).parameters.get("grant_type"));

		// With a refresh token the server refuses, the refresh fails. The task reports the
		// AuthorizationException and a status of 0.
		putAuthentication("old", "unknown", System.currentTimeMillis() - 1000);
		task = invoke(0);
		assertTrue(task.getException() instanceof AuthorizationException);
		assertEquals(0, task.getHttpResponseCode());
	}

	@Test
	public void invokeRefusesMissingArguments() throws Exception
	{
		InvokeTask task = new InvokeTaskHttpGet(server.getUrl() + IdentityProviderServer.USERINFO, null, t -> {});
		// These argument checks throw right away, before any work starts. REFRESH_TOKEN_MISSING is
		// thrown both when nothing is stored and when the stored state has no refresh token.
		assertSame(AuthenticatorException.INVOKE_PARAMETER_MISSING, assertThrows(AuthenticatorException.class, () -> serviceContext.invokeWithFreshToken(null, task, 0)));
		assertSame(AuthenticatorException.INVOKE_PARAMETER_MISSING, assertThrows(AuthenticatorException.class, () -> serviceContext.invokeWithFreshToken(context, null, 0)));
		assertSame(AuthenticatorException.IDENTITY_PROVIDER_NOT_RESOLVABLE, assertThrows(AuthenticatorException.class, () -> serviceContext.invokeWithFreshToken(context, task, 0)));
		serviceContext.putIdentityProvider(context, provider().build());
		assertSame(AuthenticatorException.REFRESH_TOKEN_MISSING, assertThrows(AuthenticatorException.class, () -> serviceContext.invokeWithFreshToken(context, task, 0)));
		putAuthentication("old", null, System.currentTimeMillis() - 1000);
		assertSame(AuthenticatorException.REFRESH_TOKEN_MISSING, assertThrows(AuthenticatorException.class, () -> serviceContext.invokeWithFreshToken(context, task, 0)));
	}
}
