/*
 * Binds or unbinds the user's wallet, chosen by the mode extra, once the user confirms with an SMS
 * verification code. initData reads the wallet address and mode from the intent, shows the cached
 * phone number and resumes any countdown left from an earlier code request. Sending a code stores
 * the current time in shared preferences under a mode-specific key and starts a countdown: a Timer
 * task posts a message each second, and countdownHandler updates the send button and re-enables it
 * at zero. Committing checks that a code was entered and posts the request; on success the bound
 * flag is written to shared preferences and CacheValue before the page closes.
 */
package com.cybelio.tqccloud.ui.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.cybelio.tqccloud.R;
import com.cybelio.tqccloud.base.BaseActivity;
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

/*
 * 功能：绑定钱包界面，包括绑定钱包和解绑钱包两种操作
 * */
public class BindWalletActivity extends BaseActivity {
    private LinearLayout walletAddressLayout;
    private TextView titleView; //根据绑定和解绑，显示不同的标题
    private TextView walletAddressView; //显示绑定钱包地址
    private TextInputLayout phoneInputLayout; //显示手机号
    private TextView phoneView; //显示手机号
    private TextInputLayout verifyInputLayout; //显示验证码
    private EditText verifyCodeInput; //显示验证码
    private Button sendCodeButton;
    private Button commitButton;
    /**
     * One Timer serves every countdown. exitPage and onDestroy cancel it, and a cancelled Timer
     * cannot schedule again.
     */
    private Timer timer = new Timer();       //定时器，用于验证码倒计时
    /**
     * Every scheduled task is appended and none is removed; only the newest one is cancelled when
     * the countdown reaches zero.
     */
    private List<CountdownTask> countdownTasks = new LinkedList<>(); //倒计时任务
    /**
     * Seconds left on the send button; startCountdown sets it and each tick handled by
     * countdownHandler takes one off.
     */
    private long countdownSeconds = 0;      //倒计时秒数
    private String mode; //绑定状态(bindWallet/unBindWallet)
    private String walletAddress; //钱包地址

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_bind_wallet);
        //返回按钮
        ImageView backButton = findViewById(R.id.normal_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitPage();
            }
        });

        titleView = findViewById(R.id.gamecenter_title); //展示绑定还是解绑定的标题

        walletAddressView = findViewById(R.id.et_wallet_address);  //展示钱包地址

        walletAddressLayout = findViewById(R.id.ll_wallet_address); //钱包地址外层布局

        phoneInputLayout = findViewById(R.id.til_registerPhone);

        phoneView = findViewById(R.id.et_phone);

        verifyInputLayout = findViewById(R.id.til_registVerify);

        verifyCodeInput = findViewById(R.id.et_registVerify);

        sendCodeButton = findViewById(R.id.btn_sendCode);

        commitButton = findViewById(R.id.btn_commit);

    }

    @Override
    protected void initData() {
        Intent intent = getIntent();

        walletAddress = intent.getStringExtra("WalletAddress");
        mode = intent.getStringExtra("mode");

        // Any other mode keeps the layout's title; then sending a code does nothing, and commit
        // only runs the code check.
        if ("bindWallet".equals(mode)) {
            titleView.setText(R.string.bind_wallet);
        } else if ("unBindWallet".equals(mode)) {
            titleView.setText(R.string.unbind_wallet);
        }

        CommonUtils.getValueFromSP(this, "account", "telephone");
        phoneView.setText(CacheValue.phone);
        walletAddressView.setText(walletAddress);
        //开始前读取缓存倒计时
        startCountdown(true);
    }

    /*界面上方退出事件*/
    private void exitPage() {
        CommonUtils.hideKeyboard(this);
        // cancel stops every task on this Timer, and purge drops the cancelled tasks from its
        // queue.
        timer.cancel();
        timer.purge();
        finish();
    }

    @Override
    protected void onDestroy() {
        // Calling cancel again after exitPage has no further effect on the Timer.
        timer.cancel();
        super.onDestroy();
    }

    /*根据mode判断，状态为绑定则开启绑定钱包接口，状态为解绑则开启解绑钱包接口*/
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_sendCode:
                if ("bindWallet".equals(mode)) {
                    if (checkPhone()) {    //检查手机号是否有效
                        // The countdown starts before the request is made, so the button is
                        // disabled whatever sendMsgCode does.
                        startCountdown(false);
                        NetWorkUtil.sendMsgCode(phoneView.getText().toString().trim(), CV.bindTQCWallet);
                    }
                    break;
                } else if ("unBindWallet".equals(mode)) {
                    if (checkPhone()) {
                        startCountdown(false);
                        NetWorkUtil.sendMsgCode(phoneView.getText().toString().trim(), CV.unBindTQCWallet);
                    }
                    break;
                }
                break;
            case R.id.btn_commit:
                if (checkVerifyCode()) {
                    //校验通过
                    if ("bindWallet".equals(mode)) {
                        bindWallet();
                        break;
                    } else if ("unBindWallet".equals(mode)) {
                        unbindWallet();
                        break;
                    }
                }
                break;
            default:
                break;
        }
    }

    private void startCountdown(boolean getTimeFromSP) {
        // Seconds since the epoch, the same unit as the stored send timestamps.
        long curTime = System.currentTimeMillis() / 1000;
        if (getTimeFromSP) { //判断是初始化还是重新刷新倒计时，初始化时要先读取之前缓存的时间

            //读取上次发送验证码时的时间戳
            String lastTakeTimeStr = "";
            if ("bindWallet".equals(mode)) {
                lastTakeTimeStr = CommonUtils.getValueFromSP(this, "SENDCODE", "SENDCODE_BINDWALLET");
            } else if ("unBindWallet".equals(mode)) {
                lastTakeTimeStr = CommonUtils.getValueFromSP(this, "SENDCODE", "SENDCODE_UNBINDWALLET");
            }

            // An empty string means no code was recorded for this mode, or the mode is neither, so
            // no countdown resumes.
            if (!lastTakeTimeStr.isEmpty()) {
                long lastTakeTime = curTime / 1000;
                // Example: with a countdown value of 60 and a code sent 20 seconds ago, duration
                // is 20 and the countdown resumes at 40; a duration of 60 or more, of 0 (sent
                // within the same second) or below 0 leaves the button enabled.
                long duration = curTime - Long.valueOf(lastTakeTimeStr);
                if (duration > 0 && duration < CV.COUNTDOWN_VALUE) {
                    countdownSeconds = CV.COUNTDOWN_VALUE - duration;
                    //开始倒计时
                    CountdownTask countdownTask = new CountdownTask();
                    countdownTasks.add(countdownTask);
                    // The first tick comes one second after scheduling, then one every second
                    // until the task is cancelled.
                    timer.schedule(countdownTask, 1000, 1000);
                    sendCodeButton.setEnabled(false);
                }
            }

        } else {
            if ("bindWallet".equals(mode)) {
                // Stored before the countdown starts, so reopening the screen within the countdown
                // resumes it from this time.
                CommonUtils.setValueToSP(this, "SENDCODE", "SENDCODE_BINDWALLET", String.valueOf(curTime));
            } else if ("unBindWallet".equals(mode)) {
                CommonUtils.setValueToSP(this, "SENDCODE", "SENDCODE_UNBINDWALLET", String.valueOf(curTime));
            }
            countdownSeconds = CV.COUNTDOWN_VALUE;
            CountdownTask countdownTask = new CountdownTask();
            countdownTasks.add(countdownTask);
            timer.schedule(countdownTask, 1000, 1000);
            sendCodeButton.setEnabled(false);
        }
    }

    /*功能：停掉上一个倒计时task
     * */
    private void cancelLastCountdown() {
        // Only the newest task is cancelled: the send button stays disabled while a countdown
        // runs, so each earlier task was already the newest when its own countdown reached zero.
        int taskCount = countdownTasks.size();
        if (taskCount >= 1) {
            countdownTasks.get(taskCount - 1).cancel();
        }
    }

    /*验证码倒计时界面刷新*/
    Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // The count is decremented before it is shown, so a countdown from 40 shows 39
                    // after the first second and re-enables the button on the 40th tick.
                    countdownSeconds--;
                    if (countdownSeconds == 0) {
                        sendCodeButton.setText(R.string.gamecenter_send_verifycode);
                        sendCodeButton.setEnabled(true);
                        cancelLastCountdown();
                    } else {
                        String format = String.format(getResources().getString(R.string.gamecenter_send_verifycode_usable), countdownSeconds);
                        sendCodeButton.setText(format);
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    class CountdownTask extends TimerTask {
        @Override
        public void run() {
            // run executes on the Timer's own thread, so it only posts message 1 and leaves the
            // button to countdownHandler.
            Message message = new Message();
            message.what = 1;
            countdownHandler.sendMessage(message);
        }
    }

    /*功能：解绑钱包，提交验证码请求解绑接口*/
    private void unbindWallet() {
        final LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.show();//实例化加载对话框

        //拼接请求头
        Map<String, String> requestHeader = new HashMap<>();
        // The device identifier goes in the address header with the cached login token; the body
        // carries only the entered code.
        requestHeader.put("address", CommonUtils.getImei());
        requestHeader.put("token", CacheValue.token);

        //拼接请求体
        Map<String, String> requestBody = new HashMap<>();
        requestBody.put("msg_code", verifyCodeInput.getText().toString().trim());

        //请求对象
        JsonObject params = CommonUtils.getJsonObject(requestHeader, requestBody);

        //执行网络请求解绑钱包接口
        NetOkhttpUtils.connectByPostAsyncTQC(Url.unbindPurse, "STRING", params, new ApiCallback() {
            @Override
            public void callBackError(int code, String msg) {
                // The loading dialog is dismissed in both callbacks, on failure before the failure
                // toast.
                loadingDialog.dismiss();
                ToastUtils.showToast(CommonUtils.getResString(R.string.gamecenter_unbind_score_account_fail));
                Logger.d("绑定钱包失败 errorCode == " + code + "----errorMessage" + msg);

            }

            @Override
            public void callBackSuccess(int state, Object response) {
                loadingDialog.dismiss();
                Logger.d("解绑钱包成功 state == " + state + "----result == " + response);
                ToastUtils.showToast(CommonUtils.getResString(R.string.gamecenter_unbind_score_account_suc), true);
                // Only the unbind path sets a result; a successful bind finishes with the default
                // result.
                setResult(187); //通知调用方已解绑
                // The string flag in shared preferences and CacheValue.hasBindPack are updated
                // together, so both read unbound.
                CommonUtils.setValueToSP(BindWalletActivity.this, "account", "hasBindScore", "false");
                CacheValue.hasBindPack = false;
                exitPage();
            }
        });

    }

    /*功能：绑定钱包，提交钱包地址和验证码请求绑定接口*/
    private void bindWallet() {
        final LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.show();//实例化加载对话框

        //拼接请求头
        Map<String, String> requestHeader = new HashMap<>();
        requestHeader.put("address", CommonUtils.getImei());
        requestHeader.put("token", CacheValue.token);

        //拼接请求体
        Map<String, String> requestBody = new HashMap<>();
        // Unlike unbind, the body also carries the wallet address that came with the intent.
        requestBody.put("purseAddress", walletAddress);
        requestBody.put("msg_code", verifyCodeInput.getText().toString().trim());

        //请求对象
        JsonObject params = CommonUtils.getJsonObject(requestHeader, requestBody);

        //执行网络请求绑定钱包接口
        NetOkhttpUtils.connectByPostAsyncTQC(Url.bindPurse, "STRING", params, new ApiCallback() {
            @Override
            public void callBackError(int code, String msg) {
                loadingDialog.dismiss();
                ToastUtils.showToast(CommonUtils.getResString(R.string.gamecenter_bind_score_account_fail));
                Logger.d("绑定钱包失败 errorCode == " + code + "----errorMessage" + msg);

            }

            @Override
            public void callBackSuccess(int state, Object response) {
                loadingDialog.dismiss();
                Logger.d("绑定钱包成功 state == " + state + "----result == " + response);
                ToastUtils.showToast(CommonUtils.getResString(R.string.gamecenter_bind_score_account_suc), true);

                CommonUtils.setValueToSP(BindWalletActivity.this, "account", "hasBindScore", "true");
                // Keeps the in-memory flag in step with the "true" just stored, so other screens
                // see the binding without rereading preferences.
                CacheValue.hasBindPack = true;
                CommonUtils.hideKeyboard(BindWalletActivity.this);
                exitPage();
            }
        });

    }

    /*注册校验手机号*/
    private boolean checkPhone() {
        boolean checkResult = true;
        // A failing number takes focus and shows the error text; a passing one switches the error
        // line off, clearing an earlier error.
        if (!CommonUtils.validatePhone(phoneView.getText().toString().trim())) {
            checkResult = false;
            phoneView.requestFocus();
            phoneInputLayout.setError(CommonUtils.getResString(R.string.gamecenter_pw_inputerr));
        } else {
            phoneInputLayout.setErrorEnabled(false);
        }
        return checkResult;

    }

    /*注册校验验证码*/
    private boolean checkVerifyCode() {
        boolean checkResult = true;
        // Only emptiness after trimming is checked here.
        if (TextUtils.isEmpty(verifyCodeInput.getText().toString().trim())) {
            checkResult = false;
            verifyCodeInput.requestFocus();
            verifyInputLayout.setError(CommonUtils.getResString(R.string.gamecenter_input_message_error));
        } else {
            verifyInputLayout.setErrorEnabled(false);
        }
        return checkResult;
    }
}
