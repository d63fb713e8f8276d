// Stand-in for the vivo account SDK (a sign-in service, not rebuilt; see README).
// login asks in a dialog and signs in one local account, made once and kept in this
// stand-in's own preferences; exit asks in a dialog; real-name info is never available.
package com.vivo.unionsdk.open;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.util.UUID;

public class VivoUnionSDK {
    private static VivoAccountCallback accountCallback;

    /**
     * The body is empty, so the app id and debug flag are ignored here, unlike the vivo SDK, which
     * sets itself up from them.
     */
    public static void initSdk(Context context, String appId, boolean debug) {
    }

    public static void registerAccountCallback(Activity activity, VivoAccountCallback callback) {
        accountCallback = callback;
    }

    public static void login(final Activity activity) {
        final VivoAccountCallback callback = accountCallback;
        new AlertDialog.Builder(activity).setTitle("vivo帐号")
                .setMessage("使用vivo帐号登录游戏")
                .setCancelable(false)
                .setPositiveButton("登录", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences sp = activity.getSharedPreferences("vivo_union_account", Context.MODE_PRIVATE);
                        String openId = sp.getString("openId", null);
                        if (openId == null) {
                            openId = UUID.randomUUID().toString().replace("-", "");
                            sp.edit().putString("openId", openId).commit();
                        }
                        // The auth token is a new random UUID on each login and is checked
                        // nowhere, unlike the vivo SDK's token, which comes from its sign-in
                        // service.
                        callback.onVivoAccountLogin("vivo" + openId.substring(0, 8), openId, UUID.randomUUID().toString());
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onVivoAccountLoginCancel();
                    }
                }).show();
    }

    public static void getRealNameInfo(Activity activity, VivoRealNameInfoCallback callback) {
        callback.onGetRealNameInfoFailed();
    }

    public static void exit(Activity activity, final VivoExitCallback callback) {
        new AlertDialog.Builder(activity).setTitle("退出游戏")
                .setMessage("确定要退出游戏吗？")
                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onExitConfirm();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onExitCancel();
                    }
                }).show();
    }
}
