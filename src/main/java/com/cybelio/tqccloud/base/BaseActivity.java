/*
 * Base activity whose onCreate runs the superclass setup, then initViews, then initData, so data
 * setup can rely on views already existing; its onClick is empty until a subclass overrides it.
 */
package com.cybelio.tqccloud.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    protected abstract void initViews();

    protected abstract void initData();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initData();
    }

    @Override
    public void onClick(View v) {

    }
}
