// Stand-in for the Facebook Android SDK's CallbackManager: no Facebook activity runs, so no result
// comes back through onActivityResult.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
