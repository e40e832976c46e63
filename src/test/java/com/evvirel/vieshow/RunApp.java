/*
 * Runs inside the JUnit harness of AppTestCase but asserts nothing; it only prints. After
 * startMain and settle, it walks the window's view tree and prints every visible non-empty text.
 * It then counts one expected page for each poster URL of each showing movie and prints the pager
 * adapter's real count beside it, so the two can be compared by eye.
 */
package com.evvirel.vieshow;

import org.junit.Test;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvirel.vieshow.data.MovieData;
import com.evvirel.vieshow.data.MovieDataManager;

/**
 * Starts the program (the server stand-in and MainActivity) and prints what its first screen
 * shows. Not a test: run it with  mvn test -Dtest=RunApp
 */
public class RunApp extends AppTestCase {

	@Test
	public void run() {
		MainActivity main = startMain();
		settle();
		System.out.println("== First screen: " + shownFragment(main).getClass().getSimpleName());
		printTexts(main.getWindow().getDecorView());
		ViewPager pager = (ViewPager) main.findViewById(R.id.poster_pager);
		MovieDataManager movies = app.getShowingMovieManager();
		int page = 0;
		for (int i = 0; i < movies.size(); i++) {
			MovieData movie = movies.getByIndex(i);
			String[] posters = movie.getPosterUrls();
			// The null check lets a movie with no poster URLs add no pages instead of throwing;
			// for example, movies with 2 and 3 posters print pages 1 to 5.
			for (int j = 0; posters != null && j < posters.length; j++) {
				System.out.println("poster page " + (++page) + ": " + movie.getNameZh() + " / " + movie.getNameEn());
			}
		}
		System.out.println("poster pages in the pager: " + pager.getAdapter().getCount()
				+ (main.isShowingTutorial() ? "; the tutorial overlay is showing" : ""));
	}

	private static void printTexts(View v) {
		// Returning here skips the whole subtree, because isShown is also false for the children
		// of a hidden parent.
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("text: " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printTexts(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
