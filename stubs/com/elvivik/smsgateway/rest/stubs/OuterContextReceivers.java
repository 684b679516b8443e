/*
 * registerReceiver wraps each receiver in a proxy kept in delivering, keyed by the receiver, so
 * unregisterReceiver removes the proxy; a null receiver or outer context registers unwrapped.
 */
package com.elvivik.smsgateway.rest.stubs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Host fix for Robolectric: a receiver registered through a context gets that context's outer
 * context (the activity, for an activity) in onReceive, as on Android, instead of the base
 * ContextImpl.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class OuterContextReceivers extends ShadowContextImpl {
    @RealObject
    private Context contextImpl;
    private final Map<BroadcastReceiver, BroadcastReceiver> delivering = new HashMap<>();

    @Implementation
    @Override
    protected Intent registerReceiver(final BroadcastReceiver receiver, IntentFilter filter) {
        final Context outer = ReflectionHelpers.callInstanceMethod(contextImpl, "getOuterContext");
        if (receiver == null || outer == null) {
            return super.registerReceiver(receiver, filter);
        }
        BroadcastReceiver proxy = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                receiver.onReceive(outer, intent);
            }
        };
        delivering.put(receiver, proxy);
        return super.registerReceiver(proxy, filter);
    }

    @Implementation
    @Override
    protected void unregisterReceiver(BroadcastReceiver receiver) {
        BroadcastReceiver proxy = delivering.remove(receiver);
        super.unregisterReceiver(proxy != null ? proxy : receiver);
    }
}
