/*
 * Runs the settings screen end to end with MainActivity. Main starts, its settings button starts
 * SettingsActivity for a result, and the test builds that activity from the captured intent and
 * changes preferences. It then clicks the toolbar's back icon, hands the result code back to main,
 * resumes main and idles the looper. Each test checks what AppSettings or the calendar provider
 * now holds and what main shows afterwards. The helpers share the main, settingsIntent, activity
 * and fragment fields, so startMain must come before openSettings, and openSettings before pref,
 * open and backToMain.
 */
package com.melrinia.tools.calendar.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.Preference;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.melrinia.tools.calendar.AppSettings;
import com.melrinia.tools.calendar.CalendarCustomSettings;
import com.melrinia.tools.calendar.CalendarTestSupport;
import com.melrinia.tools.calendar.R;
import com.melrinia.tools.calendar.UcCalendarApplication;
import com.melrinia.tools.calendar.billing.BillingViewModel;
import com.melrinia.tools.calendar.model.DateInfo;
import com.melrinia.tools.calendar.model.EventLabel;
import com.melrinia.tools.calendar.model.UcCalendar;
import com.melrinia.tools.calendar.ui.calendar.MainActivity;
import com.melrinia.tools.calendar.ui.faq.FAQAcitivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** Settings as the app joins them: opened from MainActivity, which follows their result. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Set by startMain; entriesOpenTheirScreensAndLinks calls startSettings alone, so main and its
     * controller stay null in that test.
     */
    private ActivityController<MainActivity> mainController;
    private MainActivity main;
    /**
     * The intent main started for a result; backToMain passes it back so the shadow can match the
     * result to main's request.
     */
    private Intent settingsIntent;
    private SettingsActivity activity;
    private SettingsFragment fragment;

    @Before
    public void setUp() {
        // MainActivity's event reading runs at once, so its result is there after the looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // The flag is static, so a test that sets it would otherwise leave tracking limited for
        // every test run after it.
        UcCalendarApplication.adTrackingLimited = false;
    }

    private void startMain() {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        idle();
    }

    private void openSettings() {
        main.findViewById(R.id.settings_button).performClick();
        settingsIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        // Main is paused while settings is on top and resumed in backToMain, so its resume code
        // runs on return as it would on a phone.
        mainController.pause();
        startSettings(settingsIntent);
    }

    private void startSettings(Intent intent) {
        activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        fragment = (SettingsFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.settings_container);
    }

    /** The toolbar's navigation icon closes settings, and MainActivity gets their result. */
    private void backToMain() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Clicking child 0 is taken as a tap on the navigation icon; finishing is checked before
        // the result code is read.
        toolbar.getChildAt(0).performClick();
        assertTrue(activity.isFinishing());
        // The result code settings set is delivered to main by hand, with no data intent.
        shadowOf(main).receiveResult(settingsIntent, shadowOf(activity).getResultCode(), null);
        mainController.resume();
        // Idling runs what main posts on resume, including its event reading, which runs inline
        // because of setUp.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Preference pref(int keyId) {
        return fragment.findPreference(activity.getString(keyId));
    }

    /**
     * The dialog appears only after the main looper runs, so the looper is idled before the latest
     * dialog is taken; the cast expects an androidx AlertDialog.
     */
    private static AlertDialog open(Preference pref) {
        pref.performClick();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void choose(AlertDialog dialog, int position) {
        // Position and id are both the row index; idling runs whatever the choice posts before the
        // test reads the stored value.
        dialog.getListView().performItemClick(null, position, position);
        idle();
    }

    /**
     * Turns main's labels for a date into a list of titles, so tests can check by contains.
     */
    private List<String> labelsOf(DateInfo date) {
        List<String> titles = new ArrayList<>();
        for (EventLabel label : main.getEventLabelsOfDate(date)) {
            titles.add(label.getTitle());
        }
        return titles;
    }

    /**
     * Inserts through the content resolver and returns the new row's id, parsed from the uri that
     * insert returns.
     */
    private static long addCalendar(String account, String type, String name, int access) {
        ContentValues cv = new ContentValues();
        cv.put(Calendars.ACCOUNT_NAME, account);
        cv.put(Calendars.ACCOUNT_TYPE, type);
        cv.put(Calendars.CALENDAR_DISPLAY_NAME, name);
        cv.put(Calendars.CALENDAR_COLOR, 0xFF33B679);
        cv.put(Calendars.CALENDAR_ACCESS_LEVEL, access);
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(Calendars.CONTENT_URI, cv));
    }

    /** Adds an event from 10:00 to 11:00 today. */
    private static void addEventToday(long calendarId, String title) {
        // Only the hour is set, so the start is 10 o'clock plus the current minutes and seconds;
        // start and end still fall on today's date whenever the test runs.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 10);
        ContentValues cv = new ContentValues();
        cv.put(Events.CALENDAR_ID, calendarId);
        cv.put(Events.TITLE, title);
        cv.put(Events.DTSTART, c.getTimeInMillis());
        // 3600000 ms is one hour; DTEND is given, so no DURATION is set.
        cv.put(Events.DTEND, c.getTimeInMillis() + 3600000L);
        cv.put(Events.EVENT_TIMEZONE, c.getTimeZone().getID());
        RuntimeEnvironment.getApplication().getContentResolver().insert(Events.CONTENT_URI, cv);
    }

    @Test
    public void displaySettingsAreStoredAndMainActivityFollowsThem() {
        CalendarTestSupport.setUpLocalCalendar();
        startMain();
        DateInfo newYear = new DateInfo(2027, 1, 1);
        TextView firstWeekDay = main.findViewById(R.id.week_day_1);
        // Before any change the week starts on Sunday (日) and New Year's Day (元日) shows as a
        // holiday.
        assertEquals("日", firstWeekDay.getText().toString());
        assertTrue(labelsOf(newYear).contains("元日"));

        openSettings();
        // Positions are rows in each dialog. Row 1 of the first-day list gives Monday, row 3 of
        // the theme list theme id 3, row 3 of the size list EXTRA_LARGE and row 1 of the
        // time-format list H24, as the assertions below expect.
        choose(open(pref(R.string.prefkey_first_day_of_week)), 1);
        choose(open(pref(R.string.prefkey_app_theme)), 3);
        choose(open(pref(R.string.prefkey_event_char_size)), 3);
        choose(open(pref(R.string.prefkey_time_format)), 1);
        // Each click toggles the stored flag: holidays go from shown to hidden and rokuyo from
        // hidden to shown.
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
        // The result is already set while settings is still open; backToMain reads it from here.
        assertEquals(SettingsFragment.RESULT_SETTING_CHANGED, shadowOf(activity).getResultCode());

        backToMain();
        // firstWeekDay was found before settings opened, so main must update that same view rather
        // than replace it.
        assertEquals("月", firstWeekDay.getText().toString());
        assertFalse(labelsOf(newYear).contains("元日"));
        // Index 1 of the theme 3 colour array is the colour the toolbar background is expected to
        // take; 0 is only getColor's fallback.
        int themeBar = main.getResources().obtainTypedArray(R.array.theme_colors_3).getColor(1, 0);
        assertEquals(themeBar, ((ColorDrawable) main.findViewById(R.id.tool_bar).getBackground()).getColor());
        // Rokuyo shows on the day view, which this click opens; a non-empty label means the switch
        // took effect there.
        main.findViewById(R.id.day_calendar_button).performClick();
        idle();
        assertNotEquals("", ((TextView) main.findViewById(R.id.rokuyo_lbl)).getText().toString());
    }

    @Test
    public void defaultCalendarAndSyncAccountDialogsStoreTheirChoice() {
        CalendarTestSupport.setUpLocalCalendar();
        // A second calendar under a Google-type account, with one event today, so both the
        // default-calendar list and the sync-account list get a row for it.
        long work = addCalendar("work@example.com", "com.google", "仕事", Calendars.CAL_ACCESS_OWNER);
        addEventToday(work, "会議");
        startMain();
        assertTrue(labelsOf(DateInfo.today()).contains("会議"));

        openSettings();
        Preference defaultCal = pref(R.string.prefkey_default_calenadr_id);
        AlertDialog dialog = open(defaultCal);
        ListAdapter rows = dialog.getListView().getAdapter();
        // Rows are matched by calendar id, because their order depends on the provider; with no
        // match nothing is chosen and the assertion below fails.
        for (int i = 0; i < rows.getCount(); i++) {
            if (((UcCalendar) rows.getItem(i)).getId() == work) {
                choose(dialog, i);
            }
        }
        assertEquals(work, AppSettings.getInstance(activity).getDefaultCalendarId());
        assertEquals("仕事", defaultCal.getSummary().toString());

        dialog = open(pref(R.string.prefkey_sync_account));
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built straight from the adapter for this position, so it does not
            // need to be laid out in the list.
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.name_lbl)).getText().equals("work@example.com")) {
                ((Switch) row.findViewById(R.id.state_swt)).setChecked(false);
            }
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Sync-account keys are the account type and the account name joined by a colon.
        assertFalse(AppSettings.getInstance(activity).isSyncAccountEnable("com.google:work@example.com"));
        // The local account was left on, so only the switched-off account is disabled.
        assertTrue(AppSettings.getInstance(activity).isSyncAccountEnable("LOCAL:" + CalendarTestSupport.ACCOUNT));
        // The default calendar now belongs to a disabled account, so its name goes.
        assertEquals("", defaultCal.getSummary().toString());

        backToMain();
        assertFalse(labelsOf(DateInfo.today()).contains("会議"));
    }

    @Test
    public void calendarSettingsHideEventsToggleSyncAndStoreColours() {
        long local = CalendarTestSupport.setUpLocalCalendar();
        addCalendar("team@example.com", "com.google", "チーム", Calendars.CAL_ACCESS_READ);
        addEventToday(local, "買い物");
        startMain();
        assertTrue(labelsOf(DateInfo.today()).contains("買い物"));

        openSettings();
        pref(R.string.prefkey_calendar_settings).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        CalendarSettingsActivity calSettings =
                Robolectric.buildActivity(CalendarSettingsActivity.class, intent).setup().get();
        ListView list = calSettings.findViewById(R.id.calendar_list);
        // Two sections, each a header and one calendar.
        assertEquals(4, list.getAdapter().getCount());
        View row = null;
        // Header rows are not UcCalendar items, so only calendar rows are checked against the
        // local id.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof UcCalendar && ((UcCalendar) item).getId() == local) {
                row = list.getAdapter().getView(i, null, list);
            }
        }

        row.findViewById(R.id.visible_ckbox).performClick();
        // Hiding stores the calendar id, as a string, in the invisible set.
        assertTrue(AppSettings.getInstance(calSettings).getInvisibleCalendars().contains(String.valueOf(local)));

        // The sync box writes to the calendar row itself, so the check reads SYNC_EVENTS back
        // through the resolver.
        row.findViewById(R.id.sync_ckbox).performClick();
        Uri uri = ContentUris.withAppendedId(Calendars.CONTENT_URI, local);
        try (Cursor c = calSettings.getContentResolver().query(uri,
                new String[]{Calendars.SYNC_EVENTS}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(0));
        }

        ((View) row.findViewById(R.id.cal_display_name_lbl).getParent()).performClick();
        idle();
        // The colour dialog is a framework AlertDialog, unlike the androidx dialogs the
        // preferences open.
        android.app.AlertDialog colors = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        GridView grid = colors.findViewById(R.id.cal_color_grid);
        // Cell 1 is the first palette colour; cell 0 is the calendar's own.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.cal_color).performClick();
        Spinner textColor = colors.findViewById(R.id.text_color_spnr);
        // The listener is called directly with position 1, which the assertion below expects to
        // give black text.
        textColor.getOnItemSelectedListener().onItemSelected(textColor, null, 1, 1);
        colors.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        int palette0 = calSettings.getResources().obtainTypedArray(R.array.calendar_colors).getColor(0, 0);
        CalendarCustomSettings custom = CalendarCustomSettings.getInstance(calSettings);
        // Custom colours are looked up by the calendar id narrowed to int.
        assertEquals(palette0, custom.getCustomColor((int) local));
        assertEquals(Color.BLACK, custom.getTextColor((int) local));

        backToMain();
        assertFalse(labelsOf(DateInfo.today()).contains("買い物"));
    }

    @Test
    public void entriesOpenTheirScreensAndLinks() {
        // Settings is built on its own, without main, since only the outgoing intents are checked.
        startSettings(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        pref(R.string.prefkey_faq).performClick();
        assertEquals(FAQAcitivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Each pair is a preference key and the exact uri its VIEW intent must carry; the first
        // three keys come from resources, and the store-link keys are literal.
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
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // intent from its own click.
            fragment.findPreference(link[0]).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(link[1], intent.getDataString());
        }
        // The consume entry never shows.
        assertNull(fragment.findPreference("consume_purchase"));
    }

    @Test
    public void purchaseMakesTheAppPaidAndHidesTheBanner() throws Exception {
        CalendarTestSupport.setUpLocalCalendar();
        startMain();
        View ad = main.findViewById(R.id.adLayout);
        assertEquals(View.VISIBLE, ad.getVisibility());

        openSettings();
        Preference paid = pref(R.string.prefkey_paid);
        assertEquals(activity.getString(R.string.settings_remove_ad_summary), paid.getSummary());
        // Scoped to the settings activity; the summary changes below show that the fragment reacts
        // to this instance.
        BillingViewModel viewModel = new ViewModelProvider(activity).get(BillingViewModel.class);
        // An unacknowledged purchase is acknowledged first; with no store connection that fails
        // and nothing is unlocked.
        Purchase purchase = new Purchase("{\"productId\":\"paid_version\",\"purchaseState\":0,"
                + "\"purchaseToken\":\"token\",\"acknowledged\":false}", "sig");
        viewModel.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK),
                Collections.singletonList(purchase));
        idle();
        assertFalse(AppSettings.getInstance(activity).isPaidVersion());

        // ITEM_ALREADY_OWNED with a null purchase list is enough to unlock the paid version and
        // change the summary.
        viewModel.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED), null);
        idle();
        assertTrue(AppSettings.getInstance(activity).isPaidVersion());
        assertEquals(activity.getString(R.string.settings_remove_ad_purchased), paid.getSummary());

        // An error response leaves a dialog fragment tagged alert_dialog in the settings
        // fragment's child manager.
        viewModel.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ERROR), null);
        idle();
        assertNotNull(fragment.getChildFragmentManager().findFragmentByTag("alert_dialog"));

        // The interstitial loaded on opening settings is dropped, so none is shown on return.
        backToMain();
        assertEquals(View.GONE, ad.getVisibility());
        // 0 is the value interstitialAt reads when no show time has ever been written.
        assertEquals(0, interstitialAt());
    }

    @Test
    public void interstitialShowsOnReturnAndNotAgainWithin30MinutesWhenTrackingIsLimited() {
        CalendarTestSupport.setUpLocalCalendar();
        startMain();
        openSettings();
        backToMain();
        // The stand-in ad is dismissed as soon as it shows, which records the time.
        assertTrue(interstitialAt() > 0);

        // With tracking limited, the expected results below mean an ad shows only when the last
        // one is over 30 minutes old.
        UcCalendarApplication.adTrackingLimited = true;
        // Parallel arrays: 10 minutes ago expects no ad, and 31 minutes ago expects one.
        long[] minutesAgo = {10, 31};
        boolean[] shown = {false, true};
        for (int i = 0; i < minutesAgo.length; i++) {
            AppSettings settings = AppSettings.getInstance(main);
            // A shown ad replaces this stored time with the current time, so a changed value means
            // the ad was shown.
            long at = System.currentTimeMillis() - minutesAgo[i] * 60000L;
            settings.setInterstitialAt(new Date(at));
            // Saved before settings opens, so the value is in the preferences file that
            // interstitialAt reads.
            settings.save(main);
            openSettings();
            backToMain();
            assertEquals(shown[i], interstitialAt() != at);
        }
    }

    private long interstitialAt() {
        // Mode 0 is private mode; 0L is returned when the key is missing.
        return main.getSharedPreferences(AppSettings.SETTINGS_PREFERENCES_FILE, 0)
                .getLong(main.getString(R.string.prefkey_show_interstitial_at), 0L);
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }
}
