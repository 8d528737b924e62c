/*
 * Records which option the user picked in three feedback flows as Firebase Analytics events. Each
 * public method passes one fixed short code as both item id and item name to logEvent. logEvent
 * wraps them in a Bundle from makeParam and logs a SELECT_CONTENT event, so the events differ only
 * by those two parameters. No state is kept between calls.
 */
package com.melrinia.tools.calendar.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Analytics {
    public static void logReleaseNote_VeryGood(Context context) {
        logEvent(context, "relnt_vg", "relnt_vg");
    }

    public static void logReleaseNote_Somewhat_Good(Context context) {
        logEvent(context, "relnt_swg", "relnt_swg");
    }

    public static void logReleaseNote_Bad(Context context) {
        logEvent(context, "relnt_bad", "relnt_bad");
    }

    public static void logReleaseNote_Rate(Context context) {
        logEvent(context, "relnt_rate", "relnt_rate");
    }

    public static void logUserSurvey_VeryGood(Context context) {
        logEvent(context, "usrsv_vg", "usrsv_vg");
    }

    public static void logUserSurvey_Somewhat_Good(Context context) {
        logEvent(context, "usrsv_swg", "usrsv_swg");
    }

    public static void logUserSurvey_Bad(Context context) {
        logEvent(context, "usrsv_bad", "usrsv_bad");
    }

    public static void logUserSurvey_Rate(Context context) {
        logEvent(context, "usrsv_rate", "usrsv_rate");
    }

    public static void logPrompt_Rate(Context context) {
        logEvent(context, "prompt_rate", "prompt_rate");
    }

    public static void logPrompt_RemindLater(Context context) {
        logEvent(context, "prompt_rem", "prompt_rem");
    }

    public static void logPrompt_NoThanks(Context context) {
        logEvent(context, "prompt_notnk", "prompt_notnk");
    }


    /**
     * The FirebaseAnalytics instance is looked up from the given context on every call rather than
     * cached, so any valid Context works and no setup call is needed first.
     */
    private static void logEvent(Context context, String item_id, String item_name) {
        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, makeParam(item_id, item_name));
    }

    /**
     * Builds a new Bundle per event holding the id under ITEM_ID and the name under ITEM_NAME.
     */
    private static Bundle makeParam(String id, String name) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        return bundle;
    }

}
