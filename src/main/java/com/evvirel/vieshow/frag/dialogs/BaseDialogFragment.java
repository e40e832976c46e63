/*
 * State shared by the dialog subclasses: two text views, a yes button, the selection listener and
 * the settings object.
 */
package com.evvirel.vieshow.frag.dialogs;

import android.support.v4.app.DialogFragment;
import android.widget.Button;
import android.widget.TextView;

import com.evvirel.vieshow.ApplicationSettings;

public class BaseDialogFragment  extends DialogFragment {

	protected TextView dialogZh, dialogEn;
	protected Button dialogYes;
	protected OnSelectListener listener;
	protected ApplicationSettings app;
	
	
	public void setOnSelectListener(OnSelectListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Each subclass decides what type and yes carry.
	 */
	public interface OnSelectListener {
		
		public void onSelect(int type, boolean yes);
	}
}
