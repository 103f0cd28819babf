/*
 * Shows a spinner dialog that blocks the user while a worker thread runs a job, then reports back
 * through a handler. The job is chosen by ImportYoudao, which must be called before ShowDialog
 * because the thread reads mProcessType as soon as it runs. With no job set, the thread ends at
 * once and sends nothing. For the import job, the thread reads the whole file at mPath into
 * memory, passes the bytes to JTools for saving and then sends a message with what 272.
 */
package com.sp.ispeecher.UI;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.sp.ispeecher.Dictionary.WordsReader;
import com.sp.ispeecher.R;
import com.sp.ispeecher.Tools.JTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ProgressViewer
{
	private static final int IMPORT_YOUDAO = 1;
	
	
	private ProgressDialog mDialog = null;
	private int mProcessType = 0;
	private Handler mHandler = null;
	private WordsReader mFavor = null;
	private Context mContext = null;
	private String mPath = "";
	
	public void ShowDialog( Context context, Handler PHandler )
	{
		mContext = context;
		mDialog = new ProgressDialog( mContext );
		mDialog.setTitle( R.string.loading );
		mDialog.setMessage( context.getString( R.string.loading_content ) );
		mDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
		mDialog.setCancelable( false );		
		// Returning true consumes every key, Back included. Together with setCancelable(false),
		// this means only Close can dismiss the dialog.
		mDialog.setOnKeyListener( new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey( DialogInterface arg0, int arg1, KeyEvent arg2 ) {
				return true;
			}
		});
		ProcessThread mt = new ProcessThread();
		mt.setName( "ProcessThread" );
		mt.start();
		
		if( mDialog.isShowing() ) mDialog.cancel();
		mDialog.show();
		
		// The handler is stored only after the thread has started. The worker's 500 ms sleep runs
		// before the handler is read, and if the handler is still null at that point no message is
		// sent.
		mHandler = PHandler;
	}

	/**
	 * mDialog is created only by ShowDialog, so SetText and Close need ShowDialog to have run
	 * first.
	 */
	public void SetText( String txt )
	{
		mDialog.setMessage( txt );
	}
	
	public void ImportYoudao( String path )
	{
		mPath = path;
		mProcessType = IMPORT_YOUDAO;
	}

	public void Close()
	{
		mDialog.cancel();
	}
	
	private class ProcessThread extends Thread
	{
		public ProcessThread()
		{
			
		}
		
		@Override
		public void run()
		{
			if( mProcessType == IMPORT_YOUDAO )
			{
				try
				{
					Thread.sleep( 500 );
					File f = new File( mPath );
					FileInputStream fis = new FileInputStream( mPath );
					byte[] buf = new byte[ (int) f.length() ];
					try {
						fis.read( buf );
					}
					finally {
						fis.close();
					}
					JTools.SetCurrentDay( JTools.GetCurrentDay() );
					JTools.XML_SaveYoudao( buf );
				}
				catch( FileNotFoundException e ) {
					e.printStackTrace();
				}
				catch( IOException e ) {
					e.printStackTrace();
				}				
				catch( InterruptedException e ) {
					e.printStackTrace();
				}				
				
				// Sent even when reading or saving failed, because each exception is only printed,
				// so this message alone does not tell the receiver whether the job succeeded.
				Message msg = new Message();
				msg.what = 272;
				if( null != mHandler ) mHandler.sendMessage( msg );
			}		
		}
	}	
}
