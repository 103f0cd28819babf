/*
 * Decodes an image from a stream or a file path, resizes any side that is not a power of two down
 * to one, and uploads the result as level 0 of the GL texture currently bound on the calling
 * thread's context, so callers bind first. mWidth and mHeight record the uploaded size. The
 * intermediate bitmaps are recycled once GL holds its copy.
 */
package com.sp.ispeecher.OpenGL;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

public class Texture {
	
	public int mWidth = 0;
	public int mHeight = 0;
	
	public boolean SetTexture(GL10 gl, InputStream stream) {
		
		Bitmap bitmap = BitmapFactory.decodeStream(stream);

		Bitmap convert = ConvertBitmap(bitmap);
		if (convert != null) {
			bitmap.recycle();
			bitmap = convert;
		}
		
		mWidth = bitmap.getWidth();
		mHeight = bitmap.getHeight();
		
		try {
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			Log.d("SP", ex.toString());
		}
		bitmap.recycle();
		
		// Reaching this line means true, even when the upload threw.
		return true;
	}
	
	public boolean SetTexture(GL10 gl, String texturePath) {
		
		//ビットマップ情報無しの画像リソースを呼び込む
		BitmapFactory.Options imageSize = new BitmapFactory.Options();
		// First pass reads only the dimensions, no pixels.
		imageSize.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(texturePath, imageSize);
		
		//縮小率を設定
		imageSize.inJustDecodeBounds = false;
		int imageHeight = imageSize.outHeight;
		// Sample size is the height divided by 200, truncated and at least 1: a 450-tall image
		// gives 2, a 150-tall one gives 1.
		int scale = (int)(imageHeight / (float)200);
		if (scale <= 0)
			scale = 1;
		imageSize.inSampleSize = scale;
		
		Bitmap bitmap = BitmapFactory.decodeFile(texturePath, imageSize);
		// デコードができなかった場合に対応
		if (bitmap == null) {
			return false;
		}

		//Bitmapを2のべき乗サイズにコンバート
		Bitmap convert = ConvertBitmap(bitmap);
		if (convert != null) {
			bitmap.recycle();
			bitmap = convert;
		}
		
		mWidth = bitmap.getWidth();
		mHeight = bitmap.getHeight();
		
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		bitmap.recycle();
		
		return true;
	}
	
	private Bitmap ConvertBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth(), height = bitmap.getHeight();

		// 2のべき乗ではないテクスチャを修正
		if (width != 1 && (width - 1 & width) != 0) {
			int size = 1;
			while (true) {
				if ((size * 2) >= width) {
					break;
				}

				size *= 2;
			}
			width = size;
		}

		if (height != 1 && (height - 1 & height) != 0) {
			int size = 1;
			while (true) {
				if ((size * 2) >= height) {
					break;
				}

				size *= 2;
			}
			height = size;
		}

		
		// The whole source is scaled into the power-of-two size, capped at 1024x1024.
		// A 1500x300 image is drawn whole into 1024x256.
		if ((bitmap.getWidth() != width) || (bitmap.getHeight() != height)) {
			int w = bitmap.getWidth(), h = bitmap.getHeight();
			if (width > 1024)
				width = 1024;
			if (height > 1024)
				height = 1024;

			Bitmap dst = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(dst);
			Rect src = new Rect(0, 0, w, h);
			Rect dst2 = new Rect(0, 0, width, height);
			canvas.drawBitmap(bitmap, src, dst2, new Paint());
			
			return dst;
		}
		return null;
	}
}
