/*
 * Answers GET /v1/device/status, with or without a trailing slash, with a JSON report of the
 * device. The report holds the battery level and charging status from the sticky battery
 * broadcast, and SIM state, roaming and operator from the default TelephonyManager. It also holds
 * airplane mode, the current time and, on Android 5.1 and later, one entry per active SIM
 * subscription. Gson pretty-prints the map, which is sent as plain text. Any other method or URI
 * gives null.
 */
package com.elvivik.smsgateway.rest.resource;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.elvivik.smsgateway.rest.utils.ConfigProvider;
import com.elvivik.smsgateway.rest.webserver.WebServer;

import fi.iki.elonen.NanoHTTPD;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class V1Device extends Generic {
    private static final String TAG = "V1Device";

    final Pattern patternStatus = Pattern.compile("/v1/device/status(/)?");

    /**
     * Created once in the constructor and reused for each request; on Android 7 and later the
     * per-subscription managers are derived from it.
     */
    TelephonyManager telephonyManager;

    public V1Device(Context context, WebServer webserver, ConfigProvider cfg) {
        super(context, webserver, cfg);
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Reads the airplane mode flag from Settings.Global from API 17 on and from Settings.System
     * before that; a missing setting counts as off.
     */
    public static boolean isAirplaneModeOn(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        } else {
            return Settings.System.getInt(context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        }
    }

    /**
     * Turns a SIM state constant into the text used in the JSON. A state without a case comes out
     * as "unknown (n)" with the raw number, so the result is never null.
     */
    private String getSimStateExplanation(int simStatus) {
        String sim_state;
        switch (simStatus) {
            case TelephonyManager.SIM_STATE_UNKNOWN:
                sim_state = "unknown";
                break;
            case TelephonyManager.SIM_STATE_ABSENT:
                sim_state = "absent";
                break;
            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                sim_state = "pin required";
                break;
            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                sim_state = "puk required";
                break;
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                sim_state = "network locked";
                break;
            case TelephonyManager.SIM_STATE_READY:
                sim_state = "ready";
                break;
            default:
                sim_state = "unknown (" + simStatus + ")";
        }
        return sim_state;
    }

    private NanoHTTPD.Response serveGetAll(final NanoHTTPD.IHTTPSession session, final Matcher uriMatcher,
                                           final HashMap<String, String> params)
    {
        Log.d(TAG, "serveGetAll");

        HashMap<String, Object> result = new HashMap<String, Object>();

        HashMap<String, Object> batteryMap = new HashMap<String, Object>();
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver only returns the last sticky ACTION_BATTERY_CHANGED intent,
        // without subscribing to later ones.
        Intent batteryStatus = context.registerReceiver(null, ifilter);
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if(-1 != level && -1 != scale) {
            // The level is reported as a percentage: for example, level 45 on scale 50 gives 45 /
            // 50 * 100 = 90.0. If either extra is missing, level is left out of the map.
            batteryMap.put("level", (float) level / (float) scale * 100.0f);
        }
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        String batteryExplanation = null;
        // A missing status extra leaves status out of the map; an unlisted value is kept as
        // "unknown (n)".
        if(-1 != status) {
            switch (status) {
                case BatteryManager.BATTERY_STATUS_UNKNOWN:
                    batteryExplanation = "unknown";
                    break;
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    batteryExplanation = "charging";
                    break;
                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    batteryExplanation = "discharging";
                    break;
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                    batteryExplanation = "not charging";
                    break;
                case BatteryManager.BATTERY_STATUS_FULL:
                    batteryExplanation = "full";
                    break;
                default:
                    batteryExplanation = "unknown (" + status + ")";
            }
        }
        if(null != batteryExplanation) {
            batteryMap.put("status", batteryExplanation);
        }
        result.put("battery", batteryMap);

        HashMap<String, Object> telephonyMap = new HashMap<String, Object>();
        // These top-level telephony fields describe the default subscription only; details for
        // each SIM go into telephonies below.
        String simStateExplanation = getSimStateExplanation(telephonyManager.getSimState());
        if(null != simStateExplanation) {
            telephonyMap.put("sim_state", simStateExplanation);
        }
        telephonyMap.put("is_network_roaming", telephonyManager.isNetworkRoaming());
        String networkOperatorName = telephonyManager.getNetworkOperatorName();
        if(null != networkOperatorName) {
            telephonyMap.put("network_operator_name", networkOperatorName);
        }
        result.put("telephony", telephonyMap);

        result.put("is_airplane_mode", isAirplaneModeOn(context));

        // Milliseconds since the epoch, taken when the report is built.
        result.put("timestamp", new Date().getTime());

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            SubscriptionManager manager = SubscriptionManager.from(context);
            List<SubscriptionInfo> subscriptionInfoList = manager.getActiveSubscriptionInfoList();
            ArrayList<HashMap<String, Object>> telephonies = new ArrayList<HashMap<String, Object>>();
            // the list is null when there is no active subscription
            if (subscriptionInfoList != null) {
                for (SubscriptionInfo subscriptionInfo : subscriptionInfoList) {
                    HashMap<String, Object> telephony = new HashMap<String, Object>();

                    // The slot index tells two SIMs apart even when they share a carrier name.
                    telephony.put("sim_slot", subscriptionInfo.getSimSlotIndex());
                    telephony.put("carrier_name", subscriptionInfo.getCarrierName().toString());
                    telephony.put("display_name", subscriptionInfo.getDisplayName().toString());

                    // State, roaming and operator for each subscription need
                    // createForSubscriptionId from API 24; on older versions an entry carries only
                    // slot, carrier and display name.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        TelephonyManager tm = telephonyManager.createForSubscriptionId(subscriptionInfo.getSubscriptionId());

                        telephony.put("sim_state", getSimStateExplanation(tm.getSimState()));
                        telephony.put("is_network_roaming", tm.isNetworkRoaming());
                        telephony.put("network_operator_name", tm.getNetworkOperatorName());
                    }

                    telephonies.add(telephony);
                }
            }
            // The telephonies key appears only when at least one active subscription was found.
            if (telephonies.size() > 0) {
                result.put("telephonies", telephonies);
            }
        }

        return webserver.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, WebServer.MIME_PLAINTEXT,
                new GsonBuilder().setPrettyPrinting().create().toJson(result));
    }

    public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
        HashMap<String, String> params = createParams(session);
        String method = session.getMethod().toString();

        Matcher m;

        m = patternStatus.matcher(session.getUri());
        // Only GET is answered; other methods on the status URI fall through to null, the same as
        // unknown URIs.
        if(method.equals("GET") && m.matches())
            return serveGetAll(session, m, params);

        return null;
    }
}
