/*
 * Builds and shows a dialog for one word: its text, translation, phonetic, example sentences, a
 * favourite toggle, a speak button and, when enabled, a generated picture. SetData, SetTTS and
 * SetHandler store collaborators that ShowWordDetail and its listeners use, so they must be set
 * before the dialog is shown or used. The picture arrives asynchronously: CreateBmpThread posts it
 * to mHandler, which puts it into the most recently built dialog. Cancelling the dialog sends what
 * 259 to the parent handler.
 */
package com.sp.ispeecher.UI;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sp.ispeecher.Audio.AudioRecordDialog;
import com.sp.ispeecher.Audio.TTSControler;
import com.sp.ispeecher.DataStore;
import com.sp.ispeecher.Dictionary.WordsReader;
import com.sp.ispeecher.R;
import com.sp.ispeecher.Static.Word;
import com.sp.ispeecher.Tools.CreateBmpThread;
import com.sp.ispeecher.Tools.JTools;

public class WordDetails {
	/**
	 * Each array holds the 20 values of a 4x5 colour matrix. The first is applied to the speak
	 * button's background while it is pressed, and the second on any other touch action.
	 */
	public static final float BT_SELECTED[]=new float[]{ 2,0,0,0,2,0,2,0,0,2,0,0,2,0,2,0,0,0,1,0 };
	public static final float BT_NOT_SELECTED[]=new float[]{ 1,0,0,0,0,0,1,0,0,0,0,0,1,0,0,0,0,0,1,0 };
	private TTSControler mTTS = null;
	private boolean mShowDetail = false;
	private WordsReader mFavor = null;
	private Typeface mFace = null;
	private ImageView mDialogGraphic = null;
	private Handler mParentHandler = null;
	
	public void SetHandler( Handler h )
	{
		mParentHandler = h;
	}
	public void SetData( WordsReader w )
	{
		mFavor = w;
	}
	public void SetTTS( TTSControler t )
	{
		mTTS = t;
	}
	/**
	 * A no-argument Handler binds to the looper of the thread that constructs this object, so
	 * construction must happen on a thread with a looper; the bitmap is applied on that thread.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
        public void handleMessage( Message msg )
		{
			if( msg == null ) return;
			// Bitmap created by CreateBmpThread
			if( msg.what == 265 )
			{
				if( msg.obj != null && mDialogGraphic != null )
				{
					mDialogGraphic.setVisibility( 0 );
					mDialogGraphic.setImageBitmap( (Bitmap)msg.obj );
				}
			}
		}
	};
	

	/**
	 * Each index needs a comma after it, so "3,7," gives sentences 3 and 7, while "3,7" gives only
	 * 3. Parsing stops at a leading comma or at the first index outside 0..count-1, and a
	 * non-numeric index throws NumberFormatException. Null returns null and "" returns "". The
	 * call moves JTools' shared sentence position.
	 */
	private static String GetSentence( String ids )
	{
		if( ids == null ){ return null; }
		String res = "";
		int i = 0;
		while( (i = ids.indexOf(",")) > 0 )
		{
			int id = Integer.valueOf(ids.substring(0, i ));
			if( id < 0 || id >= JTools.GetSentenceCount() ) break;
			JTools.SetSentencePosition(id);
			res += JTools.GetSentence() + "\r\n" + JTools.GetSentenceTrans() + "\r\n";
			ids = ids.substring( i+1 );
			if( ids.length() > 1 )res += "\r\n";
		}
		return res;
	}	
	
