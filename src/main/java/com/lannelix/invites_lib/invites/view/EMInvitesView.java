/*
 * Shows the invite history screen: the reward amount, a help button, an optional invite-friends
 * button, the invites sorted by EMInviteComparator, and a count of rewarded invites. Two flags in
 * the default shared preferences control it. The help popup opens on each doShow until its OK
 * button is tapped, and the invite button shows unless setShouldShowInviteFriendsButton stored
 * false. updateInviteStatusList looks up views in the layout that doShow sets, so doShow must run
 * first.
 */
package com.lannelix.invites_lib.invites.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lannelix.invites_lib.EMConstant;
import com.lannelix.invites_lib.EMInviteActivity;
import com.lannelix.invites_lib.EMView;
import com.lannelix.invites_lib.R;
import com.lannelix.invites_lib.invites.adapter.EMInviteHistAdapter;
import com.lannelix.invites_lib.invites.model.EMInvite;
import com.lannelix.invites_lib.invites.model.EMInviteComparator;
import com.lannelix.invites_lib.invites.model.EMInviteStatus;

import java.util.Collections;
import java.util.List;

public class EMInvitesView extends EMView {
	public final static String TAG = "EMInvitesView";
	/**
	 * Both preference keys are read with a default of true, so a fresh install shows the popup and
	 * the invite button.
	 */
	private static final String PREF_TAG_SHOULD_SHOW_POPUP = "show_invite_popup";
	private static final String PREF_TAG_SHOULD_SHOW_INVITE_FRIENDS_BUTTON = "show_invite_friends_button";

	public EMInvitesView(EMInviteActivity aActivity, Bundle aBundle) {
		super(aActivity, null);
	}

	@Override
	protected String getMenuAction() {
		return EMConstant.TYPE_MENU_ACTION_BACK;
	}

	@Override
	public void doShow() {
		mActivity.getSupportActionBar().setTitle(R.string.invite_history);
		if (shouldShowPopup()) {
			// Display a popup of what do we really mean by inviting here:
			showInviteHelpPopup(mActivity);
		}
		showInvitesView();
	}

	private void showInvitesView() {
		// Interface to display information
		mActivity.setContentView(R.layout.invite_status_layout);
        // Fill in reward amount
        TextView tvRewardValue = (TextView) mActivity.findViewById(R.id.reward_value);
        // The reward amount text from the activity is shown as given.
        tvRewardValue.setText(mActivity.getInviteRewardAmount());
		
		// Set the listener on the help button
		Button btnMoreInfo = (Button) mActivity.findViewById(R.id.button_more_info);
		btnMoreInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EMInvitesView.showInviteHelpPopup(mActivity);
			}
		});

		// Set the listener on the invite button to select friends.
		Button btnInvite = (Button) mActivity.findViewById(R.id.button_invite);
		if (shouldShowInviteFriendsButton()) {
			btnInvite.setVisibility(View.VISIBLE);
			btnInvite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each tap builds and shows a new EMSelectFriendsView.
					new EMSelectFriendsView(mActivity, null).show();
				}
			});
		} else {
			btnInvite.setVisibility(View.GONE);
		}
	}

    private void updateInvitesRewarded(List<EMInvite> aList) {
        int numInvitesRewarded = 0;
        for (EMInvite invite : aList) {
            // Null entries are skipped; for statuses REWARDED, SENT, REWARDED the count is 2.
            if (invite != null  && invite.getInviteStatus().equals(EMInviteStatus.REWARDED)) {
                numInvitesRewarded++;
            }
        }
        // Fill in invites rewarded number
        TextView tvInvitesRewarded = (TextView) mActivity.findViewById(R.id.invites_rewarded);

        // Shows the label, a space, then the count, for example the label followed by " 2".
        tvInvitesRewarded.setText(mActivity.getText(R.string.invites_rewarded) + " "
                + String.valueOf(numInvitesRewarded));

    }

	public void updateInviteStatusList(List<EMInvite> aList) {
		// Sorts the caller's list in place, so the caller sees the new order too.
		Collections.sort(aList, new EMInviteComparator());
		ListView listView = (ListView) mActivity
				.findViewById(R.id.listView_invite);
		EMInviteHistAdapter adapter = new EMInviteHistAdapter(mActivity, aList);
		listView.setAdapter(adapter);
        updateInvitesRewarded(aList);
	}

	private boolean shouldShowInviteFriendsButton() {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(mActivity);
		return sharedPrefs.getBoolean(PREF_TAG_SHOULD_SHOW_INVITE_FRIENDS_BUTTON, true);
	}

	public static void setShouldShowInviteFriendsButton(Context context,
														boolean shouldShow) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(PREF_TAG_SHOULD_SHOW_INVITE_FRIENDS_BUTTON, shouldShow);
		// commit writes synchronously, so the value is stored before the method returns.
		edit.commit();
	}

	private boolean shouldShowPopup() {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(mActivity);
		return sharedPrefs.getBoolean(PREF_TAG_SHOULD_SHOW_POPUP, true);
	}

	private static void setShouldShowPopup(Context context,
										   boolean shouldShowPopup) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(PREF_TAG_SHOULD_SHOW_POPUP, shouldShowPopup);
		edit.commit();
	}

	/**
	 * Static and taking any Activity, so EMConfirmInvitesView can open the same popup.
	 */
	public static void showInviteHelpPopup(final Activity activity) {
		// Use the Builder class for convenient dialog construction
		if (activity != null && !activity.isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			// The popup cannot be cancelled, so it closes only through OK, which is also the only
			// path that turns the popup flag off.
			builder.setTitle(R.string.invite_friends)
					.setMessage(R.string.invite_help_details)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int id) {
									dialog.dismiss();
									// Once this stores false, doShow no longer opens the popup on
									// its own, though the help button still can.
									EMInvitesView
											.setShouldShowPopup(activity,
													false);
								}
							}).show();
		}
	}

}
