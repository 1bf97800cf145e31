/*
 * Stand-in for a person at the device. Starts the app as the launcher does (on the media store,
 * player and network stand-ins), then reads commands from standard input, one a line (typed or
 * piped; end of input quits), and after each prints the screen as text: the activity, its title,
 * the action bar (Up arrow, busy spinner, menu items), every list row, text, switch, slider and
 * button, and the toasts shown and intents sent since the last command. `help` lists the commands.
 *
 * Not a test: its name matches none of surefire's patterns. It needs a JVM of its own with a real
 * standard input; the start script at the repository root runs it:
 *     ./start MEDIA_DIR [CONTENT_DIR]
 * System properties: media.dir (the media folder), content.dir (optional).
 */
package com.jalleza.gizmootlib.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDrawable;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels for `shot`; the tests' own JVMs are not affected
public class Console {

    static final String HELP = String.join("\n",
            "commands (one a line; end of input quits):",
            "  screen              print the screen again",
            "  tap <text>          tap the view whose text is <text> (else contains it; also a button's",
            "                      description or image name, e.g. ic_action_play); list rows too",
            "  tap #<n>            tap row n of the list (as numbered on the screen)",
            "  menu <title>        choose an action bar / overflow menu item",
            "  up                  tap the action bar's Up arrow",
            "  back                press Back",
            "  home                press Home",
            "  type <text>         replace the text of the focused (else the first) text field",
            "  switch <text>       flip the switch in the row with that text",
            "  slider <n> <value>  drag slider n (1 = first on the screen) to <value>",
            "  wait <seconds>      let time pass (the UI timer and the admin thread both run)",
            "  shot <file.png>     save a screenshot of the top screen",
            "  away <seconds>      switch to another app for a while, then back to this one",
            "  wifi <ssid> <n>     join Wi-Fi <ssid> with address 127.0.0.<n> (the OS's broadcast)",
            "  nowifi              lose the connection (the OS's broadcast)",
            "  help                this text;  a line starting with # is a comment",
            "  quit                end (so does end of input, or Exit in the app)");

    /** Real time and main looper time that pass after each command: one tick of the UI timer, which shows the change. */
    private static final int STEP_MS = 1000;

    private PrintStream out = System.out;
    private Application app;
    private DeviceActivities screens;
    private ContentServer contentServer;
    private int toastsSeen;
    private int sentSeen;
    private int askedSeen;

