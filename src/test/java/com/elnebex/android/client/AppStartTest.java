package com.elnebex.android.client;

import android.content.Intent;
import android.widget.TextView;

import com.elnebex.android.client.main.MainActivity;
import com.elnebex.android.client.onboarding.OnboardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void newInstallStartsOnTheLandingScreen() {
        assertTrue(ElneBexApp.getAppContext() != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());

        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        TextView title = (TextView) onboarding.findViewById(R.id.landing_title);
        assertEquals("Welcome to Elnebex", title.getText().toString());
    }
}
