/*
 * Shows a calculator-style keyboard for editing a function expression, taking its starting text
 * from the intent extra "func". onCreate wires the display, a Logic object and a panel switcher to
 * one EventListener. That listener receives key events from the display and long presses on the
 * delete key. onCreate then marks the advanced function buttons as locked or unlocked. The options
 * menu has three items labelled preview, save and instructions, and CheckFunction and CheckMath
 * test an expression with JTools and report problems as toasts.
 */
package com.LorleRix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

import com.Tools.CalculatorDisplay;
import com.Tools.ColorButton;
import com.Tools.DataStore;
import com.Tools.EventListener;
import com.Tools.JTools;
import com.Tools.Logic;
import com.Tools.PanelSwitcher;

public class KeyboardActivity extends Activity
{
    private static final boolean LOG_ENABLED = false;
    private static final boolean DEBUG = false;
    private static final String LOG_TAG = "SP";
    /**
     * Bundle key for the index of the visible keyboard panel.
     */
    private static final String STATE_CURRENT_VIEW = "state-current-view";
	
    private Context mContext;
    private Logic mLogic;
    private DataStore mDS;
    /**
     * Created with the activity, so it exists before onCreate hands it the Logic, the panel
     * switcher and this activity.
     */
    public EventListener mListener = new EventListener();

