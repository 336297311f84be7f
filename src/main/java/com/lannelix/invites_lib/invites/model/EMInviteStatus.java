/*
 * Holds the status strings an invite can carry and maps each to a short label resource and a color
 * resource. shouldSend groups the statuses under which an invite may be sent.
 * getColorBasedOnExpiredDays colors a countdown by the share of the expiration window that is
 * left.
 */
package com.lannelix.invites_lib.invites.model;

import com.lannelix.invites_lib.R;

/**
 * EMInviteStatus - String type constants for invite statuses
 */
public class EMInviteStatus {

    /**
     * Statuses are matched exactly, spaces and case included, against an invite's status name.
     */
    public static final String NOT_APPROVED = "NOT APPROVED";
    public static final String NEW = "NEW";
    public static final String ELIGIBLE = "ELIGIBLE";
    public static final String SENT = "SENT";
    public static final String EXPIRED = "EXPIRED";
    public static final String REGISTERED = "REGISTERED";
    public static final String NOT_ELIGIBLE = "NOT ELIGIBLE";
    public static final String REGISTERED_ANOTHER = "REGISTERED ANOTHER";
    public static final String REWARDED = "REWARDED";
    public static final String REWARDED_ANOTHER = "REWARDED ANOTHER";

    /**
     * An unlisted status returns the generic status label. A switch on a String compares with
     * equals, so a status in another case misses every branch.
     */
    public static int getDisplayTextShort(String status) {
        switch (status) {
            case NEW: return R.string.str_new;
            case ELIGIBLE: return R.string.str_eligible;
            case SENT: return R.string.str_sent;
            case EXPIRED: return R.string.str_expired;
            case NOT_ELIGIBLE: return R.string.str_not_eligible;
            case REGISTERED: return R.string.str_registered;
            case NOT_APPROVED: return R.string.str_not_approved;
            case REGISTERED_ANOTHER: return R.string.str_registered_another;
            case REWARDED: return R.string.str_rewarded;
            case REWARDED_ANOTHER: return R.string.str_rewarded_another;
            default: return R.string.status;
        }
    } // end getDisplayTextShort

    /**
     * Fewer days than a third of maxDays gives red, fewer than two thirds gives yellow, and
     * anything else gives green. With maxDays of 0, both thresholds are 0, so any non-negative
     * count is green.
     */
    public static int getColorBasedOnExpiredDays(int numDaysLeft, int maxDays) {
        return numDaysLeft < (.33f * maxDays) ? R.color.my_red : (numDaysLeft < (.66f * maxDays) ? R.color.my_yellow : R.color.my_green);
    }

    /**
     * An unlisted status defaults to green, the same color as the statuses still in progress.
     */
    public static int getColor(String status) {
        switch (status) {
            case NEW: return R.color.my_green;
            case ELIGIBLE: return R.color.my_green;
            case SENT: return R.color.my_green;
            case EXPIRED: return R.color.my_red;
            case NOT_ELIGIBLE: return R.color.my_red;
            case REGISTERED: return R.color.my_green;
            case NOT_APPROVED: return R.color.my_red;
            case REGISTERED_ANOTHER: return R.color.my_red;
            case REWARDED: return R.color.my_magenta;
            case REWARDED_ANOTHER: return R.color.my_red;
            default: return R.color.my_green;
        }
    } // end getColor

    /**
     * A null invite or a null status returns false instead of throwing.
     */
    public static boolean shouldSend(EMInvite invite) {
        return invite != null && invite.getInviteStatus() != null &&
                (
                    invite.getInviteStatus().equals(EMInviteStatus.ELIGIBLE) ||
                    invite.getInviteStatus().equals(EMInviteStatus.SENT) ||
                    invite.getInviteStatus().equals(EMInviteStatus.EXPIRED)
                );
    } // end shouldSend


}
