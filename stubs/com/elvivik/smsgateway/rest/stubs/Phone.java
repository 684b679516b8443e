package com.elvivik.smsgateway.rest.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.elvivik.smsgateway.rest.MainActivity;
import com.elvivik.smsgateway.rest.R;
import com.elvivik.smsgateway.rest.service.RESTService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the phone around the app under Robolectric, and the command that starts the
 * gateway: mvn test -Dtest=Phone [-Dgateway.seconds=N]. It registers the SMS store, sends the
 * sticky battery broadcast, gives the phone one SIM, answers the permission request as a user
 * would, and runs RESTService as Android would. The tests use the same steps.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    public ActivityController<MainActivity> activity;
    public ServiceController<RESTService> service;
    private ShadowActivity.PermissionsRequest answered;

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Registers the SMS store, sends the sticky battery broadcast and gives the phone one active SIM. */
    public static void setUp() {
        Robolectric.buildContentProvider(SmsStore.class).create("sms;mms;mms-sms");

        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 45);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 50);
        battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        app().sendStickyBroadcast(battery);

        TelephonyManager telephony = app().getSystemService(TelephonyManager.class);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setNetworkOperatorName("Test Network");
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(1, telephony);
        shadowOf(app().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0)
                        .setCarrierName("Test Network").setDisplayName("SIM 1").buildSubscriptionInfo());
    }

    public MainActivity open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        return activity.get();
    }

    /**
     * Taps the main button. A new permission request is granted; a start command reaches the
     * service, which is then listed as running; a stopped service is destroyed.
     */
    public void tap() {
        MainActivity main = activity.get();
        if (service == null) {
            service = Robolectric.buildService(RESTService.class).create();
            shadowOf(app()).setComponentNameAndServiceForBindService(
                    new ComponentName(app(), RESTService.class), service.get().onBind(null));
        }
        main.findViewById(R.id.button).performClick();

        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        if (request != null && request != answered) {
            answered = request;
            shadowOf(app()).grantPermissions(request.requestedPermissions);
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]);
        }

        // bindService is recorded as a started service too; only a service that is not running yet
        // gets the start command.
        ActivityManager activityManager = app().getSystemService(ActivityManager.class);
        Intent started = shadowOf(app()).peekNextStartedService();
        shadowOf(app()).clearStartedServices();
        if (started != null && activityManager.getRunningServices(1).isEmpty()) {
            service.withIntent(started).startCommand(0, 1);
            ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
            running.service = new ComponentName(app(), RESTService.class);
            shadowOf(activityManager).setServices(Collections.singletonList(running));
        } else if (shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
            shadowOf(activityManager).setServices(Collections.emptyList());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void printScreen() {
        System.out.println("Screen: " + ((TextView) activity.get().findViewById(R.id.server_status)).getText()
                + " [" + ((TextView) activity.get().findViewById(R.id.button)).getText() + "]");
    }

    @Test
    public void runGateway() throws Exception {
        setUp();
        open();
        tap();
        printScreen();

        final CountDownLatch interrupted = new CountDownLatch(1);
        final CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            interrupted.countDown();
            try {
                stopped.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        }));
        long end = System.currentTimeMillis() + 1000 * Long.getLong("gateway.seconds", Long.MAX_VALUE / 2000);
        while (interrupted.getCount() > 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            interrupted.await(20, TimeUnit.MILLISECONDS);
        }
        tap();
        printScreen();
        stopped.countDown();
    }
}
