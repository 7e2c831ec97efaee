package com.norberen.android.mobile.sdk.library;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;

import com.norberen.android.mobile.sdk.library.util.JsonUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A {@link Report} includes the following public information:
 * <ol compact>
 * <li>an identity provider.</li>
 * <li>an access token, its expiration time, and a refresh token, if authenticated.</li>
 * <li>exceptions, if any occurred.</li>
 * <li>an associated application-specific process id.</li>
 * <li>a creation time that's always available.</li>
 * <li>a start time that's available if indicated.</li>
 * <li>a stop time that's available if indicated.</li>
 * <li>and a duration that's available if calculated as the difference between stop time and start time.</li>
 * </ol>
 */
abstract class ReportImpl implements Report
{

	// TAG for debugging messages.
	private static final String TAG = "ReportImpl";

	/**
	 * An arbitrary unique id that represents an associated application process such as an activity in an associated {@link Report}.
	 */
	private String associatedProcessUniqueId;

	/**
	 * Time this object was created.
	 */
	private long lCreationTime = -1;

	/**
	 * Time of process with which this object is associated started.
	 */
	private long lStartTime = NOT_STARTED;

	/**
	 * Time of process with which this object is associated stopped.
	 */
	private long lStopTime = NOT_STOPPED;

	/**
	 * See {@link IdentityProvider}.
	 */
	private IdentityProvider identityProvider;

	/**
	 * Authentication service access token.
	 */
	private String accessToken;

	/**
	 * Authentication service access token expiration time as a UNIX epoch time (milliseconds since 01/01/1970).
	 */
	private long accessTokenExpirationTime = UNKNOWN_EXPIRATION;

	/**
	 * Authentication service refresh token.
	 */
	private String refreshToken;

	/**
	 * Exceptions that occurred during authentication.
	 */
	private Collection<Exception> authenticatorExceptions;

    /**
     * JSON tag for unique id.
     */
    private static final String TAG_UNIQUEID = "uniqueId";

	/**
	 * JSON tag for creation time.
	 */
	private static final String TAG_CREATION_TIME = "creationTime";

	/**
	 * JSON tag for start time.
	 */
	private static final String TAG_START_TIME = "startTime";

	/**
	 * JSON tag for stop time.
	 */
	private static final String TAG_STOP_TIME = "stopTime";

	/**
	 * JSON tag for {@link #identityProvider}.
	 */
	private static final String TAG_IDENTITY_PROVIDER = "identityProvider";

	/**
	 * JSON tag for {@link #accessToken}.
	 */
	private static final String TAG_ACCESS_TOKEN = "accessToken";

	private static final String TAG_ACCESS_TOKEN_EXPIRATION_TIME = "accessTokenExpirationTime";

	/**
	 * JSON tag for {@link #refreshToken}.
	 */
	private static final String TAG_REFRESH_TOKEN = "refreshToken";

	/**
	 * JSON tag for {@link #authenticatorExceptions}.
	 */
	private static final String TAG_AUTHENTICATOR_EXCEPTIONS = "authenticatorExceptions";

	/**
	 * Gets the identity provider.
	 */
	@Override
	@NonNull
	public IdentityProvider getIdentityProvider()
	{
		return identityProvider;
	}

	@Override
	public String getAccessToken()
	{
		return accessToken;
	}

	@Override
	public long getAccessTokenExpirationTime()
	{
		if (null == getAccessToken())
			return UNKNOWN_EXPIRATION;
		return accessTokenExpirationTime;
	}

	@Override
	public String getRefreshToken()
	{
		return refreshToken;
	}

	@Override
	public boolean isAuthenticated()
	{
		return null != accessToken  || null != refreshToken;
	}

	@Override
	@Nullable
	public Collection<Exception> getAuthenticatorExceptions()
	{
		return authenticatorExceptions;
	}

	void addAuthenticatorException(Exception e)
	{
		if (null == authenticatorExceptions)
			authenticatorExceptions = new ArrayList<Exception>();
		authenticatorExceptions.add(e);
	}

	void setAuthenticatorExceptions(Collection<Exception> exceptions)
	{
		authenticatorExceptions = exceptions;
	}

	@Override
	public boolean existsAnyExceptions()
	{
		return null != authenticatorExceptions && 0 != authenticatorExceptions.size();
	}

	@Override
	@NonNull
	public String getAssociatedProcessUniqueId()
	{
		return associatedProcessUniqueId;
	}

	@Override
	public long getCreationTime()
	{
		return lCreationTime;
	}

	@Override
	public long getStartTime()
	{
		return lStartTime;
	}

	@Override
	public long getStopTime()
	{
		return lStopTime;
	}

	@Override
	public boolean isStarted()
	{
		return NOT_STARTED != getStartTime();
	}

