/*
 * Builds and drives an expandable settings list whose groups and rows depend on which features the
 * GizmootMgr instance reports as enabled. The constructor calls setGroupAndChildPositions, which
 * gives each enabled group and child a running index; getGroupCount, getChildrenCount,
 * getGroupView, getChildView and isChildSelectable then compare the list's positions against those
 * indices. Each row view is built once, on first request, and kept in a field; later requests only
 * refresh its checked state or value text from the manager. Switch changes and clicks on caret
 * rows all go to handleClick, which finds the touched view among the cached fields, writes the
 * setting back to the manager, stores the group in the static lastExpandedGroup and may open
 * another screen, while showChildAsEnabled shows a dependent row's label in bold or normal type
 * according to the switch above it.
 */
package com.jalleza.gizmootlib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

//***********************************************************************************************************************************************
// The UI adapter for the expandable list in the SettingsScreen (basically provides the content for the list and sets up the UI and handles user
// input for it).
//***********************************************************************************************************************************************

class SettingsListAdapter extends BaseExpandableListAdapter
	{

	// Summary
	//  - If you want to add a new setting to the list then 
	//		- Add the content of the setting here (i.e. create TextView to display it and assign handling for user input)
	//		- Add it to getChildView() (and update getGroupView() and getChildrenCount() if it is a new group)
	//		- Add it to isChildSelectable()
	//		- Add the handling for it in handleClick()
	//		- Add the handling for it in setGroupAndChildPositions()

		
	// First define all the groups and children we want in the list
	// (the last child in each group should be the group count for that group)
	
	// The Control group and its children
	private int CONTROL_GROUP = -1;
	/**
	 * Every position field starts at -1 and keeps that value when its feature is disabled; the
	 * list only passes positions of zero or more, so a -1 field never matches and its branch in
	 * the adapter methods is skipped.
	 */
	private int LOOP_CHILD	= -1;
	private int SHUFFLE_CHILD = -1;
	private int PLAY_QUEUE_CHILD = -1;
	private int SLIDESHOW_CHILD = -1;	
	private int SLIDESHOW_INT_CHILD = -1;	// This should be right after SLIDESHOW_CHILD	
	private int CONTROL_VOLUME_CHILD = -1;	
	/**
	 * Each NUM_CHILD counter starts at 0 and is post-incremented once per child assigned in
	 * setGroupAndChildPositions, so it ends as the child count of its group (6 for Control).
	 */
	private int CONTROL_GROUP_NUM_CHILD = 0;

	// The Share group and its children
	private int SHARE_GROUP = -1;
	/**
	 * The three media-sharing children stay -1 unless mediaSharingEnabled() is true, and the
	 * player child stays -1 unless playerSharingEnabled() is true.
	 */
	private int SHARE_PHOTOS_CHILD	= -1;
	private int SHARE_MUSIC_CHILD = -1;	
	private int SHARE_FAV_CHILD = -1;		
	private int SHARE_PLAYER_CHILD = -1;
	/**
	 * Ends as 3 with only media sharing, 1 with only player sharing, 4 with both; the whole group
	 * is left out when neither flag is set.
	 */
	private int SHARE_GROUP_NUM_CHILD = 0;

	// The Appearance group and its children
	int APPEARANCE_GROUP = -1;	
	private int SHOW_ARTWORK_CHILD = -1;	
	/**
	 * Stays -1 when adsEnabled() is false, in which case SOUND_EFFECTS_CHILD takes index 1 instead
	 * of 2.
	 */
	private int SHOW_ADS_CHILD = -1;		
	private int SOUND_EFFECTS_CHILD = -1;		
	/**
	 * Ends as 2 without ads or 3 with them.
	 */
	private int APPEARANCE_GROUP_NUM_CHILD = 0;
	
	// The Device group and its children
	private int DEV_GROUP = -1;	
	private int REMEMBER_DEV_CHILD = -1;	
	private int ALWAYS_SELECT_DEV_CHILD = -1;		
	private int DEV_ALIASES_CHILD = -1;			
	private int DEV_ALIASES_SCREEN_CHILD = -1;			// This should be right after DEV_ALIASES_CHILD	
	/**
	 * The Device group is always present and always gets 4 children.
	 */
	private int DEV_GROUP_NUM_CHILD = 0;
	
	// The Filters group and its children
	private int FILTERS_GROUP = -1;	
	private int LANG_FILTER_CHILD = -1;	
	private int LANG_SETTINGS_CHILD = -1;		// This should be right after LANG_FILTER_CHILD	
	private int GENRE_FILTER_CHILD = -1;		
	private int GENRE_SETTINGS_CHILD = -1;		// This should be right after GENRE_FILTER_CHILD	
	/**
	 * Ends as 2 when only one filter kind is enabled and 4 when both are; each filter brings a
	 * switch plus its settings row.
	 */
	private int FILTERS_GROUP_NUM_CHILD = 0;
	
	// The Extra group and its children
	private int EXTRA_GROUP = -1;	
	private int EXTRA_INT_LIST_CHILD = -1;	
	private int EXTRA_INT_LIST_URL_CHILD = -1;		// This should be right after EXTRA_INT_LIST_CHILD		
	private int EXTRA_FEED_CHILD = -1;		
	private int EXTRA_FEED_URL_CHILD = -1;			// This should be right after EXTRA_FEED_CHILD	
	/**
	 * Ends as 2 or 4, by the same pairing of a switch with its URL row as the Filters group.
	 */
	private int EXTRA_GROUP_NUM_CHILD = 0;

	// The IP Config group and its children
	int IPCONFIG_GROUP = -1;
	private int DEV_NAME_CHILD = -1;	
	private int SSID_CHILD = -1;	
	private int IP_ADDR_CHILD = -1;		
	private int NETMASK_CHILD	= -1;
	private int MAC_ADDR_CHILD = -1;	
	private int PUB_IP_ADDR_CHILD = -1;	
	private int NETWORK_TYPE_CHILD = -1;	
	private int INT_CON_CHILD = -1;	
	private int DNS_CHILD = -1;	
	private int DNS_PRIMARY_CHILD = -1;	
	private int DNS_SECONDARY_CHILD	= -1;
	private int GATEWAY_CHILD = -1;
	/**
	 * Ends as 12 when ipconfigEnabled() is true, one child per network value shown.
	 */
	private int IPCONFIG_GROUP_NUM_CHILD = 0;
	
	// The Diag group and its children
	private int DIAG_GROUP = -1;
	private int DIAG_SETTINGS_CHILD = -1;		
	private int DIAG_MSG_CHILD = -1;					
	/**
	 * Ends as 2 when diagEnabled() is true.
	 */
	private int DIAG_GROUP_NUM_CHILD = 0;

	// The Feedback group and its children
	protected int FEEDBACK_GROUP = -1;
	protected int SEND_FEEDBACK_CHILD = -1;					
	/**
	 * These three feedback fields are protected rather than private, unlike the other group
	 * fields, so they can be reached beyond this class.
	 */
	protected int FEEDBACK_GROUP_NUM_CHILD = 0;
	
	// (Ungrouped items should be in the group with a single child that follows the last active expandable list group)
		
	protected static int lastExpandedGroup = -1;			// Group that was last expanded / collapsed
	/**
	 * Counts up from 0 as groups are placed; Control, Appearance and Device are always placed, so
	 * the final value runs from 3 up to 9 when every optional group is enabled.
	 */
	protected int NR_OF_GROUPS = 0;							// Number of groups in the list (accounting for the enabled features)
	
	// UI Elements
	private TextView controlTV = null;
	/**
	 * Each UI field is null until getGroupView or getChildView first builds its row, then reused
	 * for every later request; handleClick tells which row was touched by comparing the event view
	 * with these fields.
	 */
	private Switch loopSW = null;
	private Switch shuffleSW = null;
	private Switch playQueueSW = null;
	private Switch slideshowSW = null;
	/**
	 * Holds the value TextView of a two-line row, not its label, so the clickable row root is two
	 * parents up and the label is child 0 of its parent.
	 */
	private TextView slideshowIntTV = null;
	private Switch controlVolumeSW = null;	
	private TextView shareTV = null;
	private Switch sharePhotosSW = null;
	private Switch shareMusicSW = null;
	private Switch shareFavSW = null;	
	private Switch sharePlayerSW = null;	
	private TextView appearanceTV = null;
	private Switch showArtworkSW = null;
	private Switch showAdsSW = null;
	private Switch soundEffectsSW = null;
	private TextView deviceTV = null;
	private Switch rememberDevSW = null;		
	private Switch alwaysSelectDevSW = null;		
	private Switch devAliasesSW = null;	
	/**
	 * Holds the label of a single-line caret row, so the row root is its direct parent.
	 */
	private TextView devAliasesTV = null;
	private TextView filtersTV  = null;
	private Switch langFilterSW = null;	
	private TextView langSettingsTV  = null;	
	private Switch genreFilterSW = null;	
	private TextView genreSettingsTV  = null;	
	private TextView extraTV  = null;
	private Switch extraIntListSW = null;	
	/**
	 * Like slideshowIntTV, these URL fields hold the value line of a two-line caret row.
	 */
	private TextView extraIntListTV  = null;	
	private Switch extraFeedSW = null;
	private TextView extraFeedTV  = null;	
	/**
	 * The IP configuration TextViews are two-line rows without a caret, so they show values only
	 * and carry no click listener.
	 */
	private TextView devNameTV = null;	
	private TextView ssidTV = null;
	private TextView ipAddrTV = null;
	private TextView netmaskTV = null;
	private TextView macAddrTV = null;
	private TextView pubIPAddrTV = null;
	private TextView networkTypeTV = null;
	private TextView intConTV = null;
	private TextView dnsTV = null;
	private TextView dnsPrimaryTV = null;
	private TextView dnsSecondaryTV = null;
	private TextView gatewayTV = null;
	/**
	 * Group header for the IP configuration group; like the other header fields it is built lazily
	 * by getGroupView.
	 */
	private TextView ipConfigTV = null;
	private TextView diagTV = null;	
	private TextView diagSettingsTV = null;
	private TextView diagMsgTV = null;	
	private TextView feedbackTV = null;	
	private TextView sendFeedbackTV = null;		


//**********************
// Constructor
//**********************
	private Activity activity = null;

//************************************************************************
	protected SettingsListAdapter( Activity activity )
//************************************************************************	
		{
		// The activity must be stored first, because setGroupAndChildPositions fetches the manager
		// through it.
		this.activity = activity;
		
        // Runs once per instance; the counters are only ever incremented, so every index used by
        // the adapter is fixed at construction for this set of enabled features.
        setGroupAndChildPositions();
		}

//*********************************************************
	protected void handleClick( View vw )
//*********************************************************
		{
		// Reached from a switch's checked-change listener with the Switch itself, or from a caret
		// row's click listener with that row's root LinearLayout.
		GizmootMgr mgr = GizmootMgr.getMgr( activity );

		// Branches are tried in order and the first match wins; a field that is still null never
		// matches, because equals against null is false.
		if( vw.equals( loopSW ) )
			{
			// The setting takes the switch's new checked state; toggles made by getChildView's
			// setChecked also land here and write back the value just read from the manager.
			mgr.setLoopOn( ((Switch)vw).isChecked() );
			
			// Records the Control group as the group last touched, as every branch below does for
			// its own group.
			lastExpandedGroup = CONTROL_GROUP;
			}

		else if( vw.equals( shuffleSW ) )
			{
			mgr.setShuffleOn( ((Switch)vw).isChecked() );
			
			lastExpandedGroup = CONTROL_GROUP;
			}

		else if( vw.equals( playQueueSW ) )
			{
			mgr.setPlayQueueOn( ((Switch)vw).isChecked() );
			
			lastExpandedGroup = CONTROL_GROUP;
			}

		else if( vw.equals( slideshowSW) )
			{
			mgr.setSlideshowOn( ((Switch)vw).isChecked() );

			lastExpandedGroup = CONTROL_GROUP;
			// Toggling the slideshow restyles the interval row's label so it appears bold when it
			// can be used and normal when it cannot.
			showChildAsEnabled( lastExpandedGroup, SLIDESHOW_INT_CHILD );		// (Just to make the slideshow int enabled |/ disabled)
			}

		else if( slideshowIntTV != null && vw.equals( slideshowIntTV.getParent().getParent() ) )
			{
			// The interval row is matched through its root, two parents above the value TextView;
			// with the slideshow off the click is ignored and no screen opens.
			if (mgr.getSlideshowOn())
				{
				// These manager fields tell ValueScreen which value to edit, so they are set
				// before the activity starts; the selection type and index are both zeroed.
				mgr.valueType = GizmootMgr.E_GVT_SLIDESHOW_INTERVAL;
				mgr.valueSelectionType = 0;
				mgr.valueSelectionIndex = 0;			// Not used
				
				lastExpandedGroup = CONTROL_GROUP;
				
				// The new screen reads its task from the manager fields set just above, not from
				// Intent extras.
				activity.startActivity( new Intent( activity, ValueScreen.class ) );
				}
			}

		else if( vw.equals( controlVolumeSW) )
			{
			mgr.setControlVolumeOn( ((Switch)vw).isChecked() );
			
			lastExpandedGroup = CONTROL_GROUP;
			}

		else if( mgr.mediaSharingEnabled() &&  vw.equals( sharePhotosSW) )
			{
			// The feature check sits in front of each sharing comparison, matching the guards in
			// getChildView.
			mgr.setSharePhotosOn( ((Switch)vw).isChecked() );
			
			lastExpandedGroup = SHARE_GROUP;
			}

		else if( mgr.mediaSharingEnabled() && vw.equals( shareMusicSW) )
			{
			mgr.setShareMusicOn( ((Switch)vw).isChecked() );
			
			lastExpandedGroup = SHARE_GROUP;
			}

		else if( mgr.mediaSharingEnabled() && vw.equals( shareFavSW) )
			{
			mgr.setShareFavoritesOn( ((Switch)vw).isChecked() );
			
			lastExpandedGroup = SHARE_GROUP;
			}

		else if( mgr.playerSharingEnabled() && vw.equals( sharePlayerSW) )
			{
			mgr.setSharePlayerOn( ((Switch)vw).isChecked() );
			
			lastExpandedGroup = SHARE_GROUP;
			}

		else if( vw.equals( showArtworkSW ))
			{
			mgr.setShowArtworkOn(  ((Switch)vw).isChecked() );
			
			lastExpandedGroup = APPEARANCE_GROUP;
			}

		else if( mgr.adsEnabled() && vw.equals( showAdsSW) )
			{
			// Only the ads switch may have its new state overridden before it is stored.
			Switch sw = (Switch)vw;
			boolean set = sw.isChecked();

			// If the ads are being hidden request the purchase. If the hide-ads purchase has not been confirmed
			// (or there is no billing available) then switch the ads back on.
			if( !set )		
				{
				if( mgr.getInAppBilling( activity ) != null )
					{
					// Turning ads off with billing available but no hide-ads purchase starts the
					// purchase flow and keeps ads on (set becomes true); with a purchase already
					// made, set stays false and ads go off; with no billing object, ads are forced
					// back on.
					if( !mgr.getInAppBilling( activity ).havePurchasedHideAds() )		// (If we have a valid hide-ads purchase then do nothing)
						{
						mgr.getInAppBilling( activity ).purchaseHideAds();
						
						set = true;
						}
					}
				else
					{
					set = true;
					}
				}
			
			
			// Stores the possibly overridden value, so the manager only records ads as off once
			// the hide-ads purchase is confirmed.
			mgr.setShowAdsOn(  set );
			// When set was forced to true this flips the switch back on, which fires the listener
			// once more; that nested call sees the switch on, starts no purchase and stores true
			// again.
			sw.setChecked( set );			// Reflect our potentially modified value in the UI.
			
			lastExpandedGroup = APPEARANCE_GROUP;
			}

		else if( vw.equals( soundEffectsSW) )
			{
			mgr.setSoundEffectsOn( ((Switch)vw).isChecked() );
			
			lastExpandedGroup = APPEARANCE_GROUP;
			}

		else if( vw.equals( rememberDevSW) )
			{
			mgr.setRememberDevicesOn( ((Switch)vw).isChecked() );
			
			lastExpandedGroup = DEV_GROUP;
			}

		else if( vw.equals( alwaysSelectDevSW) )
			{
			mgr.setAlwaysSelectDeviceOn( ((Switch)vw).isChecked() );
			
			lastExpandedGroup = DEV_GROUP;
			}

		else if( vw.equals( devAliasesSW) )
			{
			mgr.setDevAliasOn( ((Switch)vw).isChecked() );
			
			lastExpandedGroup = DEV_GROUP;
			// Toggling aliases restyles the row below that opens the alias screen.
			showChildAsEnabled( lastExpandedGroup, DEV_ALIASES_SCREEN_CHILD );		// (Just to make the dev aliases screen item enabled |/ disabled)
			}


		else if( devAliasesTV != null && vw.equals( devAliasesTV.getParent() ) )
			{
			// Matched through the single-line label's direct parent; the screen only opens while
			// aliases are on.
			if (mgr.getDevAliasOn())
				{
				// Puts the device selection screen into alias mode before it starts.
				mgr.devSelectionType = GizmootMgr.E_GVST_ALIAS;
				
				lastExpandedGroup = DEV_GROUP;
				
				activity.startActivity( new Intent( activity, SelectDeviceScreen.class ) );
				}
			}	
		

		else if( vw.equals( langFilterSW ))
			{
			mgr.setLangFilterOn( ((Switch)vw).isChecked() );
			
			lastExpandedGroup = FILTERS_GROUP;
			// Toggling the language filter restyles the language settings row label.
			showChildAsEnabled( lastExpandedGroup, LANG_SETTINGS_CHILD );
			}
		

		else if( langSettingsTV != null && vw.equals( langSettingsTV.getParent() ) )		// langSettingsTV is for the 1-line version
			{
			// The settings screen opens only while the language filter is on; otherwise the click
			// does nothing.
			if( mgr.getLangFilterOn() )
				{
				lastExpandedGroup = FILTERS_GROUP;
				
				activity.startActivity( new Intent( activity, LangSettingsScreen.class ) );
				}
			}	

		else if( vw.equals( genreFilterSW ))
			{
			mgr.setGenreFilterOn( ((Switch)vw).isChecked() );
			
			lastExpandedGroup = FILTERS_GROUP;
			// Toggling the genre filter restyles the genre settings row label.
			showChildAsEnabled( lastExpandedGroup, GENRE_SETTINGS_CHILD );
			}
		

		else if( genreSettingsTV != null && vw.equals( genreSettingsTV.getParent() ) )				// genreSettingsTV is for the 1-line version
			{
			// As with the language row, the click is ignored while the genre filter is off.
			if( mgr.getGenreFilterOn() )
				{
				lastExpandedGroup = FILTERS_GROUP;
				
				activity.startActivity( new Intent( activity, GenreSettingsScreen.class ) );
				}
			}	

		else if( vw.equals( extraIntListSW ) )
			{
			mgr.setExtraMediaListOn( ((Switch)vw).isChecked() );

			lastExpandedGroup = EXTRA_GROUP;
			// Toggling the extra list restyles the label of its URL row.
			showChildAsEnabled( lastExpandedGroup, EXTRA_INT_LIST_URL_CHILD );
			}

		else if( extraIntListTV != null && vw.equals( extraIntListTV.getParent().getParent() ) )
			{
			// The URL row root is two parents above the value TextView, as for the slideshow
			// interval row.
			if (mgr.getExtraMediaListOn())
				{
				lastExpandedGroup = EXTRA_GROUP;

				// ValueScreen is pointed at the extra media list URL through the manager's value
				// fields before it starts.
				mgr.valueType = GizmootMgr.E_GVT_EXTRA_MEDIA_LIST_URL;
				mgr.valueSelectionType = 0;
				mgr.valueSelectionIndex = 0;			// Not used

				activity.startActivity( new Intent( activity, ValueScreen.class ) );
				}
			}			



		else if( vw.equals( extraFeedSW ) )
			{
			mgr.setExtraFeedOn( ((Switch)vw).isChecked() );

			lastExpandedGroup = EXTRA_GROUP;
			// Toggling the extra feed restyles the label of its URL row.
			showChildAsEnabled( lastExpandedGroup, EXTRA_FEED_URL_CHILD );
			}
		

		else if( extraFeedTV != null && vw.equals( extraFeedTV.getParent().getParent() ) )
			{
			if (mgr.getExtraFeedOn())
				{
				lastExpandedGroup = EXTRA_GROUP;
				
				// Same hand-off to ValueScreen as the media list URL, with the feed URL as the
				// value type.
				mgr.valueType = GizmootMgr.E_GVT_EXTRA_FEED_URL;
				mgr.valueSelectionType = 0;
				mgr.valueSelectionIndex = 0;			// Not used

				activity.startActivity( new Intent( activity, ValueScreen.class ) );
				}
			}			



		else if( diagSettingsTV != null && vw.equals( diagSettingsTV.getParent() ) )
			{
			// Diagnostics rows are not gated by any switch; a click always opens the screen.
			lastExpandedGroup = DIAG_GROUP;
			
			activity.startActivity( new Intent( activity, DiagSettingsScreen.class ) );
			}	

		else if( diagMsgTV != null && vw.equals( diagMsgTV.getParent() ) )
			{
			lastExpandedGroup = DIAG_GROUP;
			
			activity.startActivity( new Intent( activity, DiagMsgScreen.class ) );
			}	

		else if( sendFeedbackTV != null && vw.equals( sendFeedbackTV.getParent() ) )
			{
			// Logs an info entry in the diagnostics log before the email intent is built.
			mgr.logDiag( GizmootMgr.E_GDT_INFO, "Sending feedback email ...", null );
			
			// ACTION_SEND with recipients, subject and body extras; the text/plain type limits the
			// chooser to apps that accept plain text sends.
			Intent emailIntent = new Intent(Intent.ACTION_SEND);

			// EXTRA_EMAIL takes a String array, so the single feedback address is wrapped in a
			// one-element array.
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { mgr.feedbackEmail() } );
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.gizmoot_feedback) );
			emailIntent.putExtra(Intent.EXTRA_TEXT, activity.getResources().getString(R.string.what_did_you_like_about_gizmoot) );
			emailIntent.setType("text/plain");
			activity.startActivity( emailIntent );
			}	

		
		}

