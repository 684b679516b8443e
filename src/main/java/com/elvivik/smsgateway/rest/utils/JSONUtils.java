/*
 * Builds JSON text by hand from strings, using Gson only to escape single values; object and array
 * join their pieces without any escaping, so callers must escape first.
 */
package com.elvivik.smsgateway.rest.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JSONUtils {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Gson writes the string as a quoted JSON literal and the outer quotes are cut off, so a"b
     * becomes a\"b; HTML escaping is disabled, leaving characters such as < > & unchanged.
     */
    public static String escape(String src) {
        String quoted = GSON.toJson(src);
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * Writes the map as a JSON object of strings. Keys and values are taken as already escaped.
     */
    public static String object(Map<String, String> map) {
        List<String> members = new ArrayList<String>();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            members.add("\"" + entry.getKey() + "\": \"" + entry.getValue() + "\"");
        }
        return "{" + TextUtils.join(", ", members) + "}";
    }

    /**
     * Items are inserted verbatim, so each must already be valid JSON text; an empty list gives
     * [].
     */
    public static String array(List<String> items) {
        return "[" + TextUtils.join(", ", items) + "]";
    }
}