    /** Runs the console in this JVM (the start script calls this). */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Console.class);
        for (Failure f : result.getFailures()) {
            System.out.println("console failed: " + f.getTrace());
        }
        System.out.flush();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws IOException {
        String media = System.getProperty("media.dir");
        if (media == null || media.isEmpty()) {
            throw new IllegalArgumentException("system property media.dir (the media folder) is not set");
        }
        String content = System.getProperty("content.dir");
        open(new File(media), content == null || content.isEmpty() ? null : new File(content));
        print();

        boolean echo = System.console() == null; // piped: show each command after the prompt
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        while (true) {
            out.print("> ");
            out.flush();
            String line = in.readLine();
            if (line == null) {
                out.println();
                break;
            }
            line = line.trim();
            if (echo) {
                out.println(line);
            }
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.equals("quit") || line.equals("exit")) {
                break;
            }
            try {
                if (command(line)) {
                    step();
                    print();
                }
            } catch (RuntimeException | Error e) {
                out.println("error: " + e);
                StackTraceElement[] trace = e.getStackTrace();
                for (int i = 0; i < Math.min(8, trace.length); i++) {
                    out.println("    at " + trace[i]);
                }
                screens.settle();
            }
        }
        out.flush();
    }

    /** Installs the device stand-ins, starts the launcher activity and joins the Wi-Fi. */
    public void open(File media, File content) throws IOException {
        app = RuntimeEnvironment.getApplication();
        DeviceMediaStore.install(app, media);
        DevicePlayer.install();
        if (content != null) {
            contentServer = ContentServer.start(content, ContentServer.PORT);
            out.println("content server: http://127.0.0.1:" + ContentServer.PORT + "/ serves " + content);
        }
        screens = new DeviceActivities();
        screens.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, launcher().getName()));
        DeviceNetwork.connectWifi(app, "HomeNet", 1);
        step();
    }

    /** Runs one command as typed and returns what it printed (for the tests). */
    public String perform(String line) throws IOException {
        java.io.ByteArrayOutputStream text = new java.io.ByteArrayOutputStream();
        PrintStream console = out;
        out = new PrintStream(text, true, StandardCharsets.UTF_8);
        try {
            if (command(line)) {
                step();
                print();
            }
        } finally {
            out = console;
        }
        return text.toString(StandardCharsets.UTF_8);
    }

    public DeviceActivities screens() {
        return screens;
    }

    /** Stops the content server, if one was started. */
    public void close() {
        if (contentServer != null) {
            contentServer.stop();
        }
    }

    private Class<? extends Activity> launcher() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("no launcher activity in the manifest");
        }
        try {
            return Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs one command; returns true when the screen should be printed after it. */
    private boolean command(String line) throws IOException {
        int space = line.indexOf(' ');
        String name = (space < 0 ? line : line.substring(0, space)).toLowerCase(Locale.ROOT);
        String arg = space < 0 ? "" : line.substring(space + 1).trim();
        switch (name) {
            case "help":
                out.println(HELP);
                return false;
            case "screen":
                screens.settle();
                print();
                return false;
            case "tap":
                tap(arg);
                return true;
            case "menu":
                menu(arg);
                return true;
            case "up":
                if (screens.top() == null || !screens.up()) {
                    out.println("(no Up arrow on this screen)");
                }
                return true;
            case "back":
                screens.back();
                return true;
            case "home":
                screens.home();
                return true;
            case "type":
                type(arg);
                return true;
            case "switch":
                flip(arg);
                return true;
            case "slider":
                slider(arg);
                return true;
            case "wait":
                double seconds;
                try {
                    seconds = Double.parseDouble(arg);
                } catch (NumberFormatException e) {
                    out.println("usage: wait <seconds>");
                    return false;
                }
                for (long i = Math.round(seconds * 2); i > 0; i--) {
                    advance(500);
                }
                screens.settle();
                print();
                return false;
            case "shot":
                shot(arg);
                return false;
            case "away":
                screens.leave();
                command("wait " + arg);
                screens.comeBack();
                return true;
            case "wifi":
                String[] w = arg.split("\\s+");
                if (w.length != 2 || !w[1].matches("\\d{1,3}")) {
                    out.println("usage: wifi <ssid> <n>");
                    return false;
                }
                DeviceNetwork.connectWifi(app, w[0], Integer.parseInt(w[1]));
                return true;
            case "nowifi":
                DeviceNetwork.disconnect(app);
                return true;
            default:
                out.println("unknown command '" + name + "' (help lists them)");
                return false;
        }
    }

    // ---------------------------------------------------------------- time

    /** Lets ms pass on the main looper's clock and in real time (for the admin thread). */
    private void advance(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        screens.settle();
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        screens.settle();
    }

    /** What follows every command: the screens settle and a moment passes. */
    private void step() {
        screens.settle();
        advance(STEP_MS);
    }

    // ---------------------------------------------------------------- the screen as text

    /** One printed line: a list row, or the views of a horizontal bar, or one view. */
    private static final class Line {
        final List<View> views = new ArrayList<>();
        final List<String> items = new ArrayList<>();
        boolean disabled;
        AdapterView<?> list;
        int position = -1; // flat position in the list
        int row;           // 1-based row number among the list's rows
        boolean onScreen = true;
        String prefix = "";
    }

    private void print() {
        Activity top = screens.top();
        for (List<Toast> toasts = shadowOf(app).getShownToasts(); toastsSeen < toasts.size(); toastsSeen++) {
            Object shadow = shadowOf(toasts.get(toastsSeen));
            out.println("toast: " + ReflectionHelpers.getField(shadow, "text"));
        }
        for (List<Intent> sent = screens.sent(); sentSeen < sent.size(); sentSeen++) {
            out.println("sent: " + DeviceActivities.describe(sent.get(sentSeen)));
        }
        for (List<String> asked = screens.permissionsAsked(); askedSeen < asked.size(); askedSeen++) {
            out.println("permission asked: " + asked.get(askedSeen) + " (no dialog here; not granted)");
        }
        if (top == null) {
            out.println("(no screens: the app has closed)");
            return;
        }
        StringBuilder head = new StringBuilder("== ").append(top.getClass().getSimpleName());
        head.append(" \"").append(top.getTitle()).append('"');
        if (DeviceActivities.upArrow(top) != null) {
            head.append("  [Up]");
        }
        Toolbar bar = DeviceActivities.actionBar(top);
        if (bar != null && busy(bar)) {
            head.append("  (busy)");
        }
        out.println(head);
        List<String> titles = new ArrayList<>();
        Menu menu = menu(top);
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                titles.add(item.getTitle() + (item.isEnabled() ? "" : " (disabled)"));
            }
        }
        if (!titles.isEmpty()) {
            out.println("menu: " + String.join(" | ", titles));
        }
        for (Line line : lines(top)) {
            StringBuilder s = new StringBuilder();
            if (line.list != null) {
                s.append(String.format(Locale.ROOT, "#%-3d", line.row));
            }
            s.append(line.prefix).append(String.join("  ", line.items));
            if (line.disabled) {
                s.append("  (disabled)");
            }
            out.println(s.toString().replace("\n", "\n    "));
        }
    }

    private static boolean busy(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof ProgressBar && !(view instanceof SeekBar)) {
            return ((ProgressBar) view).isIndeterminate();
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (busy(g.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The options menu AppCompat put in the action bar, or null. */
    private static Menu menu(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        ActionMenuView menuView = find(decor, ActionMenuView.class);
        return menuView == null ? null : menuView.peekMenu();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The content of the screen, laid out first so that lists show their current rows. */
    private List<Line> lines(Activity activity) {
        layout(activity);
        List<Line> lines = new ArrayList<>();
        int[] sliders = {0};
        collect(activity.findViewById(android.R.id.content), lines, sliders);
        return lines;
    }

    private static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        if (decor.isLayoutRequested() || decor.getWidth() == 0) {
            int w = decor.getWidth() > 0 ? decor.getWidth() : activity.getResources().getDisplayMetrics().widthPixels;
            int h = decor.getHeight() > 0 ? decor.getHeight() : activity.getResources().getDisplayMetrics().heightPixels;
            decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, w, h);
        }
    }

    private void collect(View view, List<Line> lines, int[] sliders) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AdapterView) {
            rows((AdapterView<?>) view, lines, sliders);
        } else if (view instanceof ViewGroup && !(view instanceof WebView)) {
            ViewGroup g = (ViewGroup) view;
            if (g instanceof LinearLayout && ((LinearLayout) g).getOrientation() == LinearLayout.HORIZONTAL
                    && find(g, AdapterView.class) == null) {
                Line line = new Line();
                leaves(g, line, sliders);
                if (!line.items.isEmpty()) {
                    lines.add(line);
                }
                return;
            }
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), lines, sliders);
            }
        } else {
            Line line = new Line();
            leaves(view, line, sliders);
            if (!line.items.isEmpty()) {
                lines.add(line);
            }
        }
    }

    /** Adds every visible leaf view under view (in order) to the line. */
    private void leaves(View view, Line line, int[] sliders) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ViewGroup && !(view instanceof WebView) && !(view instanceof AdapterView)) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                leaves(g.getChildAt(i), line, sliders);
            }
            return;
        }
        String item = describe(view, sliders);
        if (item != null) {
            line.views.add(view);
            line.items.add(item);
            if (view instanceof TextView && !(view instanceof Button) && !view.isEnabled()) {
                line.disabled = true;
            }
        }
    }

    /** How one leaf view is printed; null for views that show nothing. */
    private String describe(View v, int[] sliders) {
        if (v instanceof SeekBar) {
            SeekBar s = (SeekBar) v;
            return "[slider " + (++sliders[0]) + ": " + s.getProgress() + "/" + s.getMax() + "]" + off(v);
        }
        if (v instanceof ProgressBar) {
            ProgressBar p = (ProgressBar) v;
            return p.isIndeterminate() ? "(busy)" : "[progress " + p.getProgress() + "/" + p.getMax() + "]";
        }
        if (v instanceof CompoundButton) {
            CompoundButton c = (CompoundButton) v;
            String text = c.getText() == null || c.getText().length() == 0 ? "" : c.getText() + " ";
            return text + (c.isChecked() ? "[on]" : "[off]") + off(v);
        }
        if (v instanceof EditText) {
            EditText e = (EditText) v;
            String s = "[field \"" + e.getText() + "\"";
            if (e.getText().length() == 0 && e.getHint() != null) {
                s += " hint \"" + e.getHint() + "\"";
            }
            return s + (e.isFocused() ? " focused" : "") + "]" + off(v);
        }
        if (v instanceof Button) {
            return "[button " + ((Button) v).getText() + "]" + off(v);
        }
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            return text == null || text.toString().trim().isEmpty() ? null : text.toString().trim();
        }
        if (v instanceof ImageButton) {
            return "[button " + imageName((ImageView) v) + "]" + off(v);
        }
        if (v instanceof ImageView) {
            ImageView i = (ImageView) v;
            return i.getDrawable() == null ? null : "[image " + imageName(i) + "]";
        }
        if (v instanceof WebView) {
            return "[web page " + ((WebView) v).getUrl() + "]";
        }
        if (v instanceof SurfaceView) {
            return "[video " + v.getWidth() + "x" + v.getHeight() + "]";
        }
        return null;
    }

    private static String off(View v) {
        return v.isEnabled() ? "" : " (disabled)";
    }

    /** The content description, else the resource name of the image, else its size. */
    private String imageName(ImageView v) {
        if (v.getContentDescription() != null && v.getContentDescription().length() > 0) {
            return v.getContentDescription().toString();
        }
        int id = 0;
        try {
            id = ReflectionHelpers.getField(v, "mResource");
        } catch (RuntimeException e) {
            // no such field: fall through
        }
        Drawable d = v.getDrawable();
        if (id == 0 && d != null) {
            try {
                ShadowDrawable shadow = shadowOf(d);
                id = shadow.getCreatedFromResId();
            } catch (RuntimeException | LinkageError e) {
                // not a shadowed drawable
            }
        }
        if (id != 0) {
            try {
                return app.getResources().getResourceEntryName(id);
            } catch (RuntimeException e) {
                // unknown id
            }
        }
        if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
            Bitmap b = ((BitmapDrawable) d).getBitmap();
            return "bitmap " + b.getWidth() + "x" + b.getHeight();
        }
        return d == null ? "?" : "drawable " + d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight();
    }

    /** Every adapter row of the list, the ones on screen from the list's own children. */
    private void rows(AdapterView<?> list, List<Line> lines, int[] sliders) {
        if (list instanceof ExpandableListView) {
            ExpandableListView elv = (ExpandableListView) list;
            ExpandableListAdapter adapter = elv.getExpandableListAdapter();
            if (adapter == null) {
                return;
            }
            int row = 0;
            for (int g = 0; g < adapter.getGroupCount(); g++) {
                boolean expanded = elv.isGroupExpanded(g);
                int flat = elv.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g));
                View view = child(elv, flat);
                Line line = line(elv, flat, ++row, view != null
                        ? view : adapter.getGroupView(g, expanded, null, elv), view != null, sliders);
                line.prefix = expanded ? "[-] " : "[+] ";
                lines.add(line);
                if (!expanded) {
                    continue;
                }
                int n = adapter.getChildrenCount(g);
                for (int c = 0; c < n; c++) {
                    flat = elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    view = child(elv, flat);
                    line = line(elv, flat, ++row, view != null
                            ? view : adapter.getChildView(g, c, c == n - 1, null, elv), view != null, sliders);
                    line.prefix = "    ";
                    lines.add(line);
                }
            }
            return;
        }
        if (!(list.getAdapter() instanceof ListAdapter)) {
            return;
        }
        // as many rows as the list itself knows of: a change the app has not yet told the list
        // about does not show on the device either
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        for (int p = 0; p < list.getCount(); p++) {
            View view = child(list, p);
            boolean onScreen = view != null;
            if (view == null && p < adapter.getCount()) {
                view = adapter.getView(p, null, list);
            }
            lines.add(line(list, p, p + 1, view, onScreen, sliders));
        }
    }

    /** The list's own child view showing flat position p, or null when p is off screen. */
    private static View child(AdapterView<?> list, int p) {
        int first = list.getFirstVisiblePosition();
        if (list.getChildCount() == 0 || p < first || p >= first + list.getChildCount()) {
            return null;
        }
        return list.getChildAt(p - first);
    }

    private Line line(AdapterView<?> list, int position, int row, View view, boolean onScreen, int[] sliders) {
        Line line = new Line();
        line.list = list;
        line.position = position;
        line.row = row;
        line.onScreen = onScreen;
        if (view != null) {
            leaves(view, line, sliders);
        }
        return line;
    }

    // ---------------------------------------------------------------- commands

    private void tap(String what) {
        Activity top = screens.top();
        if (top == null || what.isEmpty()) {
            out.println(top == null ? "(no screen)" : "usage: tap <text> | tap #<n>");
            return;
        }
        List<Line> lines = lines(top);
        if (what.startsWith("#")) {
            int n;
            try {
                n = Integer.parseInt(what.substring(1).trim());
            } catch (NumberFormatException e) {
                out.println("usage: tap #<n>");
                return;
            }
            for (Line line : lines) {
                if (line.list != null && line.row == n) {
                    View row = scrollTo(top, line);
                    View target = row.isClickable() ? row : null;
                    click(line, row, target);
                    return;
                }
            }
            out.println("(no row #" + n + ")");
            return;
        }
        Match m = match(lines, what, false);
        if (m == null) {
            out.println("(nothing shows '" + what + "')");
            return;
        }
        View row = m.line.list != null ? scrollTo(top, m.line) : null;
        View view = m.line.list != null ? leafOf(row, m.index) : m.view;
        if (view == null) {
            out.println("(the row moved; try again)");
            return;
        }
        View stop = row != null ? row : top.findViewById(android.R.id.content);
        View target = view;
        while (target != null && !target.isClickable() && target != stop) {
            target = target.getParent() instanceof View ? (View) target.getParent() : null;
        }
        if (target != null && !target.isClickable()) {
            target = null;
        }
        click(m.line, row, target);
    }

    private void click(Line line, View row, View target) {
        if (target != null) {
            if (!target.isEnabled()) {
                out.println("(disabled: nothing happens)");
                return;
            }
            // performClick calls the click listener directly, with no touch events, so any touch
            // listeners and pressed states a finger tap on Android would trigger never run here.
            target.performClick();
        } else if (line.list != null) {
            line.list.performItemClick(row, line.position, line.list.getItemIdAtPosition(line.position));
        } else {
            out.println("(not something to tap)");
        }
        screens.settle();
    }

    private static final class Match {
        Line line;
        View view;
        int index;
    }

    /** The first line with a view labelled exactly what (case, then no case), else containing it. */
    private Match match(List<Line> lines, String what, boolean needSwitch) {
        String lower = what.toLowerCase(Locale.ROOT);
        for (int pass = 0; pass < 3; pass++) {
            for (Line line : lines) {
                if (needSwitch && !hasSwitch(line)) {
                    continue;
                }
                for (int i = 0; i < line.views.size(); i++) {
                    String label = label(line.views.get(i));
                    if (label == null) {
                        continue;
                    }
                    boolean hit = pass == 0 ? label.equals(what)
                            : pass == 1 ? label.equalsIgnoreCase(what)
                            : label.toLowerCase(Locale.ROOT).contains(lower);
                    if (hit) {
                        Match m = new Match();
                        m.line = line;
                        m.view = line.views.get(i);
                        m.index = i;
                        return m;
                    }
                }
            }
        }
        return null;
    }

    private static boolean hasSwitch(Line line) {
        for (View v : line.views) {
            if (v instanceof CompoundButton) {
                return true;
            }
        }
        return false;
    }

    /** What a tap or switch command can name a view by. */
    private String label(View v) {
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            return t == null ? null : t.toString().trim();
        }
        if (v instanceof ImageView) {
            return imageName((ImageView) v);
        }
        return null;
    }

    /** Scrolls the list so that the line's row is on screen; returns the row's view there. */
    private View scrollTo(Activity top, Line line) {
        View row = child(line.list, line.position);
        if (row == null) {
            if (line.list instanceof android.widget.AbsListView) {
                ((android.widget.AbsListView) line.list).setSelection(line.position);
            } else {
                line.list.setSelection(line.position);
            }
            line.list.requestLayout();
            layout(top);
            row = child(line.list, line.position);
        }
        if (row == null) {
            throw new IllegalStateException("row #" + line.row + " cannot be scrolled onto the screen");
        }
        return row;
    }

    private View leafOf(View row, int index) {
        Line again = new Line();
        leaves(row, again, new int[] {0});
        return index < again.views.size() ? again.views.get(index) : null;
    }

    private void menu(String title) {
        Activity top = screens.top();
        Menu menu = top == null ? null : menu(top);
        if (menu == null) {
            out.println("(no menu on this screen)");
            return;
        }
        String lower = title.toLowerCase(Locale.ROOT);
        MenuItem found = null;
        for (int pass = 0; pass < 2 && found == null; pass++) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                String t = String.valueOf(item.getTitle());
                if (item.isVisible() && (pass == 0 ? t.equalsIgnoreCase(title) : t.toLowerCase(Locale.ROOT).contains(lower))) {
                    found = item;
                    break;
                }
            }
        }
        if (found == null) {
            out.println("(no menu item '" + title + "')");
            return;
        }
        if (!found.isEnabled()) {
            out.println("(disabled: nothing happens)");
            return;
        }
        menu.performIdentifierAction(found.getItemId(), 0);
        screens.settle();
    }

    private void type(String text) {
        Activity top = screens.top();
        if (top == null) {
            out.println("(no screen)");
            return;
        }
        View focus = top.getCurrentFocus();
        EditText field = focus instanceof EditText ? (EditText) focus : null;
        if (field == null) {
            for (Line line : lines(top)) {
                for (View v : line.views) {
                    if (v instanceof EditText && field == null) {
                        field = (EditText) v;
                    }
                }
            }
        }
        if (field == null) {
            out.println("(no text field on this screen)");
            return;
        }
        field.requestFocus();
        // setText replaces the whole text in one change, so text watchers see a single edit. On a
        // device, typing with a keyboard reports each character as its own edit.
        field.setText(text);
        field.setSelection(field.getText().length());
        screens.settle();
    }

    private void flip(String what) {
        Activity top = screens.top();
        if (top == null || what.isEmpty()) {
            out.println(top == null ? "(no screen)" : "usage: switch <text>");
            return;
        }
        Match m = match(lines(top), what, true);
        if (m == null) {
            out.println("(no switch in a row showing '" + what + "')");
            return;
        }
        Line line = m.line;
        if (line.list != null) {
            View row = scrollTo(top, line);
            line = new Line();
            leaves(row, line, new int[] {0});
        }
        for (View v : line.views) {
            if (v instanceof CompoundButton) {
                if (!v.isEnabled()) {
                    out.println("(disabled: nothing happens)");
                    return;
                }
                v.performClick();
                screens.settle();
                return;
            }
        }
    }

    private void slider(String arg) {
        String[] parts = arg.split("\\s+");
        int n;
        int value;
        try {
            n = Integer.parseInt(parts[0]);
            value = Integer.parseInt(parts[1]);
        } catch (RuntimeException e) {
            out.println("usage: slider <n> <value>");
            return;
        }
        Activity top = screens.top();
        SeekBar bar = null;
        int seen = 0;
        for (Line line : top == null ? new ArrayList<Line>() : lines(top)) {
            for (View v : line.views) {
                if (v instanceof SeekBar && ++seen == n) {
                    bar = (SeekBar) v;
                }
            }
        }
        if (bar == null) {
            out.println("(no slider " + n + " on this screen)");
            return;
        }
        if (!bar.isEnabled()) {
            out.println("(disabled: nothing happens)");
            return;
        }
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // a drag: start, the progress from the user, stop
        if (listener != null) {
            listener.onStartTrackingTouch(bar);
        }
        // A finger drag on Android reports many progress values along the way. Here the listener
        // hears one jump to the final value, as clamped by setProgress to the bar's range.
        // Detaching the listener first keeps setProgress's own fromUser=false callback from
        // reaching it, so the listener gets only the fromUser=true call below.
        bar.setOnSeekBarChangeListener(null);
        bar.setProgress(value);
        bar.setOnSeekBarChangeListener(listener);
        if (listener != null) {
            listener.onProgressChanged(bar, bar.getProgress(), true);
            listener.onStopTrackingTouch(bar);
        }
        screens.settle();
    }

    private void shot(String file) throws IOException {
        Activity top = screens.top();
        if (top == null || file.isEmpty()) {
            out.println(top == null ? "(no screen)" : "usage: shot <file.png>");
            return;
        }
        layout(top);
        View decor = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File f = new File(file);
        try (OutputStream os = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        out.println("(screenshot " + f.getAbsolutePath() + ", " + decor.getWidth() + "x" + decor.getHeight() + ")");
    }
}