//*********************************************************
	protected Switch createSwitch( int labelResId )
//*********************************************************
		{
		// Main layout for the switch and its label
		LinearLayout llay = new LinearLayout( activity );				
		// Builds a vertical row root with a bold label on top and, below it, a RelativeLayout
		// holding the switch; the caller gets the Switch and reaches the row root through
		// getParent().getParent().
		llay.setOrientation( LinearLayout.VERTICAL );
		// AbsListView.LayoutParams are used because this LinearLayout is handed straight to the
		// list as a row view.
		llay.setLayoutParams( new AbsListView.LayoutParams ( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT ) );	
		
		// The switch's label			
		TextView tv = new TextView( activity );						
		tv.setTypeface( null, Typeface.BOLD );						
		tv.setTextSize( TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension( R.dimen.list_text_size) );	
		tv.setText( activity.getResources().getString( labelResId ) );
		LinearLayout.LayoutParams llpTV = new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
		// The label is indented by the child x margin and pushed down by the child y margin; it
		// has no right or bottom margin.
		llpTV.setMargins( activity.getResources().getDimensionPixelSize(R.dimen.list_child_x_margin), activity.getResources().getDimensionPixelSize( R.dimen.list_child_y_margin), 0, 0 );									
		llay.addView(tv, llpTV);		
		
		// The layout for the switch on the row below
		RelativeLayout columnRL = new RelativeLayout( activity );
		columnRL.setLayoutParams( new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT ) );
		// END gravity pushes the switch to the trailing edge of the second line.
		columnRL.setHorizontalGravity( Gravity.END );
		llay.addView( columnRL );

        // The switch
        Switch sw = new Switch( activity );
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
        // Only right and bottom margins are set on the switch, which keeps it off the row's
        // trailing and lower edges.
        rlp.setMargins( 0, 0, activity.getResources().getDimensionPixelSize(R.dimen.list_child_sw_x_margin), activity.getResources().getDimensionPixelSize( R.dimen.list_child_sw_y_margin) );
        columnRL.addView(sw, rlp );
        
        // The listener fires both for user toggles and for setChecked calls that change the state,
        // so every state change passes through handleClick.
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
	        public void onCheckedChanged( CompoundButton view, boolean isChecked ) 
	        	{
	        	// handleClick receives the Switch itself and matches it against the switch fields.
	        	handleClick( view );
	        	}
			} );  		
        
        // The caller stores this Switch in its field; the field's identity is what handleClick
        // compares against.
        return sw;
		}

