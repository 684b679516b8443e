/*
 * Exercises the whole gateway under Robolectric. The Phone stub seeds the SMS store, battery and
 * SIM and opens MainActivity, and its tap presses the main button, answers the permission request
 * and runs RESTService as Android would. The tests then check the screen, the foreground
 * notification and a real HTTP request to port 8080. tearDown taps once more while the activity is
 * still bound, so no server keeps the port for the next test.
 */
package com.elvivik.smsgateway.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.TextView;

import com.elvivik.smsgateway.rest.service.RESTService;
import com.elvivik.smsgateway.rest.stubs.Phone;
import com.elvivik.smsgateway.rest.ui.SmsCapableDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GatewayTest {
    private final Phone phone = new Phone();
    private MainActivity activity;

    @Before
    public void setUp() {
        Phone.setUp();
        activity = phone.open();
    }

    @After
    public void tearDown() {
        if (activity.mBound) {
            phone.tap();
        }
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.server_status)).getText().toString();
    }

    private String button() {
        return ((Button) activity.findViewById(R.id.button)).getText().toString();
    }

    /**
     * Sends a real request to the fixed port; with no server, getResponseCode throws IOException,
     * which the stop check relies on.
     */
    private static int statusCode() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8080/v1/device/status").openConnection();
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    @Test
    public void startServesAndStopCloses() throws Exception {
        phone.tap();

        assertEquals(200, statusCode());
        // The status shows the listening URL: digits and dots for the host, then port 8080.
        assertTrue(status(), status().matches("http://[0-9.]+:8080/"));
        assertEquals("Stop", button());
        assertNotNull(shadowOf(phone.service.get()).getLastForegroundNotification());

        phone.tap();

        assertEquals("Start", button());
        assertEquals(activity.getString(R.string.server_status), status());
        try {
            statusCode();
            throw new AssertionError("server still answers");
        } catch (IOException expected) {
        }
    }

    @Test
    public void refusedPermissionsShowToastAndStartNothing() {
        // Clicks directly, so Phone leaves the permission request open; the test answers it with
        // -1, PERMISSION_DENIED, for each permission.
        activity.findViewById(R.id.button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] refused = new int[request.requestedPermissions.length];
        Arrays.fill(refused, -1);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);

        assertEquals(activity.getString(R.string.not_enought_permissions), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedService());
        assertFalse(activity.mBound);
    }

    @Test
    public void deviceWithoutSmsWarnsAndStillStarts() throws Exception {
        // The device reports it cannot send SMS; the warning dialog must not block the start.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setIsSmsCapable(false);
        phone.tap();

        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("about") instanceof SmsCapableDialogFragment);
        assertEquals(200, statusCode());
        assertEquals("Stop", button());
    }

    @Test
    public void portInUseShowsErrorAndOffersStart() throws Exception {
        // Holds 8080 only during the tap, so the start fails to bind and the port is free again
        // afterwards.
        try (ServerSocket taken = new ServerSocket(8080)) {
            phone.tap();
        }
        assertEquals("Error :(", status());
        assertEquals("Start", button());
        // The wake lock taken for the start must be released after the failure.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void startOnOtherPortReportsThatPort() throws Exception {
        int port;
        // Port 0 gets a free port from the OS, and closing the socket lets the service bind it;
        // e.g. if 40000 is handed out, the text must end with :40000/.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Intent start = new Intent(activity, RESTService.class).putExtra(RESTService.PORT, port);
        // Built without the activity, so only the PORT extra sets the port; stopService sits in
        // finally so it runs even when the assertion fails.
        RESTService service = Robolectric.buildService(RESTService.class, start).create().startCommand(0, 1).get();
        try {
            Notification shown = shadowOf(service).getLastForegroundNotification();
            assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith(":" + port + "/"));
        } finally {
            service.stopService();
        }
    }

    @Test
    public void reopenedActivityShowsRunningServer() {
        phone.tap();
        String url = status();
        // The first activity is destroyed while the service keeps running; the new one must show
        // the same URL and Stop.
        phone.activity.pause().stop().destroy();

        activity = phone.open();

        assertEquals(url, status());
        assertEquals("Stop", button());
    }

    @Test
    public void bootStartsServiceOnlyWithAutostart() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        RuntimeEnvironment.getApplication().sendBroadcast(boot);
        // idle runs the queued broadcast delivery on the main looper before the check; without
        // autostart, nothing starts.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // commit writes synchronously, so the second broadcast sees the flag.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(MainActivity.PREFERENCES_AUTOSTART, true).commit();
        RuntimeEnvironment.getApplication().sendBroadcast(boot);
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RESTService.class.getName(), started.getComponent().getClassName());
        // Autostart uses the default port.
        assertEquals(8080, started.getIntExtra(RESTService.PORT, 0));
    }
}
