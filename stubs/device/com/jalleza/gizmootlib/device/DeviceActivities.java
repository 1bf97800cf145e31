/*
 * Stand-in for the OS activity manager. Robolectric builds only the activities a test builds
 * itself: an activity the app starts with startActivity is merely recorded, and when an activity
 * finishes nothing brings back the one below. This class keeps the back stack of the app's
 * screens and does both, in the order the OS does them (the old screen pauses, the new one is
 * created, started and resumed, then the old one stops; a finishing screen pauses, the one below
 * restarts and resumes, then the finishing one stops and is destroyed).
 *
 * Intents that name no activity of the app (an email: ACTION_SEND, or a chooser around one) are
 * not started but kept: lastSent() / sent(). Permission requests show no dialog and get no
 * answer; their names are kept: permissionsAsked(). Intent flags: CLEAR_TOP and SINGLE_TOP.
 * Activity.navigateUpTo (AppCompat's Up to the parent the manifest names) finishes the screens
 * above that parent, so that it shows again.
 *
 * Use: start(Class) the first screen, then top() is the resumed screen; back(), home() (the keys)
 * and up() (the action bar arrow) act on it; settle() after the app ran (a click, a looper idle).
 *
 * Everything runs on the main (test) thread; call settle() after anything that may start or
 * finish a screen (the methods here call it themselves).
 */
