/*
 * Checks the service context's storage and builder rules outside a sign-in: key creation and
 * rolling, building providers from URLs, JSON or another provider, the encrypted files in the
 * app's files directory, reading stored tokens, JSON round trips of reports, comparing provider
 * lists, and formatting durations. Stored state is examined in two ways: by reading the
 * IdentityProvider and Authentication files directly, and by starting a fresh ServiceContextImpl
 * on the same context, which must load what the shared instance wrote. SdkTestCase's setUp deletes
 * the stored provider and authentication first, so each test starts with both gone.
 */
package com.norberen.android.mobile.sdk.library;

import static org.junit.Assert.*;

import android.os.Looper;
import android.widget.ArrayAdapter;

import com.norberen.android.mobile.sdk.library.util.DateTimeUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

import org.junit.Test;

public class ServiceContextTest extends SdkTestCase
{
	/**
	 * Reads a whole stored file as text so that its contents can be compared before and after a
	 * change.
	 */
	private static String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void startRecordsKeyCreationTimeOnce()
	{
		// The shared instance was started in setUp, so its key age is already non-negative.
		assertTrue(serviceContext.getKeyAge() >= 0);

		ServiceContextImpl first = new ServiceContextImpl();
		first.onStart(context);
		// Starting an instance leaves a positive key creation time in the persisted settings. A
		// second instance's start leaves that value unchanged.
		long created = PersistenceUtil.getPersistedSettings(context).getKeyCreationTime();
		assertTrue(created > 0);
		assertTrue(first.getKeyAge() >= 0);

		ServiceContextImpl second = new ServiceContextImpl();
		second.onStart(context);
		assertEquals(created, PersistenceUtil.getPersistedSettings(context).getKeyCreationTime());
		// The lifecycle calls that follow start do not leave the key age negative.
		second.onResume();
		second.onPause();
		second.onStop();
		assertTrue(second.getKeyAge() >= 0);
	}

	@Test
	public void rollKeyReEncryptsStoredData() throws Exception
	{
		serviceContext.putIdentityProvider(context, provider().build());
		IdentityProvider identityProvider = serviceContext.getIdentityProvider();
		putAuthentication("access", "refresh", System.currentTimeMillis() + 3600000);
		String storedProvider = read(new File(context.getFilesDir(), "IdentityProvider"));
		String storedAuthentication = read(new File(context.getFilesDir(), "Authentication"));
		// Sleeps 20 ms so that the age measured before rolling is large enough for the later
		// "smaller than before" check to mean something.
		Thread.sleep(20);
		long age = serviceContext.getKeyAge();

		final Thread[] callbackThread = new Thread[1];
		// Neither the null context nor the null callback throws. The first call must never call
		// back, or fail() would end the test; only the third call's callback is awaited.
		serviceContext.rollKey(null, c -> fail());
		serviceContext.rollKey(context, null);
		serviceContext.rollKey(context, c -> callbackThread[0] = Thread.currentThread());
		await(() -> null != callbackThread[0]);

		// The callback runs on the main looper's thread.
		assertEquals(Looper.getMainLooper().getThread(), callbackThread[0]);
		// Rolling creates a new key, so the key age drops. Both stored files are rewritten with
		// different ciphertext, and a fresh instance still reads back the provider and the refresh
		// token.
		assertTrue(serviceContext.getKeyAge() < age);
		assertNotEquals(storedProvider, read(new File(context.getFilesDir(), "IdentityProvider")));
		assertNotEquals(storedAuthentication, read(new File(context.getFilesDir(), "Authentication")));
		ServiceContextImpl reloaded = new ServiceContextImpl();
		reloaded.onStart(context);
		assertEquals(identityProvider.toJson(), reloaded.getIdentityProvider().toJson());
		assertEquals("refresh", reloaded.getRefreshToken(context));
	}

	@Test
	public void buildsProviderWithBuiltInEndPoints() throws Exception
	{
		IdentityProvider identityProvider = serviceContext.getIdentityProviderBuilder(" idp.test/ ", "client", "secret", "app:/done").setScope("openid").build();
		assertEquals("https://idp.test", identityProvider.getProviderUrl());
		assertEquals("idp.test", identityProvider.getHost());
		assertEquals("https://idp.test/nidp/oauth/nam/authz", identityProvider.getAuthorizationEndPoint().toString());
		assertEquals("https://idp.test/nidp/oauth/nam/mobiletoken", identityProvider.getTokenEndPoint().toString());
		assertEquals("https://idp.test/nidp/app/logout", identityProvider.getLogoutEndPoint().toString());
		assertEquals("https://idp.test/nidp/oauth/nam/revoke", identityProvider.getTokenRevocationEndPoint().toString());
		assertEquals(IdentityProvider.REVOCATION_TOKEN_METHOD_POST, identityProvider.getTokenRevocationMethod());
		// There is no discovery end point unless one is set.
		assertNull(identityProvider.getDiscoveryEndPoint());
		assertEquals("openid", identityProvider.getScope());
	}

