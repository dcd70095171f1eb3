/*
 * Static helpers shared by the Robolectric tests. waitFor is the base of all waiting:
 * waitForStarted and the screen tests call it so the main looper keeps draining while other
 * threads make progress. texts flattens visible text in depth-first order, and clickText follows
 * the same order to find its target. close and setNativeLibraryDir change the shadowed system
 * state and the application info the app sees.
 */
package com.melrozo.xjzshou;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Helpers for the tests: waiting on real threads while the main looper runs, and reading screens. */
public class TestSupport {

    /** Runs the main looper (without moving its clock) until the condition holds, for at most 15 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        // The condition is checked before any idling, so one that holds at once returns after only
        // the closing idle.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The real sleep gives background threads time; the main looper's clock does not
                // move, so delayed messages stay pending.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle runs whatever the last worker posted, so callers see its effect; waitFor(()
        // -> true) is therefore a single idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the activity to start another one and returns that intent. */
    public static Intent waitForStarted(Activity activity) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the intent is stored on the
        // same call that finds it.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The texts of the shown views below root, in order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        // GONE and INVISIBLE both hide the whole subtree, even children that are themselves marked
        // visible.
        if (root.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
            out.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return out;
    }

    /** Clicks the shown view below root whose text is the given one. */
    public static void clickText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            root.performClick();
            return;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View child = ((ViewGroup) root).getChildAt(i);
                // Descends into the first child that shows the text, so the earliest match in
                // depth-first order is the one clicked.
                if (texts(child).contains(text)) {
                    clickText(child, text);
                    return;
                }
            }
        }
        throw new AssertionError("no view shows " + text);
    }

    /** Closes the screen as a turn of the phone does, its app's task still listed as on a phone. */
    public static void close(ActivityController<? extends Activity> screen) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = screen.get().getComponentName();
        shadowOf((ActivityManager) screen.get().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
        // The task list is set first, so code run in onPause, onStop or onDestroy finds this
        // screen as the top task.
        screen.pause().stop().destroy();
    }

    /** Fresco needs the directory of native libraries that a device always sets. */
    public static void setNativeLibraryDir() {
        // The temp directory only has to exist; nothing is loaded from it here.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = System.getProperty("java.io.tmpdir");
    }
}
