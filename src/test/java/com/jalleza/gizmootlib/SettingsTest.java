/*
 * Builds SettingsListAdapter directly on the manager's activity and flattens it into one "Label:
 * row, row" string per group. The expected lists then show which groups and rows each
 * gizmoot.properties feature adds. Features are turned off by setting their gizmootlib. keys to NO
 * in the manager's Properties before a new adapter is made. ValueScreen is driven through the
 * console, with text written straight into its EditText, to check which values are saved.
 */
package com.jalleza.gizmootlib;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** The settings list's groups and rows for the enabled features, and ValueScreen's save rules. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public final App app = new App();

    @Before
    public void noGroupOpen() {
        // -1 means no group is open, so each run starts with every group closed, whatever an
        // earlier test left.
        SettingsListAdapter.lastExpandedGroup = -1;  // static: it outlives a test
    }

    /** Switches features of gizmoot.properties off (the adapter reads them when made). */
    private void off(String... keys) {
        // The Properties object the manager holds is changed in place, so only adapters built
        // after this call see the change.
        Properties properties = ReflectionHelpers.getField(app.mgr(), "properties");
        for (String key : keys) {
            properties.setProperty("gizmootlib." + key, "NO");
        }
    }

    /** The first view of the type, depth first. */
    private static <T extends View> T first(View v, Class<T> type) {
        // The loop stops at once if v itself matches or is not a ViewGroup. Children are searched
        // in order, and the first match in any subtree is returned.
        for (int i = 0; !type.isInstance(v) && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = first(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        // Null when neither v nor any descendant has the type.
        return type.isInstance(v) ? type.cast(v) : null;
    }

    private static String label(View v) {
        // The first TextView of a group or row view is taken as its label; a view without one
        // makes first return null, and getText then throws.
        return first(v, TextView.class).getText().toString();
    }

    /** Each group as "Label: row, row, ..." with the value getChild gives for a row (after '='). */
    private static List<String> groups(Activity activity) {
        // A new adapter per call reads the features as they are now; views are made with no
        // convertView and no parent.
        SettingsListAdapter a = new SettingsListAdapter(activity);
        List<String> groups = new ArrayList<>();
        for (int g = 0; g < a.getGroupCount(); g++) {
            StringBuilder s = new StringBuilder(label(a.getGroupView(g, false, null, null))).append(':');
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                // getChild gives a value only for rows that show one, such as the slideshow
                // interval and the IP fields; other rows add nothing after the label.
                Object value = a.getChild(g, c);
                s.append(c == 0 ? " " : ", ").append(label(a.getChildView(g, c, false, null, null)))
                        .append(value == null ? "" : "=" + value);
            }
            groups.add(s.toString());
        }
        return groups;
    }

    @Test
    public void groupsAndRowsFollowTheEnabledFeatures() {
        app.start();
        Activity activity = app.mgr().activity;
        // Device aliases appears twice: the switch, and the row under it that opens device
        // selection.
        assertEquals(List.of(
                "Control: Loop, Shuffle, Play queue, Slideshow, Slideshow interval=5, Control volume",
                "Share: Share photos, Share music, Share favorites, Share player",
                "Appearance: Show artwork, Show ads, Sound effects",
                "Device: Remember devices, Always select device, Device aliases, Device aliases",
                "Filters: Language filter, Language settings, Genre filter, Genre settings",
                "Extra: Extra Internet List, Extra internet list URL, Extra Feed, Extra feed URL",
                "IP Configuration: Name=robolectric, SSID=HomeNet, IP address=127.0.0.1, Netmask=255.0.0.0, "
                        + "MAC address=02:00:00:00:00:01, Public IP address=Unknown, Network type=Wi-Fi, "
                        + "Internet connection=None, DNS=OK, Primary DNS=127.0.0.1, Secondary DNS=Unknown, "
                        + "Gateway=127.0.0.1",
                "Diagnostics: Diagnostics settings, Diagnostics messages",
                "Feedback: Send feedback"), groups(activity));

        // (the extra internet list needs the internet list too)
        off("media_sharing", "ads", "language.filter", "internet_media_list", "ip_config", "feedback");
        // ip_config drops the whole IP Configuration group and feedback drops Feedback.
        // media_sharing leaves only Share player, ads removes Show ads and language.filter removes
        // both language rows.
        assertEquals(List.of(
                "Control: Loop, Shuffle, Play queue, Slideshow, Slideshow interval=5, Control volume",
                "Share: Share player",
                "Appearance: Show artwork, Sound effects",
                "Device: Remember devices, Always select device, Device aliases, Device aliases",
                "Filters: Genre filter, Genre settings",
                "Extra: Extra Feed, Extra feed URL",
                "Diagnostics: Diagnostics settings, Diagnostics messages"), groups(activity));
    }

    /** Opens the ValueScreen of the row, enters the text (spaces kept: the console's type trims) and taps OK. */
    private void save(String row, String text) {
        app.see("tap " + row, "ValueScreen");
        // Setting the EditText of the top screen's content view directly lets leading and trailing
        // spaces reach ValueScreen.
        first(app.console.screens().top().findViewById(android.R.id.content), EditText.class).setText(text);
        app.run("tap OK");
    }

    @Test
    public void valueScreenSavesTrimmedValidValuesOnly() {
        app.start();
        GizmootMgr mgr = app.mgr();
        app.run("menu Settings", "tap Control");  // (see would wait: group rows show "[+] " before the label)
        app.see("switch Slideshow", "Slideshow  [on]");
        // The padded text is saved trimmed as 12. The later "seven" is rejected and leaves 12 in
        // place.
        save("Slideshow interval", "  12  ");  // 28
        app.see("", "SettingsScreen", "Slideshow interval  12");
        app.waitFor(() -> mgr.diagText.toString().contains("Value '12' saved"));
        save("Slideshow interval", "seven");
        assertEquals("12", mgr.getSlideshowInterval());

        app.run("tap Control", "tap Extra");  // 73 and 75
        app.see("switch Extra Internet List", "Extra Internet List  [on]");
        // An ftp URL is not saved and leaves no extra list URL, while the https one is saved.
        save("Extra internet list URL", "ftp://127.0.0.1/list.txt");
        assertEquals(null, mgr.getExtraMediaListURL());
        save("Extra internet list URL", "https://127.0.0.1/list.txt");
        assertEquals("https://127.0.0.1/list.txt", mgr.getExtraMediaListURL());
        app.see("switch Extra Feed", "Extra Feed  [on]");
        save("Extra feed URL", "http://127.0.0.1/feed.xml");
        app.see("", "SettingsScreen", "Extra feed URL  http://127.0.0.1/feed.xml");

        app.run("tap Extra", "tap Device");  // 45: an empty alias changes nothing
        app.see("switch Device aliases", "Device aliases  [on]");
        app.see("tap #8", "SelectDeviceScreen");  // the row under the switch
        save("Local Player", "Kitchen");
        app.see("tap #8", "SelectDeviceScreen", "Kitchen");
        // A blank alias leaves the earlier Kitchen alias in place.
        save("Kitchen", "   ");
        app.see("tap #8", "SelectDeviceScreen", "Kitchen");
    }
}
