/*
 * Contract for objects with a unique id and a Report that can be retired.
 */
package com.norberen.android.mobile.sdk.library;

import android.support.annotation.NonNull;

interface Retireable
{

	@NonNull String getUniqueId();

	@NonNull Report getReport();

	boolean shouldRetire();

	void retire();

}
