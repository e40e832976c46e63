/*
 * Shows a two-button yes/no dialog whose texts and type code come from the arguments bundle, and
 * reports the choice through the inherited listener. onCreateView inflates the layout, skins both
 * buttons with the same pressed/unpressed drawable and then calls setupView. setupView needs both
 * buttons already found, because it attaches the click handler and icons to them. A click passes
 * the type argument and whether the yes button was pressed to the listener, then dismisses the
 * dialog.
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

public class ConfirmDialogFragment extends BaseDialogFragment implements OnClickListener{

	private Button dialogNo;
	
	
	Drawable getDrawable(int id) {
		return app.getDrawable2(id);
	}
	
	Drawable getDrawable(int id, boolean cache) {
		return app.getDrawable(id, cache);
	}
	
	/**
	 * StateListDrawable uses the first state set that matches, so the unpressed image shows until
	 * the button is pressed and the second entry takes over. Each call builds a new instance, so
	 * each button gets its own drawable.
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
		View v = inflater.inflate(R.layout.dialog_confirm, container, false);
		v.findViewById(R.id.dialog).setBackgroundDrawable(getDrawable(R.drawable.popask_01));
		
		dialogYes = (Button) v.findViewById(R.id.yes);
		
		// Handsets set the background directly; other devices use BaseFragment's helper instead.
		if (app.isHandset()) {
			dialogYes.setBackgroundDrawable(getMainMenuButtonDrawable());
		} else {
			BaseFragment.setViewBackgroundWithoutResettingPadding(dialogYes, getMainMenuButtonDrawable());
		}
		
		dialogNo = (Button) v.findViewById(R.id.no);
		if (app.isHandset()) {
			dialogNo.setBackgroundDrawable(getMainMenuButtonDrawable());
		} else {
			BaseFragment.setViewBackgroundWithoutResettingPadding(dialogNo, getMainMenuButtonDrawable());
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
		dialogZh = (TextView) view.findViewById(R.id.dialog_zh);
		dialogZh.setText(getArguments().getString("text_zh"));
		
		dialogEn = (TextView) view.findViewById(R.id.dialog_en);
		dialogEn.setText(getArguments().getString("text_en"));
		
		dialogYes.setOnClickListener(this);
		dialogYes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.popask_02_1, 0, 0, 0);
		dialogNo.setOnClickListener(this);
		dialogNo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.popask_02_2, 0, 0, 0);
		
		app = (ApplicationSettings) getActivity().getApplication();
		
	}
	
	@Override
	public void onClick(View v) {
		if (listener != null) {
			// getInt returns 0 when the type argument is missing; yes is true only for the yes
			// button, so any other clicked view reports false.
			listener.onSelect(getArguments().getInt("type"), (v == dialogYes));
		}
		getDialog().dismiss();
	}
}
