package com.norberen.android.mobile.sdk.library;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.crypto.SecretKey;

import net.openid.appauth.AuthState;

import org.json.JSONException;

/**
 * Class that abstracts away the details of persisting various objects between
 * app executions. See {@link IdentityProvider}, {@link Settings}, and
 * {@link AuthState}.
 *
 */
class PersistenceUtil
{

	private static final String TAG = "PersistenceUtil";

	// Synchronization mechanism for getting and putting persisted Settings objects.
	private static Object oPersistedSettingsSemaphore = new String ("");

	// Settings filename.
	private static final String SETTINGS_FILENAME = "Settings";

	/**
	 * Gets persisted {@link Settings}.
	 *
	 * @param context is an application context.
	 * @return default {@link Settings} object if one hasn't been persisted; otherwise, persisted {@link Settings} object.
	 */
	@NonNull
	static Settings getPersistedSettings(@NonNull Context context)
	{
		// Wait for the persisted settings object to be written before attempting to load it.
		synchronized (oPersistedSettingsSemaphore)
		{
			File fAppDirectory = context.getFilesDir();
			File fSettingsFile = new File(fAppDirectory, SETTINGS_FILENAME);
			String json = PersistenceUtil.loadJsonFile(fSettingsFile, null, "from settings file " + fSettingsFile.getAbsolutePath());
			if (null != json)
				return new Settings(json);
		}
		return new Settings();
	}

