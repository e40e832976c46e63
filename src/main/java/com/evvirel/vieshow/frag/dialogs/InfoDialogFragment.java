/*
 * Shows a single-button information dialog whose texts and type code come from the arguments
 * bundle. onCreateView inflates the layout, skins the OK button with a pressed/unpressed drawable
 * and calls setupView, which fills the two text views and hooks up the click handler. A click
 * always reports yes as true to the listener. It then dismisses the dialog unless
 * setAutoDismiss(false) was called.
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
import android.widget.TextView;

import com.evvirel.vieshow.ApplicationSettings;
import com.evvirel.vieshow.R;
import com.evvirel.vieshow.frag.BaseFragment;

public class InfoDialogFragment extends BaseDialogFragment implements OnClickListener{

	/**
	 * When false, a click still notifies the listener but the dialog stays open, so whoever holds
	 * the listener has to close it.
	 */
	private boolean autoDismiss = true;

	
	Drawable getDrawable(int id) {
		return app.getDrawable2(id);
	}
	
	Drawable getDrawable(int id, boolean cache) {
		return app.getDrawable(id, cache);
	}
	
	/**
	 * The unpressed state is listed first; a pressed button fails that set and falls through to
	 * the second entry.
	 */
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
		
		View v = inflater.inflate(R.layout.dialog_info, container, false);
		v.findViewById(R.id.dialog).setBackgroundDrawable(getDrawable(R.drawable.popask_01));
		
		dialogYes = (Button) v.findViewById(R.id.dialog_ok);
		
		if (app.isHandset()) {
			dialogYes.setBackgroundDrawable(getMainMenuButtonDrawable());
		} else {
			BaseFragment.setViewBackgroundWithoutResettingPadding(dialogYes, getMainMenuButtonDrawable());
		}
		
		setupView(v);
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
	
	private void setupView(View view) {
		// getArguments() must not be null here, because its strings are read directly.
		dialogZh = (TextView) view.findViewById(R.id.dialog_zh);
		dialogZh.setText(getArguments().getString("text_zh"));
		
		dialogEn = (TextView) view.findViewById(R.id.dialog_en);
		dialogEn.setText(getArguments().getString("text_en"));
		
		dialogYes.setOnClickListener(this);
		dialogYes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.popask_02_1, 0, 0, 0);
		
		app = (ApplicationSettings) getActivity().getApplication();
		
	}
	
	@Override
	public void onClick(View v) {
		if (listener != null) {
			// The single button always answers yes, so the listener can only tell dialogs apart by
			// the type argument, which is 0 when absent.
			listener.onSelect(getArguments().getInt("type"), true);
		}
		
		if (autoDismiss) {
			getDialog().dismiss();
		}
		
	}

	public void setAutoDismiss(boolean autoDismiss) {
		this.autoDismiss = autoDismiss;
	}
}
