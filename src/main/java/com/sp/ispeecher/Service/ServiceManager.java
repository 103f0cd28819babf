/*
 * Keeps one ServiceConnection and Context in static fields, so each new instance replaces them for
 * all callers. A binder whose string form contains "RecallService" is cast to IRecallService and
 * passed to JTools, and a disconnect clears that handle.
 */
package com.sp.ispeecher.Service;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.sp.ispeecher.IRecallService;
import com.sp.ispeecher.Tools.JTools;

public class ServiceManager {
	
	public static ServiceConnection serviceConnection;
	public static Context mContext;
	
	public static boolean mConnected;
	
	public ServiceManager(Context context)
	{	
		mContext = context;

		serviceConnection = new ServiceConnection()
		{

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				
				Log.d("Dom","onServiceConnected service = "+service.toString());
								
				// Binders that do not match leave mConnected false, so unbind will not unbind
				// them.
				if ( service.toString().contains("RecallService"))
				{
					mConnected = true;
					JTools.SetService((IRecallService)service);
				}
				
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				
				JTools.SetService((IRecallService) null);
			}
		};
	}
	
	public static void unbind() {
		// The connection is nulled after unbinding, so a second call does nothing until a new
		// ServiceManager is built.
		if(serviceConnection != null && mConnected) {
			mContext.unbindService(serviceConnection);
			
			serviceConnection = null;
			
			mConnected = false;
		}
	}
}
