/*
 * Hosts an Egret native game view and connects it to the vivo account SDK and ad SDK. onCreate
 * configures the runtime, registers the JS-callable interfaces, initializes the runtime, then
 * attaches its root layout and initializes both SDKs; below API 23 those last steps wait for a
 * dialog confirmation. JS messages on sendToNative are parsed as JSON and dispatched to login,
 * version lookup or the reward-video screen, with replies sent back as "type|data" strings. The
 * runtime is also published statically so the reward-video activity can message the game.
 */
package com.zm.czsgz.vivo.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.vivo.mobilead.manager.VInitCallback;
import com.vivo.mobilead.manager.VivoAdManager;
import com.vivo.mobilead.model.VAdConfig;
import com.vivo.mobilead.model.VCustomController;
import com.vivo.mobilead.model.VLocation;
import com.vivo.mobilead.unified.base.VivoAdError;
import com.vivo.unionsdk.open.VivoAccountCallback;
import com.vivo.unionsdk.open.VivoExitCallback;
import com.vivo.unionsdk.open.VivoRealNameInfoCallback;
import com.vivo.unionsdk.open.VivoUnionSDK;
import com.zm.czsgz.vivo.BuildConfig;
import com.zm.czsgz.vivo.R;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private final String TAG = MainActivity.class.getSimpleName();
    /**
     * Assigned before the GL check, so onPause and onResume can forward to it even when startup
     * stopped early.
     */
    private EgretNativeAndroid nativeAndroid;
    /**
     * Set by the login callback; null means no login yet, which decides whether LoginGame starts a
     * login or replies at once.
     */
    private String vivo_openId = null;
    /**
     * Prevents registering the account callback and calling login twice; cleared on logout or
     * cancel so a later LoginGame can retry.
     */
    private boolean isLogining = false;
    /**
     * Becomes true only in the ad SDK success callback; until then an AD request re-runs InitAD
     * instead of opening the video.
     */
    private boolean adSdkInit = false;

    /**
     * Read by UnifiedRewardVideoActivity to post TipShow and RewardVideoComplete; assigned only
     * after the GL check passes.
     */
    public static EgretNativeAndroid nativeStatic;
    /**
     * app_ID goes to VivoUnionSDK.initSdk and media_ID to the ad config.
     */
    public static String cp_ID = "YOUR_CP_ID";
    public static String media_ID = "YOUR_MEDIA_ID";
    public static String app_ID = "YOUR_APP_ID";


    private static boolean isVivoPhone() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        nativeAndroid = new EgretNativeAndroid(this);

        // Without OpenGL ES 2.0 onCreate returns after the toast, leaving no content view.
        if (!nativeAndroid.checkGlEsVersion()) {
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
            return;
        }
        nativeStatic = nativeAndroid;

        /**
         * 注意！！！
         * 必须在调用nativeAndroid.initialize()之前设置以下配置才能生效
         */
        nativeAndroid.config.showFPS = false;
        nativeAndroid.config.fpsLogTime = 30;
        nativeAndroid.config.disableNativeRender = false;
        nativeAndroid.config.clearCache = false;
        nativeAndroid.config.loadingTimeout = 0;
        //启用沉浸模式。
        nativeAndroid.config.immersiveMode = true;
        //设置当使用挖孔屏时，游戏画面避开凹/挖孔区显示（画布外的EGRET.OverlayHost部分也避开），设置为false则凹/挖孔区从硬件边沿更向内部
        nativeAndroid.config.useCutout = true;
        // Registers the bridge handlers while still before initialize, alongside the other
        // configuration.
        setExternalInterfaces();

        /**
         * 有文件读写权限时使用本地预加载目录
         */
        boolean hasWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        // Both permissions are required; with either missing preloadPath becomes an empty string.
        // The directory name ends with the platform string resource.
        boolean hasReadPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (hasWritePermission && hasReadPermission) {
            nativeAndroid.config.preloadPath = "/sdcard/com.zm.czsgz/" + getString(R.string.platform);
        } else {
            nativeAndroid.config.preloadPath = "";
        }
        // No permission is requested here on any API level. Below API 23 startup continues only
        // from the positive button, so dismissing the dialog another way leaves the runtime
        // uninitialized.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            new AlertDialog.Builder(this).setTitle("权限申请通知")
                    .setMessage("游戏热更新需要获取您的文件读写权限，不允许的话可能会影响您的游戏体验")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!nativeAndroid.initialize("http://tool.egret-labs.org/Weiduan/game/index.html")) {
                                Toast.makeText(MainActivity.this, "Initialize native failed.", Toast.LENGTH_LONG).show();
                                return;
                            } else {
                                setContentView(nativeAndroid.getRootFrameLayout());
                                InitVIVO();
                                if (isVivoPhone())
                                    InitAD();
                            }
                        }
                    }).show();
        } else {
            if (!nativeAndroid.initialize("http://tool.egret-labs.org/Weiduan/game/index.html")) {
                Toast.makeText(this, "Initialize native failed.", Toast.LENGTH_LONG).show();
                return;
            }
            setContentView(nativeAndroid.getRootFrameLayout());
            InitVIVO();
            if (isVivoPhone())
                InitAD();
        }
    }

    private void InitVIVO() {
        VivoUnionSDK.initSdk(this, app_ID, false);
    }

    /**
     * Debug logging follows BuildConfig.DEBUG; the custom controller refuses location, phone
     * state, Wi-Fi state and external writes but allows personalized recommendations.
     */
    private void InitAD() {
        VAdConfig adConfig = new VAdConfig.Builder()
                .setMediaId(media_ID)
                .setDebug(BuildConfig.DEBUG)
                .setCustomController(new VCustomController() {
                    @Override
                    public boolean isCanUseLocation() {
                        return false;
                    }

                    @Override
                    public VLocation getLocation() {
                        return null;
                    }

                    @Override
                    public boolean isCanUsePhoneState() {
                        return false;
                    }

                    @Override
                    public String getImei() {
                        return null;
                    }

                    @Override
                    public boolean isCanUseWifiState() {
                        return false;
                    }

                    @Override
                    public boolean isCanUseWriteExternal() {
                        return false;
                    }

                    @Override
                    public boolean isCanPersonalRecommend() {
                        return true;
                    }
                })
                .build();


        // Initialization is asynchronous: adSdkInit flips only in suceess, and on failure it stays
        // false so the next AD request calls InitAD again.
        VivoAdManager.getInstance().init(this.getApplication(), adConfig, new VInitCallback() {
            @Override
            public void suceess() {
                Log.d("SDKInit", "suceess");
                adSdkInit = true;
            }

            @Override
            public void failed(VivoAdError vivoAdError) {
                Log.e("SDKInit", "failed: " + vivoAdError.toString());
            }
        });
    }

    /**
     * First call registers the callback and opens login; while a login is pending, later calls
     * only toast. Example: two LoginGame messages before the callback give one login and one
     * toast.
     */
    private void Login() {
        if (!isLogining) {
            isLogining = true;
            VivoUnionSDK.registerAccountCallback(MainActivity.this, new VivoAccountCallback() {
                @Override
                public void onVivoAccountLogin(String userName, String openId, String authToken) {
                    // Cached so later LoginGame messages reply LoginSuccess without calling the
                    // SDK.
                    vivo_openId = openId;
                    SendToJS("LoginSuccess", vivo_openId);
                }

                @Override
                public void onVivoAccountLogout(int i) {
                    Log.e("登录退出", "" + i);
                    isLogining = false;
                }

                @Override
                public void onVivoAccountLoginCancel() {
                    Log.e("登录取消", "");
                    isLogining = false;
                }
            });
            VivoUnionSDK.login(MainActivity.this);
        } else if (vivo_openId == null) {
            Toast.makeText(this, "正在准备登录信息...", Toast.LENGTH_SHORT).show();
        }
    }

    private void GetRealNameInfo() {
        VivoUnionSDK.getRealNameInfo(this, new VivoRealNameInfoCallback() {
            @Override
            public void onGetRealNameInfoSucc(boolean b, int i) {

            }

            @Override
            public void onGetRealNameInfoFailed() {

            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        nativeAndroid.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        nativeAndroid.resume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back opens the SDK exit dialog instead of reaching the superclass handler.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            VivoUnionSDK.exit(this, new VivoExitCallback() {
                @Override
                public void onExitCancel() {
                }

                @Override
                public void onExitConfirm() {
                    // Shuts down in order: engine, then activity, then the whole process.
                    nativeAndroid.exitGame();
                    finish();
                    System.exit(0);
                }
            });
            return false;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    /**
     * Of the four named callbacks, only sendToNative acts; the three @ handlers just log.
     */
    private void setExternalInterfaces() {
        /**
         * 设置一个js侧可调用的native接口
         */
        nativeAndroid.setExternalInterface("sendToNative", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.d("MainActivity", "Get message: " + message);

                try {
                    // Expects a JSON object with platform, event and params; a missing field
                    // throws JSONException and the message is dropped. Example:
                    // {"platform":"2","event":"AD","params":"1"} opens the reward video.
                    JSONObject json = new JSONObject(message);
                    String platform = json.getString("platform");
                    String event = json.getString("event");
                    String params = json.getString("params");

                    // Any platform value other than "2" is ignored.
                    if (platform.equals("2")) {

                        switch (event) {
                            case "LoginGame":
                                if (vivo_openId == null)
                                    Login();
                                else SendToJS("LoginSuccess", vivo_openId);
                                break;
                            case "GameVersion":
                                // Reads gameVersion from the private "share" preferences,
                                // defaulting to "1.0.0" when none is stored.
                                SharedPreferences sharedPref = getSharedPreferences("share", Context.MODE_PRIVATE);
                                String gameVersion = sharedPref.getString("gameVersion", "1.0.0");
                                SendToJS("GameVersion", gameVersion);
                                break;
                            case "AD":
                                // Values other than "0" and "1" match no case and do nothing.
                                switch (params) {
                                    case "0"://关闭广告
                                        Log.v("打开广告", "None");
                                        break;
                                    case "1"://激励广告
                                        Log.v("打开广告", "打开激励视频广告");
                                        // Before SDK success this only retries InitAD; the game
                                        // must send AD again to get the video.
                                        if (adSdkInit)
                                            startActivity(new Intent(MainActivity.this, UnifiedRewardVideoActivity.class));
                                        else if (isVivoPhone())
                                            InitAD();
                                        else
                                            SendToJS("TipShow", "当前广告功能正在开发中...");
                                        break;
                                }
                                break;
                        }
                    }
                } catch (JSONException e) {
                    // Malformed messages are only logged; nothing is sent back to JS.
                    e.printStackTrace();
                }
            }
        });

        /**
         * 引擎状态回调
         */
        nativeAndroid.setExternalInterface("@onState", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String s) {
                Log.e(TAG, "Get @onState: " + s);
            }
        });
        /**
         * 报错的时候会调用这里
         */
        nativeAndroid.setExternalInterface("@onError", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String s) {
                Log.e(TAG, "Get @onError: " + s);
            }
        });

        /**
         * 报错的时候会调用这里
         */
        nativeAndroid.setExternalInterface("@onJSError", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String s) {
                Log.e(TAG, "Get @onJSError: " + s);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Example: SendToJS("LoginSuccess", "abc") calls the JS sendToJS function with
     * "LoginSuccess|abc".
     */
    public void SendToJS(String type, String jsonData) {
        Log.v("发送消息给JS", type + '|' + jsonData);
        nativeAndroid.callExternalInterface("sendToJS", type + '|' + jsonData);
    }
}
