/*
 * Filters a bitmap's pixels in place as a row-major ARGB int array, then rebuilds a Bitmap from
 * them. The constructor copies pixels out of a source Bitmap. The min filter and both blends read
 * only the low (blue) byte and write opaque gray. The blends take a second Bitmap as the bottom
 * layer. After recycle the array is null, so later pixel calls throw.
 */
package com.dalbefen.thekoreanpaint;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class customBMP {

	public int[] pixels;
	public int width;
	public int height;
	
	public customBMP(Bitmap src){
		
		this.width = src.getWidth();
		this.height = src.getHeight();
		this.pixels = new int[this.width * this.height];
		src.getPixels(this.pixels, 0, this.width, 0, 0, this.width, this.height);
	}
	public void custom_gray_invert(){
		
		for(int i=0; i<this.height; i++){
		
			for(int j=0; j<this.width; j++){
				// XOR flips the three color bytes and keeps alpha, e.g. 0xff102030 becomes
				// 0xffefdfcf.
				this.pixels[i*this.width+j] = this.pixels[i*this.width+j] ^ 0x00ffffff;
			};
		};
	};
	
	public void bmpMinFilter(int radius){
		int[] pixDst = new int[this.width * this.height];
		for(int y=0; y<this.height; y++){
			for(int x=0; x<this.width; x++){
				int minB = 255;
				
				for(int c=-radius; c<=radius; c++){
					for(int d=-radius; d<=radius; d++){
						// Clamping repeats edge pixels, and radius 0 just copies each blue value.
						int inx = Math.min(Math.max(0, x+c), this.width - 1);
						int iny = Math.min(Math.max(0, y+d), this.height - 1);
						int i = inx + this.width * iny;
						minB = Math.min(minB, this.pixels[i]&0xff);
					};					
				};
				pixDst[y*this.width+x] = 0xff000000 | (minB << 16) | (minB << 8) | minB;
			};
		};		
		// A separate output array keeps later windows reading unfiltered values.
		this.pixels = pixDst;
	};
	public void bmpColorDodge(Bitmap bottom){
		int[] pixBottom = new int[this.width * this.height];
		// The bottom bitmap must be at least this image's size.
		bottom.getPixels(pixBottom, 0, this.width, 0, 0, this.width, this.height);
		
		for(int i=0; i<pixBottom.length; i++){
			int b1 = this.pixels[i]&0xff;
			int b2 = pixBottom[i]&0xff;
				
			if(b1 != 255){
				// Computes bottom*256/(255-top), capped at 255, e.g. b2=100 and b1=155 give 256,
				// so 255; top 255 is skipped to avoid dividing by zero.
				b1 = Math.min(255,(b2 << 8)/(255 - b1));
			}
			this.pixels[i] = 0xff000000 | b1 | (b1 << 8) | (b1 << 16);
		};
	};
	public void bmpBlendIf(Bitmap bottom, float threshold){
		int[] pixBottom = new int[this.width * this.height];
		bottom.getPixels(pixBottom, 0, this.width, 0, 0, this.width, this.height);
		
		for(int i=0; i<pixBottom.length; i++){
			float b1 = this.pixels[i]&0xff;
			float b2 = pixBottom[i]&0xff;
			
			if(b2 < threshold){
				// Mixes by b2/threshold, e.g. threshold 100, b2=50, b1=200 give 125; a threshold
				// of 0 never enters.
				b1 = (b2/threshold)*b1 + (1f - b2/threshold)*b2;
			}
			int b = (int)b1;
			this.pixels[i] = 0xff000000 | b | (b<<8) | (b<<16);
		};
	};
	public Bitmap getbitmap(){
		
		Bitmap dst = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
		dst.setPixels(this.pixels, 0, this.width, 0, 0, this.width, this.height);
		return dst;
	};
	public void recycle(){
		
		this.pixels = null;
	}	
	
	public static byte[] imageTobyte(Bitmap src) throws IOException {
		 ByteArrayOutputStream baos = new ByteArrayOutputStream();
		 src.compress(Bitmap.CompressFormat.PNG, 100, baos);
		 byte[] bMapArray= baos.toByteArray();
		 baos.close();
		 return bMapArray;
		}
}
