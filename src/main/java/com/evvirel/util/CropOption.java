/*
 * Pairs a label and icon with the intent that launches it.
 */
package com.evvirel.util;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class CropOption {
	public CharSequence title;
	public Drawable icon;
	public Intent appIntent;
}
