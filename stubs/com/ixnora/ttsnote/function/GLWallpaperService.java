// Stand-in for GLWallpaperService, an open-source helper library that runs an OpenGL ES renderer
// for a live wallpaper on its own thread (as GLSurfaceView does for a view). Written here from
// its use: the Renderer interface and a GLEngine with setRenderer and setRenderMode. The GL
// thread sets up EGL10 through the package's EGLConfigChooser (RGB565 with a depth buffer),
// EGLContextFactory (a GLES 1 context) and DefaultWindowSurfaceFactory, and draws while the
// wallpaper is visible and has a surface, continuously or once per change. Each time the wallpaper
// becomes visible the renderer hears onSurfaceChanged again before it draws, as after the
// library's resume, so that what the engine set meanwhile (LorleRixWallpaper sets the function
// and pictures) takes effect.
package com.ixnora.ttsnote.function;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public abstract class GLWallpaperService extends WallpaperService {
    public static final int RENDERMODE_WHEN_DIRTY = 0;
    public static final int RENDERMODE_CONTINUOUSLY = 1;

    public interface Renderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        void onDrawFrame(GL10 gl);
    }

    public class GLEngine extends Engine {
        private GLThread glThread;

        public GLEngine() {
            super();
        }

        /** Starts the GL thread; call once, from the engine's constructor. */
        public void setRenderer(Renderer renderer) {
            if (glThread != null) {
                throw new IllegalStateException("setRenderer has already been called");
            }
            glThread = new GLThread(renderer);
            glThread.start();
        }

        /** RENDERMODE_CONTINUOUSLY or RENDERMODE_WHEN_DIRTY; needs setRenderer first. */
        public void setRenderMode(int renderMode) {
            // The library's setRenderMode throws IllegalArgumentException for any mode other than
            // the two constants; this stub passes any value through, and a value other than
            // RENDERMODE_CONTINUOUSLY then draws only on request, like RENDERMODE_WHEN_DIRTY.
            glThread.setRenderMode(renderMode);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            if (glThread != null) {
                glThread.setVisible(visible);
            }
            super.onVisibilityChanged(visible);
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            if (glThread != null) {
                glThread.surfaceCreated(holder);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (glThread != null) {
                glThread.surfaceChanged(width, height);
            }
            super.onSurfaceChanged(holder, format, width, height);
        }

        /** Returns only after the GL thread has let go of the surface. */
        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            if (glThread != null) {
                glThread.surfaceDestroyed();
            }
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (glThread != null) {
                glThread.requestExitAndWait();
            }
        }
    }

    private static final class GLThread extends Thread {
        private final Renderer renderer;
        private final EGLConfigChooser configChooser = new EGLConfigChooser() {
            @Override
            public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
                int[] attributes = {
                        EGL10.EGL_RED_SIZE, 5,
                        EGL10.EGL_GREEN_SIZE, 6,
                        EGL10.EGL_BLUE_SIZE, 5,
                        EGL10.EGL_DEPTH_SIZE, 16,
                        EGL10.EGL_NONE
                };
                EGLConfig[] configs = new EGLConfig[1];
                int[] count = new int[1];
                if (!egl.eglChooseConfig(display, attributes, configs, 1, count) || count[0] == 0) {
                    throw new IllegalStateException("no EGL config for RGB565 with a depth buffer");
                }
                return configs[0];
            }
        };
        private final EGLContextFactory contextFactory = new EGLContextFactory() {
            @Override
            public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
                return egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, null);
            }

            @Override
            public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
                egl.eglDestroyContext(display, context);
            }
        };
        private final EGLWindowSurfaceFactory surfaceFactory = new DefaultWindowSurfaceFactory();

        // Guarded by this.
        private SurfaceHolder holder;
        private boolean hasSurface;
        private boolean surfaceHeld;
        private boolean visible = false;
        private int renderMode = RENDERMODE_CONTINUOUSLY;
        /**
         * Unlike the library's GLEngine, this stub has no requestRender(). In
         * RENDERMODE_WHEN_DIRTY a frame is requested only by the initial true value, setVisible
         * and surfaceChanged.
         */
        private boolean renderRequested = true;
        private int width;
        private int height;
        private boolean sizeChanged;
        private boolean exitRequested;
        private boolean exited;

        // Used by the GL thread only.
        private EGL10 egl;
        private EGLDisplay display;
        private EGLConfig config;
        private EGLContext context;
        private EGLSurface surface;

        GLThread(Renderer renderer) {
            super("GLWallpaperThread");
            this.renderer = renderer;
            setDaemon(true);
        }

        synchronized void setRenderMode(int mode) {
            renderMode = mode;
            notifyAll();
        }

        synchronized void setVisible(boolean visible) {
            this.visible = visible;
            if (visible) {
                sizeChanged = true;
            }
            renderRequested = true;
            notifyAll();
        }

        synchronized void surfaceCreated(SurfaceHolder holder) {
            this.holder = holder;
            hasSurface = true;
            notifyAll();
        }

        synchronized void surfaceChanged(int width, int height) {
            this.width = width;
            this.height = height;
            sizeChanged = true;
            renderRequested = true;
            notifyAll();
        }

        synchronized void surfaceDestroyed() {
            hasSurface = false;
            notifyAll();
            while (surfaceHeld && !exited) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }

        synchronized void requestExitAndWait() {
            exitRequested = true;
            notifyAll();
            while (!exited) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }

        @Override
        public void run() {
            try {
                GL10 gl = null;
                while (true) {
                    boolean createSurface;
                    boolean changeSize;
                    int w;
                    int h;
                    SurfaceHolder target;
                    synchronized (this) {
                        while (true) {
                            if (exitRequested) {
                                return;
                            }
                            if (!hasSurface && surfaceHeld) {
                                destroySurface();
                                surfaceHeld = false;
                                notifyAll();
                            }
                            if (hasSurface && visible && width > 0 && height > 0
                                    && (renderMode == RENDERMODE_CONTINUOUSLY || renderRequested)) {
                                break;
                            }
                            wait();
                        }
                        createSurface = !surfaceHeld;
                        surfaceHeld = true;
                        changeSize = sizeChanged || createSurface;
                        sizeChanged = false;
                        renderRequested = false;
                        w = width;
                        h = height;
                        target = holder;
                    }
                    if (egl == null) {
                        startEgl();
                    }
                    if (createSurface) {
                        surface = surfaceFactory.createWindowSurface(egl, display, config, target);
                        egl.eglMakeCurrent(display, surface, surface, context);
                        gl = (GL10) context.getGL();
                        renderer.onSurfaceCreated(gl, config);
                    }
                    if (changeSize) {
                        renderer.onSurfaceChanged(gl, w, h);
                    }
                    renderer.onDrawFrame(gl);
                    egl.eglSwapBuffers(display, surface);
                }
            } catch (InterruptedException e) {
                // Ends the thread like an exit request.
            } finally {
                synchronized (this) {
                    destroySurface();
                    finishEgl();
                    surfaceHeld = false;
                    exited = true;
                    notifyAll();
                }
            }
        }

        private void startEgl() {
            egl = (EGL10) EGLContext.getEGL();
            display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            egl.eglInitialize(display, new int[2]);
            config = configChooser.chooseConfig(egl, display);
            context = contextFactory.createContext(egl, display, config);
        }

        private void destroySurface() {
            if (surface != null) {
                egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                surfaceFactory.destroySurface(egl, display, surface);
                surface = null;
            }
        }

        private void finishEgl() {
            if (egl != null) {
                if (context != null) {
                    contextFactory.destroyContext(egl, display, context);
                    context = null;
                }
                egl.eglTerminate(display);
                egl = null;
            }
        }
    }
}
