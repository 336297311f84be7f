/*
 * Orders invites by server id, highest first. Invites with equal phone numbers compare as equal
 * before their ids are checked.
 */
package com.lannelix.invites_lib.invites.model;

import java.util.Comparator;

public class EMInviteComparator implements Comparator<EMInvite> {
    @Override
    public int compare(EMInvite lhs, EMInvite rhs) {
        if (lhs.equals(rhs)) {
            return 0;
        }
        else {
            long lhsId = lhs.getUserInviteId();
            long rhsId = rhs.getUserInviteId();
            // Only the sign of the difference is used, because a long difference can't be returned
            // as the int result.
            long diff = rhsId - lhsId;
            return diff == 0 ? 0 : (diff > 0 ? -1 : 1);
        }
    } // end compare
}
