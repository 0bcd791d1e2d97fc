/*
 * Each test loads a 640x480 four-quadrant picture, which the app shows at 480x360, then taps
 * buttons and sliders. It waits on waitIdle for the worker to finish, then checks pixels of the
 * shown image or of the static bitmaps read by reflection. Pixel (10,10) lies in the red quadrant
 * and (470,350) in the gray one, whose 136 in every channel makes each slider's formula easy to
 * trace. Expected filter results are recomputed with filtermanager, so the screen is held to the
 * same functions.
 */
package com.dalbefen.thekoreanpaint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The filter, paper, stamp, rotate and edit jobs, from the edit screen with a 480x360 picture. */
public class EditJobsTest extends PaintTestBase {

	/** Opens a thumbnail page, waits for its thumbnails and taps one, then waits for the filter. */
	Bitmap pick(int page, int thumbnail) throws Exception {
		// The filter button opens the filter page. page then names btnfilterbyphoto or
		// btnfilterbystyle, whose thumbnail worker is joined before any of its messages are
		// handled.
		click(R.id.btnfilter);
		clickWhileMainThreadBusy(page);
		click(thumbnail);
		// waitIdle returns only once the progress dialog is gone, so the shown bitmap is the
		// finished filter.
		waitIdle();
		return shown();
	}

