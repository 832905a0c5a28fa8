/*
 * Runs a two-step password reset: the user first submits a phone number and SMS code, and only
 * after the server accepts them does the screen swap to a new-password form. A single Timer drives
 * a resend countdown. Its CountdownTask ticks post messages to the handler, which updates the send
 * button and decrements countdownSeconds. The send time is kept in shared preferences, so
 * reopening the screen resumes the remaining countdown. Network replies also go through the
 * handler (message 2) to switch steps, and a successful password change exits via
 * hideKeyboardAndExit.
 */
package com.cybelio.tqccloud.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.cybelio.tqccloud.R;
import com.cybelio.tqccloud.callback.ApiCallback;
import com.cybelio.tqccloud.ui.view.LoadingDialog;
import com.cybelio.tqccloud.utils.CommonUtils;
import com.cybelio.tqccloud.utils.CV;
import com.cybelio.tqccloud.utils.Logger;
import com.cybelio.tqccloud.utils.NetOkhttpUtils;
import com.cybelio.tqccloud.utils.NetWorkUtil;
import com.cybelio.tqccloud.utils.ToastUtils;
import com.cybelio.tqccloud.utils.Url;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ForgetPwActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private EditText phoneEdit = null;
    private EditText passwordEdit = null;
    private EditText verifyCodeEdit = null;
    private TextInputLayout phoneLayout = null;
    private TextInputLayout passwordLayout = null;
    private TextInputLayout verifyCodeLayout = null;
    private CheckBox showPasswordCheck = null;
    private Button sendCodeButton = null;
    private Button commitButton = null;
    /**
     * One Timer runs every CountdownTask for this instance. onDestroy and hideKeyboardAndExit
     * cancel it, and a cancelled Timer can no longer schedule work.
     */
    private Timer timer = new Timer();
    private ImageView backButton = null;
    /**
     * Each started task is appended and never removed; cancelCountdown stops only the most
     * recently added one.
     */
    private List<CountdownTask> countdownTasks = new LinkedList<CountdownTask>();
    /**
     * Seconds left before the send button is re-enabled. It is set by startCountdown and
     * decremented once per tick by the handler.
     */
    private long countdownSeconds = 0;
    private LinearLayout sendCodeLayout = null;
    private LinearLayout resetPasswordLayout = null;

    /**
     * Runs on the Timer's own thread, so it touches no views. It only posts message 1 to the
     * handler, which changes the button on the thread that owns the handler.
     */
    class CountdownTask extends TimerTask {

        @Override
        public void run() {
            Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);
        }
    }

    /***
     * 取消计时器
     */
    private void cancelCountdown() {
        // Only the last task is cancelled; on an empty list nothing happens.
        int size = countdownTasks.size();
        if (size >= 1) {
            countdownTasks.get(size-1).cancel();
        }
    }

    /***
     * 启动计时器
     *
     * @param isResume 是否从暂停的状态恢复计时
     */
    private void startCountdown(boolean isResume) {
        // Whole seconds, the same unit written to preferences, so subtracting the stored value
        // gives the elapsed seconds.
        long currentTime = System.currentTimeMillis() / 1000;
        if (isResume) {
            // Reads the send time that the non-resume branch stores. Reopening the screen inside
            // the countdown window therefore keeps the button disabled instead of allowing an
            // immediate resend.
            String lastTime = CommonUtils.getValueFromSP(this, "SENDCODE", "SENDCODE_FORGETPW");
            if (!lastTime.isEmpty()) {
                long sendTime = Long.valueOf(lastTime);
                long compare = (currentTime - sendTime);
                // Example: a code sent 15 s ago with COUNTDOWN_VALUE 60 leaves 45 s. A send in the
                // same second (compare 0) or a clock moved backwards starts no countdown and
                // leaves the button enabled.
                if (compare > 0 && compare < CV.COUNTDOWN_VALUE) {
                    countdownSeconds = CV.COUNTDOWN_VALUE - compare;
                    CountdownTask task = new CountdownTask();
                    countdownTasks.add(task);
                    // First tick after 1 s, then one every second; each tick takes one second off
                    // countdownSeconds.
                    timer.schedule(task, 1000, 1000);
                    sendCodeButton.setEnabled(false);
                }
            }

        } else {
            // The send time is stored before scheduling so that a later resume can work out the
            // remaining seconds.
            CommonUtils.setValueToSP(this, "SENDCODE", "SENDCODE_FORGETPW", String.valueOf(currentTime));
            countdownSeconds = CV.COUNTDOWN_VALUE;
            CountdownTask task = new CountdownTask();
            countdownTasks.add(task);
            timer.schedule(task, 1000, 1000);
            sendCodeButton.setEnabled(false);
        }
    }

    private void initViews() {
        TextView titleView = findViewById(R.id.gamecenter_title);
        titleView.setText(R.string.gamecenter_get_password);
        backButton = findViewById(R.id.normal_back);
        backButton.setOnClickListener(this);

        sendCodeLayout = findViewById(R.id.forget_layout_sendcode);
        resetPasswordLayout = findViewById(R.id.forget_layout_sendpw);
        // The screen opens on the phone/code step. onCommitClicked picks its step from
        // sendCodeLayout's visibility, and handler message 2 performs the swap.
        resetPasswordLayout.setVisibility(View.GONE);

        phoneLayout = findViewById(R.id.forget_registerPhone);
        passwordLayout = findViewById(R.id.forget_til_registerPassword);
        verifyCodeLayout = findViewById(R.id.forget_registVerify);

        phoneEdit = findViewById(R.id.forget_registerPhone_edit);

        // Pre-fills the phone saved under "account"/"telephone" and puts the cursor after the last
        // digit.
        String phone = CommonUtils.getValueFromSP(this, "account", "telephone");
        if (!TextUtils.isEmpty(phone)) {
            phoneEdit.setText(phone);
            phoneEdit.requestFocus();
            phoneEdit.setSelection(phone.length());
        }

        passwordEdit = findViewById(R.id.forget_et_registerPassword);
        verifyCodeEdit = findViewById(R.id.forget_et_registVerify);

        showPasswordCheck = findViewById(R.id.forget_cb_register_1);
        showPasswordCheck.setOnCheckedChangeListener(this);

        sendCodeButton = findViewById(R.id.forget_register_sendCode);
        sendCodeButton.setOnClickListener(this);

        commitButton = findViewById(R.id.forget_btn_commit);
        commitButton.setOnClickListener(this);

        // Must run after sendCodeButton is found, because a resumed countdown disables that
        // button.
        startCountdown(true);

    }


    /***
     * 提交验证码、重置密码
     */
    private void onCommitClicked() {
        // The step is inferred from the view state rather than a flag: a visible code layout means
        // the code has not yet been accepted.
        if (sendCodeLayout.getVisibility() != View.GONE) {
            if (validatePhone()) {
                String verifyCode = verifyCodeEdit.getText().toString().trim();
                if (TextUtils.isEmpty(verifyCode)) {
                    verifyCodeLayout.setError(CommonUtils.getResString(R.string.gamecenter_input_message));
                } else if (verifyCode.length() < 6) {
                    verifyCodeLayout.setError(CommonUtils.getResString(R.string.gamecenter_input_message_error));
                } else {
                    Logger.d("发送验证码页");
                    submitVerifyCode();
                }

            }
        } else {
            String newPassword = passwordEdit.getText().toString().trim();
            // On failure an empty field and an invalid password get different error texts.
            if (CommonUtils.validatePassword(newPassword)) {
                passwordLayout.setErrorEnabled(false);
                Logger.d("重新设置密码页");
                submitNewPassword();
            } else {
                if (newPassword.length() == 0) {
                    passwordLayout.setError(CommonUtils.getResString(R.string.gamecenter_input_pw_tip));
                } else {
                    passwordLayout.setError(CommonUtils.getResString(R.string.gamecenter_input_pw));
                }

            }
        }


    }

    /***
     * 提交验证码
     */
    private void submitVerifyCode() {
        String telephone = phoneEdit.getText().toString().trim();
        String msgCode = verifyCodeEdit.getText().toString().trim();

        Map<String, String> headMap = new HashMap<String, String>();
        // The header carries the value from CommonUtils.getImei, and the body carries phone and
        // code; getJsonObject combines both into the request.
        headMap.put("address", CommonUtils.getImei());
        Map<String, String> bodyMap = new HashMap<String, String>();
        bodyMap.put("userPhone", telephone);
        bodyMap.put("msg_code", msgCode);

        JsonObject data = CommonUtils.getJsonObject(headMap, bodyMap);

        // The dialog is dismissed in both callbacks, so it closes whether the request succeeds or
        // fails.
        final LoadingDialog dialog = new LoadingDialog(this);
        dialog.show();

        NetOkhttpUtils.connectByPostAsyncTQC(Url.findPwd, "STRING", data, new ApiCallback() {
            @Override
            public void callBackError(int i, String s) {
                Logger.d("doCommitVerifyCode errorCode === " + i + " --- errorMessage === " + s);
                dialog.dismiss();
                ToastUtils.showToast(CommonUtils.getResString(R.string.gamecenter_input_msgcode));
            }

            @Override
            public void callBackSuccess(int i, Object o) {
                Logger.d("doCommitVerifyCode reslut === " + o);
                Logger.d("验证通过");
                // The views are not changed here. Message 2 asks the handler to hide the code step
                // and show the password step.
                Message message = new Message();
                message.what = 2;
                handler.sendMessage(message);
                dialog.dismiss();

            }
        });
    }

    /**
     * 发送新密码
     */
    private void submitNewPassword() {
        final LoadingDialog dialog = new LoadingDialog(this);
        // Not cancelable, so the user cannot dismiss it while the password request is running.
        dialog.setCancelable(false);
        dialog.show();

        String telephone = phoneEdit.getText().toString().trim();
        String newPassword = passwordEdit.getText().toString().trim();

        Map<String, String> headMap = new HashMap<String, String>();
        headMap.put("address", CommonUtils.getImei());
        Map<String, String> bodyMap = new HashMap<String, String>();
        bodyMap.put("userPhone", telephone);
        bodyMap.put("pwd", newPassword);

        JsonObject data = CommonUtils.getJsonObject(headMap, bodyMap);

        // Only success leaves the screen; on failure the form stays filled so the user can retry.
        NetOkhttpUtils.connectByPostAsyncTQC(Url.commitPwd, "STRING", data, new ApiCallback() {
            @Override
            public void callBackError(int i, String s) {
                dialog.dismiss();
                Logger.d("doCommitVerifyCode errorCode === " + i + " --- errorMessage === " + s);
                ToastUtils.showToast(CommonUtils.getResString(R.string.gamecenter_change_pwfail));
            }

            @Override
            public void callBackSuccess(int i, Object o) {
                Logger.d("doCommitVerifyCode reslut === " + o);
                ToastUtils.showToast(CommonUtils.getResString(R.string.gamecenter_change_pwsuc));
                dialog.dismiss();
               hideKeyboardAndExit();
            }
        });
    }


    private void sendVerifyCode() {
        if (validatePhone()) {

            // The countdown starts and the send time is stored before the request, whatever
            // sendMsgCode's outcome; no result is observed here.
            startCountdown(false);

            String phone = phoneEdit.getText().toString().trim();
            NetWorkUtil.sendMsgCode(phone, CV.forgetPassword); //发送验证码

        }
    }


    /***
     * 验证手机号
     *
     * @return 手机号是否有效
     */
    private boolean validatePhone() {
        String phone = phoneEdit.getText().toString().trim();

        // An invalid number gets focus and an error and returns false. A valid one clears the
        // error and hides the keyboard. Both the send and the commit paths rely on this.
        if (!CommonUtils.validatePhone(phone)) {
            phoneEdit.requestFocus();
            phoneLayout.setError(CommonUtils.getResString(R.string.gamecenter_pw_inputerr));
            return false;
        } else {
            phoneLayout.setErrorEnabled(false);
            CommonUtils.hideKeyboard(this);
            return true;
        }
    }


    /**
     * Created while the activity is constructed, so it handles messages on that thread. Message 1
     * is a countdown tick and message 2 is the switch to the password step.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 1:
                    // Example: from 3 the ticks show 2 and then 1. At 0 the button text resets and
                    // the button is enabled again.
                    countdownSeconds--;
                    if (countdownSeconds == 0) {
                        sendCodeButton.setText(R.string.gamecenter_send_verifycode);
                        sendCodeButton.setEnabled(true);
                        // Stops this countdown's task; the Timer itself stays usable for the next
                        // send.
                        cancelCountdown();
                    } else {
                        // Inserts the remaining seconds into the localized "usable" string via
                        // String.format.
                        String sendCodeText = String.format(getResources().getString(R.string.gamecenter_send_verifycode_usable), countdownSeconds);
                        sendCodeButton.setText(sendCodeText);
                    }
                    break;
                case 2:
                    sendCodeLayout.setVisibility(View.GONE);
                    resetPasswordLayout.setVisibility(View.VISIBLE);
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Timer.cancel stops every scheduled task and the timer cannot schedule again, so this is only
     * used when leaving the screen, as onDestroy does.
     */
    private void hideKeyboardAndExit() {
        CommonUtils.hideKeyboard(ForgetPwActivity.this);
        timer.cancel();
        timer.purge();
        finish();
    }

    @Override
    protected void onDestroy() {
        // Stops all pending ticks so none post to the handler after the activity is gone.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back uses the same exit path as the back icon, hiding the keyboard and stopping the
        // timer first.
        hideKeyboardAndExit();

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // When checked, the password is masked with PasswordTransformationMethod; when unchecked,
        // it is shown as plain text. The selection is then moved back to the end of the text.
        if (buttonView.getId() == R.id.forget_cb_register_1) {
            if (isChecked) {
                showPasswordCheck.setChecked(isChecked);
                passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            } else {
                showPasswordCheck.setChecked(isChecked);
                passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }
            passwordEdit.setSelection(passwordEdit.getText().length());
        }

    }

    @Override
    public void onClick(View v) {

        // These three ids are the views that initViews registers with this listener.
        switch (v.getId()) {
            case R.id.forget_register_sendCode:
                sendVerifyCode();
                break;
            case R.id.forget_btn_commit:
                onCommitClicked();
                break;

            case R.id.normal_back:
                hideKeyboardAndExit();
                break;
        }

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gamecenter_forgetpw);

        // Must follow setContentView, because initViews looks up every view in that layout.
        initViews();

    }
}
