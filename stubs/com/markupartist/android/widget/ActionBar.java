// Stand-in for the markupartist ActionBar widget (the app's modified version): a bar with a home
// action, a title and a row of actions, built from the app's actionbar layouts.
package com.markupartist.android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvirel.vieshow.R;

public class ActionBar extends RelativeLayout implements View.OnClickListener {

	/**
	 * Told of every tap on the home button or an action; clicked is false when the tap was
	 * ignored because the bar or the action was disabled.
	 */
	public interface OnClickedListener {
		void onClicked(boolean clicked);
	}

	private final ImageView homeBtn;
	private final TextView title;
	private final LinearLayout actions;
	private AbstractAction homeAction;
	private OnClickedListener onClickedListener;
	private Animation[] titleAnimations;
	private boolean enabled = true;
	private int leadingCount;

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.actionbar, this);
		homeBtn = (ImageView) findViewById(R.id.actionbar_home_btn);
		title = (TextView) findViewById(R.id.actionbar_title);
		actions = (LinearLayout) findViewById(R.id.actionbar_actions);
		homeBtn.setOnClickListener(this);
	}

	public void setActionbarBackground(Drawable d) {
		setBackgroundDrawable(d);
	}

	public void setHomeAction(AbstractAction action) {
		homeAction = action;
		action.bind(homeBtn);
	}

	public AbstractAction getHomeAction() {
		return homeAction;
	}

	/**
	 * Actions made with leading true stay in the order added, before the others, so an action
	 * added earlier without it (the right-menu button) keeps the outer end of the row.
	 */
	public void addAction(AbstractAction action) {
		ImageView item = (ImageView) LayoutInflater.from(getContext()).inflate(R.layout.actionbar_item, actions, false);
		item.setOnClickListener(this);
		action.bind(item);
		if (action.leading)
			actions.addView(item, leadingCount++);
		else
			actions.addView(item);
	}

	public void removeAllActions() {
		actions.removeAllViews();
		leadingCount = 0;
	}

	public void setTitle(int resId, int borderIndex) {
		setTitle(getContext().getText(resId), borderIndex);
	}

	/**
	 * With title animations set, the new title slides in from the left border (borderIndex 0) or
	 * from the right one (any other index).
	 */
	public void setTitle(CharSequence text, int borderIndex) {
		title.setText(text);
		if (titleAnimations != null)
			title.startAnimation(titleAnimations[borderIndex == 0 ? 2 : 3]);
	}

	/**
	 * In order: out to the left, out to the right, in from the left, in from the right.
	 */
	public void setTitleAnimation(Animation outLeft, Animation outRight, Animation inLeft, Animation inRight) {
		titleAnimations = new Animation[] { outLeft, outRight, inLeft, inRight };
	}

	public void setEnable(boolean enable) {
		enabled = enable;
	}

	/**
	 * Stops a running title animation and lets go of any pressed button.
	 */
	public void resetState() {
		title.clearAnimation();
		homeBtn.setPressed(false);
		for (int i = 0; i < actions.getChildCount(); i++)
			actions.getChildAt(i).setPressed(false);
	}

	public void setOnClickedListner(OnClickedListener listener) {
		onClickedListener = listener;
	}

	@Override
	public void onClick(View v) {
		AbstractAction action = (AbstractAction) v.getTag();
		boolean clicked = enabled && action != null && action.enabled;
		if (clicked)
			action.performAction(v);
		if (onClickedListener != null)
			onClickedListener.onClicked(clicked);
	}

	public abstract static class AbstractAction {

		private final boolean leading;
		private Drawable normal, pressed;
		private boolean enabled = true;
		private ImageView view;

		public AbstractAction(Drawable normal, Drawable pressed) {
			this(false, normal, pressed);
		}

		public AbstractAction(boolean leading, Drawable normal, Drawable pressed) {
			this.leading = leading;
			this.normal = normal;
			this.pressed = pressed;
		}

		public abstract void performAction(View view);

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public void setDrawable(Drawable normal, Drawable pressed) {
			this.normal = normal;
			this.pressed = pressed;
			if (view != null)
				show();
		}

		private void bind(ImageView v) {
			view = v;
			v.setTag(this);
			show();
		}

		private void show() {
			StateListDrawable d = new StateListDrawable();
			d.addState(new int[] { android.R.attr.state_pressed }, pressed);
			d.addState(new int[0], normal);
			view.setImageDrawable(d);
		}
	}
}
