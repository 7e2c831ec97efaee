/*
 * Receives a finished InvokeTask so its results can be read.
 */
package com.norberen.android.mobile.sdk.library;

import android.support.annotation.NonNull;

public interface InvokeClientCallback
{
    void onInvokeComplete(@NonNull InvokeTask task);
}
