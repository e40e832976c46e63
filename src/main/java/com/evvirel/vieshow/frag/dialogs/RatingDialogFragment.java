/*
 * Lets the user pick a star rating and toggle sharing, then hands both to the listener.
 * onCreateView reads rating_type, rating and share from the arguments, shows one of two rating
 * bars and hides the other, and skins the share and confirm buttons. A click on the share button
 * flips the share flag and its image. A confirm click with zero stars asks the host MainActivity
 * for an info dialog and leaves this one open; otherwise it reports the stars and the share flag
 * and dismisses the dialog.
 */
package com.evvirel.vieshow.frag.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evvirel.config.Config;
import com.evvirel.vieshow.ApplicationSettings;
import com.evvirel.vieshow.MainActivity;
import com.evvirel.vieshow.R;
import com.evvirel.vieshow.frag.BaseFragment;

public class RatingDialogFragment extends BaseDialogFragment implements OnClickListener{

	/**
	 * Whichever of the two layout bars matches rating_type; onClick reads the chosen stars from
	 * it.
	 */
	private RatingBar ratingbar;
	private ImageButton btnShare;
	/**
	 * Starts from the share argument, which is false when absent, and is flipped by each share
	 * click.
	 */
	private boolean share; 
	
	Drawable getDrawable(int id) {
		return app.getDrawable2(id);
	}
	
	Drawable getDrawable(int id, boolean cache) {
		return app.getDrawable(id, cache);
	}
	
	private StateListDrawable getMainMenuButtonDrawable() {
		StateListDrawable mainButtonState = new StateListDrawable();
		mainButtonState.addState(new int[]{-android.R.attr.state_pressed},
								getDrawable(R.drawable.main_05_1, true));
		
		mainButtonState.addState(new int[]{android.R.attr.state_pressed},
								getDrawable(R.drawable.main_05_2, true));
		
		return mainButtonState;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		app = ApplicationSettings.getInstance();
		// 2 selects the "showing" rating texts and bar, anything else the "upcoming" ones
		int ratingType = getArguments().getInt("rating_type");
		
		View v = inflater.inflate(R.layout.dialog_rating, container, false);
		v.findViewById(R.id.dialog).setBackgroundDrawable(getDrawable(R.drawable.popask_01));
		
		((TextView)v.findViewById(R.id.rating_desc_zh)).setText(ratingType == Config.RATING_SHOWING ? R.string.rating_rating_showing_zh : R.string.rating_rating_upcoming_zh);
		((TextView)v.findViewById(R.id.rating_desc_en)).setText(ratingType == Config.RATING_SHOWING ? R.string.rating_rating_showing_en : R.string.rating_rating_upcoming_en);
		if(ratingType == Config.RATING_SHOWING) {
			ratingbar = (RatingBar) v.findViewById(R.id.rating_ratingbar_showing);
			v.findViewById(R.id.rating_ratingbar_upcoming).setVisibility(View.GONE);
		} else {
			ratingbar = (RatingBar) v.findViewById(R.id.rating_ratingbar_upcoming);
			v.findViewById(R.id.rating_ratingbar_showing).setVisibility(View.GONE);
		}
		// The integer rating argument seeds the bar; a missing key gives 0, which confirm treats
		// as no selection.
		ratingbar.setRating(getArguments().getInt("rating"));
		
		share = getArguments().getBoolean("share");
		btnShare = (ImageButton)v.findViewById(R.id.rating_facebook);
		// The image tracks share: the first drawable for true, the second for false, matching the
		// toggle in onClick.
		btnShare.setImageResource(share ? R.drawable.e1_2_10_1 : R.drawable.e1_2_10_2);
		btnShare.setOnClickListener(this);
		if (app.isHandset()) {
			btnShare.setBackgroundDrawable(getMainMenuButtonDrawable());	
		} else {
			BaseFragment.setViewBackgroundWithoutResettingPadding(btnShare, getMainMenuButtonDrawable());
		}
		
		dialogYes = (Button) v.findViewById(R.id.confirm);
		dialogYes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.popask_02_1, 0, 0, 0);
		dialogYes.setOnClickListener(this);
		if (app.isHandset()) {
			dialogYes.setBackgroundDrawable(getMainMenuButtonDrawable());
		} else {
			BaseFragment.setViewBackgroundWithoutResettingPadding(dialogYes, getMainMenuButtonDrawable());
		}
		
		app = (ApplicationSettings) getActivity().getApplication();
		
		return v;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    // Use the Builder class for convenient dialog construction
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    
	    Dialog d = builder.create();
	    d.getWindow().getAttributes().windowAnimations = R.style.Animations_moveupWindow;
	    d.show();
	    return d;
	}
	
	@Override
	public void onClick(View v) {
		if (v == dialogYes) {
			// Zero stars keeps the dialog open; the host activity must be a MainActivity for the
			// info call, or the cast throws.
			if(ratingbar.getRating() == 0) {
				((MainActivity)getActivity()).showInfoDialogAdditional("未選擇星等。", "NO STARS SELECTED");
			} else {
				if (listener != null && ratingbar.getRating() != 0) {
					// Unlike the other dialogs, type carries the star count, truncated by the cast
					// so 4.5 stars would pass 4, and yes carries the share flag.
					listener.onSelect( (int) ratingbar.getRating(), share);
				}
				getDialog().dismiss();
			}
		} else if (v == btnShare) {
			// Only the flag and icon change here; nothing reaches the listener until confirm.
			share = !share;
			btnShare.setImageResource(share ? R.drawable.e1_2_10_1 : R.drawable.e1_2_10_2);
		}
		
	}
}