	@Test
	public void buildsProviderWithGivenEndPoints() throws Exception
	{
		IdentityProvider discovered = serviceContext.getIdentityProviderBuilder("https://idp.test", "client", "secret", "app:/done")
				.setDiscoveryEndPoint(".well-known/openid-configuration").setLogoutEndPoint("https://idp.test/bye").build();
		// A relative discovery path is joined to the provider URL with a slash, while an absolute
		// logout URL is kept as given. With discovery set, the authorization and revocation end
		// points stay unset.
		assertEquals("https://idp.test/.well-known/openid-configuration", discovered.getDiscoveryEndPoint().toString());
		assertEquals("https://idp.test/bye", discovered.getLogoutEndPoint().toString());
		assertNull(discovered.getAuthorizationEndPoint());
		assertNull(discovered.getTokenRevocationEndPoint());

		IdentityProvider configured = serviceContext.getIdentityProviderBuilder("https://idp.test", "client", "secret", "app:/done")
				.setAuthorizationEndPoint("/a").setTokenEndPoint("/t").setTokenRevocationEndPoint("/r")
				.setUserInfoEndPoint("https://api.test/me").setTokenRevocationMethod("get").build();
		// Relative paths resolve against the provider URL, while an absolute userinfo URL on
		// another host is kept.
		assertEquals("https://idp.test/a", configured.getAuthorizationEndPoint().toString());
		assertEquals("https://api.test/me", configured.getUserInfoEndPoint().toString());
		assertEquals("https://idp.test/t", configured.getTokenEndPoint().toString());
		// Lower-case "get" yields POST while "GET" is kept, so lower case is not taken as GET.
		assertEquals("POST", configured.getTokenRevocationMethod());
		assertEquals("GET", serviceContext.getIdentityProviderBuilder("https://idp.test", "client", "secret", "app:/done")
				.setAuthorizationEndPoint("/a").setTokenEndPoint("/t").setTokenRevocationMethod("GET").build().getTokenRevocationMethod());

		// A provider rebuilt from its JSON, or from the provider itself, produces the same JSON.
		assertEquals(configured.toJson(), serviceContext.getIdentityProviderBuilder(configured.toJson()).build().toJson());
		assertEquals(configured.toJson(), serviceContext.getIdentityProviderBuilder(configured).build().toJson());
	}

	@Test
	public void refusesIncompleteProvider()
	{
		// Each required value, left empty or null, throws its own shared constant.
		assertSame(AuthenticatorException.IDENTITY_PROVIDER_CREATION_NO_PROVIDER_URL, assertThrows(AuthenticatorException.class, serviceContext.getIdentityProviderBuilder("", "client", "secret", "app:/done")::build));
		assertSame(AuthenticatorException.IDENTITY_PROVIDER_CREATION_NO_CLIENT_ID, assertThrows(AuthenticatorException.class, serviceContext.getIdentityProviderBuilder("idp.test", null, "secret", "app:/done")::build));
		assertSame(AuthenticatorException.IDENTITY_PROVIDER_CREATION_NO_CLIENT_SECRET, assertThrows(AuthenticatorException.class, serviceContext.getIdentityProviderBuilder("idp.test", "client", "", "app:/done")::build));
		assertSame(AuthenticatorException.IDENTITY_PROVIDER_CREATION_NO_REDIRECT_URI, assertThrows(AuthenticatorException.class, serviceContext.getIdentityProviderBuilder("idp.test", "client", "secret", null)::build));
		// With only an authorization end point set, the builder asks for a discovery URL. The
		// configured case above also set a token end point.
		assertSame(AuthenticatorException.IDENTITY_PROVIDER_CREATION_NO_DISCOVERY_URL, assertThrows(AuthenticatorException.class, serviceContext.getIdentityProviderBuilder("idp.test", "client", "secret", "app:/done").setAuthorizationEndPoint("/a")::build));
		// JSON input goes through the same checks; here providerUrl is present but the client id
		// is missing.
		assertSame(AuthenticatorException.IDENTITY_PROVIDER_CREATION_NO_CLIENT_ID, assertThrows(AuthenticatorException.class, serviceContext.getIdentityProviderBuilder("{\"providerUrl\":\"idp.test\"}")::build));
	}

