package com.elvivik.smsgateway.rest.stubs;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.net.Uri;
import android.telephony.SmsManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Stand-in for the radio: Robolectric's SmsManager shadow, which records each text, that also
 * stores the text in the SMS store as a sent message (type 2), as Android does for what an app
 * sends.
 */
@Implements(SmsManager.class)
public class StoringSmsManager extends ShadowSmsManager {

    @Implementation
    @Override
    protected void sendTextMessage(String destinationAddress, String scAddress, String text,
                                   PendingIntent sentIntent, PendingIntent deliveryIntent) {
        super.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
        ContentValues values = new ContentValues();
        values.put("address", destinationAddress);
        values.put("body", text);
        values.put("type", 2);
        values.put("date", System.currentTimeMillis());
        values.put("date_sent", System.currentTimeMillis());
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms/"), values);
    }
}
