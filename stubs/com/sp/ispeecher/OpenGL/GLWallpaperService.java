// Stand-in for GLWallpaperService, an open-source helper library that runs an OpenGL ES renderer
// for a live wallpaper. In this package only its Renderer interface is used (by GLRender); the
// full service, with its GL thread, is com.ixnora.ttsnote.function.GLWallpaperService.
package com.sp.ispeecher.OpenGL;

import android.service.wallpaper.WallpaperService;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class GLWallpaperService extends WallpaperService {
    public interface Renderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        void onDrawFrame(GL10 gl);
    }
}
