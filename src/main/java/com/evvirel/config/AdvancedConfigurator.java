/*
 * Works out the device's screen class from the size bits of the resource configuration's
 * screenLayout. The constructor computes the tablet and small flags once, and the getters return
 * them unchanged. The hardware-acceleration methods answer false and do nothing, so that
 * subclasses can supply them.
 */
package com.evvirel.config;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ImageView;

public class AdvancedConfigurator implements Configurator{
	
	private boolean isTablet, isSmall;
	private final boolean strict;
	
	public AdvancedConfigurator(Context ctx, boolean strict){
		this.strict = strict;
		
		int screenSize = ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		
		// Only the small, normal and large sizes count as handsets. Any other size value, such as
		// xlarge or undefined, sets isTablet to true.
		if(screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE  || 
				screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL ||
						screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL){
			isTablet = false;
		}else{
			isTablet = true;
		}
		
		
		if((ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
				== Configuration.SCREENLAYOUT_SIZE_SMALL){
			isSmall = true;
		}else{
			isSmall = false;
		}
	}
	
	@Override
	public boolean isTabletVersion() {
		return isTablet;
	}

	@Override
	public boolean isSmallScreen() {
		return isSmall;
	}

	@Override
	public void strictMode() {
		try{
			// The call runs only when strict was passed and the platform class
			// android.os.StrictMode can be loaded. Otherwise nothing happens.
			if(strict && Class.forName("android.os.StrictMode") != null){
				StrictMode.strictMode();
			}
		}catch (ClassNotFoundException e) {
			//ignore if class not found.
		}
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