//****************************************************************
	protected TextView createGroupTextView(int labelResId )
//****************************************************************
		{
		// Main layout for the label
		LinearLayout llay = new LinearLayout( activity );				
		// Builds a horizontal LinearLayout holding one bold label and returns the label;
		// getGroupView returns the label's parent as the header view.
		llay.setOrientation( LinearLayout.HORIZONTAL );
		llay.setLayoutParams( new AbsListView.LayoutParams ( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ) );	
		
		// The group's label
		TextView tv = new TextView( activity );						
		tv.setTypeface( null, Typeface.BOLD );						
		tv.setTextSize( TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.list_text_size) );	
		tv.setText( activity.getResources().getString( labelResId ) );
		LinearLayout.LayoutParams llpCaretLabelTV = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
		// The group label gets equal top and bottom margins from list_y_margin, setting the header
		// height around the text.
		llpCaretLabelTV.setMargins( activity.getResources().getDimensionPixelSize(R.dimen.list_x_margin), activity.getResources().getDimensionPixelSize( R.dimen.list_y_margin), 0, activity.getResources().getDimensionPixelSize( R.dimen.list_y_margin) );									
		llay.addView(tv, llpCaretLabelTV );		
		
		return tv;
		}


//*****************************************************************************************
	protected TextView createChildTextView(int labelResId, boolean twoline, boolean caret )
