/*
 * Base for list adapters that show invites: it holds the invite list, the activity and an inflater
 * built from that activity, and answers the count, item and id queries of a list view, leaving
 * getView to subclasses.
 */
package com.lannelix.invites_lib.invites.adapter;

import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.lannelix.invites_lib.EMInviteActivity;
import com.lannelix.invites_lib.invites.model.EMInvite;

import java.util.ArrayList;
import java.util.List;

public abstract class EMInviteAdapterBase extends BaseAdapter {
    protected LayoutInflater mInflater;
    protected List<EMInvite> mInviteList;
    protected EMInviteActivity mActivity;

    public EMInviteAdapterBase(EMInviteActivity activity, List<EMInvite> inviteList) {
        mActivity = activity;
        mInviteList = inviteList;
        // A null list becomes an empty one, so getCount returns 0 instead of throwing.
        if (mInviteList == null) {
            mInviteList = new ArrayList<EMInvite>();
        }

        mInflater = LayoutInflater.from(mActivity);
    }

    public List<EMInvite> getList() {
        return mInviteList;
    }

    public int getCount() {
        return mInviteList.size();
    }

    public EMInvite getItem(int position) {
        return mInviteList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }
}
