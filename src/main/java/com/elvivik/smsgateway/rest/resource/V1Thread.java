/*
 * Serves /v1/thread: GET on the list path turns each row of cfg.uriMMSSMS into an object with id,
 * date and message_count, and GET with a numeric id gathers the thread's SMS and MMS into one
 * object. Both the list and the detail queries pass sortOrder built from the query parameters.
 * Other methods and paths give null, which is answered as 404.
 */
package com.elvivik.smsgateway.rest.resource;

import android.content.Context;
import android.util.Log;

import com.elvivik.smsgateway.rest.utils.ConfigProvider;
import com.elvivik.smsgateway.rest.utils.JSONUtils;
import com.elvivik.smsgateway.rest.webserver.WebServer;

import fi.iki.elonen.NanoHTTPD;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lists the conversations, and answers one conversation with its SMS and MMS.
 */
public class V1Thread extends Generic {
    private static final String TAG = "V1Thread";

    /**
     * Trailing slash is optional, as in V1Device.
     */
    final Pattern patternAll = Pattern.compile("/v1/thread(/)?");
    final Pattern patternId = Pattern.compile("/v1/thread/(\\d+)(/)?");

    public V1Thread(Context context, WebServer webserver, ConfigProvider cfg) {
        super(context, webserver, cfg);
    }

    private NanoHTTPD.Response serveGetAll(final NanoHTTPD.IHTTPSession session, final Matcher uriMatcher,
                                           final HashMap<String, String> params) {
        Log.d(TAG, "serveGetAll");

        List<String> items = new ArrayList<String>();
        // RestApiTest puts two SMS and one MMS in thread 1, the newest dated 3000, so that thread
        // lists first with message_count 3 and date 3000.
        for (HashMap row : queryURI(cfg.uriMMSSMS, cfg.projectionMMSSMS, null, null, sortOrder(params))) {
            HashMap<String, String> thread = new HashMap<String, String>();
            moveValue(thread, "id", row, "_id");
            moveValue(thread, "date", row, "date");
            moveValue(thread, "message_count", row, "message_count");
            items.add(JSONUtils.object(thread));
        }
        return webserver.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, WebServer.MIME_PLAINTEXT,
                JSONUtils.array(items));
    }

    /**
     * Returns null for a thread with no messages, so the dispatcher answers 404.
     */
    private NanoHTTPD.Response serveGetId(final NanoHTTPD.IHTTPSession session, final Matcher uriMatcher,
                                          final HashMap<String, String> params) {
        Log.d(TAG, "serveGetId");

        // patternId admits digits only, so the id is written into the reply below as it stands.
        String id = uriMatcher.group(1);
        String[] selectionArgs = new String[]{id};

        List<String> sms = new ArrayList<String>();
        // Each store is queried on its own with the same selection and sort clause, so any paging
        // that sortOrder adds applies to sms and mms separately.
        for (HashMap row : queryURI(cfg.uriSMS, cfg.projectionThreadSMS, "thread_id = ?", selectionArgs, sortOrder(params))) {
            HashMap<String, String> item = new HashMap<String, String>();
            moveValue(item, "id", row, "_id");
            moveValue(item, "type", row, "type");
            moveValue(item, "date", row, "date");
            moveValue(item, "sim_slot", row, "sim_slot");
            moveValue(item, "date_sent", row, "date_sent");
            moveValue(item, "delivery_date", row, "delivery_date");
            sms.add(JSONUtils.object(item));
        }

        List<String> mms = new ArrayList<String>();
        for (HashMap row : queryURI(cfg.uriMMS, cfg.projectionThreadMMS, "thread_id = ?", selectionArgs, sortOrder(params))) {
            HashMap<String, String> item = new HashMap<String, String>();
            moveValue(item, "id", row, "_id");
            // An MMS keeps its box in msg_box, which is reported under the same type key as the
            // SMS type.
            moveValue(item, "type", row, "msg_box");
            moveValue(item, "date", row, "date");
            mms.add(JSONUtils.object(item));
        }

        // A thread with messages in either store answers; only when both lists are empty does the
        // request become 404.
        if (sms.isEmpty() && mms.isEmpty())
            return null;
        // The shape is {id, sms: [...], mms: [...]}; e.g. thread 1 in RestApiTest gives sms ids 3
        // then 1 and one MMS.
        return webserver.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, WebServer.MIME_PLAINTEXT,
                "{\"id\": \"" + id + "\", \"sms\": " + JSONUtils.array(sms) + ", \"mms\": " + JSONUtils.array(mms) + "}");
    }

    public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
        HashMap<String, String> params = createParams(session);
        String method = session.getMethod().toString();

        Matcher m;

        // Only GET is served, so a POST to either path gives null.
        m = patternAll.matcher(session.getUri());
        if (method.equals("GET") && m.matches())
            return serveGetAll(session, m, params);

        m = patternId.matcher(session.getUri());
        if (method.equals("GET") && m.matches())
            return serveGetId(session, m, params);

        return null;
    }
}
