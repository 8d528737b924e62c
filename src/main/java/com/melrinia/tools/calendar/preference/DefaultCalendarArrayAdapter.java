/*
 * Shows a list of calendars as rows, each with a color swatch, the calendar's name, its sync
 * account and a radio button that marks the current default. The constructor checks that the
 * requested id belongs to one of the given calendars. If it does not, the first calendar's id is
 * used instead, so a nonempty list has a checked row.
 */
package com.melrinia.tools.calendar.preference;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melrinia.tools.calendar.R;
import com.melrinia.tools.calendar.model.UcCalendar;

import java.util.List;

public class DefaultCalendarArrayAdapter extends ArrayAdapter<UcCalendar> {

    /**
     * Id of the calendar whose row is drawn checked; the constructor may replace the id it was
     * given.
     */
    private int selectedCalId;

    public DefaultCalendarArrayAdapter(Context context, int resource, List<UcCalendar> calendars, int selectedCalendarId) {
        super(context, resource, calendars);
        this.selectedCalId = selectedCalendarId;
        boolean isExist = false;
        for(UcCalendar calendar : calendars){
            if(calendar.getId() == this.selectedCalId){
                isExist = true;
                break;
            }
        }
        // Example: ids [5, 9] with a requested id of 3 gives 5. An empty list keeps the requested
        // id, and no row is checked.
        if(!isExist && calendars.size() > 0){
            this.selectedCalId = calendars.get(0).getId();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final UcCalendar cal = getItem(position);
        // A new row is inflated on every call and convertView is ignored; the cast means the
        // context must be an Activity.
        View view = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.default_calendar_item, parent, false);
        view.setTag(cal);
        ImageView colorView = view.findViewById(R.id.cal_color);
        // SRC_IN tints only the icon's opaque pixels with the calendar color, keeping the icon's
        // shape.
        colorView.setColorFilter(cal.getColor(), PorterDuff.Mode.SRC_IN);
        ((TextView)view.findViewById(R.id.cal_name)).setText(cal.getDisplayName());
        ((TextView)view.findViewById(R.id.cal_sync_account)).setText(cal.getSyncAccount());
        RadioButton button = view.findViewById(R.id.ckbox);
        if(cal.getId() == selectedCalId){
            button.setChecked(true);
        }
        // Non-clickable so that a tap is handled by the list row, and so by the dialog's click
        // listener, instead of toggling the button.
        button.setClickable(false);
        return view;
    }
}
