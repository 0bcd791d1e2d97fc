package com.dalbefen.thekoreanpaint;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;

/**
 * The image operations. Every method returns a new bitmap and leaves its inputs untouched.
 */
public class filtermanager {

	// Per filter: min filter radius, blend-if threshold and how much of the photo's colour stays.
	// Filters 1 to 8 are rows 0 to 7, the style filters 11 to 18 rows 8 to 15.
	private static final int[] RADIUS = { 1, 2, 3, 1, 2, 3, 1, 2, 1, 2, 3, 1, 2, 3, 1, 2 };
	private static final float[] THRESHOLD = { 0, 0, 0, 80, 80, 80, 160, 160, 0, 0, 0, 80, 80, 80, 160, 160 };
	private static final float[] KEEP = { 0, 0, 0, 0, 0, 0, 0, 0, .3f, .5f, .7f, .3f, .5f, .7f, .4f, .6f };

	// Channel gains of the colorize tones 4 to 8: sky blue, pink, yellow, green, blue.
	private static final float[][] TONES = { { .8f, .95f, 1.2f }, { 1.2f, .85f, .95f }, { 1.15f, 1.1f, .7f },
			{ .8f, 1.15f, .85f }, { .75f, .8f, 1.25f } };

	private static void progress(Handler h, int tenths) {
		if (h == null) return;
		Message msg = new Message();
		msg.arg1 = 1;
		msg.arg2 = tenths;
		h.sendMessage(msg);
	}

	public static Bitmap filter(int n, Bitmap src, Bitmap paper, Handler h) {
		return filter_after_paper(n, thumb_before_paper(n, src, paper, h), paper, h);
	}

	/**
	 * The ink drawing: the grayscale is inverted, spread by the min filter and colour-dodged over
	 * the grayscale, then dark parts are blended back in; the style filters keep some colour.
	 */
	public static Bitmap thumb_before_paper(int n, Bitmap src, Bitmap paper, Handler h) {
		int row = n > 10 ? n - 3 : n - 1;
		Bitmap gray = bmpGrayscale(src);
		progress(h, 1);
		customBMP ink = new customBMP(gray);
		ink.custom_gray_invert();
		ink.bmpMinFilter(RADIUS[row]);
		progress(h, 4);
		ink.bmpColorDodge(gray);
		ink.bmpBlendIf(gray, THRESHOLD[row]);
		progress(h, 6);
		int[] color = new customBMP(src).pixels;
		for (int i = 0; i < color.length; i++) {
			int s = ink.pixels[i] & 0xff;
			int c = color[i];
			ink.pixels[i] = pixel(s * (255 + KEEP[row] * (red(c) - 255)) / 255,
					s * (255 + KEEP[row] * (green(c) - 255)) / 255, s * (255 + KEEP[row] * (blue(c) - 255)) / 255);
		}
		progress(h, 8);
		return ink.getbitmap();
	}

	/** Multiplies the drawing with the paper texture stretched to its size. */
	public static Bitmap filter_after_paper(int n, Bitmap src, Bitmap paper, Handler h) {
		customBMP out = new customBMP(src);
		int[] tex = new customBMP(Bitmap.createScaledBitmap(paper, out.width, out.height, true)).pixels;
		for (int i = 0; i < tex.length; i++) {
			int c = out.pixels[i], p = tex[i];
			out.pixels[i] = pixel(red(c) * red(p) / 255f, green(c) * green(p) / 255f, blue(c) * blue(p) / 255f);
		}
		progress(h, 9);
		return out.getbitmap();
	}

	private static int red(int c) {
		return (c >> 16) & 0xff;
	}

	private static int green(int c) {
		return (c >> 8) & 0xff;
	}

	private static int blue(int c) {
		return c & 0xff;
	}

	private static int clamp(float v) {
		return Math.min(255, Math.max(0, Math.round(v)));
	}

	private static int pixel(float r, float g, float b) {
		return 0xff000000 | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
	}

	private static float luminance(int c) {
		return 0.299f * red(c) + 0.587f * green(c) + 0.114f * blue(c);
	}

