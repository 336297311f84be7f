/*
 * Tests EMRestService against a real HTTP server on the loopback address. call() builds the
 * request Intent with a ResultReceiver that copies the code and Bundle into fields, then runs
 * onHandleIntent directly on the test thread, so the fields are set once it returns. server()
 * keeps the body of the last form posted, so a test can check which fields were sent, including
 * those taken from the KEY_PARAMS JSON. One test checks a 200 reply and the other a 503.
 */
package com.lannelix.invites_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** EMRestService posts the request as a form and reports the reply. */
@RunWith(RobolectricTestRunner.class)
public class EMRestServiceTest {

    /**
     * Set by the receiver in call(). A ResultReceiver made with a null Handler runs
     * onReceiveResult on the sending thread.
     */
    private int code;
    private Bundle result;

    @Test
    public void postsFormAndReturnsBody() throws Exception {
        StringBuilder form = new StringBuilder();
        EMRestService service = call(server(200, "{\"result\":1}", form));
        assertEquals(EMConstant.STATUS_SUCCESS, code);
        // IntentService stops by start id once its queue is empty; stopping here drops queued requests
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertEquals("{\"result\":1}", result.getString(EMConstant.KEY_RESULT));
        assertEquals(EMConstant.METHOD_READ_INVITES, result.getString(EMConstant.KEY_METHOD));
        // Wrapping the form in & lets each field be matched whole; for example token=t1 cannot
        // then match inside xtoken=t1.
        String sent = "&" + form + "&";
        // user_device_id and method come from the JSON params, flattened into form fields;
        // username and token come from their own extras.
        for (String field : new String[] {"username=alice", "token=t1", "user_device_id=d1", "method=read_invites", "version_code=1"}) {
            assertTrue(sent + " lacks " + field, sent.contains("&" + field + "&"));
        }
        // ts changes on every run, so only its form is checked: present and all digits.
        assertTrue(sent.matches(".*&ts=\\d+&.*"));
    }

    @Test
    public void non200ReplyFailsWithCodeAndReason() throws Exception {
        call(server(503, "busy", new StringBuilder()));
        assertEquals(EMConstant.STATUS_FAIL, code);
        // A non-200 reply gives the status code and the HTTP reason phrase joined by a colon, not
        // the body busy.
        assertEquals("503:Service Unavailable", result.getString(EMConstant.KEY_RESULT));
    }

    private EMRestService call(String baseUrl) {
        Intent intent = new Intent()
                .putExtra(EMConstant.KEY_RECEIVER, new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        code = resultCode;
                        result = resultData;
                    }
                })
                .putExtra(EMConstant.KEY_USERNAME, "alice")
                .putExtra(EMConstant.KEY_TOKEN, "t1")
                .putExtra(EMConstant.KEY_BASE_URL, baseUrl)
                .putExtra(EMConstant.KEY_METHOD, EMConstant.METHOD_READ_INVITES)
                .putExtra(EMConstant.KEY_PARAMS, "{\"user_device_id\":\"d1\",\"method\":\"read_invites\"}");
        // get() returns the service without running onCreate or onStartCommand; onHandleIntent is
        // called by hand so the request runs on the test thread.
        EMRestService service = Robolectric.buildService(EMRestService.class, intent).get();
        service.onHandleIntent(intent);
        return service;
    }

    /** A loopback server that answers every request with status and body, keeping the last form. */
    static String server(final int status, String body, final StringBuilder form) throws Exception {
        final byte[] bytes = body.getBytes("UTF-8");
        // Port 0 lets the system pick a free port; the port actually bound is read back from
        // getAddress() for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            // Reads the whole request body byte by byte until read gives -1.
            for (int b; (b = in.read()) >= 0; ) {
                request.write(b);
            }
            // Clearing first keeps only the last request's form.
            form.setLength(0);
            // ISO-8859-1 maps each byte to one char, so the form text is kept byte for byte.
            form.append(request.toString("ISO-8859-1"));
            // The exact byte count is sent as the length; with an empty body a 0 here would ask
            // for a chunked reply rather than an empty one.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }
}
