package com.norberen.android.mobile.sdk.library;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collection;

public interface Report
{

	long UNKNOWN_EXPIRATION = -1;

	long NOT_STARTED = -1;

	long NOT_STOPPED = -1;

	/**
	 * Associates an {@link IdentityProvider} object externally with this {@link Report}.
	 *
	 * @return an identity provider.
	 */
	@NonNull IdentityProvider getIdentityProvider();

	/**
	 * Whether or not there is any authentication state associated with this {@link Report}.
	 *
	 * @return {@code true} if there is any authentication state such as an existing access token or refresh token associated with this report; otherwise,
	 * {@code false}.
	 */
	boolean isAuthenticated();

	/**
	 * Gets the Authentication service's access token.
	 *
	 * @return the Authentication service's access token if it exists; otherwise, {@code null}.
	 */
	@Nullable String getAccessToken();

	/**
	 * Gets the Authentication service's access token expiration time.
	 * <p>if there is no access token, the result is -1, an invalid expiration time.
	 *
	 * @return access token expiration time as a UNIX epoch time (milliseconds since 01/01/1970) or -1 if there is no access token.
	 */
	long getAccessTokenExpirationTime();

	/**
	 * Gets the Authentication service's refresh access token.
	 *
	 * @return the Authentication service's refresh access token if it exists; otherwise, {@code null}.
	 */
	@Nullable
	String getRefreshToken();

	/**
	 * Gets result authenticator, authorization request, or exchange request {@link Exception} objects, if any occurred.
	 *
	 * @return {@code null} if no exceptions occurred; otherwise, {@link Collection<Exception>} result authenticator, authorization request, or exchange
	 * request {@link Exception} objects.
	 */
	@Nullable
	Collection<Exception> getAuthenticatorExceptions();

	boolean existsAnyExceptions();

	/**
	 * Gets the unique and arbitrary {@link Report} id associated externally with an arbitrary app object such as an activity.
	 *
	 * @return the unique id of an app object.
	 */
	@NonNull String getAssociatedProcessUniqueId();

	long getCreationTime();

	long getStartTime();

	long getStopTime();

	boolean isStarted();

	boolean isStopped();

	long getDuration();

	long getDurationSinceStopped();

	long getDurationSinceStarted();

	long getDurationSinceCreation();
}
