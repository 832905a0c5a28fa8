/*
 * Runs the change-password screen, where the user types the old password, the new one twice and a
 * code sent by SMS. Sending a code needs the passwords to pass validation first. It stores the
 * send time in shared preferences and starts a one-second Timer whose tasks post to a main-thread
 * Handler that counts down the send button's label. Submitting checks the passwords again,
 * requires a non-empty SMS code and posts it with the cached token. On success it opens the login
 * screen and closes this one. The three show-password boxes are kept in step, so all fields are
 * masked or shown together.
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
import com.cybelio.tqccloud.utils.ImageVerifyUtils;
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

public class ChangPWActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private TextInputLayout oldPasswordLayout;
    private EditText oldPasswordEdit;
    private TextInputLayout newPasswordLayout;
    private EditText newPasswordEdit;
    private TextInputLayout reNewPasswordLayout;
    private EditText reNewPasswordEdit;
    private CheckBox showPasswordCheck0;
    private CheckBox showPasswordCheck1;
    private CheckBox showPasswordCheck2;
    private ImageView backButton;
    private Button commitButton;
    private Button sendCodeButton;
    private EditText verifyCodeEdit;
    private TextInputLayout verifyCodeLayout;
    private TextInputLayout verifyImageLayout;
    private ImageView verifyImageView;
    private EditText imageVerifyEdit;
    private TextView phoneText;
    /**
     * Seconds left before the send button is enabled again. startCountdown sets it and the handler
     * lowers it by one on each tick.
     */
    private long countdownSeconds;
    /**
     * One timer for the whole screen. exitPage and onDestroy cancel it, and a cancelled Timer
     * cannot schedule tasks again.
     */
    private Timer timer = new Timer();
    /**
     * Each started countdown appends its task here. cancelLastCountdown stops only the newest one.
     */
    private List<CountdownTask> countdownTasks = new LinkedList<>();

    /**
     * Created on the main thread while the activity is built, so messages posted from the Timer
     * thread are handled on the main thread, where the button may be changed.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 每秒更新发送验证码按钮的倒计时
                case 1:
                    // With 3 seconds left, the ticks show the formatted label for 2, then for 1,
                    // and the third tick restores the plain label.
                    countdownSeconds--;
                    // The test is for exactly zero, and reaching it cancels the newest task so no
                    // more ticks arrive.
                    if(countdownSeconds ==0){
                        sendCodeButton.setText(R.string.gamecenter_send_verifycode);
                        sendCodeButton.setEnabled(true);
                        cancelLastCountdown();
                    }else {
                        String format = String.format(getResources().getString(R.string.gamecenter_send_verifycode_usable), countdownSeconds);
                        sendCodeButton.setText(format);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Only the most recently added task is cancelled. On an empty list nothing happens.
     */
    private void cancelLastCountdown() {
        int size = countdownTasks.size();
        if (size >= 1) {
            countdownTasks.get(size - 1).cancel();
        }
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gamecenter_changpassword);
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Stops further ticks once the screen is destroyed, so no new countdown messages reach the
        // handler.
        timer.cancel();
        super.onDestroy();
    }

    private void initViews() {
        TextView title = findViewById(R.id.gamecenter_title);
        title.setText(CommonUtils.getResString(R.string.gamecenter_change_password));
        commitButton = findViewById(R.id.btn_commitNewPassword);
        commitButton.setOnClickListener(this);
        phoneText = findViewById(R.id.tv_changpw_phonenum);
        // The cached phone is shown here and is also the number used in the update request and for
        // sending the SMS code.
        String phone = CommonUtils.getResString(R.string.phone) + ":" + CacheValue.phone;
        phoneText.setText(phone);
        oldPasswordLayout = findViewById(R.id.til_oldPassword);
        oldPasswordEdit = findViewById(R.id.et_oldPassword);
        newPasswordLayout = findViewById(R.id.til_newPassword);
        newPasswordEdit = findViewById(R.id.et_newPassword);
        reNewPasswordLayout = findViewById(R.id.til_reNewPassword);
        reNewPasswordEdit = findViewById(R.id.et_reNewPassword);
        verifyCodeLayout = findViewById(R.id.til_registVerify);
        verifyImageLayout = findViewById(R.id.regist_VerifyImage);
        imageVerifyEdit = findViewById(R.id.regist_et_VerifyImage);
        verifyCodeEdit = findViewById(R.id.et_registVerify);
        showPasswordCheck0 = findViewById(R.id.cb_register_0);
        showPasswordCheck1 = findViewById(R.id.cb_register_1);
        showPasswordCheck2 = findViewById(R.id.cb_register_2);
        verifyImageView = findViewById(R.id.regist_changeImage);
        verifyImageView.setOnClickListener(this);
        // Draws the first image code. Tapping the image draws a new one.
        verifyImageView.setImageBitmap(ImageVerifyUtils.getInstance().createBitmap());
        showPasswordCheck0.setOnCheckedChangeListener(this);
        showPasswordCheck1.setOnCheckedChangeListener(this);
        showPasswordCheck2.setOnCheckedChangeListener(this);
        sendCodeButton = findViewById(R.id.register_sendCode);
        sendCodeButton.setOnClickListener(this);
        backButton = findViewById(R.id.normal_back);
        backButton.setOnClickListener(this);
        // Resumes a lock left from an earlier visit if a code was sent within the countdown
        // window.
        startCountdown(true);
    }

    private void startCountdown(boolean isOnCreate) {
        // Whole seconds since the epoch, the same unit that is stored and compared against
        // CV.COUNTDOWN_VALUE.
        long currentTime = System.currentTimeMillis()/1000;
        if(isOnCreate){
            // The value is the send time in seconds, stored as text. An empty value skips
            // restoring, and a non-numeric one makes Long.valueOf throw.
            String lastSendTime = CommonUtils.getValueFromSP(this,"SENDCODE","SENDCODE_UPDATEPW");
            if(!lastSendTime.isEmpty()){
                long elapsed = currentTime - Long.valueOf(lastSendTime);
                // If the window were 60 and a code was sent 20 s ago, elapsed is 20 and 40 seconds
                // remain. An elapsed of 0 (same second) or below 0 (clock moved back) starts no
                // countdown.
                if(elapsed <CV.COUNTDOWN_VALUE && elapsed >0){
                    countdownSeconds = CV.COUNTDOWN_VALUE - elapsed;
                    CountdownTask countdownTask = new CountdownTask();
                    countdownTasks.add(countdownTask);
                    // First tick after one second, then one every second until the handler cancels
                    // the task at zero.
                    timer.schedule(countdownTask, 1000, 1000);
                    // Stays disabled until the handler's count reaches zero.
                    sendCodeButton.setEnabled(false);
                }
            }
        }else{
            // The time is stored before the elapsed starts, so leaving and reopening the screen
            // keeps the remaining lock.
            CommonUtils.setValueToSP(this,"SENDCODE","SENDCODE_UPDATEPW",String.valueOf(currentTime));
            // A fresh send always locks the button for the whole window.
            countdownSeconds = CV.COUNTDOWN_VALUE;
            CountdownTask countdownTask = new CountdownTask();
            countdownTasks.add(countdownTask);
            timer.schedule(countdownTask, 1000,1000);
            sendCodeButton.setEnabled(false);
        }
    }

    @Override
    public void onBackPressed() {
        exitPage();
    }

    /**
     * After timer.cancel() this Timer can schedule nothing more, so the screen must be finishing.
     * purge drops the cancelled tasks from its queue.
     */
    private void exitPage() {
        CommonUtils.hideKeyboard(this);
        timer.cancel();
        timer.purge();
        finish();
    }

    /**
     * Runs on the Timer's own thread, so it only posts message 1 and leaves all view changes to
     * the handler.
     */
    class CountdownTask extends TimerTask {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 1;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onClick(View view) {
        // Back, submit, send-code and image taps are told apart by view id.
        switch (view.getId()) {
            case R.id.normal_back:
                exitPage();
                break;
            case R.id.btn_commitNewPassword:
                submitChange();
                break;
            case R.id.register_sendCode:
                sendVerifyCode();
                break;
            case R.id.regist_changeImage:
                verifyImageView.setImageBitmap(ImageVerifyUtils.getInstance().createBitmap());
                break;
        }
    }

    /**
     * Checks the old password first. The new one is checked only when the old one passes, and the
     * repeat only when the new one passes, so at most one error shows. Returns true only when all
     * pass, and hides the keyboard then.
     */
    private boolean validatePasswords() {
        boolean validate = false;
        // Values are trimmed, so surrounding spaces are ignored. updatePassword sends the same
        // trimmed values.
        String oldPassword = oldPasswordEdit.getText().toString().trim();
        String newPassword = newPasswordEdit.getText().toString().trim();
        if (!CommonUtils.validatePassword(oldPassword)) {
            oldPasswordLayout.setError(CommonUtils.getResString(R.string.gamecenter_input_right_oripw));
        } else {
            oldPasswordLayout.setErrorEnabled(false);
            if (!CommonUtils.validatePassword(newPassword)) {
                newPasswordLayout.setError(CommonUtils.getResString(R.string.gamecenter_input_pw));
            } else if (!newPassword.equals(reNewPasswordEdit.getText().toString().trim())) {
                newPasswordLayout.setErrorEnabled(false);
                reNewPasswordLayout.setError(CommonUtils.getResString(R.string.gamecenter_pw_not_same));
            } else {
                newPasswordLayout.setErrorEnabled(false);
                reNewPasswordLayout.setErrorEnabled(false);
                CommonUtils.hideKeyboard(this);
                validate = true;
            }
        }
        return validate;
    }

    /**
     * No request is made unless the passwords validate and the SMS code field is non-empty.
     */
    private void submitChange() {
        if (validatePasswords()) {
            if (!TextUtils.isEmpty(verifyCodeEdit.getText().toString().trim())) {
                updatePassword();
            } else {
                verifyCodeLayout.setError(CommonUtils.getResString(R.string.gamecenter_input_message));
            }
        }
    }

    private void updatePassword() {
        // A dialog that can't be cancelled blocks input until one of the callbacks dismisses it.
        LoadingDialog dialog = new LoadingDialog(this);
        dialog.setCancelable(false);
        dialog.show();
        Map<String, String> headMap = new HashMap<>();
        // The header carries the value from getImei and the cached token. The body carries the
        // cached phone, both trimmed passwords and the SMS code, and getJsonObject merges the two
        // maps.
        headMap.put("address", CommonUtils.getImei());
        headMap.put("token", CacheValue.token);
        Map<String, String> bodyMap = new HashMap<>();
        bodyMap.put("userPhone", CacheValue.phone);
        bodyMap.put("oldPwd", oldPasswordEdit.getText().toString().trim());
        bodyMap.put("newPwd", newPasswordEdit.getText().toString().trim());
        bodyMap.put("msg_code", verifyCodeEdit.getText().toString().trim());
        JsonObject params = CommonUtils.getJsonObject(headMap, bodyMap);
        NetOkhttpUtils.connectByPostAsyncTQC(Url.updatePwd, "STRING", params, new ApiCallback() {
            @Override
            public void callBackError(int errorCode, String errorMessage) {
                dialog.dismiss();
                Logger.d("获取设备列表失败 errorCode == " + errorCode + "---- errorMessage == " + errorMessage);
                // The server's error text is shown to the user as given.
                ToastUtils.showToast(errorMessage);
            }

            @Override
            public void callBackSuccess(int state, Object data) {
                dialog.dismiss();
                // The reply is cast to String and only logged. Any success reply is taken to mean
                // the change went through.
                String result = (String) data;
                Logger.d("获取设备列表失败 state == "+state+"---- result == "+result);
                ToastUtils.showToast(CommonUtils.getResString(R.string.updatePwdSuccess));
                // The login screen is started before exitPage cancels the timer and finishes this
                // activity.
                ChangPWActivity.this.startActivity(new Intent(ChangPWActivity.this,LoginActivity.class));
                exitPage();
            }
        });
    }

    // 发送验证码
    private void sendVerifyCode() {
        // The same validation as submit must pass before a code is requested.
        if (validatePasswords()) {
            // The send time is stored and the button locked before the request is made. The
            // request's outcome isn't awaited here.
            startCountdown(false);
            verifyCodeEdit.requestFocus(); //请求后台发送验证码
            // CV.updatePwd is passed along with the phone to NetWorkUtil.sendMsgCode.
            NetWorkUtil.sendMsgCode(CacheValue.phone, CV.updatePwd);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // All three boxes share this handler and drive all three fields together.
        if (compoundButton.getId() == R.id.cb_register_0
                || compoundButton.getId() == R.id.cb_register_1
                || compoundButton.getId() == R.id.cb_register_2) {

            // A checked box masks the text with PasswordTransformationMethod, and an unchecked one
            // shows it plainly. Setting the other boxes to the same value stops after one round,
            // because setChecked only notifies listeners when the state changes.
            if (isChecked) {
                showPasswordCheck0.setChecked(isChecked);
                showPasswordCheck1.setChecked(isChecked);
                showPasswordCheck2.setChecked(isChecked);
                oldPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                newPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                reNewPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            } else {
                showPasswordCheck0.setChecked(isChecked);
                showPasswordCheck1.setChecked(isChecked);
                showPasswordCheck2.setChecked(isChecked);
                oldPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                newPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                reNewPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }
            // Changing the transformation method moves the cursor, so each field's cursor is put
            // back at the end of its text.
            oldPasswordEdit.setSelection(oldPasswordEdit.getText().length());
            newPasswordEdit.setSelection(newPasswordEdit.getText().length());
            reNewPasswordEdit.setSelection(reNewPasswordEdit.getText().length());
        }
    }
}
