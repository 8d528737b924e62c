package com.melrinia.tools.calendar.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melrinia.tools.calendar.R;
import com.melrinia.tools.calendar.model.UcCalendar;

import java.util.List;
import java.util.Set;

/**
 * Calendar rows with a visibility checkbox, the name in the calendar's colours and a sync
 * checkbox. The checkboxes and the cell call the activity's onClick handlers, which find the
 * calendar in their tags.
 */
public class CalendarSettingAdapter extends ArrayAdapter<UcCalendar> {

    /** Ids of hidden calendars, shared with and changed by the activity. */
    private final Set<String> invisibleCalendarIds;

    public CalendarSettingAdapter(Context context, List<UcCalendar> calendars,
                                  Set<String> invisibleCalendarIds) {
        super(context, 0, calendars);
        this.invisibleCalendarIds = invisibleCalendarIds;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.calendar_setting_item, parent, false);
        }
        UcCalendar calendar = getItem(position);

        CheckBox visibleCkbox = convertView.findViewById(R.id.visible_ckbox);
        visibleCkbox.setTag(calendar);
        visibleCkbox.setChecked(!invisibleCalendarIds.contains(String.valueOf(calendar.getId())));

        TextView nameLbl = convertView.findViewById(R.id.cal_display_name_lbl);
        nameLbl.setTag(calendar);
        nameLbl.setText(calendar.getDisplayName());
        nameLbl.setBackgroundColor(calendar.getColor());
        nameLbl.setTextColor(calendar.getTextColor());

        CheckBox syncCkbox = convertView.findViewById(R.id.sync_ckbox);
        syncCkbox.setTag(calendar);
        syncCkbox.setChecked(calendar.isSyncEvents());
        return convertView;
    }
}
