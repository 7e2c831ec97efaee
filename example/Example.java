/*
 * Runs an app's whole use of the SDK once, in order: it starts the device and an in-process
 * identity provider server, starts the SDK's service context and gives it that provider, signs in
 * through the browser, fetches the userinfo URL with a fresh token, and signs out. Each
 * asynchronous step hands its report to a callback that stores it in a field. Device.runUntil then
 * drives the device until that field is set, so no step starts before the one before it has
 * reported.
 */
import android.app.Activity;

import com.norberen.android.mobile.sdk.library.AuthenticatorReport;
import com.norberen.android.mobile.sdk.library.InvokeTask;
import com.norberen.android.mobile.sdk.library.InvokeTaskHttpGet;
import com.norberen.android.mobile.sdk.library.ServiceContext;
import com.norberen.android.mobile.sdk.library.ServiceContextFactory;
import com.norberen.android.mobile.sdk.library.UnAuthenticatorReport;
import com.norberen.android.mobile.sdk.library.util.DateTimeUtil;

import host.Device;
import host.IdentityProviderServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * How an app uses the SDK: sign in through the browser, call a protected URL with a fresh token,
 * sign out. It runs in the SDK's host, Robolectric, on the stand-ins in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
	/**
	 * Null until the sign-in callback stores its report; the wait after authenticate polls for
	 * this.
	 */
	private AuthenticatorReport signedIn;
	/**
	 * Holds the finished task once the userinfo call has called back.
	 */
	private InvokeTask invoked;
	/**
	 * Holds the sign-out report once unauthenticate has called back.
	 */
	private UnAuthenticatorReport signedOut;

	@Test
	public void run() throws Exception
	{
		// The host's part: the device and the identity provider.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Device.start(activity.getApplication());
		// The same client id, secret and redirect URI go to the provider builder below, so the SDK
		// presents the client that this server was started with.
		IdentityProviderServer server = new IdentityProviderServer("example-app", "example-secret", "com.example.app:/signed-in");
		// start returns the base URL that the SDK is pointed at and that the userinfo URL is built
		// from.
		String providerUrl = server.start();

		ServiceContext serviceContext = ServiceContextFactory.getInstance();
		// onStart comes before any provider or sign-in call.
		serviceContext.onStart(activity);
		// The relative end points are joined to providerUrl. The revocation format string holds
		// the placeholders that are filled in at revocation time.
		serviceContext.putIdentityProvider(activity, serviceContext.getIdentityProviderBuilder(providerUrl, "example-app", "example-secret", "com.example.app:/signed-in")
				.setDiscoveryEndPoint("/.well-known/openid-configuration").setScope("openid")
				.setLogoutEndPoint("/nidp/app/logout").setTokenRevocationEndPoint("/nidp/oauth/nam/revoke")
				.setTokenRevocationParameterFormatString("client_id={$CLIENTID}&client_secret={$CLIENTSECRET}&token={$REFRESHTOKEN}").build());

		serviceContext.authenticate(serviceContext.getAuthenticatorBuilder(activity, report -> signedIn = report).build());
		// Keeps the device and the SDK's background work running until the callback has stored the
		// report.
		Device.runUntil(() -> null != signedIn);
		// The expiry is printed as the time left, which is the expiration timestamp minus now. For
		// example, 3600000 ms prints as 1h, because getDuration leaves out units that are zero.
		System.out.println("Signed in: access token " + (null != signedIn.getAccessToken() ? "present" : "absent")
				+ ", expires in " + DateTimeUtil.getDuration(signedIn.getAccessTokenExpirationTime() - System.currentTimeMillis())
				+ ", exceptions: " + (signedIn.existsAnyExceptions() ? "yes" : "none"));

		// 60000 is the lowest remaining token lifetime, in milliseconds, that the call accepts. A
		// token that expires sooner is refreshed before the GET. The null argument means no extra
		// headers are sent.
		serviceContext.invokeWithFreshToken(activity, new InvokeTaskHttpGet(providerUrl + "/nidp/oauth/nam/userinfo", null, task -> invoked = task), 60000);
		Device.runUntil(() -> null != invoked);
		// Prints the status and the body decoded as UTF-8.
		System.out.println("Userinfo: HTTP " + invoked.getHttpResponseCode() + ", " + invoked.getHttpBinaryPayload().toString("UTF-8"));

		serviceContext.unauthenticate(serviceContext.getUnAuthenticatorBuilder(activity, report -> signedOut = report).build());
		Device.runUntil(() -> null != signedOut);
		// Success is checked first, then partial; if neither holds, the result is printed as
		// failed.
		System.out.println("Signed out: " + (signedOut.isSuccessfulUnAuthentication() ? "successful" : signedOut.isPartialUnAuthentication() ? "partial" : "failed"));
		// The server is stopped only after sign-out has reported, because until then revocation
		// can still be sending requests to it.
		server.stop();
	}
}
