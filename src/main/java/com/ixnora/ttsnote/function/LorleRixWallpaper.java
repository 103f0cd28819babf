/*
 * Runs the equation graph as a live wallpaper. Each engine builds a GLRender, loads the equation,
 * speed and background from DataStore, and renders continuously. The same settings are applied
 * again whenever the wallpaper becomes visible, and the renderer is released when the engine is
 * destroyed.
 */
package com.ixnora.ttsnote.function;

import android.content.Context;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;

import com.ixnora.ttsnote.R;

/**
 * @ClassName: LorleRixWallpaper
 * @Description: 方程的图形
 */
public class LorleRixWallpaper extends GLWallpaperService
{
	private int mWidth = 0;

	private int mHeight = 0;

	/**
	 * Belongs to the service, so each new engine replaces it with its own DataStore.
	 */
	private DataStore mDS;

	private final Context context;

	public LorleRixWallpaper()
	{
		context = this;
	}

	@Override
	public WallpaperService.Engine onCreateEngine()
	{
		return new MyEngine();
	}

	class MyEngine extends GLEngine
	{
		GLRender	renderer;

		public MyEngine()
		{
			super();
			renderer = new GLRender(context);
			setRenderer(renderer);
			// 连续渲染
			setRenderMode(1);
			mDS = new DataStore(LorleRixWallpaper.this);
			renderer.SetFunction(mDS.GetFunction());
			renderer.SetSpeed(mDS.GetSpeed());
			final DisplayMetrics dm = LorleRixWallpaper.this.getResources().getDisplayMetrics();
			mWidth = dm.widthPixels;
			mHeight = dm.heightPixels;			
			// "false" means no background. A string starting with '/' is a file path, and anything
			// else is parsed as a resource id.
			final String bg = mDS.GetBackground();
			if (!bg.equals("false"))
			{
				if (bg.charAt(0) != '/')
				{
					final int id = Integer.parseInt(bg);
					renderer.SetBGTexture(id);
				}
				else
				{
					renderer.SetBGTexture(bg);
				}
			}
		}

		@Override
		public void onOffsetsChanged(final float xOffset, final float yOffset, final float xOffsetStep,
				final float yOffsetStep, final int xPixelOffset, final int yPixelOffset)
		{
			// Only the horizontal page offset reaches the renderer.
			renderer.SetXOffset(xOffset);
		}

		@Override
		public void onTouchEvent(final MotionEvent event)
		{
		}

		@Override
		public void onDestroy()
		{
			super.onDestroy();
			if (renderer != null)
			{
				renderer.release();
			}
			// Cleared after release, so the engine no longer holds the renderer.
			renderer = null;
		}

		@Override
		public void onVisibilityChanged(final boolean visible)
		{
			Log.d("SP", "onVisibilityChanged," + visible); //$NON-NLS-1$ //$NON-NLS-2$
			if (visible)
			{
				// Settings are re-read each time the wallpaper becomes visible, including the
				// stored background.
				renderer.SetFunction(mDS.GetFunction());
				renderer.SetSpeed(mDS.GetSpeed());
				final String bg = mDS.GetBackground();
				if (!bg.equals("false"))
				{
					if (bg.charAt(0) != '/')
					{
						renderer.SetBGTexture(Integer.parseInt(bg));
					}
					else
					{
						renderer.SetBGTexture(bg);
					}
				}
			}
			super.onVisibilityChanged(visible);
		}
	}
}
