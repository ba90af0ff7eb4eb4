package com.obvono.lib;

/**
 * A failed in-app billing operation, carrying its result.
 */
public class IabException extends Exception {

	private static final long serialVersionUID = 1L;

	final IabResult mResult;

	public IabException(IabResult result) {
		// The message already ends with the response code, as IabResult builds it.
		super(result.mMessage);
		mResult = result;
	}
}
