package com.jalleza.gizmootlib;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.ListView;

//--------------------------------------------------------------------------------------------------

public class SelectDeviceScreen extends GizmootScreen implements GizmootSystemListDelegate
   {
   private SelectDeviceListAdapter listAdapter;
   private ListView listView;

//--------------------------------------------------------------------------------------------------
// onCreate():-
//--------------------------------------------------------------------------------------------------

   @Override
   protected void onCreate (Bundle savedInstanceState)
      {
      // The list is built in onCreate, so systemListChanged expects it to exist afterwards.
      super.onCreate (savedInstanceState);

      // Reset list refs.:-
      listAdapter = null;
      listView = null;

      // Create the screen:-
      createScreen();

      // Ignore any exceptions if support lib fails to handle this:-
      try
         { getSupportActionBar().setDisplayHomeAsUpEnabled (true); }
      catch (Exception e)
         {}
      }

//--------------------------------------------------------------------------------------------------
// onDestroy():-
//--------------------------------------------------------------------------------------------------

   @Override
   protected void onDestroy()
      {
      // Tidy up...
      GizmootMgr gMgr = GizmootMgr.getMgr (this);
      gMgr.logDiag (GizmootMgr.E_GDT_INFO, "SelectDeviceScreen.onDestroy()", null);
      super.onDestroy();
      }

//--------------------------------------------------------------------------------------------------
// onOptionsItemSelected() - for action bar "back" navigation:-
//--------------------------------------------------------------------------------------------------

   @Override
   public boolean onOptionsItemSelected (MenuItem item)
      {
      int id = item.getItemId();
		
	   if (id == android.R.id.home)
		   {
         // Back arrow hit - close this screen:-
         GizmootMgr gMgr = GizmootMgr.getMgr (this);
         gMgr.logDiag (GizmootMgr.E_GDT_INFO, "Back button hit", null);
         finish();
         return true;
         }
		
	   return super.onOptionsItemSelected (item);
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

         // Home key means a full exit, not just closing the screen.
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
      // Stops admin in forced mode and releases billing after scheduling this screen to finish.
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
// onStart():-
//--------------------------------------------------------------------------------------------------

   @Override
   protected void onStart()
      {
      super.onStart();
      GizmootMgr gMgr = GizmootMgr.getMgr (this);
      gMgr.logDiag (GizmootMgr.E_GDT_INFO, "SelectDeviceScreen.onStart()", null);

      // Notify manager that this is top-most Activity:-      
      gMgr.systemListDelegate = this;
      // The screen ID must match the false notification sent in onStop.
      gMgr.activityNotification (this, GizmootMgr.SELECT_DEV_SCREEN_ID, true);

      // Set activity title:-
      int titleId = R.string.select_device;

      // The title defaults to "select device"; only the URL player selection uses the player title.
      if (gMgr.devSelectionType == GizmootMgr.E_GVST_URL_PLAYER)
         titleId = R.string.select_player;

      Resources res = getResources();
      setTitle (res.getString (titleId));
      }

//--------------------------------------------------------------------------------------------------
// onStop():-
//--------------------------------------------------------------------------------------------------

   @Override
	protected void onStop()
      {
      // Notify manager that this Activity is no longer top-most:-
      GizmootMgr gMgr = GizmootMgr.getMgr (this);
      gMgr.logDiag (GizmootMgr.E_GDT_INFO, "SelectDeviceScreen.onStop()", null);
      // The manager is notified before super.onStop() runs.
      gMgr.activityNotification (this, GizmootMgr.SELECT_DEV_SCREEN_ID, false);

      super.onStop();
      }

//--------------------------------------------------------------------------------------------------
// createScreen():-
//--------------------------------------------------------------------------------------------------

   private void createScreen()
      {
      // Create list view:-
      listView = new ListView (this);
		listView.setVerticalScrollBarEnabled (true);
		listView.setScrollbarFadingEnabled (true);

      // Create list adapter:-
      listAdapter = new SelectDeviceListAdapter (this);

      // Display device list:-
      listView.setAdapter (listAdapter);
      setContentView (listView);
      }

//--------------------------------------------------------------------------------------------------
// systemListChanged():-
//--------------------------------------------------------------------------------------------------

   public void systemListChanged()
      {
      GizmootMgr gMgr = GizmootMgr.getMgr (this);

      // Calls from other threads are only logged; the refresh still goes ahead.
      if (gMgr.onUIThread() == false)
         gMgr.logDiag (GizmootMgr.E_GDT_WARNING, "SelectDeviceScreen.systemListChanged() called from non-UI thread", null);

      listAdapter.notifyDataSetChanged();
      }

   }
