/*
 * Builds the settings screen from a preferences resource, fills each entry's summary from saved
 * values, and wires listeners so that most changes also call setResult with RESULT_SETTING_CHANGED
 * on the host activity. onCreatePreferences does all the wiring. onViewCreated then connects
 * in-app billing and colours the app bar, and onDisplayPreferenceDialog sends three keys to custom
 * dialog fragments. Billing state lives in a BillingViewModel scoped to the activity: this
 * fragment builds its BillingClient, observes purchase results and product details, and starts the
 * purchase flow from the paid entry. A purchased or already-owned product is saved as a paid flag
 * through AppSettings.
 */
package com.melrinia.tools.calendar.ui.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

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
import com.google.android.material.appbar.AppBarLayout;
import com.google.common.collect.ImmutableList;
import com.melrinia.tools.calendar.AppSettings;
import com.melrinia.tools.calendar.R;
import com.melrinia.tools.calendar.billing.BillingViewModel;
import com.melrinia.tools.calendar.dao.CalendarDaoFactory;
import com.melrinia.tools.calendar.model.UcCalendar;
import com.melrinia.tools.calendar.preference.DefaultCalendarPreferenceDialogFragment;
import com.melrinia.tools.calendar.preference.SyncAccountPreferenceDialogFragment;
import com.melrinia.tools.calendar.preference.ThemePreferenceDialogFragment;
import com.melrinia.tools.calendar.ui.UcBaseActivity;
import com.melrinia.tools.calendar.ui.faq.FAQAcitivity;
import com.melrinia.tools.calendar.util.DialogUtil;
import com.melrinia.tools.calendar.util.Logger;
import com.melrinia.tools.calendar.util.PermissionUtil;

/** Fragment for preferences */
public class SettingsFragment extends PreferenceFragmentCompat {
  /**
   * Fetched in onCreatePreferences; read there for summaries and written later by
   * unlockPaidFunctions, so that method must not run before onCreatePreferences.
   */
  private AppSettings settings;
  /**
   * Scoped to the activity, so the activity and this fragment share one instance; assigned in
   * setupInAppBilling, which runs before any billing observer or click listener can use it.
   */
  private BillingViewModel viewModel;

  /**
   * Passed to setResult on the host activity whenever a change should be reported back to whatever
   * started the settings screen.
   */
  public static final int RESULT_SETTING_CHANGED = 110;

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    // Must come before addPreferencesFromResource so the inflated preferences read and write the
    // file named "settings" rather than the default shared preferences.
    getPreferenceManager().setSharedPreferencesName("settings");
    addPreferencesFromResource(R.xml.settings);

    settings = AppSettings.getInstance(getActivity());

    Preference prefCalendarSettings = findPreference(getString(R.string.prefkey_calendar_settings));
    Preference prefAppVersion = findPreference(getString(R.string.prefkey_app_version));
    prefAppVersion.setSummary(settings.getAppVersion());
    Preference prefPaid = findPreference(getString(R.string.prefkey_paid));
    // Only the purchased state replaces the summary; otherwise the text from the XML resource
    // stays.
    if (settings.isPaidVersion()) {
      prefPaid.setSummary(R.string.settings_remove_ad_purchased);
    }
    Preference prefFaq = findPreference(getString(R.string.prefkey_faq));
    ListPreference prefFirstDayOfWeek = (ListPreference) findPreference(
        getString(R.string.prefkey_first_day_of_week));
    // getEntry returns the label that matches the stored value, or null when no stored value
    // matches, and a null summary shows nothing.
    prefFirstDayOfWeek.setSummary(prefFirstDayOfWeek.getEntry());
    ListPreference prefAppTheme = (ListPreference) findPreference(
        getString(R.string.prefkey_app_theme));
    prefAppTheme.setSummary(prefAppTheme.getEntry());
    ListPreference prefTimeFormat = (ListPreference) findPreference(
        getString(R.string.prefkey_time_format));
    prefTimeFormat.setSummary(prefTimeFormat.getEntry());
    CheckBoxPreference prefHoliday = (CheckBoxPreference) findPreference(
        getString(R.string.prefkey_holiday));
    CheckBoxPreference rokuyo = (CheckBoxPreference) findPreference(
        getString(R.string.prefkey_rokuyo));


