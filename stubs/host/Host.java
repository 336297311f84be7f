/*
 * Stand-in for the Android host's part of the invite flow, under Robolectric: it starts
 * EMInviteActivity with the launch extras as a host app does, runs EMRestService on each Intent the
 * activity starts, plays the SMS radio by firing each sent PendingIntent, and serves the
 * activity from the stubs/ invites server and contacts stand-in.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;

import com.android.internal.telephony.ISms;
import com.lannelix.invites_lib.EMConstant;
import com.lannelix.invites_lib.EMInviteActivity;
import com.lannelix.invites_lib.EMRestService;

import contacts.ContactsStandIn;
import server.InvitesServer;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

public class Host {

    public static final String USER = "alice";
    public final InvitesServer server;
    public final String baseUrl;

    public Host(int dailySendLimit, int expirationInDays) throws IOException {
        server = new InvitesServer(dailySendLimit, expirationInDays);
        baseUrl = "http://127.0.0.1:" + server.start(0) + "/";
        Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        // the phone's SMS service, which SmsManager asks for the subscription when it divides a text
        ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDeepProxy(ISms.class));
    }

    /** The launch Intent with every required extra. */
    public Intent intent() {
        return new Intent(context(), EMInviteActivity.class)
                .putExtra(EMConstant.KEY_USERNAME, USER)
                .putExtra(EMConstant.KEY_BASE_URL, baseUrl)
                .putExtra(EMConstant.KEY_PACKAGE_NAME, "com.lannelix.invites_lib.qa")
                .putExtra(EMConstant.KEY_TOKEN, "token-1")
                .putExtra(EMConstant.KEY_USERID, "device-1");
    }

    public EMInviteActivity start(Intent intent) {
        EMInviteActivity activity = Robolectric.buildActivity(EMInviteActivity.class, intent).setup().get();
        serve();
        return activity;
    }

    /** Runs EMRestService on every Intent started so far, and on those its replies start. */
    public void serve() {
        idle();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // The request runs to the end on the test thread, where a started IntentService would
            // handle it on a worker thread.
            Robolectric.buildService(HostedRestService.class, intent).get().handle(intent);
            idle();
        }
    }

    /** Idles the main looper until the condition holds, as loader results come from another thread. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    public static void addContact(String name, String phone) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.DISPLAY_NAME, name);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.Data.IN_VISIBLE_GROUP, 1);
        context().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    /**
     * The radio reports each SMS sent so far with resultCode, then the host serves the replies.
     * Android hands a registered receiver the Context that registered it; Robolectric hands it the
     * sending one, so the registering activity sends here.
     */
    public int radio(Context registeredBy, int resultCode) throws PendingIntent.CanceledException {
        int sent = 0;
        // Looks up request codes 0, 1, 2 and so on, and stops at the first code with no
        // PendingIntent; texts filed under a later code would not be reported.
        for (PendingIntent pi; (pi = PendingIntent.getBroadcast(context(), sent,
                new Intent(EMConstant.ACTION_SMS_SENT), PendingIntent.FLAG_NO_CREATE)) != null; sent++) {
            pi.send(registeredBy, resultCode, null);
            // Cancelling stops a second radio call from reporting the same text again.
            pi.cancel();
        }
        serve();
        return sent;
    }

    public void stop() {
        server.stop();
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static class HostedRestService extends EMRestService {
        void handle(Intent intent) {
            onHandleIntent(intent);
        }
    }
}