//*****************************************************************************************
		{
		// Main layout for the label
		LinearLayout llay = new LinearLayout( activity );				
		// The returned TextView depends on the mode: for a two-line row it is the second, value
		// line inside a vertical column, so the root is two parents up and the label is the
		// column's child 0; for a single-line row it is the label, whose parent is the root.
		llay.setOrientation( LinearLayout.HORIZONTAL );
		llay.setLayoutParams( new AbsListView.LayoutParams ( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ) );	
		
		TextView tv;
		if( twoline )
			{
			// Layout for the label and child info text
			LinearLayout twoLayout = new LinearLayout( activity );
			twoLayout.setOrientation( LinearLayout.VERTICAL );
			// Weight 1 lets the text column take the width left over, leaving the caret at the
			// trailing edge.
			twoLayout.setLayoutParams(  new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1 ));
			llay.addView( twoLayout );

			// The child label
			tv = new TextView( activity );						
			tv.setTypeface( null, Typeface.BOLD );						
			tv.setTextSize( TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.list_text_size) );	
			tv.setText( activity.getResources().getString( labelResId ) );
			LinearLayout.LayoutParams llpChildLabelTV = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
			llpChildLabelTV.setMargins( activity.getResources().getDimensionPixelSize(R.dimen.list_child_x_margin), activity.getResources().getDimensionPixelSize( R.dimen.list_child_y_margin), 0, activity.getResources().getDimensionPixelSize( R.dimen.list_child_y_margin ) );									
			// The label line uses child x and y margins on top and bottom.
			twoLayout.addView(tv, llpChildLabelTV );	
			
			// The child data (the second line of the two)
			tv = new TextView( activity );						
			tv.setTextSize( TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.list_text_size) );	
			// Reuses the label's layout params, so both lines share the same margins.
			twoLayout.addView(tv, llpChildLabelTV );	
			}
		else
			{
			// The child label (single line version)
			tv = new TextView( activity );						
			tv.setTypeface( null, Typeface.BOLD );						
			tv.setTextSize( TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.list_text_size) );	
			tv.setText( activity.getResources().getString( labelResId ) );
			LinearLayout.LayoutParams llpChildLabelTV = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
			// Weight 1 plays the same role as in the two-line column, filling the width ahead of
			// the caret.
			llpChildLabelTV.weight = 1;
			// Single-line rows use the y2 margins, spacing them differently from the two-line
			// rows.
			llpChildLabelTV.setMargins( activity.getResources().getDimensionPixelSize(R.dimen.list_child_x_margin), activity.getResources().getDimensionPixelSize( R.dimen.list_child_y2_margin), 0, activity.getResources().getDimensionPixelSize( R.dimen.list_child_y2_margin ) );									
			llay.addView(tv, llpChildLabelTV );
			}		
		
		// If required add code for the > at the end of the label
		if( caret )
			{
			// The caret sits in its own RelativeLayout, aligned to the end and top of the row.
			RelativeLayout rl = new RelativeLayout( activity );
			rl.setLayoutParams( new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT ) );
			rl.setHorizontalGravity( Gravity.END );
			rl.setVerticalGravity(Gravity.TOP );
			llay.addView( rl );

			TextView caretTV = new TextView( activity );						
			caretTV.setTextSize( TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension( R.dimen.list_caret_text_size) );	
			caretTV.setTextColor( Color.LTGRAY );	
			// The caret is plain light-gray ">" text in its own size, not an icon.
			caretTV.setText( ">" );
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
			// Equal left and right caret margins and a top margin; no bottom margin.
			rlp.setMargins( activity.getResources().getDimensionPixelSize(R.dimen.list_caret_x_margin), activity.getResources().getDimensionPixelSize( R.dimen.list_caret_y_margin), activity.getResources().getDimensionPixelSize(R.dimen.list_caret_x_margin), 0 );									
			rl.addView(caretTV, rlp );	
			
			// Take all click events and then pass them on to the normal click handler (for the original text)
			llay.setOnClickListener(new View.OnClickListener() 
				{
			    // Only caret rows get a click listener, and it is set on the row root, so
			    // handleClick receives the root and matches it through getParent() or
			    // getParent().getParent().
			    public void onClick(View clickedView) 
			    	{
		        	handleClick(clickedView);
			    	}
				} );  		
			}
		
		// Callers keep this TextView and must use the matching number of getParent() calls for the
		// row kind.
		return tv;
		}

	
//**************************
	public int getGroupCount()
//**************************
		{		
		// Fixed at construction by setGroupAndChildPositions; it counts only the groups whose
		// features were enabled then.
		return NR_OF_GROUPS;
		}

//***********************************************************************************************
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent )
//***********************************************************************************************
		{ 	
		// Stays null if the position matches no group, and then null is returned; convertView is
		// ignored because each header is a cached view.
		LinearLayout ll = null;
		
		// Each branch builds its header on first use and then returns the same LinearLayout every
		// time.
		if( groupPosition == CONTROL_GROUP )
			{
			if( controlTV == null )
				controlTV = createGroupTextView( R.string.control);
			
			// The header view is the label's parent, the LinearLayout made by createGroupTextView.
			ll = (LinearLayout) controlTV.getParent();
			}
		
		else if( groupPosition == SHARE_GROUP )
			{
			if( shareTV == null )
				shareTV = createGroupTextView( R.string.share);
			
			ll = (LinearLayout) shareTV.getParent();
			}

		else if( groupPosition == APPEARANCE_GROUP )
			{
			if( appearanceTV == null )
				appearanceTV = createGroupTextView( R.string.appearance);
			
			ll = (LinearLayout) appearanceTV.getParent();
			}
		
		else if( groupPosition == DEV_GROUP )
			{
			if( deviceTV == null )
				deviceTV = createGroupTextView( R.string.device);
			
			ll = (LinearLayout) deviceTV.getParent();
			}
		
		else if( groupPosition == FILTERS_GROUP )
			{
			if( filtersTV == null )
				filtersTV = createGroupTextView( R.string.filters);
			
			ll = (LinearLayout) filtersTV.getParent();
			}
		
		else if( groupPosition == EXTRA_GROUP )
			{
			if( extraTV == null )
				extraTV = createGroupTextView( R.string.extra);
			
			ll = (LinearLayout) extraTV.getParent();
			}

		else if( groupPosition == IPCONFIG_GROUP )
			{
			if( ipConfigTV == null )
				ipConfigTV = createGroupTextView( R.string.ip_configuration );
			
			ll = (LinearLayout) ipConfigTV.getParent();
			}
		
		else if( groupPosition == DIAG_GROUP )
			{
			if( diagTV == null )
				diagTV = createGroupTextView( R.string.diagnostics);
			
			ll = (LinearLayout) diagTV.getParent();
			}
		
		else if( groupPosition == FEEDBACK_GROUP )
			{
			if( feedbackTV == null )
				feedbackTV = createGroupTextView( R.string.feedback);
			
			ll = (LinearLayout) feedbackTV.getParent();
			}
		
		return ll;
		}

//*********************************************************** 
public int getChildrenCount( final int groupPosition ) 
//***********************************************************
	{ 
	// Disabled groups hold -1 and never match; a position that matches no group gets 1. Example:
	// with sharing off, Appearance is group 1 and, without ads, getChildrenCount(1) returns 2.
	return  
		groupPosition == CONTROL_GROUP ? CONTROL_GROUP_NUM_CHILD
			: groupPosition == SHARE_GROUP ? SHARE_GROUP_NUM_CHILD
				: groupPosition == APPEARANCE_GROUP ? APPEARANCE_GROUP_NUM_CHILD
					: groupPosition == DEV_GROUP ? DEV_GROUP_NUM_CHILD
						: groupPosition == FILTERS_GROUP ? FILTERS_GROUP_NUM_CHILD
							: groupPosition == EXTRA_GROUP ? EXTRA_GROUP_NUM_CHILD
								: groupPosition == IPCONFIG_GROUP ? IPCONFIG_GROUP_NUM_CHILD
									: groupPosition == DIAG_GROUP ? DIAG_GROUP_NUM_CHILD
										: groupPosition == FEEDBACK_GROUP ? FEEDBACK_GROUP_NUM_CHILD
											: 1;
	} 
//***********************************************************************************************
	public Object getChild( int groupPosition, int childPosition )
