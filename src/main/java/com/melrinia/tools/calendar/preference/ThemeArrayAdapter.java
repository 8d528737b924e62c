/*
 * Shows the theme choices of a ListPreference as rows, each with its label, three sample colors
 * and a radio button. The adapter's items are the preference's entry values, and each label is
 * taken from the entries array at the same position. The sample colors come from one of the
 * theme_colors_0 to theme_colors_9 resource arrays, picked by row position. The row at
 * checkedPosition is drawn checked.
 */
package com.melrinia.tools.calendar.preference;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.preference.ListPreference;

import com.melrinia.tools.calendar.R;

public class ThemeArrayAdapter extends ArrayAdapter<CharSequence> {
    /**
     * Row position that is drawn checked; the caller passes a theme id here.
     */
    private int checkedPosition;
    /**
     * Parallel to the item values: entries[i] is the label for value i.
     */
    private CharSequence[] entries;

    public ThemeArrayAdapter(Context context, int resource, int checkedPosition, ListPreference pref) {
        super(context, resource, pref.getEntryValues() );
        this.checkedPosition = checkedPosition;
        this.entries = pref.getEntries();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CharSequence itemVal = getItem(position);
        View view = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.app_theme_item, parent, false);
        // The entry value must be an integer string, or parseInt throws NumberFormatException.
        view.setId(Integer.parseInt(itemVal.toString()));
        ((TextView)view.findViewById(R.id.themename)).setText(entries[position]);
        // Indexes 1, 7 and 5 are read, so each color array must hold at least eight colors.
        int[] colors = getThemeColors(position);
        view.findViewById(R.id.color_0).setBackgroundColor(colors[1]);
        view.findViewById(R.id.color_1).setBackgroundColor(colors[7]);
        view.findViewById(R.id.color_2).setBackgroundColor(colors[5]);
        RadioButton button = view.findViewById(R.id.ckbox);
        // The checked row is the one whose position equals the checkedPosition passed in.
        if(position == checkedPosition){
            button.setChecked(true);
        }
        // Non-clickable so that the tap goes to the row and the dialog's click listener.
        button.setClickable(false);
        return view;
    }

    private int[] getThemeColors(int position){
        int resId = R.array.theme_colors_0;
        // Positions 1 to 9 pick their own array; position 0, and any position above 9, use
        // theme_colors_0.
        switch (position){
            case 1: resId = R.array.theme_colors_1; break;
            case 2: resId = R.array.theme_colors_2; break;
            case 3: resId = R.array.theme_colors_3; break;
            case 4: resId = R.array.theme_colors_4; break;
            case 5: resId = R.array.theme_colors_5; break;
            case 6: resId = R.array.theme_colors_6; break;
            case 7: resId = R.array.theme_colors_7; break;
            case 8: resId = R.array.theme_colors_8; break;
            case 9: resId = R.array.theme_colors_9; break;
            default: break;
        }
        TypedArray typedArray = getContext().getResources().obtainTypedArray(resId);
        int[] themeColors = new int[typedArray.length()];
        for(int i = 0; i < typedArray.length(); i++){
            // An entry that cannot be read as a color becomes 0.
            themeColors[i] = typedArray.getColor(i,0/* default*/);
        }
        // Recycled after reading; typedArray must not be used after this.
        typedArray.recycle();
        return themeColors;
    }
}
