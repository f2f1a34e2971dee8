/*
 * Stand-in for the native streaming libraries (cpudetection, ffmpeg, mediastreaming: a device's
 * decoder and audio output), which can't be had here. A Robolectric shadow of
 * elbeno.mediastreaming.MediaPlayer (listed under shadows= in robolectric.properties) that
 * implements the native methods the app reaches as plain player state: prepareNative opens the
 * source's URL; once started, a thread of its own reads it as playback time passes on
 * SystemClock (taking the source as 128 kbit/s audio) and, at its end, reports end of media
 * through the player's own onStateChangedCallback(256). Every other native keeps Robolectric's
 * default.
 */
package mediastreaming;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import elbeno.mediastreaming.MediaPlayer;

@Implements(MediaPlayer.class)
public class ShadowStreamingPlayer extends ShadowMediaPlayer {
	private static final int BYTES_PER_MILLI = 16;

	@RealObject
	private MediaPlayer player;
	private String path;
	private String forceFormat;
	private InputStream source;
	private boolean playing;
	private int position;
	private long playingSince;

	public String getPath() {
		return path;
	}

	public String getForceFormat() {
		return forceFormat;
	}

	@Implementation
	protected synchronized void setDataSourceNative(String path, String forceFormat) {
		this.path = path;
		this.forceFormat = forceFormat;
	}

	@Implementation
	protected synchronized void prepareNative() throws IOException {
		source = new URL(path).openStream();
	}

	@Implementation
	protected synchronized void startNative() {
		if (!playing && source != null) {
			playing = true;
			playingSince = SystemClock.uptimeMillis();
			final InputStream in = source;
			new Thread(() -> decode(in), "decoder").start();
		}
	}

	@Implementation
	protected synchronized void pauseNative() {
		position = getCurrentPositionNative();
		playing = false;
	}

	@Implementation
	protected synchronized void stopNative() {
		pauseNative();
		close();
	}

	@Implementation
	protected synchronized void resetNative() {
		stopNative();
		path = null;
		forceFormat = null;
		position = 0;
	}

	@Implementation
	protected void releaseNative() {
		resetNative();
	}

	@Implementation
	protected synchronized boolean isPlayingNative() {
		return playing;
	}

	@Implementation
	protected synchronized void seekToNative(int msec) {
		position = msec;
		playingSince = SystemClock.uptimeMillis();
	}

	@Implementation
	protected synchronized int getCurrentPositionNative() {
		return playing ? position + (int) (SystemClock.uptimeMillis() - playingSince) : position;
	}

	private void close() {
		if (source != null) {
			try {
				source.close();
			} catch (IOException e) {
				// already gone
			}
			source = null;
		}
		notifyAll();
	}

	/** Reads the source as far as playback has come; at its end, reports end of media. */
	private void decode(InputStream in) {
		byte[] buffer = new byte[BYTES_PER_MILLI * 100];
		long read = 0;
		try {
			while (true) {
				synchronized (this) {
					while (source == in && (!playing || read >= (long) getCurrentPositionNative() * BYTES_PER_MILLI)) {
						wait(10);
					}
					if (source != in) {
						return;
					}
				}
				int n = in.read(buffer);
				if (n < 0) {
					break;
				}
				read += n;
			}
		} catch (IOException | InterruptedException e) {
			return;
		}
		synchronized (this) {
			if (source != in) {
				return;
			}
			pauseNative();
			close();
		}
		ReflectionHelpers.callInstanceMethod(player, "onStateChangedCallback", ClassParameter.from(int.class, 256));
	}
}
