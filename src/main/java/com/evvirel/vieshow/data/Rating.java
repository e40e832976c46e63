/*
 * Holds a rating summary on top of the base data fields: how many ratings were given, the overall
 * rating, and the current user's own rating. A user rating of 0 stands for "not rated", which both
 * the seven-argument constructor and hasUserRating rely on.
 */
package com.evvirel.vieshow.data;

/**
 * Extends basic properties of the back-end JSON data.
 */
public class Rating extends Data {

	private static final long serialVersionUID = 4705161886605948445L;

	private int ratingCount;
	private float overallRating;
	private float userRating;
	
	public Rating(String id, String nameZh, String nameEn, String desc, String imageUrl, int ratingCount, float overallRating) { 
		// Delegates with a user rating of 0, so hasUserRating() returns false for objects built
		// this way.
		this(id, nameZh, nameEn, desc, imageUrl, ratingCount, overallRating, 0);
	}
	
	public Rating(String id, String nameZh, String nameEn, String desc, String imageUrl, int ratingCount, float overallRating, float userRating) {
		super(id, nameZh, nameEn, desc, imageUrl);
		this.ratingCount = ratingCount;
		this.overallRating = overallRating;
		this.userRating = userRating;
	}
	
	public void setOverallRating(float overAllRating) { this.overallRating = overAllRating; }
	public float getOverallRating() { return overallRating; }
	
	/**
	 * An actual rating of exactly 0 cannot be told apart from no rating.
	 */
	public boolean hasUserRating() { return userRating != 0; }
	public void setUserRating(float userRating) { this.userRating = userRating; }
	public float getUserRating() { return userRating; }
	/**
	 * The int cast truncates toward zero, so 4.9 gives "4" and 0.5 gives "0".
	 */
	public String getUserRatingStr() { return String.valueOf((int)getUserRating()); }
	
	public void setRatingCount(int ratingCount) { this.ratingCount = ratingCount; }
	public int getRatingCount() { return ratingCount; }

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Only the id, Chinese name and the three rating values are printed; nameEn, desc and
		// imageUrl are left out.
		sb.append("id=").append(id).append(", nameZh=").append(nameZh).append(", ratingCount=").append(ratingCount)
		  .append(", overallRating=").append(overallRating).append(", userRating=").append(userRating);
		return sb.toString();
	}
}
