package com.jalleza.gizmootlib;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

//--------------------------------------------------------------------------------------------------

public class SettingsScreen extends GizmootScreen implements GizmootSettingsDelegate
   {
   /**
    * A settings screen backed by an expandable list. It opens in-app billing in onCreate, and
    * releases it only on exit.
    */
   private ExpandableListView listView;
   private SettingsListAdapter listAdapter;

//--------------------------------------------------------------------------------------------------
// onCreate():-
//--------------------------------------------------------------------------------------------------

   @Override
   protected void onCreate (Bundle savedInstanceState)
      {
      super.onCreate (savedInstanceState);
      GizmootMgr gMgr = GizmootMgr.getMgr (this);
      gMgr.logDiag (GizmootMgr.E_GDT_INFO, "SettingsScreen.onCreate()", null);

      // Create list view and adapter:-
      listView = null;
      listAdapter = null;
      createScreen();

      // Get connection to in app billing:-
      gMgr.getInAppBilling (this);
      }

//--------------------------------------------------------------------------------------------------
// onDestroy():-
//--------------------------------------------------------------------------------------------------

   @Override
   protected void onDestroy()
      {
      // Tidy up...
      GizmootMgr gMgr = GizmootMgr.getMgr (this);
      gMgr.logDiag (GizmootMgr.E_GDT_INFO, "SettingsScreen.onDestroy()", null);
      super.onDestroy();
      }

//--------------------------------------------------------------------------------------------------
// onStart():-
//--------------------------------------------------------------------------------------------------

   @Override
   protected void onStart()
      {
      // lastExpandedGroup is static on the adapter, so the expanded group survives this screen
      // being recreated.
      super.onStart();
      GizmootMgr gMgr = GizmootMgr.getMgr (this);
      gMgr.logDiag (GizmootMgr.E_GDT_INFO, "SettingsScreen.onStart()", null);

      // Re-expand the last expanded group:-
      if (listAdapter != null && SettingsListAdapter.lastExpandedGroup >= 0)
         listView.expandGroup (SettingsListAdapter.lastExpandedGroup);

      // Notify manager that this is top-most Activity:-
      gMgr.settingsDelegate = this;
      // The screen ID must match the false notification sent in onStop.
      gMgr.activityNotification (this, GizmootMgr.SETTINGS_SCREEN_ID, true);

      // Update screen:-
      listAdapter.notifyDataSetChanged();
      }

//--------------------------------------------------------------------------------------------------
// onStop():-
//--------------------------------------------------------------------------------------------------

   @Override
	protected void onStop()
      {
      // Notify manager that this Activity is no longer top-most:-
      GizmootMgr gMgr = GizmootMgr.getMgr (this);
      gMgr.logDiag (GizmootMgr.E_GDT_INFO, "SettingsScreen.onStop()", null);

      // Sent before the activity notification on every stop.
      gMgr.setValue (GizmootMgr.E_GVT_SAVE_VALUES, null, 0, 0, 0);

      // Update activity status:-
      gMgr.activityNotification (this, GizmootMgr.SETTINGS_SCREEN_ID, false);

      super.onStop();
      }

//--------------------------------------------------------------------------------------------------
// onCreateOptionsMenu():
//--------------------------------------------------------------------------------------------------

   @Override
   public boolean onCreateOptionsMenu (Menu menu)
      {
      // Inflate the menu from XML:-
      MenuInflater mi = getMenuInflater();
      mi.inflate (R.menu.menu_settings_screen, menu);
      return super.onCreateOptionsMenu (menu);
      }

//--------------------------------------------------------------------------------------------------
// onOptionsItemSelected():-
//--------------------------------------------------------------------------------------------------

   @Override
   public boolean onOptionsItemSelected (MenuItem item)
      {
      boolean returnValue = false;
      Intent intent = null;

      // Handle menu items that we're interested in:-
      GizmootMgr gMgr = GizmootMgr.getMgr (this);
      int id = item.getItemId();

      if (id == R.id.browse)
         {
         // Browse selected:-
         gMgr.logDiag (GizmootMgr.E_GDT_INFO, "Browse button hit", null);
         // Starts the target screen and then finishes this one, so Settings does not stay in the
         // back stack.
         intent = new Intent (this, BrowseScreen.class);
         startActivity (intent);

         // Close this screen:-
         finish();

         intent = null;
         returnValue = true;
         }
      else if (id == R.id.control)
         {
         // Control selected:-
         gMgr.logDiag (GizmootMgr.E_GDT_INFO, "Control button hit", null);
         intent = new Intent (this, ControlScreen.class);
         startActivity (intent);

         // Close this screen:-
         finish();

         intent = null;
         returnValue = true;
         }
      else if (id == R.id.exit)
         {
         // Exit application:-
         returnValue = true;
         exitApp ("Home");
         }
      else
         // Superclass will handle...
         returnValue = super.onOptionsItemSelected (item);

      return returnValue;
      }

//--------------------------------------------------------------------------------------------------
// onKeyDown():-
//--------------------------------------------------------------------------------------------------

   @Override
   public boolean onKeyDown (int keyCode, KeyEvent event)
      {
      boolean returnValue = false;
      GizmootMgr gMgr = null;

      // Handle back and home keys:-
      switch (keyCode)
         {
         case KeyEvent.KEYCODE_BACK:
            // Back key pressed - just close this screen:-
            gMgr = GizmootMgr.getMgr (this);
            gMgr.logDiag (GizmootMgr.E_GDT_INFO, "Back button hit", null);
            finish();

            returnValue = true;
            break;

         case KeyEvent.KEYCODE_HOME:
            // Home key - exit application:-
            returnValue = true;
            exitApp ("Home");
            break;

         // Otherwise, let superclass handle it...
         default:
            returnValue = super.onKeyDown (keyCode, event);
         }

      return returnValue;
      }

//--------------------------------------------------------------------------------------------------
// exitApp():-
//--------------------------------------------------------------------------------------------------

   private void exitApp (String buttonName)
      {
      GizmootMgr gMgr = GizmootMgr.getMgr (this);

      // Handle menu item:-
      gMgr.logDiag (GizmootMgr.E_GDT_INFO, buttonName + " button hit", null);

      // Close this screen:-
      finish();

      // Stop admin (forced):-
      gMgr.stopAdmin (true);

      // Release In App Billing:-
      gMgr.releaseInAppBilling();
      }

//--------------------------------------------------------------------------------------------------
// createScreen():-
//--------------------------------------------------------------------------------------------------

   private void createScreen()
      {
      // Create list view:-
      listView = new ExpandableListView (this);
	   listView.setVerticalScrollBarEnabled (false);
	   listView.setScrollbarFadingEnabled (false);

      // Create list adapter:-
      listAdapter = new SettingsListAdapter (this);

      // Update local data and display in list view:-
      listView.setAdapter (listAdapter);

		// This listener runs before the group toggles. A group that is not yet expanded is about
		// to open, so it is remembered as the last expanded group.
		listView.setOnGroupClickListener (
         new ExpandableListView.OnGroupClickListener()
            {
		      public boolean onGroupClick (ExpandableListView parent, View view, int groupPosition, long id)
               {
               // If group not previously expanded save group position:-
   		      if (listView.isGroupExpanded (groupPosition) == false)
                  SettingsListAdapter.lastExpandedGroup = groupPosition;
               else
                  {
                  // Check if any other groups are expanded (the clicked one is about to close):-
                  int nrOfGroups = listAdapter.getGroupCount();
                  int totalExpanded = 0;

                  for (int i = 0; i < nrOfGroups; i++)
   	               if (i != groupPosition && listView.isGroupExpanded (i) == true)
                        totalExpanded++;

                  // If not, set last expanded group to none:-
                  if (totalExpanded == 0)
                     SettingsListAdapter.lastExpandedGroup = -1;
                  }

               // Returning false lets the list do its normal expand or collapse.
               return false;
               }
            });

      // Update screen layout:-
      setContentView (listView);
      }

//--------------------------------------------------------------------------------------------------
// displayIPConfig():-
//--------------------------------------------------------------------------------------------------

   public void displayIPConfig()
      {
      // Update IP address list group if open:-
      if (listView != null)
         if (listView.isGroupExpanded (listAdapter.IPCONFIG_GROUP) == true)
            listAdapter.notifyDataSetChanged();
      }

//--------------------------------------------------------------------------------------------------
// displayIABP():-
//--------------------------------------------------------------------------------------------------

   public void displayIABP()
      {
      // Update appearance list group if open:-
      if (listView != null)
         if (listView.isGroupExpanded (listAdapter.APPEARANCE_GROUP) == true)
            listAdapter.notifyDataSetChanged();
      }
   }
