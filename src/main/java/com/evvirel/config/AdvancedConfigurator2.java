/*
 * Adds real hardware-acceleration handling to the inherited screen classification, using View
 * methods from API 11. The factory builds this class only on Honeycomb or later, which is why the
 * NewApi lint check is suppressed.
 */
package com.evvirel.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

@SuppressLint("NewApi")
public class AdvancedConfigurator2 extends AdvancedConfigurator{

	
	public AdvancedConfigurator2(Context ctx, boolean strict) {
		super(ctx, strict);
	}
	
	@Override
	public boolean isHardwareAccelerated(ImageView view) {
		return view.isHardwareAccelerated();
	}

	@Override
	public void disableHardwareAccelerated(View view) {
		view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
}