	@Override
	public boolean isStopped()
	{
		return NOT_STOPPED != getStopTime();
	}

	void setAssociatedProcessUniqueId(String uniqueId)
	{
		associatedProcessUniqueId = uniqueId;
	}

	void setCreationTime()
	{
		lCreationTime = System.currentTimeMillis();
	}

	void setCreationTime(String strTime)
	{
		lCreationTime = System.currentTimeMillis();
		if (null != strTime && !strTime.isEmpty())
		{
			try
			{
				lCreationTime = Long.parseLong(strTime);
			}
			catch (NumberFormatException e)
			{
			}
		}
	}

	void setStartTime()
	{
		lStartTime = System.currentTimeMillis();
	}

	void setStartTime(String strTime)
	{
		lStartTime = System.currentTimeMillis();
		if (null != strTime && !strTime.isEmpty())
		{
			try
			{
				lStartTime = Long.parseLong(strTime);
			}
			catch (NumberFormatException e)
			{
			}
		}
	}

	void setStopTime()
	{
		lStopTime = System.currentTimeMillis();
	}

	void setStopTime(String strTime)
	{
		lStopTime = System.currentTimeMillis();
		if (null != strTime && !strTime.isEmpty())
		{
			try
			{
				lStopTime = Long.parseLong(strTime);
			}
			catch (NumberFormatException e)
			{
			}
		}
	}

	@Override
	public long getDuration()
	{
		if (isStopped())
			return getStopTime() - getStartTime();
		return -1;
	}

	@Override
	public long getDurationSinceStopped()
	{
		if (isStopped())
			return System.currentTimeMillis() - getStopTime();
		return -1;
	}

	@Override
	public long getDurationSinceStarted()
	{
		if (isStarted())
			return System.currentTimeMillis() - getStartTime();
		return -1;
	}

	@Override
	public long getDurationSinceCreation()
	{
		return System.currentTimeMillis() - getCreationTime();
	}

	/**
	 * Sets the received identity provider.
	 *
	 * @param identityProvider is received.
	 */
	void setIdentityProvider(@Nullable IdentityProvider identityProvider)
	{
		this.identityProvider = identityProvider;
	}

	void setAccessToken(@Nullable String accessToken)
	{
		this.accessToken = accessToken;
	}

	void setAccessTokenExpirationTime(long accessTokenExpirationTime)
	{
		this.accessTokenExpirationTime = accessTokenExpirationTime;
	}

	void setAccessTokenExpirationTime(String strAccessTokenExpirationTime)
	{
		if (null != strAccessTokenExpirationTime && !strAccessTokenExpirationTime.isEmpty())
		{
			try
			{
				setAccessTokenExpirationTime(Long.parseLong(strAccessTokenExpirationTime));
			}
			catch (NumberFormatException e)
			{
			}
		}
	}

	void setRefreshToken(@Nullable String refreshToken)
	{
		this.refreshToken = refreshToken;
	}

	/**
	 * Fills an instance with the state provided by the {@link JSONObject} object.
	 *
	 * @param jsonObject is the {@link JSONObject} object that contains the serialized report.
	 * @throws JSONException
	 */
	void fromJson(@NonNull JSONObject jsonObject) throws JSONException
	{
		try
		{
			setAssociatedProcessUniqueId(JsonUtil.getStringIfDefined(jsonObject, TAG_UNIQUEID));
			setCreationTime(JsonUtil.getStringIfDefined(jsonObject, TAG_CREATION_TIME));
			setStartTime(JsonUtil.getStringIfDefined(jsonObject, TAG_START_TIME));
			setStopTime(JsonUtil.getStringIfDefined(jsonObject, TAG_STOP_TIME));
			String strEncodedIdentityProvider = JsonUtil.getStringIfDefined(jsonObject, TAG_IDENTITY_PROVIDER);
			if (null != strEncodedIdentityProvider)
			{
				String strDecodedIdentityProvider = new String(Base64.decode(strEncodedIdentityProvider.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), StandardCharsets.UTF_8);
				setIdentityProvider(ServiceContextFactory.getInstance().getIdentityProviderBuilder(strDecodedIdentityProvider).build());
			}
			setAccessToken(JsonUtil.getStringIfDefined(jsonObject, TAG_ACCESS_TOKEN));
			setAccessTokenExpirationTime(JsonUtil.getStringIfDefined(jsonObject, TAG_ACCESS_TOKEN_EXPIRATION_TIME));
			setRefreshToken(JsonUtil.getStringIfDefined(jsonObject, TAG_REFRESH_TOKEN));
			setAuthenticatorExceptions(getExceptions(jsonObject, TAG_AUTHENTICATOR_EXCEPTIONS));
		}
		catch (JSONException | IOException | ClassNotFoundException | AuthenticatorException ex)
		{
			Log.d(TAG, "Failed to create a Report from JSonObject:\n", ex);
		}
	}

