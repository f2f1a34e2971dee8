/*
 * Wraps a native media engine behind the android.media.MediaPlayer API and the MediaController
 * control interface. A static block loads a CPU-detection library, then records a CPU tier and a
 * platform tag. The first constructor call runs load(), which loads the native libraries with
 * fallbacks, sets the native log level and initialises the engine. Each instance then hands native
 * code a weak reference to itself. Most playback calls forward straight to native methods, while
 * playlist data sources are fetched and parsed in Java to pick one entry. Engine state changes
 * reach the registered listeners on the main thread, and a set of audioRenderer methods drives an
 * AudioTrack fed with 16-bit PCM.
 */
package elbeno.mediastreaming;

import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.MediaController;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;

import elbeno.mediastreaming.parsers.m3u8.ParseException;
import elbeno.mediastreaming.parsers.m3u8.Playlist;
import elbeno.mediastreaming.parsers.m3u8.PlaylistType;

public class MediaPlayer extends android.media.MediaPlayer implements MediaController.MediaPlayerControl {

	private final static String LOG_SOURCE = "MediaStreaming";
	
	/**
	 * Platform tags and CPU tiers are appended to library base names, so mediastreaming with froyo
	 * and armv7-neon becomes mediastreaming-froyo-armv7-neon.
	 */
	private static final String PLATFORM_ECLAIR = "eclair";
	private static final String PLATFORM_FROYO = "froyo";
	private static final String PLATFORM_GINGERBREAD = "gingerbread";
	private static final String PLATFORM_HONEYCOMB = "honeycomb";
	private static final String PLATFORM_ICS = "ics";
	private static final String PLATFORM_JELLYBEAN = "jellybean";
	private static final String PLATFORM_MUSIC = "music";
	private static final String PLATFORM_GL = "gl";
	private static final String CPU_ARMV5 = "armv5";
	private static final String CPU_ARMV6 = "armv6";
	private static final String CPU_ARMV7 = "armv7";
	private static final String CPU_ARMV7_NEON = "armv7-neon";
	
	/**
	 * Set only after initNative returns; getCurrentPosition and isPlaying read it to answer 0 and
	 * false before the engine is up.
	 */
	private static boolean isLoaded = false;
	/**
	 * Chosen from the SDK level in the static block; setPlatform can replace it, but only a call
	 * before the first successful load changes which library is loaded.
	 */
	private static String platform;
	private static String cpu;
	/**
	 * Threshold for the Java log helper, and the level handed to native code during load; defaults
	 * to WARN.
	 */
	private static int logLevel;
	
	private int mNativeContext;
	private Surface mSurface;
	private android.media.MediaPlayer.OnCompletionListener onCompletionListener;
	private android.media.MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener;
	/**
	 * Bound to the main looper, so listener callbacks run on the UI thread whichever thread
	 * reports the state change.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Zero until setRenderQuality runs; both values are passed to setupVideoNative when a display
	 * is attached.
	 */
	private int renderWidth = 0;
	private int renderHeight = 0;
	/**
	 * Null when no track has been set up or after destroy; every audioRenderer method checks for
	 * null before using it.
	 */
	private AudioTrack audioTrack;
	
	static {
		// The CPU probes below are native, so this library must be loaded first; if it is missing,
		// the UnsatisfiedLinkError makes class initialisation fail.
		System.loadLibrary("cpudetection");
        
        /* Identify CPU */
        if (isNEON()) {
        	cpu = CPU_ARMV7_NEON;
        } else if (isARMv7()) {
        	cpu = CPU_ARMV7;
        } else if (isARMv6()) {
        	cpu = CPU_ARMV6;
        } else {
        	cpu = CPU_ARMV5;
        }
        
        /* Identify Platform */
        switch (Build.VERSION.SDK_INT) {
		case Build.VERSION_CODES.BASE:
		case Build.VERSION_CODES.BASE_1_1:
		case Build.VERSION_CODES.CUPCAKE:
		case Build.VERSION_CODES.DONUT:
		case Build.VERSION_CODES.ECLAIR:
		case Build.VERSION_CODES.ECLAIR_0_1:
		case Build.VERSION_CODES.ECLAIR_MR1:
			platform = PLATFORM_ECLAIR;
			break;
		case Build.VERSION_CODES.FROYO:
			platform = PLATFORM_FROYO;
			break;
		case Build.VERSION_CODES.GINGERBREAD:
		case Build.VERSION_CODES.GINGERBREAD_MR1:
			platform = PLATFORM_GINGERBREAD;
			break;
		case Build.VERSION_CODES.HONEYCOMB:
		case Build.VERSION_CODES.HONEYCOMB_MR1:
		case Build.VERSION_CODES.HONEYCOMB_MR2:
			platform = PLATFORM_HONEYCOMB;
			break;
		case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
		case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
			platform = PLATFORM_ICS;
			break;
		default:
			platform = PLATFORM_JELLYBEAN;
		}
        
        // With WARN as the default, the DEBUG messages in load() are dropped unless
        // setLogLevel(Log.DEBUG) is called before the first player is built.
        MediaPlayer.logLevel = Log.WARN;
	}
	
