/*
 * Stand-in for the Facebook sign-in service, which cannot be had here: the login screen is an
 * activity started for result that nothing answers but a test; its result comes back through
 * authorizeCallback.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {

	public static final String LOGIN = "com.facebook.android.LOGIN";

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private final String appId;
	private String accessToken;
	private long accessExpires;
	private int authorizeCode;
	private DialogListener authorizeListener;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		authorizeCode = activityCode;
		authorizeListener = listener;
		Intent intent = new Intent(LOGIN);
		intent.putExtra("client_id", appId);
		intent.putExtra("scope", String.join(",", permissions));
		activity.startActivityForResult(intent, activityCode);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (requestCode != authorizeCode || authorizeListener == null) return;
		String token = data == null ? null : data.getStringExtra("access_token");
		if (resultCode != Activity.RESULT_OK || token == null) {
			authorizeListener.onCancel();
			return;
		}
		setAccessToken(token);
		String expiresIn = data.getStringExtra("expires_in");
		long seconds = expiresIn == null ? 0 : Long.parseLong(expiresIn);
		setAccessExpires(seconds == 0 ? 0 : System.currentTimeMillis() + seconds * 1000);
		authorizeListener.onComplete(data.getExtras());
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/** The stand-in has no token service, so there is nothing to extend. */
	public boolean extendAccessTokenIfNeeded(Context context, Object serviceListener) {
		return false;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}
}
