package com.obvono.lib.exceptions;

/**
 * Thrown when no market is selected, or the selected one has no screen for the request.
 */
public class GzMisMatchProviderException extends Exception {

	private static final long serialVersionUID = 1L;

	public GzMisMatchProviderException() {
		// The same message for no provider and for a provider without a screen.
		super("The selected provider does not match.");
	}
}
