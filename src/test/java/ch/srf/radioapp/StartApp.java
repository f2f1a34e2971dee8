/*
 * Launches the app the way the launcher does and prints what is shown: the web view's last URL, a
 * dialog still showing, and the latest toast. It asserts nothing, so it fails only if the start
 * itself throws.
 */
package ch.srf.radioapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: launches the app as the launcher does, beside the station stand-in, and prints
 * what the screen shows. Run with: mvn -B test -Dtest=StartApp
 */
public class StartApp extends AppTest {

	@Test
	public void showWhatTheScreenShows() {
		start();
		if (activity.getCurrWebView() != null) {
			System.out.println("Web view loaded: " + web().getLastLoadedUrl());
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dialog that was shown and then closed is not printed.
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog: " + shadowOf(dialog).getMessage());
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}
	}
}