	/**
	 * Builds the player and loads the engine on first use. Native code receives a weak reference,
	 * so it does not keep the player reachable. An UnsatisfiedLinkError from the audio setup is
	 * swallowed, leaving a player without that component.
	 */
	public MediaPlayer() throws Exception {
		super();
		MediaPlayer.load();
    	this.setupNative(new WeakReference<MediaPlayer>(this));
    	try {
			this.setupAudioNative();
    	} catch (UnsatisfiedLinkError ule) {
    		/* Audio Track Component not supported */
    	}
    }
	
	/**
	 * Runs its body once per process. Failures to load crypto or ssl are ignored, but a missing
	 * ffmpeg or mediastreaming library throws UnsatisfiedLinkError. That error leaves isLoaded
	 * false, so a later call retries from the start.
	 */
	public static void load() throws Exception {
		if (!MediaPlayer.isLoaded) {
	        /* Identify Device */
			log(Log.DEBUG, "Identifying Device ... ");
			log(Log.DEBUG, "  Product: %s", Build.PRODUCT);
	        log(Log.DEBUG, "  Model: %s", Build.MODEL);
	        log(Log.DEBUG, "  Device: %s", Build.DEVICE);
	        log(Log.DEBUG, "  CPU: %s", MediaPlayer.cpu);
	        log(Log.DEBUG, "  CPU ABI: %s", Build.CPU_ABI);
	        log(Log.DEBUG, "  CPU Count: %d", Runtime.getRuntime().availableProcessors());
	        
	        /* Identify Platform */
	        log(Log.DEBUG, "Identifying Platform ... ");
	        log(Log.DEBUG, "  Android Version: %s", Build.VERSION.RELEASE);
	        log(Log.DEBUG, "  Android Build: %s", Build.DISPLAY);
	        log(Log.DEBUG, "  Android Release Codename: %s", Build.VERSION.CODENAME);
	
	        /* Load native libraries */
	        log(Log.DEBUG, "Loading native Libraries ...");
	        MediaPlayer.tryLoadLibrary("crypto");
	        MediaPlayer.tryLoadLibrary("ssl");
	        MediaPlayer.tryLoadFFmpegLibrary();
	        MediaPlayer.tryLoadMediaStreamingLibrary();
	
	        // Only the five standard priorities map to a native level; any other value, such as
	        // Log.ASSERT, sets none.
	        switch (MediaPlayer.logLevel) {
			case Log.ERROR:
				MediaPlayer.setLogLevelErrorNative();
				break;
			case Log.WARN:
				MediaPlayer.setLogLevelWarningNative();
				break;
			case Log.INFO:
				MediaPlayer.setLogLevelInfoNative();
				break;
			case Log.DEBUG:
				MediaPlayer.setLogLevelDebugNative();
				break;
			case Log.VERBOSE:
				MediaPlayer.setLogLevelVerboseNative();
				break;
			}
	    
			log(Log.DEBUG, "Initialising Library ...");
			// Runs last, after the libraries are loaded and the native level is set.
			MediaPlayer.initNative();
			
			/* Library loaded ... set flag */
			MediaPlayer.isLoaded = true;
		}
	}
	
