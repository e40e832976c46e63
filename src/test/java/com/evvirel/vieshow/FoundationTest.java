/*
 * Exercises the layers the screens rest on: DataRetrievalManager's rule that a unique task added
 * while one of its type runs is handed the running future, the single failure each
 * DataRetrievalTask reports, the image loaders on files, URLs and local drawables, the
 * WorkletManager queue, the small-screen checks under a small-mdpi config, and MainActivity
 * passing a keyboard change on to Activity. Reports runs UI callbacks inline and records what a
 * task reported, so assertions can follow run() directly. HeldTask blocks inside onRun on a latch,
 * which lets a test keep a task running while it adds another of the same type.
 */
package com.evvirel.vieshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.SparseArray;
import android.widget.ImageView;

import com.evvirel.config.AdvancedConfigurator;
import com.evvirel.config.DefaultConfigurator;
import com.evvirel.net.DataRetrievalManager;
import com.evvirel.net.DataRetrievalManager.DataType;
import com.evvirel.net.DataRetrievalTask;
import com.evvirel.net.EventsTask;
import com.evvirel.net.InitialDataTask;
import com.evvirel.net.paybooking.BookingFoodTask;
import com.evvirel.util.FileImageLoaderTask;
import com.evvirel.util.GlobalImageCache;
import com.evvirel.util.ImageLoaderTask;
import com.evvirel.vieshow.data.BookingFood;
import com.evvirel.vieshow.data.DataManager;
import com.evvirel.vieshow.data.MovieData;
import com.evvirel.worklet.Worklet;
import com.evvirel.worklet.WorkletExecutor;
import com.evvirel.worklet.WorkletListener;
import com.evvirel.worklet.WorkletManager;

/**
 * The network queue's unique-task rule, the reports of its tasks, the image loaders, the worklet
 * queue, the screen-size checks and what the activity bases hand on to the platform.
 */
public class FoundationTest extends AppTestCase {

	/** Hears a task's reports at once, in order. */
	static class Reports<R> implements DataRetrievalTask.OnCompletedListener<R> {
		/**
		 * Holds the result object of each onFailed call, which the tests compare with names such
		 * as processCanceled.
		 */
		final List<Object> failed = new ArrayList<Object>();
		int succeeded;

		public void onSucceed(DataType id, R result) {
			succeeded++;
		}

		public void onFailed(DataType id, Object result) {
			failed.add(result);
		}

		/**
		 * Runs the callback inline, so every report has arrived by the time the task's run()
		 * returns.
		 */
		public void runOnUiThread(Runnable runnable) {
			runnable.run();
		}
	}

	/** A unique task (of a type the app never queues) that runs until it is let go. */
	static class HeldTask extends DataRetrievalTask<Void> {
		/**
		 * Released by the test; the 10-second wait lets onRun succeed anyway if a test never
		 * releases it.
		 */
		final CountDownLatch go = new CountDownLatch(1);
		/**
		 * Counts onRun calls, which shows whether the manager ran this task or only handed out
		 * another's future.
		 */
		final AtomicInteger runs = new AtomicInteger();

		HeldTask() {
			// true marks the task unique, and the theater type is one the app never queues, so no
			// task of the app can collide with it.
			super(DataType.ID_RETRIEVE_THEATER, true);
		}

		@Override
		public void onRun() {
			runs.incrementAndGet();
			try {
				go.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			onSucceed(null);
		}
	}

