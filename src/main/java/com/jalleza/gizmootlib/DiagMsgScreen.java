/*
 * Shows the diagnostics log held in the manager's diagText buffer as scrolling text, and lets the
 * user email or clear it from the menu. onCreate builds a ScrollView that wraps one TextView.
 * onStart registers the screen as the manager's diagnostics delegate, so showDiagText can refresh
 * and scroll the view, and reports the screen as shown; onStop reports it as hidden. The email
 * path copies the buffer either into the mail body or into a cache file attached as a stream, then
 * hands the intent to an app that handles ACTION_SEND. Home closes the screen and stops the
 * manager's admin and billing work, while Back only closes the screen.
 */
package com.jalleza.gizmootlib;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/* ************************************************************************ */
public class DiagMsgScreen extends GizmootScreen implements GizmootDiagDelegate {

    /**
     * Both views are built in createScreen, which runs from onCreate, so showDiagText and the
     * clear action rely on onCreate having run before they touch them.
     */
    private ScrollView textScrollView = null;
    private TextView textView = null;

    /* ******************************************************************** */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        createScreen();
    }

    /* ******************************************************************** */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present ...
        getMenuInflater().inflate(R.menu.menu_diag_msg_screen, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /* ******************************************************************** */
    private void sendDiagEmail(boolean includeDiagFile) {

        // Builds an ACTION_SEND intent addressed to the manager's diagnostics address. With
        // includeDiagFile the log goes into an attachment and the body carries a fixed message;
        // otherwise the whole log becomes the body text. A failure to write the file, or to find
        // an app for the intent, is logged to the diagnostics log and not thrown.
        final GizmootMgr mgr = GizmootMgr.getMgr(this);

        try {
            mgr.logDiag(GizmootMgr.E_GDT_INFO, "Sending diagnostics email ...", null);

            final Intent intent = new Intent(Intent.ACTION_SEND);

            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mgr.diagEmail()});
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.diagnostics_email_subject));
            intent.setType("text/plain");

            if (includeDiagFile) {
                // Save diagnostics text file in the cache directory ...
                final File file = new File(getCacheDir(), "email.txt");

                if (file.exists() == false) {
                    file.createNewFile();
                }

                // The file is made readable by everyone, not just the owner, so that another app
                // given the plain file Uri can read it.
                file.setReadable(true, false);

                // The stream opens with append set to false, so each send replaces the old
                // email.txt contents instead of adding to them.
                final OutputStreamWriter outStreamWriter = new OutputStreamWriter(new FileOutputStream(file, false));

                outStreamWriter.write(mgr.diagText.toString());
                outStreamWriter.flush();
                outStreamWriter.close();

                // Add file as attachment to email ...
                intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.diagnostics_email_message));
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            }
            else {
                // Add diagnostic messages as text ...
                intent.putExtra(Intent.EXTRA_TEXT, mgr.diagText.toString());
            }

            // This throws ActivityNotFoundException when no installed app accepts the intent; the
            // second catch below handles that case.
            startActivity(intent);
        }
        catch (IOException e) {
            mgr.logDiag(GizmootMgr.E_GDT_ERROR, "Problem creating diagnostic email attachment file.", null);
        }
        catch (ActivityNotFoundException e) {
            mgr.logDiag(GizmootMgr.E_GDT_ERROR, "No email App installed on device.", null);
        }
    }

    /* ******************************************************************** */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final GizmootMgr mgr = GizmootMgr.getMgr(this);
        final int id = item.getItemId();

        // The screen finishes right after starting the email app, so it is not on top when the
        // user comes back.
        if (id == R.id.email) {
            sendDiagEmail(true);
            finish();
            return true;
        }
        else if (id == R.id.clear) {
            // Empties the manager's shared buffer in place, so the log is gone for every reader of
            // diagText, then shows the empty text.
            if (mgr.diagText.length() > 0) {
                mgr.diagText.delete(0, mgr.diagText.length());
                textView.setText(mgr.diagText.toString());
            }

            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    /* ******************************************************************** */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Home logs the press and shuts down the manager's work through exitApp. Back logs the
        // press and closes only this screen. Other keys get the default handling. Returning true
        // marks the key as handled.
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

        // Closes the screen first, then stops the manager's admin work and releases in-app
        // billing.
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

        // The delegate is set on each start, so the manager's showDiagText calls go to this
        // started screen.
        mgr.diagDelegate = this;
        mgr.activityNotification(this, GizmootMgr.DIAG_MSG_SCREEN_ID, true);
    }

    /* ******************************************************************** */
    @Override
    protected void onStop() {

        final GizmootMgr mgr = GizmootMgr.getMgr(this);

        mgr.activityNotification(this, GizmootMgr.DIAG_MSG_SCREEN_ID, false);

        super.onStop();
    }

    /* ******************************************************************** */
    private void createScreen() {

        textScrollView = new ScrollView(this);
        textView = new TextView(this);
        final GizmootMgr mgr = GizmootMgr.getMgr(this);

        textView.setText(mgr.diagText);
        textView.setIncludeFontPadding(false);
        textScrollView.addView(textView);
        setContentView(textScrollView);
    }

    /* ******************************************************************** */
    @Override
    public void showDiagText() {

        final GizmootMgr mgr = GizmootMgr.getMgr(this);

        textView.setText(mgr.diagText);
        // Scrolls to the bottom after each refresh so the end of the log stays in view.
        textScrollView.fullScroll(ScrollView.FOCUS_DOWN);
    }
}
/* END PUBLIC CLASS */
