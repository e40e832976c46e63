// Stand-in for Google Play services' Geofence: a region watched by the geofencing service,
// known by its request id.
package com.google.android.gms.location;

public interface Geofence {

	int GEOFENCE_TRANSITION_ENTER = 1;
	int GEOFENCE_TRANSITION_EXIT = 2;

	String getRequestId();

	/**
	 * The stand-in service watches no region, so only the request id is kept.
	 */
	class Builder {

		private String requestId;

		public Builder setRequestId(String requestId) {
			this.requestId = requestId;
			return this;
		}

		public Builder setCircularRegion(double latitude, double longitude, float radius) {
			return this;
		}

		public Builder setExpirationDuration(long millis) {
			return this;
		}

		public Builder setTransitionTypes(int transitionTypes) {
			return this;
		}

		public Geofence build() {
			// Nothing is checked here; Play services throws when the id, region, expiration or
			// transitions are unset.
			final String id = requestId;
			return new Geofence() {
				@Override
				public String getRequestId() {
					return id;
				}
			};
		}
	}
}
