package com.Tools;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

class DefaultWindowSurfaceFactory implements EGLWindowSurfaceFactory 
{

    public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display,
            EGLConfig config, Object nativeWindow) 
    {
    	EGLSurface result = null;

        // Never returns null. It blocks the calling thread, retrying until a surface is created,
        // and any exception from EGL is swallowed.
        while (result == null)
        {
        	try 
        	{
        		result = egl.eglCreateWindowSurface(display, config, nativeWindow, null);
            } 
        	catch (Throwable t)
        	{
            
            } 
        	finally 
        	{
                if (result == null) 
                {
                	// Window surface creation failed.
                	// Pause the thread briefly and try again.
                	try 
                	{
                		// Retries every 10 ms. Interrupts are ignored, so they do not end the
                		// loop.
                		Thread.sleep(10);
                    } 
                	catch (InterruptedException e)
                	{
                    }  
                }
            }
        }
        return result;
    }

    public void destroySurface(EGL10 egl, EGLDisplay display,
            EGLSurface surface)
    {
        egl.eglDestroySurface(display, surface);
    }
}
