/*
 * Builds MainActivity through setup() and checks that the sign-in layout and its button are
 * visible on launch.
 */
package com.renlano;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherOpensOnTheSignInScreen() {
        // setup() takes the activity through create, start, resume and visible, so the views are
        // laid out as on a real launch.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutLogin).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonIngresar).getVisibility());
    }
}
