/*
 * Routes each HTTP request from the server to a fixed list of resource handlers that share one
 * ConfigProvider. For PUT and POST the body is parsed first; then the handlers are asked in list
 * order and the first non-null response is returned, with a 404 when none answers.
 */
package com.elvivik.smsgateway.rest.webserver;

import android.content.Context;
import android.util.Log;

import com.elvivik.smsgateway.rest.resource.Generic;
import com.elvivik.smsgateway.rest.resource.StaticContent;
import com.elvivik.smsgateway.rest.resource.V1Device;
import com.elvivik.smsgateway.rest.resource.V1SMS;
import com.elvivik.smsgateway.rest.resource.V1Thread;
import com.elvivik.smsgateway.rest.utils.ConfigProvider;

import fi.iki.elonen.NanoHTTPD;

import java.util.ArrayList;
import java.util.HashMap;

public class Dispatcher {
    private final static String TAG = "Dispatcher";
    public ArrayList<Generic> routes = new ArrayList<Generic>();
	protected WebServer webserver;
    protected ConfigProvider cfg;
	
	public Dispatcher(Context ctxt, WebServer webserver) {
		this.webserver = webserver;
        this.cfg = new ConfigProvider(ctxt);
        // Order matters: dispatch stops at the first route returning a response, so StaticContent,
        // added last, is reached only when the three V1 routes all return null.
        this.routes.add(new V1Thread(ctxt, webserver, this.cfg));
        this.routes.add(new V1SMS(ctxt, webserver, this.cfg));
        this.routes.add(new V1Device(ctxt, webserver, this.cfg));
        this.routes.add(new StaticContent(ctxt, webserver, this.cfg));
	}
	
	public NanoHTTPD.Response dispatch(String uri, NanoHTTPD.IHTTPSession session) {
		Log.d(TAG, "uri = " + session.getUri() + " method = " + session.getMethod());
		NanoHTTPD.Method m = session.getMethod();
		// The session/request needs to be parsed before calling @session/getParameters
		// Otherwise one wouldnt need this code at all. 
		if(NanoHTTPD.Method.PUT.equals(m) || NanoHTTPD.Method.POST.equals(m)){
			try{
				// A parse failure ends the request here with EXPECTATION_FAILED, before any route
				// sees it.
				session.parseBody(new HashMap<String, String>());
			}catch(Exception ex){
				Log.d(TAG, "5");
				return WebServer.newFixedLengthResponse(NanoHTTPD.Response.Status.EXPECTATION_FAILED, "text/plain", "500");
			}
		}
		
		for (Generic route : this.routes) {
			try{ 
				Log.d(TAG, route.toString());
                // An exception from any route ends the loop with EXPECTATION_FAILED, and the
                // remaining routes are not tried.
                NanoHTTPD.Response response = route.serve(session);
	            if (response != null) {
					Log.d(TAG, response.toString());
	                return response;
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	            return WebServer.newFixedLengthResponse(NanoHTTPD.Response.Status.EXPECTATION_FAILED, "text/plain", "500");
	        }
		}
		
        return WebServer.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, "text/plain", "404");
	}
}
