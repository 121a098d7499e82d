/*
 * Robolectric test that resolves the launcher activity from the package manager and starts it. It
 * checks that the activity it hands on to is onboarding with the expected landing title.
 */
package com.elnebex.android.client;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import com.elnebex.android.client.onboarding.OnboardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.elnebex.android.client.TestApp.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * The manifest's launcher activity, on a new install, leads to the landing screen.
     */
    @Test
    public void newInstallStartsOnTheLandingScreen() throws Exception {
        service();
        // The query is limited to the app's own package, and the first match is taken as the main
        // activity.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ElneBexApp.getAppContext().getPackageName());
        List<ResolveInfo> found = ElneBexApp.getAppContext().getPackageManager().queryIntentActivities(launcher, 0);
        // Loaded by name, so the test follows the manifest rather than a fixed class.
        Class<? extends Activity> main = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);

        // setup() drives the activity through create, start and resume before it is handed on.
        Activity onboarding = next(Robolectric.buildActivity(main, launcher).setup().get());
        assertEquals(OnboardingActivity.class, onboarding.getClass());
        // Compared as shown text, so it depends on the default string resource.
        assertEquals("Welcome to Elnebex", ((TextView) onboarding.findViewById(R.id.landing_title)).getText().toString());
    }
}