//***********************************************************************************************
		{
		// Returns the value line text for two-line rows, or null for every other row, including
		// switches and caret-only rows.
		String dat = null;
		
		// The manager supplies the Control and Extra values; the IP values come from its static
		// networkMgr.
		GizmootMgr mgr = GizmootMgr.getMgr( activity );
		
		if( groupPosition == CONTROL_GROUP )
			{
			if( childPosition == SLIDESHOW_INT_CHILD  )
				{
				// The interval is taken as the manager returns it and shown as is.
				dat = mgr.getSlideshowInterval();
				}
			}
		
		else if( groupPosition == EXTRA_GROUP )
			{
			if( childPosition == EXTRA_INT_LIST_URL_CHILD  )
				{
				// The two URL branches show the manager's stored URLs.
				dat = mgr.getExtraMediaListURL();
				}
			else  if( childPosition == EXTRA_FEED_URL_CHILD  )
				{
				dat = mgr.getExtraFeedURL();
				}
			}
		
		
		else if( groupPosition == IPCONFIG_GROUP )
			{
			if( childPosition == DEV_NAME_CHILD )
				{
		        // Build.MODEL is the model name the device reports.
		        dat = Build.MODEL;
				}
	
			else if( childPosition == SSID_CHILD )
				{
				// The SSID is only read while a connection exists; with no connection, or a null
				// SSID, the text falls back to the none string.
				if( GizmootMgr.networkMgr.connectionType != NetworkMgr.eNetworkConType.E_NCT_NONE )
					dat = GizmootMgr.networkMgr.SSID;
				
				if( dat == null )
					dat = activity.getResources().getString( R.string.none);
				}

			else if( childPosition == IP_ADDR_CHILD )
				{
				if( GizmootMgr.networkMgr.connectionType != NetworkMgr.eNetworkConType.E_NCT_NONE )
					dat =GizmootMgr.networkMgr.IPAddress;
				
				// IP address, netmask, MAC, public IP, DNS and gateway rows all fall back to the
				// unknown string when there is no connection or the value is null.
				if( dat == null )
					dat = activity.getResources().getString( R.string.unknown);
				}
	
			else if( childPosition == NETMASK_CHILD )
				{
				if( GizmootMgr.networkMgr.connectionType != NetworkMgr.eNetworkConType.E_NCT_NONE )
					dat =GizmootMgr.networkMgr.Netmask;
				
				if( dat == null )
					dat = activity.getResources().getString( R.string.unknown);
				}

			else if( childPosition == MAC_ADDR_CHILD )
				{
				if( GizmootMgr.networkMgr.connectionType != NetworkMgr.eNetworkConType.E_NCT_NONE )
					dat =GizmootMgr.networkMgr.MACAddress;
				
				if( dat == null )
					dat = activity.getResources().getString( R.string.unknown);
				}

			else if( childPosition == PUB_IP_ADDR_CHILD )
				{
				if( GizmootMgr.networkMgr.connectionType != NetworkMgr.eNetworkConType.E_NCT_NONE )
					dat = GizmootMgr.networkMgr.PublicIPAddress;
				
				if( dat == null )
					dat = activity.getResources().getString( R.string.unknown );
				}

			else if( childPosition == NETWORK_TYPE_CHILD )
				{
				// Wi-Fi and WAN each get their own string; any other connection type, including
				// none, shows the none string.
				if( GizmootMgr.networkMgr.connectionType == NetworkMgr.eNetworkConType.E_NCT_WIFI )
					dat = activity.getResources().getString( R.string.wifi );
				else if( GizmootMgr.networkMgr.connectionType == NetworkMgr.eNetworkConType.E_NCT_WAN )
					dat = activity.getResources().getString( R.string.wan );
				else
					dat = activity.getResources().getString( R.string.none);
				}
			else if( childPosition == INT_CON_CHILD )
				{
				// INT_CON and DNS are boolean checks shown as the ok or none string, without the
				// connection check the address rows use.
				dat = GizmootMgr.networkMgr.internet ? activity.getResources().getString( R.string.ok ) : activity.getResources().getString( R.string.none);
				}
			else if( childPosition == DNS_CHILD )
				{
				dat = GizmootMgr.networkMgr.DNS ? activity.getResources().getString( R.string.ok ) : activity.getResources().getString( R.string.none);
				}
			else if( childPosition == DNS_PRIMARY_CHILD )
				{
				if( GizmootMgr.networkMgr.connectionType != NetworkMgr.eNetworkConType.E_NCT_NONE )
					dat = GizmootMgr.networkMgr.DNSPrimaryAddress;
				
				if( dat == null )
					dat = activity.getResources().getString( R.string.unknown );
				}
			else if( childPosition == DNS_SECONDARY_CHILD )
				{
				if( GizmootMgr.networkMgr.connectionType != NetworkMgr.eNetworkConType.E_NCT_NONE )
					dat = GizmootMgr.networkMgr.DNSSecondaryAddress;
				
				if( dat == null )
					dat = activity.getResources().getString( R.string.unknown );
				}
			else if( childPosition == GATEWAY_CHILD )
				{
				if( GizmootMgr.networkMgr.connectionType != NetworkMgr.eNetworkConType.E_NCT_NONE )
					dat = GizmootMgr.networkMgr.GatewayAddress;
				
				if( dat == null )
					dat = activity.getResources().getString( R.string.unknown );
				}
			}
		
		// Stays null for any row not handled above, and callers then leave the TextView's current
		// text in place.
		return dat;
	

		}

//************************************************************************************************************************************************
	public View getChildView( final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent )			// Note: isLastChild is not used
