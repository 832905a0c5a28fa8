/*
 * Drives the login screen and what depends on it. A successful login stores the token and puts the
 * phone in the saved accounts. It then opens the main screen for a user with devices, or the bind
 * screen for one without. Bad input is caught on the screen through the field errors of the text
 * input layouts, and a server error message shows as a toast. A request rejected with code 666
 * clears the stored token and starts login. The saved-accounts popup lets an entry be picked or
 * removed, and removals are written to shared preferences.
 */
package com.cybelio.tqccloud;

import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.cybelio.tqccloud.base.GameCenterApplication;
import com.cybelio.tqccloud.bean.User;
import com.cybelio.tqccloud.ui.activity.BindActivity;
import com.cybelio.tqccloud.ui.activity.ChangPWActivity;
import com.cybelio.tqccloud.ui.activity.LoginActivity;
import com.cybelio.tqccloud.ui.activity.MainActivity;
import com.cybelio.tqccloud.utils.CacheValue;
import com.cybelio.tqccloud.utils.CommonUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in: the login screen, its checks, saved accounts, show/hide password and server code 666. */
public class LoginTest extends AppTest {

    /**
     * Starts a fresh login screen, fills both fields and clicks login; the callers then wait for
     * the outcome.
     */
    private static LoginActivity logInOnScreen(String phone, String password) {
        LoginActivity login = start(LoginActivity.class, null);
        type(login, R.id.et_username, phone);
        type(login, R.id.et_password, password);
        click(login, R.id.btn_login);
        return login;
    }

    private static String error(LoginActivity login, int layoutId) {
        CharSequence error = ((TextInputLayout) login.findViewById(layoutId)).getError();
        // getError is null when the layout shows no error, so the helper returns null instead of
        // throwing.
        return error == null ? null : error.toString();
    }

    @Test
    public void logInStoresTokenAndOpensMainOrBind() throws Exception {
        LoginActivity login = logInOnScreen(PHONE, PASSWORD);
        waitForStarted(login, MainActivity.class);
        // The token is stored in shared preferences, and the saved account list holds this phone
        // at index 0.
        assertFalse(CommonUtils.getValueFromSP(login, "uqToken", "uqToken").isEmpty());
        assertEquals(PHONE, CommonUtils.getDataListFromSP(login, "accountS", "accountS").get(0).getPhone());
        assertTrue(login.isFinishing());

        login = logInOnScreen(PHONE_NO_DEVICE, "Tqc67890");
        // The same steps for an account with no device end on the bind screen instead.
        waitForStarted(login, BindActivity.class);
    }

    @Test
    public void badInputShowsFieldErrors() {
        // An empty phone and a five-digit phone both fail with the same input error.
        LoginActivity login = logInOnScreen("", PASSWORD);
        assertEquals(string(R.string.gamecenter_pw_inputerr), error(login, R.id.usernameWrapper));
        type(login, R.id.et_username, "12345");
        click(login, R.id.btn_login);
        assertEquals(string(R.string.gamecenter_pw_inputerr), error(login, R.id.usernameWrapper));

        type(login, R.id.et_username, PHONE);
        type(login, R.id.et_password, "");
        click(login, R.id.btn_login);
        // An empty password and a three-letter one give different messages, and neither finishes
        // the screen.
        assertEquals(string(R.string.gamecenter_input_pw_tip), error(login, R.id.passwordWrapper));
        type(login, R.id.et_password, "abc");
        click(login, R.id.btn_login);
        assertEquals(string(R.string.gamecenter_input_pw), error(login, R.id.passwordWrapper));
        assertFalse(login.isFinishing());
    }

    @Test
    public void wrongPasswordShowsServerMessage() throws Exception {
        LoginActivity login = logInOnScreen(PHONE, "Wrong1234");
        waitForToast("wrong password");
        assertFalse(login.isFinishing());
    }

    @Test
    public void code666ClearsTokenAndReturnsToLogin() throws Exception {
        logIn(PHONE, PASSWORD);
        assertFalse(CommonUtils.getValueFromSP(GameCenterApplication.context, "uqToken", "uqToken").isEmpty());
        // With a stale token the server answers 666 to the change-password request sent by the
        // click on register_sendCode.
        CacheValue.token = "stale";
        ChangPWActivity screen = start(ChangPWActivity.class, null);
        type(screen, R.id.et_oldPassword, PASSWORD);
        type(screen, R.id.et_newPassword, "Tqc99999");
        type(screen, R.id.et_reNewPassword, "Tqc99999");
        click(screen, R.id.register_sendCode);
        // Login is started through the application, so the wait reads the application shadow's
        // started intents, not the screen's.
        waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next != null && LoginActivity.class.getName().equals(next.getComponent().getClassName());
        });
        assertEquals("", CommonUtils.getValueFromSP(GameCenterApplication.context, "uqToken", "uqToken"));
    }

    @Test
    public void savedAccountsPopupPicksAndRemoves() {
        List<User> users = new ArrayList<>();
        for (String phone : new String[]{PHONE, PHONE_NO_DEVICE}) {
            User user = new User();
            user.setPhone(phone);
            users.add(user);
        }
        // Two accounts are saved before the screen starts, so the popup lists both.
        CommonUtils.setDataListToSP(GameCenterApplication.context, "accountS", "accountS", users);
        LoginActivity login = start(LoginActivity.class, null);
        // Clicking the phone field opens the saved-accounts popup.
        click(login, R.id.et_username);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = (ListView) popup.getContentView().findViewById(R.id.lv_account_name);
        assertEquals(2, list.getAdapter().getCount());

        // The checkbox in row 1 removes that account from the adapter and from shared preferences
        // together.
        assertTrue(list.getAdapter().getView(1, null, list).findViewById(R.id.cb_phone1).performClick());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, CommonUtils.getDataListFromSP(login, "accountS", "accountS").size());

        // Picking the remaining row fills the phone field and closes the popup.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(PHONE, ((EditText) login.findViewById(R.id.et_username)).getText().toString());
        assertFalse(popup.isShowing());
        // Removing the last one is kept too.
        assertTrue(list.getAdapter().getView(0, null, list).findViewById(R.id.cb_phone1).performClick());
        assertEquals(0, CommonUtils.getDataListFromSP(login, "accountS", "accountS").size());
    }

    @Test
    public void passwordCheckboxShowsAndHidesPassword() {
        LoginActivity login = start(LoginActivity.class, null);
        EditText password = (EditText) login.findViewById(R.id.et_password);
        // The checkbox toggles the transformation: the first click shows the password and the
        // second hides it again.
        login.findViewById(R.id.cb_password).performClick();
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        login.findViewById(R.id.cb_password).performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }
}
