/*
 * Shows contacts from a cursor, one row each, and keeps every row's check box in step with a map
 * of checked positions. bindView reads that map each time a row is bound, so the map decides what
 * shows, not the recycled view.
 */
package com.lannelix.invites_lib.invites.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.CheckBox;

import com.lannelix.invites_lib.R;

/**
 * Contact rows with a check box. The checked positions are kept here, so a recycled row shows its
 * own position's check.
 */
public class EMContactsAdapter extends SimpleCursorAdapter {

    /**
     * Keyed by cursor position; a position that was never set reads as false.
     */
    private final SparseBooleanArray mChecked = new SparseBooleanArray();

    public EMContactsAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    public void setItemChecked(boolean checked, int position) {
        // Changes no view; a row on screen shows the new state only when bindView runs for it
        // again.
        mChecked.put(position, checked);
    }

    public void clearChecked() {
        // Keys are cursor positions, so after a new cursor the old marks would fall on whatever
        // rows now sit at those positions.
        mChecked.clear();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        CheckBox check = (CheckBox) view.findViewById(R.id.checkbox);
        // The position is the row being bound: a view recycled from position 2 to position 7 shows
        // position 7's mark.
        check.setChecked(mChecked.get(cursor.getPosition()));
    }
}
