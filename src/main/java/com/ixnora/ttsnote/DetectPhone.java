/*
 * Receives phone state broadcasts and stops the shared long-text speech player as soon as a call
 * starts ringing or is answered. The state is read from the intent's EXTRA_STATE string, and any
 * exception raised while handling it is caught and printed, so the receiver never throws.
 */
package com.ixnora.ttsnote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.ixnora.ttsnote.engine.baidutts.LongTextTts;

public class DetectPhone extends BroadcastReceiver {
    public DetectPhone() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            System.out.println("Receive Begin Test");
            // If the broadcast carries no state extra, action is null and the equals calls below
            // throw, which lands in the catch block.
            String action = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

            if (action.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            }

            // Stop playback when a call rings or is answered
            if (action.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                // The same Stop call is made for ringing and for off-hook, so playback ends
                // whichever of the two states arrives first.
                LongTextTts.getInstance().Stop(22);
            }

            if (action.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                LongTextTts.getInstance().Stop(22);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
