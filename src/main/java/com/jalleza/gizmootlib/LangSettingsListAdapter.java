/*
 * Supplies one row per language to a ListView, each row holding a bold language name and a switch
 * that turns the language on or off in GizmootMgr. Every view id is derived from the row position:
 * row i uses i*3 for the container, i*3+1 for the name and i*3+2 for the switch. handleClick
 * recovers the position by dividing the switch id by 3. For example, position 2 gets ids 6, 7 and
 * 8, and 8/3 gives 2.
 */
package com.jalleza.gizmootlib;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

class LangSettingsListAdapter extends BaseAdapter
{
	// ***************
	// Private data
	// ***************

	private static final int IDS_PER_ROW = 3;
	private Activity activity = null;

	// ****************
	// Private methods
	// ****************

	private void handleClick(View switchView)
	{
		Switch langSwitch = (Switch)switchView;
		// Integer division drops the +2 offset: for example, switch id 14 gives 14/3 = 4.
		int langIndex = switchView.getId() / IDS_PER_ROW;
		GizmootMgr mgr = GizmootMgr.getMgr(activity);
		mgr.setLangOn(langIndex, langSwitch.isChecked());
	}

	// ****************
	// Public methods
	// ****************

	LangSettingsListAdapter(Activity activityIn)
	{
		activity = activityIn;
	}

	@Override
	public int getCount()
	{
		GizmootMgr mgr = GizmootMgr.getMgr(activity);
		// Read on every call, so the row count always follows the manager's current language list.
		return mgr.getNumberOfLanguages();
	}
	
	@Override
	public Object getItem(int i)
	{
		// Rows read their data straight from GizmootMgr by position, so no item object is needed.
		return null;
	}
	
	@Override
	public long getItemId(int i)
	{
		// Each row requires the following:
		//	Row container (LinearLayout)
		//	Language (TextView)
		//	Switch (Switch)
		return i * IDS_PER_ROW;
	}
	
	@Override
	public View getView(int item, View row, ViewGroup container)
	{
		GizmootMgr mgr = GizmootMgr.getMgr(activity);
		LinearLayout rowLayout = null;
		Switch langSwitch = null;
		TextView langView = null;
		int rowId = (int)getItemId(item), langId = rowId + 1, switchId = rowId + 2;

		// A recycled view is reused only if it contains a switch with this position's id. Because
		// ids differ per position, a row built for another position is not found and a new row is
		// built.
		if (row != null)
		{
			langSwitch = (Switch)row.findViewById(switchId);
			langView = (TextView)row.findViewById(langId);
		}
		if (langSwitch == null)
		{
			LinearLayout.LayoutParams params;

			// Make the row container, text and switch elements
			rowLayout = new LinearLayout(activity);
			// Replaces the unusable recycled view so the new row is the one returned.
			row = rowLayout;
			rowLayout.setId(rowId);
			rowLayout.setOrientation(LinearLayout.HORIZONTAL);
			rowLayout.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
									  										LayoutParams.WRAP_CONTENT));
			langView = new TextView(activity);
			langView.setId(langId);
			langView.setTypeface(null, Typeface.BOLD);
			langView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					activity.getResources().getDimension(R.dimen.list_text_size));
			params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.list_x_margin),
							  activity.getResources().getDimensionPixelSize(R.dimen.list_child_swl_y_margin),
							  0,
							  activity.getResources().getDimensionPixelSize(R.dimen.list_child_swl_y_margin));
			rowLayout.addView(langView, params);

			// RelativeLayout below allows location of switch to be controlled
			RelativeLayout switchLayout = new RelativeLayout(activity);
			switchLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
																	   LayoutParams.WRAP_CONTENT));
			// Pushes the switch to the far end of the row, away from the language name.
			switchLayout.setHorizontalGravity(Gravity.END);
			rowLayout.addView(switchLayout);
			langSwitch = new Switch(activity);
			langSwitch.setId(switchId);
			RelativeLayout.LayoutParams switchParams =
					new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			switchParams.setMargins(0, activity.getResources().getDimensionPixelSize(R.dimen.list_child_sw_y_margin),
					activity.getResources().getDimensionPixelSize(R.dimen.list_child_sw_x_margin), 0);
			switchLayout.addView(langSwitch, switchParams);

			// Attached only when the row is built. Reused rows keep the listener, which takes its
			// index from the switch id rather than from the position.
			langSwitch.setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton v, boolean isChecked)
					{
						handleClick(v);
					}
				});
		}
		if (langView != null && langSwitch != null)
		{
			langView.setText(mgr.getLanguageName(item));
			// When this changes the state, the listener fires and handleClick writes the same
			// value back via setLangOn, so the manager's state is unchanged.
			langSwitch.setChecked(mgr.getLangOn(item));
		}

		return row;
	}
}
