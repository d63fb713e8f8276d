/*
 * Tests the game screen under Robolectric through the messages the game exchanges with the native
 * side. openGame reaches the game screen the way the app does, through a launcher with a stored
 * storage denial, and collects everything sent on "sendToJS" into toGame. fromGame sends a JSON
 * message on "sendToNative" and drains the main looper so that queued replies arrive.
 * UnifiedRewardVideoActivityTest reuses openGame, fromGame and toGame through an instance of this
 * class.
 */
package com.zm.czsgz.vivo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.vivo.mobilead.manager.VivoAdManager;
import com.zm.czsgz.vivo.LaunchActivity;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** What the game receives on "sendToJS". */
    final List<String> toGame = new ArrayList<>();

    /**
     * Opens the game as the app does: a launcher that remembers a storage denial opens it straight
     * away; the game's side then listens on "sendToJS". The ad SDK's answer is left pending.
     */
    ActivityController<MainActivity> openGame() {
        Application app = RuntimeEnvironment.getApplication();
        // A stored denial makes the launcher start the game at once, with no notice and no update
        // check.
        app.getSharedPreferences("share", 0).edit().putBoolean("noPermission", true).commit();
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // The launcher's own intent, with its extras, is used to create the game screen.
        Intent intent = shadowOf(launch).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // nativeStatic is replaced each time a game screen is created (see
        // gameScreenRunsTheRuntimeWithItsConfig), so the handler must be registered after setup.
        MainActivity.nativeStatic.setExternalInterface("sendToJS", toGame::add);
        return game;
    }

    /**
     * Messages carry platform "2"; malformedOrForeignMessagesAreIgnored shows that other platforms
     * are dropped. event and params are pasted into the JSON as they are, so they must not contain
     * quotes or backslashes.
     */
    static void fromGame(String event, String params) {
        MainActivity.nativeStatic.callExternalInterface("sendToNative",
                "{\"platform\":\"2\",\"event\":\"" + event + "\",\"params\":\"" + params + "\"}");
        // Idling runs the replies and dialogs that the native side posts to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gameScreenRunsTheRuntimeWithItsConfig() {
        MainActivity game = openGame().get();
        EgretNativeAndroid runtime = MainActivity.nativeStatic;

        // Config values the game screen applies to the runtime before it starts.
        assertEquals(30, runtime.config.fpsLogTime);
        assertTrue(runtime.config.immersiveMode && runtime.config.useCutout);
        // Without granted storage the preload path stays empty; the second screen below shows that
        // granted storage gives the app's folder.
        assertEquals("", runtime.config.preloadPath);
        // The runtime's root layout becomes the first child of the activity's content view.
        assertSame(runtime.getRootFrameLayout(), ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0));
        // Creating the game screen initialises the ad manager for this application.
        assertTrue(VivoAdManager.getInstance().isInitialised(game));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Built with no intent extras, so the path set here follows from the granted permissions.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("/sdcard/com.zm.czsgz/vivo", MainActivity.nativeStatic.config.preloadPath);
    }

    @Test
    public void loginSendsOpenIdAndKeepsIt() {
        openGame();
        fromGame("LoginGame", "");
        // The login dialog's positive button confirms the login.
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals(1, toGame.size());
        // Exactly one reply, "LoginSuccess|" followed by word characters.
        assertTrue(toGame.get(0).matches("LoginSuccess\\|\\w+"));
        // A second login reuses the kept id: it gives an identical reply and opens no new dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        fromGame("LoginGame", "");
        assertEquals(toGame.get(0), toGame.get(1));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void loginWaitsWhileOpenAndCanBeRetriedAfterCancel() {
        openGame();
        fromGame("LoginGame", "");
        // A second request while the dialog is open only shows a toast, and the same dialog stays
        // the latest.
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        fromGame("LoginGame", "");
        assertEquals("正在准备登录信息...", ShadowToast.getTextOfLatestToast());
        assertSame(login, ShadowAlertDialog.getLatestAlertDialog());

        // Cancelling sends nothing to the game, and a later request opens a new dialog.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(toGame.isEmpty());
        fromGame("LoginGame", "");
        assertNotEquals(login, ShadowAlertDialog.getLatestAlertDialog());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(toGame.get(0).startsWith("LoginSuccess|"));
    }

    @Test
    public void gameVersionIsTheSavedOneOrDefault() {
        openGame();
        // With nothing saved the reply is 1.0.0; after 1.0.3 is saved the next reply reports it,
        // so the version is read again on each request.
        fromGame("GameVersion", "");
        RuntimeEnvironment.getApplication().getSharedPreferences("share", 0).edit().putString("gameVersion", "1.0.3").commit();
        fromGame("GameVersion", "");
        assertEquals(List.of("GameVersion|1.0.0", "GameVersion|1.0.3"), toGame);
    }

    @Test
    public void backKeyAsksToExitAndCancelKeepsGame() {
        MainActivity game = openGame().get();
        // A back press shows an exit dialog, while dispatchKeyEvent still returns false.
        assertFalse(game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("取消", exit.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Cancelling closes the dialog and leaves the game running.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(exit.isShowing());
        assertFalse(game.isFinishing());
    }

    @Test
    public void runtimeStateAndErrorsAreLogged() {
        // Pausing and then resuming makes the runtime report both states.
        openGame().pause().resume();
        // The runtime's error callbacks are invoked directly, with sample messages.
        MainActivity.nativeStatic.callExternalInterface("@onError", "load failed");
        MainActivity.nativeStatic.callExternalInterface("@onJSError", "x is undefined");

        List<String> logged = new ArrayList<>();
        // Only error-level entries under the MainActivity tag are collected; the state entries end
        // with the page the runtime loads.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
            if (item.type == Log.ERROR) {
                logged.add(item.msg);
            }
        }
        String url = "http://tool.egret-labs.org/Weiduan/game/index.html";
        assertTrue(logged.containsAll(List.of("Get @onState: pause " + url, "Get @onState: resume " + url,
                "Get @onError: load failed", "Get @onJSError: x is undefined")));
    }

    @Test
    public void malformedOrForeignMessagesAreIgnored() {
        MainActivity game = openGame().get();
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Truncated JSON must neither throw nor open anything.
        MainActivity.nativeStatic.callExternalInterface("sendToNative", "{\"platform\":\"2\",\"event\":");
        // A well-formed login from platform "1" must be ignored.
        MainActivity.nativeStatic.callExternalInterface("sendToNative", "{\"platform\":\"1\",\"event\":\"LoginGame\",\"params\":\"\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // An unchanged dialog count, an empty toGame and an open game show that both messages were
        // dropped.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertTrue(toGame.isEmpty());
        assertFalse(game.isFinishing());
    }
}
