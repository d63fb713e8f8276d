/*
 * Launches the app's entry activity under Robolectric the way a home screen would, then prints the
 * visible text of its first screen. start resolves the package's launch intent, loadClass turns
 * the intent's component name into an Activity class, and Robolectric creates, starts and resumes
 * that activity. print then walks the window's view tree depth-first, showing buttons in brackets
 * and any other non-empty text view as a plain line.
 */
package com.zm.czsgz.vivo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part only: starts the app the way a launcher does, under Robolectric, and prints
 * what its first screen shows. Run with: mvn test -Dtest=AppHost (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity screen = Robolectric.buildActivity(loadClass(launch), launch).setup().get();
        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        print(screen.getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> loadClass(Intent launch) {
        try {
            // A class that cannot be loaded fails the run through an unchecked
            // IllegalStateException, so no checked exception has to be declared.
            return (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View view) {
        // A view that is invisible or gone is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Button extends TextView, so it must be checked first to get the bracket form. A TextView
        // with empty text falls through to the ViewGroup check, which it never matches, so it
        // prints nothing.
        if (view instanceof Button) {
            System.out.println("[" + ((Button) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
