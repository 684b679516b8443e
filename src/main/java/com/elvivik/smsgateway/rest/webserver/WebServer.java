/*
 * Embeds a NanoHTTPD server on the given port and hands every request to a Dispatcher built with
 * this server, so the routes can reach it.
 */
package com.elvivik.smsgateway.rest.webserver;

import android.content.Context;

import fi.iki.elonen.NanoHTTPD;

public class WebServer extends NanoHTTPD {
    public static final String MIME_PLAINTEXT = "text/plain; charset=utf-8";
    public static final String MIME_HTML = "text/html; charset=utf-8";
    public static final String MIME_ICON = "text/x-icon";
    private static final String TAG = "WebServer";

    Dispatcher dispatcher;

    public WebServer(Context ctxt, int port) {
        super(port);
        this.dispatcher = new Dispatcher(ctxt, this);
    }

    @Override
    public Response serve(IHTTPSession session) {
        // NanoHTTPD calls this once per incoming request.
        return this.dispatcher.dispatch(session.getUri(), session);
    }
}
