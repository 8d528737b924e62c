/*
 * Flattens the sections into one range of positions: each section takes one header slot plus its
 * own count. getItem, getItemViewType and getView each walk the sections, subtracting each
 * section's size until the position falls inside one. Header titles live in one ArrayAdapter whose
 * indexes line up with the section list, and isEnabled makes header rows unclickable.
 */
package com.melrinia.tools.calendar.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One list of sections, each a header row followed by the rows of the section's adapter.
 */
public class SeparatedListAdapter extends BaseAdapter {

    private static final int TYPE_HEADER = 0;

    private final ArrayAdapter<String> headers;
    private final List<Adapter> sections = new ArrayList<>();

    public SeparatedListAdapter(Context context) {
        headers = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
    }

    public void addSection(String title, Adapter adapter) {
        // The title and the adapter land at the same index, which the header lookups by i rely on.
        headers.add(title);
        sections.add(adapter);
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Adapter adapter : sections) {
            // The +1 is the section's header row, so sections of 3 and 2 rows give a count of 7.
            count += adapter.getCount() + 1;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        for (int i = 0; i < sections.size(); i++) {
            Adapter adapter = sections.get(i);
            if (position == 0) {
                return headers.getItem(i);
            }
            // Positions 1 to getCount() are the section's own rows, shifted down by one for the
            // header. With sections of 3 and 2 rows, position 5 skips the first section's four
            // slots and becomes row 0 of the second section.
            if (position <= adapter.getCount()) {
                return adapter.getItem(position - 1);
            }
            position -= adapter.getCount() + 1;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // One type for headers plus every section's types, so the list can recycle views
        // separately for each type.
        int count = 1;
        for (Adapter adapter : sections) {
            count += adapter.getViewTypeCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Each section's own view types follow the header type, offset by those of the sections
        // before it.
        int type = 1;
        for (Adapter adapter : sections) {
            if (position == 0) {
                return TYPE_HEADER;
            }
            if (position <= adapter.getCount()) {
                // With two sections of one type each, headers are type 0, the first section's rows
                // type 1 and the second section's rows type 2.
                return type + adapter.getItemViewType(position - 1);
            }
            position -= adapter.getCount() + 1;
            type += adapter.getViewTypeCount();
        }
        // A position past the last section gets IGNORE_ITEM_VIEW_TYPE, which keeps its view out of
        // recycling.
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != TYPE_HEADER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (int i = 0; i < sections.size(); i++) {
            Adapter adapter = sections.get(i);
            if (position == 0) {
                // The list passes back a recycled view of the same type, so the header adapter
                // only ever gets header views as convertView.
                return headers.getView(i, convertView, parent);
            }
            if (position <= adapter.getCount()) {
                return adapter.getView(position - 1, convertView, parent);
            }
            position -= adapter.getCount() + 1;
        }
        return null;
    }
}
