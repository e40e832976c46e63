/*
 * Robolectric tests of the two slide-out panels, the left menu MenuActivity and the right menu
 * RightMenuActivity, which are separate activities started from action bar buttons. openPanel
 * catches the recorded intent, pauses and stops MainActivity, and builds the panel from that
 * intent. choose taps an entry, and back waits for the panel to finish, tears it down, resumes
 * MainActivity and returns the fragment it shows. The panel field carries the open panel's
 * controller between these calls, so openPanel must come before choose or back.
 */
package com.evvirel.vieshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvirel.vieshow.data.Data;
import com.evvirel.vieshow.data.DataManager;
import com.evvirel.vieshow.frag.EventsFragment;
import com.evvirel.vieshow.frag.FavoriteFragment;
import com.evvirel.vieshow.frag.PosterFragment;
import com.evvirel.vieshow.frag.RankingListFragment;
import com.evvirel.vieshow.frag.RecordsFragment;
import com.evvirel.vieshow.frag.SettingFragment;
import com.evvirel.vieshow.frag.ShowingFragment;
import com.evvirel.vieshow.frag.booking.BookingSetupFragment;
import com.evvirel.vieshow.frag.info.HelpFragment;

public class MenuTest extends AppTestCase {

	/**
	 * Controller of the panel opened last. Each openPanel call replaces it, and back and the tests
	 * read it.
	 */
	private ActivityController<? extends Activity> panel;

	/** Taps the action bar button and builds the slide-out activity that it starts. */
	private ListView openPanel(MainActivity main, View button, Class<? extends Activity> type) {
		// Under Robolectric, the started activity is only recorded, not launched. The intent is
		// read back, checked for the expected class, and used to build the panel by hand.
		button.performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// MainActivity is paused and stopped as it would be when covered by the panel. back later
		// restarts and resumes it.
		controller.pause().stop();
		panel = Robolectric.buildActivity(type, intent).setup();
		settle();
		return (ListView) panel.get().findViewById(android.R.id.list);
	}

	private ListView openMenu(MainActivity main) {
		return openPanel(main, main.findViewById(R.id.actionbar_home_btn), MenuActivity.class);
	}

	private Fragment choose(MainActivity main, View entry) {
		entry.performClick();
		return back(main);
	}

