/*
 * Shows a vivo reward video on its own screen. BaseActivity.onCreate sets the layout and calls
 * initAdParams, which builds the ad parameters and reaches loadAd through initView. The ad is
 * shown when the SDK reports it ready and again once the video is cached. Completion sends
 * RewardVideoComplete to the game through MainActivity.nativeStatic, and a close or load failure
 * starts MainActivity and finishes this activity.
 */
package com.zm.czsgz.vivo.activity;

import android.content.Intent;
import android.util.Log;

import com.vivo.mobilead.model.BackUrlInfo;
import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.VivoAdError;
import com.vivo.mobilead.unified.base.callback.MediaListener;
import com.vivo.mobilead.unified.reward.UnifiedVivoRewardVideoAd;
import com.vivo.mobilead.unified.reward.UnifiedVivoRewardVideoAdListener;
import com.zm.czsgz.vivo.R;

public class UnifiedRewardVideoActivity extends BaseActivity {

    private static final String TAG = UnifiedRewardVideoActivity.class.getSimpleName();

    private AdParams adParams;
    private UnifiedVivoRewardVideoAd vivoRewardVideoAd;
    private boolean isLoadAndShow = false;

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_reward_video;
    }

    @Override
    protected void initAdParams() {

        // adParams must be built before initView runs, because loadAd reads it.
        String posId = "YOUR_REWARD_VIDEO_POS_ID";
        AdParams.Builder builder = new AdParams.Builder(posId);
        String activity_url_click = "vivobrowser://browser.vivo.com";
        String reward_click_button_name = "testabcdteststststststtsst";
        builder.setBackUrlInfo(new BackUrlInfo(activity_url_click, reward_click_button_name));
        adParams = builder.build();

        initView();
    }

    @Override
    protected void initView() {
        super.initView();
    }

    @Override
    protected void loadAd() {
        // Listeners are attached before loadAd so callbacks from this load reach them.
        vivoRewardVideoAd = new UnifiedVivoRewardVideoAd(this, adParams, rewardVideoAdListener);
        vivoRewardVideoAd.setMediaListener(mediaListener);
        vivoRewardVideoAd.loadAd();
    }

    @Override
    protected void showAd() {
        // Guards calls made before loadAd has created the ad object.
        if (null != vivoRewardVideoAd) {
            vivoRewardVideoAd.showAd(this);
        }
    }

    private void handleBidding() {
    }

    private UnifiedVivoRewardVideoAdListener rewardVideoAdListener = new UnifiedVivoRewardVideoAdListener() {
        @Override
        public void onAdReady() {
            if (isLoadAndShow) {
                if (vivoRewardVideoAd.getPrice() > 0) {
                    //RTB广告，需要走bidding流程
                    handleBidding();
                } else {
                    showAd();
                }
                isLoadAndShow = false;
            }
            Log.d(TAG, "onAdReady");
            showAd();
        }

        @Override
        public void onAdFailed(VivoAdError adError) {
            Log.d(TAG, "onAdFailed: " + adError.toString());
            // The failure text reaches the game as TipShow|message through the runtime that
            // MainActivity.onCreate published.
            MainActivity.nativeStatic.callExternalInterface("sendToJS", "TipShow|" + adError.getMsg());
            Intent intent = new Intent(UnifiedRewardVideoActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }

        @Override
        public void onAdClick() {
            Log.d(TAG, "onAdClick");
        }

        @Override
        public void onAdShow() {
            Log.d(TAG, "onAdShow");
        }

        @Override
        public void onAdClose() {
            Log.d(TAG, "onAdClose");
            Intent intent = new Intent(UnifiedRewardVideoActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }

        @Override
        public void onRewardVerify() {
            Log.d(TAG, "onRewardVerify");
        }
    };

    private MediaListener mediaListener = new MediaListener() {

        @Override
        public void onVideoStart() {
            Log.d(TAG, "onVideoStart");
        }

        @Override
        public void onVideoPause() {
            Log.d(TAG, "onVideoPause");
        }

        @Override
        public void onVideoPlay() {
            Log.d(TAG, "onVideoPlay");
        }

        @Override
        public void onVideoError(VivoAdError vivoAdError) {
            Log.d(TAG, "onVideoError: " + vivoAdError.toString());
        }

        @Override
        public void onVideoCompletion() {
            Log.d(TAG, "onVideoCompletion");
            // The empty part after '|' keeps the type|data format that MainActivity.SendToJS
            // produces.
            MainActivity.nativeStatic.callExternalInterface("sendToJS", "RewardVideoComplete|");
        }

        @Override
        public void onVideoCached() {
            Log.d(TAG, "onVideoCached");
            // showAd is called here as well as from onAdReady, once the video has finished
            // caching.
            showAd();
        }
    };
}
