/*
 * Covers the first start of MainActivity against the test server: the poster page and its pager,
 * the tutorial overlay counted across several starts, the back-button sequence, the no-network
 * dialog, and loading that is interrupted by going to the background. Each test starts through
 * startMain, or builds its own controller when it needs a special start.
 */
package com.evvirel.vieshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.evvirel.vieshow.frag.PosterFragment;

public class StartTest extends AppTestCase {

	@Test
	public void startShowsShowingMoviesFromServer() {
		MainActivity main = startMain();
		assertTrue(shownFragment(main) instanceof PosterFragment);
		assertEquals(View.GONE, main.findViewById(R.id.loading).getVisibility());
		ViewPager pager = (ViewPager) main.findViewById(R.id.poster_pager);
		// The pager has one page per showing movie.
		assertEquals(app.getShowingMovieManager().size(), pager.getAdapter().getCount());
		assertTrue(pager.getAdapter().getCount() > 0);
		// the showing page runs the particle animation
		settle();
		assertTrue(main.isAnimating());
		// paging to the last poster lets go of the pages left behind
		pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
		settle();
		// Two children remain, the last page and the one before it, because by default ViewPager
		// keeps one page on each side of the current one.
		assertEquals(2, pager.getChildCount());
	}

	@Test
	public void tutorialShowsOnFirstFiveStartsAndTapDismissesIt() {
		MainActivity main = startMain();
		// The tutorial overlay is the parent of the list, so the list's own id (spelled as it
		// stands) locates it.
		View tutorial = (View) main.findViewById(R.id.tutotiral_list).getParent();
		assertTrue(tutorial.isShown());
		// The tap does not hide the overlay at once; it is hidden only after the posted work runs
		// in settle.
		tutorial.performClick();
		assertTrue(tutorial.isShown());
		settle();
		assertFalse(tutorial.isShown());
		controller.pause().stop().destroy();

		// Starts 2 to 6 reuse the same app, so the start count carries over: the list is inflated
		// on starts up to 5 and is missing on the 6th. The message names the start that failed.
		for (int i = 2; i <= 6; i++) {
			controller = Robolectric.buildActivity(MainActivity.class).setup();
			assertEquals("start " + i, i <= 5, controller.get().findViewById(R.id.tutotiral_list) != null);
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void backDismissesTutorialThenNeedsTwoPressesToExit() {
		MainActivity main = startMain();
		String again = main.getString(R.string.back_again_to_exit);
		// The first Back only closes the tutorial and must not show the exit toast. The second
		// shows back_again_to_exit, and only the third finishes.
		pressBack(main);
		settle();
		assertFalse(main.findViewById(R.id.tutotiral_list).isShown());
		assertFalse(again.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(main.isFinishing());

		pressBack(main);
		assertEquals(again, ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		pressBack(main);
		assertTrue(main.isFinishing());
	}

	@Test
	public void noNetworkShowsNoNetworkDialog() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports a disconnected Wi-Fi network as the active one, so the app sees no connection at
		// start.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		MainActivity main = startMain();
		settle();
		// The error dialog is found under the fragment tag "dialog"; its Chinese text view carries
		// error_network_zh.
		DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
		assertTrue(dialog.getDialog().isShowing());
		TextView zh = (TextView) dialog.getDialog().findViewById(R.id.dialog_zh);
		assertEquals(main.getString(R.string.error_network_zh), zh.getText().toString());
	}

	/** The user leaves the app while the first page loads and comes back: the page still loads. */
	@Test
	public void posterPageFinishesLoadingAfterBeingInBackground() {
		// The server holds its answers until the user is back.
		synchronized (server) {
			controller = Robolectric.buildActivity(MainActivity.class).setup();
			assertTrue(controller.get().isLoading());
			// The whole leave-and-return cycle, including saving the state, happens while server
			// is held, so no answer can arrive before resume.
			controller.pause().stop().saveInstanceState(new Bundle()).restart().start().resume().postResume();
		}
		final MainActivity main = controller.get();
		// Leaving the synchronized block frees the server, so the answers go through; this poll
		// waits until the page stops loading.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !main.isLoading();
			}
		});
		ViewPager pager = (ViewPager) main.findViewById(R.id.poster_pager);
		assertEquals(app.getShowingMovieManager().size(), pager.getAdapter().getCount());
	}
}
