/*
 * Base for Robolectric tests that drive the real MainActivity against a local CinemaServer on port
 * 18080. The server starts with the first test of a class and stops after the last. External
 * storage is mounted before every test. Helpers advance the main looper's clock together with real
 * time, so work that background threads post can land. After each test, a no-op network task is
 * awaited so earlier queued work finishes. The post helper talks to the server directly, bypassing
 * the app.
 */
package com.evvirel.vieshow;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.evvirel.net.DataRetrievalManager;
import com.evvirel.net.DataRetrievalTask;

import stubserver.CinemaServer;

/**
 * Runs the app as its users run it: the launcher activity on a device with storage mounted,
 * talking to the cinema server stand-in on the loopback port that the url_* strings name.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	/**
	 * Static so one server serves every test in a class; it is reset to null after the class, so
	 * the next class starts its own.
	 */
	protected static CinemaServer server;
	protected ApplicationSettings app;
	protected ActivityController<MainActivity> controller;

	@Before
	public void startServer() throws Exception {
		if (server == null) {
			// The port must match the URL that post() builds.
			server = CinemaServer.start(18080);
		}
		app = (ApplicationSettings) RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The network worker outlives a test: lets what this test queued finish before the next. */
	@After
	public void drainNetwork() throws Exception {
		// The empty task's future is awaited for at most 20 seconds; a timeout throws from the
		// @After method and fails the test.
		app.getNetworkManager().addTask(new DataRetrievalTask<Void>(DataRetrievalManager.DataType.ID_LOG_INOUT, false) {
			public void onRun() {
			}
		}).get(20, TimeUnit.SECONDS);
	}

	@AfterClass
	public static void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** The Application as a new process creates it, over the same files and preferences. */
	protected ApplicationSettings freshApplication() {
		// An instance initializer calls the protected attachBaseContext with the running app's
		// base context; init() is left to the caller.
		return new ApplicationSettings() {
			{
				attachBaseContext(app.getBaseContext());
			}
		};
	}

	/** Starts MainActivity and waits until the start page has loaded. */
	protected MainActivity startMain() {
		// setup() takes the activity through create, start and resume before waiting on isLoading.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity main = controller.get();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !main.isLoading();
			}
		});
		return main;
	}

	/** Lets the UI thread run, with the clock moving on, until the condition holds. */
	protected static void waitUntil(Callable<Boolean> condition) {
		// Twenty seconds of wall-clock time; each round moves the looper clock 100 ms, then sleeps
		// 20 ms so other threads can post results.
		long end = System.currentTimeMillis() + 20000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				if (condition.call()) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					// fail throws an AssertionError, which is an Error, so it passes the catch
					// unchanged; only exceptions from the condition get wrapped.
					fail("timed out");
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Idles the UI thread for a while, letting network work finish. */
	protected static void settle() {
		// Ten rounds give 2 seconds of looper time and about 300 ms of real sleep; an interrupt
		// just ends one sleep early.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
			}
		}
	}

	protected static Fragment shownFragment(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.lay_frag);
	}

	protected static void click(View root, int id) {
		root.findViewById(id).performClick();
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static Fragment dialog(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentByTag("dialog");
	}

	/** The Chinese line of the dialog on screen, or null when none shows. */
	protected static String dialogText(MainActivity main) {
		Fragment d = dialog(main);
		// Null also while the dialog fragment exists but its view is not created yet.
		return d == null || d.getView() == null ? null : text(d.getView(), R.id.dialog_zh);
	}

	protected static void pressBack(MainActivity main) {
		// Sends a full press, so handlers of either key action see it.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** Switches page the way the left menu does: the page is set, then the activity resumes. */
	protected Fragment openPage(MainActivity main, int page) {
		app.switchPage(page);
		// The pause and resume make the activity act on the page just set.
		controller.pause().resume();
		settle();
		return shownFragment(main);
	}

	/** Posts a form to the server stand-in, as another client would, and returns its answer. */
	protected static String post(String path, String form) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/" + path).openConnection();
		// Enabling output makes the connection send a POST; the request is sent when the response
		// stream is opened.
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes("UTF-8"));
		try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
			// With the start-of-input delimiter, next() returns the whole body as one token; an
			// empty body throws NoSuchElementException.
			return s.useDelimiter("\\A").next();
		}
	}
}
