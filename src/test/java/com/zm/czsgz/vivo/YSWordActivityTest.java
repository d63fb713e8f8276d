/*
 * Checks the privacy-consent screen that the manifest names as the launch activity. Agreeing is
 * stored under "isPrivacy" in the "share" preferences and forwards to the launcher screen, and
 * later starts pass straight through. The disagree button shrinks while touched and closes the app
 * without storing consent.
 */
package com.zm.czsgz.vivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YSWordActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences share = app.getSharedPreferences("share", 0);

    /** Starts the app as a launcher does: the manifest's launch intent. */
    private YSWordActivity start() {
        // Building from the real launch intent makes the test fail if the manifest points the home
        // screen at another activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(YSWordActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(YSWordActivity.class, launch).setup().get();
    }

    @Test
    public void agreeIsRememberedAndOpensLauncherNowAndLater() {
        YSWordActivity screen = start();
        TextView content = screen.findViewById(R.id.tv_content);
        // The content is the four privacy strings joined in order, with nothing between them.
        assertEquals(screen.getString(R.string.Privacy1) + screen.getString(R.string.Privacy2)
                + screen.getString(R.string.Privacy3) + screen.getString(R.string.Privacy4), content.getText().toString());

        screen.findViewById(R.id.btn_agree).performClick();

        assertTrue(share.getBoolean("isPrivacy", false));
        assertTrue(screen.isFinishing());
        // getNextStartedActivity removes the intent it returns, so each screen's own shadow is
        // asked for the start it made.
        assertEquals(LaunchActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        YSWordActivity later = start();
        // With consent already stored, the screen finishes at once and its buttons are never laid
        // out.
        assertTrue(later.isFinishing());
        assertNull(later.findViewById(R.id.btn_agree));
        assertEquals(LaunchActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void touchShrinksButtonAndDisagreeClosesApp() {
        YSWordActivity screen = start();
        Button disagree = screen.findViewById(R.id.btn_disagree);
        long now = SystemClock.uptimeMillis();

        // A press scales the button to 0.75 and the release leaves it at 0.8; the press is checked
        // on X and the release on Y.
        disagree.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(0.75f, disagree.getScaleX(), 0f);
        disagree.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(0.8f, disagree.getScaleY(), 0f);

        disagree.performClick();
        assertTrue(screen.isFinishing());
        assertFalse(share.getBoolean("isPrivacy", false));
        // Disagreeing starts no other screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
