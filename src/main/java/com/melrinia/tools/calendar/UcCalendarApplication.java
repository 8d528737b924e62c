/*
 * Sets up app-wide state when the process starts. It records the installed version name in
 * AppSettings, registers itself for activity lifecycle callbacks, initializes UcEvent, and
 * configures the ad SDKs with consent and do-not-sell flags. On each activity resume it refreshes
 * the static adTrackingLimited flag from the advertising ID service on a background thread, so
 * readers see the result of the latest finished lookup.
 */
package com.melrinia.tools.calendar;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.ads.mediation.inmobi.InMobiConsent;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.moloco.sdk.publisher.privacy.MolocoPrivacy;
import com.unity3d.mediation.LevelPlay;
import com.melrinia.tools.calendar.audiencenetwork.AudienceNetworkInitializeHelper;
import com.melrinia.tools.calendar.model.UcEvent;
import com.melrinia.tools.calendar.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class UcCalendarApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Written from the background thread started in onActivityResumed; it stays false until the
     * first lookup finishes.
     */
    public static boolean adTrackingLimited = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // The version is saved on every launch, so AppSettings holds the currently installed
        // version name, or "" if the lookup failed.
        String version = getAppVersion();
        AppSettings settings = AppSettings.getInstance(this);
        settings.setAppVersion(version);
        settings.save(this);

        registerActivityLifecycleCallbacks(this);

        UcEvent.init(getApplicationContext());

        initAds();
    }

    private void initAds() {
        // AdMob
        new Thread(() -> {
            // Runs on its own thread so the main thread is not held up by initialization;
            // setAppVolume then sets ad audio to 2% of full volume.
            MobileAds.initialize(UcCalendarApplication.this, initializationStatus -> {
            });
            MobileAds.setAppVolume(0.02f);
        }).start();

        AudienceNetworkInitializeHelper.initialize(this);

        // LevelPlay
        LevelPlay.setConsent(true);
        LevelPlay.setMetaData("do_not_sell", "true");

        // ApplovinMax
        AppLovinPrivacySettings.setHasUserConsent(true, this);
        AppLovinPrivacySettings.setDoNotSell(true, this);

        // ここでGDPR同意が得られていることを伝える。
        JSONObject consentObject = new JSONObject();
        // JSONObject.put declares JSONException, so the two constant puts must be wrapped; a
        // failure is only logged, and the consent object is still passed on.
        try {
            consentObject.put("gdpr_consent_available", true);
            consentObject.put("gdpr", "1");
        } catch (JSONException e) {
            Logger.error("error: " + e.getLocalizedMessage());
        }
        InMobiConsent.updateGDPRConsent(consentObject);

        // Moloco
        MolocoPrivacy.setPrivacy(new MolocoPrivacy.PrivacySettings(false, false, true));
    }

    private String getAppVersion() {
        PackageManager pm = this.getPackageManager();
        String packageName = this.getPackageName();

        String version = "";
        // Flags of 0 ask for only the basic package info, which already includes versionName.
        int flags = 0;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, flags);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // 見つからなかった
            version = "";
        }
        return version;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // getAdvertisingIdInfo blocks, so it runs off the main thread; any failure is
                    // rethrown as a RuntimeException on this worker thread.
                    adTrackingLimited = AdvertisingIdClient
                            .getAdvertisingIdInfo(getApplicationContext())
                            .isLimitAdTrackingEnabled();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
