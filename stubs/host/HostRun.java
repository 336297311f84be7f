/*
 * The README's run of the invite flow, with Robolectric as the Android host: EMInviteActivity is
 * started as a host app starts it, against the stubs/ invites server (loaded from
 * stubs/invites.json) and contacts stand-in; two friends are invited, and each screen is printed.
 * Surefire leaves it out of `mvn test`; run it with -Dtest=HostRun.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lannelix.invites_lib.EMConstant;
import com.lannelix.invites_lib.EMInviteActivity;
import com.lannelix.invites_lib.R;

import java.io.FileReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HostRun {

    @Test
    public void run() throws Exception {
        Host host = new Host(10, 30);
        host.server.load(new FileReader("stubs/invites.json"));
        Host.addContact("Ann Lee", "555-0101");
        Host.addContact("Bob Ray", "555-0102");
        Host.addContact("Cy Dole", "555-0103");

        EMInviteActivity activity = host.start(host.intent()
                .putExtra(EMConstant.KEY_INVITE_REWARD_AMOUNT, "$5")
                .putExtra(EMConstant.KEY_INVITE_EXPIRATION_IN_DAYS, "30"));
        print("Invite history", activity);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.findViewById(R.id.button_invite).performClick();
        Host.idle();
        final ListView friends = (ListView) activity.findViewById(android.R.id.list);
        Host.idleUntil(() -> friends.getChildCount() == 3);
        print("Select friends", activity);
        for (int position = 0; position < 2; position++) {
            friends.performItemClick(friends.getChildAt(position), position, friends.getItemIdAtPosition(position));
        }
        activity.findViewById(R.id.button_next).performClick();
        Host.idle();
        host.serve();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        print("Confirm invites", activity);

        activity.findViewById(R.id.button_send).performClick();
        Host.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        System.out.println("== SMS to " + sms.getDestinationAddress() + ": " + String.join("", sms.getParts()));
        System.out.println("== radio reports " + host.radio(activity, Activity.RESULT_OK) + " sent");
        print("Invite history after sending; toast: " + ShadowToast.getTextOfLatestToast(), activity);
        host.stop();
    }

    private static void print(String title, Activity activity) {
        System.out.println("== " + title);
        StringBuilder screen = new StringBuilder("  ");
        texts(activity.findViewById(android.R.id.content), screen);
        System.out.println(screen);
    }

    /** The texts and icons a user sees, with each list row on a line of its own. */
    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append(" | ");
        } else if (view instanceof ImageView) {
            int icon = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            out.append(view.getResources().getResourceEntryName(icon)).append(" | ");
        } else if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getCount(); i++) {
                texts(list.getAdapter().getView(i, null, list), out.append("\n  - "));
            }
            out.append("\n  ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
