/*
 * Activity that lets the user enter or pick one value of the kind named by the shared manager's
 * valueType, such as a slideshow interval, device alias, favorite folder, extra URL or search
 * text. createScreen builds a label, a prefilled text box with an OK button, and a list of stored
 * values backed by ValueListAdapter, which copies a tapped value into the box. OK hands the
 * trimmed text to the manager's setter for the current type, resets the manager's value type for
 * non-search kinds, and closes the screen. The action bar edit button toggles deleting stored
 * values, and the back, up and home keys leave the screen.
 */
package com.jalleza.gizmootlib;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class ValueScreen extends GizmootScreen {

	/**
	 * The edit action is taken to be the first item of the inflated menu.
	 */
	private static final int EDIT_BUTTON_INDEX = 0;
	/**
	 * Null until the options menu is created; methods that touch the edit button check for this.
	 */
	private Menu optionMenu;

	private TextView	textViewLabel = null;
	private Button		okButton = null;
	private TextView	listViewLabel = null;
	private ValueListAdapter listAdapter = null;

   @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is built from the manager's valueType as it stands now; onStart refreshes the
		// list and keyboard type later.
		createScreen();
		
	    // Show the Up button in the action bar.
	    try {
	    	// getSupportActionBar returns null when there is no action bar. The resulting
	    	// exception is caught, and the up button is simply not shown.
	    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    } catch(Exception e) {}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_value_screen, menu);
		
		// Save optionMenu, so we can modify it when all menu buttons are created
		optionMenu = menu;
		// onStart may run before the menu exists, in which case the visibility update is skipped,
		// so it is applied again here.
		updateEditButton();
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		
		int id = item.getItemId();
		if (id == R.id.edit) {
			// The icon shows the action the next tap will perform: done while editing, edit
			// otherwise.
			if (listAdapter.getEditing()) {	// Change to non-edit mode
				optionMenu.getItem(EDIT_BUTTON_INDEX).setIcon(getResources().getDrawable(R.mipmap.ic_action_edit));
				listAdapter.setEditing(false);
			} else {	// Change to edit mode
				optionMenu.getItem(EDIT_BUTTON_INDEX).setIcon(getResources().getDrawable(R.mipmap.ic_action_done));
				listAdapter.setEditing(true);
			}
			return true;
		} else if (id == android.R.id.home) {
	       	GizmootMgr gizmootMgr = GizmootMgr.getMgr(this);
	    	// The up button behaves like the back key: it logs and closes only this screen.
	    	gizmootMgr.logDiag(GizmootMgr.E_GDT_INFO, "Back button hit", null);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rc = false;
		
		switch (keyCode) {
			case KeyEvent.KEYCODE_HOME:
				// Unlike back, home also stops the manager's admin work and releases billing.
				exitApp("Home");
				rc = true;
				break;
			case KeyEvent.KEYCODE_BACK:
		       	GizmootMgr gizmootMgr = GizmootMgr.getMgr(this);
		    	gizmootMgr.logDiag(GizmootMgr.E_GDT_INFO, "Back button hit", null);
				finish();
				rc = true;
				break;
			default:
				rc = super.onKeyDown(keyCode, event);
				break;
		}
		
		return rc;
	}
 	
	private void exitApp(String exitMethod) {
		GizmootMgr gizmootMgr = GizmootMgr.getMgr(this);
		gizmootMgr.logDiag(GizmootMgr.E_GDT_INFO, exitMethod + " button hit", null);
		// The screen is finished first; only then is the manager told to stop its admin work and
		// release in-app billing.
		finish();
		gizmootMgr.stopAdmin(true);
		gizmootMgr.releaseInAppBilling();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
        GizmootMgr gizmootMgr = GizmootMgr.getMgr(this);
        // Tells the manager this screen is now visible; onStop sends the matching false.
        gizmootMgr.activityNotification(this, GizmootMgr.VALUE_SCREEN_ID, true);
        
        // Rehydrate listview
		if (listAdapter != null) {
			// Values or the value type may have changed while the screen was stopped. So the list
			// is redrawn, the keyboard type is reapplied and the edit button visibility is
			// recomputed.
			listAdapter.notifyDataSetChanged();
			setKeyboardType(listAdapter.textViewValue);
		}
		
        updateEditButton();
	}

	@Override
	protected void onStop() {
        GizmootMgr gizmootMgr = GizmootMgr.getMgr(this);
        // Sent before super.onStop, while the activity is still fully stopping.
        gizmootMgr.activityNotification(this, GizmootMgr.VALUE_SCREEN_ID, false);

        super.onStop();
	}

    private void setKeyboardType(EditText tv) {
       	GizmootMgr gizmootMgr = GizmootMgr.getMgr(this);
       	
        // Set keyboard type
		if (tv != null) {
	       	// The slideshow interval gets a numeric keyboard, the extra list and feed URLs a URI
	       	// keyboard, and every other type
	       	// plain text. A null box is left untouched.
	       	if (gizmootMgr.valueType == GizmootMgr.E_GVT_SLIDESHOW_INTERVAL) {
	       		tv.setInputType(InputType.TYPE_CLASS_NUMBER);
	       	} else if (gizmootMgr.valueType == GizmootMgr.E_GVT_EXTRA_MEDIA_LIST_URL) {
	       		tv.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
	       	} else if (gizmootMgr.valueType == GizmootMgr.E_GVT_EXTRA_FEED_URL) {
	       		tv.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
	       	} else {
	       		tv.setInputType(InputType.TYPE_CLASS_TEXT);
	       	}
		}    	
    }
    
    private void saveTextViewValue() {
     	GizmootMgr gizmootMgr = GizmootMgr.getMgr(this);
		// Reads through the adapter's field, which holds the box created in createScreen. Leading
		// and trailing spaces are dropped, so a value of only spaces counts as empty.
		String newValue = listAdapter.textViewValue.getText().toString().trim();
		if (newValue.length() > 0) {
			boolean valueSaved = false;
			
			// Save the new value
	       	if (gizmootMgr.valueType == GizmootMgr.E_GVT_SLIDESHOW_INTERVAL) {
	       		valueSaved = gizmootMgr.setSlideshowInterval(newValue);
	       	} else if (gizmootMgr.valueType == GizmootMgr.E_GVT_DEV_ALIAS) {
	       		// A device alias is stored for the device picked earlier, given by the manager's
	       		// selection index and type.
	       		valueSaved = gizmootMgr.setDevAlias(gizmootMgr.valueSelectionIndex, gizmootMgr.valueSelectionType, newValue);
	       	} else if (gizmootMgr.valueType == GizmootMgr.E_GVT_FAV_FOLDER) {
	       		valueSaved = gizmootMgr.addToFavorites(newValue);
	       		// The confirmation alert appears only when adding the favorite succeeded.
	       		if (valueSaved) gizmootMgr.displayAlertMsg(R.string.added_to_favorites);
	       	} else if (gizmootMgr.valueType == GizmootMgr.E_GVT_EXTRA_MEDIA_LIST_URL) {
	       		valueSaved = gizmootMgr.setExtraMediaListURL(newValue);
	       	} else if (gizmootMgr.valueType == GizmootMgr.E_GVT_EXTRA_FEED_URL) {
	       		valueSaved = gizmootMgr.setExtraFeedURL(newValue);
	       	} else {
		        // Every remaining type is treated as a search value keyed by the value type.
		        valueSaved = gizmootMgr.setSearchValue(gizmootMgr.valueType, newValue);
	       	}
	       	
			// Each setter's boolean result only decides which log line is written; the caller
			// closes the screen either way.
			if (valueSaved) {
	    		gizmootMgr.logDiag(GizmootMgr.E_GDT_INFO, "Value '%s' saved", newValue);
	    	} else {
	    		gizmootMgr.logDiag(GizmootMgr.E_GDT_INFO, "Value '%s' not saved", newValue);
	    	}			
		} else {
    		// Nothing is stored, but handleClick still goes on to reset state and close the
    		// screen.
    		gizmootMgr.logDiag(GizmootMgr.E_GDT_INFO, "Empty value entered so nothing will be done", null);
		}
    }
    
    private void setTextViewLabel() {
     	GizmootMgr gizmootMgr = GizmootMgr.getMgr(this);
    	// A type with no branch below leaves the label empty.
    	if (gizmootMgr.valueType == GizmootMgr.E_GVT_SLIDESHOW_INTERVAL) {
    		textViewLabel.setText(getResources().getString(R.string.enter_slideshow_interval));
		} else if (gizmootMgr.valueType == GizmootMgr.E_GVT_DEV_ALIAS) {
    		textViewLabel.setText(getResources().getString(R.string.enter_alternative_name_for_device));
		} else if (gizmootMgr.valueType == GizmootMgr.E_GVT_FAV_FOLDER) {
    		textViewLabel.setText(getResources().getString(R.string.add_to_favorites));
		} else if (gizmootMgr.valueType == GizmootMgr.E_GVT_EXTRA_MEDIA_LIST_URL) {
    		textViewLabel.setText(getResources().getString(R.string.enter_extra_internet_list_url));
		} else if (gizmootMgr.valueType == GizmootMgr.E_GVT_EXTRA_FEED_URL) {
    		textViewLabel.setText(getResources().getString(R.string.enter_extra_feed_url));
	    } else if (gizmootMgr.valueType == GizmootMgr.E_GVT_SEARCH_VALUE) {
    		textViewLabel.setText(getResources().getString(R.string.enter_search_text));
	    } else if (gizmootMgr.valueType == GizmootMgr.E_GVT_SEARCH_MUSIC_ARTIST_VALUE) {
    		textViewLabel.setText(getResources().getString(R.string.enter_artist_search_text));
	    } else if (gizmootMgr.valueType == GizmootMgr.E_GVT_SEARCH_MUSIC_ALBUM_VALUE) {
    		textViewLabel.setText(getResources().getString(R.string.enter_album_search_text));
	    } else if (gizmootMgr.valueType == GizmootMgr.E_GVT_SEARCH_PHOTO_ALBUM_VALUE) {
    		// Photo album search shares the music album prompt.
    		textViewLabel.setText(getResources().getString(R.string.enter_album_search_text));
	    } else if (gizmootMgr.valueType == GizmootMgr.E_GVT_SEARCH_MUSIC_SONG_VALUE) {
    		textViewLabel.setText(getResources().getString(R.string.enter_song_search_text));
	    } else if (gizmootMgr.valueType == GizmootMgr.E_GVT_SEARCH_MOVIE_VALUE) {
    		textViewLabel.setText(getResources().getString(R.string.enter_movie_search_text));
    	}
    }

    private void setTextViewValue(EditText tv) {
     	GizmootMgr gizmootMgr = GizmootMgr.getMgr(this);
        if (tv != null) {
        	// Prefills the box with the current setting. For favorites this is the favorite folder.
        	if (gizmootMgr.valueType == GizmootMgr.E_GVT_SLIDESHOW_INTERVAL) {
        		tv.setText(gizmootMgr.getSlideshowInterval());
    		} else if (gizmootMgr.valueType == GizmootMgr.E_GVT_DEV_ALIAS) {
        		tv.setText(gizmootMgr.getDevAlias(gizmootMgr.valueSelectionIndex, gizmootMgr.valueSelectionType));
    		} else if (gizmootMgr.valueType == GizmootMgr.E_GVT_FAV_FOLDER) {
        		tv.setText(gizmootMgr.getFavFolder());
    		} else if (gizmootMgr.valueType == GizmootMgr.E_GVT_EXTRA_MEDIA_LIST_URL) {
        		tv.setText(gizmootMgr.getExtraMediaListURL());
    		} else if (gizmootMgr.valueType == GizmootMgr.E_GVT_EXTRA_FEED_URL) {
        		tv.setText(gizmootMgr.getExtraFeedURL());
	        } else {
	            // Any other type is prefilled with the stored search value for that type, matching
	            // the default branch of saveTextViewValue.
	            tv.setText(gizmootMgr.getSearchValue(gizmootMgr.valueType));
    		}
        }
    }
    
	private void setEditButtonVisibility(boolean visibility) {
		// Skipped until the menu has been created.
		if (optionMenu != null) {
			MenuItem mi = optionMenu.getItem(EDIT_BUTTON_INDEX);
			if (null != mi) mi.setVisible(visibility);
		}
	}

	private void updateEditButton() {
		boolean editVisibility = false;
		
		GizmootMgr gizmootMgr = GizmootMgr.getMgr(this);
		// Edit is hidden for a device alias, and whenever there are no stored values to delete.
		editVisibility = (gizmootMgr.valueType != GizmootMgr.E_GVT_DEV_ALIAS && gizmootMgr.getNumberOfValues(gizmootMgr.valueType, 0, 0) > 0);
        setEditButtonVisibility(editVisibility);
	}

	private void handleClick(View v) {
		GizmootMgr gizmootMgr = GizmootMgr.getMgr(this);

		// Got button press
		if (v.equals(okButton)) {
			// Kept because the reset below sets valueType to 0, and the return path still needs to
			// know whether this was a device alias.
			int savedValueType = gizmootMgr.valueType;
       		gizmootMgr.logDiag(GizmootMgr.E_GDT_INFO, "OK button hit", null);
       		saveTextViewValue();
	       	
			// Invalidate state if required
	       	if (gizmootMgr.valueType == GizmootMgr.E_GVT_SLIDESHOW_INTERVAL		||
	       		gizmootMgr.valueType == GizmootMgr.E_GVT_DEV_ALIAS		||
	       		gizmootMgr.valueType == GizmootMgr.E_GVT_EXTRA_MEDIA_LIST_URL	||
	       		gizmootMgr.valueType == GizmootMgr.E_GVT_EXTRA_FEED_URL		||
	       		gizmootMgr.valueType == GizmootMgr.E_GVT_FAV_FOLDER) {
		        // These kinds are cleared once handled, together with the selection fields; search
		        // types keep their value type set in the manager.
		        gizmootMgr.valueType = 0;
				gizmootMgr.valueSelectionType = 0;
				gizmootMgr.valueSelectionIndex = 0;	       		
	       	}
	       	
	       	// For a device alias, return via Settings screen
	       	if (savedValueType == GizmootMgr.E_GVT_DEV_ALIAS) {
			    Intent intent = new Intent(this, SettingsScreen.class);
			    // CLEAR_TOP brings an existing Settings screen to the front and closes the screens
			    // above it, rather than stacking a new copy on top.
			    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    this.startActivity(intent);
			    finish();
	       	} else {
	       		finish();
	       	}
       	}
	}
	
	private void createScreen() {   	
    	/*******************/
    	/* VALUE TEXT BOX */
    	/*****************/
    	
    	LinearLayout outerLinearLayout = new LinearLayout(this);
    	// Vertical stack: label, text box row, list label, list.
    	outerLinearLayout.setOrientation(LinearLayout.VERTICAL);
    	
		textViewLabel = new TextView(this);
		textViewLabel.setTypeface(null, Typeface.BOLD);
		textViewLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.value_text_size));
		// Must follow the assignment above, since it sets this view's text.
		setTextViewLabel();
		LinearLayout.LayoutParams textViewLabelLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
   		textViewLabelLayoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.value_x_margin), getResources().getDimensionPixelSize(R.dimen.value_y_margin), 0, 0);
		outerLinearLayout.addView(textViewLabel, textViewLabelLayoutParams);
		
    	LinearLayout textBoxLinearLayout = new LinearLayout(this);
    	textBoxLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams textBoxLinearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		textBoxLinearLayout.setLayoutParams(textBoxLinearLayoutParams);
		outerLinearLayout.addView(textBoxLinearLayout);
		
    	// Kept only as a local; the adapter created below holds the reference the other methods
    	// use.
    	EditText textViewValue = new EditText(this);
    	textViewValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.value_text_size));
        // Prefilled and given its keyboard type before it is shown.
        setTextViewValue(textViewValue);
        
    	setKeyboardType(textViewValue);
    	// Weight 1 lets the box take the width the OK button leaves.
    	LinearLayout.LayoutParams textViewValueLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
		textViewValueLayoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.value_x_margin), 0, 0, getResources().getDimensionPixelSize(R.dimen.value_y_margin));
    	textBoxLinearLayout.addView(textViewValue, textViewValueLayoutParams);
    	
	    okButton = new Button(this);
	    okButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    okButton.setText(R.string.ok);
	    okButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	handleClick(v);
	        }
	    });
	    textBoxLinearLayout.addView(okButton);
	    
        /**************/
	    /* LIST VIEW */
	    /************/
	    
	    listViewLabel = new TextView(this);
	    listViewLabel.setTypeface(null, Typeface.BOLD);
	    listViewLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.value_text_size));
	    listViewLabel.setText(getResources().getString(R.string.or_choose_a_value));
		LinearLayout.LayoutParams listViewLabelLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
   		listViewLabelLayoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.value_x_margin), getResources().getDimensionPixelSize(R.dimen.value_y_margin), 0, getResources().getDimensionPixelSize(R.dimen.value_y_margin));
		outerLinearLayout.addView(listViewLabel, listViewLabelLayoutParams);
		
    	ListView listViewValues = new ListView(this);
    	listViewValues.setVerticalScrollBarEnabled(false);
    	listViewValues.setScrollbarFadingEnabled(false);
		LinearLayout.LayoutParams listViewValuesLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
   		listViewValuesLayoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.value_x_margin), getResources().getDimensionPixelSize(R.dimen.value_y_margin), getResources().getDimensionPixelSize(R.dimen.value_x_margin), 0);
		outerLinearLayout.addView(listViewValues, listViewValuesLayoutParams);
        // The adapter gets the value box so that tapping a stored value fills it. It is created
        // after the box exists, and saveTextViewValue reaches the box through it.
        listAdapter = new ValueListAdapter(this, textViewValue);
        listViewValues.setAdapter(listAdapter);
        
        setContentView(outerLinearLayout);
	}
}
