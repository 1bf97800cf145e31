/*
 * Feeds a ListView with one row per genre known to the manager. Each row is a bold genre name with
 * a switch that turns that genre on or off through setGenreOn. Row views carry ids computed from
 * the list position, three per row. This lets handleClick find the genre from the toggled switch
 * alone, and lets getView tell whether a recycled row already belongs to this position.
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
class GenreSettingsListAdapter extends BaseAdapter {

    /**
     * For position p, the row layout, name and switch get ids 3p, 3p+1 and 3p+2; genre 2 uses 6, 7
     * and 8.
     */
    private static final int IDS_PER_ROW = 3;

    private Activity activity = null;

    /* ******************************************************************** */
    GenreSettingsListAdapter(Activity forActivity) {

        super();

        activity = forActivity;
    }

    /* ******************************************************************** */
    @Override
    public int getCount() {

        // The manager is asked on each call, so the list length follows its current genre count
        // whenever the ListView queries it again.
        return GizmootMgr.getMgr(activity).getNumberOfGenres();
    }

    /* ******************************************************************** */
    @Override
    public Object getItem(int position) {

        return null;
    }

    /* ******************************************************************** */
    @Override
    public long getItemId(int position) {

        return position * IDS_PER_ROW;
    }

    /* ******************************************************************** */
    private void handleClick(View view) {

        final Switch s = (Switch) view;
        // Dividing switch id 3p+2 by 3 in integer arithmetic gives p, so id 8 yields genre 2.
        final int genreIndex = view.getId() / IDS_PER_ROW;

        GizmootMgr.getMgr(activity).setGenreOn(genreIndex, s.isChecked());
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

        // Reuse works only when convertView was built for this same position, because the lookup
        // searches for this position's ids. Any other recycled row leaves sw null, and a new row
        // is made.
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
            // setChecked below fires this listener whenever it changes the state, so binding a row
            // sends the stored value back to setGenreOn.
            sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    handleClick(buttonView);
                }
            });
        }

        if ((nameV != null) && (sw != null)) {

            // The name and switch state are set on both new and reused rows, so each row shows the
            // manager's values at the time it is bound.
            nameV.setText(mgr.getGenreName(position));
            sw.setChecked(mgr.getGenreOn(position));
        }

        return rowV;
    }
}
/* END PUBLIC CLASS */
