/*
 * Builds the SDK's init settings with a fresh instance of this class as the listener, and logs the
 * message the SDK hands back once initialization finishes.
 */
package com.melrinia.tools.calendar.audiencenetwork;

import android.content.Context;

import com.facebook.ads.AudienceNetworkAds;
import com.melrinia.tools.calendar.util.Logger;

/**
 * Starts the Audience Network SDK once per process; later calls do nothing.
 */
public class AudienceNetworkInitializeHelper implements AudienceNetworkAds.InitListener {

    public static void initialize(Context context) {
        // The isInitialized check means only a call made before the SDK reports itself ready
        // builds and starts the init settings.
        if (!AudienceNetworkAds.isInitialized(context)) {
            AudienceNetworkAds
                    .buildInitSettings(context)
                    .withInitListener(new AudienceNetworkInitializeHelper())
                    .initialize();
        }
    }

    @Override
    public void onInitialized(AudienceNetworkAds.InitResult result) {
        Logger.info(result.getMessage());
    }
}
