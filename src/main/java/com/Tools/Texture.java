/*
 * Uploads an image to the currently bound GL texture at mipmap level 0, taking it either from a
 * stream or from a file path. Each entry point decodes a Bitmap and lets ConvertBitmap scale it to
 * power-of-two sides when needed. It then stores the uploaded size in mWidth and mHeight and
 * recycles the bitmap after the upload. The gl argument is not used: GLUtils targets the texture
 * bound on the current context, so the caller must bind one first.
 */
package com.Tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

public class Texture
{
	public int mWidth = 0 ;
	public int mHeight = 0 ;
	
	public boolean SetTexture( GL10 gl, InputStream bmpStream )
	{
      //生成位图
      Bitmap bitmap = BitmapFactory.decodeStream(bmpStream);
      // A stream that cannot be decoded returns false before any GL call is made.
      if( bitmap == null ) return false;
      Bitmap ptrNew = ConvertBitmap(bitmap);	      
      // A null result means both sides are already powers of two, so the original bitmap is kept.
      if( ptrNew != null )
      {
    	  bitmap.recycle();
    	  bitmap = ptrNew ;
      }
      
	  // The size recorded is that of the converted bitmap, not of the source image.
	  mWidth = bitmap.getWidth() ;
	  mHeight = bitmap.getHeight() ;
	    
      // If the upload fails, the bitmap is recycled and false is returned.
      try
      {
      //加载位图到纹理
      GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
         }
        	catch (Exception e)
      {
        e.printStackTrace();
        Log.d("SP", e.toString());
        bitmap.recycle();
        return false;
      }
        	bitmap.recycle();
      
      return true ;
	}
	
	public boolean SetTexture( GL10 gl, String bmppath )
	{
		  BitmapFactory.Options opts = new BitmapFactory.Options();            
          // The first decode only fills outHeight. The sample factor is that height divided by
          // 200, rounded down and at least 1: a height of 1000 gives 5 and a height of 150 gives
          // 1.
          opts.inJustDecodeBounds = true;            
          BitmapFactory.decodeFile(bmppath, opts);            
          opts.inJustDecodeBounds = false;            
          float outHeight = opts.outHeight;
          int sx = (int)(outHeight/(float)200);            
          if(sx <= 0) sx = 1; //保证sx的取值是大于等于1。            
          opts.inSampleSize = sx;           
          
          Bitmap bmp = BitmapFactory.decodeFile(bmppath, opts);            
          if(bmp == null)return false;
          
	      Bitmap ptrNewbmp = ConvertBitmap(bmp);	      
	      if( ptrNewbmp != null )
	      {
	    	  bmp.recycle();
	    	  bmp = ptrNewbmp ;
	      }

	      mWidth = bmp.getWidth() ;
	      mHeight = bmp.getHeight() ;
	      
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
			bmp.recycle();
			return true;
	}
	
    private Bitmap ConvertBitmap( Bitmap ptrBitmap )
    {

    	int imageWidth = ptrBitmap.getWidth() ;
	    int imageHeight = ptrBitmap.getHeight() ;

	    // A side that is not already a power of two becomes the largest power of two below it. For
	    // 300, the loop doubles 1, 2, ... up to 256 and stops because 512 is not below 300; a side
	    // of 200 gives 128.
	    int textureWidth = 1 ;
	    if (imageWidth == 1 || (imageWidth&(imageWidth-1)) != 0)
	    {
	        while (textureWidth*2 < imageWidth)
	            textureWidth *= 2 ;
	    }
	    else
	    {
	        textureWidth = imageWidth ;
	    }

	    int textureHeight = 1 ;
	    if (imageHeight == 1 || (imageHeight&(imageHeight-1)) != 0)
	    {
	        while (textureHeight*2 < imageHeight)
	        	textureHeight *= 2;
	    }
	    else
	    {
	        textureHeight = imageHeight;
	    }

	    // null tells the callers to keep the original bitmap.
	    if (imageWidth == textureWidth && imageHeight == textureHeight)
	    {
	    	return null ;
	    }

	    // The whole image is scaled into the texture.

	    Bitmap ptrNewBmp = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
	    // Drawing the full source rect into the full target rect scales the whole image, for
	    // example 300x200 into 256x128, which changes the aspect ratio when the two sides shrink
	    // by different factors.
	    new Canvas(ptrNewBmp).drawBitmap( ptrBitmap, 
	    								  new Rect(0, 0, imageWidth, imageHeight),
	                                      new Rect(0, 0, textureWidth, textureHeight),
	                                      new Paint());
    	return ptrNewBmp;
    }
}
