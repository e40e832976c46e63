/*
 * Checks that the theater list loaded on a first start is rebuilt by a new Application instance
 * over the same files after init(), with the same count and the expected name for id 101.
 */
package com.evvirel.vieshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** What the Application keeps across a restart. */
public class ApplicationSettingsTest extends AppTestCase {

	@Test
	public void theatersComeBackFromTheCacheAfterARestart() {
		startMain();
		int count = app.getTheaterManager().size();
		assertTrue(count > 0);

		ApplicationSettings again = freshApplication();
		again.init();
		assertEquals(count, again.getTheaterManager().size());
		assertEquals("星光影城 東區", again.getTheaterManager().getById("101").getNameZh());
	}
}
