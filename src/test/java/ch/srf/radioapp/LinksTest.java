/*
 * Checks how the web view's client routes URLs from the page: mail, share links, feeds, other
 * apps, the bridge link and plain pages. It also covers the Facebook login, the separate page
 * activity, HTTP auth, long presses and new intents. Most tests call start, feed a URL through
 * open, and read the intent the activity started via started.
 */
package ch.srf.radioapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class LinksTest extends AppTest {

	/**
	 * True means the client took the URL and the web view does not load it.
	 */
	private boolean open(String url) {
		WebViewClient client = web().getWebViewClient();
		return client.shouldOverrideUrlLoading(activity.getCurrWebView(), url);
	}

	/**
	 * Each call takes the next started intent off the queue, so calls must follow the order of the
	 * starts.
	 */
	private Intent started() {
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Sets the package on both the activity and its application info, so the package manager can
	 * resolve and name the component.
	 */
	private static ResolveInfo activityOf(String packageName, String name) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = name;
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = packageName;
		return info;
	}

	@Test
	public void mailtoOpensTheMailChooser() {
		start();
		// Query values are URL-decoded: subject=Gruss%20an becomes "Gruss an", and
		// body=die%20Sendung becomes the mail text "die Sendung".
		assertTrue(open("mailto:studio@radio.example?subject=Gruss%20an&body=die%20Sendung"));
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Mail App", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] {"studio@radio.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Gruss an", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("die Sendung", mail.getStringExtra(Intent.EXTRA_TEXT));

		// Parameter order does not matter, and an empty subject= gives an empty subject extra
		// rather than none.
		assertTrue(open("mailto:studio@radio.example?body=die%20Sendung&subject="));
		mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("die Sendung", mail.getStringExtra(Intent.EXTRA_TEXT));

		// Without a query the mail carries only the address and no subject extra.
		assertTrue(open("mailto:studio@radio.example"));
		mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] {"studio@radio.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertFalse(mail.hasExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void twitterGoesToTwittersPostActivityWhenInstalled() {
		start();
		// Registering a resolver for a plain-text ACTION_SEND is what makes the post activity
		// count as installed.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND).setType("text/plain"),
				activityOf("com.twitter.android", "com.twitter.android.PostActivity"));
		// The text parameter arrives decoded as EXTRA_TEXT on an intent aimed straight at the post
		// activity.
		assertTrue(open("twitter://www.twitter.com/share?text=Jetzt%20auf%20Funkwelle"));
		Intent post = started();
		assertEquals("com.twitter.android.PostActivity", post.getComponent().getClassName());
		assertEquals("Jetzt auf Funkwelle", post.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void twitterWithoutTheAppAndGoogleplusOpenASeparateWebPage() {
		start();
		// With no resolver for the post activity, the twitter scheme is swapped for http and the
		// page goes to SeparateWebPage in the url extra; googleplus links take the same path.
		assertTrue(open("twitter://www.twitter.com/share?text=Hallo"));
		Intent page = started();
		assertEquals(SeparateWebPage.class.getName(), page.getComponent().getClassName());
		assertEquals("http://www.twitter.com/share?text=Hallo", page.getStringExtra("url"));

		assertTrue(open("googleplus://plus.google.com/share?url=x"));
		page = started();
		assertEquals(SeparateWebPage.class.getName(), page.getComponent().getClassName());
		assertEquals("http://plus.google.com/share?url=x", page.getStringExtra("url"));
	}

	@Test
	public void xmlIsViewed() {
		start();
		// A URL ending in .xml is handed to ACTION_VIEW with the URL as data, unchanged.
		assertTrue(open("http://radio.example/podcast.xml"));
		Intent view = started();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://radio.example/podcast.xml", view.getDataString());
	}

	@Test
	public void otherAppMissingOpensItsStorePage() {
		start();
		Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ch.srf.mobile.srfplayer"));
		// Only the store intent resolves, and checkActivities(true) makes starting an unresolved
		// intent throw, so the link to the other app fails and the client opens the store page
		// instead.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(store, activityOf("com.android.vending", "Store"));
		shadowOf(activity.getApplication()).checkActivities(true);
		assertTrue(open("srfplayer://play/42"));
		assertEquals(store.getData(), started().getData());
	}

	@Test
	public void jsinterfaceRegistersTheActivityAgainOnTheAppsPagesOnly() {
		start();
		// Both names are removed first, so only the register link can bring them back.
		activity.getCurrWebView().removeJavascriptInterface("androidActivity");
		activity.getCurrWebView().removeJavascriptInterface("nativeActivity");
		activity.getCurrWebView().loadUrl("http://app.radio.example/test/page.html");
		// The link is taken on any page, but on a page outside SENCHA_URL it adds nothing.
		assertTrue(open("jsinterface://register"));
		assertNull(web().getJavascriptInterface("androidActivity"));
		assertNull(web().getJavascriptInterface("nativeActivity"));

		activity.getCurrWebView().loadUrl(SrfRadioAppActivity.SENCHA_URL + "index.html");
		// On the app's own pages both names are bound to the activity itself.
		assertTrue(open("jsinterface://register"));
		assertSame(activity, web().getJavascriptInterface("androidActivity"));
		assertSame(activity, web().getJavascriptInterface("nativeActivity"));
	}

	@Test
	public void otherUrlsAreBlockedButTheTestPages() {
		start();
		// A foreign page is taken so it is never loaded, while a URL under the test path returns
		// false and loads in the view.
		assertTrue(open("http://www.example.com/elsewhere.html"));
		assertFalse(open("http://app.radio.example/test/ajax.json"));
	}

	@Test
	public void facebookShareLogsInStoresCredentialsAndPosts() throws Exception {
		start();
		// After the share, the token and its expiry sit in the facebook-credentials preferences. A
		// fresh Facebook object built from them has a valid session, and its feed holds the
		// decoded t parameter as the message.
		assertTrue(open("fb://www.facebook.com/sharer.php?t=Gerade%20gehoert&u=http://radio.example/s"));
		SharedPreferences stored = activity.getSharedPreferences("facebook-credentials", Context.MODE_PRIVATE);
		Facebook facebook = new Facebook("reader");
		facebook.setAccessToken(stored.getString("access_token", null));
		facebook.setAccessExpires(stored.getLong("expires_in", 0));
		assertTrue(facebook.isSessionValid());
		assertTrue(facebook.request("me/feed").contains("message=Gerade gehoert"));
		assertEquals("Auf Facebook veröffentlicht!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void facebookShareWithStoredCredentialsPostsWithoutLogin() {
		start();
		// An expiry one minute ahead makes the stored session valid, so the share posts without
		// logging in and leaves the token as it was.
		activity.getSharedPreferences("facebook-credentials", Context.MODE_PRIVATE).edit()
				.putString("access_token", "stored-token")
				.putLong("expires_in", System.currentTimeMillis() + 60000).commit();
		assertTrue(open("fb://www.facebook.com/sharer.php?t=Hallo&u=http://radio.example/s"));
		assertEquals("stored-token", activity.getSharedPreferences("facebook-credentials", Context.MODE_PRIVATE)
				.getString("access_token", null));
		assertEquals("Auf Facebook veröffentlicht!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelledOrFailedFacebookLoginToastsAndKeepsTheApp() {
		start();
		// LoginDialogListener is an inner class, so it needs an activity instance; cancel and
		// error toast different texts, and neither closes the activity.
		activity.new LoginDialogListener().onCancel();
		assertEquals("Authentifizierung mit Facebook abgebrochen!", ShadowToast.getTextOfLatestToast());
		activity.new LoginDialogListener().onError(new DialogError("no connection"));
		assertEquals("Authentifizierung mit Facebook fehlgeschlagen!", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	private static WebView shownIn(ActivityController<SeparateWebPage> page) {
		// The page sets its web view as content, so the view is the content frame's first child.
		return (WebView) ((ViewGroup) page.get().findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void separateWebPageShowsTheUrlAndClosesWhenPaused() {
		ActivityController<SeparateWebPage> page = Robolectric.buildActivity(SeparateWebPage.class,
				new Intent().putExtra("url", "http://www.twitter.com/share?text=Hallo")).setup();
		WebView shown = shownIn(page);
		assertEquals("http://www.twitter.com/share?text=Hallo", shadowOf(shown).getLastLoadedUrl());
		assertTrue(shown.getSettings().getJavaScriptEnabled());
		assertTrue(shown.getSettings().supportZoom());
		page.pause();
		assertTrue(page.get().isFinishing());

		// Without a url extra the page loads its default address.
		page = Robolectric.buildActivity(SeparateWebPage.class, new Intent()).setup();
		assertEquals("http://www.google.com", shadowOf(shownIn(page)).getLastLoadedUrl());
	}

	@Test
	public void httpAuthUsesStoredCredentialsOnly() {
		start();
		// The handler records what proceed receives, and useHttpAuthUsernamePassword returning
		// true lets the client try stored credentials.
		final String[] answer = new String[2];
		HttpAuthHandler handler = new HttpAuthHandler() {
			@Override
			public boolean useHttpAuthUsernamePassword() {
				return true;
			}

			@Override
			public void proceed(String username, String password) {
				answer[0] = username;
				answer[1] = password;
			}
		};
		// Robolectric's WebView returns no stored pair, so nothing is passed on and answer stays
		// null.
		web().getWebViewClient().onReceivedHttpAuthRequest(activity.getCurrWebView(), handler, "mobileapps.funkwelle.example", "Studio");
		assertNull(answer[0]);
		// Robolectric's WebView keeps no credentials: this one keeps them for one host and realm
		WebView keeping = new WebView(activity) {
			@Override
			public String[] getHttpAuthUsernamePassword(String host, String realm) {
				return host.equals("mobileapps.funkwelle.example") && realm.equals("Studio")
						? new String[] {"redaktion", "geheim"} : null;
			}
		};
		// With a view that keeps a pair for this host and realm, the client proceeds with exactly
		// that pair.
		web().getWebViewClient().onReceivedHttpAuthRequest(keeping, handler, "mobileapps.funkwelle.example", "Studio");
		assertArrayEquals(new String[] {"redaktion", "geheim"}, answer);
	}

	@Test
	public void longPressTitlesLinksAndMailsAddresses() {
		start();
		WebView view = activity.getCurrWebView();
		// A long press on a link titles the context menu with the link's URL.
		web().setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://radio.example/s"));
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		view.createContextMenu(menu);
		assertEquals("http://radio.example/s", menu.getHeaderTitle().toString());

		// A long press on an email address starts ACTION_VIEW with a mailto: URI at once, while
		// the menu is being built.
		web().setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.EMAIL_TYPE, "studio@radio.example"));
		view.createContextMenu(new ContextMenuBuilder(activity));
		Intent mail = started();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto:studio@radio.example", mail.getDataString());
	}

	@Test
	public void newIntentWithUrlShowsANewWebViewWithTheBridgeForTheAppsPages() {
		start();
		WebView first = activity.getCurrWebView();
		// A VIEW intent with a URL builds a new web view, makes it the content view and loads the
		// URL, with no bridge for pages outside SENCHA_URL.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.radio.example/test/page.html")));
		assertNotEquals(first, activity.getCurrWebView());
		assertSame(activity.getCurrWebView(),
				((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		assertEquals("http://app.radio.example/test/page.html", web().getLastLoadedUrl());
		assertNull(web().getJavascriptInterface("androidActivity"));

		// A SENCHA_URL page with a fragment still counts as the app's own, so both bridge names
		// are bound.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(SrfRadioAppActivity.SENCHA_URL + "index.html#sendungen")));
		assertSame(activity, web().getJavascriptInterface("androidActivity"));
		assertSame(activity, web().getJavascriptInterface("nativeActivity"));
	}
}
