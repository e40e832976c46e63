/*
 * Gives a view and every view below it a random see-through light background, so layout bounds
 * show up while debugging.
 */
package com.evvirel.util;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import java.util.Random;

public class UtilsDebug {

	private static final Random random = new Random();

	public static void dbgColorize( View view, boolean resetIfNotNull ) {
		
		{
			Drawable bg = view.getBackground();
			// Image or other drawable backgrounds are kept unless resetIfNotNull is set, while
			// empty and plain-color backgrounds are always replaced.
			if( resetIfNotNull || bg == null || bg instanceof ColorDrawable ) {
				// Alpha is 160 of 255 and each channel falls in 176..239; for example, draws of 0,
				// 63 and 30 give the color (176, 239, 206).
				view.setBackgroundColor( Color.argb(160, 176+random.nextInt(64), 176+random.nextInt(64), 176+random.nextInt(64) ) );
			}
		}

		if( view instanceof ViewGroup ) {
			ViewGroup vg = (ViewGroup) view;
			for( int i=0; i<vg.getChildCount(); ++i ) {
				dbgColorize( vg.getChildAt(i), resetIfNotNull );
			}
		}
		
	}

}
