/*
 * Shows the genres with on/off switches fed by GenreSettingsListAdapter, and sets the
 * genre_settings title each time the screen starts. onStart reports the screen to the manager as
 * shown. onStop first issues an E_GVT_SAVE_VALUES request and then reports the screen as gone.
 * Home closes the screen and stops the manager's admin and billing work, while Back just closes
 * it.
 */
package com.jalleza.gizmootlib;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ListView;

/* ************************************************************************ */
public class GenreSettingsScreen extends GizmootScreen {

    /* ******************************************************************** */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        createScreen();

        try {
            // A null action bar makes this call throw; the empty catch lets the screen open
            // without the up arrow.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        catch (Exception e) {
        }
    }

    /* ******************************************************************** */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean value = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
                exitApp("Home");
                value = true;
                break;
            case KeyEvent.KEYCODE_BACK:
                GizmootMgr.getMgr(this).logDiag(GizmootMgr.E_GDT_INFO, "Back button hit", null);
                finish();
                value = true;
                break;
            default:
                value = super.onKeyDown(keyCode, event);
                break;
        }

        return value;
    }

    /* ******************************************************************** */
    private void exitApp(String buttonPressed) {

        final GizmootMgr mgr = GizmootMgr.getMgr(this);

        mgr.logDiag(GizmootMgr.E_GDT_INFO, buttonPressed + " button hit", null);

        finish();
        mgr.stopAdmin(true);
        mgr.releaseInAppBilling();
    }

    /* ******************************************************************** */
    @Override
    protected void onStart() {

        super.onStart();

        final GizmootMgr mgr = GizmootMgr.getMgr(this);

        mgr.activityNotification(this, GizmootMgr.GENRE_SETTINGS_SCREEN_ID, true);

        // Because the title is set in onStart, it is applied again each time the screen is
        // restarted.
        setTitle(getResources().getString(R.string.genre_settings));
    }

    /* ******************************************************************** */
    @Override
    protected void onStop() {

        final GizmootMgr mgr = GizmootMgr.getMgr(this);

        // The save request is sent on every stop, whichever route closed the screen, and before
        // the manager is told the screen is gone.
        mgr.setValue(GizmootMgr.E_GVT_SAVE_VALUES, null, 0, 0, 0);

        mgr.activityNotification(this, GizmootMgr.GENRE_SETTINGS_SCREEN_ID, false);

        super.onStop();
    }

    /* ******************************************************************** */
    private void createScreen() {

        final ListView lv = new ListView(this);

        lv.setVerticalScrollBarEnabled(true);
        lv.setScrollbarFadingEnabled(true);
        lv.setAdapter(new GenreSettingsListAdapter(this));
        setContentView(lv);
    }
}
/* END PUBLIC CLASS */
