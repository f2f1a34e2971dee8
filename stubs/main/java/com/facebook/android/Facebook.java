/*
 * Stand-in for Facebook's Android SDK (sign-in and Graph service), which can't be had here.
 * authorize() plays the login dialog: it gives the session a token and an expiry and reports
 * success. request() answers from what this stand-in keeps in memory: a POST adds its
 * parameters under the path and answers with the new entry's id; a GET answers the entries
 * kept under the path. Without a valid session a request fails.
 */
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Facebook {
	private static final long SESSION_MILLIS = 60L * 60 * 1000;
	private static final Map<String, List<Bundle>> GRAPH = new HashMap<String, List<Bundle>>();

	private final String appId;
	private String accessToken;
	private long accessExpires;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Facebook(String appId) {
		this.appId = appId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		this.accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		this.accessExpires = time;
	}

	/**
	 * An expiry of 0 counts as expired here, so a token set without an expiry is never valid. The
	 * SDK treats an expiry of 0 as a session that never expires.
	 */
	public boolean isSessionValid() {
		return accessToken != null && System.currentTimeMillis() < accessExpires;
	}

	/**
	 * The activity and permissions are ignored, and the listener is called before this returns.
	 * The SDK instead opens a login dialog or the Facebook app and reports back later.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		accessToken = appId + "-" + UUID.randomUUID();
		accessExpires = System.currentTimeMillis() + SESSION_MILLIS;
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", String.valueOf(SESSION_MILLIS / 1000));
		listener.onComplete(values);
	}

	public String request(String graphPath) throws IOException {
		return request(graphPath, new Bundle(), "GET");
	}

	public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException {
		if (!isSessionValid()) {
			throw new IOException("no valid session");
		}
		synchronized (GRAPH) {
			List<Bundle> entries = GRAPH.get(graphPath);
			if (entries == null) {
				entries = new ArrayList<Bundle>();
				GRAPH.put(graphPath, entries);
			}
			if ("POST".equals(httpMethod)) {
				Bundle entry = new Bundle(parameters);
				entry.putString("id", graphPath + "/" + entries.size());
				entries.add(entry);
				return "{\"id\":\"" + entry.getString("id") + "\"}";
			}
			return entries.toString();
		}
	}
}
