/*
 * Checks the shell around the web page: connectivity news, the back key, the options menu, the
 * hidden environment switcher, the bridge calls for dialogs, artificial touches and reload, and
 * what destroy clears. Each test starts the app through start and reads the page's calls from the
 * last loaded URL.
 */
package ch.srf.radioapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ShellTest extends AppTest {
	/**
	 * Start page of the default environment, which a fresh start loads.
	 */
	private static final String INDEX = SrfRadioAppActivity.SENCHA_URL + "index.html";

	private static MotionEvent twoFingers(long heldMillis) {
		// downTime lies heldMillis before eventTime, so the event looks as if the fingers had been
		// down that long; pointer 1 sits at x 50, pointer 0 at the origin.
		long now = SystemClock.uptimeMillis();
		PointerProperties[] properties = {new PointerProperties(), new PointerProperties()};
		properties[1].id = 1;
		PointerCoords[] coords = {new PointerCoords(), new PointerCoords()};
		coords[1].x = 50;
		// Meta state, buttons, device, edge flags, source and flags are zero, and both precisions
		// are 1.
		return MotionEvent.obtain(now - heldMillis, now, MotionEvent.ACTION_MOVE, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void connectivityChangesAreToldToThePage() {
		start();
		BroadcastReceiver receiver = registered(ConnectivityManager.CONNECTIVITY_ACTION);
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

		// With a network present the receiver loads nothing new, so the start page stays the last
		// URL.
		receiver.onReceive(activity, change);
		assertEquals(INDEX, web().getLastLoadedUrl());

		shadowOf(connectivity).setActiveNetworkInfo(null);
		receiver.onReceive(activity, change);
		// Losing the network tells the page at once, but the dialog waits until three seconds of
		// main-looper time have passed.
		assertEquals("javascript:Ext.ComponentManager.get('audioplayer').notifyConnectionLost()", web().getLastLoadedUrl());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Die Funkwelle App benötigt eine Netzwerkverbindung um zu funktionieren.", message(dialog));
		// The positive button only closes the dialog; the activity stays.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(activity.isFinishing());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		receiver.onReceive(activity, change);
		assertEquals("javascript:Ext.ComponentManager.get('audioplayer').notifyConnectionGained()", web().getLastLoadedUrl());
	}

	@Test
	public void backKeyIsHandedToThePage() {
		start();
		// Both the down and up events are consumed, and the page is asked to step back instead of
		// the activity closing.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertEquals("javascript:navigateOneStepBack()", web().getLastLoadedUrl());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void optionsMenuQuits() {
		start();
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// Before the switcher has been used, the menu holds only the quit item.
		assertEquals(1, menu.size());
		assertEquals("Funkwelle beenden", menu.getItem(0).getTitle().toString());
		shadowOf(activity).clickMenuItem(menu.getItem(0).getItemId());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void switcherOpensOnlyForATouchHeldOverTenSecondsThenSwitchesAndIsRemembered() {
		start();
		// A two-finger touch held 500 ms is too short; 10001 ms is just over ten seconds and opens
		// the switcher.
		activity.getCurrWebView().dispatchTouchEvent(twoFingers(500));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		activity.getCurrWebView().dispatchTouchEvent(twoFingers(10001));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Umgebung wählen:", shadowOf(dialog).getTitle().toString());
		CharSequence[] items = shadowOf(dialog).getItems();
		assertArrayEquals(new String[] {"Test", "Keine", "Stage", "Produktion"},
				new String[] {items[0].toString(), items[1].toString(), items[2].toString(), items[3].toString()});
		// Item 2 is Stage: it loads SENCHA_URL_STAGE plus index.html and toasts the choice.
		shadowOf(dialog).clickOnItem(2);
		String stage = SrfRadioAppActivity.SENCHA_URL_STAGE + "index.html";
		assertEquals("Konfigurierte Umgebung: " + stage, ShadowToast.getTextOfLatestToast());
		assertEquals(stage, web().getLastLoadedUrl());

		// once triggered, a short touch opens it, and the menu shows the URL
		activity.getCurrWebView().dispatchTouchEvent(twoFingers(0));
		// A new dialog object shows that the switcher opened again.
		assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// After switching, the menu gains item 555, which toasts the URL in use.
		assertEquals("URL anzeigen", menu.findItem(555).getTitle().toString());
		shadowOf(activity).clickMenuItem(555);
		assertEquals(stage, ShadowToast.getTextOfLatestToast());

		// the next start loads the stored URL
		controller.destroy();
		start();
		assertEquals(stage, web().getLastLoadedUrl());
		assertEquals("Konfigurierte Umgebung: " + stage, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bridgeDialogsTouchesAndReload() {
		start();
		// quitApp asks first, and the negative button leaves the activity running.
		activity.quitApp();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Funkwelle beenden?", message(dialog));
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(activity.isFinishing());

		// appOnline shows its message in a dialog.
		activity.appOnline();
		assertEquals("Netzwerkverbindung wieder hergestellt, sie können die Funkwelle App nun weiter benutzen.",
				message(ShadowAlertDialog.getLatestAlertDialog()));

		final List<String> touches = new ArrayList<String>();
		activity.getCurrWebView().setOnTouchListener((view, event) -> touches.add(event.getAction() + "@" + (int) event.getX()));
		// artificialClick(100, 200) sends down at x 100, move at 105 and up at 110; 0, 2 and 1 are
		// ACTION_DOWN, ACTION_MOVE and ACTION_UP.
		activity.artificialClick(100, 200);
		assertEquals(List.of("0@100", "2@105", "1@110"), touches);

		// reloadSenchaApp loads the history's current entry, fragment included, rather than the
		// plain start page.
		web().pushEntryToHistory(INDEX + "#sendungen");
		activity.reloadSenchaApp();
		assertEquals(INDEX + "#sendungen", web().getLastLoadedUrl());
	}

	@Test
	public void destroyBlanksTheWebViewReleasesThePlayerAndHidesTheNotification() {
		start();
		// resumePlaying posts the notification even though nothing was played before.
		activity.resumePlaying();
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(notifications).getNotification(10002));
		// Destroy blanks the page, drops the player and cancels the notification.
		controller.destroy();
		assertEquals("about:blank", web().getLastLoadedUrl());
		assertNull(ReflectionHelpers.getField(activity, "mediaPlayer"));
		assertNull(shadowOf(notifications).getNotification(10002));
	}
}
