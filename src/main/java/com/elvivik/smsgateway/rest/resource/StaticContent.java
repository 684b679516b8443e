/*
 * Serves the web page, the favicon and downloadable example scripts bundled as app assets. serve
 * tests the request URI against one pattern per file in a fixed order and streams the first
 * matching asset as a chunked 200 response, typed as an icon, HTML or plain text. Any other URI,
 * or a failure to open the asset, gives null after the stack trace is printed.
 */
package com.elvivik.smsgateway.rest.resource;

import android.content.Context;
import android.util.Log;

import com.elvivik.smsgateway.rest.utils.ConfigProvider;
import com.elvivik.smsgateway.rest.webserver.WebServer;

import fi.iki.elonen.NanoHTTPD;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StaticContent extends Generic {
    private static final String TAG = "StaticContent";

    /**
     * Each pattern is applied with matches(), so it must cover the whole URI; patternIndex
     * therefore answers only the bare root path.
     */
    final Pattern patternFavicon = Pattern.compile("/favicon.ico");
    final Pattern patternIndex = Pattern.compile("/");

    final Pattern patternExampleExemplaryUsagePy = Pattern.compile("/static/example-exemplary_usage.py");
    final Pattern patternExampleSendFromFilePsv = Pattern.compile("/static/example-send_from_file.psv");
    final Pattern patternExampleSendFromFilePy = Pattern.compile("/static/example-send_from_file.py");
    final Pattern patternRSGV1Py = Pattern.compile("/static/rsgv1.py");
    final Pattern patternRSGV1Sh = Pattern.compile("/static/rsgv1.sh");

    public StaticContent(Context context, WebServer webserver, ConfigProvider cfg) {
        super(context, webserver, cfg);
    }

    /**
     * The session and matcher are not used. The stream goes to the server's chunked response, so
     * the file size never needs to be known.
     */
    private NanoHTTPD.Response serveGETFile(final NanoHTTPD.IHTTPSession session, final Matcher uriMatcher,
                                            String mime, InputStream is) {
        Log.d(TAG, "serveGETFile");

        return webserver.newChunkedResponse(NanoHTTPD.Response.Status.OK, mime, is);
    }

    public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
        try {
            Matcher m;

            m = patternFavicon.matcher(session.getUri());
            if(m.matches())
                return serveGETFile(session, m, WebServer.MIME_ICON, context.getAssets().open("favicon.ico"));

            m = patternIndex.matcher(session.getUri());
            if(m.matches())
                return serveGETFile(session, m, WebServer.MIME_HTML, context.getAssets().open("index.html"));

            m = patternExampleExemplaryUsagePy.matcher(session.getUri());
            if(m.matches())
                return serveGETFile(session, m, WebServer.MIME_PLAINTEXT, context.getAssets().open("example-exemplary_usage.py"));

            m = patternExampleSendFromFilePsv.matcher(session.getUri());
            if(m.matches())
                return serveGETFile(session, m, WebServer.MIME_PLAINTEXT, context.getAssets().open("example-send_from_file.psv"));

            m = patternExampleSendFromFilePy.matcher(session.getUri());
            if(m.matches())
                return serveGETFile(session, m, WebServer.MIME_PLAINTEXT, context.getAssets().open("example-send_from_file.py"));

            m = patternRSGV1Py.matcher(session.getUri());
            if(m.matches())
                return serveGETFile(session, m, WebServer.MIME_PLAINTEXT, context.getAssets().open("rsgv1.py"));

            m = patternRSGV1Sh.matcher(session.getUri());
            if(m.matches())
                return serveGETFile(session, m, WebServer.MIME_PLAINTEXT, context.getAssets().open("rsgv1.sh"));

        } catch (Exception e) {
            // Because the exception is caught here, an asset that cannot be opened ends in the
            // same null as an unknown URI rather than in an error response.
            e.printStackTrace();
        }
        return null;
    }
}
