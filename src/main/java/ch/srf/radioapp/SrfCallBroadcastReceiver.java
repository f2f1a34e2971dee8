/*
 * Reacts to phone-state broadcasts by telling the hosting SrfRadioAppActivity to mute when a call
 * rings and to unmute when the line goes idle; the off-hook state is only logged.
 */
package ch.srf.radioapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * manages the phone call dialing when phone is ringing (muting) and idle again (unmuting possibly)
 */
public class SrfCallBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// If the extra is missing, state is null and no branch below matches, because equals is
		// called on the constants.
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
	    String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
	    
	    if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
	    	//Call is ringing
	    	Log.d("MPR", "Its Ringing [" + incomingNumber + "]");
	    	((SrfRadioAppActivity) context).muteForPhoneCall(); 
	    }
	    if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
	    	//Call is Idle
	    	Log.d("MPR", "Its Idle");
	    	((SrfRadioAppActivity) context).unmuteAfterPhoneCall();
	    }
	    if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
	    	//Call is active
	    	Log.d("MPR", "Its OffHook");
	    }
	}
}
