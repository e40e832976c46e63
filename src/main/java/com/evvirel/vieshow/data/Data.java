/*
 * Base record with an id, two names, a description and a main image, plus arrays of image,
 * thumbnail and poster URLs that stay null until set. addImageUrls merges new URLs into the
 * existing ones without duplicates, while the set methods replace an array outright.
 */
package com.evvirel.vieshow.data;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;

public class Data implements IData, Serializable {
	
	protected final String id;
	protected final String nameZh;
	protected final String nameEn;
	protected final String desc;
	protected final String imageUrl;
	
	protected String[] imageUrls;
	protected String[] imageThumbnailUrls;
	private String[] posterUrls;
	
	public Data(String id, String nameZh, String nameEn, String desc, String imageUrl) {
		this.id = id;
		this.nameZh = nameZh;
		this.nameEn = nameEn;
		this.desc = desc;
		this.imageUrl = imageUrl;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getNameZh() {
		return nameZh;
	}
	
	public String getNameEn() {
		return nameEn;
	}
	
	public String getDesc() {
		return desc;
	}
	
	@Override
	public String getImageUrl() {
		return imageUrl;
	}
		
	/**
	 * Both arrays pass through one HashSet, so duplicates collapse but the result follows the
	 * set's iteration order, not the input order: existing {a, b} plus new {b, c} gives three
	 * entries in any order. A null argument throws.
	 */
	public void addImageUrls(String[] addImageUrls) {
		HashSet<String> urlSet = new HashSet<String>();
		for (int i = 0; i < addImageUrls.length; i++) {
			urlSet.add(addImageUrls[i]);
		}
		if (imageUrls != null) {
			for (int i = 0; i < imageUrls.length; i++) {
				urlSet.add(imageUrls[i]);
			}
		}
		imageUrls = new String[urlSet.size()];
		
		Iterator<String> it = urlSet.iterator();
		for (int i = 0; i < imageUrls.length; i++) {
			imageUrls[i] =  it.next();
		}
	}
	
	public void setImageUrls(String[] imageUrls) {
		this.imageUrls = imageUrls;
	}
	
	public String[] getImageUrls() {
		return imageUrls;
	}
	
	public void setImageThumbnailUrls(String[] imageThumbnailUrls) {
		this.imageThumbnailUrls = imageThumbnailUrls;
	}
	
	public String[] getImageThumbnailUrls() {
		return imageThumbnailUrls;
	}	
	
	public void addPosterUrls(String posterUrl) {
		// Replaces any earlier posters with a one-element array rather than appending.
		posterUrls = new String[1];
		posterUrls[0] = posterUrl;
	}
	
	public void setPosterUrls(String[] posterUrls) {
		this.posterUrls = posterUrls;
	}
	
	public String[] getPosterUrls() {
		return posterUrls;
	}	
}
