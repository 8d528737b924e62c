/*
 * Builds the settings screen from an XML preference resource saved under the "settings"
 * shared-preferences name, keeps each list preference's summary matched to its chosen entry, and
 * opens activities, web pages and store pages from click listeners. Listeners for settings that
 * change the calendar display call setResult with RESULT_SETTING_CHANGED on the host activity, so
 * the caller can tell something changed. onCreatePreferences wires the preferences first.
 * onViewCreated then connects in-app billing through an activity-scoped BillingViewModel and
 * recolors the status bar and toolbar. The paid item gets its purchase click handler only once
 * product details arrive, and a granted purchase writes the paid flag through AppSettings.
 */
package com.melrinia.tools.calendar.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.google.common.collect.ImmutableList;
import com.melrinia.tools.calendar.AppSettings;
import com.melrinia.tools.calendar.ui.settings.CalendarSettingsActivity;
import com.melrinia.tools.calendar.R;
import com.melrinia.tools.calendar.UcBaseActivity;
import com.melrinia.tools.calendar.dao.CalendarDaoFactory;
import com.melrinia.tools.calendar.ui.faq.FAQAcitivity;
import com.melrinia.tools.calendar.model.UcCalendar;
import com.melrinia.tools.calendar.preference.DefaultCalendarPreferenceDialogFragment;
import com.melrinia.tools.calendar.preference.SyncAccountPreferenceDialogFragment;
import com.melrinia.tools.calendar.preference.ThemePreferenceDialogFragment;
import com.melrinia.tools.calendar.util.DialogUtil;
import com.melrinia.tools.calendar.util.Logger;
import com.melrinia.tools.calendar.util.PermissionUtil;
import com.melrinia.tools.calendar.billing.BillingViewModel;

public class SettingsFragment extends PreferenceFragmentCompat {
    /**
     * Result code set on the host activity when a display-affecting setting is touched; its value
     * matters only to whatever reads the activity result.
     */
    public static final int RESULT_SETTING_CHANGED = 110;

    /**
     * Obtained with the activity as owner, so its LiveData fields and billingClient outlive this
     * fragment's view and are shared with the activity.
     */
    private BillingViewModel viewModel;
    /**
     * AppSettings singleton, read while the preferences are built and written by
     * unlockPaidFunctions.
     */
    private AppSettings settings;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must come before addPreferencesFromResource so the inflated preferences read and persist
        // their values in the "settings" file rather than the default shared preferences.
        getPreferenceManager().setSharedPreferencesName("settings");
        addPreferencesFromResource(R.xml.settings);

        settings = AppSettings.getInstance(getActivity());

        final Preference prefCalendarSettings = findPreference(getString(R.string.prefkey_calendar_settings));
        final Preference prefAppVersion = findPreference(getString(R.string.prefkey_app_version));
        prefAppVersion.setSummary(settings.getAppVersion());

        final Preference prefPaid = findPreference(getString(R.string.prefkey_paid));
        // Only the purchased case changes the summary; otherwise the summary from the XML stays.
        if (settings.isPaidVersion()) {
            prefPaid.setSummary(R.string.settings_remove_ad_purchased);
        }

        // FAQ
        final Preference prefFAQ = findPreference(getString(R.string.prefkey_faq));

        final ListPreference prefFirstDayOfWeek = (ListPreference) findPreference(getString(R.string.prefkey_first_day_of_week));
        // A ListPreference does not show its selection by default, so the summary is seeded with
        // the current entry label; the change listeners below keep it current.
        prefFirstDayOfWeek.setSummary(prefFirstDayOfWeek.getEntry());

        final ListPreference prefTheme = (ListPreference)findPreference(getString(R.string.prefkey_app_theme));
        prefTheme.setSummary(prefTheme.getEntry());

        final ListPreference prefTimeFormat = (ListPreference) findPreference(getString(R.string.prefkey_time_format));
        prefTimeFormat.setSummary(prefTimeFormat.getEntry());

        final CheckBoxPreference prefHoliday = (CheckBoxPreference) findPreference(getString(R.string.prefkey_holiday));
        final CheckBoxPreference prefRokuyo = (CheckBoxPreference) findPreference(getString(R.string.prefkey_rokuyo));

        final Preference prefDefaultCal = findPreference(getString(R.string.prefkey_default_calenadr_id));

        final ListPreference prefEventCharSize = (ListPreference)findPreference(getString(R.string.prefkey_event_char_size));
        prefEventCharSize.setSummary(prefEventCharSize.getEntry());

