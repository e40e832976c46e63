// Stand-in for the Facebook Android SDK's AccessToken: nobody signs in, so there is no token.
package com.facebook;

import java.util.HashSet;
import java.util.Set;

public class AccessToken {

	private final Set<String> permissions = new HashSet<String>();

	public static AccessToken getCurrentAccessToken() {
		return null;
	}

	public Set<String> getPermissions() {
		return permissions;
	}
}
