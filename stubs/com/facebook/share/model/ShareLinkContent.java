// Stand-in for the Facebook Android SDK's ShareLinkContent: a link with a title, description and image.
package com.facebook.share.model;

import android.net.Uri;

/**
 * Unlike the SDK class, this one has no getters, so built fields cannot be read back.
 */
public class ShareLinkContent extends ShareContent {

	private final String contentTitle, contentDescription;
	private final Uri contentUrl, imageUrl;

	private ShareLinkContent(Builder b) {
		contentTitle = b.contentTitle;
		contentDescription = b.contentDescription;
		contentUrl = b.contentUrl;
		imageUrl = b.imageUrl;
	}

	public static class Builder {

		private String contentTitle, contentDescription;
		private Uri contentUrl, imageUrl;

		public Builder setContentTitle(String contentTitle) {
			this.contentTitle = contentTitle;
			return this;
		}

		public Builder setContentDescription(String contentDescription) {
			this.contentDescription = contentDescription;
			return this;
		}

		public Builder setContentUrl(Uri contentUrl) {
			this.contentUrl = contentUrl;
			return this;
		}

		public Builder setImageUrl(Uri imageUrl) {
			this.imageUrl = imageUrl;
			return this;
		}

		public ShareLinkContent build() {
			return new ShareLinkContent(this);
		}
	}
}
