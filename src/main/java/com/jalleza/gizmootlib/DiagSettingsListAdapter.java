/*
 * Feeds a ListView with one row per diagnostics type, followed by one row per diagnostics
 * category. Each row is a bold name with a switch that turns that entry on or off in the manager.
 * Positions below the type count map to type indexes, and the rest map to category indexes after
 * that count is subtracted. Each row's views get ids derived from the position, three per row, and
 * handleClick recovers the position from the switch id to route a toggle to setDiagTypeOn or
 * setDiagCategoryOn.
 */
package com.jalleza.gizmootlib;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

/* ************************************************************************ */
class DiagSettingsListAdapter extends BaseAdapter {

    /**
     * Row views take ids position*3 for the layout, +1 for the name and +2 for the switch. For
     * position 4 that is 12, 13 and 14, and 14 / 3 gives back 4.
     */
    private static final int IDS_PER_ROW = 3;

    private Activity activity = null;

    /**
     * The type count is read once in the constructor, while getCount asks the manager for the
     * category count on every call.
     */
    private int nrOfDiagTypes = 0;

    /* ******************************************************************** */
    DiagSettingsListAdapter(Activity forActivity) {

        super();

        activity = forActivity;
        nrOfDiagTypes = GizmootMgr.getMgr(activity).getNumberOfDiagTypes();
    }

    /* ******************************************************************** */
    @Override
    public int getCount() {

        return nrOfDiagTypes + GizmootMgr.getMgr(activity).getNumberOfDiagCategories();
    }

    /* ******************************************************************** */
    @Override
    public Object getItem(int position) {

        return null;
    }

    /* ******************************************************************** */
    @Override
    public long getItemId(int position) {

        // The item id doubles as the row layout's view id and is the base of the three ids used in
        // getView.
        return position * IDS_PER_ROW;
    }

    /* ******************************************************************** */
    private void handleClick(View view) {

        final GizmootMgr mgr = GizmootMgr.getMgr(activity);
        final Switch s = (Switch) view;
        // Integer division drops the +2 offset of the switch id. With 5 types, switch id 23 gives
        // position 7, which maps to category 2.
        final int position = view.getId() / IDS_PER_ROW;

        if (position < nrOfDiagTypes) {
            mgr.setDiagTypeOn(position, s.isChecked());
        }
        else {
            mgr.setDiagCategoryOn(position - nrOfDiagTypes, s.isChecked());
        }
    }

    /* ******************************************************************** */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowV = convertView;
        TextView nameV = null;
        Switch sw = null;
        RelativeLayout switchLayout;
        LinearLayout.LayoutParams lp;
        final GizmootMgr mgr = GizmootMgr.getMgr(activity);
        final int id = (int) getItemId(position);
        final int nameId = id + 1;
        final int swId = nameId + 1;

        // A recycled row is reused only when it holds a switch with this position's id. A row
        // built for another position fails the lookup and a fresh row is built, so ids match the
        // position they show.
        if (rowV != null) {
            sw = (Switch) rowV.findViewById(swId);
            nameV = (TextView) rowV.findViewById(nameId);
        }

        if (sw == null) {
            // Cannot re-use row view, so create a new one ...
            LinearLayout ll = new LinearLayout(activity);

            rowV = ll;
            ll.setId(id);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            ll.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
            nameV = new TextView(activity);
            nameV.setId(nameId);
            nameV.setTypeface(null, Typeface.BOLD);
            nameV.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    activity.getResources().getDimension(R.dimen.list_text_size));
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.list_x_margin),
                    activity.getResources().getDimensionPixelSize(R.dimen.list_child_swl_y_margin),
                    0,
                    activity.getResources().getDimensionPixelSize(R.dimen.list_child_swl_y_margin));
            ll.addView(nameV, lp);
            switchLayout = new RelativeLayout(activity);
            switchLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            switchLayout.setHorizontalGravity(Gravity.END);
            ll.addView(switchLayout);
            sw = new Switch(activity);
            sw.setId(swId);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            rlp.setMargins(0, activity.getResources().getDimensionPixelSize(R.dimen.list_child_sw_y_margin),
                    activity.getResources().getDimensionPixelSize(R.dimen.list_child_sw_x_margin), 0);
            switchLayout.addView(sw, rlp);
            // The listener also fires for programmatic setChecked calls, so filling the row below
            // can call handleClick and write the same stored value back to the manager.
            sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    handleClick(buttonView);
                }
            });
        }

        if ((nameV != null) && (sw != null)) {

            // Uses the same split as handleClick, so the name and state shown belong to the entry
            // the switch updates.
            if (position < nrOfDiagTypes) {
                nameV.setText(mgr.getDiagTypeName(position));
                sw.setChecked(mgr.getDiagTypeOn(position));
            }
            else {
                nameV.setText(mgr.getDiagCategoryName(position - nrOfDiagTypes));
                sw.setChecked(mgr.getDiagCategoryOn(position - nrOfDiagTypes));
            }
        }

        return rowV;
    }
}
/* END PUBLIC CLASS */
