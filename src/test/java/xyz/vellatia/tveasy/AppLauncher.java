package xyz.vellatia.tveasy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Android launcher's part, run by stubs/start (not by the test command): builds MainActivity,
 * keeps the main looper running while the app talks to the stub server, and prints the visible
 * texts of the activity and of any dialog. Then it reads commands from standard input:
 * tap ID|TEXT, type ID TEXT, key NAME (e.g. DPAD_DOWN), swipe up|down|left|right, return [allow],
 * wait SECONDS, quit. ID is a view id such as send_code_button. A tap reaches the nearest clickable
 * view that holds the text; an arrow key that the app does not consume moves the focus.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private String lastToast;

    @Test public void run() throws Exception {
        if (Boolean.getBoolean("launcher.tv")) RuntimeEnvironment.setQualifiers("+television");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        settle(4);
        while (true) {
            printScreen();
            System.out.print("> ");
            System.out.flush();
            String line = input.readLine();
            if (line == null || line.trim().equals("quit")) break;
            String[] words = line.trim().split("\\s+", 3);
            try {
                perform(words);
            } catch (RuntimeException error) {
                System.out.println("? " + error.getMessage());
            }
            settle(words[0].equals("wait") && words.length > 1 ? Integer.parseInt(words[1]) : 3);
        }
        controller.pause().stop().destroy();
    }

    private void perform(String[] words) {
        switch (words[0]) {
            case "tap":
                // A touch on a view reaches its nearest clickable ancestor when it is not clickable.
                View view = find(words.length > 2 ? words[1] + " " + words[2] : words[1]);
                while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
                if (!view.isEnabled()) throw new IllegalStateException(words[1] + " is disabled");
                view.performClick();
                break;
            case "type":
                ((EditText) find(words[1])).setText(words.length > 2 ? words[2] : "");
                break;
            case "key":
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + words[1].toUpperCase());
                for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                    KeyEvent event = new KeyEvent(action, code);
                    Dialog dialog = topDialog();
                    boolean handled = dialog != null ? dialog.dispatchKeyEvent(event) : activity.dispatchKeyEvent(event);
                    if (!handled && action == KeyEvent.ACTION_DOWN) {
                        moveFocus((dialog != null ? dialog.getWindow() : activity.getWindow()).getDecorView(), code);
                    }
                }
                break;
            case "swipe":
                View zone = activity.findViewById(R.id.center_touch_zone);
                float distance = 200 * activity.getResources().getDisplayMetrics().density;
                float dx = words[1].equals("left") ? -distance : words[1].equals("right") ? distance : 0;
                float dy = words[1].equals("up") ? -distance : words[1].equals("down") ? distance : 0;
                long now = SystemClock.uptimeMillis();
                zone.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 300, 0));
                zone.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 300 + dx, 300 + dy, 0));
                break;
            case "return":
                // Back from the screen the app opened; "return allow" first grants the install
                // permission there, as the system settings would.
                if (words.length > 1 && words[1].equals("allow")) {
                    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
                }
                controller.pause().stop().restart().resume();
                break;
            case "wait":
                break;
            default:
                System.out.println("? tap, type, key, swipe, return, wait or quit");
        }
    }

    /**
     * The system's part when the app did not consume an arrow key: the focus moves to the next
     * focusable view in that direction.
     */
    private static void moveFocus(View root, int code) {
        int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        View focused = root.findFocus();
        if (direction == 0 || focused == null) return;
        View next = focused.focusSearch(direction);
        if (next != null) next.requestFocus(direction);
    }

    /** A view by id name, else the first visible view showing that text, top window first. */
    private View find(String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = id == 0 ? null : roots.get(i).findViewById(id);
            if (view != null) return view;
            List<TextView> texts = new ArrayList<>();
            collect(roots.get(i), texts);
            for (TextView text : texts) if (name.contentEquals(text.getText())) return text;
        }
        throw new IllegalArgumentException("nothing shows " + name);
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        }
        return roots;
    }

    private Dialog topDialog() {
        Dialog top = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) top = dialog;
        return top;
    }

    private void printScreen() {
        System.out.println("==== screen ====");
        for (View root : roots()) {
            List<TextView> texts = new ArrayList<>();
            collect(root, texts);
            System.out.println(root == activity.getWindow().getDecorView() ? "[activity]" : "[dialog]");
            for (TextView text : texts) {
                String shown = text.getText().toString();
                if (text instanceof EditText) {
                    System.out.println("  " + name(text) + ": " + (shown.isEmpty() ? "(" + text.getHint() + ")" : shown));
                } else if (!shown.isEmpty()) {
                    System.out.println("  " + (text.isClickable() ? name(text) + (text.isEnabled() ? "" : " (disabled)") + ": " : "") + shown.replace("\n", "\n  "));
                }
            }
        }
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("[opens] " + next.getAction() + " " + next.getData());
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.toString().equals(lastToast)) System.out.println("[toast] " + toast);
        lastToast = toast == null ? null : toast.toString();
    }

    private String name(View view) {
        return view.getId() == View.NO_ID ? "" : "[" + view.getResources().getResourceEntryName(view.getId()) + "]";
    }

    private static void collect(View view, List<TextView> into) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) into.add((TextView) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), into);
        }
    }

    /** Runs the main looper for about that many seconds of real and of Android time. */
    private static void settle(int seconds) throws InterruptedException {
        for (int step = 0; step < seconds * 10; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
