package com.elvivik.smsgateway.rest.utils;

public class JSONUtils {
    public static String escape(String src) {
        return src.replace("\"", "\\\"");
    }

}
