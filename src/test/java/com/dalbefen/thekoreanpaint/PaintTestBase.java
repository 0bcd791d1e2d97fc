package com.dalbefen.thekoreanpaint;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Launches the app as the launcher does and drives it as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PaintTestBase.DecodingMedia.class)
public abstract class PaintTestBase {

	/** Robolectric's MediaStore hands back a blank bitmap; this host method decodes the uri for real. */
	@Implements(MediaStore.Images.Media.class)
	public static class DecodingMedia {
		@Implementation
		protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
			try (InputStream in = cr.openInputStream(url)) {
				return BitmapFactory.decodeStream(in);
			}
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	ActivityController<TheKoreanPaintActivity> controller;
	TheKoreanPaintActivity activity;

	@Before
	public void launch() throws Exception {
		// The pictures live in static fields, which outlive a test in the same sandbox.
		for (String name : new String[] { "bmpSrc", "bmpOrigin", "bmpDst", "bmpThumb" }) {
			Field f = TheKoreanPaintActivity.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		controller = Robolectric.buildActivity(TheKoreanPaintActivity.class).setup();
		activity = controller.get();
	}

	/** A picture in four quadrants: red and blue above, green and gray below. */
	File picture(int w, int h) throws IOException {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				b.setPixel(x, y, y < h / 2 ? (x < w / 2 ? Color.RED : Color.BLUE) : (x < w / 2 ? Color.GREEN : Color.GRAY));
		File f = tmp.newFile();
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** A user's tap: the view must be shown and enabled. */
	void click(int id) {
		View v = activity.findViewById(id);
		assertTrue(v.isShown() && v.isEnabled());
		v.performClick();
	}

	/** Drags a slider to progress and lets go, then waits for the worker; the picture shown meanwhile stays drawable. */
	void slide(int id, int progress) throws InterruptedException {
		SeekBar bar = activity.findViewById(id);
		bar.setProgress(progress);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertFalse(shown().isRecycled());
		waitIdle();
	}

	static Object field(String name) throws ReflectiveOperationException {
		Field f = TheKoreanPaintActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/** Answers the activity the app started last, as the system would. */
	Intent answer(int resultCode, Intent data) {
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(started.intent, resultCode, data);
		return started.intent;
	}

	/** Album, a w by h picture chosen. */
	void load(int w, int h) throws IOException {
		click(R.id.btnalbum);
		answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(w, h))));
	}

	/** Taps, then lets the worker it starts run to its end before the main thread handles any of its messages, as a busy main thread would. */
	void clickWhileMainThreadBusy(int id) throws InterruptedException {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		click(id);
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t)) t.join();
		waitIdle();
	}

	/** Lets the workers post to the main thread until no dialog is showing. */
	void waitIdle() throws InterruptedException {
		for (int i = 0; i < 2000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog d = ShadowDialog.getLatestDialog();
			if (d == null || !d.isShowing()) return;
			Thread.sleep(10);
		}
		fail("the worker did not finish");
	}

	Bitmap shown() {
		return image(R.id.imageview);
	}

	Bitmap image(int id) {
		return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
	}
}
