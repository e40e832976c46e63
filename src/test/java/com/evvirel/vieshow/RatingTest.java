/*
 * Robolectric tests of the ranking pages and the rating box on a movie's detail. Each test
 * switches to a ranking page, reads its rows, opens one and compares the box's count, average and
 * own score with the stub server's figures. It then logs in, or rates through the dialog.
 * rankingRows, openRow and awaitDetail are shared with LoginTest and MenuTest, and they wait on
 * the views themselves, so callers need not settle first.
 */
package com.evvirel.vieshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;

import com.evvirel.vieshow.frag.RankingListFragment;
import com.evvirel.vieshow.frag.SettingFragment;
import com.evvirel.vieshow.frag.ShowingFragment;
import com.evvirel.vieshow.frag.dialogs.RatingDialogFragment;

public class RatingTest extends AppTestCase {

	/** Switches to a page as the menu does and waits for its fragment. */
	private void openPage(final MainActivity main, int page, final Class<?> type) {
		// Set the page, cycle the activity, then wait for a fragment of the given type.
		app.switchPage(page);
		controller.pause().resume().postResume();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return type.isInstance(shownFragment(main));
			}
		});
	}

	/** Waits for the ranking rows and returns them as "name score". */
	static List<String> rankingRows(final MainActivity main, final int count) {
		final ListView list = (ListView) main.findViewById(R.id.rating_list);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The list is null until the page inflates, and the child count must match
				// exactly, so a partly filled list keeps the wait going. Once it matches, every
				// row is a visible child that getChildAt can read.
				return list != null && list.getChildCount() == count;
			}
		});
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			View row = list.getChildAt(i);
			rows.add(text(row, R.id.rating_text_zh) + " " + text(row, R.id.rating_rating));
		}
		return rows;
	}

	/** Taps a ranking row and waits until the movie's detail shows its rating box. */
	static View openRow(MainActivity main, int index) {
		((ListView) main.findViewById(R.id.rating_list)).getChildAt(index).performClick();
		return awaitDetail(main);
	}

	/** Waits until a movie's detail shows its rating box, and returns its view. */
	static View awaitDetail(final MainActivity main) {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				Fragment f = shownFragment(main);
				// The detail counts as ready only once its rating count has been filled in.
				return f instanceof ShowingFragment && f.getView() != null
						&& !text(f.getView(), R.id.rating_count).equals("");
			}
		});
		return shownFragment(main).getView();
	}

	/** Count, average and own score of a detail page's rating box. */
	private static String box(View detail) {
		// The three values joined by spaces, e.g. "3 4.3 ?" for three ratings averaging 4.3 and no
		// own score.
		return text(detail, R.id.rating_count) + " " + text(detail, R.id.rating_overall) + " "
				+ text(detail, R.id.rating_user);
	}

	@Test
	public void showingRankingInServerOrderOpensMovie() {
		MainActivity main = startMain();
		openPage(main, 6, RankingListFragment.class);
		// The rows keep the server's order, which here runs from the highest score down.
		assertEquals(Arrays.asList("午夜偵探 4.7", "晨光列車 4.3", "深海迴聲 3.5", "荒原之心 2"),
				rankingRows(main, 4));
		assertEquals("3 4.3 ?", box(openRow(main, 1)));
	}

	@Test
	public void ratingAnUpcomingMovieShowsTheServersNewFigures() {
		final MainActivity main = startMain();
		openPage(main, 7, RankingListFragment.class);
		assertEquals(Arrays.asList("星際信差 4.5", "紙鶴之夏 0"), rankingRows(main, 2));
		final View detail = openRow(main, 0);
		// Two ratings averaging 4.5, and no own score yet.
		assertEquals("2 4.5 ?", box(detail));

		click(detail, R.id.rating_user_container);
		settle();
		View d = dialog(main).getView();
		((RatingBar) d.findViewById(R.id.rating_ratingbar_upcoming)).setRating(2);
		click(d, R.id.confirm);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Adding a 2 to two ratings averaging 4.5 gives (9 + 2) / 3 ≈ 3.67, shown as 3.7,
				// with three ratings and an own score of 2.
				return box(detail).equals("3 3.7 2");
			}
		});

		// The ranking is fetched anew, and the movie opened again keeps the user's own score.
		main.onBackPressed();
		// The list shows the new average, so the ranking was fetched again rather than reused.
		assertEquals(Arrays.asList("星際信差 3.7", "紙鶴之夏 0"), rankingRows(main, 2));
		assertEquals("3 3.7 2", box(openRow(main, 0)));
	}

	@Test
	public void showingMovieAsksForLoginAndRefusesAMemberWhoseBookingIsToCome() {
		MainActivity main = startMain();
		openPage(main, 6, RankingListFragment.class);
		rankingRows(main, 4);
		// alice has booked 深海迴聲 for tomorrow
		View detail = openRow(main, 2);
		// Before login, the rating box opens the login form. After login, rating is refused
		// because the booking is still to come, yet the login itself stands.
		View form = LoginTest.openLogin(main, detail.findViewById(R.id.rating_user_container));
		LoginTest.submit(form, "alice", "alice123", "0912345678");
		waitUntil(LoginTest.dialogShows(main, "您需要於APP購票並看完電影後才能評分，以提升滿意榜的參考價值。"));
		assertTrue(app.isLoggedIn());
	}

	@Test
	public void showingMovieOffersRatingOnceABookingRecordExists() {
		final MainActivity main = startMain();
		// the movie seen before login keeps no records for whoever logs in next
		openPage(main, 6, RankingListFragment.class);
		rankingRows(main, 4);
		// A detail opened before login gives the test records that must not carry over to the
		// member who logs in.
		openRow(main, 1);
		settle();
		// alice, logged in, has watched 晨光列車 but not 深海迴聲.
		openPage(main, 19, SettingFragment.class);
		LoginTest.submit(LoginTest.openLogin(main, main.findViewById(R.id.setting_profile)),
				"alice", "alice123", "0912345678");
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) main.findViewById(R.id.setting_profile_on)).getDrawable() != null;
			}
		});
		openPage(main, 6, RankingListFragment.class);
		rankingRows(main, 4);
		View detail = openRow(main, 1);
		settle(); // the booking records come after the rating
		click(detail, R.id.rating_user_container);
		settle();
		// A watched booking yields the rating dialog with the showing rating bar visible.
		assertTrue(dialog(main) instanceof RatingDialogFragment);
		assertEquals(View.VISIBLE, dialog(main).getView().findViewById(R.id.rating_ratingbar_showing).getVisibility());

		((DialogFragment) dialog(main)).dismiss();
		main.onBackPressed();
		rankingRows(main, 4);
		detail = openRow(main, 2);
		settle();
		click(detail, R.id.rating_user_container);
		waitUntil(LoginTest.dialogShows(main, "您需要於APP購票並看完電影後才能評分，以提升滿意榜的參考價值。"));
	}
}
