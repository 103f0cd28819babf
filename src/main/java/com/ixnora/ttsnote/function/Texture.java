/*
 * Decodes an image from a stream or a file path and stretches it to power-of-two width and height
 * when either side is not already one. It then uploads it as level 0 of whatever texture is bound
 * to GL_TEXTURE_2D, so the caller must bind one first. mWidth and mHeight hold the size actually
 * uploaded, which can differ from the source image.
 */
package com.ixnora.ttsnote.function;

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

    public Texture(){

    }

    /**
     * Upload exceptions are printed and logged under the tag "SP" and not rethrown, so this
     * returns true either way.
     */
    public boolean SetTexture(GL10 gl, InputStream is){
        Bitmap image = BitmapFactory.decodeStream(is);

        Bitmap temp = ConvertBitmap(image);
        if(temp != null){
            // Once a stretched copy exists only it is uploaded, so the decoded original is freed
            // straight away.
            image.recycle();
            image = temp;
        }

        mWidth = image.getWidth();
        mHeight = image.getHeight();

        try
        {
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, image, 0);
        }
        catch( Exception e )
        {
            e.printStackTrace();
            Log.d("SP", e.toString());
        }
        // texImage2D copies the pixels into GL, so the bitmap can be freed right after the upload.
        image.recycle();

        return true;
    }

    public boolean SetTexture(GL10 gl, String sPath){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sPath, options);
        options.inJustDecodeBounds = false;

        float fScale = 200.0f;
        // The bounds-only decode above fills outHeight. For example, a 1000-pixel-tall file gives
        // 1000 / 200 = 5 as the sample size, and anything under 200 pixels gives 0, which is
        // raised to 1 for a full-size decode.
        int iRatio = (int)((float)options.outHeight / fScale);
        if (iRatio <= 0)
            iRatio = 1;
        options.inSampleSize = iRatio;

        Bitmap image = BitmapFactory.decodeFile(sPath, options);
        if(image == null)
            return false;

        Bitmap temp = ConvertBitmap(image);
        if(temp != null){
            image.recycle();
            image = temp;
        }

        mWidth = image.getWidth();
        mHeight = image.getHeight();

        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, image, 0);
        image.recycle();

        return true;
    }

    // Scales the bitmap down to power-of-two dimensions; returns null if it already has them
    private Bitmap ConvertBitmap(Bitmap src){
        int iWidth = src.getWidth();
        int iHeight = src.getHeight();

        int iCnt = 1;
        int iNewWidth = iWidth;
        // Sides that are already a power of two are kept. Any other side becomes the largest power
        // of two strictly below it: width 300 ends at 256 because 512 is not below 300, and width
        // 3 ends at 2.
        if(iWidth != 1 && ((iWidth - 1) & iWidth) != 0 ){
            iCnt = 1;
            while(iCnt*2 < iWidth) iCnt *= 2;
            iNewWidth = iCnt;
        }

        int iNewHeight = iHeight;
        if(iHeight != 1 && ((iHeight - 1) & iHeight) != 0 ){
            iCnt = 1;
            while(iCnt*2 < iHeight) iCnt *= 2;
            iNewHeight = iCnt;
        }

        if(iWidth != iNewWidth || iHeight != iNewHeight){
            // The whole source image is stretched into the destination.
            Bitmap newbitmap = Bitmap.createBitmap(iNewWidth, iNewHeight, Bitmap.Config.ARGB_8888);
            Canvas new2 = new Canvas(newbitmap);
            Rect src2 = new Rect(0, 0, iWidth, iHeight);
            Rect dst2 = new Rect(0, 0, iNewWidth, iNewHeight);
            new2.drawBitmap(src, src2, dst2, new Paint());

            return newbitmap;
        }
        return null;
    }
}
