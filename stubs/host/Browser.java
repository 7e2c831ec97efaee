package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsCallback;
import android.support.customtabs.CustomTabsService;
import android.support.customtabs.CustomTabsSessionToken;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Stand-in for the device's browser: registered in Robolectric's package manager as a full browser
 * with a Custom Tabs service. Given a page it loads it from the network; a redirect to a
 * non-web URI is handed back as a VIEW intent, as a browser does, and the Custom Tabs session that
 * the intent carries gets the navigation events. With closeTab set, the user closes the tab
 * instead of loading the page.
 */
public class Browser extends CustomTabsService
{
	public static final String PACKAGE = "host.browser";
	public static volatile boolean closeTab;

	static void install(Application application)
	{
		ShadowPackageManager packageManager = shadowOf(application.getPackageManager());
		PackageInfo packageInfo = new PackageInfo();
		packageInfo.packageName = PACKAGE;
		packageInfo.versionName = "1.0";
		packageInfo.signatures = new Signature[] { new Signature("0102030405") };
		packageInfo.applicationInfo = new ApplicationInfo();
		packageInfo.applicationInfo.packageName = PACKAGE;
		packageManager.installPackage(packageInfo);
		ComponentName tab = new ComponentName(PACKAGE, PACKAGE + ".Tab");
		packageManager.addActivityIfNotPresent(tab);

		IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
		view.addCategory(Intent.CATEGORY_BROWSABLE);
		view.addCategory(Intent.CATEGORY_DEFAULT);
		view.addDataScheme("http");
		view.addDataScheme("https");
		packageManager.addIntentFilterForActivity(tab, view);

		ComponentName service = new ComponentName(PACKAGE, Browser.class.getName());
		packageManager.addServiceIfNotPresent(service);
		packageManager.addIntentFilterForService(service, new IntentFilter(ACTION_CUSTOM_TABS_CONNECTION));
		Intent bind = new Intent(ACTION_CUSTOM_TABS_CONNECTION).setPackage(PACKAGE);
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind, service,
				Robolectric.setupService(Browser.class).onBind(bind));
	}

	/**
	 * Shows a page. Returns the URI that the page redirected to outside the web, or null.
	 */
	static Uri show(Intent intent) throws Exception
	{
		if (closeTab)
			return null;
		CustomTabsSessionToken session = CustomTabsSessionToken.getSessionTokenFromIntent(intent);
		CustomTabsCallback callback = null == session ? null : session.getCallback();
		if (null != callback)
			callback.onNavigationEvent(CustomTabsCallback.NAVIGATION_STARTED, null);

		HttpURLConnection connection = (HttpURLConnection) new URL(intent.getDataString()).openConnection();
		connection.setInstanceFollowRedirects(false);
		int status;
		try
		{
			status = connection.getResponseCode();
		}
		catch (java.io.IOException e)
		{
			status = -1;
		}
		String location = connection.getHeaderField("Location");
		connection.disconnect();

		if (null != callback)
			callback.onNavigationEvent(200 <= status && status < 400 ? CustomTabsCallback.NAVIGATION_FINISHED : CustomTabsCallback.NAVIGATION_FAILED, null);
		if (null != location && !location.startsWith("http"))
			return Uri.parse(location);
		return null;
	}

	@Override
	protected boolean warmup(long flags)
	{
		return true;
	}

	@Override
	protected boolean newSession(CustomTabsSessionToken sessionToken)
	{
		return true;
	}

	@Override
	protected boolean mayLaunchUrl(CustomTabsSessionToken sessionToken, Uri url, Bundle extras, List<Bundle> otherLikelyBundles)
	{
		return true;
	}

	@Override
	protected Bundle extraCommand(String commandName, Bundle args)
	{
		return null;
	}

	@Override
	protected boolean updateVisuals(CustomTabsSessionToken sessionToken, Bundle bundle)
	{
		return false;
	}

	@Override
	protected boolean requestPostMessageChannel(CustomTabsSessionToken sessionToken, Uri postMessageOrigin)
	{
		return false;
	}

	@Override
	protected int postMessage(CustomTabsSessionToken sessionToken, String message, Bundle extras)
	{
		return RESULT_FAILURE_DISALLOWED;
	}

	@Override
	protected boolean validateRelationship(CustomTabsSessionToken sessionToken, int relation, Uri origin, Bundle extras)
	{
		return false;
	}
}
