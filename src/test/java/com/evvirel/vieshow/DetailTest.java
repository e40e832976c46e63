/*
 * Drives the main activity under Robolectric from a poster page into the movie and theater detail
 * fragments, and checks the text they show from the test server's data, the intents they start and
 * the fragments they lead to. Each UI test starts with startMain and reaches a detail through
 * openDetail. After each click it calls settle before reading shownFragment, and it fetches the
 * fragment's view again whenever another fragment has been shown in between. Pictures arrive from
 * background loaders, so fetchedWidth and the pager check poll with waitUntil before asserting.
 * One test skips the UI and checks MovieDataManager's lookups by film id and film code after a
 * removal.
 */
package com.evvirel.vieshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.evvirel.vieshow.data.MovieData;
import com.evvirel.vieshow.data.MovieDataManager;
import com.evvirel.vieshow.data.MovieDetailData;
import com.evvirel.vieshow.frag.EventsFragment2;
import com.evvirel.vieshow.frag.FavoriteFragment;
import com.evvirel.vieshow.frag.FullScreenImageFragment;
import com.evvirel.vieshow.frag.ImageListFragment;
import com.evvirel.vieshow.frag.ShowingFragment;
import com.evvirel.vieshow.frag.TheatersFragment;
import com.evvirel.vieshow.frag.booking.BookingSetupFragment;
import com.evvirel.vieshow.frag.info.TheatersInfoTicketFragment;

/** Movie and theater details from the poster pages, their gallery, and sharing. */
public class DetailTest extends AppTestCase {

	/** Opens the detail of the poster shown on the current poster page, through its info button. */
	private View openDetail(MainActivity main, Class<?> kind) {
		// The click goes to whatever poster page lay_frag holds now, so callers that want a
		// theater first switch pages with openPage.
		click(main.findViewById(R.id.lay_frag), R.id.poster_info);
		settle();
		// The fragment's string form is the failure message, so a wrong page names the fragment
		// that did open.
		assertTrue(String.valueOf(shownFragment(main)), kind.isInstance(shownFragment(main)));
		return shownFragment(main).getView();
	}

