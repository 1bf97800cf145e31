/*
 * Supplies the rows of the browse list from the browse data that GizmootMgr exposes by position.
 * Each row is built in code as a horizontal layout holding a thumbnail, a delete button, a name
 * and detail column, and a caret. Row views take ids from a block of IDS_PER_ROW values starting
 * at position times IDS_PER_ROW, so a click handler recovers the row index by dividing the clicked
 * view's id. Clicks go through handleClick, which either deletes the item while editing or asks
 * the manager to descend into it and then has the action bar delegate refresh its buttons.
 */
package com.jalleza.gizmootlib;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

class BrowseListAdapter extends BaseAdapter {
	/**
	 * Told to refresh its back and edit buttons after a successful descent into an item.
	 */
	private BrowseActionBarDelegate actionBarDelegate = null;

	/**
	 * While true, every row is drawn enabled with its delete button visible, and a delete button
	 * click removes the item instead of opening it.
	 */
	private boolean editing = false;
	private GizmootScreen screen = null;

	/**
	 * Time of the last accepted click in milliseconds; a click within DOUBLE_CLICK_INTERVAL_MS of
	 * it is dropped.
	 */
	private long lastClickTime = 0;

	/**
	 * The row uses startingId and its five children use startingId + 1 to + 5, so position 3 owns
	 * ids 18 to 23 and any of them divided by 6 gives back 3.
	 */
	private static final int IDS_PER_ROW = 6; // must be the max of the ids that are allocated below

	BrowseListAdapter(GizmootScreen ascreen, BrowseActionBarDelegate actionBarDelegate) {
		screen = ascreen;
		this.actionBarDelegate = actionBarDelegate;
	}

	/**
	 * Redraws all rows because editing changes each row's enabled state and delete button
	 * visibility.
	 */
	void setEditing(boolean aValue) {
		editing = aValue;
		notifyDataSetChanged();
	}

	boolean getEditing() {
		return editing;
	}

	@Override
	public int getCount() {
		GizmootMgr mgr = GizmootMgr.getMgr(screen);
		// Before the manager is initialised one placeholder row is reported, which getView fills
		// with the loading text.
		return mgr.initialised ? mgr.getNumberOfBrowseItems() : 1;
	}

