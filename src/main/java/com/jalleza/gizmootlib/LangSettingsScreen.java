package com.jalleza.gizmootlib;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

public class LangSettingsScreen extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		createScreen();
		try
		{
			// The action bar can be absent, depending on the theme. The exception is swallowed so
			// the screen still opens.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		catch (Exception e) { }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_HOME:
			exitApp("Home");
			return true;
		case KeyEvent.KEYCODE_BACK:
			// Just exit this screen
			GizmootMgr.getMgr(this).logDiag(GizmootMgr.E_GDT_INFO, "Back button hit", null);
			finish();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Leaves the whole app, not just this screen: it finishes, stops admin and releases billing.
	 */
	private void exitApp(String key)
	{
		GizmootMgr mgr = GizmootMgr.getMgr(this);
		
		mgr.logDiag(GizmootMgr.E_GDT_INFO, key + " button hit", null);
		finish();
		mgr.stopAdmin(true);
		mgr.releaseInAppBilling();
	}
	
	@Override
	protected void onStart()
	{
    	super.onStart();
    	// Paired with the stop notification in onStop, which uses the same id 4 and false.
    	GizmootMgr.getMgr(this).activityNotification(this, GizmootMgr.LANG_SETTINGS_SCREEN_ID, true);
    }
    
    @Override
    protected void onStop()
    {
    	GizmootMgr mgr = GizmootMgr.getMgr(this);
    	
		// Runs before the stop notification and before super.onStop.
		mgr.setValue(GizmootMgr.E_GVT_SAVE_VALUES, null, 0, 0, 0);
    	mgr.activityNotification(this, GizmootMgr.LANG_SETTINGS_SCREEN_ID, false);
    	super.onStop();
    }
	
	// ****************
	// Private methods
	// ****************
	private void createScreen()
	{
		// The Adapter supplies views when items come into view and takes them away when
		// they move out of view.  Not used if very few items but saves bundling lots of
		// views if numerous.
		ListView languagesList = new ListView(this);
		
		languagesList.setVerticalScrollBarEnabled(true);
		languagesList.setScrollbarFadingEnabled(true);
		languagesList.setAdapter(new LangSettingsListAdapter(this));
		
		setContentView(languagesList);
	}
}
