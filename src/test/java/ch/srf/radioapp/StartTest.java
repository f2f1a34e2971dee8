/*
 * Robolectric tests of the app's start. With the station server running, the activity loads the
 * station's web app, registers itself as the JavaScript object under both bridge names, creates
 * its media player and shows no dialog. With the server stopped, no web view is made and a network
 * dialog appears whose OK button finishes the activity.
 */
package ch.srf.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class StartTest extends AppTest {

	@Test
	public void onlineLoadsTheSenchaAppWithBridgeAndPlayer() {
		start();
		assertEquals("https://mobileapps.funkwelle.example/app/funkwelle_1.4/index.html", web().getLastLoadedUrl());
		assertSame(activity, web().getJavascriptInterface("androidActivity"));
		assertSame(activity, web().getJavascriptInterface("nativeActivity"));
		// The player is held in a private field, so the test reads it by reflection.
		assertNotNull(ReflectionHelpers.getField(activity, "mediaPlayer"));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void offlineShowsTheDialogAndOkFinishes() {
		// Stopping the station server before start leaves the app with no reachable host, which
		// sends it down the offline path.
		station.stop();
		start();
		assertNull(activity.getCurrWebView());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Die Funkwelle App benötigt eine Netzwerkverbindung um zu funktionieren.",
				org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dialog delivers the button's click through a handler, so the looper must run before
		// the activity can be seen finishing.
		idle();
		assertTrue(activity.isFinishing());
	}
}
