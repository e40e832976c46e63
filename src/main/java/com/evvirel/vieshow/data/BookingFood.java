/*
 * Holds one food item offered during booking, keyed by its code, with both names, a price kept as
 * text and a count that starts at zero until setCount changes it.
 */
package com.evvirel.vieshow.data;

public class BookingFood implements IData{
	
	private final String nameZh; 
	private final String nameEn; 
	private final String price; 
	private final String code;
	private  int count ;
	
	public BookingFood(String code, String nameEn, String nameZh, String price)
	{
		this.code = code;
		this.nameEn = nameEn;
		this.nameZh = nameZh;
		this.price = price;
	}
	
	@Override
	public String getId() {
		return code;
	}

	@Override
	public String getNameZh() {
		return nameZh;
	}

	public String getNameEn() {
		return nameEn;
	}
	
	public String getPrice() {
		return price;
	}

	@Override
	public String getImageUrl() {
		// Food items keep no image, so callers get null here.
		return null;
	}
	
	public int getCount(){
		return count;
	}
	
	public void setCount(int c){
		count = c;
	}
}
