// Stand-in for the korovyansk SlideoutHelper (the app's extended version): a menu activity shows a
// screenshot of the screen it came from and slides it aside to uncover its menu.
package com.korovyansk.android.slideout;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.evvirel.vieshow.R;

public class SlideoutHelper {

	private static final int DURATION = 300;

	private static Bitmap sCover;
	private static int sWidth;

	private final Activity mActivity;
	private final boolean mReverse;
	private Bitmap mCover;
	private ImageView mCoverView;
	private int mShift;

	/**
	 * reverse slides the screenshot to the left, uncovering a menu on the right.
	 */
	public SlideoutHelper(Activity activity, boolean reverse) {
		mActivity = activity;
		mReverse = reverse;
	}

	/**
	 * Takes the screenshot of the view viewId for the next activate(). width is how much of the
	 * screenshot stays in sight once the menu is open.
	 */
	public static void prepare(Activity activity, int viewId, int width) {
		View v = activity.findViewById(viewId);
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		sCover = b;
		sWidth = width;
	}

	public void activate() {
		mActivity.setContentView(R.layout.slideout);
		mCover = sCover;
		sCover = null;
		mCoverView = (ImageView) mActivity.findViewById(R.id.slidedout_cover);
		mCoverView.setImageBitmap(mCover);
		mCoverView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		int screen = mActivity.getWindowManager().getDefaultDisplay().getWidth();
		mShift = mReverse ? sWidth - screen : screen - sWidth;
	}

	public void open() {
		moveCover(mShift);
		mCoverView.startAnimation(slide(-mShift, 0));
	}

	public void close() {
		moveCover(0);
		Animation a = slide(mShift, 0);
		a.setAnimationListener(new FinishListener());
		mCoverView.startAnimation(a);
	}

	/**
	 * With fadeOut the screenshot, which shows the page being left, is hidden and the menu fades
	 * away instead of the screenshot sliding back.
	 */
	public void close(boolean fadeOut) {
		if (!fadeOut) {
			close();
			return;
		}
		mCoverView.clearAnimation();
		mCoverView.setVisibility(View.GONE);
		Animation a = new AlphaAnimation(1, 0);
		a.setDuration(DURATION);
		a.setFillAfter(true);
		a.setAnimationListener(new FinishListener());
		mActivity.findViewById(android.R.id.content).startAnimation(a);
	}

	public boolean isLowMemoryDevice() {
		return ((ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE)).isLowRamDevice();
	}

	public void recycle() {
		if (mCoverView != null)
			mCoverView.setImageBitmap(null);
		if (mCover != null)
			mCover.recycle();
		mCover = null;
	}

	private void moveCover(int x) {
		mCoverView.clearAnimation();
		mCoverView.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, x, 0));
	}

	private static Animation slide(int fromX, int toX) {
		Animation a = new TranslateAnimation(fromX, toX, 0, 0);
		a.setDuration(DURATION);
		return a;
	}

	private class FinishListener implements Animation.AnimationListener {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			mActivity.finish();
			mActivity.overridePendingTransition(0, 0);
		}
	}
}
