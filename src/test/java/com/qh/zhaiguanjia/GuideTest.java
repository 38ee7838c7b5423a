/*
 * Walks the guide screens under Robolectric, clicking from A to B to C to D and then to the home
 * page. It then checks that the "splash_guide" preference is false, that the back key leaves
 * screen D open, and that a fresh A goes straight to the home page.
 */
package com.qh.zhaiguanjia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.qh.zhaiguanjia.ui.main.HomePageActivity;
import com.qh.zhaiguanjia.ui.splash.frame.AActivity;
import com.qh.zhaiguanjia.ui.splash.frame.BActivity;
import com.qh.zhaiguanjia.ui.splash.frame.CActivity;
import com.qh.zhaiguanjia.ui.splash.frame.DActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {

	/**
	 * Builds and resumes the screen with the given intent, clicks the view with the given id, and
	 * returns the intent of the activity that click started.
	 */
	private Intent tapThrough(Class<? extends Activity> screen, Intent start, int id) {
		Activity a = Robolectric.buildActivity(screen, start).setup().get();
		a.findViewById(id).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void guideWalksToHomeAndIsSkippedNextTime() {
		// Each started intent is used to build the next screen, so any extras the guide passes
		// along carry through.
		Intent next = tapThrough(AActivity.class, null, R.id.touming);
		assertEquals(BActivity.class.getName(), next.getComponent().getClassName());
		next = tapThrough(BActivity.class, next, R.id.touming);
		assertEquals(CActivity.class.getName(), next.getComponent().getClassName());
		next = tapThrough(CActivity.class, next, R.id.touming);
		assertEquals(DActivity.class.getName(), next.getComponent().getClassName());
		next = tapThrough(DActivity.class, next, R.id.iv_msty);
		assertEquals(HomePageActivity.class.getName(), next.getComponent().getClassName());
		// The default is true, so this passes only if the flag was actually stored as false.
		assertFalse(org.robolectric.RuntimeEnvironment.getApplication()
				.getSharedPreferences("user_pref", Context.MODE_PRIVATE).getBoolean("splash_guide", true));

		DActivity guide = Robolectric.buildActivity(DActivity.class).setup().get();
		// Both the down and up of the back key are dispatched, as a real key press sends them; the
		// guide must not finish.
		guide.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		guide.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(guide.isFinishing());

		// With the flag now false, A must start the home page during setup, without any click.
		AActivity again = Robolectric.buildActivity(AActivity.class).setup().get();
		assertEquals(HomePageActivity.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}
}
