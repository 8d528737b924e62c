/*
 * Preference dialog for choosing the app theme. It reads the saved theme id, shows a
 * ThemeArrayAdapter with that id as the checked position, and saves a tapped row's position as the
 * new theme id in AppSettings at once. onDialogClosed then hands selectedThemeId to the
 * ListPreference as a string, whether positiveResult is true or false.
 */
package com.melrinia.tools.calendar.preference;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.melrinia.tools.calendar.AppSettings;
import com.melrinia.tools.calendar.R;

public class ThemePreferenceDialogFragment extends PreferenceDialogFragmentCompat {

    /**
     * Theme ids are used as row positions: the saved id picks the checked row, and a tap stores
     * the row's position.
     */
    private int selectedThemeId = 0;

    public static ThemePreferenceDialogFragment newInstance(String key){
        ThemePreferenceDialogFragment fragment = new ThemePreferenceDialogFragment();
        Bundle args = new Bundle();
        args.putString(PreferenceDialogFragmentCompat.ARG_KEY, key);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        AppSettings settings = AppSettings.getInstance(getContext());
        this.selectedThemeId = settings.getAppThemeId();
        ListPreference preference = (ListPreference) getPreference();
        builder.setTitle(preference.getDialogTitle());
        // Example: a saved id of 3 checks the fourth row.
        ArrayAdapter<CharSequence> adapter = new ThemeArrayAdapter(getContext(), R.layout.app_theme_item, this.selectedThemeId, preference);
        builder.setAdapter(adapter,  new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // which is the tapped row's position, so tapping the third row stores 2.
                selectedThemeId = which;
                AppSettings s = AppSettings.getInstance(getContext());
                s.setAppThemeId(selectedThemeId);
                s.save(getContext());
            }
        });
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        ListPreference preference = (ListPreference) getPreference();
        String value = String.valueOf(this.selectedThemeId);
        // If the listener returns false, the preference value is left unchanged, but AppSettings
        // has already saved the new id.
        if (preference.callChangeListener(value)) {
            preference.setValue(value);
        }
    }
}
