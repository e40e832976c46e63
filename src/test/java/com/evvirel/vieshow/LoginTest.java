/*
 * Robolectric tests of member login. Each test opens the settings page and taps a trigger that
 * brings up the fragment tagged "login". It fills and submits that form, then checks the app's
 * login flag, the settings row's on and off icons, refusal dialogs, and the pages opened by
 * intent. The static helpers openLogin, submit and dialogShows are shared with RatingTest. Every
 * page switch is followed by a controller pause and resume cycle before the test waits for the new
 * fragment.
 */
package com.evvirel.vieshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.URLEncoder;
import java.util.concurrent.Callable;

import org.junit.Test;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.evvirel.vieshow.frag.SettingFragment;
import com.evvirel.vieshow.frag.dialogs.RatingDialogFragment;
import com.evvirel.vieshow.frag.profile.ProfileFragmentMember;

public class LoginTest extends AppTestCase {

	/** Opens the settings page (page 19) as the menu does. */
	private MainActivity openSettings() {
		final MainActivity main = startMain();
		app.switchPage(19);
		// The resume cycle has the activity show the chosen page. The wait below then polls for
		// SettingFragment rather than assuming it is already shown.
		controller.pause().resume().postResume();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shownFragment(main) instanceof SettingFragment;
			}
		});
		return main;
	}

	/** Taps the login row (or another caller's login trigger) and returns the login form. */
	static View openLogin(final MainActivity main, View trigger) {
		trigger.performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The form counts as open only once the login fragment exists and has inflated its
				// view, so callers can look up its fields without a null view.
				Fragment f = main.getSupportFragmentManager().findFragmentByTag("login");
				return f != null && f.getView() != null;
			}
		});
		// Returns the form's root view, which submit searches by id.
		return main.getSupportFragmentManager().findFragmentByTag("login").getView();
	}

	/** Fills the login form and taps its login button. */
	static void submit(View form, String name, String pass, String phone) {
		((EditText) form.findViewById(R.id.profile_name)).setText(name);
		((EditText) form.findViewById(R.id.profile_password)).setText(pass);
		((EditText) form.findViewById(R.id.profile_phone)).setText(phone);
		// All three fields are filled before the tap, so the button's handler reads the new
		// values.
		click(form, R.id.login_logout);
	}

	/**
	 * Builds a reusable waitUntil condition that turns true once the dialog text equals the
	 * message exactly; while there is no dialog text, equals gives false and the wait goes on.
	 */
	static Callable<Boolean> dialogShows(final MainActivity main, final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(dialogText(main));
			}
		};
	}

	@Test
	public void memberLogsInFromSettingsAndStaysLoggedIn() {
		final MainActivity main = openSettings();
		final View page = shownFragment(main).getView();
		assertFalse(app.isLoggedIn());
		// The settings row is the trigger. The wait below ends only when the login has gone
		// through and the row's on icon has a drawable.
		submit(openLogin(main, page.findViewById(R.id.setting_profile)), "alice", "alice123", "0912345678");
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) page.findViewById(R.id.setting_profile_on)).getDrawable() != null;
			}
		});
		// The on and off icons are exclusive: once logged in, the off image is empty.
		assertNull(((ImageView) page.findViewById(R.id.setting_profile_off)).getDrawable());
		assertTrue(app.isLoggedIn());
		// A successful login removes the login fragment rather than hiding it.
		assertNull(main.getSupportFragmentManager().findFragmentByTag("login"));

		// After a restart the settings page still shows the login on.
		controller.pause().stop().destroy();
		// openSettings starts a fresh MainActivity, so the icon below is read from a new view tree
		// and proves the login outlived the destroyed activity.
		MainActivity again = openSettings();
		assertNotNull(((ImageView) shownFragment(again).getView().findViewById(R.id.setting_profile_on)).getDrawable());
	}

	@Test
	public void refusedLoginsShowTheirMessages() {
		final MainActivity main = openSettings();
		View row = shownFragment(main).getView().findViewById(R.id.setting_profile);
		// Each case holds a name, a password and the expected dialog text, each a different
		// refusal.
		String[][] cases = {
				{ "bob", "wrong", "登入失敗，請確認帳號及密碼" },
				{ "carol", "carol789", "抱歉！您尚未啟用網路帳號。" },
				{ "dave", "dave000", "抱歉！您的帳號目前處於停用狀態。" } };
		for (String[] c : cases) {
			// The same row reopens the form each time, so a refusal must leave it usable. The
			// phone is well formed, so only the server's answer decides.
			submit(openLogin(main, row), c[0], c[1], "0922333444");
			waitUntil(dialogShows(main, c[2]));
			assertFalse(app.isLoggedIn());
		}
	}

	@Test
	public void malformedPhoneIsRefusedWithoutSending() {
		MainActivity main = openSettings();
		View form = openLogin(main, shownFragment(main).getView().findViewById(R.id.setting_profile));
		// Each phone is malformed in a different way: nine digits without the leading zero, a
		// letter among the digits, and too few digits.
		for (String phone : new String[] { "912345678", "09123x5678", "091234" }) {
			submit(form, "alice", "alice123", phone);
			// The form is reused without reopening, since a refused phone leaves it open.
			settle();
			assertEquals("請填手機或市話，市話請加區域碼。", dialogText(main));
			// Nothing was stored or sent, and the form stays open.
			assertNull(app.getUserName());
			assertFalse(app.isLoggedIn());
			assertTrue(main.getSupportFragmentManager().findFragmentByTag("login").isVisible());
		}
	}

	@Test
	public void forgotPasswordAndSignUpButtonsOpenTheirPages() {
		MainActivity main = openSettings();
		View form = openLogin(main, shownFragment(main).getView().findViewById(R.id.setting_profile));
		// Each pair is a form button and the string resource with the address it must open.
		int[][] cases = { { R.id.login_forget, R.string.url_forget_pass },
				{ R.id.signup_ishow, R.string.url_ishow_member },
				{ R.id.signup_vieshow, R.string.url_standard_member } };
		for (int[] c : cases) {
			click(form, c[0]);
			settle();
			// Each button first asks for confirmation in the fragment tagged dialog. Tapping yes
			// fires the ACTION_VIEW intent read below.
			click(main.getSupportFragmentManager().findFragmentByTag("dialog").getView(), R.id.yes);
			Intent opened = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, opened.getAction());
			assertEquals(main.getString(c[1]), opened.getDataString());
		}
		// back from the browser, the form's close button still closes it
		controller.pause().stop().saveInstanceState(new Bundle()).restart().start().resume().postResume();
		click(form, R.id.exit);
		settle();
		assertNull(main.getSupportFragmentManager().findFragmentByTag("login"));
	}

	/** The member login page, which no screen opens today, logs in through its web form's return address. */
	@Test
	public void memberLoginPageLogsInAfterARotation() {
		// The fragment goes straight into lay_frag. After recreate it is looked up by tag again,
		// because the activity and its fragment are new instances.
		startMain().getSupportFragmentManager().beginTransaction()
				.replace(R.id.lay_frag, new ProfileFragmentMember(MainActivity.instance), "member").addToBackStack(null).commit();
		settle();
		controller.recreate();
		settle();
		final MainActivity main = controller.get();
		ProfileFragmentMember page = (ProfileFragmentMember) main.getSupportFragmentManager().findFragmentByTag("member");
		// A one-element array lets the lambda record the callback, because captured locals must be
		// effectively final.
		final boolean[] reported = new boolean[1];
		page.setOnLoggedInListener(logged -> reported[0] = logged);
		WebView web = (WebView) page.getView().findViewById(R.id.help_webview);
		// The return address, with the credentials as query parameters, is handed to the client's
		// shouldOverrideUrlLoading as the form's redirect would be. True means the client handles
		// the URL itself.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				app.getUrlLoginReturn() + "?Email=alice&Password=alice123&CardNumber=1"));
		waitUntil(() -> reported[0]);
		assertTrue(app.isLoggedIn());
		// The page must have cleared its loading state once the login is done.
		assertFalse(main.isLoading());
	}

	@Test
	public void memberWhoSawTheMovieRatesItRightAfterLoggingInFromTheRatingBox() throws Exception {
		final MainActivity main = startMain();
		// poster_info opens the detail of the first poster, which the name check below expects to
		// be the movie rated here.
		click(main.findViewById(R.id.lay_frag), R.id.poster_info);
		View detail = RatingTest.awaitDetail(main);
		settle(); // the records asked for before login
		assertEquals("晨光列車", text(detail, R.id.showing_name_zh));
		// Before login, the rating box's user area opens the login form. For a member who has seen
		// the movie, a successful login leads straight to the rating dialog.
		submit(openLogin(main, detail.findViewById(R.id.rating_user_container)), "alice", "alice123", "0912345678");
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return dialog(main) instanceof RatingDialogFragment && dialog(main).getView() != null;
			}
		});
		View d = dialog(main).getView();
		((RatingBar) d.findViewById(R.id.rating_ratingbar_showing)).setRating(4);
		// The check polls the stub server's rating endpoint for this member and movie until it
		// reports 4 as the member's own score. The non-ASCII name is URL-encoded as UTF-8.
		click(d, R.id.confirm);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return post("rating", "member_id=alice&name=" + URLEncoder.encode("晨光列車", "UTF-8")).contains("\"my\":4");
			}
		});
	}
}
