/*
 * Passes results from the REST service on to one listener; with a Handler given they run on that
 * Handler's thread, with null on the sender's thread.
 */
package com.lannelix.invites_lib;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Travels to EMRestService inside the request Intent and passes each result it is sent on to the
 * Receiver that was set.
 */
public class EMResultReceiver extends ResultReceiver {

	private Receiver mReceiver;

	public EMResultReceiver(Handler handler) {
		super(handler);
	}

	public void setReceiver(Receiver receiver) {
		mReceiver = receiver;
	}

	public interface Receiver {
		public void onReceiveResult(int resultCode, Bundle resultData);
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		// setReceiver must run before the first result arrives, since each result goes straight to
		// mReceiver with no check.
		mReceiver.onReceiveResult(resultCode, resultData);
	}
}
