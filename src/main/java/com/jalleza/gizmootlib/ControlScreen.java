/*
 * Builds and drives a media control screen entirely in code: cover art, a video surface, a web
 * view, a position slider with elapsed and total time labels, a volume slider, a text area, a
 * scrolling button toolbar and, when ads are enabled, an ad banner, stacked in one black vertical
 * layout. In onStart the activity registers itself with the shared manager as control and ad
 * delegate and starts status polling. The manager then calls the overridden setters (position,
 * volume, operations, text, artwork, web page, video) to refresh the views. Button taps and slider
 * releases go back to the manager as operation codes. Two flags gate most setters: the manager's
 * controlShowingAd, set while an ad page is shown, and landscapeVideoOnly, set when a short video
 * area is shown in landscape. Either one hides the other controls.
 */
package com.jalleza.gizmootlib;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

/**
 * Activity which controls the display of 'Control' screen.<P>
 * 
 */
public class ControlScreen extends GizmootScreen implements SurfaceHolder.Callback, GizmootControlDelegate, GizmootAdDelegate {

    /**
     * Root vertical layout. Children appear top to bottom in the order createScreen adds them.
     */
    private LinearLayout ll = null;
    private ProgressBar activityIndicator = null;
    private SeekBar positionSlider = null;
    private TextView positionLabel = null;
    private TextView durationLabel = null;
    private SeekBar volumeSlider = null;
    private ImageView imageArea = null;
    private SurfaceView videoArea = null;
    /**
     * Surface handed to the local player. It is filled by surfaceCreated or getVideoSurface and
     * cleared in surfaceDestroyed.
     */
    private Surface videoSurface = null;
    /**
     * Bounds of the video area, read once by the first setVideoSize call. Zero means not yet read.
     */
    private int videoMaxWidth = 0;
    private int videoMaxHeight = 0;
    private ControlScreenWebView webPage = null;
    private ScrollView textAreaScrollView = null;
    private TextView textArea = null;
    private ImageButton previousButton = null;
    private ImageButton stopButton = null;
    private ImageButton playPauseButton = null;
    /**
     * Last play state passed to setOps. handleClick uses it to decide whether the play/pause
     * button sends pause or play.
     */
    private Boolean isPlaying = false;
    private ImageButton nextButton = null;
    private ImageButton favButton = null;
    private ImageButton muteButton = null;
    private LinearLayout toolbar = null;
    private ImageView adBannerImageArea = null;
    /**
     * Title of the selected system, or null when none is selected. Null makes updateScreen show
     * the blank idle layout.
     */
    private String systemName = null;
    private boolean systemIsLocal = false;
    /**
     * URL of the artwork currently shown. setArtwork skips reloading when it receives the same URL
     * again.
     */
    private String artworkURL = null;
    /**
     * URL last passed to loadUrl. showWebPage only reloads the web view when the URL differs.
     */
    private String htmlURL = null;
    /**
     * Counts status updates to skip after a slider is released. Both setPositionDuration and
     * setVolume decrement it, so the two calls share the same budget of three.
     */
    private int sliderIgnoreUpdateCount = 0;
    /**
     * True while a video fills a short landscape area. Most setters then keep their views hidden.
     */
    private boolean landscapeVideoOnly = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        GizmootMgr mgr = GizmootMgr.getMgr(this);
        mgr.logDiag(GizmootMgr.E_GDT_INFO, "ControlScreen.onCreate()", null);
            
        // The views must exist before onStart, because updateScreen and the delegate setters
        // dereference them without null checks.
        createScreen();
        
        systemIsLocal = mgr.currentlySelectedControlSystemIsLocal();  // hack ...
        
