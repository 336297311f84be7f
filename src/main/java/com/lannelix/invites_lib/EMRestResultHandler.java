/*
 * Gives access to the receiver that gets EMRestService replies.
 */
package com.lannelix.invites_lib;

public interface EMRestResultHandler {
	public EMResultReceiver getResultReceiver();
}