//************************************************************************************************************************************************	
		{ 		
		// Rows are matched by group first, then by child index; convertView is ignored because
		// every row is a cached view.
		GizmootMgr mgr = GizmootMgr.getMgr( activity );
		
		// Only the slideshow interval row in this group has a value line; the rest are switches.
		if( groupPosition == CONTROL_GROUP )
			{
			if( childPosition == LOOP_CHILD )
				{
				// The switch and its row are built on first request and kept for later calls.
				if( loopSW == null )
					loopSW = createSwitch( R.string.loop );
				
				// Syncs the switch with the manager; if the state differs, the listener runs
				// handleClick, which stores the same value and sets lastExpandedGroup.
				loopSW.setChecked( mgr.getLoopOn() );

				// Switch, then its RelativeLayout, then the vertical row root that the list shows.
				return (LinearLayout) loopSW.getParent().getParent();
				}

			else if( childPosition == SHUFFLE_CHILD )
				{
				if( shuffleSW == null )
					shuffleSW = createSwitch( R.string.shuffle );
				
				shuffleSW.setChecked( mgr.getShuffleOn() );
				
				return (LinearLayout) shuffleSW.getParent().getParent();
				}

			else if( childPosition == PLAY_QUEUE_CHILD )
				{
				if( playQueueSW == null )
					playQueueSW = createSwitch( R.string.playqueue );
				
				playQueueSW.setChecked( mgr.getPlayQueueOn() );
				
				return (LinearLayout) playQueueSW.getParent().getParent();
				}

			else if( childPosition == SLIDESHOW_CHILD )
				{
				if( slideshowSW == null )
					slideshowSW = createSwitch( R.string.slideshow );
				
				slideshowSW.setChecked( mgr.getSlideshowOn() );
				
				return (LinearLayout) slideshowSW.getParent().getParent();
				}

			else if( childPosition == SLIDESHOW_INT_CHILD )
				{
				if( slideshowIntTV == null )
					slideshowIntTV = createChildTextView( R.string.slideshow_interval, true, true );
				
				// The value line is filled from getChild; a null result leaves the old text.
				Object obj = getChild( groupPosition, childPosition );
				if( obj != null )
					slideshowIntTV.setText( obj.toString() );
				
				// Restyles the label from the slideshow state each time the row is shown, since
				// the switch may have changed while the row was off screen.
				showChildAsEnabled( groupPosition, childPosition );
				
				return (LinearLayout) slideshowIntTV.getParent().getParent();
				}

			else if( childPosition == CONTROL_VOLUME_CHILD )
				{
				if( controlVolumeSW == null )
					controlVolumeSW = createSwitch( R.string.control_volume );
				
				controlVolumeSW.setChecked( mgr.getControlVolumeOn() );

				return (LinearLayout) controlVolumeSW.getParent().getParent();
				}
			}
		
		else if( groupPosition == SHARE_GROUP )
			{
			// The feature guards match the ones used when the indices were assigned, so a disabled
			// child is never built.
			if( mgr.mediaSharingEnabled() && childPosition == SHARE_PHOTOS_CHILD )
				{
				if( sharePhotosSW == null )
					sharePhotosSW = createSwitch( R.string.share_photos );
				
				sharePhotosSW.setChecked( mgr.getSharePhotosOn() );
				
				return (LinearLayout) sharePhotosSW.getParent().getParent();
				}
	
			else if( mgr.mediaSharingEnabled() && childPosition == SHARE_MUSIC_CHILD )
				{
				if( shareMusicSW == null )
					shareMusicSW = createSwitch(R.string.share_music );
				
				shareMusicSW.setChecked( mgr.getShareMusicOn() );
				
				return (LinearLayout) shareMusicSW.getParent().getParent();
				}

			else if( mgr.mediaSharingEnabled() && childPosition == SHARE_FAV_CHILD )
				{
				if( shareFavSW == null )
					shareFavSW = createSwitch(R.string.share_favorites );
				
				shareFavSW.setChecked( mgr.getShareFavoritesOn() );
				
				return (LinearLayout) shareFavSW.getParent().getParent();
				}

			else if( mgr.playerSharingEnabled() && childPosition == SHARE_PLAYER_CHILD )
				{
				if( sharePlayerSW == null )
					sharePlayerSW = createSwitch( R.string.share_player);
				
				sharePlayerSW.setChecked( mgr.getSharePlayerOn() );
				
				return (LinearLayout) sharePlayerSW.getParent().getParent();
				}
			}
		
		else if( groupPosition == APPEARANCE_GROUP )
			{
			if( childPosition == SHOW_ARTWORK_CHILD )
				{
				if( showArtworkSW == null )
					showArtworkSW = createSwitch(R.string.show_artwork );
				
				showArtworkSW.setChecked( mgr.getShowArtworkOn() );

				return (LinearLayout) showArtworkSW.getParent().getParent();
				}
	
			else if( mgr.adsEnabled() && childPosition == SHOW_ADS_CHILD  )
				{
				if( showAdsSW == null )
					showAdsSW = createSwitch( R.string.show_ads );
				
				showAdsSW.setChecked( mgr.getShowAdsOn() );
				
				return (LinearLayout) showAdsSW.getParent().getParent();
				}

			else if( childPosition == SOUND_EFFECTS_CHILD )
				{
				if( soundEffectsSW == null )
					soundEffectsSW = createSwitch( R.string.sound_effects);
				
				soundEffectsSW.setChecked( mgr.getSoundEffectsOn() );
				
				return (LinearLayout) soundEffectsSW.getParent().getParent();
				}
			}
		
		else if( groupPosition == DEV_GROUP )
			{
			if( childPosition == REMEMBER_DEV_CHILD )
				{
				if( rememberDevSW == null )
					rememberDevSW = createSwitch( R.string.remember_devices );
				
				rememberDevSW.setChecked( mgr.getRememberDevicesOn() );
				
				return (LinearLayout) rememberDevSW.getParent().getParent();
				}
	
			else if( childPosition == ALWAYS_SELECT_DEV_CHILD  )
				{
				if( alwaysSelectDevSW == null )
					alwaysSelectDevSW = createSwitch( R.string.always_select_dev );
				
				alwaysSelectDevSW.setChecked( mgr.getAlwaysSelectDeviceOn() );
				
				return (LinearLayout) alwaysSelectDevSW.getParent().getParent();
				}

			else if( childPosition == DEV_ALIASES_CHILD )
				{
				if( devAliasesSW == null )
					devAliasesSW = createSwitch( R.string.dev_aliases );
				
				devAliasesSW.setChecked( mgr.getDevAliasOn() );
				
				return (LinearLayout) devAliasesSW.getParent().getParent();
				}
	
			else if( childPosition == DEV_ALIASES_SCREEN_CHILD )
				{
				// The alias screen row is a single-line caret row that uses the same label
				// resource as the aliases switch.
				if( devAliasesTV == null )
					devAliasesTV = createChildTextView( R.string.dev_aliases, false, true);
				
				// Shows the row's label as bold or normal from the alias setting.
				showChildAsEnabled( groupPosition, childPosition );

				// Single-line row, so one getParent() reaches the root.
				return (LinearLayout) devAliasesTV.getParent();
				}
			}
		
		else if( groupPosition == FILTERS_GROUP )
			{
			if( childPosition == LANG_FILTER_CHILD )
				{
				if( langFilterSW == null )
					langFilterSW = createSwitch( R.string.language_filter );
				
				langFilterSW.setChecked( mgr.getLangFilterOn() );
				
				return (LinearLayout) langFilterSW.getParent().getParent();
				}

			else if( childPosition == LANG_SETTINGS_CHILD )
				{
				// Single-line caret row whose label styling follows the language filter switch.
				if( langSettingsTV == null )
					langSettingsTV = createChildTextView( R.string.language_settings, false, true );
				
				showChildAsEnabled( groupPosition, childPosition );
				
				return (LinearLayout) langSettingsTV.getParent();
				}
	
			else if( childPosition == GENRE_FILTER_CHILD)
				{
				if( genreFilterSW == null )
					genreFilterSW = createSwitch( R.string.genre_filter );
				
				genreFilterSW.setChecked( mgr.getGenreFilterOn() );
				
				return (LinearLayout) genreFilterSW.getParent().getParent();
				}

			else if( childPosition == GENRE_SETTINGS_CHILD )
				{
				// Same pattern as the language settings row, following the genre filter switch.
				if( genreSettingsTV == null )
					genreSettingsTV = createChildTextView( R.string.genre_settings, false, true );
				
				showChildAsEnabled( groupPosition, childPosition );
				
				return (LinearLayout) genreSettingsTV.getParent();
				}
	
			}
		
		else if( groupPosition == EXTRA_GROUP )
			{	
			if( childPosition == EXTRA_INT_LIST_CHILD )
				{
				if( extraIntListSW == null )
					extraIntListSW = createSwitch( R.string.extra_internet_list );
				
				extraIntListSW.setChecked( mgr.getExtraMediaListOn() );
				
				return (LinearLayout) extraIntListSW.getParent().getParent();
				}

			else if( childPosition == EXTRA_INT_LIST_URL_CHILD )
				{
				// Two-line caret row: a label plus the current URL from getChild.
				if( extraIntListTV == null )
					extraIntListTV  = createChildTextView( R.string.extra_internet_list_url, true, true );
				
				Object obj = getChild( groupPosition, childPosition );
				if( obj != null )
					extraIntListTV.setText( obj.toString() );
				
				showChildAsEnabled( groupPosition, childPosition );
				
				return (LinearLayout) extraIntListTV.getParent().getParent();
				}
			else if( childPosition == EXTRA_FEED_CHILD )
				{
				if( extraFeedSW == null )
					extraFeedSW = createSwitch( R.string.extra_feed );
				
				extraFeedSW.setChecked( mgr.getExtraFeedOn() );
				
				return (LinearLayout) extraFeedSW.getParent().getParent();
				}

			else if( childPosition == EXTRA_FEED_URL_CHILD )
				{
				// Same layout as the media list URL row, showing the feed URL.
				if( extraFeedTV == null )
					extraFeedTV  = createChildTextView( R.string.extra_feed_url, true, true );
				
				Object obj = getChild( groupPosition, childPosition );
				if( obj != null )
					extraFeedTV.setText( obj.toString() );
				
				showChildAsEnabled( groupPosition, childPosition );
				
				return (LinearLayout) extraFeedTV.getParent().getParent();
				}
	
			}
	
		else if( groupPosition == IPCONFIG_GROUP )
			{	
			// Stays null when the child matches no IP configuration row.
			LinearLayout retLL = null;
			
			if( childPosition == DEV_NAME_CHILD   )
				{
				// IP configuration rows are two-line without a caret, so they show values but
				// cannot be clicked.
				if( devNameTV == null )
					devNameTV = createChildTextView(R.string.name, true, false);

				// The value is read again each time the row is shown, so it follows the current
				// state of networkMgr.
				Object obj = getChild( groupPosition, childPosition );
				if( obj != null )
					devNameTV.setText( obj.toString() );
				
				retLL = (LinearLayout) devNameTV.getParent().getParent();
				}
			
			else if( childPosition == SSID_CHILD )
				{
				if( ssidTV == null )
					ssidTV = createChildTextView( R.string.ssid, true, false );

				Object obj = getChild( groupPosition, childPosition );
				if( obj != null )
					ssidTV.setText( obj.toString() );
				
				retLL = (LinearLayout) ssidTV.getParent().getParent();
				 }
			
			else if( childPosition == IP_ADDR_CHILD   )
				{
				if( ipAddrTV == null )
					ipAddrTV = createChildTextView( R.string.ip_address, true, false );

				Object obj = getChild( groupPosition, childPosition );
				if( obj != null )
					ipAddrTV.setText( obj.toString() );
				
				retLL =  (LinearLayout) ipAddrTV.getParent().getParent();
				}
			
			else if( childPosition == NETMASK_CHILD   )
				{
				if( netmaskTV == null )
					netmaskTV = createChildTextView( R.string.netmask, true, false );

				Object obj = getChild( groupPosition, childPosition );
				if( obj != null )
					netmaskTV.setText( obj.toString() );
				
				retLL =  (LinearLayout) netmaskTV.getParent().getParent();
				}
			
			else if( childPosition == MAC_ADDR_CHILD  )
				{
				if( macAddrTV == null )
					macAddrTV = createChildTextView( R.string.mac_address, true, false );

				Object obj = getChild( groupPosition, childPosition );
				if( obj != null )
					macAddrTV.setText( obj.toString() );
				
				retLL =  (LinearLayout) macAddrTV.getParent().getParent();
				}
			
			else if( childPosition == PUB_IP_ADDR_CHILD   )
				{
				if( pubIPAddrTV == null )
					pubIPAddrTV = createChildTextView(R.string.public_ip_address, true, false);

				Object obj = getChild( groupPosition, childPosition );
				if( obj != null )
					pubIPAddrTV.setText( obj.toString() );
				
				retLL =  (LinearLayout) pubIPAddrTV.getParent().getParent();
				}

			else if( childPosition == NETWORK_TYPE_CHILD   )
				{
				if( networkTypeTV == null )
					networkTypeTV = createChildTextView(R.string.network_type, true, false);

				Object obj = getChild( groupPosition, childPosition );
				if( obj != null )
					networkTypeTV.setText( obj.toString() );
				
				retLL =  (LinearLayout) networkTypeTV.getParent().getParent();
				}

			else if( childPosition == INT_CON_CHILD   )
				{
				if( intConTV == null )
					intConTV = createChildTextView(R.string.internet_connection, true, false);

				Object obj = getChild( groupPosition, childPosition );
				if( obj != null )
					intConTV.setText( obj.toString() );
				
				retLL =  (LinearLayout) intConTV.getParent().getParent();
				}

			else if( childPosition == DNS_CHILD   )
				{
				if( dnsTV == null )
					dnsTV = createChildTextView(R.string.dns, true, false);

				Object obj = getChild( groupPosition, childPosition );
				if( obj != null )
					dnsTV.setText( obj.toString() );
				
				retLL =  (LinearLayout) dnsTV.getParent().getParent();
				}

			else if( childPosition == DNS_PRIMARY_CHILD   )
				{
				if( dnsPrimaryTV == null )
					dnsPrimaryTV = createChildTextView(R.string.dns_primary, true, false);

				Object obj = getChild( groupPosition, childPosition );
				if( obj != null )
					dnsPrimaryTV.setText( obj.toString() );
				
				retLL =  (LinearLayout) dnsPrimaryTV.getParent().getParent();
				}

			else if( childPosition == DNS_SECONDARY_CHILD   )
				{
				if( dnsSecondaryTV == null )
					dnsSecondaryTV = createChildTextView(R.string.dns_secondary, true, false);

				Object obj = getChild( groupPosition, childPosition );
				if( obj != null )
					dnsSecondaryTV.setText( obj.toString() );
				
				retLL =  (LinearLayout) dnsSecondaryTV.getParent().getParent();
				}

			else if( childPosition == GATEWAY_CHILD  )
				{
				if( gatewayTV == null )
					gatewayTV = createChildTextView(R.string.gateway, true, false);

				Object obj = getChild( groupPosition, childPosition );
				if( obj != null )
					gatewayTV.setText( obj.toString() );
				
				retLL =  (LinearLayout) gatewayTV.getParent().getParent();
				}

			// Unlike the other groups, this one returns from a single point after the chain.
			return retLL;
			}
	
		else if( groupPosition == DIAG_GROUP )
			{
			if( childPosition == DIAG_SETTINGS_CHILD )
				{
				// The diagnostics rows are single-line caret rows that open screens from
				// handleClick.
				if( diagSettingsTV == null )
					diagSettingsTV = createChildTextView( R.string.diagnostics_settings, false, true );

				return (LinearLayout) diagSettingsTV.getParent();
				}
			
			else if( childPosition == DIAG_MSG_CHILD )
				{
				if( diagMsgTV == null )
					diagMsgTV = createChildTextView( R.string.diagnostics_messages, false, true );

				return (LinearLayout) diagMsgTV.getParent();
				}
			}
		
		else if( groupPosition == FEEDBACK_GROUP )
			{
			if( childPosition == SEND_FEEDBACK_CHILD )
				{
				// One single-line caret row that starts the feedback email.
				if( sendFeedbackTV == null )
					sendFeedbackTV = createChildTextView( R.string.send_feedback, false, true );

				return (LinearLayout) sendFeedbackTV.getParent();
				}
			}

		// Reached when no branch matched the group and child.
		return null;
		}
		
