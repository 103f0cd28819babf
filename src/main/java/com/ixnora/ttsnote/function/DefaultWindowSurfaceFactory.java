/*
 * Creates and destroys EGL window surfaces for the GL rendering code. Creation retries every 10 ms
 * while EGL returns null, and any failure is reported as null instead of a surface.
 */
package com.ixnora.ttsnote.function;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

class DefaultWindowSurfaceFactory implements EGLWindowSurfaceFactory {

	// Returns null when the window surface cannot be created
	public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display,
			EGLConfig config, Object nativeWindow) {
	    EGLSurface result = null;
	    // Returns null if EGL throws, fails or the thread is interrupted.
	    while (result == null) {
	    	try {
	    		result = egl.eglCreateWindowSurface(display, config, nativeWindow, null);
	    	} catch (Throwable t) {
	    		return null;
	    	} finally {
	    		// Also runs after a throw, so a failed call still waits 10 ms before its null is
	    		// returned.
	    		if (result == null) {
	    			try{
	    				Thread.sleep(10);
	    			} catch (InterruptedException ex) {
	    				Thread.currentThread().interrupt();
	    				return null;
	    			}
	    		}
	    	}
	    }
	    // EGL_NO_SURFACE, EGL's failure value, ends the loop and is turned into null as well.
	    return result == EGL10.EGL_NO_SURFACE ? null : result;
	}

	public void destroySurface(EGL10 egl, EGLDisplay display,
			EGLSurface surface) {
		egl.eglDestroySurface(display, surface);
	}
}
