/*
 * Confirms a TQC withdrawal: it shows the amounts and wallet address passed in the launching
 * Intent, sends an SMS code to the user's phone, and posts that code with the actual amount to the
 * transport endpoint. The send-code countdown runs through a shared Timer whose CountdownTask
 * posts message 1 each second to the Handler, which updates the button on the main thread. The
 * send time is stored in shared preferences under "SENDCODE"/"SENDCODE_TRANSPORTTQC", so reopening
 * the page resumes the remaining seconds. On success it builds a HistoryExtract record, opens
 * ExtractDetailActivity, zeroes the cached TQC count, flags a refresh and exits.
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
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.cybelio.tqccloud.R;
import com.cybelio.tqccloud.base.BaseActivity;
import com.cybelio.tqccloud.bean.HistoryExtract;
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

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TransportTQCActivity extends BaseActivity {

    /**
     * 全部TQC数量
     */
    private TextView tqcNumberView;
    /**
     * 实际到账数量
     */
    private TextView actualAmountView;
    /**
     * 手续费
     */
    private TextView chargeView;

    /**
     * 服务费
     */
    private TextView serviceChargeView;

    /**
     * 钱包地址
     */
    private TextView walletAddressView;

    /**
     * 手机号码布局视图
     */
    private TextInputLayout phoneInputLayout;
    /**
     * 手机号码视图
     */
    private TextView phoneView;
    /**
     * 验证码布局视图
     */
    private TextInputLayout verifyInputLayout;
    /**
     * 验证码视图
     */
    private EditText verifyCodeEdit;
    /**
     * 发送验证码视图
     */
    private Button sendCodeButton;

    /** 提交审核视图 */
    private Button commitButton;

    /**
     * 钱包地址
     */
    private String walletAddress;

    /**
     * Filled from the "fee" Intent extra in initData, shown in chargeView and copied into the
     * history record on success.
     */
    private String transferFee;
    /**
     * Fraction string from the "feeRage" extra; initData renders it as a percentage.
     */
    private String feeRate;
    /**
     * The "tqcNumber" extra; it is shown in actualAmountView, and commitTransport sends that
     * view's text as the amount.
     */
    private String realTqcNumber;

    /**
     * One Timer serves every countdown on this page. exitPage and onDestroy cancel it, and a
     * cancelled Timer rejects any further schedule call.
     */
    private Timer timer = new Timer();
    /**
     * Every scheduled countdown task is appended here; cancelCountdown only ever cancels the last
     * entry, and the list is never cleared.
     */
    private List<CountdownTask> countdownTasks = new LinkedList<>();
    /**
     * Remaining seconds shown on the send-code button, written by startSendCodeCountdown and
     * decremented once per Handler tick.
     */
    private long countdownSeconds = 0;

    /**
     * Runs on the Timer's background thread, so it only posts a message and leaves all view
     * changes to the Handler.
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
     * Created with the no-argument constructor while the activity is being built, so it binds to
     * the main thread's Looper and may touch views.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Decrement comes before the check, so a start value of 3 shows 2, then 1,
                    // then restores the normal label on the third tick.
                    countdownSeconds--;
                    if (countdownSeconds != 0) {
                        // The resource string is a format pattern that takes the remaining seconds
                        // as its argument.
                        String string = getResources().getString(R.string.gamecenter_send_verifycode_usable);
                        String format = String.format(string, countdownSeconds);
                        sendCodeButton.setText(format);
                    } else {
                        sendCodeButton.setText(R.string.gamecenter_send_verifycode);
                        sendCodeButton.setEnabled(true);
                        // Stops only the finished task; the Timer itself stays usable for the next
                        // send.
                        cancelCountdown();
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };


    /**
     * 开始发送验证码倒计时
     * @param isResume 是否重新进入页面 （是：带着上次记录 不是：从头开始）
     */
    private void startSendCodeCountdown(boolean isResume) {
        // Current time in whole epoch seconds, the same unit that is stored in shared preferences.
        long sendCodeSeconds = System.currentTimeMillis()/1000;
        if (isResume) {// 重新进入页面
            String lastSendCodeSeconds = CommonUtils.getValueFromSP(this, "SENDCODE",
                    "SENDCODE_TRANSPORTTQC");
            // An empty stored value means there is no recorded send time, so no countdown is
            // resumed.
            if (!lastSendCodeSeconds.isEmpty()) {
                // Elapsed seconds since the last send; for example, a stored 1000 with a current
                // time of 1020 gives 20, leaving COUNTDOWN_VALUE minus 20 seconds.
                sendCodeSeconds = (sendCodeSeconds - Long.valueOf(lastSendCodeSeconds));
                // If the elapsed time is zero or less, or the full countdown has passed, nothing
                // is scheduled and the button stays enabled.
                if (sendCodeSeconds > 0 && sendCodeSeconds < CV.COUNTDOWN_VALUE) {
                    countdownSeconds = CV.COUNTDOWN_VALUE - sendCodeSeconds;
                    CountdownTask countdownTask = new CountdownTask();
                    countdownTasks.add(countdownTask);
                    // The first tick comes after one second, then one per second.
                    timer.schedule(countdownTask, 1000, 1000);
                    sendCodeButton.setEnabled(false);
                }
            }
        } else {// 正常进入
            // The start time is saved before the countdown starts, so leaving and reopening the
            // page cannot reset the wait.
            CommonUtils.setValueToSP(this, "SENDCODE",
                    "SENDCODE_TRANSPORTTQC", String.valueOf(sendCodeSeconds));
            countdownSeconds = CV.COUNTDOWN_VALUE;
            CountdownTask countdownTask = new CountdownTask();
            countdownTasks.add(countdownTask);
            timer.schedule(countdownTask, 1000, 1000);
            sendCodeButton.setEnabled(false);
        }
    }

    private void cancelCountdown() {
        int size = countdownTasks.size();
        if (size >= 1) {
            countdownTasks.get(size - 1).cancel();
        }
    }

    /**
     * 退出页面
     */
    private void exitPage() {
        CommonUtils.hideKeyboard(TransportTQCActivity.this);
        // Cancel stops every task still scheduled on this Timer, and purge drops the cancelled
        // tasks from its queue before the activity finishes.
        timer.cancel();
        timer.purge();
        finish();
    }

    @Override
    protected void onDestroy() {
        // Covers destruction that does not pass through exitPage, so no tick is posted to a dead
        // activity's views.
        timer.cancel();
        super.onDestroy();
    }

    /**
     * 提交审核接口
     */
    private void commitTransport() {
        // The dialog cannot be cancelled, so the user cannot submit again until one of the
        // callbacks dismisses it.
        final LoadingDialog dialog = new LoadingDialog(this);
        dialog.setCancelable(false);
        dialog.show();
        Map<String, String> header = new HashMap<>();
        // The header carries the device IMEI and the session token, and getJsonObject combines it
        // with the body into one request object.
        header.put("address", CommonUtils.getImei());
        header.put("token", CacheValue.token);
        Map<String, String> body = new HashMap<>();
        body.put("msg_code",verifyCodeEdit.getText().toString().trim());
        // The amount sent is the text of actualAmountView, which initData set from the "tqcNumber"
        // extra.
        body.put("tqcNumber",actualAmountView.getText().toString());
        JsonObject stringHttpJson = CommonUtils.getJsonObject(header, body);
        NetOkhttpUtils.connectByPostAsyncTQC(Url.transportTQC, "STRING",
                stringHttpJson, new ApiCallback() {
                    @Override
                    public void callBackSuccess(int state, Object msg) {

                        dialog.dismiss();
                        ToastUtils.showToast(CommonUtils.getResString(R.string.gamecenter_extract_suc));
                        Logger.d("提取TQC成功  state" + state + "--- msg" + msg.toString());

                        Intent intent = new Intent(TransportTQCActivity.this, ExtractDetailActivity.class);

                        // The record is built locally from this page's values with status "0", not
                        // from the server response, and is handed to the detail page.
                        HistoryExtract historyExtract = new HistoryExtract();

                        //获取当前时间  格式yyyy-MM-dd HH:mm:ss
                        Date date = new Date();
                        SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String nowTime = sdfTime.format(date);
                        historyExtract.setGrantData(nowTime);
                        historyExtract.setPackAddress(walletAddress);
                        // Reads the cached total before it is zeroed below, so this line must stay
                        // ahead of that reset.
                        historyExtract.setTqcNumber(CacheValue.tQCNum);
                        historyExtract.setRealTqcNumber(realTqcNumber);
                        historyExtract.setTransferFee(transferFee);
                        historyExtract.setFeeRage(feeRate);
                        historyExtract.setStatus("0");

                        intent.putExtra("extractRecord", historyExtract);
                        startActivity(intent);
                        // 把缓存中的tqc数量置为0，并标记需要刷新
                        CacheValue.tQCNum = "0";
                        // Setting the refresh flag lets other screens know that the cached balance
                        // is stale.
                        CacheValue.needToRefresh = true;
                        // Runs after startActivity, so the detail page opens and this page closes,
                        // cancelling its Timer.
                        exitPage();
                    }

                    @Override
                    public void callBackError(int errorCode, String e) {
                        dialog.dismiss();
                        // The server's error text is shown to the user as it arrives.
                        ToastUtils.showToast(e);
                        Logger.d("提取TQC失败 errorCode == " + errorCode + "--- errorMessage === " + e);
                    }
                });
    }

    /**
     * Returns false, focuses the phone field and sets an error when CommonUtils.validatePhone
     * rejects the trimmed number; otherwise it clears any earlier error.
     */
    private boolean validatePhone() {
        boolean validate = true;
        String phone = phoneView.getText().toString().trim();
        if (!CommonUtils.validatePhone(phone)) {
            validate = false;
            phoneView.requestFocus();
            phoneInputLayout.setError(CommonUtils.getResString(R.string.gamecenter_pw_inputerr));
        } else {
            phoneInputLayout.setErrorEnabled(false);
        }
        return validate;
    }

    /**
     * Only checks that the trimmed code is not empty; the server checks whether it is correct.
     */
    private boolean validateVerifyCode() {
        boolean validate = true;
        String verifyCode = verifyCodeEdit.getText().toString().trim();
        if (TextUtils.isEmpty(verifyCode)) {
            validate = false;
            verifyCodeEdit.requestFocus();
            verifyInputLayout.setError(CommonUtils.getResString(R.string.gamecenter_input_message));
        } else {
            verifyInputLayout.setErrorEnabled(false);
        }
        return validate;
    }

    /**
     * 初始化视图
     */
    @Override
    protected void initViews() {
        setContentView(R.layout.activity_transporttqc);
        TextView title = findViewById(R.id.gamecenter_title);
        title.setText(R.string.transport_confirm);
        ImageView back = findViewById(R.id.normal_back);
        // The back arrow goes through exitPage so the countdown Timer is cancelled before
        // finishing.
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                exitPage();
            }
        });

        tqcNumberView = findViewById(R.id.tv_tqcNum);
        actualAmountView = findViewById(R.id.tv_actualAmount);
        chargeView = findViewById(R.id.tv_charge);
        serviceChargeView = findViewById(R.id.tv_serviceCharge);
        walletAddressView = findViewById(R.id.tv_wallet_address);

        phoneInputLayout = findViewById(R.id.til_registerPhone);
        phoneView = findViewById(R.id.et_phone);
        verifyInputLayout = findViewById(R.id.til_registVerify);
        verifyCodeEdit = findViewById(R.id.et_registVerify);
        sendCodeButton = findViewById(R.id.btn_sendCode);
        commitButton = findViewById(R.id.btn_commit);

        // Must come after sendCodeButton is looked up, because a resumed countdown disables that
        // button.
        startSendCodeCountdown(true);
    }

    @Override
    protected void initData() {
        walletAddress = getIntent().getStringExtra("WalletAddress");
        transferFee = getIntent().getStringExtra("fee");
        feeRate = getIntent().getStringExtra("feeRage");
        realTqcNumber = getIntent().getStringExtra("tqcNumber");

        actualAmountView.setText(realTqcNumber);
        chargeView.setText(transferFee);
        // The "feeRage" extra must be a numeric string, or BigDecimal throws here. The value
        // is a fraction: "0.05" shows as "5%".
        BigDecimal rate = new BigDecimal(feeRate).movePointRight(2);
        serviceChargeView.setText(rate.toPlainString() +"%");
        // The total balance comes from the in-memory cache, not from the Intent.
        tqcNumberView.setText(CacheValue.tQCNum);
        phoneView.setText(CacheValue.phone);
        walletAddressView.setText(walletAddress);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_sendCode:// 发送验证码
                if (validatePhone()) {// 校验手机号码
                    // The countdown and its stored time start before the SMS request, whatever the
                    // result of sendMsgCode.
                    startSendCodeCountdown(false);
                    verifyCodeEdit.requestFocus();
                    // Puts the cursor at the end of any code already typed.
                    verifyCodeEdit.setSelection(verifyCodeEdit.getText().toString().length());
                    NetWorkUtil.sendMsgCode(phoneView.getText().toString().trim(), CV.TransportTQC);
                }
                break;
            case R.id.btn_commit:
                // Submission needs only a non-empty code; the fields already shown supply the rest
                // of the request.
                if (validateVerifyCode()) {
                    commitTransport();
                }
                break;
            default:
                break;
        }
    }
}