	@Test
	public void secondUniqueTaskGetsTheRunningFutureUntilTheFirstEnds() throws Exception {
		final DataRetrievalManager manager = app.getNetworkManager();
		HeldTask first = new HeldTask(), second = new HeldTask();
		final HeldTask third = new HeldTask();
		Future<Void> running = manager.addTask(first);
		final Future<Void> handed = manager.addTask(second);
		// The second task of the same type gets a future that is not yet done while the first
		// still runs.
		assertFalse(handed.isDone());
		first.go.countDown();
		running.get(10, TimeUnit.SECONDS);
		assertTrue(handed.isDone());
		// The handed future completes with the first task, and the second task's onRun never ran.
		assertEquals(0, second.runs.get());

		// Once the first has ended, a task of that type is queued again.
		final Future<?>[] later = new Future<?>[1];
		// The manager may still hold the first task just after its future completes; a try that
		// returns handed has not queued third, so the retry stops once a new future comes back.
		waitUntil(() -> (later[0] = manager.addTask(third)) != handed);
		third.go.countDown();
		later[0].get(10, TimeUnit.SECONDS);
		// third ran once, so the retries queued it only once.
		assertEquals(1, third.runs.get());
	}

	@Test
	public void eachTaskReportsOneFailure() throws Exception {
		EventsTask cancelled = new EventsTask();
		Reports<Void> reports = new Reports<Void>();
		cancelled.setOnCompletedListener(reports);
		// Cancelled before run: the only report is one failure with the result processCanceled.
		cancelled.cancel();
		cancelled.run();
		assertEquals(Arrays.asList("processCanceled"), reports.failed);

		// movie data whose app version entry lacks its number
		JSONArray versions = server.settings.getJSONArray("app_version");
		// An app_version entry without its number makes the initial data task report a single
		// JSONException failure; the setting is restored in finally for later tests.
		server.settings.put("app_version", new JSONArray("[{\"platform\": \"android\"}]"));
		try {
			app.capInit(new SparseArray<Object>());
			InitialDataTask initial = new InitialDataTask(new DataManager<MovieData>());
			reports = new Reports<Void>();
			initial.setOnCompletedListener(reports);
			initial.run();
			assertEquals(Arrays.asList("JSONException"), reports.failed);
		} finally {
			server.settings.put("app_version", versions);
		}

		// the server refuses the food order step
		BookingFoodTask food = new BookingFoodTask("client", "T1", new ArrayList<BookingFood>());
		// The server refuses this order step; the task reports one failure, no success, and
		// getError then returns 1.
		reports = new Reports<Void>();
		food.setOnCompletedListener(reports);
		food.run();
		assertEquals(0, reports.succeeded);
		assertEquals(1, reports.failed.size());
		assertEquals(1, food.getError());
	}

	@Test
	public void imageLoaderShowsAFileAUrlAndALocalDrawable() throws Exception {
		File file = new File(app.getCacheDir(), "small.png");
		FileOutputStream out = new FileOutputStream(file);
		// A 7 x 5 PNG written to the cache; the loader must show it at its full width of 7.
		Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		assertEquals(7, show(null, file).getWidth());

		// The URL load must both show the 240-pixel-wide picture and leave it in the cache file
		// urlToCacheFile names.
		String url = app.processImageUrl("poster_loader.png", true, true);
		assertEquals(240, show(url, app.urlToCacheFile(url)).getWidth());
		assertTrue(app.urlToCacheFile(url).exists());

		// A local: prefix names a drawable resource; the loader must show it at the width
		// BitmapFactory decodes it to.
		int width = BitmapFactory.decodeResource(app.getResources(), R.drawable.errorimg_mid).getWidth();
		assertEquals(width, show("local:errorimg_mid", new File("local:errorimg_mid")).getWidth());
	}

	@Test
	public void fileImageLoaderLeavesAFileThatIsNoImageBlank() throws Exception {
		// As on a device: what is no image decodes to null.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		File file = new File(app.getCacheDir(), "broken.png");
		FileOutputStream out = new FileOutputStream(file);
		out.write("no image".getBytes());
		out.close();
		// 1 << 20 = 1,048,576 is set as the image cache's maximum.
		GlobalImageCache.setMaxCache(1 << 20);
		ImageView view = new ImageView(Robolectric.buildActivity(Activity.class).setup().get());
		// Both constructor forms load the same broken file into one view; the view ends with a
		// BitmapDrawable that holds no bitmap, not with an exception.
		new FileImageLoaderTask(view, 10, true).execute(file).get(10, TimeUnit.SECONDS);
		new FileImageLoaderTask(view, 10, false, true).execute(file).get(10, TimeUnit.SECONDS);
		settle();
		assertNull(((BitmapDrawable) view.getDrawable()).getBitmap());
	}

