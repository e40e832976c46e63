/*
 * Animates a view's layout height to show or hide it. The direction is fixed at construction from
 * the view's visibility. An opening animation measures the view, sets its height to 0 and makes it
 * VISIBLE at once. Each frame then writes an interpolated height into the shared LayoutParams and
 * requests a layout. The last frame restores the saved height and hides a closing view.
 */
package com.evvirel.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Opens a GONE target (height from 0 up to its measured height) or closes a visible one (height
 * down to 0). The target is VISIBLE while it moves and is GONE after a close; its own layout
 * height is put back at the end, before the listener hears onAnimationEnd.
 */
public class ExpandAnimation extends Animation {
	private final View target;
	private final ViewGroup.LayoutParams params;
	private final int originalHeight;
	private final int fromHeight;
	private final int toHeight;
	private final boolean expanding;
	/**
	 * Set on the final frame so the restore runs once; any later call returns at once and cannot
	 * overwrite the restored height.
	 */
	private boolean ended;

	public ExpandAnimation(View target, int durationMs) {
		this.target = target;
		params = target.getLayoutParams();
		originalHeight = params.height;
		setDuration(durationMs);

		// INVISIBLE counts as hidden too, so an INVISIBLE view opens rather than closes.
		expanding = target.getVisibility() != View.VISIBLE;
		if (expanding) {
			View parent = (View) target.getParent();
			int width = parent == null ? 0 : parent.getWidth();
			// Measuring AT_MOST the parent's width gives wrapping content its height at that
			// width; with no parent or a zero width, both dimensions are unspecified.
			target.measure(width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST)
					: View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			fromHeight = 0;
			toHeight = target.getMeasuredHeight();
			// Zeroed before the view turns VISIBLE, so the first layout shows no full-height
			// flash.
			params.height = 0;
			target.setVisibility(View.VISIBLE);
		} else {
			// Uses the laid-out pixel height, because params.height may be a mode such as
			// WRAP_CONTENT rather than a size.
			fromHeight = target.getHeight();
			toHeight = 0;
		}
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		if (ended) return;
		if (interpolatedTime < 1.0f) {
			// Truncates toward zero: from 0 to 200 at time 0.25 gives 50.
			params.height = fromHeight + (int) ((toHeight - fromHeight) * interpolatedTime);
		} else {
			ended = true;
			// Puts back the saved value, for example WRAP_CONTENT, rather than toHeight, so the
			// view goes on sizing itself afterwards.
			params.height = originalHeight;
			if (!expanding) target.setVisibility(View.GONE);
		}
		target.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
