/*
 * Drives the settings, help, ad, app-version and theme flows against the test server. Each test
 * starts from a fresh process (@Before), and @After puts back the three server settings these
 * tests change. The helpers share one pattern: settle so that posted dialogs and handlers run,
 * then read or click. shownDialogText reads the dialog text, answer presses a dialog button with a
 * settle on each side, and registeredTitles reads the geofences that are registered. Pages 19 and
 * 20 are opened by number through openPage, and the assertions show they are the settings and help
 * pages.
 */
package com.evvirel.vieshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.evvirel.vieshow.frag.PosterFragment;
import com.evvirel.vieshow.frag.SettingFragment;
import com.evvirel.vieshow.frag.booking.BookingSetupFragment;
import com.evvirel.vieshow.frag.info.AdFragment;
import com.evvirel.vieshow.frag.info.HelpFragment;
import com.evvirel.vieshow.frag.profile.ProfileFragment;
import com.evvirel.vieshow.geofence.GeofenceLocation;

public class SettingsTest extends AppTestCase {

	@Before
	public void newProcess() throws Exception {
		DeviceTest.freshProcess();
	}

	/** Puts back the server settings that the tests change. */
	@After
	public void resetServer() throws JSONException {
		// server is static and shared by all tests, so any value a test leaves here would leak
		// into later tests.
		server.settings.put("ads", "");
		server.settings.put("theme_version", "20121111001");
		setAppVersion(1, 0);
	}

	/**
	 * Writes app_version as a one-element array for android; (2, 0) gives
	 * [{"platform":"android","version":2,"level":0}]. The tests show that levels 0, 1 and 2 bring
	 * up the minor, ticket and major update dialogs; (1, 0) is the value restored after each test.
	 */
	private static void setAppVersion(int version, int level) throws JSONException {
		server.settings.put("app_version", new JSONArray("[{\"platform\":\"android\",\"version\":" + version
				+ ",\"level\":" + level + "}]"));
	}

	private static String shownDialogText(MainActivity main) {
		// The dialog is posted, so the text is read only after a settle.
		settle();
		return dialogText(main);
	}

	private static void answer(MainActivity main, int button) {
		// The first settle makes sure the dialog exists before the click; the second lets the
		// button's handler take effect before the caller asserts.
		settle();
		click(dialog(main).getView(), button);
		settle();
	}

	/** The titles of the geofences that the Play-services stand-in holds. */
	private static List<String> registeredTitles() throws Exception {
		List<String> titles = new ArrayList<String>();
		for (GeofenceLocation gl : DeviceTest.registered())
			titles.add(gl.title);
		// Sorted so the result can be compared with a fixed list, whatever order the registration
		// happened in.
		Collections.sort(titles);
		return titles;
	}

	/** The row shows its "on" image and no "off" image, or the other way round. */
	private static void assertRow(View page, int on, int off, boolean state) {
		// Both images are checked, so a row that shows both drawables, or neither, fails.
		assertEquals(state, ((ImageView) page.findViewById(on)).getDrawable() != null);
		assertEquals(!state, ((ImageView) page.findViewById(off)).getDrawable() != null);
	}

