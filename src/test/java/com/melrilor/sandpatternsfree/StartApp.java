/*
 * Prints the launcher screen's views as text. A toggle is printed with its label and state, any
 * other text view is printed as a button, and view groups are walked in child order. Throws if the
 * launcher class is not an Activity.
 */
package com.melrilor.sandpatternsfree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: Robolectric, as the host, creates the Application that the manifest
 * names, then starts the activity that the manifest marks as launcher, and this prints what its
 * screen shows. Not part of the test suite (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        // The intent comes from the manifest's launcher entry. If it were null, the next line
        // would fail.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through resume, so its layout is already inside the decor
        // view.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Launcher activity: " + activity.getClass().getName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // CompoundButton is a TextView, so it must be checked first, or toggles would print as
        // buttons.
        if (view instanceof CompoundButton) {
            CompoundButton toggle = (CompoundButton) view;
            System.out.println("  toggle '" + toggle.getText() + "' (" + (toggle.isChecked() ? "on" : "off") + ")");
        } else if (view instanceof TextView) {
            // Every other TextView prints as a button, plain labels included.
            System.out.println("  button '" + ((TextView) view).getText() + "'");
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Groups are walked depth first. Views that are neither text views nor groups, such as
            // images, print nothing.
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
