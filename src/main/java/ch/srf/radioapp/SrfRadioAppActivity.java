/*
 * Hosts a web app in a WebView and serves as its native bridge. The activity is exposed to page
 * JavaScript, which calls its public methods to drive a streaming media player, the playback
 * notification, dialogs, environment switching and Facebook posting; the activity calls back into
 * the page through javascript: URLs on Ext components. onCreate checks connectivity, including a
 * blocking captive-portal probe, and then builds the web view. It loads either the stored
 * environment URL or the default release URL, creates the player and registers the connectivity
 * and phone-state receivers. currWebView and mediaPlayer are replaced on new intents and on every
 * playback start, and one preferences file persists the switcher flag and the chosen environment.
 */
package ch.srf.radioapp;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Date;

import elbeno.mediastreaming.MediaPlayer;

/**
 * The main activity to start the app.
 * Runs a web view, do not miss the createCustomWebView() method which is in charge for the WebClient and WebChromeClient
 */
public class SrfRadioAppActivity extends Activity implements View.OnTouchListener {
	/** 
	 * string to put on top of the app
	 * constant on to use throughout the app 
	 */
	String appTitle = "Funkwelle";
	/** used to read in new layout */
	protected LayoutInflater inflater = null;

	/**
	 * True once onResume() has been called for the first time.
	 */
	private boolean firstResumeHappened = false;

	/**
	 * BroadcastReceiver to track change in general connexion and to notify the senchatouch 
	 * connexion tracking mechanism.
	 */
	private BroadcastReceiver receiver;
	/** Receivers for phone calls and for the swiped notification, unregistered in onDestroy */
	private SrfCallBroadcastReceiver callReceiver;
	/**
	 * Stays null until the first playback notification is shown; onDestroy unregisters it only
	 * when it was created.
	 */
	private SrfSwipeBroadcastReceiver swipeReceiver;
	/*
	 * Becomes true after the very first network broadcast, which is ignored.
	 */
	private boolean firstNetConnectionBroadcast = false;
	
	/***
	 * Whether the offline dialog is currently showing
	 */
	private boolean appOfflineDialogShowing = false;
	
	/***
	 * WebView that has the actual logic
	 */
	private SrfWebView currWebView;

    /**
     * Null whenever no player exists: after a failed creation, after release, and after onDestroy.
     * playInMediaPlayer replaces it on every start.
     */
    private MediaPlayer mediaPlayer;

    /***
     * Time of the last audio start, used to ignore starts that follow too quickly
     */
    private long lastAudioStartedTimestamp = 0;
    /**
     * Minimum spacing in milliseconds between accepted starts. With a start at 10000 ms, a call at
     * 12000 ms is ignored because 2000 < 3000, while a call at 13000 ms is accepted.
     */
    private long delayBetweenAudioStarts = 3000;
    
    /*
     * The Sencha app is launched from the server, should the URL for the Sencha app change,
     * this string *MUST* be adapted accordingly.
     */
    public static final String SENCHA_APP_RELEASE = "funkwelle_1.4";
  	/**
  	 * Ends with a slash so that "index.html" can be appended; isSenchaUrl also uses it as a prefix
  	 * to decide which pages get the bridge.
  	 */
  	public static final String SENCHA_URL = "https://mobileapps.funkwelle.example/app/" + SENCHA_APP_RELEASE + "/";
  	public static final String SENCHA_URL_STAGE = "https://mobileapps.stage.funkwelle.example/app/" + SENCHA_APP_RELEASE + "/";
  	/**
  	 * Unlike the other two environments, this URL carries no release segment, so any page under
  	 * the test app path counts as a Sencha URL.
  	 */
  	public static final String SENCHA_URL_TEST = "https://mobileapps.test.funkwelle.example/app/";
  	
  	/*
  	 * Android OS values for Notifications (bar notification and others)
  	 */
  	private NotificationManager mNM = null;
  	/**
  	 * A fixed id, so each notify replaces the previous playback notification and cancel always
  	 * removes it.
  	 */
  	private int NOTIFICATION = 10002;
    
    /*
     * Menu items and IDs
     */
    private static final int MENU_EXIT = Menu.FIRST;
    /**
     * Any id distinct from MENU_EXIT works here; onMenuItemSelected tells the entries apart only
     * by id.
     */
    private static final int MENU_SHOW_URL = 555;
    
    /**
     * State of the URL switcher, which is opened by a two-finger touch on the app
     */
    private Date startTime = new Date();
    /**
     * Prevents a second switcher dialog while one is open. It is set when the dialog opens and
     * cleared by OK, Abbrechen or a list choice.
     */
    private boolean urlSwitcherShowing = false;
    /**
     * Loaded from preferences in onCreate and persisted on first use. Once true, the two-finger
     * gesture opens the switcher without time limits, and the options menu offers the URL entry.
     */
    private boolean urlSwitcherTriggered = false;
    int clicksForUrlSwitcher = 0;
    
