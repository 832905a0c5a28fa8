/*
 * Lets the user bind a score account to a wallet: the bind button starts a QR scan, and a scanned
 * address that passes CommonUtils.checkAddress is handed to BindWalletActivity in bindWallet mode.
 * onActivityResult handles both the scan result and the return from that binding screen, and a
 * granted camera permission starts the scan again. An underlined link opens a fixed website in an
 * external app.
 */
package com.cybelio.tqccloud.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cybelio.tqccloud.R;
import com.cybelio.tqccloud.ui.view.ConfirmDialogBuilder;
import com.cybelio.tqccloud.utils.CommonUtils;
import com.cybelio.tqccloud.utils.CV;
import com.cybelio.tqccloud.utils.ToastUtils;

public class BindScoreActivity extends AppCompatActivity implements View.OnClickListener {
	private Button bindButton = null;
	private TextView titleView = null;
	private ImageView backButton = null;
	private TextView urlView = null;
	private int scanResultCode = CV.RESULT_CODE_QR_SCAN;
	private boolean pending = false;
	//提示视图
	private ConfirmDialogBuilder popupView = null;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gamecenter_bind_score);
		initView();
	}

	private void initView() {
		bindButton = findViewById(R.id.bind_bindtqc);
		bindButton.setOnClickListener(this);
		titleView = findViewById(R.id.gamecenter_title);
		titleView.setText(R.string.gamecenter_bind_scoreacc);
		backButton = findViewById(R.id.normal_back);
		backButton.setOnClickListener(this);
		urlView = findViewById(R.id.tqc_url);
		urlView.setOnClickListener(this);
		// setFlags replaces the paint's flags with the underline flag alone, so urlView reads as a
		// link.
		urlView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
	}

	private void closeActivity(){
		finish();
	}

	private void openWebsite(){
		Intent websiteintent = new Intent();
		websiteintent.setAction("android.intent.action.VIEW");
		// Opened through ACTION_VIEW, so whichever installed app handles web links shows it.
		Uri content_url = Uri.parse("http://wallet-site.example/");
		websiteintent.setData(content_url);
		startActivity(websiteintent);
	}

	@Override
	public void onBackPressed() {
		// System back does the same as the back arrow: it only finishes this screen.
		closeActivity();
	}

	@Override
	public void onClick(View v) {
			switch (v.getId()){
				case R.id.bind_bindtqc:
					// The same tip type is passed when onRequestPermissionsResult starts the scan
					// after a camera grant.
					CommonUtils.doscan(this,CV.TIPTYPE_SCOREACCOUNT);
					break;
				case R.id.normal_back:
					closeActivity();
					break;
				case R.id.tqc_url:
					openWebsite();
					break;
				default:
			}
	  }
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Branch order matters: a capture result with data is handled first, then a data-less
		// result with the QR-scan result code only shows a tip, and any other return from the
		// binding request closes this screen. A null from checkAddress starts nothing.
		if(requestCode==CV.REQCODE_FROM_CAPTURE_DEVICE&&data!=null){
			String checkResult = CommonUtils.checkAddress(data.getStringExtra("qr_scan_result"),R.string.bindwalletfaild);
			if(checkResult!=null){
				//发送绑定积分宝界面
				Intent intent = new Intent(this, BindWalletActivity.class);
				intent.putExtra("mode","bindWallet");
				intent.putExtra("WalletAddress",checkResult);
				// Started for a result, so its return reaches the last branch below and this
				// screen finishes after the binding screen does.
				startActivityForResult(intent,CV.request_bindWallet);
			}
		}else if(resultCode==CV.RESULT_CODE_QR_SCAN&&data==null){
			ToastUtils.showToast(CommonUtils.getResString(R.string.gamecenter_scan_tip));
		}else if(requestCode==CV.request_bindWallet){  //绑定页返回
			finish();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Request code 3 is handled as the scan permission result. When it is granted, the scan
		// starts for a wallet address (tip type 1001).
		if(requestCode==CV.CAMERA){
			if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED)
				CommonUtils.startScan(this,CV.TIPTYPE_SCOREACCOUNT);
			else{
				ToastUtils.showToast(CommonUtils.getResString(R.string.gamecenter_no_photo_per));
			}
		}
	}
}
