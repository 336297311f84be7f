/*
 * Checks the rules the activity's jobs build on: how EMViewStack pops back and to its root, how
 * EMInvite normalises phone numbers, drops duplicates and round-trips through JSON, which statuses
 * EMInviteStatus lets send, which colour the days left map to, and when getResultDataObject gives
 * null. Each test builds the objects directly; the activity only serves as a Context for views.
 */
package com.lannelix.invites_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.reflect.TypeToken;
import com.lannelix.invites_lib.invites.model.EMInvite;
import com.lannelix.invites_lib.invites.model.EMInviteStatus;
import com.lannelix.invites_lib.invites.view.EMErrorView;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class EMRulesTest {

    @Test
    public void viewStackPops() {
        // setup() takes the activity through create, start and resume, so views can be made with
        // it.
        EMInviteActivity activity = Robolectric.buildActivity(EMInviteActivity.class).setup().get();
        EMViewStack stack = new EMViewStack(activity);
        EMView root = new EMRootView(activity, null);
        EMView error = new EMErrorView(activity, null);
        stack.push(root);
        stack.push(error);
        // popToBack drops the top view and returns the one below: root, error, second error gives
        // error.
        stack.push(new EMErrorView(activity, null));
        assertSame(error, stack.popToBack());
        stack.push(new EMErrorView(activity, null));
        // popToRoot drops everything above the bottom view and returns that view when it is an
        // EMRootView.
        assertSame(root, stack.popToRoot());
        assertSame(root, stack.getCurrentView());
        // With only the root left there is nothing to go back to: null now, and again on a second
        // call.
        assertNull(stack.popToBack());
        assertNull(stack.popToBack());

        stack.push(error);
        stack.push(root);
        assertNull("a bottom that is no root clears the stack", stack.popToRoot());
        assertNull(stack.getCurrentView());
        stack.push(root);
        // With null pushed on top, popping back gives null and leaves no current view.
        stack.push(null);
        assertNull(stack.popToBack());
        assertNull(stack.getCurrentView());
    }

    @Test
    public void invitePhoneFormatDuplicatesAndJson() throws Exception {
        // Only the digits are kept and a leading country 1 is dropped: +1 (555) 010-0000 becomes
        // 15550100000, then 5550100000.
        assertEquals("5550100000", new EMInvite("+1 (555) 010-0000", "Ann").getInviteePhoneNumber());
        assertEquals("", new EMInvite("", "Ann").getInviteePhoneNumber());

        EMInvite ann = new EMInvite("555-0101", "Ann");
        EMInvite cy = new EMInvite("555-0103", "Cy");
        // Numbers are compared once normalised, so 1 555 0101 matches 555-0101. The first invite
        // seen is kept, the null is dropped and order is kept.
        List<EMInvite> kept = EMInvite.filterDuplicatePhoneNumbersFromList(
                Arrays.asList(ann, null, new EMInvite("1 555 0101", "Ann again"), cy));
        assertEquals(Arrays.asList(ann, cy), kept);
        assertSame(ann, kept.get(0));

        // Field names as the server sends them; dateExpires uses the input date format.
        JSONObject json = new JSONObject("{\"userInviteId\":7,\"userId\":\"d1\",\"inviteStatusName\":\"SENT\","
                + "\"inviteePhoneNumber\":\"5550101\",\"inviteeName\":\"Ann\",\"referralCode\":\"AB12\","
                + "\"dateExpires\":\"2030-01-02 03:04:05\"}");
        // The round trip goes from object to a JSONArray string and back to a list, then compares
        // single fields and the whole toJson output.
        EMInvite back = EMInvite.jsonArrayToList(new JSONArray(
                EMInvite.listToJSONArrayString(Arrays.asList(new EMInvite(json))))).get(0);
        assertEquals(7, back.getUserInviteId());
        assertEquals("SENT", back.getInviteStatus());
        assertEquals("5550101", back.getInviteePhoneNumber());
        assertEquals("Ann", back.getInviteeName());
        assertEquals("AB12", back.getReferralCode());
        // dateExpires is checked only through this equality, so parsing and formatting must give
        // the same text back.
        assertEquals(new EMInvite(json).toJson().toString(), back.toJson().toString());
    }

    @Test
    public void statusSendableAndColourByDaysLeft() {
        for (String status : new String[] {"ELIGIBLE", "SENT", "EXPIRED"}) {
            // ELIGIBLE, SENT and EXPIRED can be sent; any other status, a null status or a null
            // invite cannot.
            assertTrue(status, EMInviteStatus.shouldSend(invite(status)));
        }
        for (String status : new String[] {"NEW", "NOT ELIGIBLE", "REWARDED", null}) {
            assertFalse(status, EMInviteStatus.shouldSend(invite(status)));
        }
        assertFalse(EMInviteStatus.shouldSend(null));

        // Days left out of a 30-day span: 9 gives red, 15 yellow and 25 green.
        assertEquals(R.color.my_red, EMInviteStatus.getColorBasedOnExpiredDays(9, 30));
        assertEquals(R.color.my_yellow, EMInviteStatus.getColorBasedOnExpiredDays(15, 30));
        assertEquals(R.color.my_green, EMInviteStatus.getColorBasedOnExpiredDays(25, 30));
    }

    @Test
    public void resultDataNullOnResultZeroOrBadJson() {
        Type type = new TypeToken<EMResultData<Object>>() {}.getType();
        // Only a reply whose result field is 1 gives an object; result 0, no result, cut-off JSON
        // or an empty string all give null.
        assertNotNull(EMInviteActivity.getResultDataObject(type, "{\"result\":1,\"data\":[]}"));
        assertNull(EMInviteActivity.getResultDataObject(type, "{\"result\":0,\"data\":[]}"));
        assertNull(EMInviteActivity.getResultDataObject(type, "{\"data\":[]}"));
        assertNull(EMInviteActivity.getResultDataObject(type, "{\"result\":"));
        assertNull(EMInviteActivity.getResultDataObject(type, ""));
    }

    /**
     * An invite with a fixed number and name, so only the status varies.
     */
    private static EMInvite invite(String status) {
        EMInvite invite = new EMInvite("5550101", "Ann");
        invite.setInviteStatus(status);
        return invite;
    }
}
