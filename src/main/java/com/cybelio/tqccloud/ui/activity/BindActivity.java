/*
 * Guides an account with no bound device either to scan a device QR code or to skip to the main
 * screen. Scanning may first ask for the camera permission. The scan result goes to
 * NetWorkUtil.decoderQRCode, and once the network setup screen returns, the user is sent to
 * MainActivity.
 */
package com.cybelio.tqccloud.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.view.View;

import com.cybelio.tqccloud.R;
import com.cybelio.tqccloud.base.BaseActivity;
import com.cybelio.tqccloud.utils.CV;
import com.cybelio.tqccloud.utils.CommonUtils;
import com.cybelio.tqccloud.utils.Logger;
import com.cybelio.tqccloud.utils.NetWorkUtil;
import com.cybelio.tqccloud.utils.ToastUtils;

/**
 * 账号还没有绑定设备时的引导页：扫码绑定设备，或跳过进入首页
 */
public class BindActivity extends BaseActivity {

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_bind);
        findViewById(R.id.btn_bind_scan).setOnClickListener(this);
        findViewById(R.id.tv_bind_skip).setOnClickListener(this);
    }

    @Override
    protected void initData() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_bind_scan:
                CommonUtils.doscan(this, CV.TIPTYPE_DEVICE);
                break;
            case R.id.tv_bind_skip:
                goToMain();
                break;
        }
    }

    /**
     * Finishes this screen so that back from the main screen does not return here.
     */
    private void goToMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the CV.CAMERA request is handled; a grant starts the scan directly, and a denial
        // shows a toast.
        if (requestCode == CV.CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                CommonUtils.startScan(this, CV.TIPTYPE_DEVICE);
            } else {
                ToastUtils.showToast(CommonUtils.getResString(R.string.gamecenter_no_photo_per));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 扫码结果交给decoderQRCode，绑定成功后联网设置页返回(1018)时进入首页
        if (requestCode == CV.REQCODE_FROM_CAPTURE_DEVICE && data != null) {
            String result = data.getStringExtra(CV.INTENT_EXTRA_KEY_QR_SCAN);
            Logger.d("扫描结果是 result  == " + result);
            NetWorkUtil.decoderQRCode(this, result);
        } else if (resultCode == CV.RESULT_CODE_QR_SCAN && data == null) {
            ToastUtils.showToast(CommonUtils.getResString(R.string.gamecenter_scan_tip));
        } else if (requestCode == CV.REQUESTCODE_BINDTONETSET) {
            goToMain();
        }
    }
}
