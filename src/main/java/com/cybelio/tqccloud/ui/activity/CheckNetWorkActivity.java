/*
 * Shows a hint screen asking the user to check the network, with an underlined link. Tapping the
 * link opens the network setup screen and passes along the Bluetooth address this screen was
 * started with.
 */
package com.cybelio.tqccloud.ui.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import com.cybelio.tqccloud.R;
import com.cybelio.tqccloud.base.BaseActivity;
import com.cybelio.tqccloud.utils.Logger;

public class CheckNetWorkActivity extends BaseActivity {
    /**
     * Taken from the launching intent under "blueToothAddress" and forwarded unchanged. It is null
     * if the extra was absent.
     */
    private String bluetoothAddress;

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_checknetwork);
        findViewById(R.id.normal_back).setOnClickListener(this);
        ((TextView)findViewById(R.id.gamecenter_title)).setText(R.string.check_net_work);
        ((TextView) findViewById(R.id.tv_set_network)).getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
    }

    @Override
    protected void initData() {
        bluetoothAddress = getIntent().getStringExtra("blueToothAddress");
        Logger.d("获取的蓝牙地址是 === "+bluetoothAddress);
    }

    @Override
    public void onClick(View v) {
        // BaseActivity's own click handling runs first, and then this screen's ids are handled.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.normal_back:
                finish();
                break;
            case R.id.tv_set_network:
                // The address is forwarded under the same key it arrived with.
                Intent intent = new Intent();
                intent.putExtra("blueToothAddress",bluetoothAddress);
                intent.setClass(CheckNetWorkActivity.this, NetWorkSetActivity.class);
                startActivity(intent);
                break;
        }
    }
}
