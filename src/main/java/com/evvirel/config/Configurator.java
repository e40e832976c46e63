/*
 * Declares the device-dependent queries and actions that each configurator implementation answers
 * for its platform level.
 */
package com.evvirel.config;

import android.view.View;
import android.widget.ImageView;

public interface Configurator {
	boolean isTabletVersion();
	boolean isSmallScreen();
	void strictMode();
	boolean isHardwareAccelerated(ImageView view);
	void disableHardwareAccelerated(View view);
}
