/*
 * Shows a progress dialog with no buttons. onCreateView inflates the layout, finds the progress
 * bar and fills the two text views from the text_zh and text_en arguments. Callers then drive the
 * bar through setMaxProgress and setProgress.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvirel.vieshow.ApplicationSettings;
import com.evvirel.vieshow.R;

public class ProgressDialogFragment extends BaseDialogFragment implements OnClickListener{

	/**
	 * Assigned only in onCreateView, so setProgress and setMaxProgress need the view to exist
	 * first; before that they would dereference null.
	 */
	private ProgressBar progressBar;
	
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
		View v = inflater.inflate(R.layout.dialog_progress, container, false);
		// The background is fetched through the settings object assigned just above, so app must
		// be set before this call.
		v.findViewById(R.id.dialog).setBackgroundDrawable(getDrawable(R.drawable.popask_01));
		
		progressBar = (ProgressBar) v.findViewById(R.id.dialog_progress);
		
		setupView(v);
		return v;
	}
	
	/**
	 * ProgressBar keeps progress between 0 and the current max; for example, max 200 and progress
	 * 50 fills a quarter of the bar.
	 */
	public void setProgress(int progress) {
		progressBar.setProgress(progress);
	}
	
	/**
	 * Call this before setProgress when the total differs from the bar's default. With the default
	 * max of 100, progress 150 is clamped to 100 and stays there after a later setMax(200).
	 */
	public void setMaxProgress(int maxProgress) {
		progressBar.setMax(maxProgress);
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
	
	private void setupView(View view) {
		dialogZh = (TextView) view.findViewById(R.id.dialog_zh);
		dialogZh.setText(getArguments().getString("text_zh"));
		
		dialogEn = (TextView) view.findViewById(R.id.dialog_en);
		dialogEn.setText(getArguments().getString("text_en"));
		
		app = (ApplicationSettings) getActivity().getApplication();
		
	}
	
	@Override
	public void onClick(View v) {
		if (listener != null) {
			listener.onSelect(getArguments().getInt("type"), true);
		}
		getDialog().dismiss();
	}
}
