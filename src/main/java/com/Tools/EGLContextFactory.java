/*
 * Creates an EGL rendering context for a display and config, and destroys that context when done.
 */
package com.Tools;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

interface EGLContextFactory
{
	EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig);
	void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context);
}
