/*
 * Walks the event pages of the main activity: the movie list on page 11 and the theater list on
 * page 12, then each item's own event list in EventsFragment2 and one event's EventDetailFragment.
 * It also bookmarks an event into favourites and rebuilds its detail after the event data is gone.
 * Lists fill in the background, so rows waits until the shown fragment's event_list has children
 * before any count is read. After each click settle is called before the next fragment is read.
 */
package com.evvirel.vieshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.Test;

import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;

import com.evvirel.vieshow.frag.EventDetailFragment;
import com.evvirel.vieshow.frag.EventsFragment;
import com.evvirel.vieshow.frag.EventsFragment2;
import com.evvirel.vieshow.frag.FavoriteFragment;

/** Movie and theater events from the server's event list, their detail and bookmarking. */
public class EventsTest extends AppTestCase {

	@Test
	public void movieEventsReachDetailAndBookmark() {
		MainActivity main = startMain();
		assertTrue(openPage(main, 11) instanceof EventsFragment);
		// Two movies have events.
		ListView movies = rows(main);
		assertEquals(2, movies.getChildCount());
		View morningTrain = movies.getChildAt(0);
		assertEquals("晨光列車", text(morningTrain, R.id.event_text_zh));

		// The row's event_detail button opens the event list narrowed to that movie, here one
		// event.
		click(morningTrain, R.id.event_detail);
		settle();
		assertTrue(shownFragment(main) instanceof EventsFragment2);
		ListView events = rows(main);
		assertEquals(1, events.getChildCount());
		assertEquals("晨光列車首映見面會", text(events.getChildAt(0), R.id.event_text_zh));

		events.getChildAt(0).performClick();
		settle();
		View detail = shownFragment(main).getView();
		assertTrue(shownFragment(main) instanceof EventDetailFragment);
		assertEquals("晨光列車首映見面會", text(detail, R.id.showing_name_zh));
		assertEquals("星光影城 東區 1廳", text(detail, R.id.showing_actors));
		WebView desc = (WebView) detail.findViewById(R.id.event_desc);
		// The description is handed to the WebView with loadDataWithBaseURL, so the loaded data
		// string is checked for the text.
		assertTrue(shadowOf(desc).getLastLoadDataWithBaseURL().data.contains("導演與主要演員親臨現場，映後座談。"));

		click(detail, R.id.event_bookmark);
		settle();
		// Page 9 is favourites; its fav_event tab must now list the bookmarked event.
		FavoriteFragment fav = (FavoriteFragment) openPage(main, 9);
		click(fav.getView(), R.id.fav_event);
		settle();
		GridView grid = (GridView) fav.getView().findViewById(R.id.fav_grid);
		assertEquals(1, grid.getAdapter().getCount());

		grid.getChildAt(0).findViewById(R.id.fav_img).performClick();
		settle();
		// the system brings the detail back in a new process, before any event is loaded
		app.getEventManager().clear();
		controller.recreate();
		settle();
		// The name comes back with the event manager empty, so the rebuilt detail does not need
		// the loaded event list.
		assertEquals("晨光列車首映見面會", text(shownFragment(controller.get()).getView(), R.id.showing_name_zh));
	}

	@Test
	public void theaterEventsReachDetail() {
		MainActivity main = startMain();
		openPage(main, 12);
		ListView theaters = rows(main);
		// Three theaters have events; the first one has two.
		assertEquals(3, theaters.getChildCount());
		assertEquals("星光影城 東區", text(theaters.getChildAt(0), R.id.event_text_zh));
		click(theaters.getChildAt(0), R.id.event_detail);
		settle();
		ListView events = rows(main);
		assertEquals(2, events.getChildCount());
		events.getChildAt(1).performClick();
		settle();
		View detail = shownFragment(main).getView();
		assertEquals("深海迴聲限量海報", text(detail, R.id.showing_name_zh));
		// An event held at more than one theater lists them in showing_actors.
		assertEquals("星光影城 東區、港灣", text(detail, R.id.showing_actors));
	}

	@Test
	public void detailEventsDoNotRepeatAfterPosterResumes() {
		MainActivity main = startMain(); // the poster page reloads events on each resume
		// Two pause and resume rounds reload the events twice more; the detail's list must still
		// hold the movie's one event and not a copy per reload.
		for (int i = 0; i < 2; i++) {
			controller.pause().resume();
			settle();
		}
		main.findViewById(R.id.poster_info).performClick();
		settle();
		click(shownFragment(main).getView(), R.id.news);
		settle();
		ListView events = rows(main);
		assertEquals(1, events.getChildCount());
		assertEquals("晨光列車首映見面會", text(events.getChildAt(0), R.id.event_text_zh));
	}

	private static ListView rows(MainActivity main) {
		// The same ListView is returned once filled, so callers can read its children right away.
		final ListView list = (ListView) shownFragment(main).getView().findViewById(R.id.event_list);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() > 0;
			}
		});
		return list;
	}
}
