/*
 * Configures the device from the activity's display width alone. It never reports a tablet, skips
 * strict mode and reports no hardware acceleration.
 */
package com.evvirel.config;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;

public class DefaultConfigurator implements Configurator {

	private boolean isSmall = false;
	
	public DefaultConfigurator(Activity act){
		Display display = act.getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		
		// The width is in raw pixels, not dp, so a 480-pixel-wide screen counts as normal and a
		// 320-pixel one as small.
		if(dm.widthPixels < 420){
			isSmall = true;
		}else{
			isSmall = false;
		}
	}
	
	@Override
	public boolean isTabletVersion() {
		return false;
	}

	@Override
	public boolean isSmallScreen() {
		return isSmall;
	}

	@Override
	public void strictMode() {
		//ignore for old version.
	}

	@Override
	public boolean isHardwareAccelerated(ImageView view) {
		return false;
	}

	@Override
	public void disableHardwareAccelerated(View view) {
		//ignore
	}

}
