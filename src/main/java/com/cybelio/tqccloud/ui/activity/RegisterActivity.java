/*
 * Drives a phone-number registration screen: the user enters a phone number, password and SMS
 * code, asks for the code with a button that then counts down, and submits. The countdown runs on
 * a java.util.Timer whose tasks post message 1 to the main-thread Handler, which decrements
 * countdownSeconds and relabels the send button. The send time is saved in shared preferences, so
 * reopening the screen resumes a countdown still in progress. Submitting validates the fields and
 * posts them to the register endpoint. On success it logs in with the same phone and password,
 * opens the next screen and closes this one.
 */
package com.cybelio.tqccloud.ui.activity;

import android.content.Intent;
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
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.cybelio.tqccloud.R;
import com.cybelio.tqccloud.callback.ApiCallback;
import com.cybelio.tqccloud.ui.view.LoadingDialog;
import com.cybelio.tqccloud.utils.CacheValue;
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

/**
 * 注册界面ui及逻辑层
 *
 */
public class RegisterActivity extends AppCompatActivity
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private LoadingDialog loadingDialog;
    private EditText phoneEdit = null;
    private EditText passwordEdit = null;
    private EditText verifyEdit = null;
    private TextInputLayout phoneLayout = null;
    private TextInputLayout passwordLayout = null;
    private TextInputLayout verifyLayout = null;
    private CheckBox showPasswordCheck = null;
    private Button sendCodeButton = null;
    private Button commitButton = null;
    private ImageView backImage = null;
    private TextView serviceText = null;
    private CheckBox serviceCheck = null;

    /**
     * Shared by every countdown. Once closePage or onDestroy cancels it, it cannot schedule again,
     * because Timer.schedule throws IllegalStateException on a cancelled timer.
     */
    private Timer timer = new Timer();
    /**
     * Every task ever started is appended here and never removed; cancelCountdown stops only the
     * newest one.
     */
    private List<CountdownTask> countdownTasks = new LinkedList<>();
    /**
     * Seconds left on the send-code button. startCountdown sets it and handler decrements it once
     * per tick.
     */
    private long countdownSeconds = 0;

    /**
     * Copied from the fields at submit time and reused by login after registration succeeds.
     */
    private String phone;
    private String password;
    private String verifyCode;

    /**
     * Runs on the main thread and turns ticks from the Timer thread into button updates. Example:
     * starting from 3, the ticks show 2, then 1. At 0 the original label comes back, the button is
     * enabled again and the newest task is cancelled.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    countdownSeconds--;
                    // Reaching zero ends the countdown; any other value just relabels the button
                    // with the remaining seconds through the format string.
                    if (countdownSeconds != 0) {
                        String message_countdown = String.format(
                                getResources().getString(R.string.gamecenter_send_verifycode_usable),
                                countdownSeconds);
                        sendCodeButton.setText(message_countdown);
                    } else {
                        sendCodeButton.setText(R.string.gamecenter_send_verifycode);
                        sendCodeButton.setEnabled(true);
                        cancelCountdown();
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(message);
        }
    };

    /**
     * Fires on the Timer thread and only posts message 1. All view work happens in handler,
     * because views must not be touched off the main thread.
     */
    class CountdownTask extends TimerTask {
        @Override
        public void run() {
            Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);
        }
    }

    /**
     * Stops only the last task in countdownTasks; an empty list does nothing.
     */
    private void cancelCountdown() {
        int len = countdownTasks.size();

        if (len >= 1) {
            countdownTasks.get(len - 1).cancel();
        }
    }

    /**
     * With getTaskFromSP true, resumes a countdown from the time stored under SENDCODE_REGIST.
     * With false, records the current time as the send time and starts a full CV.COUNTDOWN_VALUE
     * countdown. Times are whole seconds since the epoch.
     */
    private void startCountdown(boolean getTaskFromSP) {
        long startTime = System.currentTimeMillis() / 1000;
        if (getTaskFromSP) {
            String timeStr = CommonUtils.getValueFromSP(this, "SENDCODE", "SENDCODE_REGIST");
            // An empty stored value skips the resume, so the button stays enabled.
            if (!timeStr.isEmpty()) {
                long nowTime = startTime;
                long sendTime = Long.valueOf(timeStr);
                long duringTime = nowTime - sendTime;
                // Example: if COUNTDOWN_VALUE were 60 and the code was sent 45 seconds ago, 15
                // seconds remain. An elapsed time of zero or less, or of COUNTDOWN_VALUE or more,
                // returns without starting a task.
                if (duringTime > 0 && duringTime < CV.COUNTDOWN_VALUE) {
                    countdownSeconds = CV.COUNTDOWN_VALUE - duringTime;
                } else {
                    return;
                }
                CountdownTask task = new CountdownTask();
                countdownTasks.add(task);
                // First tick comes after one second and then one every second, matching one
                // decrement per tick in handler.
                timer.schedule(task, 1000, 1000);
                sendCodeButton.setEnabled(false);
            }

        } else {
            // Saved before the timer starts, so a reopened screen can resume through
            // startCountdown(true).
            CommonUtils.setValueToSP(this, "SENDCODE", "SENDCODE_REGIST", String.valueOf(startTime));
            countdownSeconds = CV.COUNTDOWN_VALUE;
            CountdownTask countdownTask = new CountdownTask();
            countdownTasks.add(countdownTask);
            timer.schedule(countdownTask, 1000, 1000);
            sendCodeButton.setEnabled(false);
        }

    }

    /**
     * Every exit path goes through here. Cancelling the timer stops pending ticks, so handler
     * stops touching the button once the activity finishes.
     */
    private void closePage() {
        CommonUtils.hideKeyboard(this);
        timer.cancel();
        timer.purge();
        finish();
    }

    /**
     * Binds views and listeners, then resumes any countdown saved by an earlier visit.
     * sendCodeButton must be bound before startCountdown(true), because that call may disable it.
     */
    private void initViews() {
        commitButton = findViewById(R.id.btn_commitregister);
        commitButton.setOnClickListener(this);

        TextView titleText = findViewById(R.id.gamecenter_title);
        titleText.setText(R.string.gamecenter_regist);

        phoneLayout = findViewById(R.id.til_registerPhone);
        passwordLayout = findViewById(R.id.til_registerPassword);
        verifyLayout = findViewById(R.id.til_registVerify);

        phoneEdit = findViewById(R.id.et_registerPhone);
        passwordEdit = findViewById(R.id.et_registerPassword);
        verifyEdit = findViewById(R.id.et_registVerify);
        showPasswordCheck = findViewById(R.id.cb_register_1);
        serviceText = findViewById(R.id.register_btn_service);
        serviceCheck = findViewById(R.id.register_checkbox_service);

        showPasswordCheck.setOnCheckedChangeListener(this);
        serviceCheck.setOnCheckedChangeListener(this);

        sendCodeButton = findViewById(R.id.register_sendCode);
        sendCodeButton.setOnClickListener(this);
        backImage = findViewById(R.id.normal_back);
        backImage.setOnClickListener(this);

        serviceText.setOnClickListener(this);

        startCountdown(true);
    }

    /**
     * Checks only phone and password, and stops at the first failure: the phone error shows before
     * the password is looked at. The SMS code and the terms checkbox are checked in
     * submitRegister. Hides the keyboard when both pass.
     */
    private boolean validateInput() {
        boolean validated = false;
        String phone = phoneEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString().trim();

        if (!CommonUtils.validatePhone(phone)) {
            phoneEdit.requestFocus();
            phoneLayout.setError(CommonUtils.getResString(R.string.gamecenter_pw_inputerr));
        } else {
            phoneLayout.setErrorEnabled(false);

            if (!CommonUtils.validatePassword(password)) {
                // An empty password gets its own message, distinct from one that fails the format
                // check.
                if (password.length() == 0) {
                    passwordLayout.setError(CommonUtils.getResString(R.string.gamecenter_input_pw_tip));
                } else {
                    passwordLayout.setError(CommonUtils.getResString(R.string.gamecenter_input_pw));
                }
            } else {

                passwordLayout.setErrorEnabled(false);
                CommonUtils.hideKeyboard(this);
                validated = true;
            }
        }

        return validated;
    }

    /**
     * Checks run in order: phone and password, then a non-empty code, then the terms checkbox.
     * Only when all pass are the fields copied into phone, password and verifyCode and the request
     * sent.
     */
    private void submitRegister() {
        if (validateInput()) {
            String verify = verifyEdit.getText().toString().trim();
            if (TextUtils.isEmpty(verify)) {
                verifyLayout.setError(CommonUtils.getResString(R.string.gamecenter_input_message));
            } else {
                verifyLayout.setErrorEnabled(false);
                if (!serviceCheck.isChecked()) {

                    ToastUtils.showToast(CommonUtils.getResString(R.string.gamecenter_agree_service));
                } else {
                    phone = phoneEdit.getText().toString().trim();
                    password = passwordEdit.getText().toString().trim();
                    verifyCode = verifyEdit.getText().toString().trim();
                    // The request carries the device IMEI under address. The credentials go into
                    // bodyData as a JSON string, not as a nested object.
                    JsonObject params = new JsonObject();
                    params.addProperty("address", CommonUtils.getImei());
                    JsonObject bodyData = new JsonObject();
                    bodyData.addProperty("userPhone", phone);
                    bodyData.addProperty("userPwd", password);
                    bodyData.addProperty("msg_code", verifyCode);
                    params.addProperty("bodyData", bodyData.toString());
                    // Not cancelable, so the user cannot act until a callback dismisses it.
                    loadingDialog = new LoadingDialog(this);
                    loadingDialog.setCancelable(false);
                    loadingDialog.show();
                    NetOkhttpUtils.connectByPostAsyncTQC(Url.register, "STRING", params, requestCallback);
                }
            }
        }
    }

    /**
     * Receives the register response. Success stores the phone number as the remembered account
     * name and goes straight into login, leaving the loading dialog up until login finishes.
     */
    private ApiCallback requestCallback = new ApiCallback() {

        @Override
        public void callBackError(int errorCode, String errormessage) {
            Logger.d("注册失败错误信息 errorCode == " + errorCode + "----errorMessage" + errormessage);
            ToastUtils.showToast(errormessage);
            loadingDialog.dismiss();
        }

        @Override
        public void callBackSuccess(int code, Object result) {
            ToastUtils.showToast(CommonUtils.getResString(R.string.gamecenter_regist_suc), true);
            CommonUtils.setValueToSP(RegisterActivity.this, "account", "account_name", phoneEdit.getText().toString().trim());
            login();
        }
    };

    /**
     * 登录
     */
    private void login() {
        // Logs in with the phone and password fields saved by submitRegister; the text fields are
        // not read again here.
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("address", CommonUtils.getImei());
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("userPhone", phone);
        paramMap.put("userPwd", password);

        NetWorkUtil.login(headerMap, paramMap, new NetWorkUtil.ResultCallBack() {
            @Override
            public void success(int code, Object result) {
                Logger.d("登录返回结果 == " + result);
                CommonUtils.setValueToSP(RegisterActivity.this, "account", "hasLogin", "true");
                CommonUtils.setValueToSP(RegisterActivity.this, "account", "telephone", phone);
                loadingDialog.dismiss();
                if ("client".equals("vendor")) {
                    startActivity(new Intent(RegisterActivity.this, MainActivity.class));
                    CacheValue.phone = phone;
                    closePage();
                } else {
                    startActivity(new Intent(RegisterActivity.this, BindActivity.class));
                    // Sets CV.REQUESTCODE_LOGINTOREGISTER as this activity's result for the screen
                    // that started it for a result.
                    RegisterActivity.this.setResult(CV.REQUESTCODE_LOGINTOREGISTER);
                    CacheValue.phone = phone;
                    closePage();
                }
            }

            @Override
            public void failed(int code, String result) {
                // A login failure after a successful registration still closes the page, so the
                // user leaves without being logged in.
                Logger.d("登录失败 --- 错误码 == " + code + "---错误信息 == " + result);
                CommonUtils.closeDialog(loadingDialog);
                loadingDialog.dismiss();
                closePage();
            }
        });
    }

    /**
     * The countdown starts before the request is sent, whatever the outcome. Because the send time
     * is saved, the button stays locked across a reopen.
     */
    private void sendVerifyCode() {
        if (validateInput()) {
            startCountdown(false);
            NetWorkUtil.sendMsgCode(phoneEdit.getText().toString().trim(), CV.register);
        }
    }

    /**
     * Routes back presses through closePage, so the timer is stopped and the keyboard hidden.
     */
    @Override
    public void onBackPressed() {
        closePage();
    }

    /**
     * For the password box, checked applies PasswordTransformationMethod (masked) and unchecked
     * applies HideReturnsTransformationMethod (plain text). The cursor is then moved after the
     * last character.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        if (compoundButton.getId() == R.id.cb_register_1) {
            if (checked) {
                // Setting the same state again does not fire this listener again, because
                // CompoundButton ignores an unchanged value.
                showPasswordCheck.setChecked(checked);
                passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            } else {
                showPasswordCheck.setChecked(checked);
                passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }
            passwordEdit.setSelection(passwordEdit.getText().length());
        }

        if (compoundButton.getId() == R.id.register_checkbox_service) {
            if (checked) {
                serviceCheck.setChecked(checked);
            } else {
                serviceCheck.setChecked(checked);
            }
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_commitregister:
                submitRegister();
                break;
            case R.id.regist_changeImage:
                Message msg = new Message();
                msg.what = 2;
                handler.sendMessage(msg);
                break;
            case R.id.normal_back:
                closePage();
                break;
            case R.id.register_btn_service:
                // needAgree false makes ServiceActivity show a plain confirm button that only
                // closes it and returns here.
                Intent intent = new Intent();
                intent.setClass(this, ServiceActivity.class);
                intent.putExtra("needAgree", false);
                startActivity(intent);
                break;
            case R.id.register_sendCode:
                sendVerifyCode();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gamecenter_register);
        initViews();
    }

    /**
     * Cancels the timer again in case the activity is destroyed without passing through closePage,
     * so no later task posts to handler.
     */
    @Override
    protected void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }
}
