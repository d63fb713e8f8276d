/*
 * Sets the layout from getLayoutRes and then calls initAdParams during onCreate. Subclasses reach
 * loadAd through initView. The base loadAd, showAd and onClick bodies are empty hooks for
 * subclasses to fill.
 */
package com.zm.czsgz.vivo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

public abstract class BaseActivity extends Activity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A zero resource id means no layout, so setContentView is skipped.
        if (getLayoutRes() != 0) {
            setContentView(getLayoutRes());
        }
        initAdParams();
    }

    protected abstract int getLayoutRes();

    protected abstract void initAdParams();

    protected void initView() {
        loadAd();
    }

    protected void loadAd() {
    }

    protected void showAd() {
    }

    @Override
    public void onClick(View v) {

    }

    protected void startActivity(Class<? extends Activity> activity) {
        startActivity(new Intent(this, activity));
    }

    protected void showTip(String tip) {
        Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
    }
}
