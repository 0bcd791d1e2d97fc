/*
 * These tests call filtermanager directly on small bitmaps, without the activity. Edits at their
 * neutral values return the input, and at other values give colours traced through their formulas.
 * The tones differ from each other, flips and turns invert each other, every filter equals its ink
 * stage run through filter_after_paper, progress rises in tenths, and the stamp lands in the
 * corner of a copy. Most numeric checks use an 8x8 solid of (100,150,200), so a single pixel
 * traces the arithmetic.
 */
package com.dalbefen.thekoreanpaint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the filter and edit jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class FilterRulesTest {

	/** Sky with a red disc and a dark green block, so edges and midtones are present. */
	static Bitmap scene() {
		Bitmap b = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(Color.rgb(120, 170, 220));
		Paint p = new Paint();
		p.setColor(Color.rgb(200, 60, 40));
		c.drawCircle(18, 20, 12, p);
		p.setColor(Color.rgb(40, 90, 40));
		c.drawRect(36, 10, 56, 36, p);
		return b;
	}

	static Bitmap solid(int color) {
		Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	@Test
	public void editsLeaveThePictureAtTheirNeutralValuesAndMoveItTheRightWay() {
		Bitmap src = scene();
		// Contrast 1, desaturate 1, brightness 0 and balance gains of all 1 reduce to the
		// identity, so the pixels come back unchanged.
		assertTrue(filtermanager.editcontrast(src, 1f).sameAs(src));
		assertTrue(filtermanager.bmpDesaturate(src, 1f).sameAs(src));
		assertTrue(filtermanager.editbrightness(src, 0f).sameAs(src));
		assertTrue(filtermanager.editColorBalance(src, new float[] { 1, 1, 1, 1, 1, 1 }).sameAs(src));

		int mid = Color.rgb(100, 150, 200);
		// Factor 1.5 gives offset 128*(1-1.5) = -64, so the channels become 150-64 = 86, 225-64 =
		// 161 and 300-64 = 236.
		assertEquals(Color.rgb(86, 161, 236), filtermanager.editcontrast(solid(mid), 1.5f).getPixel(0, 0));
		// Factor 0 leaves the luminance 29.9 + 88.05 + 22.8 = 140.75, rounded to 141.
		assertEquals(Color.rgb(141, 141, 141), filtermanager.bmpDesaturate(solid(mid), 0f).getPixel(0, 0));
		// Factor 2 doubles each distance from 140.75, giving 59.25, 159.25 and 259.25, the last
		// clamped to 255.
		assertEquals(Color.rgb(59, 159, 255), filtermanager.bmpDesaturate(solid(mid), 2f).getPixel(0, 0));
		// -0.25 of 255 is -63.75, so 100, 150 and 200 round to 36, 86 and 136.
		assertEquals(Color.rgb(36, 86, 136), filtermanager.editbrightness(solid(mid), -0.25f).getPixel(0, 0));
		// Gains 3-5 are the complements of 0-2: cyan raises green and blue, magenta red and blue.
		assertEquals(Color.rgb(100, 225, 255), filtermanager.editColorBalance(solid(mid), new float[] { 1, 1, 1, 1.5f, 1, 1 }).getPixel(0, 0));
		// The magenta gain 1.5 multiplies red and blue, giving 150 and 300 clamped to 255.
		assertEquals(Color.rgb(150, 150, 255), filtermanager.editColorBalance(solid(mid), new float[] { 1, 1, 1, 1, 1.5f, 1 }).getPixel(0, 0));
		// Gain 0 scales red alone, so 100 halves to 50.
		assertEquals(Color.rgb(50, 150, 200), filtermanager.editColorBalance(solid(mid), new float[] { .5f, 1, 1, 1, 1, 1 }).getPixel(0, 0));
	}

	@Test
	public void tonesAreGraySepiaAndFiveDistinctTints() {
		int mid = Color.rgb(100, 150, 200);
		int gray = filtermanager.bmpGrayscale(solid(mid)).getPixel(0, 0);
		// All three channels get the same luminance, 140.75, rounded to 141.
		assertEquals(Color.rgb(141, 141, 141), gray);
		int sepia = filtermanager.editsepia(solid(mid)).getPixel(0, 0);
		assertTrue(Color.red(sepia) > Color.green(sepia) && Color.green(sepia) > Color.blue(sepia));
		List<Integer> tints = new ArrayList<>();
		for (int code = 4; code <= 8; code++) {
			int t = filtermanager.colorize(solid(mid), code).getPixel(0, 0);
			// Each of codes 4 to 8 must give a new colour that is not gray.
			assertFalse(tints.contains(t));
			assertFalse(Color.red(t) == Color.green(t) && Color.green(t) == Color.blue(t));
			tints.add(t);
		}
	}

	@Test
	public void flipsAndQuarterTurnsMovePixelsAndUndoEachOther() {
		Bitmap src = scene();
		src.setPixel(0, 0, Color.MAGENTA);
		// Mirroring across the 60-pixel width sends x=0 to 59.
		assertEquals(Color.MAGENTA, filtermanager.fliph(src).getPixel(59, 0));
		assertEquals(Color.MAGENTA, filtermanager.flipv(src).getPixel(0, 39));
		Bitmap right = filtermanager.rotateright(src);
		assertEquals(40, right.getWidth());
		// A right turn maps (x,y) to (39-y,x) in the 40x60 result, so (0,0) goes to (39,0).
		assertEquals(Color.MAGENTA, right.getPixel(39, 0));
		// A left turn maps (x,y) to (y,59-x), so (0,0) goes to (0,59).
		assertEquals(Color.MAGENTA, filtermanager.rotateleft(src).getPixel(0, 59));
		assertTrue(filtermanager.rotateleft(right).sameAs(src));
		assertTrue(filtermanager.fliph(filtermanager.fliph(src)).sameAs(src));
	}

	@Test
	public void everyFilterIsItsInkStageOnPaperAndLooksItsOwn() {
		// The copy lets the end of the test show that no filter changed its input.
		Bitmap src = scene(), copy = src.copy(Bitmap.Config.ARGB_8888, false);
		Bitmap paper = solid(Color.rgb(240, 230, 210)), otherPaper = solid(Color.rgb(220, 230, 240));
		List<Bitmap> results = new ArrayList<>();
		for (int n : new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 11, 12, 13, 14, 15, 16, 17, 18 }) {
			Bitmap out = filtermanager.filter(n, src, paper, null);
			Bitmap ink = filtermanager.thumb_before_paper(n, src, paper, null);
			assertTrue(out.sameAs(filtermanager.filter_after_paper(n, ink, paper, null)));
			// A second paper must change the result, so the paper stage always has an effect.
			assertFalse(out.sameAs(filtermanager.filter_after_paper(n, ink, otherPaper, null)));
			assertFalse(out.sameAs(src));
			// All sixteen results must differ pairwise on this scene.
			for (Bitmap other : results)
				assertFalse("filter " + n, out.sameAs(other));
			results.add(out);
		}
		assertTrue(src.sameAs(copy));
		customBMP gray = new customBMP(solid(Color.rgb(64, 64, 64)));
		gray.custom_gray_invert();
		// Inverting level 64 gives 191.
		assertEquals(Color.rgb(191, 191, 191), gray.pixels[0]);
	}

	@Test
	public void progressIsPostedInTenthsOnlyWithAHandler() {
		final List<Integer> tenths = new ArrayList<>();
		Handler h = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				assertEquals(1, msg.arg1);
				tenths.add(msg.arg2);
			}
		};
		// Filter 12 posts tenths 1, 4, 6, 8 and 9, and idling the main looper delivers them in
		// that order.
		filtermanager.filter(12, scene(), solid(Color.WHITE), h);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(tenths.isEmpty());
		// Each value must exceed the one before it and stay below 10.
		for (int i = 0; i < tenths.size(); i++)
			assertTrue(tenths.get(i) > (i == 0 ? 0 : tenths.get(i - 1)) && tenths.get(i) < 10);
	}

	@Test
	public void stampIsDrawnInTheBottomRightCornerOfACopy() {
		Bitmap src = solid(Color.WHITE).copy(Bitmap.Config.ARGB_8888, true);
		src = Bitmap.createScaledBitmap(src, 100, 50, false);
		Bitmap out = filtermanager.addstamp(src, solid(Color.RED), null);
		// side 10 (a fifth of 50), margin 2: the seal covers 88..97 x 38..47
		assertEquals(Color.RED, out.getPixel(88, 38));
		assertEquals(Color.RED, out.getPixel(97, 47));
		// (98,48) lies just past the seal's far corner, and (87,37) just before its near one.
		assertEquals(Color.WHITE, out.getPixel(98, 48));
		assertEquals(Color.WHITE, out.getPixel(87, 37));
		// The input stays white, because addstamp draws on a copy.
		assertEquals(Color.WHITE, src.getPixel(90, 40));
	}
}
