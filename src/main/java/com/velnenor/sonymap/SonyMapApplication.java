/*
 * Sets up crash reporting at process start, disabled in debug mode, then starts an asynchronous
 * domain cache refresh and calls UpdateDomainService.prune.
 */
package com.velnenor.sonymap;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.velnenor.debug.Debug;
import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.domain.DomainCacheHandler;
import com.velnenor.sonymap.fragments.domain.UpdateDomainService;

import io.fabric.sdk.android.Fabric;

public class SonyMapApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        CrashlyticsCore crashlyticsCore = new CrashlyticsCore.Builder()
                .disabled(Debug.DEBUGMODE)
                .build();

        Crashlytics crashlyticsKit = new Crashlytics.Builder()
                .core(crashlyticsCore)
                .build();

        Fabric fabric = new Fabric.Builder(this)
                .kits(crashlyticsKit)
                .debuggable(false)
                .build();

        Fabric.with(fabric);

        // Starting the refresh here means it is already under way when the main activity's
        // awaitStartupData blocks on DomainCacheHandler.awaitRefresh.
        DomainCacheHandler.refreshAsync(new ApplicationContext(this));
        UpdateDomainService.prune(this);
    }
}
