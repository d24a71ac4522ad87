/*
 * Launches the login launcher activity under Robolectric, with AppTestBase's stub server running,
 * and prints an indented outline of its visible views. print walks the window's view tree depth
 * first and writes only the views that have an app resource id or show text.
 */
package com.syrevan.FMFitnessMove;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): launches VirtualGymMainLoginActivity in Robolectric, against the stub server, and prints
 * its screen. Not a test (surefire runs it only when named: -Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends AppTestBase {

    @Test
    public void start() {
        Activity launcher = Robolectric.buildActivity(VirtualGymMainLoginActivity.class).setup().get();
        StringBuilder screen = new StringBuilder("\n=== " + launcher.getClass().getSimpleName() + " (stub server at "
                + server.baseUrl() + ") ===\n");
        print(launcher.getWindow().getDecorView(), screen, "");
        System.out.println(screen);
    }

    private static void print(View v, StringBuilder out, String indent) {
        if (!v.isShown()) return;
        // Only ids whose top byte is 0x7f, the app's own resource package, get a name; framework
        // ids, generated ids and no id (-1) give null, so getResourceEntryName is never asked for
        // them.
        String id = v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? v.getResources().getResourceEntryName(v.getId()) : null;
        if (id != null || v instanceof TextView) {
            out.append(indent).append(v.getClass().getSimpleName());
            if (id != null) out.append(" #").append(id);
            if (v instanceof TextView) out.append(" \"").append(((TextView) v).getText()).append('"');
            out.append('\n');
            // The indent grows only under a written view, so unnamed containers add no depth.
            indent += "  ";
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), out, indent);
        }
    }
}
