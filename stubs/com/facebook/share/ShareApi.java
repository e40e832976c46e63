// Stand-in for the Facebook Android SDK's ShareApi: the post goes nowhere and is reported done.
package com.facebook.share;

import com.facebook.FacebookCallback;
import com.facebook.share.model.ShareContent;

public class ShareApi {

	public static void share(ShareContent content, FacebookCallback<Sharer.Result> callback) {
		if (callback != null)
			callback.onSuccess(new Sharer.Result());
	}
}