        // This spinner sits in the action bar's custom view and stays hidden until
        // setBusyState(true) is called.
        activityIndicator = new ProgressBar (this);
        activityIndicator.setVisibility(View.GONE);
        activityIndicator.setIndeterminate(true);
        try {
            getSupportActionBar().setDisplayShowCustomEnabled(true);  // exception from support library if not configured xml theme
        } catch (Exception e) {
            // nop
        }
        getSupportActionBar().setCustomView(activityIndicator);
    }

    @Override
    protected void onDestroy()
    {
        GizmootMgr mgr = GizmootMgr.getMgr(this);
        mgr.logDiag(GizmootMgr.E_GDT_INFO, "ControlScreen.onDestroy()", null);
        
        super.onDestroy();  // must be called near end
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();  // must be called early on

        GizmootMgr mgr = GizmootMgr.getMgr(this);
        mgr.logDiag(GizmootMgr.E_GDT_INFO, "ControlScreen.onStart()", null);

        // The delegates are set before polling is switched on; the overridden setters below are
        // reached through them.
        mgr.controlDelegate = this;
        mgr.adDelegate = this;
        mgr.activityNotification(this, GizmootMgr.CONTROL_SCREEN_ID, true);
        mgr.pollDeviceStatus(true);
        
        // Name of the currently selected controllable device. Index -1 is passed as given.
        // setSystemName ignores a null name and keeps the previous title.
        String name = mgr.getDeviceName(GizmootMgr.E_GVST_CONTROLLABLE, -1);
        if (mgr.deviceNameMustBeTranslated(GizmootMgr.E_GVST_CONTROLLABLE, -1))
            name = mgr.translateString(name);
        setSystemName(name, systemIsLocal);
        // setSystemName above received the flag from the earlier read. Reading again makes the
        // field follow the current selection.
        systemIsLocal = mgr.currentlySelectedControlSystemIsLocal();  // hack ...
        
        // Clearing the ad flag and both remembered URLs means the next artwork and the next web
        // page are loaded again, even if their URLs match the ones from the last visit.
        mgr.controlShowingAd = false;
        artworkURL = null;
        htmlURL = null;
        
        updateScreen();

        resumeVideoPlayback();
        
        // adBannerImageArea only exists when ads were enabled in createScreen, so every use of it
        // is guarded by adsEnabled.
        // The size is read once the banner is laid out: before its first layout it is 0 by 0.
        if (mgr.adsEnabled())
            adBannerImageArea.post(new Runnable() {
                @Override
                public void run()
                {
                    GizmootMgr.getMgr(null).setAdBannerSize(adBannerImageArea.getWidth(), adBannerImageArea.getHeight());
                }
            });
        // Keeps the display awake only while the screen is started; onStop clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
    @Override
    protected void onStop()
    {
        GizmootMgr mgr = GizmootMgr.getMgr(this);
        mgr.logDiag(GizmootMgr.E_GDT_INFO, "ControlScreen.onStop()", null);

        // Polling is stopped and the values saved before the activity notification and the video
        // cleanup, mirroring the order in onStart.
        mgr.pollDeviceStatus(false);
        mgr.setValue(GizmootMgr.E_GVT_SAVE_VALUES, null, 0, 0, 0);
        mgr.activityNotification(this, GizmootMgr.CONTROL_SCREEN_ID, false);
        
        // For a local player showing video, this releases playback through cleanup(false). onStart
        // resumes it.
        suspendVideoPlayback();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            
        super.onStop();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present ...
        getMenuInflater().inflate(R.menu.menu_control_screen, menu);
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        GizmootMgr mgr = GizmootMgr.getMgr(this);
        
        int id = item.getItemId();  // handle action bar item clicks; action bar will automatically handle clicks on the Home/Up button, 
                                    // so long as specify a parent activity in AndroidManifest.xml
        //noinspection SimplifiableIfStatement
        if (id == R.id.select_device) {
            mgr.logDiag(GizmootMgr.E_GDT_INFO, "Select Device button hit", null);
            // The selection screen opens only when the manager reports at least one controllable
            // device; otherwise an alert is shown and nothing else changes.
            if (mgr.getNumberOfDevices(GizmootMgr.E_GVST_CONTROLLABLE) > 0) {
                mgr.devSelectionType = GizmootMgr.E_GVST_CONTROLLABLE;
                startActivity(new Intent(this, SelectDeviceScreen.class));
            }
            else
                mgr.displayAlertMsg(R.string.only_one_player_available);
            return true;
        }
        else if (id == R.id.browse) {
            mgr.logDiag(GizmootMgr.E_GDT_INFO, "Browse button hit", null);
            startActivity(new Intent(this, BrowseScreen.class));
            // Finishing here means returning from the browse screen does not land on a stale
            // control screen underneath.
            finish();  // think how back button works
        	return true;
        }
        else if (id == R.id.settings) {
            mgr.logDiag(GizmootMgr.E_GDT_INFO, "Settings button hit", null);
            startActivity(new Intent(this, SettingsScreen.class));
            finish();  // think how back button works
            return true;
        }
        else if (id == R.id.exit) {
            exitApp("Exit");
            return true;
        }
        else if (id == android.R.id.home) {
            mgr.logDiag(GizmootMgr.E_GDT_INFO, "Exited web page", null);
        	mgr.controlShowingAd = false;
        	try {
        	    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        	} catch (Exception e) {
        	    // nop
        	}
        	resumeVideoPlayback();
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
        // Back finishes only this activity. Home goes through exitApp, which also stops the
        // manager.
        case KeyEvent.KEYCODE_BACK:
            GizmootMgr.getMgr(this).logDiag(GizmootMgr.E_GDT_INFO, "Back button hit", null);
            finish();
            return true;
        
        case KeyEvent.KEYCODE_HOME:
            exitApp("Home");
            return true;
        
        default:
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Used by both the Exit menu item and the Home key. The label only feeds the log line. The
     * activity is finished before the manager's admin work and billing are released.
     */
    private void exitApp(String button)
    {
        GizmootMgr mgr = GizmootMgr.getMgr(this);
        
        mgr.logDiag(GizmootMgr.E_GDT_INFO, button + " button hit", null);
        finish();
        mgr.stopAdmin(true);
        mgr.releaseInAppBilling();
    }
    
    /**
     * Applies the coarse layout state. With no system selected, it hides the playback views and
     * shows either the web page (while an ad is up) or the blank text and toolbar. With a system
     * selected, it only sets the title and leaves the views to the delegate setters.
     */
    private void updateScreen()
    {
        GizmootMgr mgr = GizmootMgr.getMgr(this);
        
        if (systemName == null) {
	        setTitle(R.string.control);
	        positionSlider.setVisibility(View.GONE);
	        positionLabel.setVisibility(View.GONE);
	        durationLabel.setVisibility(View.GONE);
	        volumeSlider.setVisibility(View.GONE);
	        imageArea.setVisibility(View.GONE);
	        videoArea.setVisibility(View.GONE);

	        if (mgr.controlShowingAd) {
	        	webPage.setVisibility(View.VISIBLE);
	        	textAreaScrollView.setVisibility(View.GONE);
	        	toolbar.setVisibility(View.GONE);
	        }
	        else {
	        	webPage.setVisibility(View.GONE);
	        	setBlankText();
	        	textAreaScrollView.setVisibility(View.VISIBLE);
	        	toolbar.setVisibility(View.VISIBLE);
	        }
        }
        else {
	        setTitle(systemName);
        }
            
        // The banner view exists only when ads were enabled in createScreen, hence this outer
        // check.
        if (mgr.adsEnabled()) {
        	// Display ad image or hide ...
        	if (mgr.getShowAdsOn()) {
        		adBannerImageArea.setVisibility(View.VISIBLE);
        		// With no banner bitmap yet, the view keeps whatever it showed before;
        		// setAdBannerImage fills it in later.
        		if (mgr.adBannerImage != null)
        			adBannerImageArea.setImageBitmap(mgr.adBannerImage);
        	}
        	else
        		adBannerImageArea.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only when this screen controls the local player and that player is playing video. It
     * restarts rendering and makes the video area visible if it was hidden.
     */
    private void resumeVideoPlayback()
    {
        GizmootMgr mgr = GizmootMgr.getMgr(this);

        // If media currently active, then check if video being played ...
        if ((systemIsLocal) && (GizmootMgr.localMediaPlayer != null) && GizmootMgr.localMediaPlayer.playingVideo()) {
            mgr.logDiag(GizmootMgr.E_GDT_INFO, "Resuming video playback ...", null);
            GizmootMgr.localMediaPlayer.resumeVideoPlayback();
            if (videoArea.getVisibility() != View.VISIBLE)
                videoArea.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Counterpart of resumeVideoPlayback, used from onStop, under the same local-player and video
     * checks.
     */
    private void suspendVideoPlayback()
    {
        GizmootMgr mgr = GizmootMgr.getMgr(this);

        // If media currently active, then check if video being played ...
        if ((systemIsLocal) && (GizmootMgr.localMediaPlayer != null) && GizmootMgr.localMediaPlayer.playingVideo()) {
            mgr.logDiag(GizmootMgr.E_GDT_INFO, "Suspending video playback ...", null);
            GizmootMgr.localMediaPlayer.cleanup(false);
        }
    }
    
    /**
     * Called because createScreen registered this activity as the video holder's callback. The
     * surface is passed on only when the local player is waiting for it. The video area is shown
     * first, then the surface and holder are given to the player.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        GizmootMgr mgr = GizmootMgr.getMgr(this);
        
        // If media currently active, then check if control screen just waiting for surface to become available ...
        if ((systemIsLocal) && (GizmootMgr.localMediaPlayer != null) && GizmootMgr.localMediaPlayer.waitingForVideoSurface()) {
            mgr.logDiag(GizmootMgr.E_GDT_INFO, "Control screen surface has been created ...", null);
        	showVideo(true);
        	videoSurface = holder.getSurface();
        	GizmootMgr.localMediaPlayer.setVideoSurface(videoSurface, holder);
        }
    }
    
    /**
     * Unlike the other video checks, this one does not test systemIsLocal: any local player
     * playing video is cleaned up, and the cached surface is dropped so getVideoSurface reads a
     * fresh one.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        GizmootMgr mgr = GizmootMgr.getMgr(this);
        
        // If media currently active, then check if media player currently playing video ...
        if ((GizmootMgr.localMediaPlayer != null) && GizmootMgr.localMediaPlayer.playingVideo()) {
            mgr.logDiag(GizmootMgr.E_GDT_INFO, "Control screen surface has been destroyed ...", null);
        	GizmootMgr.localMediaPlayer.cleanup(false);  // surface no longer available, so can't set it
        	videoSurface = null;
        }
    }
    
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    	// Nothing to do.
    }

    /**
     * Idle text: the app name followed by " v", the package version name, a newline and the
     * company name. If the package lookup throws NameNotFoundException, only the app name is
     * shown.
     */
    private void setBlankText()
    {
    	String s = getString(R.string.app_name);
    	try {
	        PackageInfo pkg = getPackageManager().getPackageInfo(getPackageName(), 0);
	        s += " v" + pkg.versionName + "\n" + GizmootMgr.getMgr(this).appCompanyName();
    	}
    	catch (PackageManager.NameNotFoundException e) {
    		// nop
    	} 
    	textArea.setText(s);
    }
    
    /**
     * Single click handler for the toolbar buttons, the cover art and the banner. It identifies
     * the source view by comparing it with the stored fields. favButton and the banner may not
     * exist, so their branches check first.
     */
    private void handleClick (View button)
    {
        GizmootMgr mgr = GizmootMgr.getMgr(this);
        
        if (button.equals(previousButton)) {
            mgr.logDiag(GizmootMgr.E_GDT_INFO, "Previous button hit", null);
            // These operation codes are the ops bits tested in setOps. The sliders send
            // GOB_SET_POSITION and GOB_SET_VOLUME with a percentage.
            mgr.controlDoOperation(GizmootMgr.GOB_PREV, 0);
        }
        else if (button.equals(stopButton)) {
            mgr.logDiag(GizmootMgr.E_GDT_INFO, "Stop button hit", null);
            mgr.controlDoOperation(GizmootMgr.GOB_STOP, 0);
        }
        else if (button.equals(playPauseButton)) {
            if (isPlaying) {
                mgr.logDiag(GizmootMgr.E_GDT_INFO, "Pause button hit", null);
                mgr.controlDoOperation(GizmootMgr.GOB_PAUSE, 0);
            }
            else {
            	mgr.logDiag(GizmootMgr.E_GDT_INFO, "Play button hit", null);
            	mgr.controlDoOperation(GizmootMgr.GOB_PLAY, 0);
            }
        }
        else if (button.equals(nextButton)) {
            mgr.logDiag(GizmootMgr.E_GDT_INFO, "Next button hit", null);
            mgr.controlDoOperation(GizmootMgr.GOB_NEXT, 0);
        }
        else if ((favButton != null) && button.equals(favButton)) {
            mgr.logDiag(GizmootMgr.E_GDT_INFO, "Add to Favorites button hit", null);
            // The value screen reads its mode from these manager fields, so they are set before it
            // is started.
            mgr.valueType = GizmootMgr.E_GVT_FAV_FOLDER;
            mgr.valueSelectionType = 0;
            mgr.valueSelectionIndex = 0;
            startActivity(new Intent(this, ValueScreen.class));
        }
        else if (button.equals(muteButton)) {
            mgr.logDiag(GizmootMgr.E_GDT_INFO, "Mute button hit", null);
            mgr.controlDoOperation(GizmootMgr.GOB_MUTE, 0);
        }
        else if (button.equals(imageArea)) {
            String html = mgr.getAdURL();
            if (html != null) {
                mgr.logDiag(GizmootMgr.E_GDT_INFO, "Cover art tapped, playing associated Ad HTML '%s' ...", html);
                showWebPage(html, true);
        	}
        }
        else if (mgr.adsEnabled() && button.equals(adBannerImageArea) && (mgr.adUrl != null)) {
            mgr.logDiag(GizmootMgr.E_GDT_INFO, "Ad banner tapped, playing full Ad HTML '%s' ...", mgr.adUrl);
            showWebPage(mgr.adUrl, true);
        }
    }
    
    /**
     * Creates a wrap-content image button wired to handleClick and appends it. The call order in
     * createScreen therefore sets the button order from left to right.
     */
    private ImageButton createToolbarButton (LinearLayout lay, int imageResId)
    {
        ImageButton button = new ImageButton(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);  // wrap content (i.e. within a scrollable area)
        button.setLayoutParams(lp);
        button.setImageResource(imageResId);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                handleClick(v);
            }
        });
        lay.addView(button);
        return button;
    }

    /**
     * Creates the web view with JavaScript, zoom, file access and a fixed user agent. On the first
     * call (from createScreen) webPage is null, so the view is simply appended. With an existing
     * view, the old one is removed and the new one is inserted at child index 5.
     */
    private void createWebPage ()
    {
        boolean addingWebViewNotFirstLLItem = false;
        
        if (webPage != null) {
            addingWebViewNotFirstLLItem = true;
            ll.removeView(webPage);
        }
        webPage = new ControlScreenWebView(this);  // recreated each time existing one removed from UI
        WebSettings webSettings = webPage.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSaveFormData(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setUserAgentString("Gizmoot/Android");
        webPage.setWebChromeClient(new WebChromeClient());
        webPage.setWebViewClient(new ControlScreenWebClient());
        // Weight 1 makes the web view share the spare height with the image and video areas, which
        // use the same weight.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        lp.setMargins(getResources().getDimensionPixelSize(R.dimen.control_x_margin), getResources().getDimensionPixelSize(R.dimen.control_y_margin), getResources().getDimensionPixelSize(R.dimen.control_x_margin), 0);
        if (addingWebViewNotFirstLLItem)
            ll.addView(webPage, 5, lp);
        else
            ll.addView(webPage, lp);
            
        webPage.setWebViewClient(new WebViewClient() {
 
            @Override
            public boolean shouldOverrideUrlLoading (WebView view, String url)
            {
                // Returning false lets the web view load the link itself instead of handing it to
                // another app.
                return false;
            }
            
            @Override 
            public void onReceivedError (WebView view, int errorCode, String description, String url)
            {
                // A null failing URL is logged as an empty string before the error sound plays.
                GizmootMgr.getMgr(null).logDiag(GizmootMgr.E_GDT_ERROR, "Problem loading web page '%s'", (url == null) ? "" : url);
                GizmootMgr.getMgr(null).playError();
            }
        });
    }

    /**
     * Builds the whole view tree once, from onCreate. Add order fixes the vertical order: image,
     * video, web page, position slider, time row, volume slider, text area, toolbar, then the
     * optional banner.
     */
    private void createScreen ()
    {
    	GizmootMgr mgr = GizmootMgr.getMgr(this);

	    // Create main layout ...
	    ll = new LinearLayout (this);
	    ll.setBackgroundColor(Color.BLACK);
	    ll.setOrientation(LinearLayout.VERTICAL);
	    
	    // Create image area ...
	    imageArea = new ImageView(this);
	    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
	    lp.setMargins(getResources().getDimensionPixelSize(R.dimen.control_x_margin), getResources().getDimensionPixelSize(R.dimen.control_y_margin), getResources().getDimensionPixelSize(R.dimen.control_x_margin), getResources().getDimensionPixelSize(R.dimen.control_y_margin));
	    ll.addView(imageArea, lp);
	    imageArea.setOnClickListener(new OnClickListener() {
	    	@Override
	    	public void onClick(View v)
	    	{
	    		handleClick(v);
	    	}
	    });
        
        // Create video surface area ...
        videoArea = new SurfaceView(this);
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        lp.setMargins(getResources().getDimensionPixelSize(R.dimen.control_x_margin), getResources().getDimensionPixelSize(R.dimen.control_y_margin), getResources().getDimensionPixelSize(R.dimen.control_x_margin), 0);  // top and side margins but not bottom
        lp.gravity = Gravity.CENTER_HORIZONTAL;  // horizontal middle
        ll.addView(videoArea, lp);
        // Registers this activity for surface events, which drive surfaceCreated and
        // surfaceDestroyed above.
        videoArea.getHolder().addCallback(this);
        
        // Create web page area ...
        createWebPage();
        
        // Create progress bar area ...
        positionSlider = new SeekBar(this);
	    positionSlider.setThumb(getResources().getDrawable(R.drawable.ic_pos_slider));
        positionSlider.setProgress(1);
        positionSlider.setMax(100);  // percentage
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.addView(positionSlider, lp);
        // Only releasing the thumb sends a command, so dragging sends nothing. The value is a 0 to
        // 100 percentage of the track.
        positionSlider.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            	// Skips the next three status updates so stale positions reported before the
            	// device acts on the seek don't snap the thumb back.
            	sliderIgnoreUpdateCount = 3;
            	GizmootMgr.getMgr(null).controlDoOperation(GizmootMgr.GOB_SET_POSITION, positionSlider.getProgress());
            }
        });
        
        // Create progress text area ...
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ll.addView(layout);
        positionLabel = new TextView(this);
        positionLabel.setTextColor(Color.WHITE);
        positionLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.control_text_size));
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(getResources().getDimensionPixelSize(R.dimen.control_x_margin), getResources().getDimensionPixelSize(R.dimen.control_y_margin), getResources().getDimensionPixelSize(R.dimen.control_x_margin), getResources().getDimensionPixelSize(R.dimen.control_y_margin));
        layout.addView(positionLabel, lp);
        // This relative layout takes the rest of the row (weight 1) with END gravity, pushing the
        // duration label to the right edge while the position label stays on the left.
        RelativeLayout durationLayout = new RelativeLayout(this);
        lp = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, 1);
        durationLayout.setLayoutParams(lp);
        durationLayout.setHorizontalGravity(Gravity.END);
        durationLayout.setVerticalGravity(Gravity.CENTER);
        layout.addView(durationLayout);
        durationLabel = new TextView(this);
        durationLabel.setTextColor(Color.WHITE);
        durationLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.control_text_size));
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.setMargins(getResources().getDimensionPixelSize(R.dimen.control_x_margin), getResources().getDimensionPixelSize(R.dimen.control_y_margin), getResources().getDimensionPixelSize(R.dimen.control_x_margin), getResources().getDimensionPixelSize(R.dimen.control_y_margin));
        durationLayout.addView(durationLabel, rlp);
        
        // Create volume slider area ...
        volumeSlider = new SeekBar(this);
	    volumeSlider.setThumb(getResources().getDrawable(R.drawable.ic_vol_slider));
        volumeSlider.setProgress(1);
        volumeSlider.setMax(100);  // percentage
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.addView(volumeSlider, lp);
        volumeSlider.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            	// Same three-update holdoff as the position slider, here for a volume change.
            	sliderIgnoreUpdateCount = 3;
            	GizmootMgr.getMgr(null).controlDoOperation(GizmootMgr.GOB_SET_VOLUME, volumeSlider.getProgress());
            }
        });
    
        // Create text area (default) ...
        textAreaScrollView = new ScrollView (this);
        // Fixed-height scroll area, so long text scrolls instead of pushing the toolbar down.
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.control_text_height));
        lp.setMargins(getResources().getDimensionPixelSize(R.dimen.control_x_margin), getResources().getDimensionPixelSize(R.dimen.control_y_margin), getResources().getDimensionPixelSize(R.dimen.control_x_margin), getResources().getDimensionPixelSize(R.dimen.control_y_margin));
        ll.addView(textAreaScrollView, lp);
        textArea = new TextView(this);
        textArea.setTextColor(Color.WHITE);
        textArea.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.control_text_size));
        textArea.setGravity(Gravity.CENTER_HORIZONTAL);  // horizontal middle
        textAreaScrollView.addView(textArea);
        
        // Create operations bar ...
        HorizontalScrollView hsv = new HorizontalScrollView(this);  // in case icons don't fit on screen
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;  // horizontal middle
        ll.addView (hsv, lp);
        toolbar = new LinearLayout (this);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        hsv.addView(toolbar);
        previousButton = createToolbarButton(toolbar, R.mipmap.ic_action_rewind);
        stopButton = createToolbarButton(toolbar, R.mipmap.ic_action_stop);
        playPauseButton = createToolbarButton(toolbar, R.mipmap.ic_action_play);
        nextButton = createToolbarButton(toolbar, R.mipmap.ic_action_fast_forward);
        // Without the favorites list, favButton stays null; handleClick and enableAddToFavorites
        // both check for that.
        if (mgr.favoritesMediaListEnabled())
            favButton = createToolbarButton(toolbar, R.mipmap.ic_action_favorite);
        muteButton = createToolbarButton(toolbar, R.mipmap.ic_action_volume_muted);
    
        if (mgr.adsEnabled()) {

            // Create ad banner image area ...
            adBannerImageArea = new ImageView(this);
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.ad_banner_height));
            lp.setMargins(getResources().getDimensionPixelSize(R.dimen.control_x_margin), getResources().getDimensionPixelSize(R.dimen.control_y_margin), getResources().getDimensionPixelSize(R.dimen.control_x_margin), 0);
            ll.addView (adBannerImageArea, lp);
            adBannerImageArea.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    handleClick(v);
                }
            });
        }
    
        setContentView(ll);
    }

    /**
     * A null title is ignored, so both the name and the local flag keep their previous values.
     */
    @Override
    public void setSystemName(String title, boolean local)
    {
        if (title != null) {
            systemName = title;
            systemIsLocal = local;
            setTitle(systemName);
        }
    }

    @Override
    public void noSystemSelected()
    {
    	// Clearing the name makes updateScreen switch to the idle layout with the default title.
    	systemName = null;
    	updateScreen();
    }

    /**
     * Negative position or duration means unknown, and that label is hidden. Both are shown as
     * hh:mm:ss. For example, 3725 seconds gives 3725/3600 = 1, (3725/60)%60 = 2 and 3725%60 = 5,
     * so "01:02:05". While the holdoff counter is above zero, the views keep their current values.
     */
    @Override
    public synchronized void setPositionDuration (int position, int duration, boolean jumpTo)
    {
       boolean controlShowingAdAtStart = GizmootMgr.getMgr(this).controlShowingAd;
       
       if (controlShowingAdAtStart) {  // check flag for sync reasons
    	   positionSlider.setVisibility(View.GONE);
    	   positionLabel.setVisibility(View.GONE);
    	   durationLabel.setVisibility(View.GONE);
       }
       else {

           if (((position >= 0) || (duration >= 0)) && !landscapeVideoOnly) {
               
               if (sliderIgnoreUpdateCount == 0) {  // as delay in handling slider changes means the current active position/duration diff to displayed slider settings until do a roundtrip
                   
                   if (position >= 0) {
                       String s = String.format("%02d:%02d:%02d", position / 3600, (position / 60) % 60, position % 60);
                       positionLabel.setText(s);
                       positionLabel.setVisibility(View.VISIBLE);
                   }
                   else
                       positionLabel.setVisibility(View.GONE);
                   
                   if (duration >= 0) {
                       String s = String.format("%02d:%02d:%02d", duration / 3600, (duration / 60) % 60, duration % 60);
                       durationLabel.setText(s);
                       durationLabel.setVisibility(View.VISIBLE);
                   }
                   else
                       durationLabel.setVisibility(View.GONE);
                   
                   // The slider needs a known position and a positive duration; the duration > 0
                   // test also avoids dividing by zero. For example, position 90 of 360 gives
                   // 9000/360 = 25 percent. jumpTo decides whether the user may drag it.
                   if ((position >= 0) && (duration > 0)) {
                       positionSlider.setProgress((position * 100) / duration);  // percentage value
                       positionSlider.setVisibility(View.VISIBLE);
                       positionSlider.setEnabled(jumpTo);
                   }
                   else
                       positionSlider.setVisibility(View.GONE);
               }
           }
           else {
               positionSlider.setVisibility(View.GONE);
               positionLabel.setVisibility(View.GONE);
               durationLabel.setVisibility(View.GONE);
           }
       }
       
       // The decrement runs even while an ad is shown, so the holdoff still expires.
       if (sliderIgnoreUpdateCount > 0)
           sliderIgnoreUpdateCount--;
    }

    /**
     * A null text falls back to the idle app name and version text. isVisible only controls
     * whether the scroll area is shown.
     */
    @Override
    public synchronized void setText(String text, boolean isVisible)
    {
        boolean controlShowingAdAtStart = GizmootMgr.getMgr(this).controlShowingAd;

        // Check flag for sync reasons ...
        if (controlShowingAdAtStart || landscapeVideoOnly)
            textAreaScrollView.setVisibility(View.GONE);
        else {
            if (text != null)
                textArea.setText(text);
            else
                setBlankText();
            textAreaScrollView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * jumpTo both allows the new percentage to be applied and keeps the slider visible; false
     * hides it. During the holdoff, the percentage is ignored but visibility still follows jumpTo.
     */
    @Override
    public synchronized void setVolume (int percentage, boolean jumpTo)
    {
        boolean controlShowingAdAtStart = GizmootMgr.getMgr(this).controlShowingAd;
        
        if (controlShowingAdAtStart || landscapeVideoOnly)
            volumeSlider.setVisibility(View.GONE);
        else {
            if (jumpTo && (sliderIgnoreUpdateCount == 0))  // as delay in handling slider changes means the current active position/duration diff to displayed slider settings until do a roundtrip
                volumeSlider.setProgress(percentage);  // in percent
            volumeSlider.setVisibility(jumpTo ? View.VISIBLE : View.GONE);
        }
        
        if (sliderIgnoreUpdateCount > 0)
            sliderIgnoreUpdateCount--;
    }
    
    /**
     * ops is a bit mask of the operation codes, and state 8 hides the toolbar. For example, with
     * both PLAY and PAUSE bits set and isPlay true, the button shows the pause icon and stays
     * enabled. Without the PLAY bit, it shows play and is disabled. The other buttons follow their
     * own bits.
     */
    @Override
    public synchronized void setOps(int ops, int state, boolean isPlay)
    {
        // Check flag for sync reasons ...
        if (GizmootMgr.getMgr(this).controlShowingAd || landscapeVideoOnly)
            toolbar.setVisibility(View.GONE);
        else {
            if (state == 8) 
                toolbar.setVisibility(View.GONE);
            else {
                isPlaying = isPlay;
                
                // The ops bits match the codes sent from handleClick. With play but no pause, the
                // button stays as play and is disabled while playing.
                if ((ops & GizmootMgr.GOB_PLAY) != 0) {
                    if ((ops & GizmootMgr.GOB_PAUSE) != 0) {
                        playPauseButton.setImageResource(isPlaying ? R.mipmap.ic_action_pause : R.mipmap.ic_action_play);
                        playPauseButton.setEnabled(true);
                    }
                    else {
                        playPauseButton.setImageResource(R.mipmap.ic_action_play);
                        playPauseButton.setEnabled(!isPlaying);
                    }
                }
                else {
                    playPauseButton.setImageResource(R.mipmap.ic_action_play);
                    playPauseButton.setEnabled(false);
                }
                stopButton.setEnabled((ops & GizmootMgr.GOB_STOP) != 0);
                previousButton.setEnabled((ops & GizmootMgr.GOB_PREV) != 0);
                nextButton.setEnabled((ops & GizmootMgr.GOB_NEXT) != 0);
                muteButton.setEnabled((ops & GizmootMgr.GOB_MUTE) != 0);
                toolbar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * While an ad is up, E_GIT_NONE only resets the image to the blank drawable and leaves its
     * visibility alone; any other type hides the art. Otherwise isVisible chooses between loading
     * the art and hiding it.
     */
    @Override
    public synchronized void setArtwork (String imageURL, int type, boolean isVisible)
    {
        if (GizmootMgr.getMgr(this).controlShowingAd) {
            if (type == GizmootMgr.E_GIT_NONE)
                imageArea.setImageResource(R.drawable.ic_blank_media);
            else
                imageArea.setVisibility(View.GONE);
        }
        else {
        	if (isVisible) {

                GizmootMgr mgr = GizmootMgr.getMgr(this);
            	// A non-null URL equal to artworkURL (the URL of the image shown) skips the load
            	// block below with this still true, so the image already shown is kept.
            	boolean setArtwork = (imageURL != null);  // same URL as before leaves the current artwork untouched
            	Bitmap bm = null;
            	
            	// A new local URL is loaded by URI and recorded even if the lookup fails, so the
            	// placeholder stays until a different URL arrives. A remote URL is fetched as a
            	// bitmap sized to the image area's current width and height, and the result is
            	// handled below.
            	if ((imageURL != null) && ((artworkURL == null) || (artworkURL.compareTo(imageURL) != 0))) {
	                if (mgr.mediaURLIsLocal(imageURL)) {
	                	setArtwork = true;
	                    String id = mgr.getMediaID(imageURL);
                        if (id != null) {
                            Uri uri = GizmootMgr.localMediaSystem.getPhotoURI(id, type);
                            if (uri != null) {
                                mgr.logDiag(GizmootMgr.E_GDT_INFO, "Setting artwork image to '%s'", uri.toString());
                                try {
                                    imageArea.setImageURI(uri);
                                }
                                catch (Exception e) {
                                    setArtwork = false;
                                    mgr.logDiag(GizmootMgr.E_GDT_ERROR, "Problem setting artwork image to '%s'", uri.toString());
                                }
                            }
                            else
                                setArtwork = false;
                        }
                        else
                            setArtwork = false;
	                    artworkURL = imageURL;
                    }
                    else {
    	            	// Forcing setArtwork false sends the remote result to the block below: a
    	            	// bitmap is shown and recorded, while a null result shows the placeholder
    	            	// and leaves artworkURL unchanged, so the same URL is tried again next
    	            	// time.
    	            	bm = mgr.getImageForURL(imageURL, imageArea.getWidth(), imageArea.getHeight());
    	            	setArtwork = false;
                    }
                }

                if (!setArtwork) {
                	if (bm == null) {
	                    // A null imageURL also ends up here and shows the placeholder for the
	                    // media type, which stands for no URL. Vodcasts share the podcast icon.
	                    if (imageURL == null) {
	                        artworkURL = null;
	                    }
	                    switch (type) {
	                    
	                    case GizmootMgr.E_GIT_PHOTO:
	                        imageArea.setImageResource(R.drawable.ic_photo_media);
	                        break;
	                        
	                    case GizmootMgr.E_GIT_MUSIC:
	                        imageArea.setImageResource(R.drawable.ic_music_media);
	                        break;
	                        
	                    case GizmootMgr.E_GIT_MOVIE:
	                        imageArea.setImageResource(R.drawable.ic_movie_media);
	                        break;
	                        
	                    case GizmootMgr.E_GIT_RADIO:
	                        imageArea.setImageResource(R.drawable.ic_radio_media);
	                        break;

	                    case GizmootMgr.E_GIT_TV:
	                        imageArea.setImageResource(R.drawable.ic_tv_media);
	                        break;
	                        
	                    case GizmootMgr.E_GIT_PODCAST:
	                        imageArea.setImageResource(R.drawable.ic_podcast_media);
	                        break;

	                    case GizmootMgr.E_GIT_VODCAST:
	                        imageArea.setImageResource(R.drawable.ic_podcast_media);
	                        break;

	                    case GizmootMgr.E_GIT_WEB_PAGE:
	                        imageArea.setImageResource(R.drawable.ic_www_media);
	                        break;

	                    default:
	                        imageArea.setImageResource(R.drawable.ic_blank_media);
	                        break;
	                    }
                	}
                	else {
	                    imageArea.setImageBitmap(bm);
	                    artworkURL = imageURL;
                	}
                }
                
                imageArea.setVisibility(View.VISIBLE);
            }
            else {
                // Hidden art with type E_GIT_NONE still shows the blank drawable; any other type
                // hides the image view.
                if (type == GizmootMgr.E_GIT_NONE) {
                    imageArea.setImageResource(R.drawable.ic_blank_media);
                    imageArea.setVisibility(View.VISIBLE);
                }
                else
                    imageArea.setVisibility(View.GONE);
            }
    
            // Showing art leaves video-only mode and hides the video and web views, which share
            // the same space.
            if (isVisible) {
            	landscapeVideoOnly = false;
            	videoArea.setVisibility(View.GONE);
            	webPage.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Hides every other view and shows the web view, loading the URL only when it differs from
     * htmlURL. htmlURL is set before loadUrl, so a page that throws is not retried with the same
     * URL. Ad pages also turn on the Up button, which onOptionsItemSelected uses to leave the ad.
     */
    private synchronized void showWebPage (String url, boolean isAdURL)
    {
        GizmootMgr mgr = GizmootMgr.getMgr(this);

        landscapeVideoOnly = false;  // short-cut landscapeVideoOnly flag for simplicity
        mgr.controlShowingAd = isAdURL;
    	
    	positionSlider.setVisibility(View.GONE);
    	positionLabel.setVisibility(View.GONE);
    	durationLabel.setVisibility(View.GONE);
    	volumeSlider.setVisibility(View.GONE);
    	imageArea.setVisibility(View.GONE);
    	videoArea.setVisibility(View.GONE);
    	textAreaScrollView.setVisibility(View.GONE);
    	toolbar.setVisibility(View.GONE);
    	webPage.setVisibility(View.VISIBLE);
    	
        if (url != null) {
            // If haven't been to this URL before, then ...
            if ((htmlURL == null) || (htmlURL.compareTo(url) != 0)) {
                mgr.logDiag(GizmootMgr.E_GDT_INFO, isAdURL ? "Playing Ad web page '%s' ..." : "Playing web page '%s' ...", url);
                htmlURL = url;
	            try {
	            	webPage.loadUrl(url);
	            }
	            catch (Exception e) {
	                mgr.logDiag(GizmootMgr.E_GDT_ERROR, isAdURL ? "Problem playing Ad web page '%s'" : "Problem playing web page '%s'", url);
	                e.printStackTrace();
	            }
            }
        }
        
        // Add 'Return' button ...
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(isAdURL);
        } catch (Exception e) {
            // nop
        }
    }
    
    @Override
    public void setWebPage (String url, boolean isVisible)
    {
        GizmootMgr mgr = GizmootMgr.getMgr(this);

        // Page updates from the manager are ignored while an ad is shown, so they cannot replace
        // the ad.
        if (!mgr.controlShowingAd) {
            if (isVisible)
                showWebPage(url, false);
            else
                webPage.setVisibility(View.GONE);
        }
    }

	@Override
	public void enableAddToFavorites(boolean isEnable)
	{
		if (favButton != null)
			favButton.setEnabled(isEnable);
	}
	
	@Override
	public void setBusyState(boolean isBusy)
	{
	    // Drives the spinner placed in the action bar by onCreate.
	    activityIndicator.setVisibility(isBusy ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Video-only mode applies when the video area is under 400 pixels tall and the display is
	 * rotated 90 or 270 degrees. For example, height 300 at ROTATION_90 hides every other view,
	 * while the same height in portrait leaves them visible and the flag false.
	 */
	private synchronized void checkForLandscapeVideoOnly()
	{
        landscapeVideoOnly = false;
	    if (videoArea.getHeight() < 400) {
	        
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            
            switch (rotation) {
            
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                landscapeVideoOnly = true;  // max screen resized
                positionSlider.setVisibility(View.GONE);
                positionLabel.setVisibility(View.GONE);
                durationLabel.setVisibility(View.GONE);
                volumeSlider.setVisibility(View.GONE);
                imageArea.setVisibility(View.GONE);
                textAreaScrollView.setVisibility(View.GONE);
                toolbar.setVisibility(View.GONE);
                webPage.setVisibility(View.GONE);
                break;
            }
	    }
	}
	
    /**
     * The flag is cleared first, and checkForLandscapeVideoOnly sets it again only when the video
     * is shown and the landscape test passes.
     */
    @Override
    public void showVideo(boolean isVisible)
    {
        landscapeVideoOnly = false;
        videoArea.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        if (isVisible) {
            imageArea.setVisibility(View.GONE);
            webPage.setVisibility(View.GONE);
            checkForLandscapeVideoOnly();
        }
    }

    @Override
    public void setVideoSize (int width, int height)
    {
        // The bounds are read only once because the code below shrinks the area. Reading them
        // again would fit later videos into the previous video's box.
        if (videoMaxWidth == 0)
            videoMaxWidth = videoArea.getWidth() ;
        if (videoMaxHeight == 0)
            videoMaxHeight = videoArea.getHeight();

        // Guard against dubious width and height values ...
        if ((width > 0) && (height > 0)) {
            
            // Fit to max height, then shrink to max width if too wide (keeping the aspect ratio) ...
            int newHeight = videoMaxHeight;
            // For example, with bounds 1000 by 600 and a 1920 by 1080 video: the width
            // 1920*600/1080 = 1066 is too wide, so the height becomes 600*1000/1066 = 562 and the
            // width 1000.
            int newWidth = width * newHeight / height;
            if (newWidth > videoMaxWidth) {
                newHeight = newHeight * videoMaxWidth / newWidth;
                newWidth = videoMaxWidth;
            }

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) videoArea.getLayoutParams();
            // Leftover height is split into equal top and bottom margins. With the numbers above,
            // (600-562)/2 = 19 pixels is added on each side. A video as tall as the area adds none,
            // which gives the area's own margins back.
            int diff = (videoMaxHeight - newHeight) / 2;
            lp.setMargins(getResources().getDimensionPixelSize(R.dimen.control_x_margin), getResources().getDimensionPixelSize(R.dimen.control_y_margin) + diff, getResources().getDimensionPixelSize(R.dimen.control_x_margin), diff);  // centre vertically
            lp.height = newHeight;
            lp.width = newWidth;
            videoArea.setLayoutParams(lp);
        }
        else
            GizmootMgr.getMgr(this).logDiag(GizmootMgr.E_GDT_WARNING, "Unknown media player video width/height, cannot set video aspect ratio ...", null);
    }
    
    @Override
    public Surface getVideoSurface()
    {
        // Falls back to the holder's current surface when none is cached. The result is cached
        // until surfaceDestroyed clears it.
        if (videoSurface == null)
            videoSurface = videoArea.getHolder().getSurface();
        return videoSurface;
    }

    @Override
	public SurfaceHolder getVideoSurfaceHolder()
	{
		return videoArea.getHolder();
	}
	
	@Override
	public void setAdBannerImage (Bitmap image)
	{
	    GizmootMgr mgr = GizmootMgr.getMgr(this);
	    
        // Null images are ignored. adsEnabled also guarantees the banner view exists, and
        // getShowAdsOn keeps a hidden banner from being filled.
        if ((image != null) && mgr.adsEnabled() && mgr.getShowAdsOn())
            adBannerImageArea.setImageBitmap(image);
	}
}