	private void handleClick(View view) {
		GizmootMgr mgr = GizmootMgr.getMgr(screen);
		// Row index from the view's id block: the delete button of position 2 has id 2 * 6 + 2 =
		// 14, and 14 / 6 = 2.
		int index = view.getId() / IDS_PER_ROW;

		// ignore the click if its too soon after the last one
		if (System.currentTimeMillis() - lastClickTime <= GizmootMgr.DOUBLE_CLICK_INTERVAL_MS)
			return;
		// Recorded before the screen checks below, so a click dropped because the screen is
		// inactive or busy still restarts the interval.
		lastClickTime = System.currentTimeMillis();

		// is the screen not active, or already handling an event ?
		if (screen == null || !screen.uiActive || screen.uiHandlingEvent)
			return;
		// Held for the rest of this handler so another event arriving meanwhile is ignored.
		screen.uiHandlingEvent = true;

		// only allow the item to be selected if it is enabled (or we are editing)
		// and it is not loading
		if ((editing || mgr.browseItemEnabled(index)) && !mgr.browseItemIsLoading(index)) {
			// Remembered so BrowseScreen.onStart can scroll back to this row.
			mgr.browseSelectionIndex = index;
			if (editing) {
				// While editing only the delete button deletes; a click on the row body just
				// records the selection.
				if ((view instanceof ImageButton)) {
					mgr.browseDeleteItem(index);
					notifyDataSetChanged();
				}
			} else {
				// A successful descent may change the tree level, so the back and edit buttons are
				// recomputed; a failure plays the error sound.
				if (mgr.browseGoDownToItem(index)) {
					actionBarDelegate.updateBackButton();
					actionBarDelegate.updateEditButton();
				} else {
					// the go down operation failed
					mgr.playError();
				}
			}
		}
		// Cleared even when the item was disabled or loading, so later clicks are not blocked.
		screen.uiHandlingEvent = false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ImageView imageView = null;
		ImageButton buttonView = null;
		TextView textView = null;
		TextView detailView = null;
		TextView caretView = null;
		GizmootMgr mgr = GizmootMgr.getMgr(screen);

		// Base of this row's id block, for example 4 * 6 = 24 for position 4.
		int startingId = (int) getItemId(position); // id of row is starting id of items in that row
		int newId = startingId; int imageViewId = 0; int buttonViewId = 0; int textViewId = 0; int detailViewId = 0; int caretViewId = 0;

		// Children are looked up with this position's ids, so a recycled row whose ids came from
		// another position yields null here and a fresh row is built below.
		if (convertView != null) {
			// the convertView already has contents, so reuse it
			imageViewId = newId + 1;
			buttonViewId = newId + 2;
			textViewId = newId + 3;
			detailViewId = newId + 4;
			caretViewId = newId + 5;

			imageView = (ImageView) convertView.findViewById(imageViewId);
			buttonView = (ImageButton) convertView.findViewById(buttonViewId);
			textView = (TextView) convertView.findViewById(textViewId);
			detailView = (TextView) convertView.findViewById(detailViewId);
			caretView = (TextView) convertView.findViewById(caretViewId);
		}

		// No reusable text view means no reusable row, so the whole layout is built with ids from
		// this position's block.
		if (textView == null) {
			// create the base row layout
			LinearLayout rowLayout = new LinearLayout(screen);
			rowView = rowLayout;
			newId = startingId; imageViewId = newId + 1; buttonViewId = newId + 2; textViewId = newId + 3; detailViewId = newId + 4; caretViewId = newId + 5;
			// The row keeps the base id so a click on it maps back to this position in
			// handleClick.
			rowLayout.setId(startingId);
			rowLayout.setOrientation(LinearLayout.HORIZONTAL);

			// add the thumbnail image view
			imageView = new ImageView(screen);
			imageView.setId(imageViewId);
			LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				screen.getResources().getDimensionPixelSize(R.dimen.list_height));
			rowLayout.addView(imageView, params1);

			// add the delete button
			buttonView = new ImageButton(screen);
			buttonView.setId(buttonViewId);
			buttonView.setImageResource(R.mipmap.ic_action_delete);
			LinearLayout.LayoutParams paramsB = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				screen.getResources().getDimensionPixelSize(R.dimen.list_height));
			// The button's id divides back to the same row index, and being an ImageButton it
			// takes the delete branch in handleClick while editing.
			buttonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					handleClick(view);
				}
			});
			rowLayout.addView(buttonView, paramsB);

			// add the column layout
			LinearLayout columnLayout = new LinearLayout(screen);
			columnLayout.setOrientation(LinearLayout.VERTICAL);
			// Weight 1 lets the text column take the width left over by the thumbnail, button and
			// caret.
			columnLayout.setLayoutParams(
				new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			rowLayout.addView(columnLayout);

			// add the name label
			textView = new TextView(screen);
			textView.setId(textViewId);
			textView.setTypeface(null, Typeface.BOLD);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screen.getResources().getDimension(R.dimen.list_text_size));
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
			params2.setMargins(
				screen.getResources().getDimensionPixelSize(R.dimen.list_x2_margin),
				screen.getResources().getDimensionPixelSize(R.dimen.list_child_y_margin),
				0,
				screen.getResources().getDimensionPixelSize(R.dimen.list_child_y_margin)
			);
			columnLayout.addView(textView, params2);

			// add the detail label
			detailView = new TextView(screen);
			detailView.setId(detailViewId);
			detailView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screen.getResources().getDimension(R.dimen.list_text_size));
			// Shares the name label's layout parameters, so it gets the same margins.
			columnLayout.addView(detailView, params2);

            // add the caret container
            RelativeLayout relativeLayout = new RelativeLayout(screen);
            relativeLayout.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
            relativeLayout.setHorizontalGravity(Gravity.END);
            relativeLayout.setVerticalGravity(Gravity.TOP);
            rowLayout.addView(relativeLayout);

			// add the caret label
			caretView = new TextView(screen);
			caretView.setId(caretViewId);
			caretView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screen.getResources().getDimension(R.dimen.list_caret_text_size));
			caretView.setTextColor(Color.LTGRAY);
			caretView.setText(">");
			RelativeLayout.LayoutParams paramsC = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
			paramsC.setMargins(
				screen.getResources().getDimensionPixelSize(R.dimen.list_caret_x_margin),
				screen.getResources().getDimensionPixelSize(R.dimen.list_caret_y_margin),
				screen.getResources().getDimensionPixelSize(R.dimen.list_caret_x_margin),
				0
			);
            relativeLayout.addView(caretView, paramsC);

			rowLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					handleClick(view);
				}
			});
		}

		// A row is greyed out only outside editing, when the manager reports the item disabled.
		boolean enabled = editing || (mgr.browseItemEnabled(position));

		if (imageView != null) {
			// Without a thumbnail the image view is set to GONE so it takes no space.
			Bitmap image = mgr.getThumbnailImageAtIndex(position);
			if (image != null) {
				imageView.setImageBitmap(image);
				imageView.setVisibility(View.VISIBLE);
				imageView.setEnabled(enabled);
			} else {
				imageView.setVisibility(View.GONE);
			}
		}

		if (buttonView != null) {
			buttonView.setVisibility(editing ? View.VISIBLE : View.GONE);
		}

		String text;
		if (textView != null) {
			text = null;
			if (mgr.initialised) {
				// A null name from getItem makes toString throw; the catch leaves the label empty.
				try {
					text = this.getItem(position).toString();
				} catch (NullPointerException e) {
				}
			} else {
				// The placeholder row shows the loading text and is forced enabled so it is not
				// greyed out.
				text = screen.getResources().getString(R.string.loading);
				enabled = true;
			}
			textView.setText(text == null ? "" : text);
			textView.setEnabled(enabled);
		}

		if (detailView != null) {
			// The detail may need translating; if translation returns null the untranslated text
			// is kept.
			text = mgr.getBrowseItemDetail(position);
			if (text != null && mgr.browseItemDetailMustBeTranslated(position)) {
				String translatedString = mgr.translateString(text);
				if (translatedString != null)
					text = translatedString;
			}
			detailView.setText(text == null ? "" : text);
			detailView.setEnabled(enabled);
		}

		if (caretView != null) {
			// Hidden while the item loads, matching handleClick which refuses loading items, and
			// before initialisation.
			caretView.setVisibility((mgr.browseItemIsLoading(position) || !mgr.initialised) ? View.GONE : View.VISIBLE);
			caretView.setEnabled(enabled);
		}

		return rowView;
	}

	@Override
	public Object getItem(int position) {
		String name = null;
		GizmootMgr mgr = GizmootMgr.getMgr(screen);
		// May be null; getView turns a null name into an empty label.
		name = mgr.getBrowseItemName(position);
		if (name != null && mgr.browseItemNameMustBeTranslated(position)) {
			// the string reference supplied is only a reference, and so needs translating
			String translatedName = mgr.translateString(name);
			if (translatedName != null)
				name = translatedName;
		}
		return name;
	}

	/**
	 * Position 5 gets 30, leaving 31 to 35 for its child views.
	 */
	@Override
	public long getItemId(int position) {
		// reserve a range of ids for each row
		return position * IDS_PER_ROW;
	}
}
