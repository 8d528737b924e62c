/*
 * Stand-in for the InMobi mediation adapter, which no package registry serves: it keeps the
 * consent object that the app hands it.
 */
package com.google.ads.mediation.inmobi;

import org.json.JSONObject;

public class InMobiConsent {

    private static JSONObject consent;

    public static void updateGDPRConsent(JSONObject consentObject) {
        consent = consentObject;
    }
}
