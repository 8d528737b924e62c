package com.melrinia.tools.calendar.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.Preference;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.melrinia.tools.calendar.AppSettings;
import com.melrinia.tools.calendar.R;
import com.melrinia.tools.calendar.billing.BillingViewModel;
import com.melrinia.tools.calendar.ui.faq.FAQAcitivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private SettingsActivity activity;
    private SettingsFragment fragment;

    private void start() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        fragment = (SettingsFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.settings_container);
    }

    private Preference pref(int keyId) {
        return fragment.findPreference(activity.getString(keyId));
    }

    /** Opens the preference's dialog and taps the row at position, as a user does. */
    private static void pick(Preference pref, int position) {
        pref.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void displaySettingsAreStoredAndReportedWithResult110() {
        start();
        pick(pref(R.string.prefkey_first_day_of_week), 1);
        pick(pref(R.string.prefkey_app_theme), 3);
        pick(pref(R.string.prefkey_event_char_size), 3);
        pick(pref(R.string.prefkey_time_format), 1);
        pref(R.string.prefkey_holiday).performClick();
        pref(R.string.prefkey_rokuyo).performClick();

        AppSettings settings = AppSettings.getInstance(activity);
        assertEquals(AppSettings.START_DAY_OF_WEEK_MONDAY, settings.getStartDayOfWeek());
        assertEquals(3, settings.getAppThemeId());
        assertEquals(AppSettings.EventCharacterSize.EXTRA_LARGE, settings.getEventCharacterSize());
        assertEquals(AppSettings.TimeFormat.H24, settings.getTimeFormat());
        assertFalse(settings.isHolidayVisible());
        assertTrue(settings.isRokuyoVisible());
        assertEquals("月曜日", pref(R.string.prefkey_first_day_of_week).getSummary().toString());
        assertEquals(SettingsFragment.RESULT_SETTING_CHANGED, shadowOf(activity).getResultCode());

        // The toolbar's navigation icon closes the screen.
        activity.<androidx.appcompat.widget.Toolbar>findViewById(R.id.toolbar)
                .getChildAt(0).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void entriesOpenTheirScreensAndLinks() {
        start();
        pref(R.string.prefkey_faq).performClick();
        assertEquals(FAQAcitivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        pref(R.string.prefkey_calendar_settings).performClick();
        assertEquals(CalendarSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(SettingsFragment.RESULT_SETTING_CHANGED, shadowOf(activity).getResultCode());

        String[][] links = {
                {activity.getString(R.string.prefkey_terms_of_service), "http://www.app-maker.example/terms.html"},
                {activity.getString(R.string.prefkey_commerical_transaction_low), "http://www.app-maker.example/law.html"},
                {activity.getString(R.string.prefkey_cancel_policy), "http://www.app-maker.example/cancel.html"},
                {"pref_key_store_link_maipo", "http://play.google.com/store/apps/details?id=com.urecyworks.pedometer"},
                {"pref_key_store_link_humming", "http://play.google.com/store/apps/details?id=com.urecyworks.humming"},
                {"pref_key_store_link_pocket_money", "http://play.google.com/store/apps/details?id=com.urecyworks.pokema"},
                {"pref_key_store_link_contacts_a_plus", "http://play.google.com/store/apps/details?id=com.melrinia.contacts"},
        };
        for (String[] link : links) {
            fragment.findPreference(link[0]).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(link[1], intent.getDataString());
        }
        // The consume entry never shows.
        assertNull(fragment.findPreference("consume_purchase"));
    }

    @Test
    public void purchaseMarksTheAppPaidAndAFailureShowsTheAlert() throws Exception {
        start();
        Preference paid = pref(R.string.prefkey_paid);
        assertFalse(AppSettings.getInstance(activity).isPaidVersion());
        assertEquals(activity.getString(R.string.settings_remove_ad_summary), paid.getSummary());

        BillingViewModel viewModel = new ViewModelProvider(activity).get(BillingViewModel.class);
        // An unacknowledged purchase is acknowledged first; with no store connection it unlocks
        // nothing.
        Purchase purchase = new Purchase("{\"productId\":\"paid_version\",\"purchaseState\":0,"
                + "\"purchaseToken\":\"token\",\"acknowledged\":false}", "sig");
        viewModel.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK),
                Collections.singletonList(purchase));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppSettings.getInstance(activity).isPaidVersion());

        viewModel.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppSettings.getInstance(activity).isPaidVersion());
        assertEquals(activity.getString(R.string.settings_remove_ad_purchased), paid.getSummary());
        assertEquals(SettingsFragment.RESULT_SETTING_CHANGED, shadowOf(activity).getResultCode());

        viewModel.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ERROR), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(fragment.getChildFragmentManager().findFragmentByTag("alert_dialog"));

        // A new screen shows the stored paid state.
        start();
        assertEquals(activity.getString(R.string.settings_remove_ad_purchased),
                pref(R.string.prefkey_paid).getSummary());
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }
}
