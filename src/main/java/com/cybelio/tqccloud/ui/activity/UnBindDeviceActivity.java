/*
 * Unbinds a TQC device after SMS verification: it shows the name and MAC address of the TQCDevice
 * passed as the "device" extra, sends a code, and posts the device's pkId with the code to the
 * unbind endpoint. The send-code countdown uses the same Timer, CountdownTask and Handler pattern,
 * persisted under "SENDCODE_UNBINDDEVICE", so its wait is kept apart from other pages. On success
 * it sets result code CV.unBindDevice for the caller and exits; on failure it shows a fixed
 * message.
 */
package com.cybelio.tqccloud.ui.activity;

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
import com.cybelio.tqccloud.bean.TQCDevice;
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

public class UnBindDeviceActivity extends BaseActivity {

	/** 设备名称 */
	private TextView deviceNameView;
	/** 设备MAC地址 */
	private TextView deviceAddressView;
	/** 手机号码布局视图 */
	private TextInputLayout phoneInputLayout;
	/** 验证码布局视图 */
	private TextInputLayout verifyInputLayout;
	/** 手机号码视图 */
	private TextView phoneView;
	/** 验证码视图 */
	private EditText verifyCodeEdit;
	/** 发送验证码视图 */
	private Button sendCodeButton;
	/**
	 * Remaining countdown seconds, decremented by the Handler on each tick.
	 */
	private long countdownSeconds = 0;
	/**
	 * A cancelled Timer cannot schedule again, so it is cancelled only in exitPage and onDestroy.
	 */
	private Timer timer = new Timer();
	private List<CountdownTask> countdownTasks = new LinkedList<>();
	/**
	 * Set in initData from the Intent; unbindDevice reads its pkId, so that call needs initData to
	 * have run.
	 */
	private TQCDevice device;

	/**
	 * Runs on the Timer thread and only posts a message, so all view updates stay on the main
	 * thread.
	 */
	class CountdownTask extends TimerTask {

