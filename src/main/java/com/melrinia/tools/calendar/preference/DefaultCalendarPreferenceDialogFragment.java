/*
 * Preference dialog for picking the default calendar. The choices are calendars the user owns or
 * can edit, limited to those whose sync account is enabled in AppSettings. onPrepareDialogBuilder
 * reads the saved default, then builds the sorted and filtered list into a
 * DefaultCalendarArrayAdapter. A tapped row's id is saved to AppSettings at once. onDialogClosed
 * then hands the id in selectedCalendarId to the ListPreference as a string, whether
 * positiveResult is true or false.
 */
package com.melrinia.tools.calendar.preference;

import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.CalendarContract.Calendars;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.melrinia.tools.calendar.AppSettings;
import com.melrinia.tools.calendar.R;
import com.melrinia.tools.calendar.dao.CalendarDaoFactory;
import com.melrinia.tools.calendar.model.UcCalendar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DefaultCalendarPreferenceDialogFragment extends PreferenceDialogFragmentCompat {

    /**
     * Shared by the click listener and onDialogClosed; it holds the saved default until a row is
     * tapped.
     */
    private int selectedCalendarId = 0;

    /**
     * ARG_KEY is how the base class finds the preference this dialog edits.
     */
    public static DefaultCalendarPreferenceDialogFragment newInstance(String key){
        DefaultCalendarPreferenceDialogFragment fragment = new DefaultCalendarPreferenceDialogFragment();
        Bundle args = new Bundle();
        args.putString(PreferenceDialogFragmentCompat.ARG_KEY, key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        AppSettings settings = AppSettings.getInstance(getContext());
        selectedCalendarId = settings.getDefaultCalendarId();
        builder.setTitle(((ListPreference)getPreference()).getDialogTitle());
        List<UcCalendar> calendars = CalendarDaoFactory.newInstance().selectCalendarsByACL(getContext(), Calendars.CAL_ACCESS_OWNER, Calendars.CAL_ACCESS_EDITOR);
        // Sorting happens before filtering, and the filter keeps that order.
        Collections.sort(calendars, new UcCalendar.CalendarComparator());
        List<UcCalendar> list = new ArrayList<>();
        for(UcCalendar cal : calendars){
            // Calendars whose sync account is switched off in the sync account dialog are left
            // out.
            if(settings.isSyncAccountEnable(cal.getSyncAccountKey())){
                list.add(cal);
            }
        }
        // The adapter may fall back to the first calendar for its checked row, but
        // selectedCalendarId here keeps the saved id.
        final DefaultCalendarArrayAdapter adapter = new DefaultCalendarArrayAdapter(getContext(), R.layout.default_calendar_item, list, selectedCalendarId);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is a position in the filtered, sorted list, which is also the adapter's
                // list.
                UcCalendar calendar = adapter.getItem(which);
                selectedCalendarId = calendar.getId();
                AppSettings s = AppSettings.getInstance(getContext());
                s.setDefaultCalendarId(selectedCalendarId);
                // Saved as soon as a row is tapped, before the dialog closes.
                s.save(getContext());
            }
        });
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        ListPreference preference = (ListPreference) getPreference();
        // Example: id 12 becomes "12". The value is stored only if the change listener returns
        // true.
        String value = String.valueOf(selectedCalendarId);
        if (preference.callChangeListener(value)) {
            preference.setValue(value);
        }
    }

}
