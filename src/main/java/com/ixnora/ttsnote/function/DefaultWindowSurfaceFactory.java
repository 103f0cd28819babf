package com.ixnora.ttsnote.function;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

class DefaultWindowSurfaceFactory implements EGLWindowSurfaceFactory {

	// Retries until the window surface can be created
	public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display,
			EGLConfig config, Object nativeWindow) {
	    EGLSurface result = null;
	    // Throwables and interrupts are swallowed and each failed try waits 10 ms. So this never
	    // returns null, and it blocks the calling thread until EGL yields a surface.
	    while (result == null) {
	    	try {
	    		result = egl.eglCreateWindowSurface(display, config, nativeWindow, null);
	    	} catch (Throwable t) {
	    		
	    	} finally {
	    		if (result == null) {
	    			try{
	    				Thread.sleep(10);
	    			} catch (InterruptedException ex) {
	    				
	    			}
	    		}
	    	}
	    }
	    return result;
	}

	public void destroySurface(EGL10 egl, EGLDisplay display,
			EGLSurface surface) {
		egl.eglDestroySurface(display, surface);
	}
}
