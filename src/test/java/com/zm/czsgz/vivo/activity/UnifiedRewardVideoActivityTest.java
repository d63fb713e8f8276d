/*
 * Tests the rewarded-ad screen that the game opens on its "AD" message, reusing MainActivityTest's
 * openGame, fromGame and toGame through one instance. play runs the ad screen to the end and
 * checks that it finishes and starts the game screen again. The tests then read what was sent to
 * the game. The ad manager answers init after a delay on the main looper, and the tests wait that
 * out with idleFor.
 */
package com.zm.czsgz.vivo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnifiedRewardVideoActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance gives these tests its toGame list and its openGame.
     */
    private final MainActivityTest game = new MainActivityTest();

    /** The ad screen as the system starts it, run until it has finished its work. */
    private static void play(Intent intent) {
        UnifiedRewardVideoActivity ad = Robolectric.buildActivity(UnifiedRewardVideoActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The ad screen finishes whether the ad played or failed, and starts the game screen again
        // in both cases.
        assertTrue(ad.isFinishing());
        Intent back = shadowOf(ad).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
    }

    @Test
    public void rewardedVideoRewardsGameAndReturnsToIt() throws Exception {
        game.openGame();
        // Lets the ad manager's delayed init answer arrive before an ad is requested.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // "AD" with "1" opens the ad screen through the application context, so the application's
        // shadow records the start.
        MainActivityTest.fromGame("AD", "1");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(UnifiedRewardVideoActivity.class.getName(), intent.getComponent().getClassName());

        play(intent);
        // A completed ad sends exactly one reward message, with empty params.
        assertEquals(List.of("RewardVideoComplete|"), game.toGame);
        ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, MainActivity.class), 0);
        // The game screen is singleTask, so starting it again brings back the running instance
        // instead of creating another.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);
    }

    @Test
    public void failedAdTellsGameWhy() {
        // A fresh runtime with no game screen and no ad init behind it, so loading the ad fails.
        MainActivity.nativeStatic = new EgretNativeAndroid(app);
        MainActivity.nativeStatic.setExternalInterface("sendToJS", game.toGame::add);
        play(new Intent(app, UnifiedRewardVideoActivity.class));
        // The failure's message is forwarded to the game as a tip.
        assertEquals(List.of("TipShow|广告SDK未初始化"), game.toGame);
    }

    @Test
    public void adSdkNotReadyIsInitialisedAgainAndNoAdOpens() {
        game.openGame();
        // Before init has answered, neither request opens an ad screen.
        MainActivityTest.fromGame("AD", "1");
        MainActivityTest.fromGame("AD", "0");
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Two entries under the SDKInit tag once the delayed answers have run, which fits init
        // having run a second time.
        assertEquals(2, ShadowLog.getLogsForTag("SDKInit").size());
        // Once init has answered, the same request opens the ad screen.
        MainActivityTest.fromGame("AD", "1");
        assertEquals(UnifiedRewardVideoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
