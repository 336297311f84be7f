/*
 * Builds each row of an invite confirmation list with the invitee's name, the phone number and an
 * icon. The icon is a green check when the invite's status lets it be sent and a red X otherwise.
 * Rows are reused through a ViewHolder stored as the row view's tag.
 */
package com.lannelix.invites_lib.invites.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannelix.invites_lib.EMInviteActivity;
import com.lannelix.invites_lib.R;
import com.lannelix.invites_lib.invites.model.EMInvite;
import com.lannelix.invites_lib.invites.model.EMInviteStatus;

import java.util.List;

public class EMInviteConfirmAdapter extends EMInviteAdapterBase {

    public EMInviteConfirmAdapter(EMInviteActivity activity, List<EMInvite> inviteList) {
        super(activity, inviteList);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        EMInvite invite = getItem(position);
        View v;
        ViewHolder viewHolder;
        
        // A new row is inflated and its child views are looked up once. A recycled row already
        // carries its holder in its tag, so the lookup is skipped.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            v = mInflater.inflate(R.layout.invite_confirm_row, parent, false);
            viewHolder.tvName = (TextView) v.findViewById(R.id.textView_name);
            viewHolder.tvPhone = (TextView) v.findViewById(R.id.textView_phone);
            viewHolder.ivStatus = (ImageView) v.findViewById(R.id.imageView_status);
            v.setTag(viewHolder);
        }
        else {
            v = convertView;
        }

        viewHolder = (ViewHolder) v.getTag();
        viewHolder.tvName.setText(invite.getInviteeName());
        viewHolder.tvPhone.setText(invite.getInviteePhoneNumber());

        // shouldSend is true only for ELIGIBLE, SENT and EXPIRED, and false for a null invite, a
        // null status or any other status.
        if (EMInviteStatus.shouldSend(invite)) {
            viewHolder.ivStatus.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_green_check));
        }
        else {
            viewHolder.ivStatus.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_red_x));
        }

        return v;
    }

    class ViewHolder {
        TextView tvName;
        TextView tvPhone;
        ImageView ivStatus;
    }
}
