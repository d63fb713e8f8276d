/*
 * Drives the launcher screen under Robolectric through the storage-permission flow and the
 * game-update check. The update files come from a local HTTP server bound to the host and port of
 * the app's version URL. Each test starts the activity, taps the notice's positive button and
 * answers the permission request with a chosen result. It then polls the main looper until the
 * game activity is started or a status text appears. Permission answers are read back from the
 * "share" preferences, and tearDown deletes the files written under the app folder.
 */
package com.zm.czsgz.vivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zm.czsgz.vivo.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    /**
     * The two storage permissions; answerStorageRequest gives both of them the same result.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Root the launcher writes under on the emulated storage; tearDown deletes it after each test.
     */
    private static final File APP_DIR = new File("/sdcard/com.zm.czsgz");
    /**
     * Folder where the update zip's entries are expected to land, as the download test checks.
     */
    private static final File GAME_DIR = new File(APP_DIR, "vivo/http/tool.egret-labs.org/Weiduan/game");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the app uses, so tests can read and set its keys directly.
     */
    private final SharedPreferences share = app.getSharedPreferences("share", 0);
    /**
     * Set only by serve; it stays null in tests that start no server, and a test that stops the
     * server itself sets it back to null.
     */
    private HttpServer server;

    @After
    public void tearDown() throws IOException {
        // Stopped with no delay so the port is free for the next test's server.
        if (server != null) {
            server.stop(0);
        }
        if (APP_DIR.exists()) {
            try (Stream<Path> paths = Files.walk(APP_DIR.toPath())) {
                // Reverse order puts each path after its contents, so files go before the folders
                // that hold them; File.delete cannot remove a folder that is not empty.
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    /** Serves the update files on the address that the strings name, as the update server would. */
    private void serve(String version, byte[] zip) throws IOException {
        // Host, port and paths come from the app's own string resources, so the test server
        // answers exactly where the app sends its requests.
        URI versionUrl = URI.create(app.getString(R.string.gameVersionUrl));
        server = HttpServer.create(new InetSocketAddress(versionUrl.getHost(), versionUrl.getPort()), 0);
        // With a null version the version path gets no handler, so the server answers 404 there
        // while still serving the zip path.
        if (version != null) {
            server.createContext(versionUrl.getPath(), file(version.getBytes(StandardCharsets.UTF_8)));
        }
        server.createContext(URI.create(app.getString(R.string.gameZipUrl)).getPath(), file(zip));
        server.start();
    }

    private static HttpHandler file(byte[] body) {
        return exchange -> {
            // The response length is the exact body size. For the empty body used in
            // missingOrUnreachableServerShowsFailure, a length of 0 means chunked encoding with no
            // bytes written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            // Closing the exchange ends the response; without it the client would keep waiting for
            // the body.
            exchange.close();
        };
    }

    /**
     * Arguments alternate between entry name and UTF-8 content, so zip("a.txt", "x") gives one
     * entry. An odd count throws ArrayIndexOutOfBoundsException when the last name has no content.
     */
    private static byte[] zip(String... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private LaunchActivity start() {
        // setup() takes the activity through create, start and resume, so its first-screen logic
        // has run by the time this returns.
        return Robolectric.buildActivity(LaunchActivity.class).setup().get();
    }

    /** The notice's OK, then the system's answer to the storage request. */
    private static void answerStorageRequest(LaunchActivity launch, int result) {
        // The app's notice must be the latest alert dialog and still showing; its positive button
        // leads to the permission request.
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the click, so the permission request is recorded before
        // the next line checks it.
        shadowOf(Looper.getMainLooper()).idle();
        // The launcher must ask with request code 111, and the answer below is delivered with the
        // same code.
        assertEquals(111, shadowOf(launch).getLastRequestedPermission().requestCode);
        // Robolectric does not answer permission requests on its own, so the callback is called
        // directly with one result for each requested permission.
        launch.onRequestPermissionsResult(111, STORAGE, new int[]{result, result});
    }

    /** Waits for the update threads: runs the main looper until the launcher opens the game. */
    private static Intent awaitGame(LaunchActivity launch) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, because the update runs on other threads
        // and posts back to the main looper.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(launch).getNextStartedActivity();
            // Only an intent that names a component counts, and that component must be the game
            // activity.
            if (started != null && started.getComponent() != null) {
                assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
                return started;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the game did not open");
    }

    /** Waits for the update threads until the launcher shows the text, then checks it. */
    private static void assertTextShown(LaunchActivity launch, String text) throws InterruptedException {
        TextView status = launch.findViewById(R.id.btn_load);
        // Polls up to 500 times, about five seconds, so text set through the main looper by a
        // background thread has time to arrive.
        for (int i = 0; i < 500 && !text.equals(status.getText().toString()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(text, status.getText().toString());
    }

    /** A later start of the launcher opens the game straight away, with no notice shown. */
    private void assertLaterStartOpensGameWithoutNotice() throws InterruptedException {
        // Comparing the count of shown dialogs before and after proves that no new notice
        // appeared.
        int dialogs = ShadowDialog.getShownDialogs().size();
        awaitGame(start());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    /**
     * With no rationale flagged, the denial counts as final: it is stored with a time, and the
     * game opens now and on later starts.
     */
    @Test
    public void storageDeniedForGoodIsRememberedAndGameOpensNowAndLater() throws Exception {
        LaunchActivity launch = start();
        answerStorageRequest(launch, PackageManager.PERMISSION_DENIED);

        // The launcher stores both the denial flag and the time of the answer.
        assertTrue(share.getBoolean("noPermission", false));
        assertTrue(share.getLong("PermissionTime", 0) > 0);
        awaitGame(launch);
        // The launcher finishes itself once it has opened the game.
        assertTrue(launch.isFinishing());

        assertLaterStartOpensGameWithoutNotice();
    }

    @Test
    public void plainDenialIsAskedAgainAfterTwoDays() throws Exception {
        // Flagging a rationale makes this an ordinary denial, which may be asked again later.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        LaunchActivity launch = start();
        answerStorageRequest(launch, PackageManager.PERMISSION_DENIED);
        awaitGame(launch);

        assertLaterStartOpensGameWithoutNotice();

        // Moving the stored time back two days (2 × 24 × 60 × 60 × 1000 = 172,800,000 ms) makes
        // the next start show the notice and ask again.
        share.edit().putLong("PermissionTime", System.currentTimeMillis() - 1000L * 60 * 60 * 24 * 2).commit();
        answerStorageRequest(start(), PackageManager.PERMISSION_DENIED);
    }

    /**
     * With storage already granted, the notice's OK skips the permission request and goes straight
     * to the update check.
     */
    @Test
    public void noticeChecksForUpdateWhenStorageIsAlreadyGranted() throws Exception {
        // The server offers 1.0.0, the version the game reports when none is saved (see
        // MainActivityTest), so nothing is downloaded.
        serve("1.0.0", zip("index.html", "old"));
        shadowOf(app).grantPermissions(STORAGE);
        LaunchActivity launch = start();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNull(shadowOf(launch).getLastRequestedPermission());
        // The game receives the app's storage folder as its preload path.
        assertEquals("/sdcard/com.zm.czsgz/vivo", awaitGame(launch).getStringExtra("preloadPath"));
        assertTextShown(launch, "已是最新资源");
    }

    @Test
    public void sameVersionOnServerOpensGameWithoutDownload() throws Exception {
        serve("1.0.0", zip("index.html", "old"));
        LaunchActivity launch = start();
        answerStorageRequest(launch, PackageManager.PERMISSION_GRANTED);

        Intent game = awaitGame(launch);
        assertTextShown(launch, "已是最新资源");
        assertEquals("/sdcard/com.zm.czsgz/vivo", game.getStringExtra("preloadPath"));
        // index.html from the served zip was never unpacked, which shows no download took place.
        assertFalse(new File(GAME_DIR, "index.html").exists());
    }

    @Test
    public void newerVersionIsDownloadedAndUnzippedInsideGameFolder() throws Exception {
        // The third entry climbs out of the game folder with "..".
        serve("1.0.1", zip("index.html", "<html>", "js/main.js", "run()", "../escape.txt", "outside"));
        LaunchActivity launch = start();
        answerStorageRequest(launch, PackageManager.PERMISSION_GRANTED);

        Intent game = awaitGame(launch);
        assertEquals("/sdcard/com.zm.czsgz/vivo", game.getStringExtra("preloadPath"));
        assertEquals("<html>", new String(Files.readAllBytes(new File(GAME_DIR, "index.html").toPath()), StandardCharsets.UTF_8));
        assertEquals("run()", new String(Files.readAllBytes(new File(GAME_DIR, "js/main.js").toPath()), StandardCharsets.UTF_8));
        // escape.txt would sit in GAME_DIR's parent if ".." were followed; its absence shows
        // entries stay inside the game folder.
        assertFalse(new File(GAME_DIR.getParentFile(), "escape.txt").exists());
        // The downloaded archive is removed after unpacking.
        assertFalse(new File(GAME_DIR, "game.zip").exists());
        // The new version is saved, so later starts compare against 1.0.1.
        assertEquals("1.0.1", share.getString("gameVersion", null));
        // Read without polling, because the text was already set by the time the game opened.
        assertEquals("更新完成", ((TextView) launch.findViewById(R.id.btn_load)).getText().toString());
    }

    @Test
    public void missingOrUnreachableServerShowsFailure() throws Exception {
        // With no version path and an empty zip, the version request gets a 404.
        serve(null, new byte[0]);
        LaunchActivity launch = start();
        answerStorageRequest(launch, PackageManager.PERMISSION_GRANTED);
        assertTextShown(launch, "网络连接失败，没有找到更新文件，请检查网络后重新打开游戏");

        // Stopping the server leaves the address unreachable, which gives a different failure
        // message from the 404 case.
        server.stop(0);
        server = null;
        LaunchActivity offline = start();
        answerStorageRequest(offline, PackageManager.PERMISSION_GRANTED);
        assertTextShown(offline, "网络连接失败，请检查网络后重新打开游戏");
        // On failure the launcher stays open instead of starting the game.
        assertFalse(offline.isFinishing());
    }
}
