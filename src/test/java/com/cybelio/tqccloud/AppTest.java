/*
 * Base class for Robolectric tests that drive the app against an ApiServer started once per class.
 * startServer publishes the server's base address as tqc.server, so Url points every call at it.
 * grantPermissions resets static app state before each test. The helpers let a test start an
 * activity, type and click, then poll the main looper until a toast, a started activity or any
 * other condition appears.
 */
package com.cybelio.tqccloud;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.cybelio.tqccloud.base.GameCenterApplication;
import com.cybelio.tqccloud.ui.fragment.FragmentFactory;
import com.cybelio.tqccloud.utils.CacheValue;
import com.cybelio.tqccloud.utils.CommonUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import server.ApiServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app in Robolectric against the stand-in API server, started once per test class. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String PHONE = "13800000001";
    protected static final String PASSWORD = "Tqc12345";
    protected static final String PHONE_NO_DEVICE = "13800000002";
    protected static ApiServer server;

    @BeforeClass
    public static void startServer() {
        // The server starts before tqc.server is set, because the property holds its base address.
        server = ApiServer.start(0);
        System.setProperty("tqc.server", server.base());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void grantPermissions() {
        // Granted before each test so permission checks pass without dialogs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A static flag that would otherwise carry over from the previous test.
        CacheValue.needToRefresh = false;
        // CommonUtils keeps the first Application in a static field; each test has a new one.
        ReflectionHelpers.setStaticField(CommonUtils.class, "context", RuntimeEnvironment.getApplication());
        // Pages are cached across activities, as LoginActivity knows; each test starts without them.
        FragmentFactory.fragmentCache.clear();
        // FileProvider keeps the first test's storage folders; each test has new ones.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** Runs the main looper until the condition holds (the server answers on OkHttp's threads). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten-second limit; the condition is checked after each idle, about every 20 ms, and the
        // assertion fails the test once the limit passes.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    protected static void waitForToast(final String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Returns the first started Intent whose component is target, and fails after the waitFor
     * limit.
     */
    protected static Intent waitForStarted(final Activity activity, final Class<?> target) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(() -> {
            // getNextStartedActivity removes each intent it returns, so starts of other activities
            // are consumed and lost while waiting.
            Intent i = shadowOf(activity).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(target.getName())) {
                started[0] = i;
            }
            return started[0] != null;
        });
        return started[0];
    }

    /**
     * setText runs any attached TextWatchers at once.
     */
    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Fails if the view has no click listener; the idle then runs any work the click posted.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in through the app's own login call, as LoginActivity does, and keeps the token. */
    protected static void logIn(String phone, String password) throws Exception {
        java.util.Map<String, String> head = new java.util.HashMap<>();
        head.put("address", CommonUtils.getImei());
        java.util.Map<String, String> body = new java.util.HashMap<>();
        body.put("userPhone", phone);
        body.put("userPwd", password);
        final boolean[] done = new boolean[1];
        com.cybelio.tqccloud.utils.NetWorkUtil.login(head, body, new com.cybelio.tqccloud.utils.NetWorkUtil.ResultCallBack() {
            @Override
            public void success(int type, Object result) {
                done[0] = true;
            }

            @Override
            public void failed(int type, String msg) {
                // A failed login throws from the callback instead of setting done.
                throw new AssertionError(msg);
            }
        });
        waitFor(() -> done[0]);
        // Saves the phone under account/telephone in shared preferences and in CacheValue.phone.
        CommonUtils.setValueToSP(GameCenterApplication.context, "account", "telephone", phone);
        CacheValue.phone = phone;
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so its views are
        // ready on return.
        ActivityController<T> controller = intent == null ? Robolectric.buildActivity(type) : Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }
}
