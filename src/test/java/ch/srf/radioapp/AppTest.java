/*
 * Base for the app's Robolectric tests: each test gets a fresh temporary folder served by a
 * StationServer, may launch the activity through start, and is torn down by stopStation. Helpers
 * read the current web view's shadow, find registered receivers and run the main looper.
 */
package ch.srf.radioapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.nio.file.Path;

import station.StationServer;

/**
 * Starts the station stand-in on a folder of its own, and the app as the launcher does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Path files;
	protected StationServer station;
	protected ActivityController<SrfRadioAppActivity> controller;
	protected SrfRadioAppActivity activity;

	@Before
	public void startStation() throws Exception {
		// A new folder per test keeps files written in one test out of the next.
		files = Files.createTempDirectory("station");
		station = new StationServer(files);
	}

	@After
	public void stopStation() {
		// controller is null when a test never called start, and an activity the test already
		// destroyed is not destroyed again.
		if (controller != null && !activity.isDestroyed()) {
			controller.destroy();
		}
		station.stop();
	}

	protected SrfRadioAppActivity start() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup drives the activity through create, start, resume and visible, as a launch would.
		controller = Robolectric.buildActivity(SrfRadioAppActivity.class, launcher).setup();
		activity = controller.get();
		return activity;
	}

	protected ShadowWebView web() {
		// Looked up on each call, since a new intent can swap in another web view.
		return shadowOf(activity.getCurrWebView());
	}

	/** The receiver that the activity registered for the action, as Android would hand it on */
	protected BroadcastReceiver registered(String action) {
		for (ShadowApplication.Wrapper wrapper : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
			if (wrapper.getIntentFilter().hasAction(action)) {
				return wrapper.getBroadcastReceiver();
			}
		}
		throw new AssertionError("no receiver for " + action);
	}

	protected static void idle() {
		ShadowLooper.idleMainLooper();
	}
}
