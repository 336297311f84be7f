/*
 * Counts the sent-status broadcasts for one batch of invite texts and marks each number that was
 * sent successfully as SENT in the shared EMInviteHolder list. setTotalTextsCount must be called
 * before a batch starts, because it sets the expected count and clears the tallies. When the
 * number of broadcasts received equals that count, the holder list is passed to
 * EMInviteRestMethods.callUpdateInvites, a failure message is shown if any text failed, and the
 * success count is toasted.
 */
package com.lannelix.invites_lib.invites.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.lannelix.invites_lib.EMConstant;
import com.lannelix.invites_lib.EMInviteActivity;
import com.lannelix.invites_lib.R;
import com.lannelix.invites_lib.invites.controller.EMInviteHolder;
import com.lannelix.invites_lib.invites.controller.EMInviteRestMethods;
import com.lannelix.invites_lib.invites.model.EMInvite;
import com.lannelix.invites_lib.invites.model.EMInviteStatus;

public class EMSmsReceiver extends BroadcastReceiver {
	public final static String TAG = "EMSmsReceiver";

	/**
	 * The expected number of broadcasts; the final UI step fires only when onReceiveCount equals
	 * it exactly, so one broadcast must arrive per text.
	 */
	private int totalTextsCount;
	private int onReceiveCount;
	private int sentSuccessTotal;
	private int sentFailTotal;

	public void setTotalTextsCount(int numberTextsSent) {
		this.totalTextsCount = numberTextsSent;
		onReceiveCount = 0;
		sentSuccessTotal = 0;
		sentFailTotal = 0;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean sentSuccess;
		// Only RESULT_OK counts as a success; every other result code, including any SmsManager
		// error code, counts as a failure.
		switch (getResultCode()) {
		case Activity.RESULT_OK:
			sentSuccess = true;
			sentSuccessTotal++;
			break;
		default:
			sentSuccess = false;
			sentFailTotal++;
			break;
		}

		String phoneNumber = intent.getStringExtra(EMConstant.INTENT_EXTRA_PHONE_NUM);
		if (sentSuccess) {
			updateToSentSuccessStatus(phoneNumber);
		}
		onReceiveCount++;
		// Update to the UI once all the invites are sent (success/fail)
		if (totalTextsCount == onReceiveCount) {
			if (context instanceof EMInviteActivity) {
				EMInviteActivity act = (EMInviteActivity) context;
				// The server update and the failure message need an EMInviteActivity context, but
				// the success toast below runs for any context.
				EMInviteRestMethods.callUpdateInvites(act, EMInviteHolder.get());
				if (sentFailTotal > 0) {
					String msg = context.getResources().getString(
							R.string.invites_sent_fail, sentFailTotal);
					act.showMessage(msg);
				}
			}
			if (sentSuccessTotal > 0) {
				String msg = context.getResources().getString(
						R.string.invites_sent_success, sentSuccessTotal);
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void updateToSentSuccessStatus(String phoneNumber) {
		for (EMInvite invite : EMInviteHolder.get()) {
			// Every invite with a matching number is marked, so invites that share a phone number
			// all become SENT from one broadcast.
			if (invite.getInviteePhoneNumber().equals(phoneNumber)) {
				invite.setInviteStatus(EMInviteStatus.SENT);
			}
		}
	}
}