    // Layout params covering the whole screen
	protected static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.FILL_PARENT);
    /*
     * Name of the shared preferences file
     */
    public static final String PREF_FILE_NAME = "PrefFile";

    private WebChromeClient.CustomViewCallback customViewCallback;
    private View customView;
    private FrameLayout fullscreenContainer;
	
	/**
	 * Set only when muteForPhoneCall actually paused a playing stream, so that
	 * unmuteAfterPhoneCall restarts only what it paused.
	 */
	private boolean streamWasPlaying;
	
    /**
     * The flow splits on connectivity. When offline, the app only shows the offline dialog, which
     * finishes the activity on OK. When online, it builds the web view, exposes the bridge, loads
     * a page, creates the player and listens for connectivity changes. The phone-state receiver
     * and the switcher flag are set up in both cases.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hide the window title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Hide the progress bar
        setProgressBarVisibility(false);
        
        // Shown only on the offline path; when online it is replaced by the web view straight
        // away.
        setContentView(R.layout.main);
        
		//simply get the layout
        inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		/*
		 * Initially setup app 
		 */
		if (!isNetworkAvailable()) {
			//just show a network error and finish the app
			appOffline(true);
		} else {
			//we have network, setup webview etc..
			createCustomWebView();
        	setContentView(currWebView);
  			
			// Exposes every public method of this activity, such as playInMediaPlayer and quitApp,
			// to page JavaScript under this name.
			currWebView.addJavascriptInterface(this, "androidActivity");
			// same interface under a second name
			currWebView.addJavascriptInterface(this, "nativeActivity");
			
			/**
			 * Load from cache only when offline
			 */
			if(!isNetworkAvailable()) {
				currWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
			}

			// readEnvUrl returns null when nothing has been stored yet. The toast appears only for
			// a stored URL that differs from the default production index page.
			String storedEnvUrl = readEnvUrl();
			if(storedEnvUrl != null && !storedEnvUrl.equals(SENCHA_URL + "index.html")) {
				showToast("Konfigurierte Umgebung: " + storedEnvUrl);
				navigateToUrl(storedEnvUrl);
			} else {
				navigateToUrl(SENCHA_URL + "index.html");
			}

            // Creates a player ahead of time, although playInMediaPlayer destroys it and builds a
            // fresh one for each start.
            createMediaPlayer();
			
			/*
			 * Track connectivity to fire a change to the ST
			 */
	        receiver = new BroadcastReceiver() {
	            @Override
	            public void onReceive(Context context, Intent intent) {
	            	// The broadcast that arrives right at registration only sets the flag below;
	            	// only later changes are forwarded to the page.
	            	if(firstNetConnectionBroadcast) {
	            		if(!isNetworkAvailable()) {
	            			// BEGIN HACK TO CATCH FAKE "NO NETWORK" BROADCASTS
	            			Handler handler = new Handler();
	            			// The page is told about the loss at once, but the offline dialog
	            			// appears only if the network is still missing 3000 ms later.
	            			// appOffline(false) shows the dialog without finishing the activity.
	            			handler.postDelayed(new Runnable() {
	            				public void run() {
	            					if(!isNetworkAvailable()) {
	            						appOffline(false);
	            					}
	            				}
	            			}, 3000);
	            			// END HACK TO CATCH FAKE "NO NETWORK" BROADCASTS
	            			currWebView.loadUrl("javascript:Ext.ComponentManager.get('audioplayer').notifyConnectionLost()");
	            		} else {
	            			// Any broadcast while the network check passes counts as regained,
	            			// even if the connection never dropped.
	            			currWebView.loadUrl("javascript:Ext.ComponentManager.get('audioplayer').notifyConnectionGained()");
	            		}
	            	}
	            	// Set after the check, so the first broadcast is the only one that gets
	            	// skipped.
	            	firstNetConnectionBroadcast = true;
	            }
	        };

	        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
	        // Registered only on the online path, which is why onDestroy checks receiver for null.
	        registerReceiver(receiver, intentFilter);
		}
		
        // Registered on both paths; onDestroy unregisters it without a null check.
        callReceiver = new SrfCallBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter("android.intent.action.PHONE_STATE");
        registerReceiver(callReceiver, intentFilter);

        /**
		 * See if the UrlSwitcher is already triggered
		 */
		urlSwitcherTriggered = readUrlSwitcherTriggered();
    }

	/**
	 * @param notificationIcon
	 * 
	 * Show A notification when playing, in order to signal the user
	 * an audio is publicly passing in the phone
	 */
	private void showAudioPlayNotification(int notificationIcon) {
		/** 
		 *  Show the NotificationManager
		 */
		if(mNM == null) {
			// Obtained lazily because playback or hiding may happen before any notification has
			// been shown.
			mNM  = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		}
		
		CharSequence text = "Audio läuft ...";
	
		// The PendingIntent to launch our activity if the user selects this notification
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, SrfRadioAppActivity.class), 0);

		//The intent which fires when the notification is dismissed,
		//this broadcasted message is caught by the SrfSwipeBroadcastReceiver
		PendingIntent pendingSwipeIntent = PendingIntent.getBroadcast(this, 0, new Intent("NOTIFICATION_DELETED"), 0);
		
		// SwipeBroadcastReceiver that starts to listen for NOTIFICATION_DELETED, registered once
		if (swipeReceiver == null) {
			// Registered at most once, however often playback restarts, so onDestroy has only one
			// registration to remove.
			swipeReceiver = new SrfSwipeBroadcastReceiver();
			IntentFilter intentFilter = new IntentFilter("NOTIFICATION_DELETED");
			registerReceiver(swipeReceiver, intentFilter);
		}
		
		/** 
		 *  Set the icon, scrolling text and timestamp
		 **/
				
		NotificationCompat.Builder myBuilder=new NotificationCompat.Builder(this);
		// Tapping the notification launches this activity through an intent that carries no data,
		// so onNewIntent loads nothing new.
		myBuilder.setContentIntent(contentIntent);
		myBuilder.setContentTitle(appTitle);
		myBuilder.setContentText(text);
		myBuilder.setSmallIcon(notificationIcon);
		myBuilder.setWhen(System.currentTimeMillis());
		// Swiping the notification away broadcasts NOTIFICATION_DELETED to the swipe receiver
		// registered above.
		myBuilder.setDeleteIntent(pendingSwipeIntent);
		final Notification   n=myBuilder.build();
			
		//Use the notification ID to show only one audio running
		mNM.notify(NOTIFICATION, n);
	}
	
    /**
     * Safe to call when nothing is shown; cancelling an id that has no notification has no effect.
     */
    private void hideAudioPlayNotification() {
    	
        if (mNM == null) {
            mNM  = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        }
    	
        mNM.cancel(NOTIFICATION);
    }

	/**
	 * Builds a player for music-stream audio with listeners. If anything throws, the player is
	 * released and the field is left null. A later setDataSource on that null field inside
	 * playInMediaPlayer then throws, and its own catch absorbs it.
	 */
	public void createMediaPlayer() {
        try {

            MediaPlayer.setLogLevel(Log.ERROR);

            mediaPlayer = new MediaPlayer();

            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Not looping, so a finite stream reaches the completion listener.
            mediaPlayer.setLooping(false);

            mediaPlayer.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(android.media.MediaPlayer arg0) {
                }
            });

            mediaPlayer.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(android.media.MediaPlayer arg0) {
                    // At natural end the notification is removed and the page's audioplayer
                    // component is told that playback has stopped, so its controls match.
                    hideAudioPlayNotification();

                    currWebView.loadUrl("javascript:Ext.ComponentManager.get('audioplayer').stopPlaying()");
                }
            });


            mediaPlayer.setOnSeekCompleteListener(new android.media.MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(android.media.MediaPlayer arg0) {
                }
            });

            mediaPlayer.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(android.media.MediaPlayer arg0, int errorcode, int subErrorCode) {
                    // Errors only clear the notification; the page is not told. Returning false
                    // reports the error as not handled.
                    hideAudioPlayNotification();
                    return false;
                }
            });

            mediaPlayer.setOnInfoListener(new android.media.MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(android.media.MediaPlayer arg0, int infoCode, int extraCode) {
                    // Returning true marks every info event as handled.
                    return true;
                }
            });
            mediaPlayer.setPrebuffering(false);

        } catch (Exception ex) {
            ex.printStackTrace();
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    /**
     * Idempotent: a second call finds null and does nothing.
     */
    public void destroyMediaPlayer() {

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Reports false when no player exists instead of throwing.
     */
    public boolean isMediaPlayerPlaying() {
        if (mediaPlayer != null) {
            return mediaPlayer.isPlaying();
        }
        return false;
    }

    /**
     * Returns 0 both when paused and when no player exists, not the last position.
     */
    public int getCurrentMediaPlayerPosition() {
        if(mediaPlayer != null && mediaPlayer.isPlaying()) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
	}

    /**
     * Called from the page, and throttled by delayBetweenAudioStarts. The format picks the
     * setDataSource overload: "hls" passes 1, "aac" passes 0 plus the format, and "mp3" passes the
     * format. Any other value sets no source before prepare. For example, ("…", "mp3", 60000, …)
     * prepares the source, starts it, shows the notification, then seeks to 60 s. A null format
     * throws on equals, which the catch handles like any other failure. The last four name
     * parameters are not read here.
     */
    public void playInMediaPlayer(String audioUrl, String programmeFormat, int jumpToTimeInMillis, String programmName, String sgName,
                                  String shTitle, String btTitle) {
        // Ignore starts that follow the last one within delayBetweenAudioStarts
        if((new Date().getTime() - lastAudioStartedTimestamp) >= delayBetweenAudioStarts) {

            // Always a fresh player, so state from a previous stream, even one still playing,
            // cannot leak into the new one.
            destroyMediaPlayer();
            createMediaPlayer();
            try {
                if (programmeFormat.equals("hls")) {
                    mediaPlayer.setDataSource(audioUrl, 1);
                } else if (programmeFormat.equals("aac")) {
                    mediaPlayer.setDataSource(audioUrl, 0, programmeFormat);
                } else if(programmeFormat.equals("mp3")) {
                    mediaPlayer.setDataSource(audioUrl, programmeFormat);
                }
                mediaPlayer.prepare();
                mediaPlayer.start();

                // Shown only after start returns; a failure in prepare or start skips it.
                showAudioPlayNotification(android.R.drawable.ic_media_play);

                // Seeking happens after start, and only for positive offsets; 0 and negative
                // values play from the beginning.
                if (jumpToTimeInMillis > 0) {
                    mediaPlayer.seekTo(jumpToTimeInMillis);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The null check covers the case where createMediaPlayer already failed and nulled
                // the field.
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                    hideAudioPlayNotification();
                }
            }
            // Updated whether or not the start succeeded, so a failed attempt also blocks retries
            // for 3 s.
            lastAudioStartedTimestamp = new Date().getTime();
        }
    }

    /**
     * reset after stop returns the player to an idle state, so it needs a new data source before
     * it can play again. If mediaPlayer is null, the NullPointerException is caught and the
     * notification stays.
     */
    public void stopPlaying() {
        try {
            mediaPlayer.stop();
            mediaPlayer.reset();
            hideAudioPlayNotification();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pausing removes the notification; resumePlaying shows it again.
     */
    public void pausePlaying() {
        try {
            mediaPlayer.pause();
            hideAudioPlayNotification();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only valid after a pause on a prepared player; after stopPlaying reset it, start throws and
     * is caught.
     */
    public void resumePlaying() {
        try {
            mediaPlayer.start();
            showAudioPlayNotification(android.R.drawable.ic_media_play);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Failures, including a null player, are only printed.
     */
    public void seekTo(int posInMillis) {
        try {
            mediaPlayer.seekTo(posInMillis);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void sendSongInfo(String NOT_USED_PARAM) {
        /* Called from the web app, intentionally empty */
    }

	@Override
	protected void onDestroy() {
	    // The page is blanked, the player stopped and released, and all registered receivers
	    // removed.
	    super.onDestroy();
	    
		// clear webview stored data
	    if (currWebView != null) {
	    	currWebView.loadUrl("about:blank");
	    }
		// If stop throws, for example on a null player, the release and the notification removal
		// are skipped, but the finally clause still nulls the field.
		try {
		    mediaPlayer.stop();
		    mediaPlayer.release();
			hideAudioPlayNotification();
		} catch(Exception e) { 
		} finally {
			mediaPlayer = null;
		}
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		// Unconditional, because onCreate registers callReceiver on every path.
		unregisterReceiver(callReceiver);
		if (swipeReceiver != null) {
			unregisterReceiver(swipeReceiver);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	}

	/**
	 * For each intent carrying a URL, a brand-new web view replaces the current one. Only Sencha
	 * URLs get the bridge; other pages load without access to the activity. setIntent keeps
	 * getIntent current for restartApplication.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// when the intent carries an URL, navigate to it in a new webview, with the bridge for the app's pages
		if (intent.getData() != null) {
			createCustomWebView();
			setContentView(currWebView);
			if (isSenchaUrl(intent.getDataString())) {
				currWebView.addJavascriptInterface(this, "androidActivity");
				currWebView.addJavascriptInterface(this, "nativeActivity");
			}
	      navigateToUrl(intent.getDataString());
	    }
	    setIntent(intent);
	    super.onNewIntent(intent);
	}
	
	/**
	 * Schedules a relaunch of the current intent 2000 ms later on the wall clock, then exits the
	 * whole process; only the alarm brings the app back. The intent's own flags are also passed as
	 * the PendingIntent flags.
	 */
	public void restartApplication() {
	    // schedule a relaunch of the current intent, then exit the process
	    PendingIntent intent = PendingIntent.getActivity(getBaseContext(), 0,
	            new Intent(getIntent()), getIntent().getFlags());
	    AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
	    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, intent);
	    System.exit(2);
	}
	
	/**
	 * Hide / show status bar
	 * @param bool
	 */
	private void setStatusBarVisibility(boolean bool) {
	    // The mask is FLAG_FULLSCREEN, so true clears the flag and shows the status bar, while
	    // false sets it and hides the bar.
	    getWindow().setFlags(
	            bool ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN,
	            WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
    /**
     * Check internet connection
     * @return boolean
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A connected interface is not enough: the portal probe must also pass, which blocks the
        // caller until it finishes.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected() && !this.isWalledGardenConnection();
    }
    
    /**
     * Detects a walled garden (captive portal) by requesting a page that must answer
     * with http 204 without redirect, see
     * https://sites.google.com/a/chromium.org/dev/chromium-os/chromiumos-design-docs/network-portal-detection
     * 
     * @return boolean true if there is no valid internet connection
     */
    private boolean isWalledGardenConnection() {

        /*
         * Simple class to check if we are offline or if we have a "valid" internet connection.
         */
        class NetCheckTask extends Thread {
	    	/**
	    	 * Written by the worker thread and read only after the polling loop sees that the
	    	 * thread has ended.
	    	 */
	    	private boolean resultVal = false;
	    	
	    	public boolean getResultValue() {
	    		return resultVal;
	    	}

	    	@Override
            public void run() {
                // Applied to both connect and read, so a silent network can hold the caller for
                // about 11 s.
                int WALLED_GARDEN_SOCKET_TIMEOUT_MS = 5500;
                HttpURLConnection urlConnection = null;
                try {
                    System.out.println("doInBackground");
                    URL url = new URL("http://mobileapps.funkwelle.example/app/" + SENCHA_APP_RELEASE + "/" + "walled_garden_check.php");
                    urlConnection = (HttpURLConnection) url.openConnection();
                    // Without following redirects, a portal redirect surfaces as a 3xx code
                    // instead of the code of the portal page.
                    urlConnection.setInstanceFollowRedirects(false);  // Important
                    urlConnection.setConnectTimeout(WALLED_GARDEN_SOCKET_TIMEOUT_MS);
                    urlConnection.setReadTimeout(WALLED_GARDEN_SOCKET_TIMEOUT_MS);
                    urlConnection.setUseCaches(false);
                    // Sends the request; error statuses of 400 and above throw IOException here
                    // and so count as walled.
                    urlConnection.getInputStream();
                    // Only HTTP 204 counts as real internet access; a 200 from a login page or a
                    // 302 redirect yields true.
                    resultVal = (urlConnection.getResponseCode() != HttpURLConnection.HTTP_NO_CONTENT);
                } catch (IOException e) {
                    e.printStackTrace();
                    resultVal = true; // In case of exception we better assume we may have connectity problems
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
        }
        
        //use a "thread" and wait for it to finish
        
        NetCheckTask async = new NetCheckTask();
        // Polls every 200 ms until the thread ends, so the calling thread, the UI thread in
        // onCreate and in the receiver, waits for the whole probe.
        async.start();
        while(async.isAlive() == true) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }

        return async.getResultValue();
    }
	
	/**
	 * Create main webview, do not forget to add listeners
	 */
	@SuppressWarnings("deprecation")
	private void createCustomWebView() {
		
		// Each call replaces currWebView; callers must set it as the content view and add the
		// bridge themselves.
		currWebView = new SrfWebView(this);

		/*
		 * Bg image or color, layout params etc 
		 */
		currWebView.setBackgroundColor(Color.TRANSPARENT);//0 transparent
		// The drawable replaces the transparent color just set as the background.
		currWebView.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.zzz_bgimage_bitmap));
		
		/*
		 * Set webview client - to handle redirects back to webview etc
		 */
		currWebView.setWebViewClient(new SrfWebViewClient(this));
		
		/*
		 * Make sure we obtain screen touches
		 */
		currWebView.setOnTouchListener(this);
		
		/*
		 * Sets the context menu for handling long click / longClick and to handle HTTP - Links and EMAIL - Links
		 */
		currWebView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
		
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
		
				/*
				 * Context menu handling (long click on link,..)
				 * Some docu https://developer.android.com/reference/android/view/ContextMenu.ContextMenuInfo.html
				 */
				WebView.HitTestResult result = ((WebView) v).getHitTestResult();
				// The hit-test result describes the element under the long press.
				int resultType = result.getType();
		
				// For links and images, only the menu header is set, to the URL or image source
				// from getExtra.
				if (resultType == WebView.HitTestResult.IMAGE_TYPE || resultType == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE
						|| resultType == WebView.HitTestResult.SRC_ANCHOR_TYPE || resultType == WebView.HitTestResult.ANCHOR_TYPE
						|| resultType == WebView.HitTestResult.IMAGE_ANCHOR_TYPE) {
						menu.setHeaderTitle(result.getExtra());
				} else {
				    if (resultType == WebView.HitTestResult.EMAIL_TYPE) {
		
						// A long press on an email address opens a mail view directly instead of
						// building a menu.
						startActivity(new Intent(Intent.ACTION_VIEW,
						        Uri.parse("mailto:"+result.getExtra())));
		
				    }
				}
			}
		});
		       
		/*
		 * WebChrome Client
		 */
		 currWebView.setWebChromeClient(new WebChromeClient() {
		  });
	}
	
	/**
	 * Start an URL
	 * @param url
	 */
	private void navigateToUrl(String url) {
		// Callers must have created currWebView first; every page load goes through here.
		currWebView.loadUrl(url);
	}
	
	/**
	 * Sets the app title.
	 */
	private void clearTitle() {
		// Always the fixed app title; the page title is never used.
		setTitle(appTitle);
	}
	
	/**
	 * Sets the app title; the page title itself is never shown
	 */
	private void updateTitle() {
		// Either branch ends with the title set to appTitle.
		String pageTitle = currWebView.getTitle();
		
		if (pageTitle != null && pageTitle.length() > 0) {
			setTitle(appTitle);
		} else {
			clearTitle();
		}
	}
	
	/***
	 * Options menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// MENU_EXIT closes only this activity, unlike quitApp, which also kills the process.
		menu.add(0, MENU_EXIT, 0, "Funkwelle beenden")
			.setIcon(android.R.drawable.ic_menu_close_clear_cancel);

		/**
		 * "URL anzeigen" entry only once the URL switcher was triggered
		 */
		if (urlSwitcherTriggered == true) {
			// Added only once the URL switcher has been triggered, so regular users never see the
			// loaded URL.
			menu.add(0, MENU_SHOW_URL, 0, "URL anzeigen")
				.setIcon(android.R.drawable.ic_menu_info_details);
		}
		return true;
	}

	/**
	 * Menu onItemSelected callback
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
	    // Unknown items are passed to the superclass, and its answer is returned.
	    boolean handled = true;
	    switch (item.getItemId()) {

	    case MENU_EXIT:
   			finish();
	    	break;
	    	
	    case MENU_SHOW_URL:
	    	// Shows the URL the web view is currently displaying.
	    	showToast(currWebView.getUrl());
	    	break;
	    	
	    default:
	      handled = super.onMenuItemSelected(featureId, item);
	      break;
	    }
	    return handled;
	  }
	
	/**
	 * Consume the back key down, it is handled in onKeyUp()
	 * @param keyCode int
	 * @param event KeyEvent
	 * @return boolean state
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Consuming the press stops the default back handling from finishing the activity
			// before onKeyUp runs.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * We must handle back key events. see line "currWebView.loadUrl("javascript:navigateOneStepBack()");"
	 * @param keyCode int
	 * @param msg KeyEvent
	 * @return boolean state
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
	    
		// Back never leaves the app directly; the page decides through navigateOneStepBack what
		// going back means.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
	        // ask sencha app to navigate to previous page
			currWebView.loadUrl("javascript:navigateOneStepBack()");
			return true;
	    }
		
	    return super.onKeyUp(keyCode, msg);
	}
	
	
	public void onResume() {
		super.onResume();
		isInFront = true;
		// The page is blanked only on resumes after the first one, and only while the activity is
		// finishing.
		if (firstResumeHappened && currWebView != null && isFinishing()) {
			currWebView.loadUrl("about:blank");
		}
		firstResumeHappened = true;
	}
	
	/**
	 * Whether the activity is in the foreground
	 */
	private boolean isInFront;
	
	/**
	 * Only tracks that the activity is no longer in front
	 */
	public void onPause() {
		super.onPause();
		// isInFront is written here and in onResume but read nowhere in this class.
		isInFront = false;
	}
	
	/**
	 * Uses pause rather than stop so that playback can resume from the same point after the call.
	 */
	public void muteForPhoneCall() {
		if(mediaPlayer != null && mediaPlayer.isPlaying()) {
			streamWasPlaying = true;
			mediaPlayer.pause();
		}
	}
	
	public void unmuteAfterPhoneCall() {
		// Restarts only a stream that muteForPhoneCall paused; the flag is cleared first so that a
		// second call does nothing.
		if (streamWasPlaying) {
			streamWasPlaying = false;
			mediaPlayer.start();
		}
	}
	
	/**
	 * Asks for confirmation. "Ja" finishes the activity and kills the process; "Nein" only closes
	 * the dialog.
	 */
	public void quitApp() {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			    switch (which){
			    case DialogInterface.BUTTON_POSITIVE:
			    	finish();
					// Killing its own process ends the player and the receivers without going
					// through onDestroy.
					android.os.Process.killProcess(android.os.Process.myPid());
	    			break;
			    case DialogInterface.BUTTON_NEGATIVE:
	    			//No button clicked, continue here
			    	break;
			    }
			}
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(SrfRadioAppActivity.this);
		builder.setMessage(appTitle + " beenden?").setPositiveButton("Ja", dialogClickListener)
		    .setNegativeButton("Nein", dialogClickListener).show();
		
	}
	
	/**
	 * Shows a dialog about the missing network and finishes the app on "ok" if doQuit is set
	 * E.g. when off-situation is "no WiFi" or "walled garden: no internet"
	 */
	public void appOffline(final boolean doQuit) {
		// The flag lets repeated connection losses stack up only one dialog; only OK clears it.
		if(appOfflineDialogShowing == false) {
			//This listener finishes the app if "ok" is pressed and doQuit is set
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				    switch (which){
				    case DialogInterface.BUTTON_POSITIVE:
				    	// Set only for the launch-time check, where the app cannot work without a
				    	// network; later drops keep the activity alive.
				    	if(doQuit == true) {
				    		finish();
				    	}
		    			appOfflineDialogShowing = false;
		    			break;
				    }
				}
			};

			/*
			 * Dialog text and the actual dialog
			 */
			AlertDialog.Builder builder = new AlertDialog.Builder(SrfRadioAppActivity.this);
			builder.setMessage("Die Funkwelle App benötigt eine Netzwerkverbindung um zu funktionieren.")
			    .setPositiveButton("Ok", dialogClickListener).show();
			
			appOfflineDialogShowing = true;
		}
	}
	
	/**
	 * Shows a popup about the connection is ok again
	 */
	public void appOnline() {

		//This listener does nothing when "ok" is pressed
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			    // OK only closes the dialog; the listener performs no action.
			    switch (which){
			    case DialogInterface.BUTTON_POSITIVE:
	    			break;
			    }
			}
		};

		/*
		 * Dialog text and the actual dialog
		 */
		AlertDialog.Builder builder = new AlertDialog.Builder(SrfRadioAppActivity.this);
		builder.setMessage("Netzwerkverbindung wieder hergestellt, sie können die Funkwelle App nun weiter benutzen.")
		    .setPositiveButton("Ok", dialogClickListener).show();
	}

	public void onPageFinished(String url) {
  }

	/**
	 * Splits a mailto URL into recipient, subject and body for a send-mail chooser. For
	 * "mailto:x@y?subject=Hi%20there&body=ok", params[0] is "mailto:x@y", the address is "x@y",
	 * and the subject decodes to "Hi there". Splitting with a limit of 2 keeps any "=" inside
	 * values. Keys other than subject and body are ignored. A URL without ":" throws when
	 * address[1] is read.
	 */
	public void onMailTo(String url) {

		String[] params = url.split("\\?");

		Intent myIntent = new Intent(android.content.Intent.ACTION_SEND);
		myIntent.setType("message/rfc822");

		String[] address = params[0].split(":");
		myIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { address[1] });

		if (params.length > 1) {
			params = params[1].split("&");
			for (String param : params) {
				String[] pair = param.split("=", 2);
				if (pair.length > 1 && pair[0].equals("subject")) {
					// URLDecoder also turns "+" into a space.
					myIntent.putExtra(Intent.EXTRA_SUBJECT, URLDecoder.decode(pair[1]));
				} else if (pair.length > 1 && pair[0].equals("body")) {
					myIntent.putExtra(Intent.EXTRA_TEXT, URLDecoder.decode(pair[1]));
				}
			}
		}

		// The chooser lets the user pick among the installed apps that accept message/rfc822.
		startActivity(Intent.createChooser(myIntent, "Mail App"));
	}

	/**
	 * UrlSwitcherDialog logic
	 */
	public void displayUrlSwitcher() {
		//set the triggered boolean if not yet done
		if (urlSwitcherTriggered == false) {
			// Persisted on first use, so the gesture limits and the hidden menu entry stay lifted
			// after a restart.
			urlSwitcherTriggered = true;
			storeUrlSwitcherTriggered(true);
		}
		

		if (urlSwitcherShowing == false) {
			urlSwitcherShowing = true;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					urlSwitcherShowing = false;
				}
			});
			builder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
			           // User cancelled the dialog
				       urlSwitcherShowing = false;
				}
			});
			
			// Only indexes 0 (test), 2 (stage) and 3 (production) map to a URL; any other index
			// leaves the empty string.
			builder.setTitle("Umgebung wählen:").setItems(R.array.environments, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String newEnvUrl = "";
					
					if(which == 0) {
						newEnvUrl = SrfRadioAppActivity.SENCHA_URL_TEST + "index.html";
					} else if(which == 2){
						newEnvUrl = SrfRadioAppActivity.SENCHA_URL_STAGE + "index.html";
					} else if(which == 3) {
						newEnvUrl = SrfRadioAppActivity.SENCHA_URL + "index.html";
					}

					// "Keine" gives no URL: nothing is stored or loaded
					if (newEnvUrl.length() > 0) {
						showToast("Konfigurierte Umgebung: " + newEnvUrl);
						// Stored before loading, so the next cold start in onCreate opens the same
						// environment.
						storeEnvUrl(newEnvUrl);
						navigateToUrl(newEnvUrl);
					}
					// Cleared on every list choice, including one that selects no URL.
					urlSwitcherShowing = false;
				}
			});
			
			
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Two or more pointers are always consumed. Before the switcher is triggered, it opens only
	 * when the touch has been held more than 10 s and the app was created less than 30 s ago. For
	 * example, two fingers down at 12 s and still down at 23 s qualifies, because 11 s > 10 s and
	 * 23 s < 30 s. After triggering, any two-finger event opens it.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent mevent) {
		//only handle two finger touches
		
		//for all other events, do nothing, return "false" (leave responsibility and therefore handling
		//of not only onTouch but all needed overwritten methods to the view itself)
		if (mevent.getPointerCount() >= 2) {
			//open the switcher if already triggered, otherwise only for a touch held
			//longer than 10 seconds within the first 30 seconds after start
			if ( (urlSwitcherTriggered == true || (mevent.getDownTime() < (mevent.getEventTime()-10000) ) ) &&
				 (urlSwitcherTriggered == true || startTime.getTime() > new Date().getTime() - 30000) ) {
				// Called on every qualifying move event; urlSwitcherShowing keeps it to a single
				// dialog.
				displayUrlSwitcher();
			}
			
			//return "true" for all 2-pointerTouches to avoid system handling
			return true;
		} else {
			//return false since no explicit handling of "normal" single-pointer touches
			return false;
		}
    }
	
	/*
	 * Facebook sharing
	 */
    private Facebook facebook;
    
    private static final String TOKEN = "access_token";
    private static final String EXPIRES = "expires_in";
    /**
     * Name of a separate preferences file that holds only the token and its expiry.
     */
    private static final String KEY = "facebook-credentials";
    private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
    private static final String[] PERMISSIONS = new String[] {"publish_stream"};
    
    /**
     * commit writes synchronously and returns whether the write succeeded.
     */
    public boolean saveCredentials(Facebook facebook) {
        SharedPreferences.Editor editor = getApplicationContext()
            .getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        editor.putString(TOKEN, facebook.getAccessToken());
        editor.putLong(EXPIRES, facebook.getAccessExpires());
        return editor.commit();
    }

    /**
     * With nothing stored, the token is null and the expiry 0, so the session is reported invalid
     * and a login follows.
     */
    public boolean restoreCredentials(Facebook facebook) {
        SharedPreferences sharedPreferences = getApplicationContext()
            .getSharedPreferences(KEY, Context.MODE_PRIVATE);
        facebook.setAccessToken(sharedPreferences.getString(TOKEN, null));
        facebook.setAccessExpires(sharedPreferences.getLong(EXPIRES, 0));
        return facebook.isSessionValid();
    }
    
    private String messageToPost;
    
    /**
     * Must run before share, which relies on facebook being set. Each call creates a new Facebook
     * object, restores stored credentials and keeps the message for posting once a session exists.
     */
    public void prepareToShareOnFacebook(String messageToPost, String urlToShare) {
    	facebook = new Facebook(SrfRadioAppActivity.APP_ID);
        restoreCredentials(facebook);
        this.messageToPost = messageToPost;
        share(null);
    }
    
	/**
	 * Finishes the whole activity, not just a sharing view.
	 */
	public void doNotShare(View button) {
    	finish();
	}
	
    public void share(View button) {
        // Without a valid session it logs in first; LoginDialogListener then posts the stored
        // message.
        if(!facebook.isSessionValid()) {
            loginAndPostToWall();        	
        } else {
            postToWall(messageToPost);
        }
    }
    
    public void loginAndPostToWall() {
        facebook.authorize(this, PERMISSIONS, new LoginDialogListener());         
    }
    
    /**
     * Success saves the new credentials and posts the pending message; errors and cancel only show
     * a toast.
     */
    class LoginDialogListener implements Facebook.DialogListener {
        // Login successful
        public void onComplete(Bundle values) {
            // Saved before posting, so the next prepareToShareOnFacebook restores a valid session.
            saveCredentials(facebook);
            if (messageToPost != null){
                postToWall(messageToPost);
            }
        }
        
        // Failed operation during authentication
        @Override
        public void onFacebookError(FacebookError error) {
            showToast("Authentifizierung mit Facebook fehlgeschlagen!");
        }
        
        // Error
        @Override
        public void onError(DialogError e) {
        	showToast("Authentifizierung mit Facebook fehlgeschlagen!");
        }
        
        // User clicked cancel
        public void onCancel() {
        	showToast("Authentifizierung mit Facebook abgebrochen!");
        }
    }
    
    /**
     * The result of the "me" request is discarded. A response that is null, empty or "false"
     * counts as an empty answer; any exception shows the failure toast.
     */
    public void postToWall(String message){

        Bundle parameters = new Bundle();
        parameters.putString("message", message);
        parameters.putString("description", "topic share");
        try{
        	facebook.request("me");
        	String response = facebook.request("me/feed", parameters, "POST");
            if (response == null || response.equals("") || response.equals("false")){
            	showToast("Leere Antwort von Facebook.");
            } else {
            	showToast("Auf Facebook veröffentlicht!");
            }
        } catch(Exception e) { 
	        	showToast("Konnte nicht auf Facebook veröffentlicht werden.");
	        	e.printStackTrace();
        }
    }
  
	    /**
	     * Show a short toast
	     * @param text
	     */
    public void showToast(String text) {
		// Uses the application context, so the toast does not depend on this activity's window.
		Context context = getApplicationContext();
		int duration = Toast.LENGTH_SHORT;
		
		Toast toast = Toast.makeText(context, text, duration);
		toast.show();
    }
    
    /**
     * Returns the main web view
     * @return SrfWebView
     */
    public SrfWebView getCurrWebView() {
    	// Returns null when onCreate took the offline path.
    	return this.currWebView;
    }

    /**
     * Whether the url is a page of the Sencha app in one of its environments;
     * only these pages get the bridge
     * @return boolean
     */
    public static boolean isSenchaUrl(String url) {
    	// Matches by prefix, so any page under one of the three environment paths gets the bridge
    	// in onNewIntent. For example, SENCHA_URL + "index.html" matches.
    	return url != null && (url.startsWith(SENCHA_URL) || url.startsWith(SENCHA_URL_STAGE) || url.startsWith(SENCHA_URL_TEST));
    }
    
	public void storeUrlSwitcherTriggered(boolean val) {
		SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Kept in the same preferences file as envUrl and read back once in onCreate.
		editor.putBoolean("urlSwitcherTriggered", val);
		editor.commit();
	}
	
	public boolean readUrlSwitcherTriggered() {
		SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		// Defaults to false when the key was never written.
		return prefs.getBoolean("urlSwitcherTriggered", false);
	}

	public void storeEnvUrl(String val) {
		SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("envUrl", val);
		// commit writes synchronously, so the value is present on the next start.
		editor.commit();
	}
	
	public String readEnvUrl() {
		SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		// Null when no environment was ever chosen, which makes onCreate load the default URL.
		return prefs.getString("envUrl", null);
	}
	
	public void artificialClick(final int x, final int y) {
    	// Dispatches a press at (x, y), a move to x+5, and a release at (x+10, y+1), all stamped
    	// with the current uptime. The small drift makes the web view receive a complete gesture
    	// rather than a bare down and up.
    	currWebView.dispatchTouchEvent(MotionEvent.obtain(
            SystemClock.uptimeMillis(),
            SystemClock.uptimeMillis(),
            MotionEvent.ACTION_DOWN,
            x,
            y,
            1));
        currWebView.dispatchTouchEvent(MotionEvent.obtain(
            SystemClock.uptimeMillis(),
            SystemClock.uptimeMillis(),
            MotionEvent.ACTION_MOVE,
            x+5,
            y,
            1));
        currWebView.dispatchTouchEvent(MotionEvent.obtain(
            SystemClock.uptimeMillis(),
            SystemClock.uptimeMillis(),
            MotionEvent.ACTION_UP,
            x+10,
            y+1,
            1));

        Log.e("HACKY", "SrfRadioAppActivity.artificialClick() artificial click issued");
	}
	
	/**
	 * Reloads whatever URL is currently shown, including an environment chosen through the
	 * switcher.
	 */
	public void reloadSenchaApp() {
		navigateToUrl(currWebView.getUrl());		
	}
}