	/** Waits until the view shows a picture fetched from the stand-in, and returns its width. */
	private static int fetchedWidth(final View v) {
		// Polls because the picture is set later by a loader; the cast below expects the loader to
		// have set a BitmapDrawable and fails with ClassCastException on any other drawable.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) v).getDrawable() != null;
			}
		});
		return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap().getWidth();
	}

	/**
	 * Share buttons wrap their real intent in a chooser; this checks the wrapper's action and
	 * returns the inner intent from EXTRA_INTENT so the type and extras can be asserted on it.
	 */
	private static Intent chosen(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void movieDetailShowsServerFactsAndGallery() {
		final MainActivity main = startMain();
		View v = openDetail(main, ShowingFragment.class);
		assertEquals("晨光列車", text(v, R.id.showing_name_zh));
		assertEquals("Morning Train", text(v, R.id.showing_name_en));
		assertEquals("112分", text(v, R.id.showing_time));
		assertEquals("劇情", text(v, R.id.showing_type));
		assertEquals("林清遠", text(v, R.id.showing_director));
		assertEquals("陳雨涵、王家豪", text(v, R.id.showing_actors));
		assertEquals("一列清晨的火車，載著一家三代回到山城老家。", text(v, R.id.showing_movie_desc));
		// ratings 4, 5, 4
		assertEquals("4.3", text(v, R.id.rating_overall));
		// The count of three matches the overall of 4.3 above: (4 + 5 + 4) / 3 = 4.33, shown to
		// one decimal.
		assertEquals("3", text(v, R.id.rating_count));

		// The video thumbnail must finish loading before its width can be read; 480 is the width
		// the test server's picture is expected to have.
		assertEquals(480, fetchedWidth(v.findViewById(R.id.showing_video)));
		click(v, R.id.showing_video_bg);
		// getNextStartedActivity hands back and removes the oldest intent the activity started, so
		// each later call in these tests sees only the intent from the most recent click.
		assertEquals("vnd.youtube:mTrain00001", shadowOf(main).getNextStartedActivity().getDataString());

		// The news button opens the event list narrowed to this movie, which holds its single
		// event; close then brings the detail back.
		click(v, R.id.news);
		settle();
		assertTrue(shownFragment(main) instanceof EventsFragment2);
		assertEquals("晨光列車首映見面會", text(main.findViewById(R.id.event_list), R.id.event_text_zh));
		click(shownFragment(main).getView(), R.id.close);
		settle();

		// The detail view is fetched again from shownFragment because the events page was shown in
		// between.
		click(shownFragment(main).getView(), R.id.showing_pics_bg);
		settle();
		assertTrue(shownFragment(main) instanceof ImageListFragment);
		GridView grid = (GridView) main.findViewById(R.id.img_grid);
		assertEquals(3, grid.getChildCount());
		// Clicking the third picture (index 2) must open the full-screen pager at that same index.
		grid.getChildAt(2).performClick();
		settle();
		assertTrue(shownFragment(main) instanceof FullScreenImageFragment);
		final ViewPager pager = (ViewPager) main.findViewById(R.id.img_pager);
		assertEquals(2, pager.getCurrentItem());
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Child 1 of the pager is one of the pages it has built; its loading indicator
				// going GONE marks that its picture has been loaded.
				return pager.getChildAt(1).findViewById(R.id.poster_loading).getVisibility() == View.GONE;
			}
		});
		assertNotNull(((ImageView) pager.getChildAt(1).findViewById(R.id.poster)).getDrawable());
		// swiping back to the first still lets go of the last one's page
		pager.setCurrentItem(0, false);
		settle();
		// With the ViewPager's default offscreen limit of one, item 0 keeps only itself and item 1
		// as children, so a count of two means item 2's page was removed.
		assertEquals(2, pager.getChildCount());
	}

	@Test
	public void theaterDetailMapPricesInfoAndCall() {
		MainActivity main = startMain();
		// Page 4 holds theater posters, so the detail opened here is a TheatersFragment that
		// reuses the movie view ids: showing_type carries the phone number and showing_director
		// the address.
		openPage(main, 4);
		View v = openDetail(main, TheatersFragment.class);
		assertEquals("星光影城 東區", text(v, R.id.showing_name_zh));
		assertEquals("02-2700-0101", text(v, R.id.showing_type));
		assertEquals("台北市光復南路100號5樓", text(v, R.id.showing_director));

		// The fetched map picture must be exactly as wide as the map_width dimension in pixels.
		assertEquals(main.getResources().getDimensionPixelOffset(R.dimen.map_width),
				fetchedWidth(v.findViewById(R.id.theater_location)));
		click(v, R.id.theater_location);
		Intent geo = shadowOf(main).getNextStartedActivity();
		// A geo URI centred on 0,0 with a query of latitude,longitude and the theater name in
		// parentheses as the label.
		assertEquals("geo:0,0?q=25.041,121.557(星光影城 東區)", geo.getDataString());

		click(v, R.id.btn_3);
		settle();
		assertTrue(shownFragment(main) instanceof TheatersInfoTicketFragment);
		String prices = text(shownFragment(main).getView(), R.id.theater_info);
		// startsWith is used because the price text goes on past the two ticket lines.
		assertTrue(prices, prices.startsWith("全票 Adult: 280元\n優待票 Concession: 250元"));
		click(shownFragment(main).getView(), R.id.close);
		settle();
		// on a theater the second button of the row opens its info page
		v = shownFragment(main).getView();
		click(v, R.id.favorite);
		settle();
		assertEquals("營業時間 10:00-02:00\n停車場 B1-B3", text(shownFragment(main).getView(), R.id.theater_info));
		click(shownFragment(main).getView(), R.id.close);
		settle();

		// The view is fetched again because the info page was shown in between.
		v = shownFragment(main).getView();
		click(v, R.id.btn_5);
		settle();
		// The call button only asks first; the ACTION_CALL intent starts when yes is pressed, with
		// the phone number shown at the top.
		dialog(main).getView().findViewById(R.id.yes).performClick();
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:02-2700-0101", call.getDataString());

		click(v, R.id.fb);
		settle();
		assertEquals("成功分享至FACEBOOK。", dialogText(main));
		// The share result dialog is dismissed before the booking button is clicked.
		click(dialog(main).getView(), R.id.dialog_ok);
		click(v, R.id.booking);
		settle();
		assertTrue(shownFragment(main) instanceof BookingSetupFragment);
	}

	@Test
	public void shareMovieByTextEmailAndFacebook() {
		MainActivity main = startMain();
		View v = openDetail(main, ShowingFragment.class);

		// The plain-text share puts a fixed sentence built around the movie name into EXTRA_TEXT.
		click(v, R.id.share);
		Intent text = chosen(shadowOf(main).getNextStartedActivity());
		assertEquals("text/plain", text.getType());
		assertEquals("我覺得晨光列車真讚，快來瞧瞧吧！", text.getStringExtra(Intent.EXTRA_TEXT));

		click(v, R.id.email);
		// The email share sets the message/rfc822 type and the movie name as subject; its body is
		// checked only for containing pg=film,1.
		Intent mail = chosen(shadowOf(main).getNextStartedActivity());
		assertEquals("message/rfc822", mail.getType());
		assertEquals("晨光列車", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("pg=film,1"));

		click(v, R.id.fb);
		settle();
		assertEquals("成功分享至FACEBOOK。", dialogText(main));
	}

	@Test
	public void removingAMovieLeavesTheFilmIdsOfAnotherThatHasThem() {
		// Two movies share the film id F1 and film code H1 through identical details, so removing
		// one must not drop the lookups that the other still owns.
		MovieDataManager movies = new MovieDataManager();
		MovieData[] twins = new MovieData[2];
		for (int i = 0; i < 2; i++) {
			// Apart from the manager, only the first two string arguments differ between the two
			// movies.
			twins[i] = new MovieData(movies, "M" + i, "M" + i, "", "", "", "", "", "", "", "", "", "");
			twins[i].addMovieDetail(new MovieDetailData("101", "M" + i, "", "F1", "H1", false));
			movies.add(twins[i]);
		}
		movies.remove(twins[1]);
		// assertSame checks identity, so the lookup must return the very object that stayed, not
		// an equal copy.
		assertSame(twins[0], movies.getByFilmId("F1"));
		assertSame(twins[0], movies.getByFilmHoCode("H1"));
	}

	@Test
	public void favouritesListOpenAndDelete() {
		MainActivity main = startMain();
		((View) main.findViewById(R.id.tutotiral_list).getParent()).performClick();
		View v = openDetail(main, ShowingFragment.class);
		// Adds the shown movie to favourites; the confirmation dialog is dismissed before the next
		// page is opened.
		click(v, R.id.favorite);
		settle();
		assertEquals("已加入最愛。", dialogText(main));
		click(dialog(main).getView(), R.id.dialog_ok);
		openPage(main, 4);
		// On the theater detail btn_4 is the add-to-favourites action, answered by the same
		// dialog.
		click(openDetail(main, TheatersFragment.class), R.id.btn_4);
		settle();
		assertEquals("已加入最愛。", dialogText(main));
		click(dialog(main).getView(), R.id.dialog_ok);

		// a favourite movie that has since left the server's lists is dropped
		app.addFavorite(0, "舊片", "", -1);
		// Page 9 is the favourites page; opening it is where the old entry, unknown to the
		// server's lists, gets filtered out.
		openPage(main, 9);
		assertTrue(shownFragment(main) instanceof FavoriteFragment);
		v = shownFragment(main).getView();
		GridView grid = (GridView) v.findViewById(R.id.fav_grid);
		// One cell is left of the two movie favourites, and the first stored row's first field is
		// the movie favourited above.
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("晨光列車", app.getFavorite(0)[0][0]);
		// The theater tab reuses the same grid, which now holds the one theater favourited above.
		click(v, R.id.fav_theater);
		settle();
		assertEquals(1, grid.getChildCount());
		// Opening the theater favourite shows its detail; showing_close leads back to the
		// favourites page.
		grid.getChildAt(0).findViewById(R.id.fav_img).performClick();
		settle();
		assertTrue(shownFragment(main) instanceof TheatersFragment);
		assertEquals("星光影城 東區", text(shownFragment(main).getView(), R.id.showing_name_zh));
		click(shownFragment(main).getView(), R.id.showing_close);
		settle();

		assertTrue(shownFragment(main) instanceof FavoriteFragment);
		v = shownFragment(main).getView();
		// The grid is looked up again because the favourites page was shown anew after the theater
		// detail.
		grid = (GridView) v.findViewById(R.id.fav_grid);
		ViewGroup actions = (ViewGroup) main.findViewById(R.id.actionbar_actions);
		actions.getChildAt(1).performClick(); // delete mode, beside the info button
		settle();
		// In delete mode every cell shows its fav_del button, which asks for confirmation before
		// deleting.
		View del = grid.getChildAt(0).findViewById(R.id.fav_del);
		assertEquals(View.VISIBLE, del.getVisibility());
		del.performClick();
		settle();
		assertEquals("是否確定刪除？", dialogText(main));
		click(dialog(main).getView(), R.id.yes);
		settle();
		// Deleting in the theater tab empties category 2 in the stored favourites, while category
		// 0 keeps its one movie.
		assertEquals(0, grid.getAdapter().getCount());
		assertEquals(0, app.getFavorite(2).length);
		assertEquals(1, app.getFavorite(0).length);

		pressBack(main);
		settle();
		// after the confirm dialog, the first Back still only warns
		assertFalse(main.isFinishing());
		assertEquals(main.getString(R.string.back_again_to_exit), ShadowToast.getTextOfLatestToast());
	}
}