	/** Waits for the panel to close and brings MainActivity back. */
	private Fragment back(MainActivity main) {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The panel closes by finishing itself; this waits for that before tearing it
				// down.
				return panel.get().isFinishing();
			}
		});
		panel.pause().stop().destroy();
		// Restart and resume bring MainActivity back as Android does when the covering activity
		// goes away. This lets it act on any page chosen in the panel before the fragment is read.
		controller.restart().resume();
		settle();
		return shownFragment(main);
	}

	private static View row(ListView list, int position) {
		// Selecting the position scrolls the row into view. getChildAt takes an index relative to
		// the first visible row, e.g. position 5 with row 2 first visible gives child 3.
		list.setSelection(position);
		settle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The button of a left menu entry; sub is 0 for a top-level one, else its sub-menu row. */
	private static View entry(ListView list, int position, int sub, int button) {
		View row = row(list, position);
		if (sub == 0) {
			return row.findViewById(button);
		}
		// A sub-menu button can be reached only after its parent row is expanded: by menu_btn_1 in
		// row 5, and by menu_btn_2 in other rows. A sub-menu that is already open is not tapped
		// again.
		if (row.findViewById(R.id.sub_menu).getVisibility() != View.VISIBLE) {
			row.findViewById(position == 5 ? R.id.menu_btn_1 : R.id.menu_btn_2).performClick();
		}
		// sub is the sub-menu row inside the list row, and button is the button inside that
		// sub-menu row.
		return row.findViewById(sub).findViewById(button);
	}

	private static int resId(ImageView v) {
		// Gives 0 for an empty image. Otherwise it gives the resource id the drawable was created
		// from, as the shadow records it, so marks compare with R.drawable values.
		return v.getDrawable() == null ? 0 : shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void leftMenuReachesEachPageAndMarksIt() {
		MainActivity main = startMain();
		// page, row, sub-menu row, button, fragment shown, top-level button marked afterwards
		Object[][] pages = {
				{ 0, 1, 0, R.id.menu_btn_1, BookingSetupFragment.class, R.id.menu_btn_1 },
				{ 9, 1, R.id.sub_menu, R.id.menu_btn_1, FavoriteFragment.class, R.id.menu_btn_2 },
				{ 10, 1, R.id.sub_menu, R.id.menu_btn_2, RecordsFragment.class, R.id.menu_btn_2 },
				{ 3, 2, 0, R.id.menu_btn_2, PosterFragment.class, R.id.menu_btn_2 },
				{ 4, 3, 0, R.id.menu_btn_1, PosterFragment.class, R.id.menu_btn_1 },
				{ 11, 3, R.id.sub_menu, R.id.menu_btn_1, EventsFragment.class, R.id.menu_btn_2 },
				{ 12, 3, R.id.sub_menu, R.id.menu_btn_2, EventsFragment.class, R.id.menu_btn_2 },
				{ 6, 4, 0, R.id.menu_btn_1, RankingListFragment.class, R.id.menu_btn_1 },
				{ 7, 4, 0, R.id.menu_btn_2, RankingListFragment.class, R.id.menu_btn_2 },
				{ 19, 5, R.id.sub_menu_row1, R.id.menu_btn_1, SettingFragment.class, R.id.menu_btn_1 },
				{ 20, 5, R.id.sub_menu_row1, R.id.menu_btn_2, HelpFragment.class, R.id.menu_btn_1 },
				{ 22, 5, R.id.sub_menu_row2, R.id.menu_btn_2, HelpFragment.class, R.id.menu_btn_1 },
				{ 2, 2, 0, R.id.menu_btn_1, PosterFragment.class, R.id.menu_btn_1 } };
		// Titles are indexed by page number, so page 3 must show titles[3] in the action bar. Only
		// poster pages are checked.
		String[] titles = main.getResources().getStringArray(R.array.menu_items);
		for (Object[] p : pages) {
			// The fragment shown before the choice is kept to prove that a new one replaced it.
			Fragment before = shownFragment(main);
			ListView list = openMenu(main);
			Fragment f = choose(main, entry(list, (Integer) p[1], (Integer) p[2], (Integer) p[3]));
			assertEquals("page " + p[0], p[4], f.getClass());
			assertTrue(f != before);
			assertEquals(p[0], app.getCurrentPage());
			if (f instanceof PosterFragment) {
				assertEquals(titles[(Integer) p[0]], ((TextView) main.findViewById(R.id.actionbar_title)).getText().toString());
			}

			// the menu marks the page it was left on, with its sub-menu open
			list = openMenu(main);
			// p[5] is the top-level button that must carry the mark, and it can differ from the
			// tapped one. For example, page 9 is reached by menu_btn_1 in row 1's sub-menu but
			// marks that row's menu_btn_2.
			View owner = row(list, (Integer) p[1]).findViewById((Integer) p[5]);
			assertEquals(R.drawable.main_04_2, resId((ImageView) owner.findViewById(R.id.menu_selected)));
			if ((Integer) p[2] != 0) {
				assertEquals(View.VISIBLE, row(list, (Integer) p[1]).findViewById(R.id.sub_menu).getVisibility());
			}
			// choosing the current page only closes the menu
			assertSame(f, choose(main, entry(list, (Integer) p[1], (Integer) p[2], (Integer) p[3])));
		}
	}

	@Test
	public void recreatedHelpPageStillHandlesLinks() {
		MainActivity main = startMain();
		openPage(main, 20);
		controller.recreate();
		settle();
		// The help fragment is read from controller.get(), because recreate replaced the activity.
		WebView web = (WebView) shownFragment(controller.get()).getView().findViewById(R.id.help_webview);
		assertTrue(web.getSettings().getJavaScriptEnabled());
		// The recreated page's web client must still intercept a tel: link, which shows the client
		// is attached to the new WebView as well.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:0212345678"));
	}

	@Test
	public void subMenusOpenOneAtATimeAndReportMailsDevice() {
		MainActivity main = startMain();
		// The account set here must appear in the support mail's body.
		app.setUser("alice", "alice123", "0912345678");
		ListView list = openMenu(main);
		Fragment start = shownFragment(main);
		// This opens row 3's sub-menu without choosing anything. Opening row 5's second sub-menu
		// row then has to fold it.
		entry(list, 3, R.id.sub_menu, R.id.menu_btn_1);
		entry(list, 5, R.id.sub_menu_row2, R.id.menu_btn_1).performClick();
		// one sub-menu open at a time
		assertEquals(View.GONE, row(list, 3).findViewById(R.id.sub_menu).getVisibility());
		// The panel, not MainActivity, starts a chooser. The mail intent itself is the chooser's
		// EXTRA_INTENT.
		Intent chooser = shadowOf(panel.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("service@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The body must carry the SDK level, an app version line and the account name. The body is
		// also the assertion message, so a failure prints it.
		assertTrue(body, body.contains("系統版本：" + android.os.Build.VERSION.SDK_INT));
		assertTrue(body, body.contains("App版本："));
		assertTrue(body, body.contains("登入帳號：alice"));
		// no page switch: the menu slides back to the page it came from
		assertSame(start, back(main));
		// The start page, so the current page never changed.
		assertEquals(2, app.getCurrentPage());
	}

	/** The user leaves the app from the open menu and comes back to it. */
	@Test
	public void menuIsLiveAgainAfterTheUserComesBack() {
		MainActivity main = startMain();
		openMenu(main);
		// Cycling only the panel through pause, stop, restart and resume mimics leaving the app
		// and returning. The menu fragment must end up resumed again.
		panel.pause().stop().restart().resume().postResume();
		settle();
		assertTrue(((MenuActivity) panel.get()).getSupportFragmentManager().findFragmentByTag("menu").isResumed());
	}

	@Test
	public void rightMenuJumpsUpcomingPosterToChosenMovie() {
		MainActivity main = startMain();
		// Row 2's second button opens the upcoming poster page, whose pager starts at item 0.
		choose(main, entry(openMenu(main), 2, 0, R.id.menu_btn_2));
		ViewPager pager = (ViewPager) main.findViewById(R.id.poster_pager);
		assertEquals(0, pager.getCurrentItem());

		ListView list = openRightMenu(main);
		// The first right menu row carries its own icon and precedes the items. The adapter
		// therefore holds one row more than the manager, and item i sits at row i + 1.
		assertEquals(R.drawable.f1_5_01_1, resId((ImageView) row(list, 0).findViewById(R.id.right_menu_icon)));
		int count = app.getUpcomingMovieManager().size();
		assertEquals(count + 1, list.getAdapter().getCount());
		Data last = (Data) app.getUpcomingMovieManager().getByIndex(count - 1);
		// Row count therefore holds the last upcoming movie, index count - 1.
		View item = row(list, count);
		assertEquals(last.getNameZh(), ((TextView) item.findViewById(R.id.menu_text_zh)).getText().toString());

		assertTrue(choose(main, item) instanceof PosterFragment);
		// The pager holds every poster of every item, so jumping to an item skips all earlier
		// items' posters. The last item must land past position 0.
		int first = firstPosterOf(app.getUpcomingMovieManager(), count - 1);
		assertTrue(first > 0);
		assertEquals(first, pager.getCurrentItem());
		// After the jump, no transit id is left and no page switch is pending.
		assertNull(app.getRightMenuTransitId());
		assertFalse(app.isPageSwitched());
	}

	/** The pager position of an item's first poster: the posters of every item before it. */
	private static int firstPosterOf(DataManager<?> manager, int index) {
		// Sums the poster counts of items 0 to index - 1. For example, items with 2 and 3 posters
		// put item 2's first poster at 5, and index 0 gives 0.
		int first = 0;
		for (int i = 0; i < index; i++) {
			first += ((Data) manager.getByIndex(i)).getPosterUrls().length;
		}
		return first;
	}

	private ListView openRightMenu(MainActivity main) {
		ViewGroup actions = (ViewGroup) main.findViewById(R.id.actionbar_actions);
		// The right menu button is taken as the last child of the action group, so another action
		// appended after it would change which button is tapped.
		return openPanel(main, actions.getChildAt(actions.getChildCount() - 1), RightMenuActivity.class);
	}

	@Test
	public void rightMenuStaysOpenWhenRecreated() {
		MainActivity main = startMain();
		openRightMenu(main);
		// Recreating must not finish the panel. The rebuilt list for the start page holds one row
		// per showing movie plus the leading row.
		panel.recreate();
		settle();
		assertFalse(panel.get().isFinishing());
		ListView list = (ListView) panel.get().findViewById(android.R.id.list);
		assertEquals(app.getShowingMovieManager().size() + 1, list.getAdapter().getCount());
	}

	@Test
	public void afterLeavingBookingSetupTheRightMenuListsThePageAndBookingOpensAgain() {
		app.setAllowLocation(false);
		MainActivity main = startMain();
		openPage(main, 4);
		// The booking button on page 4's poster leads to booking setup. Back then returns to the
		// poster page whose pager is checked below.
		click(main.findViewById(R.id.lay_frag), R.id.poster_booking);
		settle();
		assertTrue(shownFragment(main) instanceof BookingSetupFragment);
		pressBack(main);
		settle();
		ViewPager pager = (ViewPager) main.findViewById(R.id.poster_pager);

		int count = app.getTheaterManager().size();
		ListView list = openRightMenu(main);
		// Here the right menu lists theaters, one row each plus the leading row.
		assertEquals(count + 1, list.getAdapter().getCount());
		assertTrue(choose(main, row(list, count)) instanceof PosterFragment);
		assertEquals(firstPosterOf(app.getTheaterManager(), count - 1), pager.getCurrentItem());
		// Booking setup must still open from the left menu after the theater jump.
		assertTrue(choose(main, entry(openMenu(main), 1, 0, R.id.menu_btn_1)) instanceof BookingSetupFragment);
	}

	@Test
	public void rightMenuOverAFavouritesGalleryReturnsToTheApp() {
		MainActivity main = startMain();
		// The first poster's movie is added to the favourites and confirmed, so the grid on page 9
		// has a first cell. Tapping showing_pics_bg on its page then opens the gallery.
		click(main.findViewById(R.id.lay_frag), R.id.poster_info);
		settle();
		click(shownFragment(main).getView(), R.id.favorite);
		settle();
		click(dialog(main).getView(), R.id.dialog_ok);
		openPage(main, 9);
		((GridView) main.findViewById(R.id.fav_grid)).getChildAt(0).findViewById(R.id.fav_img).performClick();
		settle();
		click(shownFragment(main).getView(), R.id.showing_pics_bg);
		settle();
		openRightMenu(main);
		// Opened over the gallery, the panel finishes at once and starts MainActivity instead of
		// showing a list.
		assertTrue(panel.get().isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(panel.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void rankingRowsOpenTheirDetailAfterARightMenuPickFromOne() {
		MainActivity main = startMain();
		openPage(main, 6);
		// Waits for the four rows before tapping the first.
		RatingTest.rankingRows(main, 4);
		RatingTest.openRow(main, 0);
		// The third right menu row, picked while a detail is open, must lead back to the ranking
		// list.
		assertTrue(choose(main, row(openRightMenu(main), 2)) instanceof RankingListFragment);

		// The rows must still open their own detail afterwards. A row reads "name score", so it
		// begins with the detail's name and a space.
		String name = RatingTest.rankingRows(main, 4).get(1);
		View detail = RatingTest.openRow(main, 1);
		settle();
		assertTrue(shownFragment(main) instanceof ShowingFragment);
		assertTrue(name, name.startsWith(text(detail, R.id.showing_name_zh) + " "));
	}
}
