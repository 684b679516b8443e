/*
 * Tests the REST API over real HTTP. setUp registers the stores through Phone.setUp, seeds three
 * SMS and one MMS, and starts a WebServer on a free port. Each test sends requests with request,
 * which keeps the status and content type in fields for the asserts that follow. JSON bodies are
 * parsed with Gson, and ids compares the order of returned items as one string.
 */
package com.elvivik.smsgateway.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.telephony.SmsManager;

import com.elvivik.smsgateway.rest.stubs.Phone;
import com.elvivik.smsgateway.rest.utils.ConfigProvider;
import com.elvivik.smsgateway.rest.webserver.WebServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RestApiTest {
    private WebServer server;
    private int code;
    private String contentType;

    /**
     * Takes name, value pairs and stores each value as text, e.g. type, 1 stores "1"; an odd count
     * throws ArrayIndexOutOfBoundsException.
     */
    private static void insert(String uri, Object... columns) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columns.length; i += 2) {
            values.put((String) columns[i], String.valueOf(columns[i + 1]));
        }
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse(uri), values);
    }

    @Before
    public void setUp() throws IOException {
        Phone.setUp();
        // The tests expect ids 1 to 3 in insert order, with the two messages sharing an address in
        // thread 1 and the other in thread 2.
        insert("content://sms/", "address", "+15555550100", "body", "Hello", "type", 1, "date", 1000, "date_sent", 900);
        insert("content://sms/", "address", "+15555550101", "body", "Second", "type", 1, "date", 2000, "date_sent", 1900);
        insert("content://sms/", "address", "+15555550100", "body", "Third", "type", 2, "date", 3000, "date_sent", 3000);
        // The MMS joins thread 1, dated between its two SMS.
        insert("content://mms/", "thread_id", 1, "msg_box", 1, "date", 2500);
        // Port 0 lets the server take any free port, which request reads back.
        server = new WebServer(RuntimeEnvironment.getApplication(), 0);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A non-null form is posted url-encoded. A status of 400 or above is read from the error
     * stream, since HttpURLConnection.getInputStream throws for it.
     */
    private String request(String method, String path, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)
                new URL("http://localhost:" + server.getListeningPort() + path).openConnection();
        connection.setRequestMethod(method);
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        code = connection.getResponseCode();
        contentType = connection.getContentType();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            in.transferTo(body);
        }
        return body.toString(StandardCharsets.UTF_8);
    }

    private JsonElement get(String path) throws IOException {
        String body = request("GET", path, null);
        assertEquals(200, code);
        // JSON answers are labelled plain text in UTF-8, so the check pins that label.
        assertEquals("text/plain; charset=utf-8", contentType);
        return JsonParser.parseString(body);
    }

    /**
     * Joins each item's id with spaces, e.g. ids 3 and 2 give "3 2".
     */
    private static String ids(JsonArray items) {
        StringBuilder ids = new StringBuilder();
        for (JsonElement item : items) {
            ids.append(item.getAsJsonObject().get("id").getAsString()).append(' ');
        }
        return ids.toString().trim();
    }

    @Test
    public void listsSmsNewestFirstWithLimitAndOffset() throws IOException {
        // Newest first, the ids run 3, 2, 1; offset 1 skips 3 and limit 2 keeps 2 and 1.
        JsonArray page = get("/v1/sms?limit=2&offset=1").getAsJsonArray();
        assertEquals("2 1", ids(page));
        JsonObject second = page.get(0).getAsJsonObject();
        assertEquals("2", second.get("thread_id").getAsString());
        assertEquals("+15555550101", second.get("number").getAsString());
        assertEquals("Second", second.get("msg").getAsString());
        assertEquals("1", second.get("type").getAsString());
        assertEquals("2000", second.get("date").getAsString());
        assertEquals("1900", second.get("date_sent").getAsString());

        // A non-numeric limit is ignored, and the trailing slash still matches the list path.
        assertEquals("3 2 1", ids(get("/v1/sms/?limit=abc").getAsJsonArray()));
    }

    @Test
    public void answersOneSmsAndNotFoundForUnknownId() throws IOException {
        JsonObject sms = get("/v1/sms/3").getAsJsonObject();
        assertEquals("Third", sms.get("msg").getAsString());
        assertEquals("1", sms.get("thread_id").getAsString());

        request("GET", "/v1/sms/99", null);
        // An unknown id answers 404 because the resource returns null.
        assertEquals(404, code);
    }

    @Test
    public void sendsSmsAndRefusesMissingFields() throws IOException {
        ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
        // The form is url-encoded: %2B is +, + is a space, %22 a quote, %0A a newline and %5C a
        // backslash, so the text needs JSON escaping on the way back.
        JsonObject sent = JsonParser.parseString(
                request("POST", "/v1/sms", "phone=%2B15555550102&message=On+my+%22way%22%0AC%3A%5C")).getAsJsonObject();
        assertEquals(200, code);
        assertEquals("+15555550102", sent.get("phone").getAsString());
        assertEquals("On my \"way\"\nC:\\", sent.get("message").getAsString());
        assertEquals("+15555550102", radio.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("On my \"way\"\nC:\\", radio.getLastSentTextMessageParams().getText());

        // Cleared so the null check proves the refused request sent nothing.
        radio.clearLastSentTextMessageParams();
        assertEquals("400", request("POST", "/v1/sms", "message=Lost"));
        assertEquals(400, code);
        assertNull(radio.getLastSentTextMessageParams());
    }

    @Test
    public void configGivesMmsColumnsAndServesWithoutSmsStore() throws IOException {
        // Read from ConfigProvider directly, with no request involved.
        assertEquals("[_id, body, type, address, date]",
                Arrays.toString(new ConfigProvider(RuntimeEnvironment.getApplication()).projectionMMS));

        // reset drops the registered stores. The server is rebuilt afterwards, and with no SMS
        // store the list must still answer 200 with an empty array.
        ShadowContentResolver.reset();
        server.stop();
        server = new WebServer(RuntimeEnvironment.getApplication(), 0);
        server.start();
        assertEquals("[]", get("/v1/sms").toString());
    }

    @Test
    public void listsThreadsNewestFirst() throws IOException {
        JsonArray threads = get("/v1/thread").getAsJsonArray();
        // Thread 1 holds Hello, Third and the MMS: 3 messages, the newest at 3000, which puts it
        // before thread 2.
        assertEquals("1 2", ids(threads));
        JsonObject first = threads.get(0).getAsJsonObject();
        assertEquals("3000", first.get("date").getAsString());
        assertEquals("3", first.get("message_count").getAsString());
    }

    @Test
    public void answersOneThreadWithSmsAndMms() throws IOException {
        JsonObject thread = get("/v1/thread/1").getAsJsonObject();
        assertEquals("1", thread.get("id").getAsString());
        // The thread's SMS come newest first, Third then Hello; Third was sent, type 2, and the
        // MMS type comes from its msg_box.
        assertEquals("3 1", ids(thread.getAsJsonArray("sms")));
        assertEquals("2", thread.getAsJsonArray("sms").get(0).getAsJsonObject().get("type").getAsString());
        JsonObject mms = thread.getAsJsonArray("mms").get(0).getAsJsonObject();
        assertEquals("1", mms.get("type").getAsString());
        assertEquals("2500", mms.get("date").getAsString());

        request("GET", "/v1/thread/99", null);
        assertEquals(404, code);
    }

    @Test
    public void reportsDeviceStatus() throws IOException {
        JsonObject status = get("/v1/device/status").getAsJsonObject();
        // Phone.setUp sends level 45 on scale 50, reported as 45 / 50 × 100 = 90.
        assertEquals(90.0, status.getAsJsonObject("battery").get("level").getAsDouble(), 0.001);
        assertEquals("charging", status.getAsJsonObject("battery").get("status").getAsString());
        assertEquals("ready", status.getAsJsonObject("telephony").get("sim_state").getAsString());
    }

    @Test
    public void servesHelpPageAndClientFiles() throws IOException {
        String page = request("GET", "/", null);
        assertEquals(200, code);
        assertEquals("text/html; charset=utf-8", contentType);
        // The help page is HTML and links to the Python client.
        assertTrue(page.contains("/static/rsgv1.py"));

        String client = request("GET", "/static/rsgv1.py", null);
        assertEquals("text/plain; charset=utf-8", contentType);
        try (InputStream asset = RuntimeEnvironment.getApplication().getAssets().open("rsgv1.py")) {
            // The served body must equal the asset decoded as UTF-8.
            assertEquals(new String(asset.readAllBytes(), StandardCharsets.UTF_8), client);
        }

        // A /static path other than the client must answer 404.
        request("GET", "/static/other", null);
        assertEquals(404, code);
    }
}