	/**
	 * Puts persisted {@link Settings}.
	 *
	 * @param context  is an application context.
	 * @param settings is an {@link Settings} object to persist.
	 */
	static void putPersistedSettings(@NonNull Context context, @NonNull Settings settings)
	{
		// Wait for the persisted settings object to be written before attempting to load it.
		synchronized (oPersistedSettingsSemaphore)
		{
			File fAppDirectory = context.getFilesDir();
			File fSettingsFile = new File(fAppDirectory, SETTINGS_FILENAME);
			try
			{
				if (fSettingsFile.exists())
					fSettingsFile.delete();
				FileOutputStream fos = new FileOutputStream (fSettingsFile);
				fos.write(settings.toJson().getBytes("UTF-8"));
				fos.close();
				Log.w(TAG, "Wrote persisted Settings to file system file: " + fSettingsFile.getAbsolutePath());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	// Identity Provider filename.
	private static final String IDENTITY_PROVIDER_FILENAME = "IdentityProvider";

	/**
	 * Gets a persisted {@link IdentityProvider} object if it exists.
	 *
	 * @param context is an application context.
	 * @return persisted {@link IdentityProvider} object if one has been persisted; otherwise, {@code null}.
	 */
	@Nullable
	static IdentityProvider getPersistedIdentityProvider(@NonNull Context context)
	{
		return PersistenceUtil.getPersistedIdentityProvider(context, EncryptionHandler.getKey());
	}

	@Nullable
	static IdentityProvider getPersistedIdentityProvider(@NonNull Context context, SecretKey key)
	{
		File fIdentityProvider = new File(context.getFilesDir(), IDENTITY_PROVIDER_FILENAME);
		return loadIdentityProvider(fIdentityProvider, key);
	}

	/**
	 * Puts persisted {@link IdentityProvider}.
	 *
	 * @param context  is an application context.
	 * @param identityProvider is a {@link IdentityProvider} object to persist.
	 */
	static void putPersistedIdentityProvider(@NonNull Context context, @NonNull IdentityProvider identityProvider)
	{
		PersistenceUtil.putPersistedIdentityProvider(context, identityProvider, EncryptionHandler.getKey());
	}

	static void putPersistedIdentityProvider(@NonNull Context context, @NonNull IdentityProvider identityProvider, SecretKey key)
	{
		File fIdentityProvider = new File(context.getFilesDir(), IDENTITY_PROVIDER_FILENAME);
		try
		{
			// Encrypted before the old file is touched, so a failure leaves it as it was.
			byte[] cipherText = EncryptionHandler.encrypt(key, identityProvider.toJson()).getBytes("UTF-8");
			if (fIdentityProvider.exists())
				fIdentityProvider.delete();
			FileOutputStream fos = new FileOutputStream (fIdentityProvider);
			fos.write(cipherText);
			fos.close();
			Log.w(TAG, "Wrote persisted Identity Provider for host " + identityProvider.getHost() + " and client id " + identityProvider.getClientId() + " to file system file: " + fIdentityProvider.getAbsolutePath());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Deletes a persisted {@link IdentityProvider} object if it exists.
	 *
	 * @param context is an application context.
	 */
	static void deletePersistedIdentityProvider(@NonNull Context context)
	{
		File fIdentityProvider = new File(context.getFilesDir(), IDENTITY_PROVIDER_FILENAME);
		if (fIdentityProvider.exists())
		{
			try
			{
				Log.w(TAG, "Deleted persisted identity provider. File: " + fIdentityProvider.getAbsolutePath());
				fIdentityProvider.delete();
			}
			catch (Exception e)
			{
				Log.d(TAG, "Exception deleting persisted identity provider: " + e);
			}
		}
	}

	/**
	 * Loads a persisted {@link IdentityProvider} object from a file if it exists.
	 *
	 * @param fIdentityProvider is the file that contains a serialized {@link IdentityProvider} object.
	 * @return persisted {@link IdentityProvider} object if one has been persisted; otherwise, {@code null}.
	 */
	@Nullable
	private static IdentityProvider loadIdentityProvider(@NonNull File fIdentityProvider, SecretKey key)
	{
		// For logging.
		String strLoggableSuffix = "from file system file: " + fIdentityProvider.getAbsolutePath();
		String json = loadJsonFile(fIdentityProvider, key, strLoggableSuffix);
		if (null != json)
			return new IdentityProviderImpl(json);
		return null;
	}

	// Authentication state filename.
	private static final String AUTHENTICATION_FILENAME = "Authentication";

    /**
     * Gets a persisted {@link AuthState} object if it exists.
     *
     * @param context is an application context.
     * @return a persisted {@link AuthState} object if one is persisted; otherwise, {@code null}.
     */
    @Nullable
    static AuthState getPersistedAuthState(@NonNull Context context)
    {
		return PersistenceUtil.getPersistedAuthState(context, EncryptionHandler.getKey());
    }

	@Nullable
	static AuthState getPersistedAuthState(@NonNull Context context, SecretKey key)
	{
		File fAuthState = new File(context.getFilesDir(), AUTHENTICATION_FILENAME);
		return loadAuthState(fAuthState, key);
	}

    /**
     * Puts persisted {@link AuthState}.
     *
     * @param context    is an application context.
     * @param authState is a {@link AuthState} object to persist.
     */
	static void putPersistedAuthState(@NonNull Context context, @NonNull AuthState authState)
	{
		PersistenceUtil.putPersistedAuthState(context, authState, EncryptionHandler.getKey());
	}

    static void putPersistedAuthState(@NonNull Context context, @NonNull AuthState authState, SecretKey key)
    {
		File fAuthState = new File(context.getFilesDir(), AUTHENTICATION_FILENAME);
		try
		{
			// Encrypted before the old file is touched, so a failure leaves it as it was.
			byte[] cipherText = EncryptionHandler.encrypt(key, authState.jsonSerializeString()).getBytes("UTF-8");
			if (fAuthState.exists())
				fAuthState.delete();
			FileOutputStream fos = new FileOutputStream (fAuthState);
			fos.write(cipherText);
			fos.close();
			Log.w(TAG, "Wrote persisted authentication state to file system file: " + fAuthState.getAbsolutePath());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    }

    /**
     * Deletes a persisted {@link AuthState} object if it exists.
     *
     * @param context is an application context.
     */
    static void deletePersistedAuthState(@NonNull Context context)
	{
		File fAuthState = new File(context.getFilesDir(), AUTHENTICATION_FILENAME);
		if (fAuthState.exists())
		{
			try
			{
				Log.w(TAG, "Deleted persisted authentication state. File: " + fAuthState.getAbsolutePath());
				fAuthState.delete();
			}
			catch (Exception e)
			{
				Log.d(TAG, "Exception deleting persisted authentication state:", e);
			}
		}
	}

    /**
     * Loads a persisted {@link AuthState} object from a file if it exists.
     *
     * @param fAuthState is the file that contains a serialized {@link AuthState} object.
     * @return a persisted {@link AuthState} object if one is persisted; otherwise, {@code null}.
     */
    @Nullable
    private static AuthState loadAuthState(@NonNull File fAuthState, SecretKey key)
	{
		// For logging.
		String strLoggableSuffix = "from file system file: " + fAuthState.getAbsolutePath();
		String json = loadJsonFile(fAuthState, key, strLoggableSuffix);
		if (null != json)
		{
			try
			{
				return AuthState.jsonDeserialize(json);
			}
			catch (JSONException e)
			{
				Log.e(TAG, "JSON parsing ecxception " + strLoggableSuffix);
				return null;
			}
		}
		return null;
	}

    /**
     * Loads any json object file.
     *
     * @param fJsonFile is the file that contains a JSON object.
	 * @param key is the secret key to use.
     * @return a json string if one is read; otherwise, {@code null}.
	 */
    @Nullable
    static String loadJsonFile(@NonNull File fJsonFile, SecretKey key, @Nullable String strLoggableSuffix)
	{
		if (fJsonFile.exists() && fJsonFile.canRead())
		{
			try
			{
	    		// Read the file input stream and build a byte array output stream of its bytes.
	            FileInputStream fis = new FileInputStream(fJsonFile);
	            byte[] dataIn = new byte[2048];
	        	int iReallyRead = fis.read(dataIn);
	        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        	while (-1 != iReallyRead)
	        	{
	        		baos.write(dataIn, 0, iReallyRead);
	        		iReallyRead = fis.read(dataIn);
	        	}
	        	fis.close();
				String json = null;
				if (null != key)
					json = EncryptionHandler.decrypt(key, baos.toByteArray());
				else
					json = new String(baos.toByteArray(), "UTF-8");
	        	Log.w(TAG, "Loaded persisted json (" + json.length() + " characters)" + (null != strLoggableSuffix ? ": " + strLoggableSuffix : "."));
	        	return json;
			}
			catch (Exception e)
			{
				Log.d(TAG, "Exception loading persisted json" + (null != strLoggableSuffix ? ": " + strLoggableSuffix : "."), e);
			}
		}
		return null;
	}

	static void rollKey(Context context)
	{
		// Get the persisted data.
		IdentityProvider currentIdentityProvider = getPersistedIdentityProvider(context);
		AuthState currentAuthState = getPersistedAuthState(context);

		// Generate the new key.
		SecretKey replacementKey = EncryptionHandler.generateKey();

		// Re-write the persisted data to storage using the new key instead of the old key.
		putPersistedIdentityProvider(context, currentIdentityProvider, replacementKey);
		putPersistedAuthState(context, currentAuthState, replacementKey);

		// Set the new key as the key to use.
		EncryptionHandler.rollKey(replacementKey);
	}

}
