/*
 * Starts whichever activity the launch intent names, checks that it is SplashActivity and asserts
 * that it finishes at once, because the native signature check refuses under the test runtime. It
 * prints the server base, JniUtils.z's answer and whether the screen closed.
 */
package com.cybelio.tqccloud;

import android.app.Activity;
import android.content.Intent;

import com.cybelio.tqccloud.ui.activity.SplashActivity;
import com.cybelio.tqccloud.utils.JniUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

/** The start: the launcher opens, the signature check refuses and the splash screen closes. */
public class StartTest extends AppTest {
    @Test
    public void signatureCheckRefusesAndSplashCloses() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher class is looked up through the package manager instead of being named, so
        // the test follows the manifest.
        Activity screen = start(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        assertTrue(screen instanceof SplashActivity);
        System.out.println("API server: " + server.base() + "; signature check answered: "
                + JniUtils.z(screen) + "; screen reached: " + screen.getClass().getSimpleName()
                + (screen.isFinishing() ? " (closed)" : " (open)"));
        assertTrue(screen.isFinishing());
    }
}
