/*
 * Supplies the rows of a device list, reading everything from the screen's GizmootMgr and its
 * current devSelectionType on each call. getView builds or reuses a row showing the name, the
 * detail and, for alias selection, a caret. It then enables or greys the row according to whether
 * the device can play the item or take an alias. Each row carries three consecutive view ids
 * derived from its position, and a click on the row maps its id back to that position. handleClick
 * debounces clicks, reports the selection to the manager or opens ValueScreen for an alias, and
 * finishes the screen.
 */
package com.jalleza.gizmootlib;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

//--------------------------------------------------------------------------------------------------

class SelectDeviceListAdapter extends BaseAdapter
   {
   /**
    * Each row reserves three view ids: position p gives p*3 for the row layout, p*3+1 for the name
    * and p*3+2 for the detail, so position 4 gives 12, 13 and 14.
    */
   private static final int IDS_PER_ROW = 3;

   /**
    * Supplies the context, resources and UI flags, and is finished after a selection.
    */
   private GizmootScreen screen;
   /**
    * Time of the last accepted click; clicks within DOUBLE_CLICK_INTERVAL_MS of it are ignored.
    */
   private long lastClickTime;
   /**
    * Copied from each newly built name view and used to restore the colours of enabled rows.
    */
   private ColorStateList rowTextColors = null;   // the text colours of a new row

//--------------------------------------------------------------------------------------------------
// Constructor:-
//--------------------------------------------------------------------------------------------------

   SelectDeviceListAdapter (GizmootScreen scr)
      {
      // Cache valid screen ref.:-
      screen = scr;
      // Zero lets the first click pass the interval check.
      lastClickTime = 0;
      }

//--------------------------------------------------------------------------------------------------
// Public methods:-
//--------------------------------------------------------------------------------------------------

   @Override
   public int getCount()
      {
      // Get number of entries in the list:-
      GizmootMgr gMgr = GizmootMgr.getMgr (screen);
      // The count follows devSelectionType at the time of the call, so it changes when the manager
      // switches selection type.
      return gMgr.getNumberOfDevices (gMgr.devSelectionType);
      }

//--------------------------------------------------------------------------------------------------

   @Override
   public Object getItem (int position)
      {
      // Get entry for this device/player:-
      GizmootMgr gMgr = GizmootMgr.getMgr (screen);
      String name = gMgr.getDeviceName (gMgr.devSelectionType, position);

      // Only names the manager marks are passed through translateString; the rest are shown as
      // stored.
      if (gMgr.deviceNameMustBeTranslated (gMgr.devSelectionType, position))
         {
         // Translate name for UI:-
         name = gMgr.translateString (name);
         }

      return name;
      }

//--------------------------------------------------------------------------------------------------

   @Override
   public long getItemId (int position)
      {
      // Get id for this device selection item:-
      // The multiply is done in int and then widened to long.
      return position * IDS_PER_ROW;
      }

//--------------------------------------------------------------------------------------------------

   private void handleClick (View view)
      {
      // The listener sits on the row layout, whose id is position*3, so the integer division below
      // recovers the position; id 12 gives 4.
      GizmootMgr gMgr = GizmootMgr.getMgr (screen);

      // Get position based on id:-
      int position = view.getId() / IDS_PER_ROW;

      // Handle click event:-
      if (System.currentTimeMillis() - lastClickTime > GizmootMgr.DOUBLE_CLICK_INTERVAL_MS)
         if (screen != null && screen.uiActive == true && screen.uiHandlingEvent == false)
            {
            // Only accepted clicks update the timestamp, so ignored taps do not extend the
            // interval.
            lastClickTime = System.currentTimeMillis();
            // Blocks further clicks until selection handling ends; it is reset below whichever
            // branch runs.
            screen.uiHandlingEvent = true;

            // Player and controllable selections differ only in the third argument passed to
            // deviceSelected.
            if (gMgr.devSelectionType == GizmootMgr.E_GVST_URL_PLAYER)
               {
               // Selecting player:-
               gMgr.deviceSelected (gMgr.devSelectionType, position, true);
               screen.finish();
               }
            else if (gMgr.devSelectionType == GizmootMgr.E_GVST_CONTROLLABLE)
               {
               // Selecting device:-
               gMgr.deviceSelected (gMgr.devSelectionType, position, false);
               screen.finish();
               }
            else
               {
               // Select device alias from list:-
               gMgr.valueType = GizmootMgr.E_GVT_DEV_ALIAS;
               // The manager's value fields are set before ValueScreen starts, and this screen
               // then closes.
               gMgr.valueSelectionType = GizmootMgr.E_GVST_ALIAS;
               gMgr.valueSelectionIndex = position;
               screen.startActivity (new Intent (screen, ValueScreen.class));
               screen.finish();
               }
   
            screen.uiHandlingEvent = false;
            }
      }

//--------------------------------------------------------------------------------------------------

   @Override
   public View getView (int position, View convertView, ViewGroup parent)
      {
      // convertView is null for a new row, or holds a row the list hands back for reuse.
      View myView = convertView;
      GizmootMgr gMgr = GizmootMgr.getMgr (screen);

      // Get IDs:-
      int listLayoutId = (int) getItemId (position);
      // Ids for this position; position 2 gives 6, 7 and 8.
      int textViewId = listLayoutId + 1;
      int detailId = textViewId + 1;   
      
      // Retrieve/build view:-
      LinearLayout listLayout = null;
      TextView textView = null;
      TextView detailView = null;
      boolean enabled;
      boolean cantPlayFormat;

      // The lookup uses this position's ids, so a reused row built for another position yields
      // null and is rebuilt below.
      if (myView != null)
         {
         // Retrieve views from existing list item:-
		   listLayout = (LinearLayout) myView.findViewById (listLayoutId);
		   textView = (TextView) myView.findViewById (textViewId);
         detailView = (TextView) myView.findViewById (detailId);
         }

      // A new row replaces convertView whenever the name view was not found.
      if (textView == null)
         {
         // Build list item view from scratch:-

         // Layout containing (nested):-
         // - vertical layout containing player name above player "details"
         // - display "Next" caret (for player alias selection only)

		   listLayout = new LinearLayout (screen);
		   myView = listLayout;
		   listLayout.setId (listLayoutId);
		   listLayout.setOrientation (LinearLayout.HORIZONTAL);

         // Add required sub-views:-
         LinearLayout vertLayout = new LinearLayout (screen);
         vertLayout.setOrientation (LinearLayout.VERTICAL);
         // Weight 1 lets the text column take the spare width, pushing the caret to the end of the
         // row.
         vertLayout.setLayoutParams (new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                    1.0f));
         listLayout.addView (vertLayout);

         textView = new TextView (screen);
         textView.setId (textViewId);
		   textView.setTypeface (null, Typeface.BOLD);
         // getDimension already returns pixels, hence the pixel unit.
         textView.setTextSize (TypedValue.COMPLEX_UNIT_PX, screen.getResources().getDimension (R.dimen.list_text_size));
         LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
         lp.setMargins (screen.getResources().getDimensionPixelSize (R.dimen.list_x2_margin), screen.getResources().getDimensionPixelSize (R.dimen.list_child_y_margin), 0, screen.getResources().getDimensionPixelSize (R.dimen.list_child_y_margin));
         vertLayout.addView (textView, lp);

         // Taken before any colour change, so it holds the default colours of a name view.
         rowTextColors = textView.getTextColors();

         detailView = new TextView (screen);
         detailView.setId (detailId);
         detailView.setTextSize (TypedValue.COMPLEX_UNIT_PX, screen.getResources().getDimension (R.dimen.list_text_size));
         // The detail view shares the same LayoutParams and so the same margins.
         vertLayout.addView (detailView, lp);

         // The caret is decided when the row is built, so a reused row keeps whatever it had.
         if (gMgr.devSelectionType == GizmootMgr.E_GVST_ALIAS)
            {
            RelativeLayout relLayout = new RelativeLayout (screen);
            relLayout.setLayoutParams (new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // End gravity keeps the caret at the trailing edge of the row.
            relLayout.setHorizontalGravity (Gravity.END);
            relLayout.setVerticalGravity (Gravity.TOP);
            listLayout.addView (relLayout);

            TextView caretView = new TextView (screen);
		      caretView.setTextSize (TypedValue.COMPLEX_UNIT_PX, screen.getResources().getDimension (R.dimen.list_caret_text_size));
            caretView.setTextColor (Color.LTGRAY);
            caretView.setText (">");

				RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rlp.setMargins (screen.getResources().getDimensionPixelSize (R.dimen.list_caret_x_margin), screen.getResources().getDimensionPixelSize (R.dimen.list_caret_y_margin), screen.getResources().getDimensionPixelSize (R.dimen.list_caret_x_margin), 0);
            relLayout.addView (caretView, rlp);
            }

         // Set click listener:-               
         listLayout.setOnClickListener (
            new View.OnClickListener()
               {
               // The listener receives the row layout, whose id handleClick uses.
               public void onClick (View view)
                  {
                  handleClick (view);
                  }
               });
         }

      // Check if device/player can play media (player selection only):-
      if (gMgr.devSelectionType == GizmootMgr.E_GVST_URL_PLAYER)
         {
         enabled = true;
         cantPlayFormat = false;

         // Compared below against the manager's result codes.
         int formatCode = gMgr.deviceCanPlayItem (gMgr.devSelectionType, position);

         // Any code but OK disables the row, but only not supported also shows the cannot-play text.
         if (formatCode != GizmootMgr.E_RC_OK)
            {
            enabled = false;

            if (formatCode == GizmootMgr.E_RC_NOT_SUPPORTED)
               cantPlayFormat = true;
            }
         }
      else if (gMgr.devSelectionType == GizmootMgr.E_GVST_ALIAS)
         {
         // Can player have alias name?:-
         enabled = gMgr.deviceCanHaveAlias (gMgr.devSelectionType, position);
         // Rows that cannot take an alias are shown disabled.
         cantPlayFormat = false;
         }
      else
         {
         enabled = true;
         cantPlayFormat = false;
         }

      // Set text in text view:-
      if (textView != null)
         {
         // getItem gives the translated name when the manager requires it.
         String s = getItem (position).toString();
         textView.setText (s);
         s = null;
         }
            
      // Set text in detail view:-
      if (detailView != null)
         {
         // A format the device does not support replaces the detail with a fixed message.
         if (cantPlayFormat == true)
            detailView.setText (R.string.device_cannot_play_media_format);
         else
            {                  
            // Set detail text based on detail type selected:-
            String s = gMgr.getDeviceDetail (gMgr.devSelectionType, position);         
            String translation = gMgr.translateString (s);
            // Falls back to the raw detail text when translateString returns null.
            detailView.setText (translation != null ? translation : s);
            s = null;
            translation = null;
            }
         }

      // Enable/disable using text view if required:-
      if (enabled == false)
         {
         // Disabling the row layout stops its clicks; the name and detail turn light grey.
         if (listLayout != null)
            listLayout.setEnabled (false);

         if (textView != null)
            textView.setTextColor (Color.LTGRAY);

         if (detailView != null)
            detailView.setTextColor (Color.LTGRAY);
         }
      else
         {
         // A recycled row may have been disabled: it is enabled again, in a new row's colours.
         if (listLayout != null)
            listLayout.setEnabled (true);

         if (textView != null)
            textView.setTextColor (rowTextColors);

         if (detailView != null)
            detailView.setTextColor (rowTextColors);
         }
   	
      // Either the reused row or the newly built one.
      return myView;
      }

   }