//************************************************************************************************************************************************
	public boolean isChildSelectable( final int groupPosition, final int childPosition ) 
//************************************************************************************
		{ 		
		GizmootMgr.getMgr( activity );
		
		// Only the caret rows return true: slideshow interval, alias screen, the filter settings,
		// the extra URLs, both diagnostics rows and send feedback; switch rows and IP
		// configuration rows return false.
		boolean ret = false;
		
		if( groupPosition == CONTROL_GROUP && childPosition == SLIDESHOW_INT_CHILD )
			ret = true;
		else if( groupPosition == DEV_GROUP && childPosition == DEV_ALIASES_SCREEN_CHILD )
			ret = true;			
		else if( groupPosition == FILTERS_GROUP && (childPosition == LANG_SETTINGS_CHILD || childPosition == GENRE_SETTINGS_CHILD) )
			ret = true;
		
		else if( groupPosition == EXTRA_GROUP && (childPosition == EXTRA_INT_LIST_URL_CHILD || childPosition == EXTRA_FEED_URL_CHILD) )
			ret = true;
		
		else if( groupPosition == DIAG_GROUP && (childPosition == DIAG_SETTINGS_CHILD || childPosition == DIAG_MSG_CHILD) )
			ret = true;
		
		else if( groupPosition == FEEDBACK_GROUP && childPosition == SEND_FEEDBACK_CHILD )
			ret = true;

		// Selectability is fixed per row; a caret row stays selectable while its switch is off,
		// and handleClick then ignores the click.
		return ret;
		} 

	
//***********************************************************************************************************************************************************
	private void showChildAsEnabled( final int groupPosition, final int childPosition )
//***********************************************************************************************************************************************************
		{
		// Bold marks a row as usable and normal marks it as not usable; any row not handled, or
		// not yet built, is left as it is.
		GizmootMgr mgr = GizmootMgr.getMgr( activity );
		
		View vw = null;
		// Stays NORMAL, and vw stays null, when no branch matches.
		int mode = Typeface.NORMAL;
		
		if( groupPosition == CONTROL_GROUP )
			{
			// The null check skips rows not yet built; getChildView calls this again once they
			// exist.
			if( childPosition == SLIDESHOW_INT_CHILD && slideshowIntTV != null )
				{
				ViewGroup ll = (ViewGroup) slideshowIntTV.getParent();
				// For a two-line row the label is child 0 of the column holding the stored value
				// TextView.
				vw = ll.getChildAt(0);
				
				mode = mgr.getSlideshowOn() ? Typeface.BOLD : Typeface.NORMAL;
				}
			}
			
		else if( groupPosition == DEV_GROUP )
			{
			if( childPosition == DEV_ALIASES_SCREEN_CHILD && devAliasesTV != null )
				{
				// For a single-line row the stored TextView is the label itself.
				vw = devAliasesTV;
				
				mode = mgr.getDevAliasOn() ? Typeface.BOLD : Typeface.NORMAL;
				}
			}
		
		else if( groupPosition == FILTERS_GROUP )
			{
			if( childPosition == LANG_SETTINGS_CHILD && langSettingsTV != null )
				{
				vw =  langSettingsTV;
				
				mode = mgr.getLangFilterOn() ? Typeface.BOLD : Typeface.NORMAL;
				}
			else if( childPosition == GENRE_SETTINGS_CHILD && genreSettingsTV != null )
				{
				vw =  genreSettingsTV;
				
				mode = mgr.getGenreFilterOn() ? Typeface.BOLD : Typeface.NORMAL;
				}
			}	

		else if( groupPosition == EXTRA_GROUP  )
			{
			if( childPosition == EXTRA_INT_LIST_URL_CHILD && extraIntListTV != null )
				{
				ViewGroup ll = (ViewGroup) extraIntListTV.getParent();
				vw = ll.getChildAt( 0 );
				
				// Each URL row label follows its own switch: the media list or the feed.
				mode = mgr.getExtraMediaListOn() ? Typeface.BOLD : Typeface.NORMAL;
				}
			else if( childPosition == EXTRA_FEED_URL_CHILD && extraFeedTV != null )
				{
				ViewGroup ll = (ViewGroup) extraFeedTV.getParent();
				vw =  ll.getChildAt( 0 );
				
				mode = mgr.getExtraFeedOn() ? Typeface.BOLD : Typeface.NORMAL;
				}
			}	

		// Show the label as bold (enabled) or normal (disabled)
		if( vw != null )
			{
			// Changes only the label's typeface and keeps its existing font family.
			if( vw instanceof TextView )
				{
		    	((TextView) vw).setTypeface( null, mode );
        		}
			}
		}

	
