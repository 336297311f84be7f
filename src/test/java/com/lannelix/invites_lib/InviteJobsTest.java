package com.lannelix.invites_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.lannelix.invites_lib.invites.utils.EMInviteUtils;

import host.Host;

import java.io.StringReader;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** The invite jobs, each run as a host runs the activity, against the stubs/ server and contacts. */
@RunWith(RobolectricTestRunner.class)
public class InviteJobsTest {

    /**
     * Milliseconds in a day, for expiry dates counted from now.
     */
    static final long DAY = 24L * 60 * 60 * 1000;
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh server with a daily limit of 10, above any test's picks, unless
        // the test restarts it with a lower one.
        start(10);
    }

    private void start(int serverDailySendLimit) throws Exception {
        // 30 is the server's expiration span in days.
        host = new Host(serverDailySendLimit, 30);
        // Contacts are added out of name order, so the picker showing Ann first shows that it
        // sorts by name.
        Host.addContact("Cy Dole", "555-0103");
        Host.addContact("Ann Lee", "+1 555-0101");
        Host.addContact("Bob Ray", "555-0102");
    }

    @After
    public void tearDown() {
        // This also runs after tests that stopped the server themselves, so stop can be called
        // twice on one server.
        host.stop();
    }

    @Test
    public void launchAsksForHistoryAndMissingExtraCloses() {
        // Built without Host.start, so the read_invites request stays queued and unserved, and the
        // wait message still shows.
        EMInviteActivity activity = Robolectric.buildActivity(EMInviteActivity.class, host.intent()).setup().get();
        assertEquals(activity.getString(R.string.getting_history_msg), text(activity, R.id.please_wait_msg));
        // getNextStartedService also takes the Intent off the queue.
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertTrue(request.getStringExtra(EMConstant.KEY_PARAMS).contains("\"method\":\"read_invites\""));

        // An empty token counts as missing: the activity shows an error dialog and finishes when
        // its negative button is pressed.
        EMInviteActivity missing = Robolectric.buildActivity(EMInviteActivity.class,
                host.intent().putExtra(EMConstant.KEY_TOKEN, "")).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(missing.getString(R.string.we_have_encountered_an_error), message(dialog));
        click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(missing.isFinishing());
    }

    @Test
    public void historyListsInvitesSortedWithStatusAndCountdown() {
        // Seeded as Bob, Ann, Cy; the list must show Ann, Cy, Bob. Bob expires 25 days from now,
        // and the other two have no expiry.
        seed(Host.USER, 3, "Bob Ray", "5550102", "SENT", System.currentTimeMillis() + 25 * DAY);
        seed(Host.USER, 1, "Ann Lee", "5550101", "REWARDED", 0);
        seed(Host.USER, 2, "Cy Dole", "5550103", "NOT ELIGIBLE", 0);
        // The reward amount and expiration span come from launch extras; the first launch also
        // shows the help dialog.
        EMInviteActivity activity = host.start(host.intent()
                .putExtra(EMConstant.KEY_INVITE_REWARD_AMOUNT, "5")
                .putExtra(EMConstant.KEY_INVITE_EXPIRATION_IN_DAYS, "30"));

        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.invite_help_details), message(help));
        // Pressing OK closes the help and stops it popping up on later launches.
        click(help.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("5", text(activity, R.id.reward_value));
        // One seeded invite is REWARDED, so the count reads 1.
        assertEquals(activity.getString(R.string.invites_rewarded) + " 1", text(activity, R.id.invites_rewarded));

        ListView list = (ListView) activity.findViewById(R.id.listView_invite);
        assertEquals(3, list.getCount());
        // row() binds a new view for the position, so rows that are off screen can be checked too.
        View ann = row(list, 0);
        assertEquals("Ann Lee", text(ann, R.id.textView_name));
        assertEquals("Rewarded", text(ann, R.id.textView_status));
        assertEquals(color(R.color.my_magenta), ((TextView) ann.findViewById(R.id.textView_status)).getCurrentTextColor());
        assertEquals(View.GONE, ann.findViewById(R.id.layout_expire).getVisibility());
        assertEquals("Not eligible", text(row(list, 1), R.id.textView_status));
        View bob = row(list, 2);
        assertEquals("5550102", text(bob, R.id.textView_phone));
        assertEquals("Sent", text(bob, R.id.textView_status));
        assertEquals(View.VISIBLE, bob.findViewById(R.id.layout_expire).getVisibility());
        // 25 days left shows as 25 with a space on each side, in green, as
        // getColorBasedOnExpiredDays(25, 30) gives.
        assertEquals(" 25 ", text(bob, R.id.textView_expired_date));
        assertEquals(color(R.color.my_green), ((TextView) bob.findViewById(R.id.textView_expired_date)).getCurrentTextColor());

        // OK stopped the popup on later visits; the help button still shows it
        EMInviteActivity again = host.start(host.intent());
        // No new dialog showed: the latest is still the first launch's help.
        assertEquals(help, ShadowAlertDialog.getLatestAlertDialog());
        click(again.findViewById(R.id.button_more_info));
        assertEquals(activity.getString(R.string.invite_help_details), message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void rewardUnavailableHidesInviteButton() {
        // With KEY_REWARD_AVAILABLE false the activity shows a message and hides the invite
        // button. The message is looked for among all dialogs shown, not just the latest.
        EMInviteActivity activity = host.start(host.intent().putExtra(EMConstant.KEY_REWARD_AVAILABLE, false));
        assertTrue(shownMessage(activity.getString(R.string.invite_reward_unavailable_message)));
        assertEquals(View.GONE, activity.findViewById(R.id.button_invite).getVisibility());
    }

    @Test
    public void upgradeDialogOpensStoreAndCloses() {
        // A minimum version code of 2 is above the version under test, so an upgrade dialog opens
        // in place of the history.
        Intent intent = host.intent().putExtra(EMConstant.KEY_INVITE_MIN_VERSIONCODE, "2");
        EMInviteActivity upgrade = Robolectric.buildActivity(EMInviteActivity.class,
                new Intent(intent).putExtra(EMConstant.KEY_INVITE_MSG, "Update to invite")).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update to invite", message(dialog));
        // The positive button opens the store page for com.lannelix.invites_lib, not for the
        // KEY_PACKAGE_NAME extra, and finishes the activity.
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("https://play.google.com/store/apps/details?id=com.lannelix.invites_lib",
                shadowOf(upgrade).getNextStartedActivity().getDataString());
        assertTrue(upgrade.isFinishing());

        EMInviteActivity notNow = Robolectric.buildActivity(EMInviteActivity.class, intent).setup().get();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(notNow.getString(R.string.invite_upgrade_google_play), message(dialog));
        // Declining also finishes, so the activity cannot be used below the minimum version.
        click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(notNow.isFinishing());
    }

    @Test
    public void pickFriendsChecksWithinLimitAndFilters() throws Exception {
        // A daily limit of 2 in the launch extras caps the picks, below the server's 10.
        EMInviteActivity activity = openPicker(host.intent().putExtra(EMConstant.KEY_INVITE_DAILY_SEND_LIMIT, "2"));
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Ann is first though she was added second, and her phone shows as it was entered, +1
        // 555-0101.
        assertEquals("Ann Lee", text(list.getChildAt(0), R.id.textView_name));
        assertEquals("+1 555-0101", text(list.getChildAt(0), R.id.textView_phone));

        // Next with nothing picked shows the selected_0 message and does not go on.
        click(activity.findViewById(R.id.button_next));
        assertEquals(activity.getString(R.string.selected_0), message(ShadowAlertDialog.getLatestAlertDialog()));

        // The row on screen shows the check at once and a new bind agrees, so the mark is kept in
        // the adapter, not only in the view.
        tap(list, 0);
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.checkbox)).isChecked());
        assertTrue(checked(list, 0));
        tap(list, 0);
        assertFalse(checked(list, 0));
        // Rows 0 and 2 reach the limit of 2; the third pick is refused, left unchecked, and the
        // limit message names 2.
        tap(list, 0);
        tap(list, 2);
        tap(list, 1);
        assertFalse(checked(list, 1));
        assertEquals(activity.getString(R.string.error_max_per_day, 2), message(ShadowAlertDialog.getLatestAlertDialog()));

        // The search filters the contacts through a loader on another thread, so the count is
        // polled until it drops to 1.
        find(activity.getWindow().getDecorView(), SearchView.class).setQuery("Bob", false);
        Host.idleUntil(() -> list.getCount() == 1);
        assertEquals("Bob Ray", text(list.getChildAt(0), R.id.textView_name));
        // Bob was picked at position 2 and is now at position 0, yet he shows unchecked.
        assertFalse(checked(list, 0));
        // the filter dropped the earlier picks with their marks: a check and an uncheck leave none
        tap(list, 0);
        assertTrue(checked(list, 0));
        tap(list, 0);
        // If any earlier pick had survived the filter, Next would count it; selected_0 shows that
        // none did.
        click(activity.findViewById(R.id.button_next));
        assertEquals(activity.getString(R.string.selected_0), message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void createInvitesMarksSendableOnes() throws Exception {
        // Bob's number is already taken by a SENT invite of another user, bob, so alice cannot
        // invite him.
        seed("bob", 1, "Bob Ray", "5550102", "SENT", System.currentTimeMillis() + DAY);
        // Picks Ann and Bob, presses Next and serves the create request.
        EMInviteActivity activity = createInvites(host.intent(), 0, 1);

        // The send screen opens with the dialog of preset texts on top.
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.invite_text_options_title), shadowOf(options).getTitle().toString());
        ListView list = (ListView) activity.findViewById(R.id.listView_send);
        // Ann's phone shows normalised: 5550101 from +1 555-0101.
        assertEquals("5550101", text(list.getChildAt(0), R.id.textView_phone));
        assertEquals(R.drawable.ic_green_check, icon(list.getChildAt(0)));
        assertEquals("Bob Ray", text(list.getChildAt(1), R.id.textView_name));
        // The red X marks Bob as not sendable; the green check marks Ann as sendable.
        assertEquals(R.drawable.ic_red_x, icon(list.getChildAt(1)));
        // The server made one invite for alice, ELIGIBLE, and none for Bob's taken number.
        assertEquals("ELIGIBLE", host.server.invites(Host.USER).get(0).get("inviteStatusName").getAsString());
        assertEquals(1, host.server.invites(Host.USER).size());
    }

    @Test
    public void sendTextsAndReportsSent() throws Exception {
        seed("bob", 1, "Bob Ray", "5550102", "SENT", System.currentTimeMillis() + DAY);
        EMInviteActivity activity = createInvites(host.intent(), 0, 1);
        // The first preset text; choosing it in the dialog fills the edit box.
        String option = activity.getResources().getStringArray(R.array.invite_text_options)[0];
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(option, text(activity, R.id.editText_send));
        // Long enough that the text is split into two parts, which the multipart check below
        // expects.
        String typed = option + " It takes a minute to join with the code below, and once you do we both get a reward.";
        ((TextView) activity.findViewById(R.id.editText_send)).setText(typed);

        click(activity.findViewById(R.id.button_send));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation names the number of sendable invites, 1.
        assertEquals(activity.getString(R.string.invite_confirm_text, "1"), message(confirm));
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        // The referral code is given by the server when the invite is created, and is added to the
        // end of the text.
        String code = host.server.invites(Host.USER).get(0).get("referralCode").getAsString();
        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("5550101", sms.getDestinationAddress());
        assertEquals(2, sms.getParts().size());
        // Joined back, the parts give the typed text, a space and the referral-code line built
        // from the library package and the code.
        assertEquals(typed + " " + activity.getString(R.string.text_message_text_referral_code, "com.lannelix.invites_lib", code),
                String.join("", sms.getParts()));

        // Firing the sent PendingIntent with RESULT_OK has the activity report the invite as sent;
        // the server and the list then show SENT, and radio counts 1 text.
        assertEquals(1, host.radio(activity, Activity.RESULT_OK));
        assertEquals("SENT", host.server.invites(Host.USER).get(0).get("inviteStatusName").getAsString());
        assertEquals("Sent", text(((ListView) activity.findViewById(R.id.listView_invite)).getChildAt(0), R.id.textView_status));
        assertEquals(activity.getString(R.string.invites_sent_success, 1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverErrorsShowErrorView() throws Exception {
        // With the server stopped, the first request cannot connect and the connection error view
        // shows.
        host.stop();
        EMInviteActivity down = host.start(host.intent());
        assertEquals(down.getString(R.string.we_are_having_trouble_connecting), text(down, R.id.errorMsg));
        // Try again starts read_invites again; the test only reads it off the queue and never
        // serves it.
        click(down.findViewById(R.id.tryAgainButton));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()
                .getStringExtra(EMConstant.KEY_PARAMS).contains("read_invites"));

        // A 200 reply with no result field gives the server error message.
        EMInviteActivity noResult = host.start(host.intent().putExtra(EMConstant.KEY_BASE_URL, EMRestServiceTest.server(200, "{\"data\":[]}", new StringBuilder())));
        assertEquals(noResult.getString(R.string.we_have_encountered_an_server_error), text(noResult, R.id.errorMsg));
        // result 0 gives the general error, and the view still offers try again.
        EMInviteActivity failed = host.start(host.intent().putExtra(EMConstant.KEY_BASE_URL, EMRestServiceTest.server(200, "{\"result\":0}", new StringBuilder())));
        assertEquals(failed.getString(R.string.we_have_encountered_an_error), text(failed, R.id.errorMsg));
        assertTrue(failed.findViewById(R.id.tryAgainButton) != null);
    }

    @Test
    public void backPopsViewsAndMenuClosesHistory() {
        EMInviteActivity activity = host.start(host.intent());
        // Closes the first-launch help, then opens the picker.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        click(activity.findViewById(R.id.button_invite));
        assertTrue(activity.findViewById(android.R.id.list) != null);

        // menu_back from the picker goes back to the history and fetches it again, so the wait
        // message shows until the reply is served.
        shadowOf(activity).clickMenuItem(R.id.menu_back);
        assertEquals(activity.getString(R.string.getting_history_msg), text(activity, R.id.please_wait_msg));
        host.serve();
        assertTrue(activity.findViewById(R.id.listView_invite) != null);
        // Back from the history, the bottom view, finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        EMInviteActivity other = host.start(host.intent());
        // menu_back on the history itself finishes at once.
        shadowOf(other).clickMenuItem(R.id.menu_back);
        assertTrue(other.isFinishing());
    }

    @Test
    public void createPastServerDailyLimitShowsHistoryAndLimit() throws Exception {
        // Restarts with a server limit of 2 while Cy already holds an invite made today, so two
        // more would make 3, over the limit.
        host.stop();
        start(2);
        seed(Host.USER, 1, "Cy Dole", "5550103", "ELIGIBLE", 0);
        // The client limit of 2 lets both picks through, so the refusal comes from the server.
        EMInviteActivity activity = createInvites(host.intent().putExtra(EMConstant.KEY_INVITE_DAILY_SEND_LIMIT, "2"), 0, 1);
        assertEquals(activity.getString(R.string.error_max_per_day, 2), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals("Cy Dole", text(((ListView) activity.findViewById(R.id.listView_invite)).getChildAt(0), R.id.textView_name));
        // The limit message shows over the history, and the server still holds only Cy's invite.
        assertEquals(1, host.server.invites(Host.USER).size());
    }

    @Test
    public void failedTextsKeepStatusAndTellTheCount() throws Exception {
        // Ann and Bob have no seeded invites, so both are sendable and two texts go out.
        EMInviteActivity activity = createInvites(host.intent(), 0, 1);
        click(activity.findViewById(R.id.button_send));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // Both sent PendingIntents report a generic failure, so radio counts 2.
        assertEquals(2, host.radio(activity, SmsManager.RESULT_ERROR_GENERIC_FAILURE));
        // The fail dialog gives the number of texts not sent, and the invite on the server stays
        // ELIGIBLE.
        assertEquals(activity.getString(R.string.invites_sent_fail, 2), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals("ELIGIBLE", host.server.invites(Host.USER).get(1).get("inviteStatusName").getAsString());
    }

    // --- helpers

    private EMInviteActivity openPicker(Intent intent) throws Exception {
        // Starts the activity and serves the history request.
        EMInviteActivity activity = host.start(intent);
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        click(activity.findViewById(R.id.button_invite));
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Contacts load through a loader on another thread, so this waits until all three rows are
        // laid out.
        Host.idleUntil(() -> list.getChildCount() == 3);
        return activity;
    }

    /**
     * Picks the given rows, presses Next and serves the create request. The activity is left on
     * the send screen, or on the history when the server refuses.
     */
    EMInviteActivity createInvites(Intent intent, int... rows) throws Exception {
        EMInviteActivity activity = openPicker(intent);
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        for (int row : rows) {
            tap(list, row);
        }
        click(activity.findViewById(R.id.button_next));
        host.serve();
        return activity;
    }

    void seed(String user, long id, String name, String phone, String status, long expires) {
        // Dates go through the library's own input formatter, so the activity can parse what is
        // seeded.
        String date = EMInviteUtils.getDateInputFormatter().format(new Date(expires));
        // Replaces the server's data with one invite under the user's key, created now; %d takes
        // the long id.
        host.server.load(new StringReader(String.format("{\"%s\":[{\"userInviteId\":%d,\"inviteeName\":\"%s\","
                + "\"inviteePhoneNumber\":\"%s\",\"inviteStatusName\":\"%s\",\"dateCreated\":\"%s\",\"dateExpires\":\"%s\"}]}",
                user, id, name, phone, status, EMInviteUtils.getDateInputFormatter().format(new Date()), date)));
    }

    private static void tap(ListView list, int position) {
        // Goes through the list's OnItemClickListener as a tap would; the view comes from
        // getChildAt, so the position must be on screen.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        Host.idle();
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter inflate and bind a new row, so what it shows comes
        // from the adapter's state alone.
        return list.getAdapter().getView(position, null, list);
    }

    /** Whether the row shows a check when it is bound again. */
    private static boolean checked(ListView list, int position) {
        return ((CheckBox) row(list, position).findViewById(R.id.checkbox)).isChecked();
    }

    private static int icon(View row) {
        // The resource id the drawable was created from tells the check icon from the cross.
        return shadowOf(((ImageView) row.findViewById(R.id.imageView_status)).getDrawable()).getCreatedFromResId();
    }

    private static void click(View view) {
        view.performClick();
        Host.idle();
    }

    private static boolean shownMessage(String msg) {
        // Looks through every dialog shown, not just the latest, so a later dialog cannot hide the
        // message.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && msg.equals(message((AlertDialog) dialog))) {
                return true;
            }
        }
        return false;
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static int color(int id) {
        // Resolved to an ARGB int to compare with getCurrentTextColor.
        return RuntimeEnvironment.getApplication().getResources().getColor(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Searches depth first from the given view and returns the first match in child order, or
     * null.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