	@Test
	public void rowsTurnSettingsOffAndOn() throws Exception {
		MainActivity main = startMain();
		// Waits until startup has registered both geofences, so the later empty and non-empty
		// checks reflect the toggles and not a registration still in progress.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return registeredTitles().size() == 2;
			}
		});
		View page = openPage(main, 19).getView();
		assertTrue(shownFragment(main) instanceof SettingFragment);
		assertRow(page, R.id.setting_location_on, R.id.setting_location_off, true);

		// Turning location off needs a confirmation, and a yes removes every geofence; turning it
		// back on takes no dialog and registers the same two again.
		click(page, R.id.setting_location);
		assertEquals("是否確定關閉定位功能?", shownDialogText(main));
		answer(main, R.id.yes);
		assertFalse(app.isAllowLocation());
		assertRow(page, R.id.setting_location_on, R.id.setting_location_off, false);
		assertTrue(registeredTitles().isEmpty());
		click(page, R.id.setting_location);
		settle();
		assertTrue(app.isAllowLocation());
		assertRow(page, R.id.setting_location_on, R.id.setting_location_off, true);
		assertEquals(Arrays.asList("星光影城 東區就在附近", "河岸店週年慶"), registeredTitles());

		click(page, R.id.setting_notif);
		assertEquals("是否確定關閉推播功能?", shownDialogText(main));
		// Answering no leaves notifications on. The row is checked again only after a yes.
		answer(main, R.id.no);
		assertTrue(app.isAllowNotification());
		click(page, R.id.setting_notif);
		answer(main, R.id.yes);
		assertFalse(app.isAllowNotification());
		assertRow(page, R.id.setting_notif_on, R.id.setting_notif_off, false);
		// As with location, switching notifications back on needs no confirmation.
		click(page, R.id.setting_notif);
		assertTrue(app.isAllowNotification());
		assertRow(page, R.id.setting_notif_on, R.id.setting_notif_off, true);

		// A logged-out user sees the row off, and clicking it opens ProfileFragment under the tag
		// "login" instead of asking to log out.
		assertRow(page, R.id.setting_profile_on, R.id.setting_profile_off, false);
		click(page, R.id.setting_profile);
		settle();
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("login") instanceof ProfileFragment);
	}

	@Test
	public void loginRowLogsOutAfterConfirming() {
		// Set before startMain so the profile row starts in its on state.
		app.setLoggedIn(true);
		MainActivity main = startMain();
		View page = openPage(main, 19).getView();
		assertRow(page, R.id.setting_profile_on, R.id.setting_profile_off, true);
		click(page, R.id.setting_profile);
		assertEquals("是否確定登出？", shownDialogText(main));
		answer(main, R.id.yes);
		assertFalse(app.isLoggedIn());
		assertRow(page, R.id.setting_profile_on, R.id.setting_profile_off, false);
		// after the confirm dialog, the first Back still only warns
		pressBack(main);
		assertFalse(main.isFinishing());
	}

	@Test
	public void infoButtonOpensHelpPage() {
		MainActivity main = startMain();
		openPage(main, 19);
		((ViewGroup) main.findViewById(R.id.actionbar_actions)).getChildAt(0).performClick();
		settle();
		Fragment help = shownFragment(main);
		assertTrue(help instanceof HelpFragment);
		WebView web = (WebView) help.getView().findViewById(R.id.help_webview);
		assertEquals(main.getString(R.string.url_info_setting), shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void helpPageHandsPhoneAndMailLinksOn() {
		MainActivity main = startMain();
		WebView web = (WebView) openPage(main, 20).getView().findViewById(R.id.help_webview);
		assertEquals(main.getString(R.string.url_info_k2), shadowOf(web).getLastLoadedUrl());
		// A true return means the app takes the link over: tel: starts ACTION_DIAL with the same
		// number.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:0212345678"));
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0212345678", dial.getDataString());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:service@cinema.example"));
		// The started intent holds the mail intent in EXTRA_INTENT, as a chooser does, and the
		// address sits first in EXTRA_EMAIL.
		Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("service@cinema.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// An ordinary page URL returns false, so the WebView loads it itself.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, main.getString(R.string.url_info_k4)));
	}

	@Test
	public void adNamedByServerShowsOverStartPageUntilClosed() throws Exception {
		server.settings.put("ads", "ad_spring");
		final MainActivity main = startMain();
		settle();
		final Fragment ad = shownFragment(main);
		assertTrue(ad instanceof AdFragment);
		// The ad image loads asynchronously; the loading view becoming GONE marks the point after
		// which the drawable is checked.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ad.getView().findViewById(R.id.ad_loading).getVisibility() == View.GONE;
			}
		});
		assertNotNull(((ImageView) ad.getView().findViewById(R.id.adView)).getDrawable());
		click(ad.getView(), R.id.close);
		settle();
		assertTrue(shownFragment(main) instanceof PosterFragment);
		// Closing the ad clears the app's ad flag, so the ad does not come back over the poster
		// page.
		assertFalse(app.hasAd());
	}

	@Test
	public void newerMinorVersionOffersUpdateOnce() throws Exception {
		setAppVersion(2, 0);
		MainActivity main = startMain();
		assertEquals(main.getString(R.string.update_minor_zh), shownDialogText(main));
		answer(main, R.id.no);
		// No activity was started, so no store page opened. The cleared shouldShowUpdate means the
		// offer is made only once.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(app.shouldShowUpdate());
		// booking stays allowed
		click(shownFragment(main).getView(), R.id.poster_booking);
		settle();
		assertTrue(shownFragment(main) instanceof BookingSetupFragment);
	}

	@Test
	public void majorVersionClosesAppAfterItsDialog() throws Exception {
		setAppVersion(2, 2);
		MainActivity main = startMain();
		assertEquals(main.getString(R.string.update_major_zh), shownDialogText(main));
		// The major dialog's only button both finishes the activity and opens an ACTION_VIEW
		// intent.
		answer(main, R.id.dialog_ok);
		assertTrue(main.isFinishing());
		assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void ticketUpdateRefusesBooking() throws Exception {
		setAppVersion(2, 1);
		MainActivity main = startMain();
		assertEquals(main.getString(R.string.update_ticket_zh), shownDialogText(main));
		answer(main, R.id.no);
		// With a ticket update pending, the booking button shows the same dialog again and the
		// poster page stays.
		click(shownFragment(main).getView(), R.id.poster_booking);
		assertEquals(main.getString(R.string.update_ticket_zh), shownDialogText(main));
		assertTrue(shownFragment(main) instanceof PosterFragment);
	}

	/** A new start of the app: a fresh Application over the same files and preferences. */
	private void restartApp() {
		// The old activity is torn down before the new Application exists.
		// RuntimeEnvironment.application is replaced so later lookups reach the new instance.
		// onCreate is called by hand, and the app field is updated so the test's own assertions
		// read the new instance.
		controller.pause().stop().destroy();
		ApplicationSettings fresh = freshApplication();
		RuntimeEnvironment.application = fresh;
		fresh.onCreate();
		app = fresh;
	}

	@Test
	public void newThemeDownloadsAndServesItsImagesAfterRestart() throws Exception {
		server.settings.put("theme_version", "t2");
		JSONArray images = server.settings.getJSONArray("theme_images");
		// The array is copied through toString, so appending a_1_02 changes only the copy; the
		// untouched original in images is what the finally block puts back.
		server.settings.put("theme_images", new JSONArray(images.toString()).put("a_1_02"));
		try {
			MainActivity main = startMain();
			waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					// MainActivity.instance is read on each poll, not the captured main.
					return "新主題會在下次重啟app時顯示".equals(dialogText(MainActivity.instance));
				}
			});
			assertEquals("t2", app.getCurrentThemeName());
			// the running app keeps its images until it starts again
			assertEquals(160, app.getBitmap(R.drawable.a_1_02).getWidth());

			// A new activity is built only after restartApp, so it is created under the new
			// Application and picks up the downloaded theme.
			restartApp();
			controller = Robolectric.buildActivity(MainActivity.class).setup();
			main = controller.get();
			Bitmap logo = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.loading_logo)).getDrawable()).getBitmap();
			Bitmap frame = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.loading_1)).getDrawable()).getBitmap();
			// The loading images are captured before this wait; the wait only lets background
			// loading finish before the test ends.
			waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return !MainActivity.instance.isLoading();
				}
			});
			// the theme's a_1_02.png, and the resource for an image that the theme lacks
			assertEquals(64, logo.getWidth());
			assertEquals(32, frame.getWidth());
		} finally {
			// Restored in finally so that a failed assertion does not leave the extra image in the
			// shared server settings; theme_version is reset by @After.
			server.settings.put("theme_images", images);
		}
	}
}
