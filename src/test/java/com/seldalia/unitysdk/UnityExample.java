/*
 * Reads call lines from the file named by the calls property, example/calls.txt by default, and
 * feeds each one to call on a single MainActivity under Robolectric, then pauses and destroys it.
 * call invokes every public method whose name and argument count match, passing the string
 * arguments.
 */
package com.seldalia.unitysdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/** The start, not a test: calls MainActivity by the lines of -Dcalls (example/calls.txt). */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            call(controller.get(), line);
        }
        controller.pause().destroy();
    }

    /** "name|arg|…": calls that method, prints a getter's value, lets the main looper run. */
    static void call(MainActivity activity, String line) throws Exception {
        // The -1 limit keeps trailing empty fields, so "hideBannerAd|On|p|" passes an empty id as
        // its fourth argument.
        String[] parts = line.split("\\|", -1);
        Object[] args = Arrays.copyOfRange(parts, 1, parts.length);
        for (Method method : MainActivity.class.getMethods()) {
            if (method.getName().equals(parts[0]) && method.getParameterCount() == args.length) {
                Object value = method.invoke(activity, args);
                // Only String-returning methods print, as in "getRwAd -> 2".
                if (method.getReturnType() == String.class) {
                    System.out.println(line + " -> " + value);
                }
            }
        }
        // Runs the work the call posted to the UI thread, so its replies are printed before the
        // next line is read.
        ShadowLooper.idleMainLooper();
    }
}
