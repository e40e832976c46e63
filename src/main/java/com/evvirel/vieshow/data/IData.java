/*
 * Common contract of every stored item: an id, a getNameZh name and an image URL, plus shared
 * string key constants. It extends Serializable.
 */
package com.evvirel.vieshow.data;

import java.io.Serializable;

public interface IData extends Serializable {
	public static final String ARG_DATA_ID = "com.evvirel.ARG_DATA_ID";	
	public static final String ARG_DATA_INDEX = "com.evvirel.ARG_DATA_INDEX";	
	public static final String ARG_IMAGES_URL = "com.evvirel.ARG_IMAGES_URL";
	public static final String ARG_IMAGES_THUMB_URL = "com.evvirel.ARG_IMAGES_THUMB_URL";
	public String getId();
	public String getNameZh();
	public String getImageUrl();
}