	@Test
	public void keepsProviderEncryptedAcrossStarts() throws Exception
	{
		IdentityProvider identityProvider = provider().build();
		// put returns the provider it replaced, which is null here because setUp deleted it, and
		// keeps the very instance it was given.
		assertNull(serviceContext.putIdentityProvider(context, identityProvider));
		assertSame(identityProvider, serviceContext.getIdentityProvider());
		// The stored file is ciphertext, so the client id text does not appear in it.
		assertFalse(read(new File(context.getFilesDir(), "IdentityProvider")).contains("client"));
		// decrypt returns null for both of these bad inputs instead of throwing.
		assertNull(EncryptionHandler.decrypt(EncryptionHandler.getKey(), "not Base64!"));
		assertNull(EncryptionHandler.decrypt(EncryptionHandler.getKey(), "c2hvcnQ="));

		ServiceContextImpl reloaded = new ServiceContextImpl();
		reloaded.onStart(context);
		assertEquals(identityProvider.toJson(), reloaded.getIdentityProvider().toJson());

		putAuthentication("access", "refresh", System.currentTimeMillis() + 3600000);
		// Deleting the provider also deletes the stored authentication and both files. It returns
		// the removed provider, and returns null when there is none.
		assertSame(identityProvider, serviceContext.deleteIdentityProvider(context));
		assertNull(serviceContext.getIdentityProvider());
		assertNull(serviceContext.getAuthentication());
		assertFalse(new File(context.getFilesDir(), "IdentityProvider").exists());
		assertFalse(new File(context.getFilesDir(), "Authentication").exists());
		assertNull(serviceContext.deleteIdentityProvider(context));
	}

	@Test
	public void readsStoredAuthentication() throws Exception
	{
		// With nothing stored, the no-authentication constant is returned and both tokens are
		// null.
		assertEquals(ServiceContext.ACCESS_TOKEN_EXPIRATION_NO_AUTHENTICATION, serviceContext.getTimeToAccessTokenExpiration(context));
		assertNull(serviceContext.getAccessToken(context));
		assertNull(serviceContext.getRefreshToken(context));

		serviceContext.putIdentityProvider(context, provider().build());
		long expiresAt = System.currentTimeMillis() + 3600000;
		putAuthentication("access", "refresh", expiresAt);
		assertEquals("access", serviceContext.getAccessToken(context));
		assertEquals("refresh", serviceContext.getRefreshToken(context));
		long left = serviceContext.getTimeToAccessTokenExpiration(context);
		// The time left is expiry minus now, so an expiry one hour out gives between 3500000 and
		// 3600000 ms.
		assertTrue(left > 3500000 && left <= 3600000);

		putAuthentication("access", "refresh", expiresAt - 7200000);
		left = serviceContext.getTimeToAccessTokenExpiration(context);
		// Two hours earlier gives about -3600000 ms, which is negative but still above the
		// not-found constant.
		assertTrue(left < -3500000 && left > ServiceContext.ACCESS_TOKEN_EXPIRATION_NOT_FOUND);

		((ServiceContextImpl) serviceContext).putAuthentication(context, new AuthState());
		// An AuthState with no tokens has no expiry, which yields the not-found constant.
		assertEquals(ServiceContext.ACCESS_TOKEN_EXPIRATION_NOT_FOUND, serviceContext.getTimeToAccessTokenExpiration(context));

		// deleteAuthentication returns what it removed and deletes the file.
		assertNotNull(serviceContext.deleteAuthentication(context));
		assertNull(serviceContext.getAuthentication());
		assertFalse(new File(context.getFilesDir(), "Authentication").exists());
	}