    Preference prefDefaultCal = findPreference(getString(R.string.prefkey_default_calenadr_id));
    ListPreference charSize = (ListPreference) findPreference(
        getString(R.string.prefkey_event_char_size));
    charSize.setSummary(charSize.getEntry());
    Preference prefSyncAccountSetting = findPreference(getString(R.string.prefkey_sync_account));
    // Changing which sync accounts are enabled can hide or reveal the default calendar, so this
    // re-runs the default calendar's change listener with the saved id to refresh its summary.
    // That listener is registered further down, but it is in place before any change can fire.
    prefSyncAccountSetting.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object o) {
        int id = AppSettings.getInstance(getContext()).getDefaultCalendarId();
        // callChangeListener only invokes the listener; it does not store the value, so the saved
        // default calendar id stays as it was.
        prefDefaultCal.callChangeListener(Integer.toString(id));
        getActivity().setResult(RESULT_SETTING_CHANGED);
        return true;
      }
    });

    // Without calendar permission the calendar lookup is skipped and the entry is disabled, so its
    // dialog cannot open. With permission, the name is shown only when the calendar exists and its
    // sync account is enabled; otherwise the resource summary remains.
    if (PermissionUtil.hasCalendarPermission(getActivity())) {
      UcCalendar calendar = CalendarDaoFactory.newInstance().selectCalendarById(getActivity(),
          settings.getDefaultCalendarId());
      if (calendar != null
          && AppSettings.getInstance(getContext())
          .isSyncAccountEnable(calendar.getSyncAccountKey())) {
        prefDefaultCal.setSummary(calendar.getDisplayName());
      }
    } else {
      prefDefaultCal.setEnabled(false);
    }

    // Returning false from a click listener tells the library the click was not consumed, so the
    // preference's own default handling still runs after the activity starts.
    prefFaq.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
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
        // The result is marked as changed as soon as the screen opens, whether or not anything is
        // edited there.
        getActivity().setResult(RESULT_SETTING_CHANGED);
        return false;
      }
    });

    prefFirstDayOfWeek.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Entries and entry values are parallel arrays, so the label sits at the same index as the
        // matching value. For values {"0","1"} and newValue "1", i reaches 1 and the summary
        // becomes entries[1]. If nothing matches, the summary stays unchanged. Returning true lets
        // the library store the new value.
        ListPreference list = (ListPreference) preference;
        CharSequence[] entries = list.getEntries();
        CharSequence[] values = list.getEntryValues();
        for (int i = 0; i < values.length; i++) {
          if (values[i].equals(newValue)) {
            preference.setSummary(entries[i]);
            break;
          }
        }
        getActivity().setResult(RESULT_SETTING_CHANGED);
        return true;
      }
    });

    prefAppTheme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        ListPreference list = (ListPreference) preference;
        CharSequence[] entries = list.getEntries();
        CharSequence[] values = list.getEntryValues();
        for (int i = 0; i < values.length; i++) {
          if (values[i].equals(newValue)) {
            preference.setSummary(entries[i]);
            break;
          }
        }
        // Theme values must be integer strings, or Integer.valueOf throws. The new value is passed
        // in directly because change listeners run before the library stores the value.
        int theme = Integer.valueOf(newValue.toString());
        applyTheme(theme);

        getActivity().setResult(RESULT_SETTING_CHANGED);
        return true;
      }
    });

    // The checkbox stores its own value; the listener only reports the change.
    prefHoliday.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object o) {
        getActivity().setResult(RESULT_SETTING_CHANGED);
        return true;
      }
    });

    rokuyo.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object o) {
        getActivity().setResult(RESULT_SETTING_CHANGED);
        return true;
      }
    });

    // Only the summary is updated here; unlike the other list entries, this listener does not call
    // setResult.
    prefTimeFormat.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        ListPreference list = (ListPreference) preference;
        CharSequence[] entries = list.getEntries();
        CharSequence[] values = list.getEntryValues();
        for (int i = 0; i < values.length; i++) {
          if (values[i].equals(newValue)) {
            preference.setSummary(entries[i]);
            break;
          }
        }
        return true;
      }
    });

    prefDefaultCal.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The id arrives as a string, either from the selection dialog or from the sync-account
        // listener above, and must parse as an integer. The summary is cleared when the calendar
        // no longer exists or its sync account is disabled.
        String calId = (String) newValue;
        UcCalendar calendar = CalendarDaoFactory.newInstance()
            .selectCalendarById(getActivity(), Integer.valueOf(calId));
        if (calendar != null
            && AppSettings.getInstance(getContext()).isSyncAccountEnable(calendar.getSyncAccountKey())) {
          preference.setSummary(calendar.getDisplayName());
        } else {
          preference.setSummary("");
        }
        return true;
      }
    });

    // Each of the three document entries opens a fixed web page with ACTION_VIEW and returns
    // false, so the default click handling also runs.
    Preference prefTerms = findPreference(getString(R.string.prefkey_terms_of_service));
    prefTerms.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
            Uri.parse("http://www.app-maker.example/terms.html"));
        startActivity(intent);
        return false;
      }
    });
    Preference prefCommercialTransactionLaw = findPreference(
        getString(R.string.prefkey_commerical_transaction_low));
    prefCommercialTransactionLaw.setOnPreferenceClickListener(
        new Preference.OnPreferenceClickListener() {
          @Override
          public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.app-maker.example/law.html"));
            startActivity(intent);
            return false;
          }
        });
    Preference prefCancelPolicy = findPreference(getString(R.string.prefkey_cancel_policy));
    prefCancelPolicy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
            Uri.parse("http://www.app-maker.example/cancel.html"));
        startActivity(intent);
        return false;
      }
    });

    charSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        ListPreference list = (ListPreference) preference;
        CharSequence[] entries = list.getEntries();
        CharSequence[] entryValues = list.getEntryValues();
        for (int i = 0; i < entryValues.length; i++) {
          CharSequence value = entryValues[i];
          if (value.equals(newValue)) {
            preference.setSummary(entries[i]);
            break;
          }
        }
        getActivity().setResult(RESULT_SETTING_CHANGED);
        return true;
      }
    });


    // Each of the four store entries appends an application id to the same store-details prefix
    // and opens the resulting URI with ACTION_VIEW. These keys are string literals rather than
    // string resources.
    Preference prefStoreMaipo = findPreference("pref_key_store_link_maipo");
    prefStoreMaipo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        String GOOGLE_PLAY_STORE_APPLICATION_URL_PREFIX = "http://play.google.com/store/apps/details?id=";

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData( Uri.parse( GOOGLE_PLAY_STORE_APPLICATION_URL_PREFIX
                + "com.urecyworks.pedometer"));
        startActivity(i);
        return false;
      }
    });

    Preference prefStoreHumming = findPreference("pref_key_store_link_humming");
    prefStoreHumming.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        String GOOGLE_PLAY_STORE_APPLICATION_URL_PREFIX = "http://play.google.com/store/apps/details?id=";

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData( Uri.parse( GOOGLE_PLAY_STORE_APPLICATION_URL_PREFIX
                + "com.urecyworks.humming"));
        startActivity(i);
        return false;
      }
    });

    Preference prefStorePokema = findPreference("pref_key_store_link_pocket_money");
    prefStorePokema.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        String GOOGLE_PLAY_STORE_APPLICATION_URL_PREFIX = "http://play.google.com/store/apps/details?id=";

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData( Uri.parse( GOOGLE_PLAY_STORE_APPLICATION_URL_PREFIX
                + "com.urecyworks.pokema"));
        startActivity(i);
        return false;
      }
    });

    Preference prefStoreContactsAPlus = findPreference("pref_key_store_link_contacts_a_plus");
    prefStoreContactsAPlus.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        String GOOGLE_PLAY_STORE_APPLICATION_URL_PREFIX = "http://play.google.com/store/apps/details?id=";

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData( Uri.parse( GOOGLE_PLAY_STORE_APPLICATION_URL_PREFIX
                + "com.melrinia.contacts"));
        startActivity(i);
        return false;
      }
    });


    // The entry is defined in the XML resource but removed from its parent group as soon as the
    // screen is built, so it never appears.
    Preference consume = findPreference("consume_purchase");
    consume.getParent().removePreference(consume);
  }

  /**
   * Billing observers need getViewLifecycleOwner, and theming looks up views in the activity
   * layout, so both wait until the view exists instead of running in onCreatePreferences.
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    setupInAppBilling();
    applyTheme();
  }

  /**
   * Only the theme, default calendar and sync account keys get custom dialogs; every other key
   * falls back to the library's default dialog. setTargetFragment lets the dialog reach this
   * fragment and its preference by key.
   */
  @Override
  public void onDisplayPreferenceDialog(Preference preference) {
    DialogFragment f = null;
    String tag = null;
    if (preference.getKey().equals(getString(R.string.prefkey_app_theme))) {
      f = ThemePreferenceDialogFragment.newInstance(preference.getKey());
      tag = "select_theme";
    } else if (preference.getKey().equals(getString(R.string.prefkey_default_calenadr_id))) {
      f = DefaultCalendarPreferenceDialogFragment.newInstance(preference.getKey());
      tag = "select_default_calendar";
    } else if (preference.getKey().equals(getString(R.string.prefkey_sync_account))) {
      f = SyncAccountPreferenceDialogFragment.newInstance(preference.getKey());
      tag = "select_sync_account";
    }

    if (f != null) {
      f.setTargetFragment(this, 0);
      f.show(getParentFragmentManager(), tag);
    } else {
      super.onDisplayPreferenceDialog(preference);
    }
  }

  /**
   * setPaid changes only the value held in memory; save writes it to storage, so both calls are
   * needed for the flag to persist.
   */
  private void unlockPaidFunctions() {
    Logger.debug("unlockPaidFunctions");
    settings.setPaid(true);
    settings.save(getActivity());
  }

  /**
   * Colours the bars from a given theme id, used while a theme change is still pending; the
   * no-argument version below uses the current theme.
   */
  private void applyTheme(int theme) {
    applyColorsToViews(UcBaseActivity.getThemeColors(getActivity(), theme));
  }

  private void applyTheme() {
    applyColorsToViews(UcBaseActivity.getThemeColors(getActivity()));
  }

  /**
   * The activity layout must contain app_bar_layout and a toolbar that has a navigation icon. Only
   * element 1 of themeColors is read, so the array needs at least two entries.
   */
  private void applyColorsToViews(int[] themeColors) {
    getActivity().getWindow().setStatusBarColor(Color.TRANSPARENT);
    AppBarLayout appBarLayout = (AppBarLayout) getActivity().findViewById(R.id.app_bar_layout);
    appBarLayout.setBackgroundColor(themeColors[1]);
    Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
    toolbar.setBackgroundColor(themeColors[1]);
    toolbar.setTitleTextColor(Color.WHITE);
    toolbar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Observers are registered before the client is built and connected, so results from the
   * connection reach them. Each observer is attached only while its LiveData has no value yet, and
   * it is tied to the view lifecycle, so it is removed when the view is destroyed.
   */
  private void setupInAppBilling() {
    viewModel = new ViewModelProvider(requireActivity()).get(BillingViewModel.class);
    if (viewModel.purchaseResult.getValue() == null) {
      viewModel.purchaseResult.observe(getViewLifecycleOwner(),
          new Observer<BillingViewModel.PurchaseResult>() {
            @Override
            public void onChanged(BillingViewModel.PurchaseResult purchaseResult) {
              // Result codes are defined by BillingViewModel.PurchaseResult
              switch (purchaseResult.getResultCode()) {
                // PURCHASED and ALREADY_OWNED are handled the same way: mark the entry as
                // purchased, report a change, and persist the paid flag.
                case BillingViewModel.PurchaseResult.PURCHASED:
                  findPreference(getString(R.string.prefkey_paid))
                      .setSummary(getString(R.string.settings_remove_ad_purchased));
                  getActivity().setResult(RESULT_SETTING_CHANGED);
                  // The summary and result are updated first, then the paid flag is saved, so
                  // later clicks on the paid entry see the purchased state.
                  unlockPaidFunctions();
                  break;
                case BillingViewModel.PurchaseResult.ALREADY_OWNED:
                  findPreference(getString(R.string.prefkey_paid))
                      .setSummary(getString(R.string.settings_remove_ad_purchased));
                  getActivity().setResult(RESULT_SETTING_CHANGED);
                  unlockPaidFunctions();
                  break;
                // ERROR shows a failure alert. Every other code is ignored.
                case BillingViewModel.PurchaseResult.ERROR:
                  DialogUtil
                      .alertDialog(R.string.settings_purchase_failed,
                          R.string.settings_purchase_failed_message)
                      .show(getChildFragmentManager(), "alert_dialog");
                  break;
                default:
                  break;
              }
            }
          });
    }

    if (viewModel.productDetails.getValue() == null) {
      // The paid entry gets its click listener only once product details arrive; until then,
      // tapping it starts no purchase.
      viewModel.productDetails.observe(getViewLifecycleOwner(), new Observer<ProductDetails>() {
        @Override
        public void onChanged(ProductDetails productDetails) {
          findPreference(getString(R.string.prefkey_paid)).setOnPreferenceClickListener(
              new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                  // The paid state is read again at click time, so a purchase finished earlier on
                  // this screen shows the already-purchased alert instead of a second purchase
                  // flow.
                  boolean isPaid = AppSettings.getInstance(getContext()).isPaidVersion();
                  if (isPaid) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.settings_already_purchased);
                    builder.setMessage(R.string.settings_already_purchased_message);
                    builder.show();
                  } else {
                    // The flow is launched with just the one product from the details received,
                    // using the client stored in the view model. Its outcome goes to viewModel,
                    // which is registered as the client's listener below.
                    ImmutableList productList = ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .build()
                    );
                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productList).build();
                    viewModel.billingClient
                        .launchBillingFlow(requireActivity(), billingFlowParams);
                  }

                  return false;
                }
              });
        }
      });
    }

    // A new client is built every time the view is created and replaces any earlier one in the
    // view model. viewModel serves both as the purchases listener and as the connection listener.
    viewModel.billingClient = BillingClient.newBuilder(getContext())
        .setListener(viewModel)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build();
    // startConnection returns at once; connection results arrive later through the callbacks on
    // viewModel.
    viewModel.billingClient.startConnection(viewModel);
  }
}
