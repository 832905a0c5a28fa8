/*
 * Static about screen that shows its title and the current version name, and closes from its back
 * control.
 */
package com.cybelio.tqccloud.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.cybelio.tqccloud.R;
import com.cybelio.tqccloud.utils.CommonUtils;

/**
 * 关于我们：应用名称和版本号
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.gamecenter_title)).setText(R.string.lbl_about);
        ((TextView) findViewById(R.id.tv_about_version)).setText(getString(R.string.currentVersion) + ":" + CommonUtils.getVersionName(this));
    }

    /**
     * Has the public View-parameter signature that a layout android:onClick attribute needs;
     * nothing in this class registers it, and only normal_back reacts.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.normal_back) {
            finish();
        }
    }
}
