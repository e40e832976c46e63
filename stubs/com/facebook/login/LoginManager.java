// Stand-in for the Facebook Android SDK's LoginManager: there is no sign-in service, so a login
// request is answered as cancelled.
package com.facebook.login;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {

	private static final LoginManager instance = new LoginManager();
	private FacebookCallback<LoginResult> callback;

	public static LoginManager getInstance() {
		return instance;
	}

	/**
	 * callbackManager is ignored here; the SDK delivers the result through it instead.
	 */
	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
		if (callback != null)
			callback.onCancel();
	}
}
