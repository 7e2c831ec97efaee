package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import java.util.concurrent.Callable;

import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.RedirectUriReceiverActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Stand-in for the rest of the device around the SDK under Robolectric: its keystore, its
 * ANDROID_ID, the browser, and the activity manager that runs the activities the app, the SDK and
 * AppAuth start, one after the other, as Android would.
 */
public class Device
{
	private static Application application;
	private static ActivityController<AuthorizationManagementActivity> management;
	/**
	 * Whether the user turns the device while an activity started for the SDK shows: Android then
	 * saves its state and recreates it.
	 */
	public static boolean rotate;

	public static void start(Application app)
	{
		application = app;
		management = null;
		Browser.closeTab = false;
		rotate = false;
		AndroidKeyStore.install();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5b2d7e0c91a4f3e8");
		Browser.install(app);
	}

	/**
	 * Runs the device until done holds, for 20 seconds at most.
	 *
	 * @return whether done holds.
	 */
	public static boolean runUntil(Callable<Boolean> done) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (!done.call() && System.currentTimeMillis() < end)
		{
			step();
			Thread.sleep(10);
		}
		return done.call();
	}

	/**
	 * Runs the main looper and every activity started since the last step.
	 */
	@SuppressWarnings("unchecked")
	public static void step() throws Exception
	{
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent = shadowOf(application).getNextStartedActivity(); null != intent; intent = shadowOf(application).getNextStartedActivity())
		{
			if (null == intent.getComponent())
			{
				// A web page: the browser takes it.
				Uri redirect = Browser.show(intent);
				if (null != redirect)
					Robolectric.buildActivity(RedirectUriReceiverActivity.class, new Intent(Intent.ACTION_VIEW, redirect)).create();
				else if (null != management && Browser.closeTab)
				{
					// The user closed the tab: the activity under it comes back.
					management.restart().start().resume();
					management = null;
				}
			}
			else if (AuthorizationManagementActivity.class.getName().equals(intent.getComponent().getClassName()))
			{
				// singleTask: a second start goes to the running activity.
				if (null == management)
					(management = Robolectric.buildActivity(AuthorizationManagementActivity.class, intent)).setup().pause().stop();
				else
				{
					management.newIntent(intent).restart().start().resume();
					management = null;
				}
			}
			else
			{
				ActivityController<? extends Activity> controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
				if (rotate && !controller.get().isFinishing())
					controller.recreate();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
