/*
 * Drives audio playback through the activity's bridge methods against files the test writes into
 * the served folder. Each test serves a playlist or song, starts the app and calls
 * playInMediaPlayer through play. It then checks the player in the private mediaPlayer field, its
 * shadow's source path and forced format, the notification under id 10002, and the JavaScript sent
 * to the page. The last two tests use MediaPlayer directly, without the activity.
 */
package ch.srf.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.BroadcastReceiver;
import android.media.AudioTrack;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import elbeno.mediastreaming.MediaPlayer;
import mediastreaming.ShadowStreamingPlayer;

public class PlayTest extends AppTest {
	/**
	 * Base URL under which the tests request the files that serve writes.
	 */
	private static final String STATION = "http://mobileapps.funkwelle.example/";
	/**
	 * The page call the activity loads when playback ends or is stopped from outside the page.
	 */
	private static final String STOP_PLAYING = "javascript:Ext.ComponentManager.get('audioplayer').stopPlaying()";

	private void serve(String path, String text) throws Exception {
		serve(path, text.getBytes("UTF-8"));
	}

	private void serve(String path, byte[] content) throws Exception {
		// Paths are relative to the folder the station was given; parent folders are created as
		// needed, and an existing file is overwritten.
		Path file = files.resolve(path);
		Files.createDirectories(file.getParent());
		Files.write(file, content);
	}

	/** A song of the given length, as the player's stand-in reads it (128 kbit/s) */
	private static byte[] song(int seconds) {
		// At 16 000 bytes a second, song(60) is 960 000 zero bytes and song(1) is 16 000.
		return new byte[16 * 1000 * seconds];
	}

	private void play(String url, String format, int jump) {
		// The four fixed strings fill the text arguments; the tests vary only the URL, the format
		// and the jump in milliseconds.
		activity.playInMediaPlayer(url, format, jump, "Programm", "Sendung", "Titel", "Beitrag");
	}

	private MediaPlayer player() {
		// Reads the private field, which is null when no playback could start.
		return ReflectionHelpers.getField(activity, "mediaPlayer");
	}

	private ShadowStreamingPlayer source() {
		return Shadow.extract(player());
	}

	private Notification notification() {
		ShadowNotificationManager manager = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
		// Null when the activity shows no notification under this id.
		return manager.getNotification(10002);
	}

	private void startMp3(int seconds) throws Exception {
		serve("audio/song.mp3", song(seconds));
		start();
		play(STATION + "audio/song.mp3", "mp3", 0);
		// Precondition for the control tests: the song plays before the test acts.
		assertTrue(activity.isMediaPlayerPlaying());
	}

	@Test
	public void hlsPlaysPlaylistEntryOneResolvedAgainstItsFolder() throws Exception {
		// The playlist lists low.aac then high.aac; hls plays entry one, and the relative name is
		// resolved against live/, giving STATION + "live/high.aac".
		serve("live/list.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=32000\nlow.aac\n#EXT-X-STREAM-INF:BANDWIDTH=128000\nhigh.aac\n");
		serve("live/high.aac", "aac frames");
		start();
		play(STATION + "live/list.m3u8", "hls", 0);
		assertEquals(STATION + "live/high.aac", source().getPath());
		// For hls no format is forced on the source.
		assertNull(source().getForceFormat());
		assertTrue(activity.isMediaPlayerPlaying());
	}

	@Test
	public void aacPlaysEntryZeroAndIgnoresAStartWithinThreeSeconds() throws Exception {
		// Entry zero is an absolute URL and is played as written, and aac forces the aac format.
		serve("aac/stream.m3u", "#EXTM3U\n" + STATION + "aac/one.aac\ntwo.aac\n");
		serve("aac/one.aac", "aac frames");
		serve("aac/two.aac", "aac frames");
		start();
		play(STATION + "aac/stream.m3u", "aac", 0);
		assertEquals(STATION + "aac/one.aac", source().getPath());
		assertEquals("aac", source().getForceFormat());
		MediaPlayer first = player();
		// A second play right after the first is ignored: the same player keeps the first source.
		play(STATION + "aac/two.aac", "mp3", 0);
		assertEquals(first, player());
		assertEquals(STATION + "aac/one.aac", source().getPath());
	}

	@Test
	public void mp3PlaysTheUrlSeeksToTheJumpAndShowsTheNotification() throws Exception {
		serve("audio/song.mp3", song(60));
		start();
		// A jump of 5000 ms seeks the song, so the position reads 5000.
		play(STATION + "audio/song.mp3", "mp3", 5000);
		assertEquals(STATION + "audio/song.mp3", source().getPath());
		assertEquals("mp3", source().getForceFormat());
		assertEquals(5000, activity.getCurrentMediaPlayerPosition());
		Notification notification = notification();
		assertEquals("Funkwelle", shadowOf(notification).getContentTitle().toString());
		assertEquals("Audio läuft ...", shadowOf(notification).getContentText().toString());
	}

	@Test
	public void unreachableSourceLeavesNoPlayerAndNoNotification() {
		start();
		// The file is not served, so no player is kept and no notification is posted.
		play(STATION + "audio/missing.mp3", "mp3", 0);
		assertNull(player());
		assertNull(notification());
		assertFalse(activity.isMediaPlayerPlaying());
	}

