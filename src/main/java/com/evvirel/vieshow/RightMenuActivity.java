/*
 * Shows the right-side slide-out menu as its own full-screen activity. onCreate sets window
 * features before super.onCreate, activates SlideoutHelper, then sizes the menu placeholder and
 * its shadow to start getSubScreenWidthOffset() pixels from the left before adding
 * RightMenuFragment. curPage round-trips through saved state, and a restore with page 0 sends the
 * user to MainActivity instead. Back closes the slide-out instead of finishing, and animation
 * pause and resume follow the activity lifecycle.
 */
package com.evvirel.vieshow;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evvirel.vieshow.frag.menu.RightMenuFragment;
import com.korovyansk.android.slideout.SlideoutHelper;

public class RightMenuActivity extends FragmentActivity {
	private static final String CUR_PAGE = "curPage";
	
	private ApplicationSettings app;
	private SlideoutHelper mSlideoutHelper;
	private int curPage;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		app = (ApplicationSettings) getApplication();
		// The window feature and fullscreen flag are applied before super.onCreate, since
		// requestWindowFeature must come before any content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (!app.isTabletVersion()) {
		}
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setAttributes(attrs);
		
		
		super.onCreate(savedInstanceState);
		mSlideoutHelper = new SlideoutHelper(this, true);
		mSlideoutHelper.activate();
		int width = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
		
		FrameLayout slideoutPlaceholder = (FrameLayout) findViewById(R.id.slideout_placeholder);
		// The placeholder keeps its height and is shifted right by the offset; a 720-pixel screen
		// with offset 100 gives a 620-pixel-wide menu at x 100.
		AbsoluteLayout.LayoutParams slidedoutLp = new AbsoluteLayout.LayoutParams(
				width - app.getSubScreenWidthOffset(),
				slideoutPlaceholder.getLayoutParams().height,
				app.getSubScreenWidthOffset(),
				0);
		slideoutPlaceholder.setLayoutParams(slidedoutLp);
		
		ImageView shadowView = (ImageView) findViewById(R.id.slidedout_shadow);
		Drawable drawable = new ThemeManager(app).getDrawable(R.drawable.main_11_shadow_left);
		shadowView.setImageDrawable(drawable);
		// The shadow uses its drawable's intrinsic width and starts at the same x as the menu,
		// along its left edge.
		AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(
				drawable.getIntrinsicWidth(),
				slidedoutLp.height,
				app.getSubScreenWidthOffset(),
				0);
		shadowView.setLayoutParams(lp);
		shadowView.setVisibility(View.VISIBLE);
		
		// curPage is taken from the app on a fresh start, and from the saved state on a restore.
		if (savedInstanceState == null) {
			curPage = app.getCurrentPage();
		} else {
			curPage = savedInstanceState.getInt(CUR_PAGE);
		}
		
		// Restored without a current page: go back to the main screen
		if (curPage == 0 && savedInstanceState != null) {
			initMain(savedInstanceState);
		} else {
			// A fresh start, or a restore with a non-zero page, adds the menu fragment and opens
			// the slide-out.
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.slideout_placeholder, new RightMenuFragment(), "right_menu")
					.commit();
			mSlideoutHelper.open();
			app.updateAnimationSetting(this, R.id.slideout_base);
		}
	}
	
	public void initMain(Bundle savedInstanceState) {
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(CUR_PAGE, curPage);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning true consumes Back, so the activity is not finished by the default
			// handling here.
			mSlideoutHelper.close();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	public SlideoutHelper getSlideoutHelper() {
		return mSlideoutHelper;
	}
	
	public void onDestroy() {
		super.onDestroy();
		// The helper is recycled after super.onDestroy has run.
		mSlideoutHelper.recycle();
	}
	
	public void onPause() {
		super.onPause();
		
		app.pauseAnimation();
	}
	
	public void onResume() {
		super.onResume();
		
		app.resumeAnimation();
	}
}
