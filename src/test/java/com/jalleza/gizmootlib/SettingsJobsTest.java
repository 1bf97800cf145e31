/*
 * Walks the settings screens through the console's see and run. These type menu, tap, switch and
 * type steps, and see waits until the printed screen shows each expected text. Switches and the
 * slideshow interval must keep their values across screens, and Up must leave language settings. A
 * device alias must rename the local player, and diagnostics must honour their switches. Diag and
 * feedback mails must go out as ACTION_SEND intents.
 */
package com.jalleza.gizmootlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings, device aliases, device selection, diagnostics and feedback. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    @Rule
    public final App app = new App();

    @Test
    public void switchesAndTheSlideshowIntervalKeepTheirValuesAndIpConfigShowsTheNetwork() {
        app.start();
        app.see("menu Settings; tap Control", "Slideshow  [off]", "Loop  [off]");
        // While the slideshow switch is off, tapping the interval row opens no ValueScreen, so the
        // screen stays SettingsScreen.
        String slideshowOff = app.run("tap Slideshow interval");
        assertTrue(slideshowOff, slideshowOff.contains("SettingsScreen"));  // only while the slideshow is on
        app.see("switch Slideshow; switch Loop", "Slideshow  [on]", "Loop  [on]");
        app.see("tap Slideshow interval", "ValueScreen", "slideshow interval (seconds)");
        app.see("type 9; tap OK", "SettingsScreen", "Slideshow interval  9");
        app.see("tap IP Configuration", "SSID  HomeNet", "IP address  127.0.0.1", "Netmask  255.0.0.0");
        // Returning to Settings may show Control closed, marked "[+]". In that case it is reopened
        // before its rows are checked.
        String again = app.see("menu Browse; menu Settings", "Control");
        if (again.contains("[+] Control")) {  // one group open at a time
            app.run("tap Control");
        }
        app.see("", "Loop  [on]", "Slideshow interval  9");
        assertTrue(app.mgr().getLoopOn());
    }

    @Test
    public void upOnLanguageSettingsReturnsToTheSettings() {
        app.start();
        app.run("menu Settings");
        app.open("Filters");
        app.see("switch Language filter; tap Language settings", "LangSettingsScreen", "[Up]");
        app.see("up", "SettingsScreen", "Language filter  [on]");
    }

    @Test
    public void anAliasNamesTheDeviceAndOnlyOnePlayerIsToldOnControl() {
        app.start();
        String settings = app.see("menu Settings; tap Device", "Device aliases  [off]");
        // The printed row number of the alias entry under the switch is read here instead of
        // fixed, then tapped as "#n".
        Matcher row = Pattern.compile("#(\\d+) +Device aliases  >").matcher(settings);  // the row under the switch
        assertTrue(row.find());
        app.see("switch Device aliases; tap #" + row.group(1), "SelectDeviceScreen \"Select Device\"", "Local Media Library");
        app.see("tap Local Player", "ValueScreen", "alternative name");
        app.see("type Kitchen; tap OK", "SettingsScreen");
        assertEquals("Kitchen", app.mgr().getDeviceName(0, 0));
        app.see("menu Browse; tap Local Media Library; tap Music; tap Songs; tap River Song", "Kitchen");
        app.see("tap Kitchen", "ControlScreen \"Kitchen\"", "River Song");
        // With a single player, Select Device answers with a toast instead of a list.
        app.see("menu Select Device", "toast: Only one player available");
    }

    @Test
    public void diagnosticsFollowTheirSwitchesAndAreClearedAndSent() {
        app.start();
        app.see("menu Settings; tap Diagnostics; tap Diagnostics settings", "Info  [on]", "Browse  [on]");
        // With Info off, the info line logged below is left out of the messages screen, while the
        // error line still shows.
        app.see("switch Info", "Info  [off]");
        app.see("back; tap Diagnostics messages", "DiagMsgScreen", "Engine created");
        // Clear empties the messages; the menu printed afterwards still offers Email.
        app.see("menu Clear", "menu: Email");
        app.mgr().logDiag(GizmootMgr.E_GDT_INFO, "an info line %s", "left out");
        app.mgr().logDiag(GizmootMgr.E_GDT_ERROR, "an error line %s", "shown");
        String shown = app.see("wait 1", "an error line shown");
        assertFalse(shown, shown.contains("left out"));
        app.run("menu Email");
        // lastSent gives the last intent the screens sent. Its recipient and an attached stream
        // are checked.
        Intent mail = app.console.screens().lastSent();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("diag@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.hasExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void feedbackWritesToTheFeedbackAddress() {
        app.start();
        // Sending feedback returns to SettingsScreen; the sent intent's recipient and subject are
        // then checked.
        app.see("menu Settings; tap Feedback; tap Send feedback", "SettingsScreen");
        Intent mail = app.console.screens().lastSent();
        assertEquals("feedback@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("feedback"));
    }
}
