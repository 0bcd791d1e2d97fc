/*
 * Posting the shown picture to Facebook either starts the login activity or, with a session
 * restored from preferences, uploads straight away. The uploaded bitmap is read back from the file
 * that AsyncFacebookRunner.stored gives for me/photos. Each test deletes that file and loads a
 * 640x480 picture first, so exists() and the decoded size reflect only the current test. Toasts
 * tell success from failure.
 */
package com.dalbefen.thekoreanpaint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Menu;
import android.view.Window;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class FacebookJobsTest extends PaintTestBase {

	final File posted = AsyncFacebookRunner.stored("me/photos");

	@Before
	public void loadPicture() throws Exception {
		posted.delete();
		load(640, 480);
	}

	SharedPreferences prefs() {
		return activity.getPreferences(Context.MODE_PRIVATE);
	}

	/** The app launched again with a session stored by an earlier sign-in. */
	void relaunchSignedIn() {
		// The token expires a minute ahead, so the activity should treat the stored session as
		// valid.
		prefs().edit().putString("access_token", "stored").putLong("access_expires", System.currentTimeMillis() + 60000).commit();
		// The token is read when an activity starts, so a new one is built after storing it.
		controller = Robolectric.buildActivity(TheKoreanPaintActivity.class).setup();
		activity = controller.get();
	}

	/** Settings button, then the options menu the window opened. */
	Menu openMenu() throws ReflectiveOperationException {
		click(R.id.btnsetting);
		// The options menu is taken from the window's panel state through reflection, so the test
		// checks the menu the activity itself built after the settings tap.
		Method panel = activity.getWindow().getClass().getDeclaredMethod("getPanelState", int.class, boolean.class);
		panel.setAccessible(true);
		Object state = panel.invoke(activity.getWindow(), Window.FEATURE_OPTIONS_PANEL, false);
		Field menu = state.getClass().getDeclaredField("menu");
		menu.setAccessible(true);
		return (Menu) menu.get(state);
	}

	void post() {
		click(R.id.btnexpand);
		click(R.id.btnexpfacebook);
	}

	@Test
	public void postSignsInStoresTokenAndUploadsThePicture() throws Exception {
		post();
		// With expires_in 3600, the stored access_expires must land after the current time.
		Intent login = answer(Activity.RESULT_OK, new Intent().putExtra("access_token", "tok").putExtra("expires_in", "3600"));
		assertEquals(Facebook.LOGIN, login.getAction());
		assertEquals("tok", prefs().getString("access_token", null));
		assertTrue(prefs().getLong("access_expires", 0) > System.currentTimeMillis());
		waitIdle();
		assertEquals("Uploaded", ShadowToast.getTextOfLatestToast());
		Bitmap sent = BitmapFactory.decodeFile(posted.getPath());
		// The upload is the shown 480x360 picture, not the 640x480 file that was loaded.
		assertEquals(480, sent.getWidth());
		assertEquals(360, sent.getHeight());
	}

	@Test
	public void logoutIsOfferedOnlyWithASessionAndForgetsTheToken() throws Exception {
		// Without a session the logout item is disabled.
		assertFalse(openMenu().findItem(R.id.logoutfacebook).isEnabled());
		relaunchSignedIn();
		openMenu().performIdentifierAction(R.id.logoutfacebook, 0);
		waitIdle();
		assertEquals("Logout success", ShadowToast.getTextOfLatestToast());
		assertNull(prefs().getString("access_token", null));
		assertFalse(activity.facebook.isSessionValid());
	}

	@Test
	public void cancelledLoginOrGraphErrorUploadsNothing() throws Exception {
		post();
		answer(Activity.RESULT_CANCELED, null);
		waitIdle();
		// A cancelled login shows no toast and stores no token.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(prefs().getString("access_token", null));

		// Signed in here, but the Graph service refuses the request.
		activity.facebook.setAccessToken("revoked");
		// The static runner is replaced by one built on a new Facebook object. The post must then
		// toast a failure and write nothing under me/photos.
		TheKoreanPaintActivity.mAsyncRunner = new AsyncFacebookRunner(new Facebook("YOUR_FACEBOOK_APP_ID"));
		post();
		waitIdle();
		assertEquals("Upload fail", ShadowToast.getTextOfLatestToast());
		assertFalse(posted.exists());
	}

	@Test
	public void storedSessionUploadsWithoutLogin() throws Exception {
		relaunchSignedIn();
		post();
		// With a valid stored session no login activity is started.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		waitIdle();
		assertEquals("Uploaded", ShadowToast.getTextOfLatestToast());
		assertTrue(posted.exists());
	}
}
