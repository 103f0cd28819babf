/*
 * Renders a word as a bitmap on a background thread, tiling one 48-pixel letter icon per character
 * from the assets' icon folder. It wraps onto more rows when the word is wider than 90% of the
 * given width. The finished bitmap goes back to the caller's Handler as a message with what 265,
 * so SetHandler must be called before start(). StopRunning clears the volatile flag, and the
 * drawing loop then returns without sending anything.
 */
package com.sp.ispeecher.Tools;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;

public class CreateBmpThread extends Thread {

    public final static String PATH = "icon/";
    /**
     * Static, so each new instance replaces the AssetManager shared by all instances.
     */
    private static AssetManager mAm = null;
    private Handler mHandler;
    private Callback mCB;
    private String mWord;
    private Context mContext;
    private int mWidth;
    private volatile boolean mRun = false;

    public CreateBmpThread(Context iContext, String iWord, int iWidth) {
        mWord = iWord;
        mWidth = iWidth;
        mAm = iContext.getAssets();
        mContext = iContext;
    }

    public void SetHandler(Handler iHandler) {
	    mHandler = iHandler;
    }

    public void SetCallback(Callback iCB) {
        mCB = iCB;
    }

	public void StopRunning() {mRun = false;}

	@Override
	public void run() {
		mRun = true;
		// E.g. a width of 400 gives 360 pixels, which is room for Count = 7 icons per row.
		int Value = (int) (mWidth * 0.90f);
		GetWordBitmap(mWord, Value);
	}

    public void GetWordBitmap(String iWord, int iWidth) {

        int Height = 48;
        int Width = iWord.length() * Height;
        int Line = Width / Height;
        int Count = iWidth / Height;

        iWord = iWord.toLowerCase();

        // Also returns when called directly rather than through run(), since mRun is only set to
        // true there.
        if(iWidth == 0 || mHandler == null || !mRun) return;

        // 超出宽度时按行折叠
        if(Width > iWidth) {
            // Folds the word onto extra rows, e.g. 10 letters give Width 480 > 360, so Line =
            // ceil(10 / 7) = 2 and Height = 96.
            Line = (iWord.length() + Count - 1) / Count;
            Width = iWidth;
            Height *=  Line;
        }

        Bitmap newbm = Bitmap.createBitmap(Width, Height, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(newbm);

        for(int i = 0; i < iWord.length(); i++) {
	        if(!mRun) return;
            char c = iWord.charAt(i);
            // Icons are laid out row by row: with Count 7, letter index 9 lands at x 96, y 48.
            int x = i % Count * 48;
            int y = i / Count * 48;

            try {
                InputStream is;
                // 字母图标按序号命名：a -> 01.png
                String Name = (c - 'a' + 1) + "";
                // Pads one-digit numbers, so 'k' gives 11.png but 'c' gives 03.png.
                if(Name.length() <= 1) Name = "0" + Name;

                Name = PATH + Name + ".png";
                mAm.list("icon");
                is = mAm.open(Name);
                BitmapFactory.Options opt = new BitmapFactory.Options();
                // Decodes to RGB_565, which uses half the bytes per pixel of ARGB_8888; the icons
                // are then drawn onto the ARGB_8888 canvas.
                opt.inPreferredConfig = Bitmap.Config.RGB_565;
                opt.inPurgeable = true;
                opt.inInputShareable = true;

                Bitmap bmt = BitmapFactory.decodeStream(is, null, opt);
                is.close();
                cv.drawBitmap(bmt, x, y, null);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if(mHandler != null) {
	        Message Msg = new Message();
	        Msg.what = 265;
	        Msg.obj  = newbm;
            mHandler.sendMessage(Msg);
        }
    }

    public static interface Callback {
        void SetBitmap(Bitmap iBitmap);
    }
}
