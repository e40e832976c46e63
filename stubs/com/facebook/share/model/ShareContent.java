// Stand-in for the Facebook Android SDK's ShareContent: something that can be shared.
package com.facebook.share.model;

public abstract class ShareContent {
}
