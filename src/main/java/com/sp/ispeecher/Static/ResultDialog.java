/*
 * Wraps a two-button AlertDialog. The message and an optional callback are set before Show, which
 * builds and shows a new dialog on each call. Confirm reports true and cancel reports false. With
 * no callback set, either button just closes the dialog.
 */
package com.sp.ispeecher.Static;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ResultDialog
{

	public interface ResultCB
	{
		void OnResult(boolean bSelected);
	}
	private  Context mContext;
	
	private  String			mMessage;
	private  ResultCB			mResult;
	
	public  ResultDialog(Context context)
	{
		mContext  = context;
	}
	
	public  void SetMessage(String message)
	{
		mMessage = message;
	}
	
	public  void SetResultCB(ResultCB resultCB)
	{
		mResult = resultCB;
	}
	
	/**
	 * The resource id is resolved at once through the stored context, replacing any earlier string
	 * message.
	 */
	public  void SetMessage(int nStr)
	{
		mMessage = mContext.getString(nStr);
	}
	
	public  void Show()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(mMessage);
		builder.setPositiveButton(	"confirm", 
									new DialogInterface.OnClickListener(){

										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											// The callback is read at click time, so a SetResultCB
											// call after Show still takes effect.
											if(mResult != null)
												mResult.OnResult(true);
										}});
			
		
		builder.setNegativeButton(	"cancel", 
									new DialogInterface.OnClickListener()
									{

										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											if(mResult != null)
												mResult.OnResult(false);
										}
									});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
}
