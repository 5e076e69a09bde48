/*
 * Robolectric tests that the splash screen routes on the stored "registrationComplete" flag.
 * Without the flag the next started activity is the profile screen; with it set to true it is the
 * search screen. nextScreen builds a fresh splash each time and reports the class of the activity
 * it started.
 */
package com.lanbevio.triple;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanbevio.triple.presentation.account.MyAccountActivity;
import com.lanbevio.triple.presentation.account.SplashActivity;
import com.lanbevio.triple.presentation.search.SearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private String nextScreen() {
        // setup() runs create, start and resume, so any navigation the splash does in those
        // callbacks has happened before the shadow is read.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        // If the splash started nothing, next is null and this throws, which fails the test.
        return next.getComponent().getClassName();
    }

    @Test
    public void newUserIsSentToTheProfile() {
        assertEquals(MyAccountActivity.class.getName(), nextScreen());
    }

    @Test
    public void registeredUserIsSentToTheMainScreen() {
        // The flag must be written before nextScreen builds the splash, because the splash decides
        // when it is set up.
        Triple.preferences.edit().putBoolean("registrationComplete", true).commit();
        assertEquals(SearchActivity.class.getName(), nextScreen());
    }
}