	@Test
	public void reportsSurviveJson() throws Exception
	{
		IdentityProvider identityProvider = provider().build();
		AuthenticatorImpl authenticator = (AuthenticatorImpl) serviceContext.getAuthenticatorBuilder(context, r -> {}).build();
		// The report is filled in by hand, with one AuthenticatorException and one AppAuth
		// exception, then sent through toJson and back.
		AuthenticatorReportImpl report = authenticator.getAuthenticatorReport();
		report.setStartTime();
		report.setStopTime();
		report.setIdentityProvider(identityProvider);
		report.setAccessToken("access");
		report.setAccessTokenExpirationTime(1234L);
		report.setAccessTokenRefreshInitiated(true);
		report.addIdentityProviderConfigurationRefreshException(AuthenticatorException.IDENTITY_PROVIDER_REFRESH_REQUIRED_BUT_NO_DISCOVERY_URL);
		report.addRefreshTokenRefreshException(AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW);

		AuthenticatorReport copy = serviceContext.fromJsonAuthenticatorReport(serviceContext.toJson(report));
		assertEquals(report.getAssociatedProcessUniqueId(), copy.getAssociatedProcessUniqueId());
		assertEquals(report.getStartTime(), copy.getStartTime());
		assertEquals(report.getStopTime(), copy.getStopTime());
		assertEquals(identityProvider.toJson(), copy.getIdentityProvider().toJson());
		assertEquals("access", copy.getAccessToken());
		assertEquals(1234L, copy.getAccessTokenExpirationTime());
		assertTrue(copy.accessTokenRefreshInitiated());
		assertFalse(copy.refreshTokenRefreshInitiated());
		Exception idpException = copy.getIdentityProviderConfigurationRefreshExceptions().iterator().next();
		// The AuthenticatorException comes back as its own type, with its category intact, and the
		// AppAuth exception keeps its message.
		assertTrue(((AuthenticatorException) idpException).isIdentityProviderRefreshException());
		assertTrue(copy.getRefreshTokenRefreshExceptions().iterator().next().getMessage().contains("User cancelled flow"));

		// Unauthentication reports round-trip as well. logoutTimedOut was never set and reads
		// false, and the partial flag matches whatever the original computed.
		UnAuthenticatorImpl unAuthenticator = (UnAuthenticatorImpl) serviceContext.getUnAuthenticatorBuilder(context, r -> {}).build();
		UnAuthenticatorReportImpl unReport = unAuthenticator.getUnAuthenticatorReport();
		unReport.setIdentityProvider(identityProvider);
		unReport.setTokenRevocationInitiated(true);
		unReport.setBrowserBasedLogoutFinished(true);
		unReport.addBrowserBasedLogoutException(AuthenticatorException.BROWSER_BASED_LOGOUT_CONFIGURATION_MISSING);
		UnAuthenticatorReport unCopy = serviceContext.fromJsonUnAuthenticatorReport(serviceContext.toJson(unReport));
		assertEquals(identityProvider.toJson(), unCopy.getIdentityProvider().toJson());
		assertTrue(unCopy.tokenRevocationInitiated());
		assertTrue(unCopy.browserBasedLogoutFinished());
		assertFalse(unCopy.logoutTimedOut());
		assertEquals(AuthenticatorException.BROWSER_BASED_LOGOUT_CONFIGURATION_MISSING.getMessage(), unCopy.getBrowserBasedLogoutExceptions().iterator().next().getMessage());
		assertEquals(unReport.isPartialUnAuthentication(), unCopy.isPartialUnAuthentication());
	}

	@Test
	public void comparesProviderLists() throws Exception
	{
		IdentityProvider a = serviceContext.getIdentityProviderBuilder("a.test", "client", "secret", "app:/done").build();
		IdentityProvider b = serviceContext.getIdentityProviderBuilder("b.test", "client", "secret", "app:/done").build();
		List<IdentityProvider> list = new ArrayList<>(Arrays.asList(b, null, a));
		// The host comparator puts null first, then sorts by host, so a.test comes before b.test.
		Collections.sort(list, IdentityProviderUtil.identityProviderHostComparator);
		assertEquals(Arrays.asList(null, a, b), list);

		// List equality ignores order, and a rebuilt copy of b counts as equal. Duplicates matter,
		// so [a, a] differs from [a, b], and a null list is never equal.
		assertTrue(IdentityProviderUtil.equals(Arrays.asList(a, b), Arrays.asList(serviceContext.getIdentityProviderBuilder(b).build(), a)));
		assertFalse(IdentityProviderUtil.equals(Arrays.asList(a, b), Arrays.asList(a, a)));
		assertFalse(IdentityProviderUtil.equals(Arrays.asList(a), null));
		// Only the adapter's provider items count: with the string x in it, [b, x, a] still equals
		// [a, b]. A null adapter is unequal.
		assertTrue(IdentityProviderUtil.equals(new ArrayAdapter<Object>(context, 0, Arrays.asList(b, "x", a)), Arrays.asList(a, b)));
		assertFalse(IdentityProviderUtil.equals((ArrayAdapter<Object>) null, Arrays.asList(a, b)));
	}

	@Test
	public void showsDuration()
	{
		// 90061001 ms is 1 day (86400000) + 1 h (3600000) + 1 min (60000) + 1 s (1000) + 1 ms.
		// Units that come to zero are left out, as the year-plus-week case shows, and zero itself
		// prints as 0ms.
		assertEquals("1d 1h 1m 1s 1ms", DateTimeUtil.getDuration(90061001L));
		assertEquals("1y 1w 1ms", DateTimeUtil.getDuration(DateTimeUtil.YEAR_IN_MILLIS + DateTimeUtil.WEEK_IN_MILLIS + 1));
		assertEquals("0ms", DateTimeUtil.getDuration(0));
	}
}
