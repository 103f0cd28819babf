/*
 * Routes button clicks, long clicks and D-pad keys to a Logic handler. A click inserts the
 * button's text and turns names of two or more characters into calls with the cursor placed
 * between the parentheses. A refused insert opens a dialog that spends score to unlock that key.
 * setHandler, and setContext for the dialog, must be called before any events arrive.
 */
package com.Tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.LorleRix.R;

public class EventListener implements View.OnKeyListener,
        View.OnClickListener,
        View.OnLongClickListener
{
    Logic mHandler;
    PanelSwitcher mPanelSwitcher;
    Context mContext = null;

    public void setHandler(Logic handler,PanelSwitcher panelSwitcher)
    {
        mHandler = handler;
        mPanelSwitcher = panelSwitcher;
    }
    
    public void setContext(Context context){
    	mContext = context;
    }

    //插入点需要左移的位数
    public void onClick(View view)
    {
        int id = view.getId();
        
        if (view instanceof Button)
        {	
        	String funcstring = ((Button)view).getText().toString();
        	int pos = 0;

        	//判断为函数的情况
        	if (funcstring.length()>=2)
        	{
        		// Moves the cursor one place left after the insert, so "sin" becomes "sin()" with
        		// the cursor inside; "()" itself also leaves the cursor between its parentheses.
        		pos = -1;
        		//传递给Jtools的参数
        		if(!funcstring.equals("()"))
                {   		
                	funcstring += "()";
                }

        	}  
            if (mHandler.insert(funcstring))
            {
            	if(pos!=0)
            	{
            		mHandler.OffsetCursor(pos);
            	}
            	// A successful insert switches right only when panel 1 is showing.
            	if(mPanelSwitcher!= null && mPanelSwitcher.getCurrentIndex()==1)
                		mPanelSwitcher.moveRight();
            }
            else
            	ShowDialog(view,funcstring);
        }
    }
    
    void ShowDialog(final View view,final String key){
    	
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
		alertDialog.setMessage(R.string.spendtext);
		alertDialog.setTitle(R.string.spendtitle);
		alertDialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Costs 15 points; when SpendScore returns false, nothing is stored or unlocked.
				if(mHandler.SpendScore(15)){
					// The key is the text that was inserted, so a function key is saved under its
					// name plus "()"; the view must be a ColorButton for the cast below.
					mHandler.SetPermission(key, true);
					
					((ColorButton)view).OnLock(null);
					view.postInvalidate();
					
					// Duration 1 is Toast.LENGTH_LONG.
					Toast.makeText(mContext, R.string.spendthanks, 1).show();
				}
			}
		});
		alertDialog.setNegativeButton(R.string.close, null);
		alertDialog.create().show();
    }

    // press and hold
    public boolean onLongClick(View view)
    {
    	int id = view.getId();
        if (id == R.id.del)
        {
        	mHandler.onClear();
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
        return false;
    }
    static private final char[] EQUAL = {'='};
    // for DPAD motion
    public boolean onKey(View view, int keyCode, KeyEvent key)
    {
        int action = key.getAction();

        switch (keyCode)
        {
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            // Returns whatever the handler reports, so an unconsumed move still reaches focus
            // navigation.
            return mHandler.eatHorizontalMove(keyCode == KeyEvent.KEYCODE_DPAD_LEFT);

        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_ENTER:
            // Eat the key if it's a possible view traversal.
            return true;

        default:
            // Eat repeated events of unknown keys.
            return action == KeyEvent.ACTION_MULTIPLE && keyCode == KeyEvent.KEYCODE_UNKNOWN;
        }
    }
}
