/*
 * Supplies the single ServiceContextImpl, created at class initialization and shared by every
 * caller.
 */
package com.norberen.android.mobile.sdk.library;

public class ServiceContextFactory {
    private static ServiceContext instance = new ServiceContextImpl();

    public static ServiceContext getInstance() {
        return instance;
    }
}