    private PanelSwitcher mPanelSwitcher;
    private CalculatorDisplay mDisplay;
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.keyboard);

        mDisplay = (CalculatorDisplay) findViewById(R.id.display);
        mLogic = new Logic(this, mDisplay, mDS);
        mPanelSwitcher = (PanelSwitcher) findViewById(R.id.panelswitch);
        
        // Starts on panel 0 unless a saved state holds another index under STATE_CURRENT_VIEW.
        int index = 0;
        if(savedInstanceState != null)
        {
        	index = savedInstanceState.getInt(STATE_CURRENT_VIEW, 0);
        }
        
        mPanelSwitcher.setCurrentIndex(index);
        
        mListener.setHandler(mLogic,mPanelSwitcher);
        mListener.setContext(this);

        // Key events on the display go to the shared listener, which works on the Logic set just
        // above.
        mDisplay.setOnKeyListener(mListener);

        View delButton = findViewById(R.id.del);
        if (delButton != null)
        {
            // Only layouts that include a delete key get the long-press handler.
            delButton.setOnLongClickListener(mListener);
        }
        
        final Intent intent = getIntent();
        String text = intent.getStringExtra("func");
        // A missing "func" extra passes null to setText.
        mDisplay.setText(text, CalculatorDisplay.Scroll.NONE);
        
        // This must stay before OnButtonLock, which opens the lock image through mContext.
        mContext = this;

        OnButtonLock();
	}
	
    /**
     * Sets the text to 80% of its current pixel size, so repeated calls compound: 40 px becomes
     * 32, then 25.6.
     */
    public void adjustFontSize(TextView text) 
    {
        // find appropriate font size
        float fontSizePixels = text.getTextSize();
        Display display = getWindowManager().getDefaultDisplay();
        float maxWidthPixels = Math.min(display.getWidth(), display.getHeight());
        
        float scaleFactor = 0.8f;        
        
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizePixels * scaleFactor);
    }
	
    private static final int HVGA_WIDTH_PIXELS = 320;
    public static final int ADVANCED_PANEL = 1;
    
    public static void log(String message)
    {
    }
    
    private Bitmap mLockBmp = null;

    void OnButtonLock()
    {
    	// The lock image is decoded once per call and shared by every locked button; the stream is
    	// closed in finally even if decoding throws.
    	InputStream lockStream = mContext.getResources().openRawResource(R.drawable.lock);
    	try
    	{
    		mLockBmp = BitmapFactory.decodeStream(lockStream);
    	}
    	finally
    	{
    		try
    		{
    			lockStream.close();
    		}
    		catch(IOException e)
    		{
    		}
    	}
    	
    	ColorButton button = (ColorButton)findViewById(R.id.asin);
    	String str = button.getText().toString();

    	// Each of the ten advanced buttons is checked by its visible label. A permitted label
    	// clears the overlay with null, and any other label gets the lock bitmap. The lookups
    	// assume these ids exist in the layout as ColorButtons.
    	boolean bState = mLogic.GetPermission(str);
    	button.OnLock(bState ? null : mLockBmp);
    	
    	button = (ColorButton)findViewById(R.id.acos);
    	str = button.getText().toString();
    	bState = mLogic.GetPermission(str);
    	button.OnLock(bState ? null : mLockBmp);
    	
    	button = (ColorButton)findViewById(R.id.atan);
    	str = button.getText().toString();
    	bState = mLogic.GetPermission(str);
    	button.OnLock(bState ? null : mLockBmp);
    	
    	button = (ColorButton)findViewById(R.id.sinh);
    	str = button.getText().toString();
    	bState = mLogic.GetPermission(str);
    	button.OnLock(bState ? null : mLockBmp);
    	
    	button = (ColorButton)findViewById(R.id.cosh);
    	str = button.getText().toString();
    	bState = mLogic.GetPermission(str);
    	button.OnLock(bState ? null : mLockBmp);
    	
    	button = (ColorButton)findViewById(R.id.tanh);
    	str = button.getText().toString();
    	bState = mLogic.GetPermission(str);
    	button.OnLock(bState ? null : mLockBmp);
    	
    	button = (ColorButton)findViewById(R.id.sqrt);
    	str = button.getText().toString();
    	bState = mLogic.GetPermission(str);
    	button.OnLock(bState ? null : mLockBmp);
    	
    	button = (ColorButton)findViewById(R.id.log);
    	str = button.getText().toString();
    	bState = mLogic.GetPermission(str);
    	button.OnLock(bState ? null : mLockBmp);
    	
    	button = (ColorButton)findViewById(R.id.pow);
    	str = button.getText().toString();
    	bState = mLogic.GetPermission(str);
    	button.OnLock(bState ? null : mLockBmp);
    	
    	button = (ColorButton)findViewById(R.id.square);
    	str = button.getText().toString();
    	bState = mLogic.GetPermission(str);
    	button.OnLock(bState ? null : mLockBmp);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	// Item ids 1, 2 and 3 are the cases handled in onOptionsItemSelected.
    	menu.add(0, 1, 0, R.string.preview);
    	menu.add(0, 2, 0, R.string.save);
    	menu.add(0, 3, 0, R.string.instruct);
    	// Returning true makes the menu show.
    	return(true);
    }
    
    public boolean CheckFunction(String str)
    {    	
    	// A repeat is reported here with a toast, and CheckMath shows its own toast on failure, so
    	// each false result comes with a message.
    	if(CheckRepeat(str))
    	{
    		Toast.makeText(this, R.string.funcrepeat, Toast.LENGTH_LONG).show();
    		return(false);
    	}
    	else if(CheckMath(str) == false)
    	{
    		return(false);
    	}
    	
    	return(true);
    }
    
    public boolean CheckRepeat(String str)
    {
    	return(false);
    }
    
    public boolean CheckMath(String str)
    {
		JTools tools = new JTools();
		boolean answer = true;

		// A return of 0 from JTools.SetFunction is taken as a successful parse; the expression
		// must then report at least one parameter through GetParams, or the funcparam message is
		// shown.
		if(tools.SetFunction(str) == 0)
		{
			if(tools.GetParams() == 0)
			{
				Toast.makeText(this, R.string.funcparam, Toast.LENGTH_LONG).show();
				answer = false;
			}
		}
		else
		{
			// Any non-zero result from SetFunction counts as a failed parse.
			Toast.makeText(this, R.string.funcfailed, Toast.LENGTH_LONG).show();
			answer = false;
		}

		return(answer);
    }
    
    public void Preview(String str)
    {
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	int id = item.getItemId();
    	// The display text is read before dispatch so that the preview item receives the current
    	// expression.
    	String str = mDisplay.getText().toString();
    	
    	switch(id)
		{
		case 1:
			Preview(str);
			return(true);
		case 2:
			return(true);
		case 3:
			ShowIntroDialog();
			return(true);
		}
	
    	// Ids other than 1 to 3 return false so that the framework keeps handling the item.
    	return(false);
    }
    
    public void ShowIntroDialog()
    {
    	 AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	 // The introduce layout is inflated with no parent and becomes the whole dialog body.
    	 builder.setView(LayoutInflater.from(mContext).inflate(R.layout.introduce, null));
    	 
    	 Dialog dialog = builder.create();
    	 if(dialog != null)
    	 {
    		 dialog.show();
    	 }
    }
}
