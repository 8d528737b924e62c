/*
 * Settings screen listing the device calendars loaded for the read and owner access levels,
 * limited to those whose sync account is enabled in AppSettings, and split into an owner section
 * and an other section. Checkbox handlers toggle per-calendar visibility, kept as a set of id
 * strings saved in AppSettings, and event syncing, written back through the calendar DAO. Tapping
 * a row opens a color dialog whose OK button calls back into this activity to persist the fill and
 * text colors and refresh the list. The sync button asks for contacts permission if needed, then
 * requests an expedited manual sync for every Google account.
 */
package com.melrinia.tools.calendar.ui.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.melrinia.tools.calendar.AppSettings;
import com.melrinia.tools.calendar.CalendarCustomSettings;
import com.melrinia.tools.calendar.R;
import com.melrinia.tools.calendar.dao.CalendarDaoFactory;
import com.melrinia.tools.calendar.model.UcCalendar;
import com.melrinia.tools.calendar.ui.UcBaseActivity;
import com.melrinia.tools.calendar.view.adapter.CalendarSettingAdapter;
import com.melrinia.tools.calendar.view.adapter.SeparatedListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CalendarSettingsActivity extends UcBaseActivity {

    /**
     * Filtered, sorted calendars shown in the list; it stays empty without calendar permission.
     * onCalendarColorSettingChanged updates these objects in place so the list can redraw without
     * a reload.
     */
    private List<UcCalendar> calendars = new ArrayList<>();
    /**
     * Ids, as strings, of calendars the user has hidden. The same set instance is handed to every
     * section adapter, so every section sees the same contents; it is assigned only when calendar
     * permission is held.
     */
    private Set<String> invisibleCalendars;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.calendar_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.settings_calendars);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Without calendar permission the list gets no adapter and only the permission dialog is
        // shown; the sync button and the theme are still set up below.
        if (hasCalendarPermission()) {
            calendars = CalendarDaoFactory.newInstance().selectCalendarsByACL(this,
                    Calendars.CAL_ACCESS_READ, Calendars.CAL_ACCESS_OWNER);

            AppSettings appSettings = AppSettings.getInstance(this);
            List<UcCalendar> enabledCalendars = new ArrayList<>();
            // Keeps only calendars whose sync account key is enabled in AppSettings, so calendars
            // of disabled accounts never appear on this screen.
            for (UcCalendar calendar : calendars) {
                if (appSettings.isSyncAccountEnable(calendar.getSyncAccountKey())) {
                    enabledCalendars.add(calendar);
                }
            }
            calendars = enabledCalendars;

            // Sorting before grouping matters: each section list is filled in iteration order, so
            // it inherits the comparator order.
            Collections.sort(calendars, new UcCalendar.CalendarComparator());

            // Group calendars into owned ones and all others
            Map<String, List<UcCalendar>> calMap = new HashMap<>();
            for (UcCalendar calendar : calendars) {
                // Only CAL_ACCESS_OWNER goes to owner; for example, a calendar with
                // CAL_ACCESS_READ lands in other. At most two sections result, and a category with
                // no calendars gets no section.
                String category = (calendar.getAccessLevel() == Calendars.CAL_ACCESS_OWNER) ? "owner" : "other";
                List<UcCalendar> categoryCalendars = calMap.get(category);
                if (categoryCalendars == null) {
                    categoryCalendars = new ArrayList<>();
                }
                categoryCalendars.add(calendar);
                calMap.put(category, categoryCalendars);
            }

            List<String> invisibleCalendarList = AppSettings.getInstance(this).getInvisibleCalendars();
            invisibleCalendars = new HashSet<>(invisibleCalendarList);

            SeparatedListAdapter adapter = new SeparatedListAdapter(this);
            // HashMap key order is unspecified, so this loop does not fix whether the owner or the
            // other section comes first.
            for (String category : calMap.keySet()) {
                String title = category.equals("owner") ?
                        getString(R.string.calendar_setting_category_owner) : getString(R.string.calendar_setting_category_other);
                adapter.addSection(title, new CalendarSettingAdapter(this, calMap.get(category), invisibleCalendars));
            }

            ListView calendarList = findViewById(R.id.calendar_list);
            calendarList.setAdapter(adapter);
        } else {
            androidx.fragment.app.DialogFragment dialogFragment = new PermissionAlertDialogFragment();
            dialogFragment.show(getSupportFragmentManager(), "permission_dialog");
        }

        Button syncNowBtn = findViewById(R.id.sync_now_btn);
        syncNowBtn.setOnClickListener(new SyncButtonListener());

        applyTheme();
    }

    private void applyTheme() {
        // Index 1 of the theme colors tints both the status bar and the toolbar, so each theme
        // array needs at least two entries.
        int[] colors = getThemeColors();

        Window window = getWindow();
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set and the translucent status flag cleared
        // for setStatusBarColor to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(colors[1]);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(colors[1]);
        toolbar.setTitleTextColor(Color.WHITE);

        // Tints the navigation icon white to match the title text.
        toolbar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
    }

    public void onCalendarVisibleChanged(View view) {
        // The checkbox's tag must hold its UcCalendar. A checked box means visible, so the id
        // leaves the invisible set, and unchecking adds it; the whole set is then copied into
        // AppSettings and saved on every toggle.
        UcCalendar calendar = (UcCalendar) view.getTag();
        if (((CheckBox) view).isChecked()) {
            invisibleCalendars.remove(String.valueOf(calendar.getId()));
            String msgFormat = getString(R.string.format_calendar_visible);
            String msg = String.format(msgFormat, calendar.getDisplayName());
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        } else {
            invisibleCalendars.add(String.valueOf(calendar.getId()));
            String msgFormat = getString(R.string.format_calendar_invisible);
            String msg = String.format(msgFormat, calendar.getDisplayName());
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
        AppSettings appSettings = AppSettings.getInstance(this);
        appSettings.setInvisibleCalendars(new ArrayList<>(invisibleCalendars));
        appSettings.save(this);
    }

    public void onSyncEventsChanged(View view) {
        UcCalendar calendar = (UcCalendar) view.getTag();
        // Flips the flag on the tagged calendar object, writes it through the DAO and redraws the
        // list; the toast reports the new state.
        calendar.setSyncEvents(!calendar.isSyncEvents());
        CalendarDaoFactory.newInstance().updateCalendar(this, calendar);
        ListView calendarListView = findViewById(R.id.calendar_list);
        SeparatedListAdapter adapter = (SeparatedListAdapter) calendarListView.getAdapter();
        adapter.notifyDataSetChanged();

        if (calendar.isSyncEvents()) {
            String msgFormat = getString(R.string.format_calendar_sync_enable);
            String msg = String.format(msgFormat, calendar.getDisplayName());
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        } else {
            String msgFormat = getString(R.string.format_calendar_sync_disable);
            String msg = String.format(msgFormat, calendar.getDisplayName());
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    public void onCalendarCellTouched(View view) {
        // The UcCalendar is read from the name label's tag, not from the touched row itself. The
        // framework FragmentManager is used because the color dialog extends
        // android.app.DialogFragment.
        View calNameLbl = view.findViewById(R.id.cal_display_name_lbl);
        UcCalendar calendar = (UcCalendar) calNameLbl.getTag();
        DialogFragment calendarColorsDialogFragment = CalendarColorsDialogFragment.newInstance(calendar.getId());
        calendarColorsDialogFragment.show(getFragmentManager(), "colors_dialog");
    }

    public static class CalendarColorsDialogFragment extends DialogFragment {

        /**
         * Only the id travels in the arguments; onCreateDialog reloads the calendar from the DAO,
         * so a recreated dialog can still find its calendar.
         */
        private static CalendarColorsDialogFragment newInstance(int calendarId) {
            Bundle args = new Bundle();
            args.putInt("calendarId", calendarId);
            CalendarColorsDialogFragment fragment = new CalendarColorsDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * State shared by the grid adapter, the spinner listener and the OK button: the calendar
         * id, the chosen fill color and the chosen text color.
         */
        private int calendarId;
        private int selectedColor;
        private int textColor;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            calendarId = getArguments().getInt("calendarId");
            UcCalendar calendar = CalendarDaoFactory.newInstance().selectCalendarById(getActivity(), calendarId);
            // Preselects the calendar's current color, so the check mark starts on it if that
            // color is in the grid.
            selectedColor = calendar.getColor();
            TypedArray typedArray = getResources().obtainTypedArray(R.array.calendar_colors);
            // First entry is the calendar's default color, followed by the predefined palette
            int length = typedArray.length() + 1;
            // For example, a palette of 12 colors gives 13 slots: colors[0] is the calendar's
            // default color and colors[1..12] hold palette entries 0..11.
            Integer[] colors = new Integer[length];
            colors[0] = calendar.getDefaultColor();
            for (int i = 1; i < length; i++) {
                colors[i] = typedArray.getColor(i - 1, 0);
            }
            typedArray.recycle();

            LayoutInflater layoutInflater = getActivity().getLayoutInflater();
            View colorLayout = layoutInflater.inflate(R.layout.dialog_cal_color, null, false);
            CalendarColorsGridAdapter calendarColorsGridAdapter = new CalendarColorsGridAdapter(getActivity(), colors);
            GridView calColorGrid = colorLayout.findViewById(R.id.cal_color_grid);
            calColorGrid.setAdapter(calendarColorsGridAdapter);

            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                    R.array.text_colors, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            Spinner textColorSpnr = colorLayout.findViewById(R.id.text_color_spnr);
            textColorSpnr.setAdapter(adapter);
            // Spinner position 1 means black and 0 means white; the listener below uses the same
            // mapping, so any text color other than black starts on white.
            if (calendar.getTextColor() == Color.BLACK) {
                textColorSpnr.setSelection(1);
            } else {
                textColorSpnr.setSelection(0);
            }
            textColorSpnr.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    if (position == 1) {
                        textColor = Color.BLACK;
                    } else {
                        textColor = Color.WHITE;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setTitle(calendar.getDisplayName() + getString(R.string.calendar_setting_color_select_dialog_title));
            dialogBuilder.setView(colorLayout);
            dialogBuilder.setPositiveButton(R.string.okbutton_label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Hands the dialog's id, fill color and text color to the host activity, which
                    // must be a CalendarSettingsActivity for the cast to succeed.
                    CalendarSettingsActivity calendarSettingsActivity = (CalendarSettingsActivity) getActivity();
                    calendarSettingsActivity.onCalendarColorSettingChanged(calendarId, selectedColor, textColor);
                    dismiss();
                }
            });
            // Cancel has no listener, so the dialog closes and nothing is saved.
            dialogBuilder.setNegativeButton(getString(R.string.cancel), null);
            return dialogBuilder.create();
        }

        class CalendarColorsGridAdapter extends ArrayAdapter<Integer> {

            CalendarColorsGridAdapter(Context context, Integer[] calColors) {
                // Resource id 0 is passed because getView inflates color_grid_item itself and
                // never uses the ArrayAdapter's default view.
                super(context, 0, calColors);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.color_grid_item, parent, false);
                }
                final Integer calColor = getItem(position);
                View colorView = convertView.findViewById(R.id.cal_color);
                colorView.setBackgroundColor(calColor);
                colorView.setTag(calColor);
                colorView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Picking a swatch only updates selectedColor; notifyDataSetChanged
                        // redraws every cell so the check mark moves to it. Nothing is saved until
                        // OK is pressed.
                        selectedColor = calColor;
                        notifyDataSetChanged();
                    }
                });

                View checkMark = convertView.findViewById(R.id.check_mark);
                // selectedColor is an int, so calColor is unboxed and the values are compared, not
                // the references.
                if (selectedColor == calColor) {
                    checkMark.setVisibility(View.VISIBLE);
                } else {
                    checkMark.setVisibility(View.INVISIBLE);
                }
                return convertView;
            }
        }
    }

    void onCalendarColorSettingChanged(int calendarId, int color, int textColor) {
        // Persists both colors in CalendarCustomSettings first, then patches every in-memory
        // calendar with that id so the redrawn list shows them without reloading.
        CalendarCustomSettings customSettings = CalendarCustomSettings.getInstance(this);
        customSettings.setCustomColor(calendarId, color);
        customSettings.setTextColor(calendarId, textColor);
        customSettings.save(this);

        for (UcCalendar calendar : calendars) {
            if (calendar.getId() == calendarId) {
                calendar.setCustomColor(color);
                calendar.setTextColor(textColor);
            }
        }
        ListView calendarListView = findViewById(R.id.calendar_list);
        BaseAdapter adapter = (BaseAdapter) calendarListView.getAdapter();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request made by the sync button is handled. The result arrays are not read:
        // contacts permission is checked again, and if it is still missing the permission dialog
        // is shown with the contacts message.
        if (requestCode == REQ_PERMISSION) {
            if (hasContactsPermission()) {
                requestSynchronization();
            } else {
                Bundle args = new Bundle();
                args.putInt(PermissionAlertDialogFragment.ARG_MESSAGE, R.string.need_contacts_permission_msg);
                androidx.fragment.app.DialogFragment dialogFragment = new PermissionAlertDialogFragment();
                dialogFragment.setArguments(args);
                dialogFragment.show(getSupportFragmentManager(), "permission_dialog");
            }
        }
    }

    private void requestSynchronization() {
        AccountManager accountManager = AccountManager.get(this);
        // Each Google account gets an expedited, manual sync of the calendar authority that
        // ignores the user's sync settings. With no such accounts nothing is requested and no
        // toast appears.
        Account[] accounts = accountManager.getAccountsByType("com.google");
        final String authority = CalendarContract.AUTHORITY;
        for (Account account : accounts) {
            Bundle bundle = new Bundle();
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_IGNORE_SETTINGS, true);
            ContentResolver.requestSync(account, authority, bundle);
        }
        if (accounts.length > 0) {
            Toast.makeText(this, R.string.calendar_setting_sync_calendar_msg, Toast.LENGTH_SHORT).show();
        }
    }

    private class SyncButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // With contacts permission the sync starts at once; otherwise the permission request
            // leads to onRequestPermissionsResult, which starts the sync once permission is
            // granted.
            if (hasContactsPermission()) {
                requestSynchronization();
            } else {
                requestPermissions(getRequiredContactsPermission(), REQ_PERMISSION);
            }
        }
    }
}
