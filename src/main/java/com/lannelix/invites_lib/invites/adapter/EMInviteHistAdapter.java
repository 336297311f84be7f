/*
 * Builds each row of an invite history list with the invitee's name, the phone number and a short
 * status label colored by status. Sent invites with days still left also get a countdown whose
 * color depends on how much of the activity's expiration window remains. Rows reuse a ViewHolder
 * kept as the row view's tag.
 */
package com.lannelix.invites_lib.invites.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannelix.invites_lib.EMInviteActivity;
import com.lannelix.invites_lib.R;
import com.lannelix.invites_lib.invites.model.EMInvite;
import com.lannelix.invites_lib.invites.model.EMInviteStatus;

import java.util.List;

public class EMInviteHistAdapter extends EMInviteAdapterBase {

    public EMInviteHistAdapter(EMInviteActivity activity, List<EMInvite> inviteList) {
        super(activity, inviteList);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        EMInvite invite = getItem(position);
        View v;
        ViewHolder viewHolder;

        // Child views are looked up only when a row is first inflated. Recycled rows reuse the
        // holder from their tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            v = mInflater.inflate(R.layout.invite_status_row, parent, false);
            viewHolder.tvName = (TextView) v.findViewById(R.id.textView_name);
            viewHolder.tvPhone = (TextView) v.findViewById(R.id.textView_phone);
            viewHolder.tvStatus = (TextView) v.findViewById(R.id.textView_status);
            viewHolder.layoutExpire = (ViewGroup) v.findViewById(R.id.layout_expire);
            viewHolder.tvExpiredDate = (TextView) v.findViewById(R.id.textView_expired_date);
            viewHolder.tvExpiredDateBeforeHand = (TextView) v.findViewById(R.id.textView_expired_date_start);
            viewHolder.tvExpiredDateAfterHand = (TextView) v.findViewById(R.id.textView_expired_date_end);
            v.setTag(viewHolder);
        }
        else {
            v = convertView;
        }

        viewHolder = (ViewHolder) v.getTag();
        viewHolder.tvName.setText(invite.getInviteeName());
        viewHolder.tvPhone.setText(invite.getInviteePhoneNumber());

        // The label text and color are resource ids chosen from the status string. An unlisted
        // status falls back to the generic status label and green.
        String statusMsg = v.getResources().getString(EMInviteStatus.getDisplayTextShort(invite.getInviteStatus()));
        int color = v.getResources().getColor(EMInviteStatus.getColor(invite.getInviteStatus()));
        viewHolder.tvStatus.setText(statusMsg);
        viewHolder.tvStatus.setTextColor(color);

        // getDaysUntilExpired rounds to the nearest whole day. A sent invite with under half a day
        // left gives 0, so its countdown is hidden.
        int daysLeft = invite.getDaysUntilExpired();
        if (invite.getInviteStatus().equals(EMInviteStatus.SENT) && daysLeft > 0) {
            viewHolder.layoutExpire.setVisibility(View.VISIBLE);
            viewHolder.tvExpiredDate.setText(" " + Integer.toString(daysLeft) + " ");
            viewHolder.tvExpiredDateBeforeHand.setText(v.getResources().getString(R.string.str_expired_beforehand_txt));
            viewHolder.tvExpiredDateAfterHand.setText(v.getResources().getString(R.string.str_expired_afterwards_txt));
            // With a 30-day window, 5 days left is below 9.9 and shows red, and 15 is below 19.8
            // and shows yellow. 25 shows green.
            viewHolder.tvExpiredDate.setTextColor(v.getResources().getColor(EMInviteStatus.getColorBasedOnExpiredDays(daysLeft, mActivity.getExpirationInDays())));
        }
        else {
            viewHolder.layoutExpire.setVisibility(View.GONE);
        }

        return v;
    }

    class ViewHolder {
        TextView tvName;
        TextView tvPhone;
        TextView tvStatus;
        ViewGroup layoutExpire;
        TextView tvExpiredDate;
        TextView tvExpiredDateBeforeHand;
        TextView tvExpiredDateAfterHand;
    }
}
