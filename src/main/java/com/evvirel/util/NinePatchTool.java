/*
 * Turns a decoded bitmap into a drawable and uses the nine-patch chunk the bitmap carries, if it
 * has one.
 */
package com.evvirel.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NinePatchTool {

	/**
	 * A NinePatchDrawable when the bitmap carries a nine-patch chunk (its padding read from the
	 * chunk), otherwise a plain BitmapDrawable.
	 */
	public static Drawable getDrawable(Context context, Bitmap bitmap) throws IOException {
		byte[] chunk = bitmap.getNinePatchChunk();
		// Both checks are needed: a plain bitmap has no chunk, and a chunk that fails
		// isNinePatchChunk falls back to plain drawing.
		if (chunk != null && NinePatch.isNinePatchChunk(chunk)) {
			// The chunk is in native byte order; the four padding ints start at byte 12.
			ByteBuffer buf = ByteBuffer.wrap(chunk).order(ByteOrder.nativeOrder());
			Rect padding = new Rect();
			// The ints are read as left, right, top, bottom, which is not Rect's own field order,
			// so keep each offset paired with the field it fills.
			padding.left = buf.getInt(12);
			padding.right = buf.getInt(16);
			padding.top = buf.getInt(20);
			padding.bottom = buf.getInt(24);
			return new NinePatchDrawable(context.getResources(), bitmap, chunk, padding, null);
		}
		return new BitmapDrawable(context.getResources(), bitmap);
	}
}
