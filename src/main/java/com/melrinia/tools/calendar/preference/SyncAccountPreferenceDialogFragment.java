/*
 * Preference dialog that lists each distinct sync account, as a type and name pair, behind
 * calendars the user owns, with a switch to turn each account on or off. fetchSyncAccount merges
 * the calendars into a set of SyncAccount objects and loads each one's state from AppSettings. The
 * adapter's switches write straight into those same objects, because the ArrayList given to the
 * adapter holds the set's instances. On a positive close, onDialogClosed turns the set into a map
 * from "type:name" keys to states and saves it to AppSettings.
 */
package com.melrinia.tools.calendar.preference;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.provider.CalendarContract.Calendars;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.melrinia.tools.calendar.AppSettings;
import com.melrinia.tools.calendar.R;
import com.melrinia.tools.calendar.dao.CalendarDaoFactory;
import com.melrinia.tools.calendar.model.UcCalendar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SyncAccountPreferenceDialogFragment extends PreferenceDialogFragmentCompat {

    /**
     * Rebuilt every time the dialog is prepared; onDialogClosed reads the toggled states from it.
     */
    private Set<SyncAccount> syncAccountSet = new HashSet<>();

    public static SyncAccountPreferenceDialogFragment newInstance(String key){
        SyncAccountPreferenceDialogFragment fragment = new SyncAccountPreferenceDialogFragment();
        Bundle args = new Bundle();
        args.putString(PreferenceDialogFragmentCompat.ARG_KEY, key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        builder.setTitle(((ListPreference)getPreference()).getDialogTitle());

        syncAccountSet = fetchSyncAccount();

        ListAdapter adapter = new SyncAccountArrayAdapter(getContext(), R.layout.sync_account_item, new ArrayList<>(syncAccountSet));
        // A null listener means tapping a row does nothing; only the switch changes an account's
        // state.
        builder.setAdapter(adapter, null);

    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // On cancel or negative, the toggles stay only in the in-memory objects and nothing is
        // saved.
        if (!positiveResult) return;

        Map<String, Boolean> syncAccountState = new HashMap<>();
        for(SyncAccount a : syncAccountSet){
            // Example: type "local" and name "Home" give the key "local:Home".
            syncAccountState.put(a.getSyncAccountKey(), a.isEnable);
        }
        AppSettings settings = AppSettings.getInstance(getContext());
        settings.setSyncAccountState(syncAccountState);
        settings.save(getContext());

        ListPreference preference = (ListPreference)getPreference();
        // Tells the listener that the accounts changed; no value is passed, the return value is
        // ignored and the preference value is not set.
        preference.callChangeListener(null);
    }

    private Set<SyncAccount> fetchSyncAccount(){
        // get calendars
        List<UcCalendar> calendars = CalendarDaoFactory.newInstance().selectCalendarsByACL(getContext(), Calendars.CAL_ACCESS_OWNER);
        Set<SyncAccount> syncAccounts = new HashSet<>();
        for(UcCalendar cal : calendars){
            SyncAccount sa = new SyncAccount();
            sa.name = cal.getSyncAccount();
            sa.type = cal.getSyncType();
            // The set drops calendars with the same name and type through SyncAccount's equals and
            // hashCode, so three calendars under one account give one row.
            syncAccounts.add(sa);
        }

        // load states
        AppSettings settings = AppSettings.getInstance(getContext());
        for(SyncAccount sa : syncAccounts){
            // Replaces the default of true with the stored state for this account's key.
            sa.isEnable = settings.isSyncAccountEnable(sa.getSyncAccountKey());
        }
        return syncAccounts;
    }

    private class SyncAccountArrayAdapter extends ArrayAdapter<SyncAccount> {
        public SyncAccountArrayAdapter(Context context, int resource, List<SyncAccount> syncAccounts) {
            super(context, resource, syncAccounts);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final SyncAccount item = getItem(position);
            // A new row is inflated on every call, and the switch listener below captures this
            // row's item.
            View view = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.sync_account_item, parent, false);
            view.setTag(item);
            ((TextView)view.findViewById(R.id.name_lbl)).setText(item.name);
            ((TextView)view.findViewById(R.id.type_lbl)).setText(item.type);

            Switch swt = view.findViewById(R.id.state_swt);
            swt.setChecked(item.isEnable);
            swt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isEnable) {
                    // Only updates the shared object; the state is saved later by onDialogClosed.
                    item.isEnable = isEnable;
                }
            });
            return view;
        }
    }

    /**
     * Two accounts are the same when both name and type match; isEnable does not count.
     */
    private class SyncAccount {
        String name;
        String type;
        /**
         * Enabled until fetchSyncAccount loads the stored state.
         */
        boolean isEnable = true;

        public String getSyncAccountKey(){
            return this.type + ":" + this.name;
        }

        @Override
        public int hashCode() {
            // A null field adds 0; equal names and types give equal sums, as equals requires.
            return (this.name == null ? 0 : name.hashCode()) + (this.type == null ? 0 : this.type.hashCode());
        }

        @Override
        public boolean equals(Object obj) {
            // Only an object of exactly this class can be equal; then name and type are compared.
            if (!obj.getClass().equals(this.getClass())) return false;
            SyncAccount other = (SyncAccount)obj;
            return this.name.equals(other.name) && this.type.equals(other.type);
        }
    }
}