	/**
	 * Captures the state of this instance into the received hash map.
	 *
	 * @param parameters is a hash map to receive the captured state.
	 */
	void toJson(@NonNull Map<String, String> parameters)
    {
    	parameters.put(TAG_UNIQUEID, getAssociatedProcessUniqueId() + "");
		parameters.put(TAG_CREATION_TIME, getCreationTime() + "");
    	parameters.put(TAG_START_TIME, getStartTime() + "");
    	parameters.put(TAG_STOP_TIME, getStopTime() + "");
    	if (null != getIdentityProvider())
			parameters.put(TAG_IDENTITY_PROVIDER, new String (Base64.encode(getIdentityProvider().toJson().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), StandardCharsets.UTF_8));
    	if (null != getAccessToken())
    		parameters.put(TAG_ACCESS_TOKEN, getAccessToken());
    	parameters.put(TAG_ACCESS_TOKEN_EXPIRATION_TIME, getAccessTokenExpirationTime() + "");
    	if (null != getRefreshToken())
    		parameters.put(TAG_REFRESH_TOKEN, getRefreshToken());
    }

    void toJson(@NonNull JSONObject document)
    {
		putExceptions(document, TAG_AUTHENTICATOR_EXCEPTIONS, getAuthenticatorExceptions());
    }

	/**
	 * Gets and returns a collection of serialized report exceptions from a JSON object.
	 *
	 * @param parentObject is the JSON object that contains serialized report exceptions.
	 * @param strArrayName is the array name.
	 * @return {@code null} if the array name is not found or if the serialized array is empty; otherwise, a collection of exceptions.
	 * @throws JSONException
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	@Nullable
	protected Collection<Exception> getExceptions(@NonNull JSONObject parentObject, @NonNull String strArrayName) throws JSONException, IOException, ClassNotFoundException
	{
		Collection<Exception> result = null;

		if (parentObject.has(strArrayName))
		{
			JSONArray exceptions = parentObject.getJSONArray(strArrayName);
			if (0 != exceptions.length())
			{
				result = new ArrayList<>();
				for (int i = 0 ; i < exceptions.length(); ++i)
				{
					String strEncodedException= exceptions.getString(i);

					ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(strEncodedException, Base64.NO_WRAP));
					ObjectInputStream ois = new ObjectInputStream (bais);
					Object decoded = ois.readObject();

					if (decoded instanceof Exception)
						result.add ((Exception)decoded);
				}
			}
		}

		return result;
	}

    /**
	 * Serializes and adds report exceptions to a JSON object.
     * <p>Does not add an array of exceptions within {@code parentObject} for:
     * <ol compact>
     * <li>{@code null} exceptions.</li>
     * <li>an empty collection of exceptions.</li>
     * <li>a collection of exceptions that cannot be serialized.</li>
     * </ol>
     *
     * @param parentObject is the {@link JSONObject} object that will receive a serialized array of {@link Exception} objects.
     * @param strArrayName is the name of the JSON object array.
     * @param value is a collection of {@link Exception} objects.
     */
    protected void putExceptions(@NonNull JSONObject parentObject, @NonNull String strArrayName, @Nullable Collection<Exception> value)
    {
		// Do not add an array within {@code parentObject} for a {@code null} or empty collection.
        if (null == value || 0 == value.size())
            return;

        // Stage exceptions prior to serializing a JSON object to ensure there are exceptions to serialize.
		List<String> stagedResult = new ArrayList<>();
        for (Exception current : value)
        {
			try
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream (baos);
				try
				{
					oos.writeObject(current);
				}
				catch (NotSerializableException nse)
				{
					Exception surrogate = new Exception(current.getClass().getSimpleName() + ": " + current.getMessage());
					baos = new ByteArrayOutputStream();
					oos = new ObjectOutputStream (baos);
					oos.writeObject(surrogate);
				}
				oos.flush();
				byte[] arEncoded = Base64.encode(baos.toByteArray(), Base64.NO_WRAP);
				stagedResult.add(new String (arEncoded, "UTF-8"));
			}
			catch (Exception e)
			{
				Log.e(TAG, "Error serializing exception.", e);
			}
        }

		// Do not add an array within {@code parentObject} for a serialized collection with zero items.
		if (0 != stagedResult.size())
		{
			try
			{
				JSONArray result = new JSONArray();
				parentObject.put(strArrayName, result);
				for (String current : stagedResult)
					result.put(current);
			}
			catch (Exception e)
			{
				Log.e(TAG, "Error serializing exception.", e);
			}
		}
    }

}
