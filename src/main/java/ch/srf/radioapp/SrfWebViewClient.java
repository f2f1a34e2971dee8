package ch.srf.radioapp;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

public class SrfWebViewClient extends WebViewClient {
	/**
	 * Used both as the target of callbacks and as the Context for starting every intent below.
	 */
	private SrfRadioAppActivity wrapperActivity;
	
	public SrfWebViewClient(SrfRadioAppActivity mainActivity) {
		this.wrapperActivity = mainActivity;
	}	
	
	@Override
	public void onPageFinished(WebView view, String url) {
		// The activity is told before the default handling runs.
		this.wrapperActivity.onPageFinished(url);
		super.onPageFinished(view, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {

		// Returning true keeps the WebView from loading the URL itself; every branch except the
		// test-host case sets it.
		boolean shouldOverrideUrlLoading = false;
		
		Log.e("URLSCHEME", "shouldOverrideUrlLoading: " + url);
		
		//handle Facebook links:
		if (url.startsWith("fb://www.facebook.com/sharer.php")) {
			// The "t" parameter goes first and "u" second; a missing parameter arrives as null.
			this.wrapperActivity.prepareToShareOnFacebook(Uri.parse(url).getQueryParameter("t"), Uri.parse(url).getQueryParameter("u"));
			shouldOverrideUrlLoading = true;
		}else if (url.startsWith("twitter://www.twitter.com/share")) {
			/*
			 * Twitter sharing to activity
			 */
			try{
				String message = Uri.parse(url).getQueryParameter("text");
				Intent shareIntent = new Intent(Intent.ACTION_SEND);					
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);					
				shareIntent.setType("text/plain");			
				PackageManager pm = wrapperActivity.getPackageManager();
				// Scans all activities that accept a plain-text ACTION_SEND for the Twitter post
				// activity by class name, then starts the first match directly with the message
				// and stops.
				List<ResolveInfo> matches = pm.queryIntentActivities(shareIntent, 0);
				final int max = matches.size();
				for (int i = 0; i < max; i++) {
					ResolveInfo info = matches.get(i);
					if ("com.twitter.android.PostActivity".equals(info.activityInfo.name)) {
						ActivityInfo activityInfo = info.activityInfo;
						ComponentName componentName = new ComponentName(
								activityInfo.applicationInfo.packageName,
								activityInfo.name);
						Intent newIntent = new Intent(
								android.content.Intent.ACTION_SEND);
						newIntent.addCategory(Intent.CATEGORY_LAUNCHER);
						newIntent
								.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
										Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						newIntent.setComponent(componentName);
						newIntent.putExtra(Intent.EXTRA_TEXT, message);
						wrapperActivity.startActivity(newIntent);
						return true;
					}
				}				
			}catch(android.content.ActivityNotFoundException ex){
			}
			//no Twitter app: open the share page in a separate web view
			String target_url = url.replace("twitter://", "http://");
			Intent myIntent = new Intent(wrapperActivity, SeparateWebPage.class);
			myIntent.putExtra("url", target_url);
			this.wrapperActivity.startActivity(myIntent);
			shouldOverrideUrlLoading = true;
		}else if (url.startsWith("googleplus://")) {
			String target_url = url.replace("googleplus://", "http://");
			Intent myIntent = new Intent(wrapperActivity, SeparateWebPage.class);
			myIntent.putExtra("url", target_url);
			this.wrapperActivity.startActivity(myIntent);
			shouldOverrideUrlLoading = true;
			
		}else if (url.startsWith("mailto:")) {
			this.wrapperActivity.onMailTo(url);
			shouldOverrideUrlLoading = true;
		}else if (url.startsWith("jsinterface://")) {
			//Register JS->Java direct Interface, for the Sencha app's own pages only
			if (SrfRadioAppActivity.isSenchaUrl(view.getUrl())) {
				// The check uses view.getUrl(), the page currently shown, not the jsinterface URL.
				// The URL itself is consumed either way and never loaded.
				this.wrapperActivity.getCurrWebView().addJavascriptInterface(this.wrapperActivity, "androidActivity");
				this.wrapperActivity.getCurrWebView().addJavascriptInterface(this.wrapperActivity, "nativeActivity");
			}
			shouldOverrideUrlLoading = true;
		
		}else if (url.endsWith(".xml")) {
			// XML links are handed to whatever app handles ACTION_VIEW for that address.
			Intent intent = new Intent();       
	        intent.setAction(Intent.ACTION_VIEW);   
	        intent.setData(Uri.parse(url));   
	        this.wrapperActivity.startActivity(intent); 			
	        shouldOverrideUrlLoading = true;
	        
	    //cross-app communication
		}else if (url.startsWith("srfplayer://") || url.startsWith("srfradio3://") || url.startsWith("srfvirus://") || url.startsWith("market://") || url.startsWith("https://play.google.com/")) {
			// Tries the app or store link directly; only if nothing handles it does the catch fall
			// back to a store listing.
			Log.e("URLSCHEME", "other app: " + url);
			try{				
				Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				wrapperActivity.startActivity(intent2);
			}catch(ActivityNotFoundException ex){
				Log.e("URLSCHEME", "failz open: " + url);
				ex.printStackTrace();
				Log.e("URLSCHEME", "exception", ex);
				
				//offer to open the corresponding app in the app store:
				String targetPlayUrl="";
				if(url.startsWith("srfplayer://")){
					targetPlayUrl="market://details?id=ch.srf.mobile.srfplayer";
				}else if(url.startsWith("srfradio3://")){
					targetPlayUrl="market://details?id=de.crowdradio.srf3";
				}else if(url.startsWith("srfvirus://")){
					targetPlayUrl="market://details?id=com.crowdradio.srfvirus";
				}			
				// Any failure of this second attempt is ignored; the URL still counts as handled.
				try{				
					Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(targetPlayUrl));
					wrapperActivity.startActivity(intent2);
				}catch (Exception e) {
					//not found either...
				}
			}
			shouldOverrideUrlLoading = true;
		}else{
			boolean is_ajax_url = (url.indexOf("app.radio.example/test") >= 0);
			if (!is_ajax_url) {
				Log.e("URLSCHEME", "should override catchall URL load: " +  url);
				shouldOverrideUrlLoading = true;
			}else{
				shouldOverrideUrlLoading = false;
			}
		}
		return shouldOverrideUrlLoading;
	}	

	
	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		String username = null;
		String password = null;

		// True when the handler permits reusing credentials stored for this host and realm.
		boolean reuseHttpAuthUsernamePassword = handler.useHttpAuthUsernamePassword();

		if (reuseHttpAuthUsernamePassword && view != null) {
			String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
			// A stored entry must hold exactly username then password; any other shape is treated
			// as no credentials.
			if (credentials != null && credentials.length == 2) {
				username = credentials[0];
				password = credentials[1];
			}
		}

		// Proceeds only when both parts are present.
		if (username != null && password != null) {
			handler.proceed(username, password);
		} else {
			//no stored credentials: the request is left unanswered
			LayoutInflater.from(this.wrapperActivity);
		}
	}
	
}
