/*
 * Builds the launcher login screen, checks that its login and register buttons are visible, and
 * checks that a click on login starts VirtualGymLoginActivity and finishes the launcher.
 */
package com.syrevan.FMFitnessMove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsLoginAndRegisterAndLoginOpensTheForm() {
        VirtualGymMainLoginActivity activity = Robolectric.buildActivity(VirtualGymMainLoginActivity.class).setup().get();
        Button login = activity.findViewById(R.id.buttonLogin);
        Button regist = activity.findViewById(R.id.buttonRegist);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals(View.VISIBLE, regist.getVisibility());

        login.performClick();
        // The shadow keeps the intent of the activity that would have started, which is read here
        // instead of a real launch.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VirtualGymLoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
