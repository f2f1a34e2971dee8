/*
 * A WebView that turns on JavaScript as soon as it is built, before any page loads.
 */
package ch.srf.radioapp;

import android.content.Context;
import android.webkit.WebView;

/**
 * The web view that runs the Sencha app; JavaScript is on so the page reaches the bridge.
 */
public class SrfWebView extends WebView {

	public SrfWebView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
	}
}
