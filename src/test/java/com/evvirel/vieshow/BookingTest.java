package com.evvirel.vieshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evvirel.vieshow.frag.booking.BookingSetupFragment;

@Config(shadows = BookingTest.ShadowSeatSurface.class)
public class BookingTest extends AppTestCase {

	/**
	 * The host's part for the seat views: a surface exists once the view is laid out, and each
	 * frame records where every seat label was drawn, over which seat colour.
	 */
	@Implements(SurfaceView.class)
	public static class ShadowSeatSurface extends ShadowSurfaceView {
		final Holder holder = new Holder();

		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}

		class Holder extends FakeSurfaceHolder {
			volatile Map<String, int[]> seats = new HashMap<String, int[]>();

			@Override
			public Canvas lockCanvas() {
				if (realView.getWidth() == 0 || realView.getHeight() == 0) return null;
				final Map<String, int[]> frame = new HashMap<String, int[]>();
				return new Canvas(Bitmap.createBitmap(realView.getWidth(), realView.getHeight(), Bitmap.Config.ARGB_8888)) {
					int[] last;

					@Override
					public void drawRect(Rect r, Paint p) {
						last = new int[] { r.centerX(), r.centerY(), p.getColor() };
					}

					@Override
					public void drawText(String text, float x, float y, Paint p) {
						frame.put(text, last);
						seats = frame;
					}
				};
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
			}
		}
	}

	static Map<String, int[]> seatsShown(View zoom) {
		return ((ShadowSeatSurface) Shadow.extract(zoom)).holder.seats;
	}

	static void touch(View v, int action, int[] at) {
		MotionEvent e = MotionEvent.obtain(0, 0, action, at[0], at[1], 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	static void tap(View v, int[] at) {
		touch(v, MotionEvent.ACTION_DOWN, at);
		touch(v, MotionEvent.ACTION_UP, at);
	}

	static View page(MainActivity main) {
		return shownFragment(main).getView();
	}

	static View dialog(MainActivity main) {
		Fragment d = main.getSupportFragmentManager().findFragmentByTag("dialog");
		return d == null ? null : d.getView();
	}

	static void dump(View v, String indent) {
		String s = v.getClass().getSimpleName() + " " + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "") + " vis=" + v.getVisibility();
		if (v instanceof TextView) s += " '" + ((TextView) v).getText() + "'";
		System.out.println(indent + s);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
	}

	static Button timeButton(View root, String time) {
		ArrayList<View> found = new ArrayList<View>();
		root.findViewsWithText(found, time, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) if (v instanceof Button && v.getTag() != null) return (Button) v;
		return null;
	}

	@Test
	public void explore() {
		final MainActivity main = startMain();
		click(page(main), R.id.poster_booking);
		settle();
		click(dialog(main), R.id.yes);
		android.location.LocationManager lm = (android.location.LocationManager) main.getSystemService(android.content.Context.LOCATION_SERVICE);
		android.location.Location loc = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		loc.setLatitude(25.012); loc.setLongitude(121.466); loc.setTime(System.currentTimeMillis());
		org.robolectric.Shadows.shadowOf(lm).simulateLocation(loc);
		settle();
		System.out.println("DESC " + ((TextView) page(main).findViewById(R.id.booking_top_menu_desc)).getText());
		click(page(main), R.id.news);
		settle();
		for (Fragment f : main.getSupportFragmentManager().getFragments()) System.out.println("F " + f);
		com.fourmob.datetimepicker.date.DatePickerDialog dp = null;
		for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof com.fourmob.datetimepicker.date.DatePickerDialog) dp = (com.fourmob.datetimepicker.date.DatePickerDialog) f;
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.add(java.util.Calendar.DATE, 1);
		((android.app.DatePickerDialog) dp.getDialog()).getDatePicker().updateDate(c.get(1), c.get(2), c.get(5));
		settle();
		System.out.println("DESC " + ((TextView) page(main).findViewById(R.id.booking_top_menu_desc)).getText());
		dump(page(main), "");
		timeButton(page(main), "19:00").performClick();
		settle();
		System.out.println("FRAG " + shownFragment(main));
		click(page(main), R.id.agreement_confirm_container);
		settle();
		System.out.println("FRAG " + shownFragment(main));
		View form = main.getSupportFragmentManager().findFragmentByTag("login").getView();
		((android.widget.EditText) form.findViewById(R.id.profile_name)).setText("alice");
		((android.widget.EditText) form.findViewById(R.id.profile_password)).setText("alice123");
		((android.widget.EditText) form.findViewById(R.id.profile_phone)).setText("0912345678");
		click(form, R.id.login_logout);
		settle();
		System.out.println("FRAG " + shownFragment(main));
		dump(page(main), "");
		click(page(main), R.id.booking_step_2);
		settle();
		System.out.println("FRAG " + shownFragment(main));
		dump(page(main), "");
		click(page(main), R.id.booking_step_2_ticket_count);
		org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		settle();
		click(page(main), R.id.booking_ok);
		settle();
		System.out.println("FRAG " + shownFragment(main));
		dump(page(main), "");
		click(page(main), R.id.booking_step_3);
		settle();
		try { Thread.sleep(1500); } catch (Exception e) {}
		settle();
		System.out.println("FRAG " + shownFragment(main));
		View zoom = page(main).findViewById(R.id.booking_step_3_view_magnified);
		System.out.println("ZOOM " + zoom.getWidth() + "x" + zoom.getHeight());
		for (Map.Entry<String, int[]> e : seatsShown(zoom).entrySet()) System.out.println("SEAT " + e.getKey() + " " + java.util.Arrays.toString(e.getValue()) + " " + Integer.toHexString(e.getValue()[2]));
		tap(zoom, seatsShown(zoom).get("E5"));
		tap(zoom, seatsShown(zoom).get("E6"));
		settle();
		for (Map.Entry<String, int[]> e : seatsShown(zoom).entrySet()) if (e.getValue()[2] != 0xffcccccc) System.out.println("SEAT " + e.getKey() + " " + java.util.Arrays.toString(e.getValue()) + " " + Integer.toHexString(e.getValue()[2]));
		click(page(main), R.id.booking_ok);
		settle();
		System.out.println("FRAG " + shownFragment(main));
		dump(page(main), "");
		click(page(main), R.id.booking_step_4);
		settle();
		System.out.println("FRAG " + shownFragment(main));
		dump(page(main), "");
		if (dialog(main) != null) dump(dialog(main), "D ");
	}
}
