// Stand-in for T store's IAP SDK response (the carrier SDK is not on any registry).
package com.skplanet.dodo;

public class IapResponse {

	private final String mContent;

	public IapResponse(String content) {
		mContent = content;
	}

	public String getContentToString() {
		return mContent;
	}
}
