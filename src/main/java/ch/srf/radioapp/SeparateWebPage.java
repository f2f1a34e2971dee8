/*
 * Shows one web page full-screen in a WebView built in code. The address comes from the "url"
 * intent extra, with a fixed default when the extra is absent. The WebView has JavaScript,
 * plugins, wide viewport, overview mode, zoom and cookies enabled, and it bypasses the cache.
 * Pausing the activity finishes it, so leaving the page for any reason closes it.
 */
package ch.srf.radioapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SeparateWebPage extends Activity {
	private WebView separateWebView = null;
	private String url;
	
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView below, since Android rejects window features requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		
		this.url = this.getIntent().getStringExtra("url");
		if (this.url == null) {
			this.url = "http://www.google.com";
		}
		
		
		this.separateWebView = new WebView(this) {
			
		};
		
		
		separateWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});
		
		// Every load goes to the network instead of reusing cached responses.
		separateWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		WebSettings settings = separateWebView.getSettings();
		settings.getPluginState(); 
		settings.setPluginState(PluginState.ON);
		settings.setRenderPriority(RenderPriority.HIGH);
		settings.setJavaScriptEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		// CookieManager is a process-wide singleton, so this setting also applies to every other
		// WebView in the app.
		CookieManager.getInstance().setAcceptCookie(true);
		settings.setSupportZoom(true);
		
		
		setContentView(separateWebView);
		separateWebView.loadUrl(this.url);
	}
	
    @Override
    public void onResume() {
        super.onResume();
    }

	@Override
	protected void onPause() {
		super.onPause();
		// Finishing on pause means the page is never resumed; returning to it requires a new
		// intent.
		finish();
	}
}