	@Test
	@Config(qualifiers = "small-mdpi")
	public void configuratorsReportASmallScreen() {
		// Both configurators must report a small screen under the small-mdpi qualifier set on this
		// test.
		assertTrue(new AdvancedConfigurator(app, false).isSmallScreen());
		assertTrue(new DefaultConfigurator(Robolectric.buildActivity(Activity.class).setup().get()).isSmallScreen());
	}

	/** Each batch of background worklets runs on its own execute, and their listener hears of each. */
	@Test
	public void workletExecutorRunsEachBatchAndTellsTheWorkletsListener() throws Exception {
		// ran hears the executor's completion and heard the worklets' listener; heard is polled
		// without waiting, so workCompleted must come before the executor's onCompleted.
		final LinkedBlockingQueue<Integer> heard = new LinkedBlockingQueue<Integer>(), ran = new LinkedBlockingQueue<Integer>();
		WorkletListener listener = new WorkletListener() {
			public void workCompleted(boolean result, int category, int id) {
				heard.add(id);
			}

			public void workCanceled(int category, int id) {
			}
		};
		WorkletManager wm = new WorkletManager();
		for (int id = 1; id <= 2; id++) {
			wm.addWorklet(new Worklet(id, Worklet.CATEGORY_LOAD_DATA, Worklet.PRI_MEDIUM, listener) {
				public boolean work() {
					return true;
				}
			});
			if (id == 1) {
				// Added once, on the first pass; the second batch still reports through it, so the
				// listener stays on the executor across executes.
				wm.getWorkletExecutor(Worklet.CATEGORY_LOAD_DATA).addOnCompleteListener(new WorkletExecutor.OnCompleteListener() {
					public void onCompleted(int category, int[] ids) {
						// Each batch holds one worklet, so ids[0] is the id of that batch's
						// worklet.
						ran.add(ids[0]);
					}
				});
			}
			// Each execute must run only the worklet added since the previous one.
			wm.execute();
			assertEquals(Integer.valueOf(id), ran.poll(10, TimeUnit.SECONDS));
			assertEquals(Integer.valueOf(id), heard.poll());
		}
	}

	/** A change the main screen handles itself, other than orientation, reaches the platform's part. */
	@Test
	public void keyboardChangeReachesThePlatform() {
		MainActivity main = startMain();
		Configuration cfg = new Configuration(main.getResources().getConfiguration());
		// Flips keyboardHidden from whatever the current configuration holds, so the change is
		// never only an orientation change.
		cfg.keyboardHidden = cfg.keyboardHidden == Configuration.KEYBOARDHIDDEN_YES ? Configuration.KEYBOARDHIDDEN_NO
				: Configuration.KEYBOARDHIDDEN_YES;
		// As the platform does: it throws when onConfigurationChanged leaves mCalled unset.
		ReflectionHelpers.setField(main, "mCalled", false);
		// mCalled being true afterwards shows that MainActivity's onConfigurationChanged called up
		// to Activity's.
		controller.configurationChange(cfg);
		assertTrue((Boolean) ReflectionHelpers.getField(main, "mCalled"));
	}

	/** Loads as the lists do and returns the bitmap the view shows. */
	private Bitmap show(String uri, File file) {
		// The view is not attached to any window; only its drawable is read.
		final ImageView view = new ImageView(app);
		ImageLoaderTask.Options opts = new ImageLoaderTask.Options(2);
		opts.srcUri = uri;
		opts.srcFile = file;
		opts.postAniId = R.anim.fade_in;
		// The task starts loading from its constructor, so nothing calls execute and the result is
		// read off the view once the drawable is set.
		new ImageLoaderTask(view, opts);
		waitUntil(() -> view.getDrawable() != null);
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}
}
