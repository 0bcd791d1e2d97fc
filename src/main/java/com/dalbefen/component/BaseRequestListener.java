package com.dalbefen.component;

import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

/**
 * Base of the activity's Graph listeners: a listener that writes no error handler has the error
 * logged.
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {

	public void onFacebookError(FacebookError e) {
		Log.e("Facebook", e.getErrorType() + ":" + e.getMessage());
	}
}