        // リスナーを登録
        Preference prefSyncAccount = findPreference(getString(R.string.prefkey_sync_account));
        // Changing sync accounts can hide the default calendar's account, so this forwards the
        // stored default id to the default-calendar listener, which then shows the name or clears
        // the summary. callChangeListener only runs that listener; it stores nothing.
        prefSyncAccount.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Read from AppSettings at change time rather than captured once, so the id
                // reflects what is stored when the event fires.
                int newDefaultCalendarId = AppSettings.getInstance(getContext()).getDefaultCalendarId();
                prefDefaultCal.callChangeListener(Integer.toString(newDefaultCalendarId));
                return true;
            }
        });

        // Default Calendar
        if (PermissionUtil.hasCalendarPermission(getActivity())) {
            // The name is shown only when the calendar exists and its sync account is enabled.
            // Without calendar permission the item is disabled, so it cannot be tapped and its
            // dialog never opens.
            UcCalendar calendar = CalendarDaoFactory.newInstance().selectCalendarById(getActivity(), settings.getDefaultCalendarId());
            if(calendar != null) {
                if(AppSettings.getInstance(getContext()).isSyncAccountEnable(calendar.getSyncAccountKey())) {
                    prefDefaultCal.setSummary(calendar.getDisplayName());
                }
            }
        } else {
            prefDefaultCal.setEnabled(false);
        }
        // リスナーを登録
        prefFAQ.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), FAQAcitivity.class);
                startActivity(intent);
                return false;
            }
        });

        prefCalendarSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), CalendarSettingsActivity.class);
                startActivity(intent);

                // 設定変更
                getActivity().setResult(SettingsFragment.RESULT_SETTING_CHANGED);

                return false;
            }
        });

        // リスナーを登録
        prefFirstDayOfWeek.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference lp = (ListPreference)preference;
                CharSequence[] entries = lp.getEntries();
                CharSequence[] entryValues = lp.getEntryValues();

                // Matches the new value against the entry values and shows the label at the same
                // index. For example, with values {"0","1"} and newValue "1", the summary becomes
                // entries[1]. If nothing matches, the summary is left as it was.
                for(int i = 0; i < entryValues.length; i++){
                    if(entryValues[i].equals(newValue)){
                        preference.setSummary(entries[i]);
                        break;
                    }
                }

                // 設定変更
                getActivity().setResult(SettingsFragment.RESULT_SETTING_CHANGED);

                // Returning true lets the library persist the new value after this listener
                // returns.
                return true;
            }
        });

        // リスナーを登録
        prefTheme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference lp = (ListPreference)preference;
                CharSequence[] entries = lp.getEntries();
                CharSequence[] entryValues = lp.getEntryValues();

                for(int i = 0; i < entryValues.length; i++){
                    if(entryValues[i].equals(newValue)){
                        preference.setSummary(entries[i]);
                        break;
                    }
                }

                // The value is the theme id as a decimal string. It is applied at once, before the
                // library saves it, which is why the id is passed in rather than read back from
                // settings.
                int selectedTheme = Integer.valueOf(newValue.toString());
                applyTheme(selectedTheme);

                // 設定変更
                getActivity().setResult(SettingsFragment.RESULT_SETTING_CHANGED);

                return true;
            }
        });

        // リスナーを登録
        prefHoliday.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // 設定変更
                getActivity().setResult(SettingsFragment.RESULT_SETTING_CHANGED);

                return true;
            }
        });

        // リスナーを登録
        prefRokuyo.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // 設定変更
                getActivity().setResult(SettingsFragment.RESULT_SETTING_CHANGED);

                return true;
            }
        });

        // リスナーを登録
        prefTimeFormat.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference lp = (ListPreference)preference;
                CharSequence[] entries = lp.getEntries();
                CharSequence[] entryValues = lp.getEntryValues();

                for(int i = 0; i < entryValues.length; i++){
                    if(entryValues[i].equals(newValue)){
                        preference.setSummary(entries[i]);
                        break;
                    }
                }
                return true;
            }
        });

        // リスナーを登録
        prefDefaultCal.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // ID を取得
                String id = (String)newValue;

                // The id arrives as a string, as sent by the sync-account listener through
                // Integer.toString, and is parsed back to an int for the lookup.
                UcCalendar calendar = CalendarDaoFactory.newInstance().selectCalendarById(getActivity(), Integer.valueOf(id));

                if(calendar!= null && AppSettings.getInstance(getContext()).isSyncAccountEnable(calendar.getSyncAccountKey())) {
                    preference.setSummary(calendar.getDisplayName());
                } else {
                    // The summary is cleared rather than left stale when the calendar is missing
                    // or its sync account is off.
                    preference.setSummary("");
                }

                return true;
            }
        });


        // Liense
        final Preference prefTermsOfService = findPreference(getString(R.string.prefkey_terms_of_service));
        // Each of these three items opens a fixed web page through ACTION_VIEW in whatever app
        // handles it.
        final Preference prefCommercialTransactionLaw = findPreference(getString(R.string.prefkey_commerical_transaction_low));
        final Preference prefCancelPolicy = findPreference(getString(R.string.prefkey_cancel_policy));
        prefTermsOfService.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent  = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/terms.html"));
                startActivity(intent);
                return false;
            }
        });

        prefCommercialTransactionLaw.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent  = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/law.html"));
                startActivity(intent);
                return false;
            }
        });

        prefCancelPolicy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent  = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/cancel.html"));
                startActivity(intent);
                return false;
            }
        });

        prefEventCharSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference lp = (ListPreference)preference;
                CharSequence[] entries = lp.getEntries();
                CharSequence[] entryValues = lp.getEntryValues();

                for(int i = 0; i < entryValues.length; i++){
                    if(entryValues[i].equals(newValue)){
                        preference.setSummary(entries[i]);
                        break;
                    }
                }

                // 設定変更
                getActivity().setResult(SettingsFragment.RESULT_SETTING_CHANGED);

                return true;
            }
        });


        // Store links
        Preference prefStoreLinkMaipo = findPreference("pref_key_store_link_maipo");
        // These keys are string literals, not resource strings, so they must match the XML
        // exactly. findPreference would otherwise return null here, and the next call would fail.
        // Each item opens a store listing for a package id through ACTION_VIEW.
        prefStoreLinkMaipo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Uri uri  = Uri.parse("http://play.google.com/store/apps/details?id=com.example.pedometer");
                Intent i  = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
                return false;
            }
        });


        Preference prefStoreLinkHumming = findPreference("pref_key_store_link_humming");
        prefStoreLinkHumming.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Uri uri  = Uri.parse("http://play.google.com/store/apps/details?id=com.example.humming");
                Intent i  = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
                return false;
            }
        });

        Preference prefStoreLinkPocketMoney = findPreference("pref_key_store_link_pocket_money");
        prefStoreLinkPocketMoney.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Uri uri  = Uri.parse("http://play.google.com/store/apps/details?id=com.example.pokema");
                Intent i  = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
                return false;
            }
        });

        Preference prefStoreLinkContactsAPlus = findPreference("pref_key_store_link_contacts_a_plus");
        prefStoreLinkContactsAPlus.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Uri uri  = Uri.parse("http://play.google.com/store/apps/details?id=com.example.contacts");
                Intent i  = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
                return false;
            }
        });

        // 消費型アプリ内課金の項目は表示しない
        Preference prefConsume = findPreference("consume_purchase");
        // The item is removed through its parent group, since removal works on the containing
        // group. The key must exist in the XML because the result is used without a null check.
        prefConsume.getParent().removePreference(prefConsume);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // By this point the view exists, so getViewLifecycleOwner can be used by the billing
        // observers and the activity's toolbar can be looked up.
        super.onViewCreated(view, savedInstanceState);

        // AppCompatActivity や AppCompatDialogFragment 等
        // Toolbar を使うクラスでなければ正常に動かない
        setupInAppBilling();
        // Applies the theme already saved in settings; later picks from the theme list go through
        // applyTheme(int).
        applyTheme();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDisplayPreferenceDialog(final Preference preference) {
        // Three keys get app-specific dialog fragments, and any other dialog preference falls back
        // to the library's default dialog. setTargetFragment gives the dialog a reference back to
        // this fragment, and each tag names the dialog in the parent fragment manager.
        DialogFragment dialogFragment = null;
        String tag = null;

        if (preference.getKey().equals(getString(R.string.prefkey_app_theme))) {
            dialogFragment = ThemePreferenceDialogFragment.newInstance(preference.getKey());
            tag = "select_theme";
        } else if (preference.getKey().equals(getString(R.string.prefkey_default_calenadr_id))) {
            dialogFragment = DefaultCalendarPreferenceDialogFragment.newInstance(preference.getKey());
            tag = "select_default_calendar";
        } else if (preference.getKey().equals(getString(R.string.prefkey_sync_account))) {
            dialogFragment = SyncAccountPreferenceDialogFragment.newInstance(preference.getKey());
            tag = "select_sync_account";
        }

        if (dialogFragment != null) {
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getParentFragmentManager(), tag);
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    /**
     * Persists the paid flag. The paid item's click handler checks this flag to show the
     * already-purchased dialog instead of starting a purchase.
     */
    private void unlockPaidFunctions() {
        Logger.debug("unlockPaidFunctions");

        settings.setPaid(true);
        settings.save(getActivity());
    }

    /**
     * Uses an explicit theme id for a choice that is not yet saved.
     */
    private void applyTheme(final int themeId) {
        applyColorsToViews(UcBaseActivity.getThemeColors(getActivity(), themeId));
    }

    private void applyTheme() {
        // Uses the theme currently held in settings.
        applyColorsToViews(UcBaseActivity.getThemeColors(getActivity()));
    }

    // テーマ色を適用
    private void applyColorsToViews(final int[] colors) {
        // colors[1] colors both the status bar and the toolbar, so the array needs at least two
        // entries. Drawing system bar backgrounds and clearing translucent status are needed for
        // setStatusBarColor to take effect.
        Window window = getActivity().getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(colors[1]);

        // The host layout must contain a Toolbar with id toolbar that has a navigation icon,
        // because both are used without null checks; title and icon are forced to white over the
        // theme color.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(colors[1]);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

    }

    private void setupInAppBilling() {
        // Scoped to the activity, so a recreated view gets back the same BillingViewModel instance
        // with its earlier values.
        viewModel = new ViewModelProvider(this.requireActivity()).get(BillingViewModel.class);

        // 購入フローの結果
        if (viewModel.purchaseResult.getValue() == null) {
            viewModel.purchaseResult.observe(getViewLifecycleOwner(), new Observer<BillingViewModel.PurchaseResult>() {

                @Override
                public void onChanged(final BillingViewModel.PurchaseResult purchaseResult) {
                    // ERROR shows a failure dialog. ALREADY_OWNED and PURCHASED both grant the
                    // purchase. Any other code is ignored.
                    switch (purchaseResult.getResultCode()) {
                        case BillingViewModel.PurchaseResult.ERROR:
                            DialogUtil.alertDialog(R.string.settings_purchase_failed, R.string.settings_purchase_failed_message)
                                    .show(getChildFragmentManager(), "alert_dialog");
                            return;
                        // An already-owned product grants the unlock the same way as a fresh
                        // purchase.
                        case BillingViewModel.PurchaseResult.ALREADY_OWNED:
                            // ## IMPORTANT ##
                            // Grant user's entitlements here.
                            findPreference(getString(R.string.prefkey_paid)).setSummary(getString(R.string.settings_remove_ad_purchased));
                            getActivity().setResult(SettingsFragment.RESULT_SETTING_CHANGED);
                            // Saves the flag last, after the summary and result code are updated;
                            // the next tap on the paid item sees it.
                            unlockPaidFunctions();
                            return;
                        case BillingViewModel.PurchaseResult.PURCHASED:
                            // ## IMPORTANT ##
                            // Grant user's entitlements here.
                            findPreference(getString(R.string.prefkey_paid)).setSummary(getString(R.string.settings_remove_ad_purchased));
                            getActivity().setResult(SettingsFragment.RESULT_SETTING_CHANGED);
                            unlockPaidFunctions();
                            return;
                        default:
                            return;
                    }
                }
            });
        }

        // 商品情報取得結果
        if (viewModel.productDetails.getValue() == null) {
            // Until product details arrive, the paid item has no click handler from this code.
            // Each new details value replaces the handler with one bound to those details.
            viewModel.productDetails.observe(getViewLifecycleOwner(), new Observer<ProductDetails>() {

                @Override
                public void onChanged(final ProductDetails productDetails) {
                    // Billing の設定
                    Preference prefPaid = findPreference(getString(R.string.prefkey_paid));
                    prefPaid.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // AppSettings is read on each tap, so a purchase granted after this
                            // handler was installed is seen.
                            if (AppSettings.getInstance(getContext()).isPaidVersion()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(R.string.settings_already_purchased);
                                builder.setMessage(R.string.settings_already_purchased_message);
                                builder.show();
                            } else {
                                // Builds a one-product billing flow from the details this observer
                                // received. The result goes to the view model, which is the
                                // client's purchases listener.
                                ImmutableList productDetailsParamsList =
                                        ImmutableList.of(
                                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                                        .setProductDetails(productDetails)
                                                        .build()
                                        );

                                // The flow uses the shared client assigned below, so it works only
                                // after setupInAppBilling has built it.
                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(productDetailsParamsList)
                                        .build();

                                viewModel.billingClient.launchBillingFlow(requireActivity(), billingFlowParams);
                            }

                            return false;
                        }
                    });
                }
            });
        }

        // Built after the observers are registered and assigned to the view model before
        // startConnection, because the click handler later reads viewModel.billingClient. The view
        // model serves as both the purchases listener and the connection listener. Each view
        // creation builds a new client that replaces the previous one. The billing library
        // requires enablePendingPurchases before build.
        viewModel.billingClient = BillingClient.newBuilder(getContext())
                .setListener(viewModel)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        // startConnection returns at once; the view model, as connection listener, is notified
        // when setup finishes or the connection drops.
        viewModel.billingClient.startConnection(viewModel);

    }

}
