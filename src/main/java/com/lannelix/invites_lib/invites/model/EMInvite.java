package com.lannelix.invites_lib.invites.model;

import com.lannelix.invites_lib.invites.utils.EMInviteUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EMInvite {

    private long userInviteId;
    private String userId;
    private int inviteStatusId;
    private String inviteStatusName;
    private long inviteeUserId;
    private String inviteePhoneNumber;
    private String inviteeName;
    private String referralCode;

    private String dateCreated;
    private String dateSent;
    private String dateExpires;

    /**
     * Public constructor for EMInvite objects within the library to use.
     */
    public EMInvite(String inviteeNumber, String inviteeDisplayName) {
        // The number is normalized here. A null number throws in formatPhoneNumber.
        setInviteePhoneNumber(inviteeNumber);
        inviteeName = inviteeDisplayName;

    } // end constructor

    /**
     * The opt methods return 0 or "" for missing keys instead of throwing. The phone number is
     * stored as received, without formatPhoneNumber.
     */
    public EMInvite(JSONObject inviteJSON) throws JSONException {
        userInviteId = inviteJSON.optLong("userInviteId");
        userId = inviteJSON.optString("userId");
        inviteStatusId = inviteJSON.optInt("inviteStatusId");
        inviteStatusName = inviteJSON.optString("inviteStatusName");
        inviteeUserId = inviteJSON.optLong("inviteeUserId");
        referralCode = inviteJSON.optString("referralCode");
        inviteePhoneNumber = inviteJSON.optString("inviteePhoneNumber");
        inviteeName = inviteJSON.optString("inviteeName");
        dateCreated = inviteJSON.optString("dateCreated");
        dateSent = inviteJSON.optString("dateSent");
        dateExpires = inviteJSON.optString("dateExpires");
    } // end Invite from JSON constructor

    /**
     * getInviteePhoneNumber - gets the phone number stored with the invite
     * @return the phone number stored with the invite
     */
    public String getInviteePhoneNumber() {
        return inviteePhoneNumber;
    }

    /**
     * getInviteeName - gets the contact display name corresponding to the invite (may be null)
     * @return the display name corresponding to the phone number (may be null)
     */
    public String getInviteeName() {
        return inviteeName;
    }

    /**
     * getUserInviteId - getter for the unique ID of the invite stored on the server
     * @return the id of the invite
     */
    public long getUserInviteId() {
        return userInviteId;
    }

    public String getReferralCode() {
        return referralCode;
    }

    public String getInviteStatus() {
        return inviteStatusName;
    }

    public void setInviterUserId(String inviterUserId) {
        this.userId = inviterUserId;
    }

    public void setInviteStatus(String status) {
        inviteStatusName = status;
    }

    public void setInviteePhoneNumber(String phoneNumber) {
        inviteePhoneNumber = formatPhoneNumber(phoneNumber);
    }

    /**
     * getDaysUntilExpired - get days left until the invite's expiration date
     * @return number of days until the invite expires
     */
    public int getDaysUntilExpired() {
        // The count starts from now, not from dateCreated, and is rounded to the nearest day. For
        // example, 36 hours left gives 1.5, which rounds to 2. Past the expiry the result is zero
        // or negative.
        long dateExpiredMillis = EMInviteUtils.getMillisFromServerFormat(dateExpires);
        long nowMillis = System.currentTimeMillis();
        long daysLeftMillis = dateExpiredMillis - nowMillis;
        float days = daysLeftMillis / (1000f * 60 * 60 * 24);
        return Math.round(days);
    }

    public JSONObject toJson() throws JSONException {
        // Gson uses the field names as keys, which match the keys the JSON constructor reads. Null
        // fields are left out.
        return new JSONObject((new Gson()).toJson(this));
    } // end toJSON

    public static String listToJSONArrayString(List<EMInvite> inviteList) throws JSONException {
        JSONArray jInvites = new JSONArray();

        // A null list throws NullPointerException.
        for (EMInvite invite : inviteList) {
            jInvites.put(invite.toJson());
        }

        return jInvites.toString();
    } // end listToJSONArrayString

    public static List<EMInvite> jsonArrayToList(JSONArray jInvites) throws JSONException {
        int inviteCount = jInvites.length();
        List<EMInvite> inviteList = new ArrayList<EMInvite>(inviteCount);
        for (int i = 0; i < inviteCount; i++) {
            // Throws JSONException if an element is not a JSON object.
            JSONObject jInvite = jInvites.getJSONObject(i);
            inviteList.add(new EMInvite(jInvite));

        }
        return inviteList;
    } // end jsonArrayToList

    private String formatPhoneNumber(String phoneNumber) {
        // A null number throws. The rest keeps only digits and drops one leading 1. For example,
        // "+1 (555) 010-0000" becomes "5550100000".
        if (phoneNumber.isEmpty()) return "";
        phoneNumber = phoneNumber.replaceAll("[^0-9]", ""); // strip out non-numbers
        return phoneNumber.startsWith("1") ? phoneNumber.substring(1) : phoneNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EMInvite emInvite = (EMInvite) o;

        // Invites are equal when their phone numbers match, whatever their ids. hashCode follows
        // the same rule, and a null number throws in both.
        return inviteePhoneNumber.equals(emInvite.inviteePhoneNumber);
    }

    @Override
    public int hashCode() {
        return inviteePhoneNumber.hashCode();
    }

    /**
     * Keeps the first invite for each phone number in the original order, and skips nulls. The
     * contains check makes this quadratic in the list size.
     */
    public static List<EMInvite> filterDuplicatePhoneNumbersFromList(List<EMInvite> inviteList) {
        List<EMInvite> newLst = new ArrayList<EMInvite>();
        for (EMInvite emInvite : inviteList) {
            if (emInvite != null && !newLst.contains(emInvite)) {
                newLst.add(emInvite);
            }
        }
        return newLst;
    }
}
