/*
 * Drives RegisterActivity. A code request puts a countdown on the send button. Registering with
 * the right code and the terms accepted logs in and opens BindActivity. A missing terms tick or a
 * wrong code is refused and no account is created. Each test uses its own phone number so that
 * accounts on the server do not collide, and SMS type "1" marks registration.
 */
package com.cybelio.tqccloud;

import android.widget.Button;
import android.widget.CheckBox;

import com.cybelio.tqccloud.ui.activity.BindActivity;
import com.cybelio.tqccloud.ui.activity.RegisterActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Register: SMS code with its countdown, terms, register, automatic login, then BindActivity. */
public class RegisterTest extends AppTest {
    /**
     * Hides the inherited PASSWORD within this class; the new accounts are registered with this
     * one.
     */
    private static final String PASSWORD = "Abc12345";

    private static RegisterActivity sendCode(String phone) throws Exception {
        final RegisterActivity screen = start(RegisterActivity.class, null);
        type(screen, R.id.et_registerPhone, phone);
        type(screen, R.id.et_registerPassword, PASSWORD);
        click(screen, R.id.register_sendCode);
        waitForToast(string(R.string.gamecenter_sendmsg_suc));
        return screen;
    }

    @Test
    public void registerWithSmsCodeLogsInAndOpensBind() throws Exception {
        final RegisterActivity screen = sendCode("13900000011");
        final Button sendButton = (Button) screen.findViewById(R.id.register_sendCode);
        final String countdown = string(R.string.gamecenter_send_verifycode_usable);
        // Fills the countdown format with each value from 59 down to 1 second; the button text
        // matches one of them while it counts, whichever second the poll lands on.
        waitFor(() -> {
            for (long s = 59; s > 0; s--) {
                if (String.format(countdown, s).equals(sendButton.getText().toString())) {
                    return true;
                }
            }
            return false;
        });
        assertFalse(sendButton.isEnabled());

        type(screen, R.id.et_registVerify, server.lastSmsCode("13900000011", "1"));
        ((CheckBox) screen.findViewById(R.id.register_checkbox_service)).performClick();
        click(screen, R.id.btn_commitregister);
        waitForStarted(screen, BindActivity.class);
        // After registering, no password is kept in the "account" preferences.
        assertFalse(screen.getSharedPreferences("account", 0).contains("account_password"));
        // The screen sets result code 1017 for its caller before it finishes.
        assertEquals(1017, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void termsAndWrongCodeAreRefused() throws Exception {
        RegisterActivity screen = sendCode("13900000022");
        // Picks a code that cannot be the one sent: 000000, unless that was the code, in which
        // case 111111.
        type(screen, R.id.et_registVerify, "000000".equals(server.lastSmsCode("13900000022", "1")) ? "111111" : "000000");
        click(screen, R.id.btn_commitregister);
        // With the box unticked the terms toast appears, whatever the code.
        waitForToast(string(R.string.gamecenter_agree_service));

        ((CheckBox) screen.findViewById(R.id.register_checkbox_service)).performClick();
        click(screen, R.id.btn_commitregister);
        // The server's error message is shown as the toast text as it stands.
        waitForToast("wrong SMS code");
        String loginError = null;
        try {
            logIn("13900000022", PASSWORD);
        } catch (AssertionError e) {
            loginError = e.getMessage();
        }
        // logIn's AssertionError carries the server's message, which shows the refused
        // registration left no account.
        assertEquals("account not registered", loginError);
    }
}
