/*
 * Shows the privacy text once and records consent under "isPrivacy" in the "share" preferences;
 * after that, each launch skips straight to LaunchActivity. Touch listeners scale the agree and
 * disagree buttons as press feedback, and onClick compares ids looked up by name through getResId.
 * On every path, onCreate also calls closeAndroidPDialog, which uses reflection on framework
 * classes.
 */
package com.zm.czsgz.vivo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class YSWordActivity extends Activity implements View.OnClickListener, View.OnTouchListener {
    private Button btn_Agree,btn_DisAgree;
    private Context mContext;
    /**
     * Set on the first accepted agree click so that repeated taps can't store the flag and start
     * LaunchActivity twice.
     */
    private boolean isClose=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this.getApplicationContext();

        SharedPreferences sp = getSharedPreferences("share",MODE_PRIVATE);
        boolean isPrivacy = sp.getBoolean("isPrivacy", false) ;

        // finish only schedules the close, so the startActivity call after it still runs.
        if(isPrivacy){
            this.finish();
            Intent intent = new Intent(YSWordActivity.this, LaunchActivity.class);
            startActivity(intent);
        }else {
            setContentView(R.layout.activity_main);
            btn_Agree=findViewById(R.id.btn_agree);
            btn_Agree.setOnTouchListener(this);
            btn_DisAgree=findViewById(R.id.btn_disagree);
            btn_DisAgree.setOnTouchListener(this);
            init();
        }

        closeAndroidPDialog();
    }

    private void init(){
        TextView tv_content=findViewById(R.id.tv_content);
        String contents = "";
        // The privacy text is split over four string resources and joined in this order.
        contents+=getString(R.string.Privacy1);
        contents+=getString(R.string.Privacy2);
        contents+=getString(R.string.Privacy3);
        contents+=getString(R.string.Privacy4);
        tv_content.setText(contents);
        ScrollView sv=findViewById(R.id.sv);
        // Makes reading start at the top of the text.
        sv.scrollTo(0,0);
    }
    @Override
    public void onClick(View v) {
        SharedPreferences sp = getSharedPreferences("share",MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        int id = v.getId();
        // Disagree only closes this screen and stores nothing, so the text appears again on the
        // next launch.
        if (id == getResId("btn_disagree", "id")) {
            this.finish();
        }
        if (id == getResId("btn_agree", "id") && !isClose) {
            isClose = true;
            editor.putBoolean("isPrivacy", true);
            editor.commit();
            this.finish();
            Intent intent = new Intent(YSWordActivity.this, LaunchActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (view.getId() == R.id.btn_agree) {
                    btn_Agree.setScaleX(0.75f);
                    btn_Agree.setScaleY(0.75f);
                } else if (view.getId() == R.id.btn_disagree) {
                    btn_DisAgree.setScaleX(0.75f);
                    btn_DisAgree.setScaleY(0.75f);
                }
                break;
            case MotionEvent.ACTION_UP:

                if (view.getId() == R.id.btn_agree ) {
                    btn_Agree.setScaleX(0.8f);
                    btn_Agree.setScaleY(0.8f);
                } else if (view.getId()==R.id.btn_disagree) {
                    btn_DisAgree.setScaleX(0.8f);
                    btn_DisAgree.setScaleY(0.8f);
                }
                break;
        }

        return false;
    }

    /**
     * getIdentifier returns 0 when no resource with that name and type exists in this package.
     */
    public int getResId(String name, String defType) {
        return mContext.getResources().getIdentifier(name, defType, mContext.getPackageName());
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    /**
     * 关闭安卓p弹框
     */
    private void closeAndroidPDialog(){
        try {
            // Loads a hidden framework class and makes its String constructor accessible; any
            // failure, such as the class being absent, is only printed.
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");

            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);

            declaredConstructor.setAccessible(true);
        } catch (Exception e) {

            e.printStackTrace();

        }
        try {

            // Gets the current ActivityThread through its static method and sets its
            // mHiddenApiWarningShown field to true, so the framework treats that warning as
            // already shown. Any reflection failure is printed and ignored.
            Class cls = Class.forName("android.app.ActivityThread");

            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");

            declaredMethod.setAccessible(true);

            Object activityThread = declaredMethod.invoke(null);

            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");

            mHiddenApiWarningShown.setAccessible(true);

            mHiddenApiWarningShown.setBoolean(activityThread, true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
