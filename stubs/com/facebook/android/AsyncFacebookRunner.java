/*
 * Stand-in for the Facebook Graph service, which cannot be had here. A request answers on a
 * background thread: without a valid session with a FacebookError, otherwise the posted picture
 * is kept in the temp folder as graph-<path>.png (graph-me_photos.png for "me/photos") and the
 * answer carries the new object's id.
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AsyncFacebookRunner {

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onFacebookError(FacebookError e);
	}

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	public static File stored(String graphPath) {
		return new File(System.getProperty("java.io.tmpdir"), "graph-" + graphPath.replace('/', '_') + ".png");
	}

	public void request(final String graphPath, final Bundle parameters, final String httpMethod,
			final RequestListener listener, final Object state) {
		new Thread(new Runnable() {
			public void run() {
				if (!facebook.isSessionValid()) {
					listener.onFacebookError(new FacebookError("An active access token is required", "OAuthException"));
					return;
				}
				try (FileOutputStream out = new FileOutputStream(stored(graphPath))) {
					out.write(parameters.getByteArray("picture"));
				} catch (IOException e) {
					listener.onFacebookError(new FacebookError(e.getMessage(), "IOException"));
					return;
				}
				listener.onComplete("{\"id\":\"" + System.currentTimeMillis() + "\"}", state);
			}
		}).start();
	}

	public void logout(Context context, final RequestListener listener) {
		new Thread(new Runnable() {
			public void run() {
				facebook.setAccessToken(null);
				facebook.setAccessExpires(0);
				listener.onComplete("true", null);
			}
		}).start();
	}
}
