package com.evvirel.vieshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.evvirel.vieshow.frag.PosterFragment;

public class StartTest extends AppTestCase {

	@Test
	public void startShowsShowingMoviesFromServer() {
		MainActivity main = startMain();
		assertTrue(shownFragment(main) instanceof PosterFragment);
		assertEquals(View.GONE, main.findViewById(R.id.loading).getVisibility());
		ViewPager pager = (ViewPager) main.findViewById(R.id.poster_pager);
		assertEquals(app.getShowingMovieManager().size(), pager.getAdapter().getCount());
		assertTrue(pager.getAdapter().getCount() > 0);
	}
}