	/**
	 * Returns true when the library loads. An UnsatisfiedLinkError returns false silently; any
	 * other exception is printed and also returns false.
	 */
	private static boolean tryLoadLibrary(String library) {
		boolean result = false;
		log(Log.DEBUG, String.format("  %s ...", library));
		try {
			System.loadLibrary(library);
			result = true;
		} catch (UnsatisfiedLinkError e) {
			/* Library not loaded :( */
		} catch ( Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Tries the tier-suffixed name, then steps down the chain: armv7-neon to armv7 to the plain
	 * name, and armv6 to armv5 to the plain name. For example, ffmpeg on armv7-neon tries
	 * ffmpeg-armv7-neon, then ffmpeg-armv7, then ffmpeg. A null tier tries only the plain name,
	 * and an unrecognised tier only its own suffixed name.
	 */
	private static boolean tryLoadLibrary(String library, String cpuArchitecture) {
		boolean result = false;

		if (cpuArchitecture != null) {
			result = MediaPlayer.tryLoadLibrary(String.format("%s-%s", library, cpuArchitecture));

			if (!result) {
				if (cpuArchitecture.equals(CPU_ARMV7_NEON)) {
					result = MediaPlayer.tryLoadLibrary(library, CPU_ARMV7);
				} else if (cpuArchitecture.equals(CPU_ARMV7)) {
					result = MediaPlayer.tryLoadLibrary(library, null);
				} else if (cpuArchitecture.equals(CPU_ARMV6)) {
					result = MediaPlayer.tryLoadLibrary(library, CPU_ARMV5);
				} else if (cpuArchitecture.equals(CPU_ARMV5)) {
					result = MediaPlayer.tryLoadLibrary(library, null);
				}
			}
		} else {
			result = MediaPlayer.tryLoadLibrary(library);
		}
		return result;
	}
	
	/**
	 * ffmpeg is required, so the false result from the whole fallback chain becomes an error.
	 */
	private static void tryLoadFFmpegLibrary() {
		if (!MediaPlayer.tryLoadLibrary("ffmpeg", MediaPlayer.cpu)) {
			/* Unable to load ffmpeg */
    		throw new UnsatisfiedLinkError("Library ffmpeg not found!");
        }
	}
	
	/**
	 * Tries four base names in order: mediastreaming with the platform tag, with gl, with music,
	 * then plain. Each goes through the CPU fallback chain, so an armv7-neon device may try up to
	 * twelve names before the error is thrown.
	 */
	private static void tryLoadMediaStreamingLibrary() {
		boolean loaded = false;
		String library;
		library = String.format("mediastreaming-%s", MediaPlayer.platform);
        loaded = MediaPlayer.tryLoadLibrary(library, MediaPlayer.cpu);
        if (!loaded) {
        	library = String.format("mediastreaming-%s", PLATFORM_GL);
        	loaded = MediaPlayer.tryLoadLibrary(library, MediaPlayer.cpu);
            if (!loaded) {
            	library = String.format("mediastreaming-%s", PLATFORM_MUSIC);
            	loaded = MediaPlayer.tryLoadLibrary(library, MediaPlayer.cpu);
                if (!loaded) {
	    			loaded = MediaPlayer.tryLoadLibrary("mediastreaming", MediaPlayer.cpu);
    		        if (!loaded) {
    		    		/* Unable to load mediastreaming */
    		    		throw new UnsatisfiedLinkError("Library MediaStreaming not found!");
    		        }
    		    }
            }
		}
	}

	public static void setPlatform(String platform) {
	    MediaPlayer.platform = platform;
	}
	
	public static String getCPU() {
	    return MediaPlayer.cpu;
	}
	
	/**
	 * Stores the values only; they take effect at the next setDisplay or setSurfaceView call.
	 */
	public void setRenderQuality(int width, int height) {
		this.renderWidth = width;
		this.renderHeight = height;
	}
	
	@Override
	public void setDisplay(SurfaceHolder sh) {
		try {
			Rect surfaceRect;
			int width = 0;
			int height = 0;
			Surface surface = null;
			if (sh != null) {
				surface = sh.getSurface();
				surfaceRect = sh.getSurfaceFrame();
				width = surfaceRect.right;
				height = surfaceRect.bottom;				
			}
			this.setupVideoNative(surface, width, height, this.renderWidth, this.renderHeight);
		} catch (Exception e) {
	       throw new RuntimeException(e);
	    }
	}
	
	/**
	 * GLSurfaceView gets a null surface but the real frame size; any other view passes its
	 * holder's surface.
	 */
	public void setSurfaceView(SurfaceView surfaceView) {
		Rect surfaceRect = surfaceView.getHolder().getSurfaceFrame();
		try {
			if (surfaceView instanceof GLSurfaceView) {
				this.setupVideoNative(null, surfaceRect.right, surfaceRect.bottom, this.renderWidth, this.renderHeight);
			} else {
				this.setupVideoNative(surfaceView.getHolder().getSurface(), surfaceRect.right, surfaceRect.bottom, this.renderWidth, this.renderHeight);
			}
		} catch (Exception e) {
	       throw new RuntimeException(e);
	    }
	}
	
    @Override
    public void start() throws IllegalStateException {
    	this.startNative();
    }

    @Override
    public void stop()  throws IllegalStateException {
		this.stopNative();
	}

    @Override
    public void release() {
		this.releaseNative();
	}

    @Override
    public void pause()  throws IllegalStateException {
		this.pauseNative();
	}
    
    /**
     * Forwards with a null forceFormat.
     */
    @Override
	public void setDataSource(String path)
	throws IOException, IllegalArgumentException, IllegalStateException {
		setDataSource(path, (String) null);
	}
	
	public void setDataSource(String path, String forceFormat)
    throws IOException, IllegalArgumentException, IllegalStateException {
		this.setDataSourceNative(path, forceFormat);
	}
	
	public void setDataSource(String playlistPath, int sequence)
	throws IOException, IllegalArgumentException, IllegalStateException, ParseException {
		this.setDataSource(playlistPath, sequence, null);
	}
	
	/**
	 * Fetches the playlist over a URL connection and parses it as M3U8 if the lowercased path
	 * contains .m3u8, otherwise as M3U. The sequence value is a zero-based index into the
	 * elements, so an index outside the list throws IndexOutOfBoundsException.
	 */
	public void setDataSource(String playlistPath, int sequence, String forceFormat)
    throws IOException, IllegalArgumentException, IllegalStateException, ParseException {

		URL url = new URL(playlistPath);
		URLConnection con = url.openConnection();
		InputStream is = con.getInputStream();
		
		// The finally block closes the stream even when parsing or the native call fails.
		try {
			Playlist playlist = Playlist.parse(is, playlistPath.toLowerCase().contains(".m3u8") ? PlaylistType.M3U8 : PlaylistType.M3U);
			String videoPath = playlist.getElements().get(sequence).getURI().toString();
			
			/* Resolve relative entries against the playlist's directory */
			if (!videoPath.toLowerCase().startsWith("http")) {
				// An entry that does not begin with http is joined to the playlist path up to its
				// last slash: a playlist at .../live/list.m3u8 with entry seg1.ts gives
				// .../live/seg1.ts.
				videoPath = String.format("%s/%s", playlistPath.substring(0, playlistPath.lastIndexOf('/')), videoPath);
			}
		
			this.setDataSourceNative(videoPath, forceFormat);

		} finally {
			if (is != null) {
				is.close();
			}
		}		
	}

    @Override
	public void prepare()  throws IOException, IllegalStateException {
		this.prepareNative();
	}

    @Override
	public void setAudioStreamType(int streamtype) {
		this.setAudioStreamTypeNative(streamtype);
	}
	
    @Override
	public void reset() {
		this.resetNative();
	}

    @Override
	public int getCurrentPosition() {
		return (MediaPlayer.isLoaded ? this.getCurrentPositionNative() : 0);
	}
	
	public int getCurrentSequence() {
		return this.getCurrentSequenceNative();
	}
	
	/**
	 * Returns the native call's int result unchanged.
	 */
	public int setParseSequence(boolean value) {
		return this.setParseSequenceNative(value);
	}
	
    @Override
	public int getDuration() {
		return this.getDurationNative();
	}
	
    @Override
	public int getVideoWidth() {
		return this.getVideoWidthNative();
	}
	
    @Override
	public int getVideoHeight() {
		return this.getVideoHeightNative();
	}
	
    @Override
	public boolean isPlaying() {
		return (MediaPlayer.isLoaded ? this.isPlayingNative() : false);
	}

    @Override
	public void seekTo(int msec) throws IllegalStateException {
		this.seekToNative(msec);
	}
	
	/**
	 * Stores the listener here instead of handing it to the superclass; it is invoked only from
	 * onStateChangedCallback.
	 */
	public void setOnCompletionListener(android.media.MediaPlayer.OnCompletionListener onCompletionListener) {
		this.onCompletionListener = onCompletionListener;
	}
	
	public void setOnBufferingUpdateListener(android.media.MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener) {
		this.onBufferingUpdateListener = onBufferingUpdateListener;
	}

	/* Called from native code with the player's new state */
	private void onStateChangedCallback(int state) {
		// Only 256 and 32 are handled; other states are ignored. Each listener is copied into a
		// final local, so the posted task calls the listener that was set when the state arrived.
		// Buffering always reports 100 percent.
		switch (state) {
		case 256: /* end of media */
			if (this.onCompletionListener != null) {
				final android.media.MediaPlayer.OnCompletionListener listener = this.onCompletionListener;
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onCompletion(MediaPlayer.this);
					}
				});
			}
			break;
		case 32: /* buffering */
			if (this.onBufferingUpdateListener != null) {
				final android.media.MediaPlayer.OnBufferingUpdateListener listener = this.onBufferingUpdateListener;
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onBufferingUpdate(MediaPlayer.this, 100);
					}
				});
			}
			break;
		}
	}
	
	@Override
	protected void finalize() {
		this.finalizeNative();
	}
	
	public void setPrebuffering(boolean enabled) {
		this.setPrebufferingNative(enabled);
	}
	
	public void onControllerHide(){}
	
	/**
	 * The MediaController answers are fixed: pause and both seek directions are always allowed,
	 * and buffer percentage is always 0.
	 */
	public boolean canPause() {
		return true;
	}
	
	public boolean canSeekBackward() {
		return true;
	}
	
	public boolean canSeekForward() {
		return true;
	}
	
	public int getBufferPercentage() {
		return 0;
	}
	
	public void audioRendererCreate() {
    	
    }
    	
    /**
     * Releases the track; later start, flush, stop and write calls do nothing until
     * audioRendererSetup runs again.
     */
    public void audioRendererDestroy() {
    	if (audioTrack != null) {
    		audioTrack.release();
    		audioTrack = null;
    	}
    }
    
    public void audioRendererStart() {
    	if (audioTrack != null) {
    		audioTrack.play();
    	}
    }
    
    public void audioRendererFlush() {
    	if (audioTrack != null) {
    		audioTrack.flush();
    	}
    }
    
    public void audioRendererStop() {
    	if (audioTrack != null) {
    		audioTrack.stop();
    	}
    }
    
    /**
     * Destroys any previous track first, so repeated setup replaces it.
     */
    public void audioRendererSetup(int sampleRate, int channels) {
    	audioRendererDestroy();
    	int channelConfig = (channels == 2 ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO);
    	int channelFormat = AudioFormat.ENCODING_PCM_16BIT;
    	// Twice the platform minimum; a minimum of 8192 bytes gives a 16384-byte buffer. Any
    	// channel count other than 2 is set up as mono 16-bit PCM. A sample rate that the device
    	// can't play gives an error code instead of a minimum, and no track.
    	int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, channelFormat) * 2;
    	if (bufferSize < 0) {
    		return;
    	}
    	// The track is created stopped in streaming mode on the music stream; nothing plays until
    	// audioRendererStart calls play.
    	audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, channelFormat, bufferSize, AudioTrack.MODE_STREAM);
    }
    
    public void audioRendererWrite(byte[] samples) {
    	if (audioTrack != null) {
    		// Writes the whole array as one chunk; in streaming mode the call blocks until the
    		// track has accepted the data.
    		audioTrack.write(samples, 0, samples.length);
    	}
    }
	
	public native void videoRendererDrawNative();
   
    private static final native boolean isNEON();
    private static final native boolean isARMv7();
    private static final native boolean isARMv6();
    private static final native boolean isVFPv3();
    private static final native boolean isARM();
    private final native void finalizeNative();
    private final native void setupNative(Object mediaplayer_this);
    private native void setupVideoNative(Surface surface, int width, int height, int renderWidth, int renderHeight) throws IOException;
    private native void setupAudioNative();
    private native void startNative()  throws IllegalStateException;
	private native void stopNative()  throws IllegalStateException;
    private native void releaseNative();
    private native void pauseNative()  throws IllegalStateException;
    private native void setDataSourceNative(String path, String forceFormat)
    throws IOException, IllegalArgumentException, IllegalStateException;
    private native void prepareNative() throws IOException, IllegalStateException;
    private native void resetNative();	
    private native int getCurrentPositionNative();
	private native int getCurrentSequenceNative();
	private native int setParseSequenceNative(boolean value);
    private native int getDurationNative();
    private native int getVideoWidthNative();
    private native int getVideoHeightNative();
    private native boolean isPlayingNative();
    private native void seekToNative(int msec) throws IllegalStateException;
    private native void setAudioStreamTypeNative(int streamtype);
    private static final native void initNative() throws RuntimeException;
    private static native void setLogLevelVerboseNative();
    private static native void setLogLevelDebugNative();
    private static native void setLogLevelInfoNative();
    private static native void setLogLevelWarningNative();
    private static native void setLogLevelErrorNative();
    private final native void setPrebufferingNative(boolean enabled);
    
    /**
     * Affects the Java log filter at once, but the native level is applied only inside load, so a
     * later call leaves native logging unchanged.
     */
    public static void setLogLevel(int level) {
    	MediaPlayer.logLevel = level;
    }
    
    private static void log(int priority, String template, Object... args) {
    	// Android priorities rise from VERBOSE to ERROR, so messages at or above the threshold are
    	// kept; a null template prints nothing.
    	if (priority >= MediaPlayer.logLevel) {
    		if (template != null) {
	    		String output = String.format(template, args);
	    		Log.println(priority, LOG_SOURCE, output);
    		}
    	}
    }
}