	/** Applies a 3x4 matrix (gains per channel, then an offset) to every pixel. */
	private static Bitmap channels(Bitmap b, float[] m) {
		customBMP out = new customBMP(b);
		for (int i = 0; i < out.pixels.length; i++) {
			int c = out.pixels[i];
			int r = red(c), g = green(c), bl = blue(c);
			out.pixels[i] = pixel(m[0] * r + m[1] * g + m[2] * bl + m[3], m[4] * r + m[5] * g + m[6] * bl + m[7],
					m[8] * r + m[9] * g + m[10] * bl + m[11]);
		}
		return out.getbitmap();
	}

	public static Bitmap bmpGrayscale(Bitmap b) {
		return channels(b, new float[] { .299f, .587f, .114f, 0, .299f, .587f, .114f, 0, .299f, .587f, .114f, 0 });
	}

	/** Spreads each channel around the middle by f; f=1 leaves the picture. */
	public static Bitmap editcontrast(Bitmap b, float f) {
		float o = 128 * (1 - f);
		return channels(b, new float[] { f, 0, 0, o, 0, f, 0, o, 0, 0, f, o });
	}

	public static Bitmap editsepia(Bitmap b) {
		return channels(b, new float[] { .393f, .769f, .189f, 0, .349f, .686f, .168f, 0, .272f, .534f, .131f, 0 });
	}

	/** Codes 4 to 8: the grayscale tinted with one of five tones. */
	public static Bitmap colorize(Bitmap b, int c) {
		float[] t = TONES[c - 4];
		return channels(b, new float[] { .299f * t[0], .587f * t[0], .114f * t[0], 0, .299f * t[1], .587f * t[1],
				.114f * t[1], 0, .299f * t[2], .587f * t[2], .114f * t[2], 0 });
	}

	/**
	 * Gains 0 to 2 scale red, green and blue; 3 to 5 scale cyan (green and blue), magenta (red
	 * and blue) and yellow (red and green).
	 */
	public static Bitmap editColorBalance(Bitmap b, float[] g) {
		return channels(b, new float[] { g[0] * g[4] * g[5], 0, 0, 0, 0, g[1] * g[3] * g[5], 0, 0, 0, 0,
				g[2] * g[3] * g[4], 0 });
	}

	/** Moves each channel from the pixel's gray by f: 0 is gray, 1 leaves it, above 1 is stronger. */
	public static Bitmap bmpDesaturate(Bitmap b, float f) {
		customBMP out = new customBMP(b);
		for (int i = 0; i < out.pixels.length; i++) {
			int c = out.pixels[i];
			float l = luminance(c);
			out.pixels[i] = pixel(l + (red(c) - l) * f, l + (green(c) - l) * f, l + (blue(c) - l) * f);
		}
		return out.getbitmap();
	}

	/** Adds offset times the full range to every channel. */
	public static Bitmap editbrightness(Bitmap b, float offset) {
		float o = offset * 255;
		return channels(b, new float[] { 1, 0, 0, o, 0, 1, 0, o, 0, 0, 1, o });
	}

	private static Bitmap transform(Bitmap b, Matrix m) {
		return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, false);
	}

	public static Bitmap fliph(Bitmap b) {
		Matrix m = new Matrix();
		m.setScale(-1, 1);
		return transform(b, m);
	}

	public static Bitmap flipv(Bitmap b) {
		Matrix m = new Matrix();
		m.setScale(1, -1);
		return transform(b, m);
	}

	public static Bitmap rotateleft(Bitmap b) {
		Matrix m = new Matrix();
		m.setRotate(-90);
		return transform(b, m);
	}

	public static Bitmap rotateright(Bitmap b) {
		Matrix m = new Matrix();
		m.setRotate(90);
		return transform(b, m);
	}

	/** Draws the seal near the bottom-right corner, its side a fifth of the shorter side. */
	public static Bitmap addstamp(Bitmap src, Bitmap stamp, Bitmap backup) {
		Bitmap out = src.copy(Bitmap.Config.ARGB_8888, true);
		int w = out.getWidth(), h = out.getHeight();
		int side = Math.min(w, h) / 5, margin = side / 4;
		new Canvas(out).drawBitmap(stamp, null, new Rect(w - margin - side, h - margin - side, w - margin, h - margin), null);
		return out;
	}
}