	@Test
	public void filterByPhotoShowsProgressAndReplacesTheFilter() throws Exception {
		load(640, 480);
		Bitmap source = shown();
		click(R.id.btnfilter);
		// Joining the worker first lets all thumbnail messages queue up before any is handled.
		clickWhileMainThreadBusy(R.id.btnfilterbyphoto);
		// Each thumbnail shows its own filter, though the worker ran ahead of the main thread.
		int[] thumbnails = { R.id.thumbnail1, R.id.thumbnail2, R.id.thumbnail3, R.id.thumbnail4, R.id.thumbnail5, R.id.thumbnail6, R.id.thumbnail7, R.id.thumbnail8 };
		// Filters 1 to 8 belong on thumbnails 1 to 8, computed from the static bmpThumb and
		// bmpPaper.
		for (int n = 1; n <= 8; n++)
			assertTrue(image(thumbnails[n - 1]).sameAs(filtermanager.filter(n, (Bitmap) field("bmpThumb"), (Bitmap) field("bmpPaper"), null)));
		click(R.id.thumbnail1);
		waitIdle();
		Bitmap first = shown();
		// 90% matches the last progress call, 9 tenths, made by filter_after_paper.
		assertEquals("Converting 90%", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		assertFalse(first.sameAs(source));
		// The next filter starts again from the unfiltered base.
		Bitmap third = pick(R.id.btnfilterbyphoto, R.id.thumbnail3);
		assertFalse(third.sameAs(first));
		// Filter 3 is recomputed from bmpOrigin, not from the first result, so a new pick replaces
		// the earlier filter instead of stacking on it.
		assertTrue(third.sameAs(filtermanager.filter(3, (Bitmap) field("bmpOrigin"), (Bitmap) field("bmpPaper"), null)));
	}

	@Test
	public void filterByStyleKeepsSomeColour() throws Exception {
		load(640, 480);
		Bitmap source = shown();
		Bitmap styled = pick(R.id.btnfilterbystyle, R.id.thumbnail11);
		assertFalse(styled.sameAs(source));
		int red = styled.getPixel(10, 10);
		// Filter 11 keeps 0.3 of the photo's colour, so the red quadrant stays clearly redder than
		// green.
		assertTrue(Color.red(red) > Color.green(red) + 40);
	}

	@Test
	public void paperRedoesTheCurrentFilterOnThatPaper() throws Exception {
		load(640, 480);
		// btnborder is tapped straight after loading, so it must already be shown then.
		clickWhileMainThreadBusy(R.id.btnborder);
		// Eight papers, eight different thumbnails, though the worker ran ahead of the main thread.
		int[] thumbnails = { R.id.thumbnail11, R.id.thumbnail12, R.id.thumbnail13, R.id.thumbnail14, R.id.thumbnail15, R.id.thumbnail16, R.id.thumbnail17, R.id.thumbnail18 };
		for (int i = 0; i < 8; i++)
			for (int j = 0; j < i; j++)
				assertFalse(image(thumbnails[i]).sameAs(image(thumbnails[j])));
		click(R.id.thumbnail11);
		waitIdle();
		// In the flat gray quadrant the expected colour depends on the paper tapped, 11 here and
		// 12 below.
		assertEquals(Color.rgb(0xf4, 0xef, 0xe1), shown().getPixel(470, 350));
		click(R.id.btnborder);
		waitIdle();
		click(R.id.thumbnail12);
		waitIdle();
		assertEquals(Color.rgb(0xef, 0xe6, 0xcf), shown().getPixel(470, 350));
	}

	@Test
	public void stampDrawsTheSealInTheCornerAndCommitsIt() throws Exception {
		load(640, 480);
		click(R.id.btnstamp);
		// bmpDst is null, so the stamp is committed at once and leaves no pending edit.
		assertNull(field("bmpDst"));
		// On 480x360 the seal side is 360/5 = 72 and the margin 18, so the seal covers 390..461 by
		// 270..341. (426,306) is its centre, and (470,350) lies outside it, still gray.
		assertEquals(Color.rgb(0xc0, 0x28, 0x1e), shown().getPixel(426, 306));
		assertEquals(Color.GRAY, shown().getPixel(470, 350));
		assertEquals(Color.RED, shown().getPixel(10, 10));
	}

	@Test
	public void rotateAndFlipTurnPictureAndFilterBaseAlike() throws Exception {
		load(640, 480);
		click(R.id.btnrotate);
		click(R.id.btnfliph);
		// fliph moves the red top-left quadrant to the top right.
		assertEquals(Color.RED, shown().getPixel(470, 10));
		click(R.id.btnflipv);
		assertEquals(Color.RED, shown().getPixel(470, 350));
		click(R.id.btnrotateright);
		assertEquals(360, shown().getWidth());
		// A right turn maps (x,y) to (359-y,x) on the 360-wide result, so red at the bottom right
		// lands at the bottom left.
		assertEquals(Color.RED, shown().getPixel(10, 470));
		// bmpOrigin is turned with the picture, so later filters start from the turned base.
		assertTrue(shown().sameAs((Bitmap) field("bmpOrigin")));
		click(R.id.btnrotateleft);
		assertEquals(480, shown().getWidth());
		assertEquals(Color.RED, shown().getPixel(470, 350));
	}

	@Test
	public void editButtonOpensEveryEditPage() throws Exception {
		load(640, 480);
		click(R.id.btnedit);
		assertTrue(activity.findViewById(R.id.btnedit).isSelected());
		assertNotNull(activity.findViewById(R.id.seekBar6));
		click(R.id.btneditsaturation);
		// The saturation page has a single slider, so seekBar2 is absent there.
		assertNull(activity.findViewById(R.id.seekBar2));
		click(R.id.btneditcontrast);
		assertNotNull(activity.findViewById(R.id.seekBar1));
		click(R.id.btneditcolorize);
		assertNotNull(activity.findViewById(R.id.thumbnail8));
		click(R.id.btneditbrightness);
		assertNotNull(activity.findViewById(R.id.seekBar1));
		click(R.id.btneditcolor);
		assertNotNull(activity.findViewById(R.id.seekBar6));
	}

	@Test
	public void colourBalanceRebuildsPictureAndCommitsOnPageChange() throws Exception {
		load(640, 480);
		click(R.id.btnedit);
		slide(R.id.seekBar1, 64);
		// The colour page opens first. seekBar1 at 64 halves red in the gray quadrant, so 136
		// becomes 68.
		assertEquals(Color.rgb(68, 136, 136), shown().getPixel(470, 350));
		click(R.id.btnrotate);
		// Leaving for the rotate page commits the balance: bmpDst is cleared and the colour stays.
		assertNull(field("bmpDst"));
		assertEquals(Color.rgb(68, 136, 136), shown().getPixel(470, 350));
	}

	/** Opens a one-slider edit page; 128, the slider's middle, leaves the picture. */
	void openSliderPageAt128(int button) throws Exception {
		load(640, 480);
		Bitmap source = shown();
		click(R.id.btnedit);
		click(button);
		slide(R.id.seekBar1, 128);
		assertTrue(shown().sameAs(source));
	}

	@Test
	public void saturationAt128LeavesAndAt64Halves() throws Exception {
		openSliderPageAt128(R.id.btneditsaturation);
		slide(R.id.seekBar1, 64);
		// 64 gives factor 0.5. Red's luminance 76.2 plus half of 178.8 rounds to 166, and green
		// and blue become half of 76.2, which is 38.
		assertEquals(Color.rgb(166, 38, 38), shown().getPixel(10, 10));
	}

	@Test
	public void contrastAt128LeavesAndHigherSpreads() throws Exception {
		openSliderPageAt128(R.id.btneditcontrast);
		slide(R.id.seekBar1, 256);
		// 256 gives contrast factor 2: 128*(1-2) + 2*136 = 144.
		assertEquals(Color.rgb(144, 144, 144), shown().getPixel(470, 350));
	}

	@Test
	public void brightnessDarkensBelowAndLightensAbove128() throws Exception {
		openSliderPageAt128(R.id.btneditbrightness);
		slide(R.id.seekBar1, 64);
		// 64 shifts every channel by -64, so 136 becomes 72. 192 shifts by +64, giving 200.
		assertEquals(Color.rgb(72, 72, 72), shown().getPixel(470, 350));
		slide(R.id.seekBar1, 192);
		assertEquals(Color.rgb(200, 200, 200), shown().getPixel(470, 350));
	}

	@Test
	public void toneAppliesAndReturnsToColourBalance() throws Exception {
		load(640, 480);
		click(R.id.btnedit);
		click(R.id.btneditcolorize);
		click(R.id.thumbnail3);
		// After a tone the app returns to the colour balance page, where seekBar6 exists.
		assertNotNull(activity.findViewById(R.id.seekBar6));
		// Thumbnail 3 gives sepia. The sepia rows sum to 1.351, 1.203 and 0.937, which on gray 136
		// round to 184, 164 and 127.
		assertEquals(Color.rgb(184, 164, 127), shown().getPixel(470, 350));
		// The same colour in bmpOrigin shows that the tone becomes the new filter base.
		assertEquals(Color.rgb(184, 164, 127), ((Bitmap) field("bmpOrigin")).getPixel(470, 350));
	}
}