package com.jalleza.gizmootlib.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityClient;
import android.app.Application;
import android.app.IActivityClientController;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class DeviceActivities {

    /** PackageManager.ACTION_REQUEST_PERMISSIONS and its extra (hidden constants). */
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String REQUEST_PERMISSIONS_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    private enum State { RESUMED, PAUSED, STOPPED }

    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        State state = State.RESUMED;

        Entry(ActivityController<? extends Activity> controller) {
            this.controller = controller;
        }

        Activity activity() {
            return controller.get();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Entry> stack = new ArrayList<>();
    private final List<Intent> sent = new ArrayList<>();
    private final List<String> permissionsAsked = new ArrayList<>();
    private final Map<View, SurfaceHolder> surfaces = new WeakHashMap<>();

    /** Takes the activity manager's navigateUpTo; its other calls go on to Robolectric's stand-in. */
    public DeviceActivities() {
        Object singleton = ReflectionHelpers.getStaticField(ActivityClient.class, "INTERFACE_SINGLETON");
        IActivityClientController robolectric = ReflectionHelpers.callInstanceMethod(singleton, "get");
        ReflectionHelpers.setField(singleton, "mKnownInstance", Proxy.newProxyInstance(
                IActivityClientController.class.getClassLoader(), new Class<?>[] {IActivityClientController.class},
                (proxy, method, args) -> method.getName().equals("navigateUpTo")
                        ? navigateUpTo((IBinder) args[0], (Intent) args[1]) : method.invoke(robolectric, args)));
    }

    /** Starts the app's activity cls, as the launcher or another screen would. */
    public Activity start(Class<? extends Activity> cls) {
        return start(new Intent(app, cls));
    }

    /** Starts the activity the intent names (or records the intent, see lastSent()). */
    public Activity start(Intent intent) {
        handle(intent);
        settle();
        return top();
    }

    /** The resumed screen on top of the back stack; null when the app has no screens. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
    }

    /** The screens from bottom to top. */
    public List<Activity> screens() {
        List<Activity> list = new ArrayList<>();
        for (Entry e : stack) {
            list.add(e.activity());
        }
        return list;
    }

    /** The last intent the app sent out of itself (email, chooser), or null. */
    public Intent lastSent() {
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    /** Every intent sent out of the app so far, oldest first. */
    public List<Intent> sent() {
        return Collections.unmodifiableList(sent);
    }

    /**
     * The permissions the app asked the user for (Activity.requestPermissions), oldest first. No
     * dialog shows and no answer comes back; grant permissions beforehand if a job needs them.
     */
    public List<String> permissionsAsked() {
        return Collections.unmodifiableList(permissionsAsked);
    }

    /** The person switches to another app: the top screen pauses and stops. */
    public void leave() {
        stop(stack.isEmpty() ? null : stack.get(stack.size() - 1));
    }

    /** The person comes back to the app: the top screen restarts and resumes. */
    public void comeBack() {
        if (!stack.isEmpty()) {
            bringBack(stack.get(stack.size() - 1));
        }
        settle();
    }

    /** The Back key (down and up) on the top screen, as the window delivers it. */
    public void back() {
        key(KeyEvent.KEYCODE_BACK);
    }

    /** The Home key (down and up) on the top screen, delivered like Back. */
    public void home() {
        key(KeyEvent.KEYCODE_HOME);
    }

    /**
     * Taps the Up arrow of the top screen's action bar. Returns false (and does nothing) when the
     * action bar shows no Up arrow.
     */
    public boolean up() {
        Activity top = top();
        View arrow = top == null ? null : upArrow(top);
        if (arrow == null) {
            return false;
        }
        arrow.performClick();
        settle();
        return true;
    }

    /** The Up arrow button of the activity's action bar if it is shown, else null. */
    public static View upArrow(Activity activity) {
        androidx.appcompat.widget.Toolbar bar = actionBar(activity);
        if (bar == null || bar.getNavigationIcon() == null || !bar.isShown()) {
            return null;
        }
        for (int i = 0; i < bar.getChildCount(); i++) {
            View child = bar.getChildAt(i);
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == bar.getNavigationIcon()
                    && child.getVisibility() == View.VISIBLE) {
                return child;
            }
        }
        return null;
    }

    /** The AppCompat action bar (a Toolbar in the decor view) of the activity, or null. */
    public static androidx.appcompat.widget.Toolbar actionBar(Activity activity) {
        return findToolbar(activity.getWindow().getDecorView());
    }

    private static androidx.appcompat.widget.Toolbar findToolbar(View view) {
        if (view instanceof androidx.appcompat.widget.Toolbar) {
            return (androidx.appcompat.widget.Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                androidx.appcompat.widget.Toolbar found = findToolbar(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void key(int keyCode) {
        Activity top = top();
        if (top == null) {
            return;
        }
        View decor = top.getWindow().getDecorView();
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        settle();
    }

    /**
     * Runs what is due on the main looper, starts the screens the app asked for and takes away
     * the finished ones, until nothing changes.
     */
    public void settle() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            for (Intent intent : takeStarted()) {
                handle(intent);
                changed = true;
            }
            changed |= removeFinished();
            if (!changed) {
                createSurfaces(top() == null ? null : top().getWindow().getDecorView());
                return;
            }
        }
        throw new IllegalStateException("screens keep starting or finishing");
    }

    /** As the compositor does: a SurfaceView that shows gets its surface, and loses it when hidden. */
    private void createSurfaces(View view) {
        if (view instanceof SurfaceView && view.isShown() && !surfaces.containsKey(view)) {
            surfaces.put(view, DeviceSurface.created((SurfaceView) view));
        } else if (view instanceof SurfaceView && !view.isShown() && surfaces.containsKey(view)) {
            DeviceSurface.destroyed((SurfaceView) view, surfaces.remove(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Every intent started since the last call, oldest first (Robolectric hands out the newest first). */
    private List<Intent> takeStarted() {
        List<Intent> list = new ArrayList<>();
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            list.add(i);
        }
        Collections.reverse(list);
        return list;
    }

    private void handle(Intent intent) {
        if (REQUEST_PERMISSIONS.equals(intent.getAction())) {
            String[] names = intent.getStringArrayExtra(REQUEST_PERMISSIONS_NAMES);
            if (names != null) {
                permissionsAsked.addAll(Arrays.asList(names));
            }
            return;
        }
        Class<? extends Activity> cls = resolve(intent);
        if (cls == null) {
            Intent inner = Intent.ACTION_CHOOSER.equals(intent.getAction())
                    ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : null;
            sent.add(inner != null ? inner : intent);
            return;
        }
        int flags = intent.getFlags();
        Entry top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            int at = -1;
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).activity().getClass() == cls) {
                    at = i;
                    break;
                }
            }
            if (at >= 0) {
                pause(top);
                // the screens above the target go; the target too unless it takes a new intent
                int keep = singleTop ? at + 1 : at;
                while (stack.size() > keep) {
                    Entry e = stack.remove(stack.size() - 1);
                    stop(e);
                    e.controller.destroy();
                }
                if (singleTop) {
                    Entry target = stack.get(at);
                    target.controller.newIntent(intent);
                    bringBack(target);
                    return;
                }
                top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            }
        } else if (singleTop && top != null && top.activity().getClass() == cls && top.state == State.RESUMED) {
            top.controller.pause();
            top.controller.newIntent(intent);
            top.controller.resume();
            return;
        }
        pause(top);
        Entry entry = new Entry(Robolectric.buildActivity(cls, intent).setup());
        stack.add(entry);
        if (top != null) {
            stop(top);
        }
    }

    /** The screens above the caller's nearest parent of the intent's class finish; false when none is below it. */
    private boolean navigateUpTo(IBinder token, Intent upIntent) {
        Class<? extends Activity> parent = resolve(upIntent);
        int caller = stack.size() - 1;
        while (caller >= 0 && ReflectionHelpers.getField(stack.get(caller).activity(), "mToken") != token) {
            caller--;
        }
        for (int i = caller - 1; i >= 0; i--) {
            if (stack.get(i).activity().getClass() == parent) {
                for (int above = i + 1; above < stack.size(); above++) {
                    stack.get(above).activity().finish();
                }
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> resolve(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null || info.activityInfo == null
                    || !app.getPackageName().equals(info.activityInfo.packageName)) {
                return null;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        if (!app.getPackageName().equals(component.getPackageName())) {
            return null;
        }
        try {
            Class<?> cls = Class.forName(component.getClassName(), true, app.getClassLoader());
            return Activity.class.isAssignableFrom(cls) ? (Class<? extends Activity>) cls : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private boolean removeFinished() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            if (!e.activity().isFinishing()) {
                continue;
            }
            boolean wasTop = i == stack.size() - 1;
            pause(e);
            stack.remove(i);
            if (wasTop && !stack.isEmpty()) {
                bringBack(stack.get(stack.size() - 1));
            }
            stop(e);
            e.controller.destroy();
            return true;
        }
        return false;
    }

    private static void pause(Entry e) {
        if (e != null && e.state == State.RESUMED) {
            e.controller.pause();
            e.state = State.PAUSED;
        }
    }

    private static void stop(Entry e) {
        pause(e);
        if (e.state == State.PAUSED) {
            e.controller.stop();
            e.state = State.STOPPED;
        }
    }

    private static void bringBack(Entry e) {
        if (e.state == State.STOPPED) {
            e.controller.restart(); // onRestart and onStart
        }
        if (e.state != State.RESUMED) {
            e.controller.resume();
            e.controller.visible();
            e.state = State.RESUMED;
        }
    }

    /** One line for an intent sent out of the app: action, type, data and the email extras. */
    public static String describe(Intent intent) {
        StringBuilder s = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getType() != null) {
            s.append(" type=").append(intent.getType());
        }
        if (intent.getData() != null) {
            s.append(" data=").append(intent.getData());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String[] emails = extras.getStringArray(Intent.EXTRA_EMAIL);
            if (emails != null) {
                s.append(" EMAIL=").append(Arrays.toString(emails));
            }
            appendText(s, "SUBJECT", extras.getCharSequence(Intent.EXTRA_SUBJECT));
            appendText(s, "TEXT", extras.getCharSequence(Intent.EXTRA_TEXT));
            Object stream = extras.get(Intent.EXTRA_STREAM);
            if (stream instanceof Uri) {
                s.append(" STREAM=").append(stream);
            }
        }
        return s.toString();
    }

    private static void appendText(StringBuilder s, String name, CharSequence text) {
        if (text == null) {
            return;
        }
        String t = text.toString().replace("\n", "\\n");
        if (t.length() > 200) {
            t = t.substring(0, 200) + "... (" + text.length() + " chars)";
        }
        s.append(' ').append(name).append("=\"").append(t).append('"');
    }
}