	@Test
	public void controlsFromThePage() throws Exception {
		startMp3(60);
		// Pause hides the notification and resume brings it back; stop hides it again.
		activity.pausePlaying();
		assertFalse(activity.isMediaPlayerPlaying());
		assertNull(notification());
		activity.resumePlaying();
		assertTrue(activity.isMediaPlayerPlaying());
		assertNotNull(notification());
		activity.seekTo(42000);
		assertEquals(42000, activity.getCurrentMediaPlayerPosition());
		activity.stopPlaying();
		assertFalse(activity.isMediaPlayerPlaying());
		assertNull(notification());
	}

	@Test
	public void endOfMediaHidesTheNotificationAndTellsThePage() throws Exception {
		startMp3(1);
		// The one-second song is long over after ten seconds of clock time.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
		// The loop idles the main looper between short sleeps until the page gets STOP_PLAYING or
		// 5000 ms pass; the asserts below fail if the time runs out.
		for (long until = System.currentTimeMillis() + 5000; !STOP_PLAYING.equals(web().getLastLoadedUrl())
				&& System.currentTimeMillis() < until; idle()) {
			Thread.sleep(10);
		}
		assertNull(notification());
		assertEquals(STOP_PLAYING, web().getLastLoadedUrl());
	}

	@Test
	public void playerErrorHidesTheNotification() throws Exception {
		startMp3(60);
		// An error reported through the player's error listener removes the notification.
		shadowOf(player()).invokeErrorListener(1, 0);
		assertNull(notification());
	}

	@Test
	public void swipedNotificationStopsPlaybackAndTellsThePage() throws Exception {
		startMp3(60);
		// The receiver is found by its action and called directly, as Android would call it for a
		// swiped notification.
		registered("NOTIFICATION_DELETED").onReceive(activity, new Intent("NOTIFICATION_DELETED"));
		assertFalse(activity.isMediaPlayerPlaying());
		assertNull(notification());
		assertEquals(STOP_PLAYING, web().getLastLoadedUrl());
	}

	@Test
	public void phoneCallPausesAndResumesWhatPlays() throws Exception {
		startMp3(60);
		BroadcastReceiver phone = registered("android.intent.action.PHONE_STATE");
		// Ringing pauses the song, and idle resumes it because it was playing when the call came.
		phone.onReceive(activity, new Intent().putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
		assertFalse(activity.isMediaPlayerPlaying());
		phone.onReceive(activity, new Intent().putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		assertTrue(activity.isMediaPlayerPlaying());
	}

	@Test
	public void phoneCallLeavesAStoppedPlayerAlone() throws Exception {
		startMp3(60);
		activity.stopPlaying();
		BroadcastReceiver phone = registered("android.intent.action.PHONE_STATE");
		// The activity resumes only what the call paused, so a stopped player stays stopped.
		phone.onReceive(activity, new Intent().putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
		phone.onReceive(activity, new Intent().putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		assertFalse(activity.isMediaPlayerPlaying());
	}

	@Test
	public void playerReportsNoPositionBeforeTheLibraryIsLoaded() throws Exception {
		MediaPlayer player = new MediaPlayer();
		player.seekTo(1000);
		// isLoaded is static and shared by every player, so it is restored in finally even if the
		// assert fails.
		ReflectionHelpers.setStaticField(MediaPlayer.class, "isLoaded", false);
		try {
			// While the library counts as unloaded, the position reads 0 even after seeking to
			// 1000.
			assertEquals(0, player.getCurrentPosition());
		} finally {
			ReflectionHelpers.setStaticField(MediaPlayer.class, "isLoaded", true);
		}
		assertEquals(1000, player.getCurrentPosition());
	}

	@Test
	public void audioRendererDrivesAnAudioTrack() throws Exception {
		MediaPlayer player = new MediaPlayer();
		AtomicInteger written = new AtomicInteger();
		ShadowAudioTrack.addAudioDataListener((track, audio, format) -> written.addAndGet(audio.length));
		// The track's channel count follows the second argument.
		player.audioRendererSetup(44100, 2);
		AudioTrack track = ReflectionHelpers.getField(player, "audioTrack");
		assertEquals(2, track.getChannelCount());
		player.audioRendererStart();
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
		player.audioRendererWrite(new byte[400]);
		assertEquals(400, written.get());
		// 400 bytes on two channels advance the head by 100 frames of four bytes each.
		assertEquals(100, track.getPlaybackHeadPosition());
		player.audioRendererFlush();
		// Flush puts the head back to zero.
		assertEquals(0, track.getPlaybackHeadPosition());
		player.audioRendererStop();
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
		player.audioRendererDestroy();
		// Destroy releases the track and clears the field.
		assertNull(ReflectionHelpers.getField(player, "audioTrack"));
		assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
		player.audioRendererSetup(22050, 1);
		track = ReflectionHelpers.getField(player, "audioTrack");
		assertEquals(1, track.getChannelCount());
		// set up again: the old track is released
		player.audioRendererSetup(44100, 2);
		assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
		// a sample rate that the device can't play leaves no track
		player.audioRendererSetup(1000, 2);
		assertNull(ReflectionHelpers.getField(player, "audioTrack"));
	}
}
