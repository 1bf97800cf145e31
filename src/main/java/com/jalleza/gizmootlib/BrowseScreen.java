/*
 * Activity that shows the browse list and serves as both the manager's browse delegate and the
 * adapter's action bar delegate. onCreate requests missing media and location permissions,
 * registers with GizmootMgr, builds the list and adapter and puts a hidden spinner in the action
 * bar. onStart registers again, runs any search entered on the value screen, restores the title
 * and selection, and refreshes the back and edit buttons. The manager calls back into
 * displayAllBrowseItems, setBrowseTitle, setBusyState and the screen-switching methods. The action
 * bar and back key drive going up a level, edit mode, refresh and moving to other screens, and the
 * edit icon is always changed together with the adapter's editing flag.
 */
package com.jalleza.gizmootlib;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class BrowseScreen extends GizmootScreen implements GizmootBrowseDelegate, BrowseActionBarDelegate {
	private ProgressBar activityIndicator = null;
	private Menu optionMenu = null;
	/**
	 * Position of the edit item in the inflated menu; the icon and visibility changes rely on it
	 * being first.
	 */
	private static final int EDIT_BUTTON_INDEX = 0;
	private ListView listView = null;
	private BrowseListAdapter listAdapter = null;
	/**
	 * Tree level last shown, compared in displayAllBrowseItems to detect going up or down a level.
	 */
	private int currentTreeLevel = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // request media and location permissions if we don't already have them, in one request:
        // a request made while another is pending is cancelled
        ArrayList<String> permissions = new ArrayList<String>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_MEDIA_AUDIO);
        }
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES)
				!= PackageManager.PERMISSION_GRANTED) {
			permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
		}
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		}
		if (!permissions.isEmpty()) {
			// The list holds only permissions not yet granted, so nothing is requested when all
			// are held; the request code is 1.
			ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), 1);
		}

		// Registered here and again in onStart, so the manager sends browse callbacks to this
		// screen.
		GizmootMgr.getMgr(this).browseDelegate = this;
		GizmootMgr mgr = GizmootMgr.getMgr(this);
		mgr.logDiag(GizmootMgr.E_GDT_INFO, "BrowseScreen.onCreate()", null);
		createScreen();

		// set the keep screen on flag
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// add the spinner to the action bar
		activityIndicator = new ProgressBar(this);
		activityIndicator.setVisibility(View.GONE);
		activityIndicator.setIndeterminate(true);
		try {
			getSupportActionBar().setDisplayShowCustomEnabled(true);
		} catch (Exception e) { }
		// The spinner stays hidden until setBusyState shows it.
		getSupportActionBar().setCustomView(activityIndicator);

		// register the network-change broadcast receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(GizmootMgr.networkMgr, filter);
	}

	@Override
	protected void onStart() {
		super.onStart();
		GizmootMgr mgr = GizmootMgr.getMgr(this);
		mgr.logDiag(GizmootMgr.E_GDT_INFO, "BrowseScreen.onStart()", null);
		mgr.browseDelegate = this;

		mgr.activityNotification(this, GizmootMgr.BROWSE_SCREEN_ID, true);

		if (mgr.suspended) {
			mgr.onConnectionNotification();
		}

        // A nonzero valueType means showSearchScreen sent the user to the value screen; the search
        // runs on return and the three fields are zeroed so it runs only once.
        if (mgr.valueType != 0) {
            mgr.logDiag(GizmootMgr.E_GDT_INFO, "Search value has been entered in value screen ...", null);
            mgr.browseSearch(mgr.valueSelectionIndex, mgr.valueType);

            mgr.valueType = mgr.valueSelectionType = mgr.valueSelectionIndex = 0;
        }

		// initialise the current tree level
		currentTreeLevel = mgr.getCurrentBrowseTreeLevel();
		// Level 0 is the root and gets the fixed browse title; deeper levels use the manager's
		// list title when it is set.
		if (currentTreeLevel == 0)
			setBrowseTitle(getResources().getString(R.string.browse));
		else if (mgr.browseListTitle != null)
			setBrowseTitle(mgr.browseListTitle);

        // display the last selected item in the list
        if (mgr.browseSelectionIndex > 0)
            listView.setSelection(mgr.browseSelectionIndex);

        updateBackButton();
		updateEditButton();
	}

	@Override
	protected void onStop() {
		GizmootMgr mgr = GizmootMgr.getMgr(this);
		mgr.logDiag(GizmootMgr.E_GDT_INFO, "BrowseScreen.onStop()", null);
		// Values are saved every time the screen stops.
		mgr.setValue(GizmootMgr.E_GVT_SAVE_VALUES, null, 0, 0, 0);
		// This matches the activityNotification call in onStart.
		mgr.activityNotification(this, GizmootMgr.BROWSE_SCREEN_ID, false);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		GizmootMgr mgr = GizmootMgr.getMgr(this);
		mgr.logDiag(GizmootMgr.E_GDT_INFO, "BrowseScreen.onDestroy()", null);
		unregisterReceiver(GizmootMgr.networkMgr);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// create and add the buttons to the action bar
		getMenuInflater().inflate(R.menu.menu_browse_screen, menu);
		// Kept for the edit item's icon and visibility; until this runs setEditButtonVisibility
		// does nothing.
		optionMenu = menu;

		// show the edit button only when the current list can be edited (onStart may have run first)
		updateEditButton();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		GizmootMgr mgr = GizmootMgr.getMgr(this);

		int id = item.getItemId();
		if (id == android.R.id.home) {
			// go up a browse list level
			goBack();
			return true;
		} else if (id == R.id.edit) {
			mgr.logDiag(GizmootMgr.E_GDT_INFO, "Edit button hit", null);

			// The icon shows what the next tap does: done while editing, edit otherwise.
			if (listAdapter.getEditing()) {
				optionMenu.getItem(EDIT_BUTTON_INDEX).setIcon(getResources().getDrawable(R.mipmap.ic_action_edit));
				listAdapter.setEditing(false);
			} else {
				optionMenu.getItem(EDIT_BUTTON_INDEX).setIcon(getResources().getDrawable(R.mipmap.ic_action_done));
				listAdapter.setEditing(true);
			}
			return true;
		} else if (id == R.id.refresh) {
			// refresh the display
			if (mgr.initialised) {
				mgr.logDiag(GizmootMgr.E_GDT_INFO, "Refresh button hit", null);
				// A beep confirms the requery and an error sound reports failure; before
				// initialisation the button does nothing.
				if (mgr.browseRequery())
					mgr.playBeep();
				else
					mgr.playError();
			}
			return true;
		} else if (id == R.id.control) {
			if (mgr.initialised) {
				mgr.logDiag(GizmootMgr.E_GDT_INFO, "Control button hit", null);
				try {
					getSupportActionBar().setDisplayHomeAsUpEnabled(false);
				} catch (Exception e) { }
				// This screen is finished after starting the control screen, so it does not remain
				// behind it.
				startActivity(new Intent(BrowseScreen.this, ControlScreen.class));
				finish();
			}
			return true;
		} else if (id == R.id.settings) {
			if (mgr.initialised) {
				mgr.logDiag(GizmootMgr.E_GDT_INFO, "Settings button hit", null);
				try {
					getSupportActionBar().setDisplayHomeAsUpEnabled(false);
				} catch (Exception e) { }
				startActivity(new Intent(BrowseScreen.this, SettingsScreen.class));
				finish();
			}
			return true;
		} else if (id == R.id.exit) {
			exitApp("Exit");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The back key is consumed even at the root, where goBack does nothing, so it never closes
		// the screen.
		case KeyEvent.KEYCODE_HOME:
			exitApp("Home");
			return true;
		case KeyEvent.KEYCODE_BACK:
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void goBack() {
		GizmootMgr mgr = GizmootMgr.getMgr(this);
		mgr.logDiag(GizmootMgr.E_GDT_INFO, "Back button hit", null);
		// Editing is switched off before going up so the parent list is not shown in edit mode.
		if (mgr.getCurrentBrowseTreeLevel() > 0) {
			if (listAdapter.getEditing()) {
				// stop editing if we are
				optionMenu.getItem(EDIT_BUTTON_INDEX).setIcon(getResources().getDrawable(R.mipmap.ic_action_edit));
				listAdapter.setEditing(false);
			}
			mgr.browseGoUp();
			updateBackButton();
			updateEditButton();
		}
	}

	/**
	 * Finishes the screen, stops the manager's admin and billing work, and resets the selection so
	 * the next start begins at the top.
	 */
	private void exitApp(String buttonName) {
		GizmootMgr mgr = GizmootMgr.getMgr(this);
		mgr.logDiag(GizmootMgr.E_GDT_INFO, buttonName + " button hit", null);
		finish();
		mgr.stopAdmin(true);
		mgr.releaseInAppBilling();
		mgr.browseSelectionIndex = 0;
	}

	@Override
	public void updateBackButton() {
		GizmootMgr mgr = GizmootMgr.getMgr(BrowseScreen.this);
		try {
			// The up arrow appears only below the root level.
			getSupportActionBar().setDisplayHomeAsUpEnabled(mgr.getCurrentBrowseTreeLevel() > 0);
		} catch (Exception e) { }
	}

	private void setEditButtonVisibility(boolean visible) {
		// Null before onCreateOptionsMenu runs, which is why that method calls updateEditButton
		// again.
		if (optionMenu != null) {
			MenuItem item = optionMenu.getItem(EDIT_BUTTON_INDEX);
			if (item != null)
				item.setVisible(visible);
		}
	}

	@Override
	public void updateEditButton() {
		GizmootMgr mgr = GizmootMgr.getMgr(BrowseScreen.this);
		// Hidden for containers that cannot be edited and for empty lists.
		setEditButtonVisibility(mgr.currentBrowseContainerIsEditable() && mgr.getNumberOfBrowseItems() > 0);
	}

	private void createScreen() {
		listView = new ListView(this);
		listView.setVerticalScrollBarEnabled(true);
		listView.setScrollbarFadingEnabled(true);
		listAdapter = new BrowseListAdapter(this, this);
		listView.setAdapter(listAdapter);

		setContentView(listView);
	}

	private void showItemAtIndex(int index) {
		listView.setSelection(index);
		// getChildAt counts only visible children, so the position is made relative to the first
		// visible one; the child is null if that row is not laid out.
		View view = listView.getChildAt(index - listView.getFirstVisiblePosition());
		if (view != null)
			view.requestFocus();
	}

	@Override
	public void displayAllBrowseItems(boolean forceRedisplay, int indexOfItemToDisplay) {
		GizmootMgr mgr = GizmootMgr.getMgr(BrowseScreen.this);
		// Only a warning is logged; the update still runs.
		if (!mgr.onUIThread()) {
			mgr.logDiag(GizmootMgr.E_GDT_WARNING, "BrowseScreen.displayAllBrowseItems() called from non-UI thread", null);
		}

		// have we just gone up/down a tree level ?
		int newTreeLevel = mgr.getCurrentBrowseTreeLevel();

		// Rows are refreshed every time; scrolling below happens only on a forced redisplay or a
		// level change.
		listAdapter.notifyDataSetChanged();

		if (forceRedisplay || (currentTreeLevel != newTreeLevel)) {
			int count = mgr.getNumberOfBrowseItems();

			if (count > 0) {
				// With 10 items, index 4 scrolls to row 4, index 0 scrolls to the top only after a
				// level change, and an index of 10 or more or below 0 is ignored.
				if (indexOfItemToDisplay > 0 && indexOfItemToDisplay < count) {
					// scroll to the index provided (only do it here so we know the list views content is correct)
					showItemAtIndex(indexOfItemToDisplay);
				} else if (indexOfItemToDisplay == 0 && currentTreeLevel != newTreeLevel) {
					showItemAtIndex(0);
				}
			}
		}

		// keep the current tree level in sync
		currentTreeLevel = newTreeLevel;

		updateBackButton();
		updateEditButton();
	}

	@Override
	public void setBrowseTitle(String title) {
		setTitle(title);
	}

	@Override
	public void showSelectDeviceScreen() {
		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		} catch (Exception e) { }
		GizmootMgr mgr = GizmootMgr.getMgr(this);
		mgr.devSelectionType = GizmootMgr.E_GVST_URL_PLAYER;
		startActivity(new Intent(this, SelectDeviceScreen.class));
	}

	@Override
	public void showSearchScreen(int valueType, int index) {
		GizmootMgr mgr = GizmootMgr.getMgr(BrowseScreen.this);

		// Read back in onStart when this screen returns, which then runs the search.
		mgr.valueType = valueType;
		mgr.valueSelectionType = GizmootMgr.E_GVST_ITEM_INDEX;
		mgr.valueSelectionIndex = index;
		startActivity(new Intent(BrowseScreen.this, ValueScreen.class));
	}

	@Override
	public void setBusyState(boolean busy) {
		// Shows or hides the action bar spinner added in onCreate.
		activityIndicator.setVisibility(busy ? View.VISIBLE : View.GONE);
	}
}
