package com.obvono.lib.exceptions;

/**
 * Thrown when purchase data does not have the fields a purchase screen expects.
 */
public class GzMisMatchParameterException extends Exception {

	private static final long serialVersionUID = 1L;

	public GzMisMatchParameterException(String message) {
		super(message);
	}
}
