/*
 * Probes the device's SMS and MMS content providers once, at construction, to learn which optional
 * columns exist, and from that builds the column projections and the conversations URI that
 * callers pass to their queries. All results sit in public fields set by the constructor and not
 * changed by this class afterwards, so one instance can be shared by several readers.
 */
package com.elvivik.smsgateway.rest.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class ConfigProvider {
    private final static String TAG = "ConfigProvider";
    public Uri uriSMS = Uri.parse("content://sms/");
    public Uri uriMMS = Uri.parse("content://mms/");
    public Uri uriMMSSMS;

    /**
     * Each flag stays false unless the matching probe in the constructor finds the column; the SMS
     * flags decide which optional columns the SMS projections carry.
     */
    public boolean hasSMSColumnSimSlot = false;
    public boolean hasSMSColumnDateSent = false;
    public boolean hasSMSColumnDeliveryDate = false;
    public boolean hasMMSColumnDateSent = false;
    public boolean hasMMSColumnDeliveryDate = false;

    public String[] projectionSMS;
    public String[] projectionThreadSMS;
    public String[] projectionMMSSMS;
    public String[] projectionMMS;
    public String[] projectionThreadMMS;

    /**
     * Makes five provider queries through hasColumn, each one closed right after its column names
     * are read, so construction blocks until all five have run.
     */
    public ConfigProvider(Context ctxt){
        this.hasSMSColumnSimSlot = hasColumn(ctxt, this.uriSMS, "sim_slot");
        this.hasSMSColumnDateSent = hasColumn(ctxt, this.uriSMS, "date_sent");
        this.hasSMSColumnDeliveryDate = hasColumn(ctxt, this.uriSMS, "delivery_date");

        ArrayList<String> columnsSMS = new
                ArrayList<String>(Arrays.asList(new String[]{"_id", "body", "type", "address", "date", "thread_id"}));
        ArrayList<String> columnsThreadSMS = new
                ArrayList<String>(Arrays.asList(new String[]{"_id", "type", "date"}));

        // Optional columns are appended in a fixed order (sim_slot, date_sent, delivery_date), so
        // their positions depend on the device: with only date_sent present, projectionSMS has
        // seven entries with date_sent at index 6, and projectionThreadSMS has four with date_sent
        // at index 3, so readers should look columns up by name.
        if(this.hasSMSColumnSimSlot){
            columnsSMS.add("sim_slot");
            columnsThreadSMS.add("sim_slot");
        }

        if(this.hasSMSColumnDateSent){
            columnsSMS.add("date_sent");
            columnsThreadSMS.add("date_sent");
        }

        if(this.hasSMSColumnDeliveryDate){
            columnsSMS.add("delivery_date");
            columnsThreadSMS.add("delivery_date");
        }
        this.projectionSMS = columnsSMS.toArray(new String[columnsSMS.size()]);
        this.projectionThreadSMS = columnsThreadSMS.toArray(new String[columnsThreadSMS.size()]);

        this.hasMMSColumnDateSent = hasColumn(ctxt, this.uriMMS, "date_sent");
        this.hasMMSColumnDeliveryDate = hasColumn(ctxt, this.uriMMS, "delivery_date");

        ArrayList<String> columnsMMS = new
                ArrayList<String>(Arrays.asList(new String[]{"_id", "body", "type", "address", "date"}));
        ArrayList<String> columnsThreadMMS = new
                ArrayList<String>(Arrays.asList(new String[]{"_id", "msg_box", "date"}));

        // could/should more columns be differenciated among SMS and MMS?
        this.projectionMMS = columnsMMS.toArray(new String[columnsMMS.size()]);
        this.projectionThreadMMS = columnsThreadMMS.toArray(new String[columnsThreadMMS.size()]);

        // MMS/SMS query
        ArrayList<String> columnsThreadMMSSMS;
        // From KitKat on, the simple conversations URI is used with _id, date and message_count;
        // older releases use the plain conversations URI with thread_id, address and date, so the
        // thread identifier column is named differently on the two paths.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            // KitKat
            uriMMSSMS = Uri.parse("content://mms-sms/conversations?simple=true");
            columnsThreadMMSSMS = new
                    ArrayList<String>( Arrays.asList(new String[]{"_id", "date", "message_count"}));

        }else{
            // Old way
            uriMMSSMS = Uri.parse("content://mms-sms/conversations/");
            columnsThreadMMSSMS = new
                    ArrayList<String>( Arrays.asList(new String[]{"thread_id", "address", "date"}));
        }

        this.projectionMMSSMS = columnsThreadMMSSMS.toArray(new String[columnsThreadMMSSMS.size()]);
    }

    /**
     * Runs a query with a null projection to get every column the provider exposes, looks up the
     * named one through getColumnIndex, and closes the cursor before returning; a null cursor
     * yields false without logging.
     */
    protected boolean hasColumn(Context ctxt, Uri uri, String name){
        boolean ret = false;
        Cursor c = ctxt.getContentResolver().query(uri, null, null, null, null);
        if (c == null)
            return false;
        int idx = c.getColumnIndex(name);
        if(idx > 0){
            ret = true;
        }else{
            ret = false;
        }
        Log.d(TAG, "hasColumn " + name + "=" + ret);
        c.close();
        return ret;
    }
}
