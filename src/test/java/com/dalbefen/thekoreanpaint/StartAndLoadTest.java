/*
 * These tests cover the start screen and every way a picture gets in or out. Pictures come in from
 * the album, from the open tab's picker, or from the camera, whose newest media-store file is
 * copied and removed, and go out by saving into the media store. The lifecycle and the menu key
 * are also covered. Loaded pictures end with 480 on the longer side, which the size checks rely
 * on. The media store is Robolectric's shadow content resolver, with a RoboCursor standing for the
 * camera's rows.
 */
package com.dalbefen.thekoreanpaint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class StartAndLoadTest extends PaintTestBase {

	@Test
	public void startShowsStartScreenAndRestoresStoredToken() {
		assertNotNull(activity.findViewById(R.id.btnalbum));
		assertNotNull(activity.findViewById(R.id.btncamera));
		// Before a picture is loaded, the start screen has no filter button.
		assertNull(activity.findViewById(R.id.btnfilter));
		assertFalse(activity.facebook.isSessionValid());
		// The first FlurryAgent log marks the session start, and stopping the activity logs its
		// end.
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").get(0).msg.contains("started"));
		controller.pause().stop();
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").get(1).msg.contains("ended"));

		activity.getPreferences(Context.MODE_PRIVATE).edit().putString("access_token", "stored")
				.putLong("access_expires", System.currentTimeMillis() + 60000).commit();
		// A new activity reads the stored token and expiry, and an expiry one minute ahead counts
		// as valid.
		TheKoreanPaintActivity again = Robolectric.buildActivity(TheKoreanPaintActivity.class).setup().get();
		assertEquals("stored", again.facebook.getAccessToken());
		assertTrue(again.facebook.isSessionValid());
	}

	@Test
	public void albumPictureIsScaledToAtMost480AndShown() throws Exception {
		load(640, 480);
		// 640x480 is scaled by 0.75 to 480x360.
		assertEquals(480, shown().getWidth());
		assertEquals(360, shown().getHeight());
		assertNotNull(activity.findViewById(R.id.btnfilter));
		assertEquals(Color.RED, shown().getPixel(10, 10));
	}

	@Test
	public void cameraCopiesNewestPhotoDeletesOriginalAndShowsCopy() throws Exception {
		// The test stands in for the media store: its newest row is a real file.
		File original = picture(400, 600);
		RoboCursor rows = new RoboCursor();
		rows.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID));
		// Registering the media authority and a cursor for the external images uri makes queries
		// return rows, empty until setResults.
		ShadowContentResolver.registerProviderInternal("media", null);
		shadowOf(activity.getContentResolver()).setCursor(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows);
		// An empty media store: nothing to copy, the start screen stays.
		click(R.id.btncamera);
		// An empty cursor leaves nothing to copy, so the start screen stays.
		answer(Activity.RESULT_OK, null);
		assertNotNull(activity.findViewById(R.id.btncamera));
		// Only the row with id 7 points at a file that exists.
		rows.setResults(new Object[][] { { "/nowhere/older.jpg", 6 }, { original.getPath(), 7 } });
		click(R.id.btncamera);
		assertEquals("android.media.action.IMAGE_CAPTURE", answer(Activity.RESULT_OK, null).getAction());
		// The camera's file is deleted and its row removed by its id.
		assertFalse(original.exists());
		assertEquals("_id=7", shadowOf(activity.getContentResolver()).getDeleteStatements().get(0).getWhere());
		// 400x600 scales by 0.8 to 320x480.
		assertEquals(320, shown().getWidth());
		assertEquals(480, shown().getHeight());
	}

	@Test
	public void openTabLoadsAnotherPictureFromAnyPage() throws Exception {
		load(640, 480);
		click(R.id.btnrotate);
		View tab = activity.findViewById(R.id.opentab);
		assertFalse(tab.isShown());
		click(R.id.btnopenfile);
		assertTrue(tab.isShown());
		click(R.id.btnfileclose);
		assertFalse(tab.isShown());
		click(R.id.btnopenfile);
		click(R.id.btnfilecamera);
		// From the open tab, the camera is started with request code 1005.
		assertEquals(1005, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		click(R.id.btnopenfile);
		click(R.id.btnfilepic);
		assertEquals(Intent.ACTION_GET_CONTENT, answer(Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picture(300, 500)))).getAction());
		// 300x500 scales by 0.96 to 288x480.
		assertEquals(288, shown().getWidth());
		assertEquals(480, shown().getHeight());
	}

	@Test
	public void saveInsertsPictureIntoMediaStoreAndToastsTheScan() throws Exception {
		load(640, 480);
		click(R.id.btnexpand);
		assertTrue(activity.findViewById(R.id.exptab).isShown());
		click(R.id.btnexpsave);
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		Cursor saved = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID }, null, null, null);
		assertTrue(saved.moveToLast());
		Uri image = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.getLong(0));
		// The newest media-store row decodes to the 480-wide picture shown, not to the 640-wide
		// file.
		assertEquals(480, BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(image)).getWidth());
		// The scan-finished broadcast must reach the activity's receiver, which then shows the
		// update toast.
		activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.parse("file:///sdcard")));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("사진이 업데이트 되었습니다", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuKeyIsSwallowedOnlyOnStartScreen() throws Exception {
		KeyEvent menu = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
		// On the start screen the menu key is consumed, and after a load it is passed on.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, menu));
		load(640, 480);
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_MENU, menu));
	}

	@Test
	public void resumeRebuildsEditScreenAndCommitsPendingEdit() throws Exception {
		load(640, 480);
		click(R.id.btnedit);
		click(R.id.btneditbrightness);
		slide(R.id.seekBar1, 64);
		// A full stop and resume rebuilds the main edit screen: the slider is gone and the filter
		// button is back.
		controller.pause().stop().restart().start().resume();
		assertNull(activity.findViewById(R.id.seekBar1));
		assertNotNull(activity.findViewById(R.id.btnfilter));
		assertNull(field("bmpDst"));
		// The pending brightness at 64, a shift of -64, is committed. Red 255 becomes 191, and
		// green and blue stay clamped at 0.
		assertEquals(Color.rgb(191, 0, 0), shown().getPixel(10, 10));
	}

	/** Every resource of R.java that ships has the id R.java gives it. */
	@Test
	public void builtResourcesKeepRJavaIds() throws Exception {
		int found = 0;
		for (Class<?> type : R.class.getClasses()) {
			// styleable is skipped, because its fields are arrays and attribute indexes rather
			// than resource ids.
			if (type.getSimpleName().equals("styleable")) continue;
			for (Field f : type.getFields()) {
				String name;
				try {
					name = activity.getResources().getResourceName(f.getInt(null));
				} catch (android.content.res.Resources.NotFoundException e) {
					// Fields with no shipped resource are skipped and not counted.
					continue;
				}
				// A shipped id must resolve to package:type/field for the same field.
				assertEquals(activity.getPackageName() + ":" + type.getSimpleName() + "/" + f.getName(), name);
				found++;
			}
		}
		// 107 fields resolve, so adding or dropping a shipped resource changes this count.
		assertEquals(107, found);
	}
}
