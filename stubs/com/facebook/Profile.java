// Stand-in for the Facebook Android SDK's Profile: nobody signs in, so there is no profile.
package com.facebook;

public class Profile {

	public static Profile getCurrentProfile() {
		return null;
	}
}