	public void ShowWordDetail( final Context c, final Word w, DataStore data, int wordcount )
	{
		if( c == null || w == null || wordcount == 0 )return;
		if( mShowDetail )return;
		
		mFace = Typeface.createFromAsset( c.getAssets(), "font/segoeui.ttf" );
		AlertDialog.Builder mbuilder = new AlertDialog.Builder( c );
		LayoutInflater fac = (LayoutInflater) c.getSystemService( c.LAYOUT_INFLATER_SERVICE );
		View v = fac.inflate(R.layout.word_detail, null );
		
		((TextView)v.findViewById( R.id.word )).setText( w.mWord );
		((TextView)v.findViewById( R.id.trans )).setText( w.mTrans );
		final ImageButton voice = (ImageButton)v.findViewById( R.id.voice );
		final ImageButton record = (ImageButton)v.findViewById( R.id.record );
		final ImageView graphics = (ImageView)v.findViewById( R.id.graphics );
		final ImageButton favor = (ImageButton)v.findViewById( R.id.detailfavor );
		// CheckExist returns -1 for a word that is not a favourite, and the star shows that state
		// when the dialog opens.
		if( mFavor.CheckExist( w.mWord ) != -1 ){
			favor.setImageResource( R.drawable.star_big_on );
		}
		else{
			favor.setImageResource( R.drawable.star_big_off );
		}
		record.setVisibility( View.GONE );
		record.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick( View v ) {
				AudioRecordDialog myRecordDialog = new AudioRecordDialog( c );  
				myRecordDialog.Show();
			}
		});
		
		favor.setOnClickListener( new ImageButton.OnClickListener(){
			@Override
			public void onClick( View v ) {
				// An existing word is removed by its index. A new word is stamped with today's
				// date and difficulty 1 before it is added. The list is saved on both paths.
				if( mFavor.CheckExist( w.mWord ) != -1 ){
					int i = mFavor.CheckExist( w.mWord );
					if( i >= 0 )
						mFavor.DeleteItem( i );
					((ImageButton)v).setImageResource( R.drawable.star_big_off );
				}
				else {
					w.mDate = JTools.GetCurrentDay();
					w.mDifficulty = 1;
					mFavor.AddItem(w);
					favor.setImageResource( R.drawable.star_big_on );
					mFavor.UpdateDates( w.mDate );
				}
				mFavor.Save();
			}
		});
		voice.setOnClickListener( new ImageButton.OnClickListener(){
			@Override
			public void onClick( View v ) {
				mTTS.Speak( w.mWord, true );
			}			
		});
		voice.setOnTouchListener( new ImageButton.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent em) {
				// Returning false leaves the event unconsumed, so the click listener still speaks
				// the word.
				if( em.getAction() == MotionEvent.ACTION_DOWN ){
					v.getBackground().setColorFilter(new ColorMatrixColorFilter(BT_SELECTED));
					v.setBackgroundDrawable(v.getBackground());
					
				}else{
					v.getBackground().setColorFilter(new ColorMatrixColorFilter(BT_NOT_SELECTED));
					v.setBackgroundDrawable(v.getBackground());
				}
				return false;
			}
		});
		if( w.mPhonetic != null && w.mPhonetic.length() != 0){
			v.findViewById( R.id.phonetic ).setVisibility( View.VISIBLE );
			((TextView)v.findViewById( R.id.phonetic )).setTypeface( mFace );
			((TextView)v.findViewById( R.id.phonetic )).setText( w.mPhonetic );
		}
		else{
			v.findViewById( R.id.phonetic ).setVisibility( View.GONE );
		}
		String strsen = GetSentence( w.mSentence );
		if( strsen != null ){
			((TextView)v.findViewById( R.id.sentence )).setVisibility( View.VISIBLE );
			((TextView)v.findViewById( R.id.sentence )).setText( strsen );
		}
		else{
			((TextView)v.findViewById( R.id.sentence )).setVisibility( View.GONE );
		}		
		
		// mDialogGraphic is replaced on every call, so a bitmap that arrives late from an earlier
		// dialog goes into the newest one.
		graphics.setVisibility( View.GONE );
		mDialogGraphic = graphics;
		if( data != null && data.GetGraphicsEnabled() )
		{
			CreateBmpThread mbmpthread = new CreateBmpThread( c, w.mWord, wordcount );
			mbmpthread.SetHandler( mHandler );
			mbmpthread.setName("ISpeecherActivity:BmpThread");
			mbmpthread.start();
		}
		
		mbuilder.setOnKeyListener( new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey( DialogInterface arg0, int arg1, KeyEvent arg2 ) {
				// Volume keys are consumed only when JTools.HandleVolumekey reports that it
				// handled them; every other key is passed on.
				return ( ( arg1 == KeyEvent.KEYCODE_VOLUME_DOWN || arg1 == KeyEvent.KEYCODE_VOLUME_UP ) && JTools.HandleVolumekey( c, arg1 ) );
			}
		});
		mbuilder.setOnCancelListener( new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel( DialogInterface arg0 ) {
				Toast.makeText( c, "builder onCancel", 1 ).show();
			}
		});
		try
		{
			mbuilder.setView(v);
			// For example, a 1080 px screen gives a minimum width of 972 px. Multiplying before
			// dividing keeps integer precision.
			v.setMinimumWidth(JTools.SCREEN_WIDTH*9/10);
			AlertDialog dlg = mbuilder.create();
			dlg.setOnCancelListener( new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel( DialogInterface arg0 ) {
		    		// Notify the parent that the detail dialog was dismissed
		    		Message msg = new Message();
		    		msg.what = 259;
		    		// SetHandler must have been called first; otherwise cancelling throws
		    		// NullPointerException here.
		    		mParentHandler.sendMessage( msg );
				}
			});
			dlg.show();
		}
		catch( Exception e ){ e.printStackTrace(); }
	}
}
