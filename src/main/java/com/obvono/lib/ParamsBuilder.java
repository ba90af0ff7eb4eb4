package com.obvono.lib;

/**
 * Builds the key=value&amp;... parameter string of a T store payment request, in the order put.
 */
public class ParamsBuilder {

	private final StringBuilder mParams = new StringBuilder();

	public ParamsBuilder put(String key, String value) {
		if (mParams.length() > 0)
			mParams.append('&');
		// Keys and values go in as given, without URL encoding, so neither may hold & or =.
		mParams.append(key).append('=').append(value);
		return this;
	}

	public String build() {
		return mParams.toString();
	}
}
