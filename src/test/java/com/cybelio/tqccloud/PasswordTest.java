/*
 * Covers two flows. ForgetPwActivity resets a forgotten password: it first checks an SMS code,
 * then swaps to a second layout on the same screen for the new password. ChangPWActivity changes
 * the password with an SMS code and then sends the user to LoginActivity. Each test ends by
 * logging in with the new password, and logIn throws an AssertionError if the server refuses it.
 * SMS type "7" marks the reset and "2" marks the change.
 */
package com.cybelio.tqccloud;

import android.support.design.widget.TextInputLayout;
import android.view.View;

import com.cybelio.tqccloud.ui.activity.ChangPWActivity;
import com.cybelio.tqccloud.ui.activity.ForgetPwActivity;
import com.cybelio.tqccloud.ui.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Forgotten password (findPwd, commitPwd), and change password (updatePwd). */
public class PasswordTest extends AppTest {

    @Test
    public void forgottenPasswordIsResetWithSmsCode() throws Exception {
        ForgetPwActivity screen = start(ForgetPwActivity.class, null);
        type(screen, R.id.forget_registerPhone_edit, PHONE_NO_DEVICE);
        click(screen, R.id.forget_register_sendCode);
        waitForToast(string(R.string.gamecenter_sendmsg_suc));
        type(screen, R.id.forget_et_registVerify, server.lastSmsCode(PHONE_NO_DEVICE, "7"));
        // The same commit button serves both steps; this first click has the code checked and
        // reveals the password layout.
        click(screen, R.id.forget_btn_commit);
        final View step2 = screen.findViewById(R.id.forget_layout_sendpw);
        waitFor(() -> step2.getVisibility() == View.VISIBLE);
        // The code layout is hidden once the password layout is shown.
        assertEquals(View.GONE, screen.findViewById(R.id.forget_layout_sendcode).getVisibility());

        type(screen, R.id.forget_et_registerPassword, "Reset2024");
        click(screen, R.id.forget_btn_commit);
        waitForToast(string(R.string.gamecenter_change_pwsuc));
        assertTrue(screen.isFinishing());
        logIn(PHONE_NO_DEVICE, "Reset2024");
    }

    @Test
    public void passwordIsChangedWithSmsCodeThenLoginAgain() throws Exception {
        logIn(PHONE, PASSWORD);
        ChangPWActivity screen = start(ChangPWActivity.class, null);
        type(screen, R.id.et_oldPassword, PASSWORD);
        type(screen, R.id.et_newPassword, "Change2024");
        // A repeat that differs is refused before any code is sent.
        type(screen, R.id.et_reNewPassword, "Change2025");
        click(screen, R.id.register_sendCode);
        assertEquals(string(R.string.gamecenter_pw_not_same),
                ((TextInputLayout) screen.findViewById(R.id.til_reNewPassword)).getError().toString());
        // The mismatch is caught on the screen: the repeat field shows the error and the send
        // button stays enabled, so no countdown has started.
        assertTrue(screen.findViewById(R.id.register_sendCode).isEnabled());
        type(screen, R.id.et_reNewPassword, "Change2024");
        click(screen, R.id.register_sendCode);
        waitForToast(string(R.string.gamecenter_sendmsg_suc));
        type(screen, R.id.et_registVerify, server.lastSmsCode(PHONE, "2"));
        click(screen, R.id.btn_commitNewPassword);
        waitForStarted(screen, LoginActivity.class);
        // By the time LoginActivity has started the success toast has been shown, so it is read
        // directly instead of awaited.
        assertEquals(string(R.string.updatePwdSuccess), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        logIn(PHONE, "Change2024");
    }
}
