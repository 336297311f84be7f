/*
 * Builds the friend-selection screen: it sets the action bar title, installs the frame layout,
 * then places a fresh EMSelectFriendsFragment in that frame, and reports back as its menu action.
 */
package com.lannelix.invites_lib.invites.view;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.lannelix.invites_lib.EMConstant;
import com.lannelix.invites_lib.EMInviteActivity;
import com.lannelix.invites_lib.EMView;
import com.lannelix.invites_lib.R;

public class EMSelectFriendsView extends EMView
{
    protected static final String TAG = EMSelectFriendsView.class.getSimpleName();

    public EMSelectFriendsView(EMInviteActivity activity, Bundle data)
    {
        super(activity, data);
    }

    @Override
    protected String getMenuAction()
    {
        return EMConstant.TYPE_MENU_ACTION_BACK;
    }

    @Override
    public void doShow()
    {
        mActivity.getSupportActionBar().setTitle(R.string.select_friends);
        mActivity.setContentView(R.layout.frame);
        FragmentManager fm = mActivity.getSupportFragmentManager();
        EMSelectFriendsFragment frag = new EMSelectFriendsFragment();
        // A fragment already registered in the frame (for example from an earlier doShow) is
        // replaced rather than stacked, so the frame holds only the new fragment.
        if (fm.findFragmentById(R.id.frame) == null)
        {
            fm.beginTransaction().add(R.id.frame, frag).commit();
        }
        else
        {
            fm.beginTransaction().replace(R.id.frame, frag).commit();
        }
    }
}
