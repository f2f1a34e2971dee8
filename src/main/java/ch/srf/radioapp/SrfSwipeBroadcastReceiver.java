/*
 * On any broadcast, stops native playback in the hosting SrfRadioAppActivity and then calls the
 * web app's audio player stopPlaying through JavaScript; the context must be that activity.
 */
package ch.srf.radioapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * this Broadcast is activated/called when swipe detection is send
 * it forwards the stop command to the corresponding services
 */
public class SrfSwipeBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		((SrfRadioAppActivity) context).stopPlaying();
		((SrfRadioAppActivity) context).getCurrWebView().loadUrl("javascript:Ext.ComponentManager.get('audioplayer').stopPlaying()");
	}
}
