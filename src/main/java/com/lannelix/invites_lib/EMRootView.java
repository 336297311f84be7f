/*
 * Bottom-of-stack marker with no menu; showing it pushes and shows a new EMInvitesView above it.
 */
package com.lannelix.invites_lib;

import android.os.Bundle;

import com.lannelix.invites_lib.invites.view.EMInvitesView;

public class EMRootView extends EMView {

	public EMRootView(EMInviteActivity activity, Bundle args) {
		super(activity, args);
	}

	@Override
	protected String getMenuAction() {
		return EMConstant.TYPE_MENU_ACTION_NONE;
	}

	@Override
	public void doShow() {
		new EMInvitesView(mActivity, null).show();
	}
}
