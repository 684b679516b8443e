/*
 * Base for the web resources that answer HTTP requests: each subclass implements serve and
 * receives the Android context, the web server that builds responses, and the configuration.
 * Shared helpers turn a content provider query into a list of string maps and read limit and
 * offset from the query string into a paging sort order. Others move or drop keys between maps.
 */
package com.elvivik.smsgateway.rest.resource;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.elvivik.smsgateway.rest.utils.ConfigProvider;
import com.elvivik.smsgateway.rest.utils.JSONUtils;
import com.elvivik.smsgateway.rest.webserver.WebServer;

import fi.iki.elonen.NanoHTTPD;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Generic {

    protected Context context;
    protected WebServer webserver;
    protected ConfigProvider cfg;

    /**
     * The subclasses shown return null when the request matches none of their URIs.
     */
    public abstract NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session);

    public Generic(Context context, WebServer webserver, ConfigProvider cfg) {
        this.context = context;
        this.webserver = webserver;
        this.cfg = cfg;
    }

    /**
     * Reads every row of a content provider query into one map per row, keyed by column name. Null
     * values become empty strings, and other values pass through JSONUtils.escape. A null cursor
     * or an empty result gives an empty list, and the cursor is closed once it has been read.
     */
    protected ArrayList<HashMap> queryURI(Uri contentUri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        ArrayList<HashMap> rows = new ArrayList<HashMap>();
        Cursor cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int count = cursor.getCount();
                for(int i = 0; i < count; i++) {
                    HashMap<String, String> row = new HashMap<String, String>();
                    for(String columnName : cursor.getColumnNames()) {
                        String value = cursor.getString(cursor.getColumnIndex(columnName));
                        row.put(columnName, null == value ? "" : JSONUtils.escape(value));
                    }
                    rows.add(row);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return rows;
    }

    /**
     * Unset or rejected values give limit 10 and offset 0, which sortOrder turns into the ten
     * newest rows.
     */
    protected HashMap<String, String> createParams(NanoHTTPD.IHTTPSession session) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("limit", getParameter(session, "limit", "10"));
        params.put("offset", getParameter(session, "offset", "0"));
        return params;
    }

    /**
     * Newest first, one page of createParams' limit and offset. Both hold digits only.
     */
    protected String sortOrder(HashMap<String, String> params) {
        return "date DESC LIMIT " + params.get("limit") + " OFFSET " + params.get("offset");
    }

    /**
     * Only the first value of a repeated parameter is used. For limit and offset, a value that is
     * empty, not all digits, too large for an int or not above zero falls back to the default. For
     * example, limit=abc gives "10", and limit=0 also gives "10".
     */
    protected String getParameter(NanoHTTPD.IHTTPSession session, String parameterName, String default_value) {
        Map<String, List<String>> queryParams = session.getParameters();
        List<String> parameterValues = queryParams.get(parameterName);
        if (parameterValues != null && parameterValues.size() > 0) {
            String result = parameterValues.get(0);
            if (parameterName.equals("limit") || parameterName.equals("offset")) {
                try {
                    if (!TextUtils.isDigitsOnly(result) || Integer.valueOf(result) <= 0) {
                        result = default_value;
                    }
                } catch (NumberFormatException e) {
                    result = default_value;
                }
            }
            return result;
        } else
            return default_value;
    }

    /**
     * Copies src[src_key] to dst[dst_key] only when it is a non-empty string, but removes the key
     * from src either way. For example, src {a=""} leaves dst unchanged and src empty. A value
     * that is not a String throws ClassCastException.
     */
    protected void moveValue(final HashMap<String, String> dst, final String dst_key, final HashMap src, final String src_key) {
        if(src.containsKey(src_key)) {
            String value = (String)src.get(src_key);
            if(!(value == null || value.length() <= 0)) {
                dst.put(dst_key, value);
            }
            src.remove(src_key);
        }
    }

    protected void removeValue(final HashMap src, final String src_key) {
        if(src.containsKey(src_key)) {
            src.remove(src_key);
        }
    }
}
