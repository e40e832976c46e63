/*
 * Resolves a resource id from its type and name in the app's own package.
 */
package tw.soltatra.spot;

import android.content.Context;

/**
 * Looks up the app's resource ids by type and name.
 */
public class MResource {

	public static int getIdByName(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