		@Override
		public void run() {
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
		}
	}

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					// With 2 seconds left, the next tick shows 1 and the one after restores the
					// label and enables the button.
					countdownSeconds--;
					if (countdownSeconds != 0) {
						String string = getResources().getString(R.string.gamecenter_send_verifycode_usable);
						String format = String.format(string, countdownSeconds);
						sendCodeButton.setText(format);
					} else {
						sendCodeButton.setText(R.string.gamecenter_send_verifycode);
						sendCodeButton.setEnabled(true);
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
	 * @param isResume
	 *            是否重新进入页面 （是：带着上次记录 不是：从头开始）
	 */
	private void startSendCodeCountdown(boolean isResume) {
		// Epoch seconds, matching the stored send time.
		long sendCodeSeconds = System.currentTimeMillis() / 1000;
		if (isResume) {// 重新进入页面
			String lastSendCodeSeconds = CommonUtils.getValueFromSP(this, "SENDCODE",
					"SENDCODE_UNBINDDEVICE");
			if (!lastSendCodeSeconds.isEmpty()) {
				// Seconds since the last stored send; a countdown is resumed only if this is above
				// zero and below COUNTDOWN_VALUE.
				sendCodeSeconds = (sendCodeSeconds - Long.valueOf(lastSendCodeSeconds));
				if (sendCodeSeconds > 0 && sendCodeSeconds < CV.COUNTDOWN_VALUE) {
					countdownSeconds = CV.COUNTDOWN_VALUE - sendCodeSeconds;
					CountdownTask countdownTask = new CountdownTask();
					countdownTasks.add(countdownTask);
					timer.schedule(countdownTask, 1000, 1000);
					sendCodeButton.setEnabled(false);
				}
			}
		} else {// 正常进入
			// Stores the send time so that reopening the page resumes the remaining wait rather
			// than starting over.
			CommonUtils.setValueToSP(this, "SENDCODE", "SENDCODE_UNBINDDEVICE",
					String.valueOf(sendCodeSeconds));
			countdownSeconds = CV.COUNTDOWN_VALUE;
			CountdownTask countdownTask = new CountdownTask();
			countdownTasks.add(countdownTask);
			timer.schedule(countdownTask, 1000, 1000);
			sendCodeButton.setEnabled(false);
		}
	}

	/**
	 * Cancels only the most recently scheduled task; the Timer keeps running for later sends.
	 */
	private void cancelCountdown() {
		int size = countdownTasks.size();
		if (size >= 1) {
			countdownTasks.get(size - 1).cancel();
		}
	}

	/** 退出页面 */
	private void exitPage() {
		CommonUtils.hideKeyboard(UnBindDeviceActivity.this);
		// After this call the Timer cannot schedule again, so it belongs only on the exit path
		// and in onDestroy.
		timer.cancel();
		timer.purge();
		finish();
	}

	@Override
	protected void onDestroy() {
		// Stops any tasks still scheduled when the activity is destroyed without going through
		// exitPage.
		timer.cancel();
		super.onDestroy();
	}

	// 解绑设备
	private void unbindDevice() {
		// setCancelable is not called here, so the dialog keeps LoadingDialog's default cancel
		// behaviour.
		final LoadingDialog dialog = new LoadingDialog(this);
		dialog.show();
		Map<String, String> header = new HashMap<>();
		header.put("address", CommonUtils.getImei());
		header.put("token", CacheValue.token);
		Map<String, String> body = new HashMap<>();
		// The device's pkId identifies which binding the server removes.
		body.put("deviceId",device.getPkId());
		body.put("msg_code",verifyCodeEdit.getText().toString().trim());
		JsonObject stringHttpJson = CommonUtils.getJsonObject(header, body);
		NetOkhttpUtils.connectByPostAsyncTQC(Url.unbindDevice, "STRING",
				stringHttpJson, new ApiCallback() {
					@Override
					public void callBackSuccess(int state, Object msg) {
						dialog.dismiss();
						Logger.d("解绑成功 state == " + state + "----result == " + msg);
						ToastUtils.showToast(CommonUtils.getResString(R.string.gamecenter_unbind_suc), true);
						// The result code is set before exitPage finishes the activity, so the
						// caller receives CV.unBindDevice.
						setResult(CV.unBindDevice);
						exitPage();
					}

					@Override
					public void callBackError(int errorCode, String e) {
						dialog.dismiss();
						// The user sees a fixed failure message, and the server's error text goes
						// only to the log.
						ToastUtils.showToast(CommonUtils.getResString(R.string.gamecenter_unbind_fail));
						Logger.d("解绑失败 errorCode == " + errorCode + "----errorMessage" + e);
					}
				});
	}

	private boolean validateVerifyCode() {
		boolean validate = true;
		String verifyCode = verifyCodeEdit.getText().toString().trim();
		// Only checks for an empty trimmed code; correctness is left to the server.
		if (TextUtils.isEmpty(verifyCode)) {
			validate = false;
			verifyCodeEdit.requestFocus();
			verifyInputLayout.setError("输入的验证码有误,请检查");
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
		setContentView(R.layout.activity_unbind_device);
		ImageView backView = findViewById(R.id.normal_back);
		TextView title = findViewById(R.id.gamecenter_title);
		title.setText(R.string.unbind_device);
		deviceNameView = findViewById(R.id.tv_device_name);
		deviceAddressView =  findViewById(R.id.tv_device_address);


		phoneInputLayout = findViewById(R.id.til_registerPhone);
		verifyInputLayout = findViewById(R.id.til_registVerify);
		phoneView = findViewById(R.id.et_phone);
		verifyCodeEdit = findViewById(R.id.et_registVerify);
		sendCodeButton = findViewById(R.id.btn_sendCode);
		Button commitButton = findViewById(R.id.btn_commit);

	}

	@Override
	protected void initData() {
		// The launching Intent must carry a TQCDevice under "device", or the next line fails on
		// null.
		device = (TQCDevice)getIntent().getSerializableExtra("device");
		deviceNameView.setText(device.getDeviceName());
		deviceAddressView.setText(device.getMacAddress());
		CommonUtils.getValueFromSP(this, "account", "telephone");
		phoneView.setText(CacheValue.phone);
		// The countdown is resumed here, after initViews has found sendCodeButton, which this call
		// may disable.
		startSendCodeCountdown(true);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()){
			// The back view is handled in onClick and goes through exitPage, so the Timer is
			// cancelled before finishing.
			case R.id.normal_back:
				exitPage();
				break;
			case R.id.btn_sendCode:
				verifyCodeEdit.requestFocus();
				// The countdown starts and its time is stored before the SMS request is sent.
				startSendCodeCountdown(false);
				NetWorkUtil.sendMsgCode(phoneView.getText().toString().trim(), CV.unBindTQCDevice);
				break;
			case R.id.btn_commit:
				if (validateVerifyCode()) {
					unbindDevice();
				}
				break;
			default:
				break;
		}

	}
}
