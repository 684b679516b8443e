/*
 * Serves /v1/sms: serve matches the path against patternAll and patternId, then sends GET on the
 * list path to serveGetAll, POST there to servePost, and GET with a numeric id to serveGetId. Both
 * reads query cfg.uriSMS with cfg.projectionSMS through the inherited queryURI and shape each row
 * with toJSON, so a listed SMS carries the same keys as a single one. Any other method or path
 * gives null, which is answered as 404.
 */
package com.elvivik.smsgateway.rest.resource;

import android.content.Context;
import android.telephony.SmsManager;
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
 * Lists the SMS store, answers one SMS by id, and sends an SMS on POST /v1/sms.
 */
public class V1SMS extends Generic {
    private static final String TAG = "V1SMS";

    /**
     * Trailing slash is optional, as in V1Device.
     */
    final Pattern patternAll = Pattern.compile("/v1/sms(/)?");
    /**
     * Digits only, so /v1/sms/abc matches neither pattern; group 1 is the id.
     */
    final Pattern patternId = Pattern.compile("/v1/sms/(\\d+)(/)?");

    public V1SMS(Context context, WebServer webserver, ConfigProvider cfg) {
        super(context, webserver, cfg);
    }

    /**
     * Copies provider columns under the API's keys, e.g. address becomes number and body becomes
     * msg, and returns one JSON object string.
     */
    private String toJSON(HashMap row) {
        HashMap<String, String> sms = new HashMap<String, String>();
        moveValue(sms, "id", row, "_id");
        moveValue(sms, "thread_id", row, "thread_id");
        moveValue(sms, "number", row, "address");
        moveValue(sms, "msg", row, "body");
        moveValue(sms, "type", row, "type");
        moveValue(sms, "date", row, "date");
        moveValue(sms, "sim_slot", row, "sim_slot");
        moveValue(sms, "date_sent", row, "date_sent");
        moveValue(sms, "delivery_date", row, "delivery_date");
        return JSONUtils.object(sms);
    }

    private NanoHTTPD.Response serveGetAll(final NanoHTTPD.IHTTPSession session, final Matcher uriMatcher,
                                           final HashMap<String, String> params) {
        Log.d(TAG, "serveGetAll");

        List<String> items = new ArrayList<String>();
        // sortOrder builds the ordering from the query parameters. RestApiTest expects newest
        // first with limit and offset, so limit=2&offset=1 over ids 3, 2, 1 gives 2 then 1.
        for (HashMap row : queryURI(cfg.uriSMS, cfg.projectionSMS, null, null, sortOrder(params))) {
            items.add(toJSON(row));
        }
        return webserver.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, WebServer.MIME_PLAINTEXT,
                JSONUtils.array(items));
    }

    /**
     * Returns null for an id that matches no SMS, so the dispatcher answers 404.
     */
    private NanoHTTPD.Response serveGetId(final NanoHTTPD.IHTTPSession session, final Matcher uriMatcher,
                                          final HashMap<String, String> params) {
        Log.d(TAG, "serveGetId");

        // The id is bound as a selection argument, and only the first matching row is answered.
        ArrayList<HashMap> rows = queryURI(cfg.uriSMS, cfg.projectionSMS, "_id = ?",
                new String[]{uriMatcher.group(1)}, null);
        if (rows.isEmpty())
            return null;
        return webserver.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, WebServer.MIME_PLAINTEXT,
                toJSON(rows.get(0)));
    }

    /**
     * The form fields were parsed by the dispatcher. A missing or empty field sends nothing.
     */
    private NanoHTTPD.Response servePost(final NanoHTTPD.IHTTPSession session, final Matcher uriMatcher) {
        Log.d(TAG, "servePost");

        String phone = getParameter(session, "phone", "");
        String message = getParameter(session, "message", "");
        // Checked before sending, so a form without phone gets 400 and no SMS leaves.
        if (phone.isEmpty() || message.isEmpty())
            return webserver.newFixedLengthResponse(NanoHTTPD.Response.Status.BAD_REQUEST, "text/plain", "400");

        // With no sent or delivery intent, the reply follows the hand-over to SmsManager and says
        // nothing about the outcome.
        SmsManager.getDefault().sendTextMessage(phone, null, message, null, null);

        HashMap<String, String> result = new HashMap<String, String>();
        // Escaped before JSONUtils.object builds the reply; RestApiTest expects a message with
        // quotes, a newline and a backslash to parse back unchanged.
        result.put("phone", JSONUtils.escape(phone));
        result.put("message", JSONUtils.escape(message));
        return webserver.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, WebServer.MIME_PLAINTEXT,
                JSONUtils.object(result));
    }

    public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
        HashMap<String, String> params = createParams(session);
        String method = session.getMethod().toString();

        Matcher m;

        // getUri holds no query string and matches needs the whole path, so /v1/sms?limit=2 fits.
        m = patternAll.matcher(session.getUri());
        if (m.matches()) {
            if (method.equals("GET"))
                return serveGetAll(session, m, params);
            if (method.equals("POST"))
                return servePost(session, m);
        }

        m = patternId.matcher(session.getUri());
        if (method.equals("GET") && m.matches())
            return serveGetId(session, m, params);

        return null;
    }
}
