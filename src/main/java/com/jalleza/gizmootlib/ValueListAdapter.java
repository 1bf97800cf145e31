/*
 * Supplies the rows of the value list, each row showing one value stored in the shared manager for
 * its current value type. Each row also has a delete button, shown only in edit mode. Tapping a
 * row outside edit mode copies its value into the screen's text box. Tapping the delete button in
 * edit mode removes the value and redraws the list. Row and child view ids encode the row
 * position, so click handling can recover it from the tapped view.
 */
package com.jalleza.gizmootlib;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

class ValueListAdapter extends BaseAdapter {
	/**
	 * Shared with the owning screen, which reads the typed value and sets its keyboard type
	 * through this field. If null, row taps change nothing.
	 */
	EditText	textViewValue = null;
	
	private Activity activity = null;
	/**
	 * Time of the last accepted tap, shared by every row and by both modes, so a tap on any row
	 * soon after another is dropped.
	 */
	private long lastClickTime = 0;
	private boolean editing = false;
	/**
	 * Each row uses three ids: position*3 for the row layout, +1 for the delete button and +2 for
	 * the text. Dividing any of them by 3 gives back the position.
	 */
	private static final int IDS_PER_ROW = 3;

	ValueListAdapter(Activity act, EditText tv) {
		super();
		// Store activity (for context) & value text box since we need to access them in other code
		activity = act;
		textViewValue = tv;
	}

	void setEditing(boolean edit) {
		editing = edit;
		// Redraws so getView shows or hides the delete buttons for the new mode.
		notifyDataSetChanged();
	}
	
	boolean getEditing() {
		return editing;
	}
	
	@Override
	public int getCount() {
		GizmootMgr gizmootMgr = GizmootMgr.getMgr(activity);
		// Reads the manager on each call, so a value type changed elsewhere takes effect on the
		// next redraw.
		return gizmootMgr.getNumberOfValues(gizmootMgr.valueType, 0, 0);
	}

	private void handleClick(View v) {
		GizmootMgr gizmootMgr = GizmootMgr.getMgr(activity);
		// Works for both the row and its button: for position 2 the ids are 6 and 7, and both 6/3
		// and 7/3 give 2.
		int index = v.getId()/IDS_PER_ROW;
		
		if ((System.currentTimeMillis() - lastClickTime) > GizmootMgr.DOUBLE_CLICK_INTERVAL_MS) {
			// Got button press; a second one within 250 ms is ignored
			lastClickTime = System.currentTimeMillis();
			if (editing) {
				// In edit mode a tap on the row itself does nothing; only the delete button
				// removes the value.
				if (v instanceof ImageButton) {
					gizmootMgr.deleteValueAtIndex(gizmootMgr.valueType, index);
					notifyDataSetChanged();
				}
			} else {
				if (textViewValue != null) {
					textViewValue.setText(gizmootMgr.getValueAtIndex(gizmootMgr.valueType, index));
				}
			}
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int baseId = (int) getItemId(position);
		
		ImageButton ib = null;
		TextView textView = null;
		
		// Check for reusable view and corresponding child views
		if(convertView != null) {
			// A recycled row built for another position carries other ids, so these lookups return
			// null and a new row is built below. Only a row from the same position is reused.
			ib = (ImageButton) convertView.findViewById(baseId + 1);
			textView = (TextView) convertView.findViewById(baseId + 2);
		}
		
		// If we have no view yet, create one
		if(ib == null) {
			
			convertView = new LinearLayout(activity);
			convertView.setId(baseId);
			((LinearLayout) convertView).setOrientation(LinearLayout.HORIZONTAL);
	  
			ib = new ImageButton(activity);
			ib.setId(baseId + 1);
			ib.setImageResource(R.mipmap.ic_action_delete);
			LinearLayout.LayoutParams ibLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, activity.getResources().getDimensionPixelSize(R.dimen.list_height));
            ib.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {handleClick(v);}});
	  		((LinearLayout)convertView).addView(ib, ibLP);
			
			textView = new TextView(activity);
			textView.setId(baseId + 2);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.value_text_size));
			LinearLayout.LayoutParams tvLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.getResources().getDimensionPixelSize(R.dimen.list_height), 1f);
			((LinearLayout)convertView).addView(textView, tvLP);
			
			// The row layout's own id lets handleClick find the position for plain row taps.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {handleClick(v);}});
		}
		
	    // Finish setting up child views.
		if (ib != null) ib.setVisibility(editing?View.VISIBLE:View.GONE);
		if (textView != null) textView.setText(getItem(position).toString());
		
		return convertView;
	}
	
	@Override
	public Object getItem(int position) {
		GizmootMgr gizmootMgr = GizmootMgr.getMgr(activity);
		return gizmootMgr.getValueAtIndex(gizmootMgr.valueType, position);
	}

	@Override
	public long getItemId(int position) {
		return position * IDS_PER_ROW;
	}
}
