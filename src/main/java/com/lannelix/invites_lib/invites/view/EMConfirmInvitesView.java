/*
 * Shows the invite confirmation screen and sends one SMS for each pending invite. setInvites keeps
 * only the invites that EMInviteStatus.shouldSend accepts, and stores that subset in mList and in
 * EMInviteHolder. The list view still shows the whole list. doShow builds the screen and offers
 * stock message texts. The send button asks for confirmation, and then sendSms registers the
 * activity's EMSmsReceiver with the batch size and sends each text with a sent-status
 * PendingIntent that carries the phone number. The receiver then updates that same holder list.
 */
package com.lannelix.invites_lib.invites.view;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lannelix.invites_lib.EMConstant;
import com.lannelix.invites_lib.EMInviteActivity;
import com.lannelix.invites_lib.EMView;
import com.lannelix.invites_lib.R;
import com.lannelix.invites_lib.invites.adapter.EMInviteConfirmAdapter;
import com.lannelix.invites_lib.invites.controller.EMInviteHolder;
import com.lannelix.invites_lib.invites.controller.EMInviteRestMethods;
import com.lannelix.invites_lib.invites.model.EMInvite;
import com.lannelix.invites_lib.invites.model.EMInviteStatus;
import com.lannelix.invites_lib.invites.receiver.EMSmsReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EMConfirmInvitesView extends EMView {
	public final static String TAG = "EMConfirmInvitesView";

	public List<EMInvite> mList;
	/**
	 * The request code for each PendingIntent; it goes up by one per text and is never reset, so
	 * each pending broadcast from this view keeps its own phone-number extra.
	 */
	int requestCode = 0;

	public EMConfirmInvitesView(EMInviteActivity aActivity, Bundle aBundle) {
		super(aActivity, null);
		mActivity = aActivity;
	}

	@Override
	protected String getMenuAction() {
		return EMConstant.TYPE_MENU_ACTION_BACK;
	}

	@Override
	public void doShow() {
		mActivity.getSupportActionBar().setTitle(R.string.confirm_invites);
		mActivity.setContentView(R.layout.invite_confirm_layout);
		// Set the listener on the send button:
		Button btnSend = (Button) mActivity.findViewById(R.id.button_send);
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mList is assigned only in setInvites, so that method must have run before the
				// send button is tapped.
				showConfirmMessage(mActivity, mList.size());
			}
		});

		// Set the listener on the help button (at the bottom):
		Button btnMoreInfo = (Button) mActivity
				.findViewById(R.id.button_more_info);
		btnMoreInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EMInvitesView.showInviteHelpPopup(mActivity);
			}
		});

		String title = mActivity.getString(R.string.invite_text_options_title);
		final String[] options = mActivity.getResources().getStringArray(
				R.array.invite_text_options);
		// This option picker opens every time doShow runs; picking a row fills the message field,
		// and closing it without a pick leaves the layout's text.
		new AlertDialog.Builder(mActivity).setTitle(title)
				.setItems(options, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Put the chosen text option into the message field
						EditText et = (EditText) mActivity
								.findViewById(R.id.editText_send);
						if (et != null) {
							// which is the index of the tapped row, so it always falls within
							// options.
							et.setText(options[which]);
						}
					}
				}).show();
	}

	// Show user a message for confirm.
	private void showConfirmMessage(final EMInviteActivity parent,
									int totalNumberOfMessages) {
		// Use the Builder class for convenient dialog construction
		if (parent != null && !parent.isFinishing()) {
			// The dialog is skipped for a null or finishing activity, so no window is opened on an
			// activity that is going away.
			new AlertDialog.Builder(parent)
					.setTitle(R.string.confirm_invites)
					.setMessage(
							parent.getString(R.string.invite_confirm_text,
									String.valueOf(totalNumberOfMessages)))
					// Add action buttons
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int id) {
									// User cancelled the dialog
									dialog.cancel();
								}
							})
					.setPositiveButton(R.string.cont,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int id) {
									EditText et = (EditText) mActivity
											.findViewById(R.id.editText_send);
									// The typed text becomes the start of every message; sendSms
									// appends each invite's own referral code.
									String etText = et.getText().toString();
									// Show a processing view to prompt the user
									// to wait.
									mActivity
											.showProcessingView(
													mActivity
															.getResources()
															.getString(
																	R.string.sending_invite_text));
									sendSms(mList, etText);
								}
							}).show();
		}
	}

	// Send text messages.
	private void sendSms(final List<EMInvite> list, String aTextMessage) {
		// A null or empty list sends nothing; it re-reads the invites instead and never registers
		// the receiver.
		if (list == null || list.size() == 0) {
			// Nothing to send: ask the server for the updated list
			EMInviteRestMethods.callReadInvites(mActivity);
		} else {

			// Initialise Sending
			SmsManager sms = SmsManager.getDefault();
			final int totalNumberOfMessages = list.size();

			if (mActivity.smsReceiver == null) {
				mActivity.smsReceiver = new EMSmsReceiver();
			}
			// The tallies must be reset before sending, because the same receiver object is reused
			// across batches.
			mActivity.smsReceiver.setTotalTextsCount(totalNumberOfMessages);
			// Registered before any text goes out, so no sent broadcast is missed.
			mActivity.registerReceiver(mActivity.smsReceiver, new IntentFilter(
					EMConstant.ACTION_SMS_SENT));

			for (EMInvite invite : list) {
				final String destinationAddress = invite.getInviteePhoneNumber();

				// replace removes every ".qa" in the name, so "com.example.app.qa" becomes
				// "com.example.app".
				String packageName = mActivity.getReceivedPackageName().replace(".qa", "");

				final String text = aTextMessage
						+ " "
						+ mActivity.getString(
								R.string.text_message_text_referral_code,
								packageName, invite.getReferralCode());

				String scAddress = null;
				// Set the parameters to catch the sent status Intent action
				Intent sentStatusIntent = new Intent(EMConstant.ACTION_SMS_SENT);
				sentStatusIntent.putExtra(EMConstant.INTENT_EXTRA_PHONE_NUM, destinationAddress);

				// With FLAG_UPDATE_CURRENT, an equal request code on an equal intent would
				// overwrite the earlier PendingIntent's phone extra; the per-text code keeps each
				// number separate.
				PendingIntent sentIntent = PendingIntent.getBroadcast(
						mActivity, requestCode, sentStatusIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				ArrayList<PendingIntent> deliveryIntents = null;
				// A long text goes in parts; only the last part reports, once per invite.
				ArrayList<String> parts = sms.divideMessage(text);
				// For example, a text split into 3 parts gives [null, null, sentIntent], and a
				// single-part text gives [sentIntent].
				ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(
						Collections.nCopies(parts.size() - 1, null));
				sentIntents.add(sentIntent);
				sms.sendMultipartTextMessage(destinationAddress, scAddress, parts,
						sentIntents, deliveryIntents);

				requestCode += 1;
			}
		}
	}

	public void setInvites(List<EMInvite> aList) {

		final List<EMInvite> invitesToSendList = new ArrayList<EMInvite>();
		TextView emptyTxtView = (TextView) mActivity
				.findViewById(R.id.textView_empty);
		// Hidden whether or not any invite passes the filter below.
		emptyTxtView.setVisibility(View.GONE); // hide this now
		for (EMInvite invite : aList) {
			if (EMInviteStatus.shouldSend(invite)) {
				invitesToSendList.add(invite);
			}
		}
		ListView listView = (ListView) mActivity
				.findViewById(R.id.listView_send);
		// The adapter gets the full aList, so invites that will not be sent still appear in the
		// list.
		EMInviteConfirmAdapter adapter = new EMInviteConfirmAdapter(mActivity,
				aList);
		listView.setAdapter(adapter);
		// The confirm dialog count and sendSms both use this filtered list, not aList.
		mList = invitesToSendList;
		// Set this list in the global holder!
		EMInviteHolder.set(mList);
	}
}
