/*
 * Checked exception EMRestService throws for a non-200 reply, carrying "code:reason".
 */
package com.lannelix.invites_lib;

public class EMException extends Exception {

	private static final long serialVersionUID = 1L;

	public EMException(String msg) {
		super(msg);
	}

}