//***********************************************************
	private void setGroupAndChildPositions()
//***********************************************************
		{
		// Assigns every position before the list first asks for counts or views; indices must be
		// consecutive from 0 in the order the list shows them.
		GizmootMgr mgr = GizmootMgr.getMgr( activity );
		
        // First define all the groups and children we want in the list (groups must be in order).
		// (Each group's NUM_CHILD ends up as the number of children in that group)
		
		// The Control group and its children
		CONTROL_GROUP = 			NR_OF_GROUPS++;												// 0
		// Postfix increment gives the counter's current value and then advances it, so the Control
		// children get 0 through 5 and the count ends at 6.
		LOOP_CHILD = 				CONTROL_GROUP_NUM_CHILD++;									// 0
		SHUFFLE_CHILD = 			CONTROL_GROUP_NUM_CHILD++;									// 1
		PLAY_QUEUE_CHILD = 			CONTROL_GROUP_NUM_CHILD++;									// 2
		SLIDESHOW_CHILD = 			CONTROL_GROUP_NUM_CHILD++;									// 3	
		SLIDESHOW_INT_CHILD = 		CONTROL_GROUP_NUM_CHILD++;									// 4	
		CONTROL_VOLUME_CHILD = 		CONTROL_GROUP_NUM_CHILD++;									// 5		
		
		// The Share group and its children
		if( mgr.mediaSharingEnabled() || mgr.playerSharingEnabled() )
			{
			// Example with media sharing on and player sharing off: Share is group 1, photos 0,
			// music 1, favorites 2, the count is 3 and SHARE_PLAYER_CHILD stays -1.
			SHARE_GROUP = 	NR_OF_GROUPS++;
			if( mgr.mediaSharingEnabled() )
				{
				SHARE_PHOTOS_CHILD = 		SHARE_GROUP_NUM_CHILD++;
				SHARE_MUSIC_CHILD = 		SHARE_GROUP_NUM_CHILD++;
				SHARE_FAV_CHILD = 			SHARE_GROUP_NUM_CHILD++;
				}
			if( mgr.playerSharingEnabled() )
				{
				SHARE_PLAYER_CHILD = 		SHARE_GROUP_NUM_CHILD++;
				}
			}
		
		// The Appearance group and its children
		APPEARANCE_GROUP = 		NR_OF_GROUPS++;
		// Appearance is group 1 when Share is left out and group 2 when it is present.
		SHOW_ARTWORK_CHILD = 				APPEARANCE_GROUP_NUM_CHILD++;											// 0
		if( mgr.adsEnabled() )
			SHOW_ADS_CHILD = 				APPEARANCE_GROUP_NUM_CHILD++;										// 1
		// Sound effects take index 1 without ads or 2 with them.
		SOUND_EFFECTS_CHILD = 			APPEARANCE_GROUP_NUM_CHILD++;
						
		// The Device group and its children
		DEV_GROUP = 					NR_OF_GROUPS++;
		// Device takes the next group index and always gets children 0 to 3, the alias screen row
		// right after the aliases switch.
		REMEMBER_DEV_CHILD = 			DEV_GROUP_NUM_CHILD++;
		ALWAYS_SELECT_DEV_CHILD = 		DEV_GROUP_NUM_CHILD++;
		DEV_ALIASES_CHILD = 			DEV_GROUP_NUM_CHILD++;	
		DEV_ALIASES_SCREEN_CHILD = 		DEV_GROUP_NUM_CHILD++;		
		
		// The Filters group and its children		
		if( mgr.langFilteringEnabled() || mgr.genreFilteringEnabled() )
			{
			// Example with only genre filtering: GENRE_FILTER_CHILD is 0, GENRE_SETTINGS_CHILD is
			// 1 and both language children stay -1.
			FILTERS_GROUP = 			NR_OF_GROUPS++;	
			if( mgr.langFilteringEnabled() )
				{
				LANG_FILTER_CHILD = 		FILTERS_GROUP_NUM_CHILD++;									// 0
				LANG_SETTINGS_CHILD =		FILTERS_GROUP_NUM_CHILD++;									// 1				
				}
			if( mgr.genreFilteringEnabled() )
				{
				GENRE_FILTER_CHILD =		FILTERS_GROUP_NUM_CHILD++;			
				GENRE_SETTINGS_CHILD = 		FILTERS_GROUP_NUM_CHILD++;
				}
			}		
		
		// The Extra settings group and its children
		if( (mgr.internetMediaListEnabled() && mgr.extraInternetMediaListEnabled()) || (mgr.feedEnabled() && mgr.extraFeedEnabled()) )
			{
			// Each extra item needs its base feature and its extra flag both enabled; the group
			// exists if at least one pair is.
			EXTRA_GROUP = 				NR_OF_GROUPS++;	
			if( (mgr.internetMediaListEnabled() && mgr.extraInternetMediaListEnabled()) )
				{
				EXTRA_INT_LIST_CHILD = 			EXTRA_GROUP_NUM_CHILD++;									// 0
				EXTRA_INT_LIST_URL_CHILD = 		EXTRA_GROUP_NUM_CHILD++;									// 1
				}
			if( (mgr.feedEnabled() && mgr.extraFeedEnabled()) )
				{
				EXTRA_FEED_CHILD = 				EXTRA_GROUP_NUM_CHILD++;
				EXTRA_FEED_URL_CHILD =			EXTRA_GROUP_NUM_CHILD++;
				}
			}
	
		// The IP Config group and children
		if( mgr.ipconfigEnabled() )
			{
			// Twelve fixed children, 0 to 11, in the order getChild and getChildView handle them.
			IPCONFIG_GROUP = 		NR_OF_GROUPS++;
			DEV_NAME_CHILD = 		IPCONFIG_GROUP_NUM_CHILD++;			// 0
			SSID_CHILD = 			IPCONFIG_GROUP_NUM_CHILD++;			// 1
			IP_ADDR_CHILD = 		IPCONFIG_GROUP_NUM_CHILD++;			// 2
			NETMASK_CHILD	= 		IPCONFIG_GROUP_NUM_CHILD++;			// 3
			MAC_ADDR_CHILD = 		IPCONFIG_GROUP_NUM_CHILD++;			// 4
			PUB_IP_ADDR_CHILD = 	IPCONFIG_GROUP_NUM_CHILD++;			// 5
			NETWORK_TYPE_CHILD	= 	IPCONFIG_GROUP_NUM_CHILD++;			// 6
			INT_CON_CHILD = 		IPCONFIG_GROUP_NUM_CHILD++;			// 7
			DNS_CHILD = 			IPCONFIG_GROUP_NUM_CHILD++;			// 8
			DNS_PRIMARY_CHILD = 	IPCONFIG_GROUP_NUM_CHILD++;			// 9
			DNS_SECONDARY_CHILD	= 	IPCONFIG_GROUP_NUM_CHILD++;			// 10
			GATEWAY_CHILD = 		IPCONFIG_GROUP_NUM_CHILD++;			// 11
			}	
	
		// The Diag group and its children
		if( mgr.diagEnabled() )
			{
			// Diagnostics adds two caret rows: settings at 0 and messages at 1.
			DIAG_GROUP = 					NR_OF_GROUPS++;
			DIAG_SETTINGS_CHILD = 			DIAG_GROUP_NUM_CHILD++;	
			DIAG_MSG_CHILD = 				DIAG_GROUP_NUM_CHILD++;	
			}

		// The Feedback group and its children
		if( mgr.feedbackEnabled() )
			{
			// Feedback, when enabled, is the last group, with one child at 0; with every optional
			// group on, NR_OF_GROUPS ends at 9.
			FEEDBACK_GROUP = 					NR_OF_GROUPS++;
			SEND_FEEDBACK_CHILD =				FEEDBACK_GROUP_NUM_CHILD++;	
			}

		// (Ungrouped items should be in the group with a single child that follows the last active expandable list group)
		}
	
	
// Other (unused) methods defined in the superclass
	
//**************************************
	public long getChildId( int groupPosition, int childPosition )
//**************************************
	    {
	    // Every child reports id 0, and hasStableIds below returns false.
	    return 0;
	    }
//*****************************
	public Object getGroup( int groupPosition )					// Get data item from list of 'getGroupCount()' group objects
//*****************************
		{
		// Returns null for every group; header views are built directly in getGroupView, not from
		// group data objects.
		return null;
		}
	
//*****************************
	public long getGroupId( int groupPosition )
//*****************************
		{
		// Every group reports id 0, like the children.
		return 0;
		}
	
//**************************************
	public boolean hasStableIds()			// Whether the list ids are consistent across changes in data (so states etc can be kept)
//**************************************
		{
		// Returns false: this adapter does not promise that ids stay the same across data changes.
		return false;
		}	
	}
