/*
 * Tests SpotFragment and SpotFragment14 through the subclasses Spot and Spot14, whose views are
 * just the webViewPlaceholder frame. After a fragment is attached, its webView is replaced by the
 * recorder from page(). The recorder stores each javascript: URL, decoded, in scripts instead of
 * running it, so the tests assert on the exact script text. login links carry comma-separated
 * fields in the URI path, and each test reads scripts.get(0) after clearing the list.
 */
package tw.soltatra.spot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

/** The spot screens, shown in a plain activity opened by a login link. */
@RunWith(RobolectricTestRunner.class)
public class SpotTest {

	/** The web view placeholder that the screens' layout holds. */
	private static View placeholder(Context context) {
		// Gets the id by name through MResource, which is how the screens' layout names the
		// placeholder.
		FrameLayout placeholder = new FrameLayout(context);
		placeholder.setId(MResource.getIdByName(context, "id", "webViewPlaceholder"));
		return placeholder;
	}

	/**
	 * Public static nested classes with a no-argument constructor, as Android requires of
	 * fragments it may recreate; Spot uses the support library, and Spot14 the platform fragment
	 * manager.
	 */
	public static class Spot extends SpotFragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return placeholder(getActivity());
		}
	}

	public static class Spot14 extends SpotFragment14 {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return placeholder(getActivity());
		}
	}

	/** The scripts the page runs: a javascript: URL is percent-decoded before it runs. */
	private final List<String> scripts = new ArrayList<String>();

	private WebView page(Context context) {
		return new WebView(context) {
			@Override
			public void loadUrl(String url) {
				// Every URL is assumed to begin with "javascript: ", space included. The remainder
				// is percent-decoded, so "javascript: a%28%29" is recorded as "a()".
				scripts.add(Uri.decode(url.substring("javascript: ".length())));
			}
		};
	}

	private static Intent link(String fields) {
		// The fields follow login/ and are separated by commas.
		return new Intent(Intent.ACTION_VIEW, Uri.parse("porta://login/" + fields));
	}

	private Spot spot(FragmentActivity activity) {
		Spot spot = new Spot();
		// A support-library commit is asynchronous, so executePendingTransactions attaches the
		// fragment before it is returned; the platform side uses commitNow for the same effect.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, spot).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		return spot;
	}

	private Spot14 spot14(Activity activity) {
		Spot14 spot = new Spot14();
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, spot).commitNow();
		return spot;
	}

	@Test
	public void loginLinkFieldsReachThePageAsStrings() {
		// The fields decode to Ann"s and tok=. They reach setUserFBUserid as two JSON-style
		// strings, with the quote escaped as \".
		Activity activity = Robolectric.buildActivity(Activity.class, link("Ann%22s,tok%3D")).setup().get();
		Spot14 spot14 = spot14(activity);
		spot14.webView = page(activity);
		spot14.startPortaDetection();
		assertEquals("setUserFBUserid(\"Ann\\\"s\",\"tok=\")", scripts.get(0));

		// Detection is stopped before the intent changes, and scripts is cleared, so the next
		// start reads the new link and its script is at index 0.
		spot14.stopPortaDetection();
		activity.setIntent(link("tokenpass,tok"));
		scripts.clear();
		spot14.startPortaDetection();
		// When the first field is tokenpass, only the second field is passed, to passToken2frame.
		assertEquals("portaBeaconAPI.passToken2frame(\"tok\")", scripts.get(0));

		FragmentActivity fragmentActivity = Robolectric.buildActivity(FragmentActivity.class, link("tokenpass,tok")).setup().get();
		Spot spot = spot(fragmentActivity);
		spot.webView = page(fragmentActivity);
		scripts.clear();
		spot.startPortaDetection();
		assertEquals("portaBeaconAPI.passToken2frame(\"tok\")", scripts.get(0));

		spot.stopPortaDetection();
		fragmentActivity.setIntent(link("tok"));
		scripts.clear();
		spot.startPortaDetection();
		// A link with a single field is not passed to the page at all; only startBLEMonitor is
		// run.
		assertEquals("startBLEMonitor();", scripts.get(0));
	}

	@Test
	public void offlineContentGoesToAppDataWithoutExternalStorage() {
		// With external storage unmounted, offline content has to go under the app's own data
		// directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Spot spot = spot(activity);
		// The original WebView is kept because its WebViewClient is the one under test; the
		// recorder is swapped in only to catch the script the client sends back.
		WebView webView = spot.webView;
		spot.webView = page(activity);
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "viaduct://initNativeService");
		String dir = activity.getApplicationInfo().dataDir + "/spotData";
		assertEquals("portaContentAPI.setOfflineBaseUrl('" + dir + "')", scripts.get(0));
		// The spotData directory must also be created, not just named in the script.
		assertTrue(new File(dir).isDirectory());
	}

	@Test
	public void scriptsAfterTheScreenIsRemovedDoNotCrash() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Spot spot = spot(activity);
		spot.webView = page(activity);
		activity.getSupportFragmentManager().beginTransaction().remove(spot).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		// Called after the fragment is removed; the test only requires that this does not throw.
		spot.fireWebjs("portaContentAPI.setZipDownloadStatus(1);");

		Spot14 spot14 = spot14(activity);
		spot14.webView = page(activity);
		activity.getFragmentManager().beginTransaction().remove(spot14).commitNow();
		spot14.fireWebjs("portaContentAPI.setZipDownloadStatus(1);");
		// Both scripts still reached the recorder after their fragments were removed.
		assertEquals(2, scripts.size());
	}

	@Test
	public void beaconListDigestIsTheMd5Hex() {
		// The digest is lowercase hex of the string [].
		assertEquals("d751713988987e9331980363e24189ce", BeaconDataUtil.md5("[]"));
	}
}
