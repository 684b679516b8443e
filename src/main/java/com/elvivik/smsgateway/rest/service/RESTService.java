/*
 * Runs an embedded web server inside an Android service, keeps the CPU awake and the service in
 * the foreground while it serves, and reports the server's state to the UI through broadcasts.
 * onStartCommand reads the port from the start intent and calls startServer. It then records one
 * of three statuses (online, error or stop) in fields, and broadcastStatus turns those fields into
 * an intent whose action is the status itself. Bound clients get the instance through LocalBinder
 * and call stopService or broadcastStatus directly. stopServer releases the server, the wake lock
 * and the foreground notification, and resets the status fields.
 */
package com.elvivik.smsgateway.rest.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.elvivik.smsgateway.rest.MainActivity;
import com.elvivik.smsgateway.rest.R;
import com.elvivik.smsgateway.rest.webserver.WebServer;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class RESTService extends Service {

    private String TAG = "RESTService";
    private final IBinder mBinder = new LocalBinder();
    private WebServer server;
    PowerManager.WakeLock wakeLock;
    public static final String PORT = "port";
    /**
     * Last status snapshot read by broadcastStatus; the three fields are always set together, and
     * serverStatus holds one of the ServerStatusReceiver action strings.
     */
    private String serverURL = null;
    private String serverStatus = null;
    private String serverErrorMsg = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        if (intent != null) {
            // The port falls back to 8080 when the start intent carries no port extra.
            int port = intent.getIntExtra(PORT, 8080); //default
            try {
                serverURL = startServer(port);
                serverStatus = ServerStatusReceiver.ACTION_SERVER_STATUS_ONLINE;
                serverErrorMsg = null;
                Log.i(TAG, "Server started successfully");
            } catch (Exception e) {
                // startServer may throw after taking the wake lock or starting the server, so
                // stopServer releases whatever was obtained; the error status is written
                // afterwards because stopServer resets the status to stop.
                stopServer();
                serverURL = null;
                serverStatus = ServerStatusReceiver.ACTION_SERVER_STATUS_ERROR;
                serverErrorMsg = getError(e.getMessage());
                Log.e(TAG, "Server not started: " + e.getMessage());
            }
        } else {
            // A null intent reaches a START_STICKY service when the system recreates it after
            // killing it, so nothing is started and the stopped status is reported.
            Log.d(TAG, "intent is missing");
            serverURL = null;
            serverStatus = ServerStatusReceiver.ACTION_SERVER_STATUS_STOP;
            serverErrorMsg = null;
        }
        broadcastStatus();
        // START_STICKY asks the system to recreate the service if it is killed while started.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        // Returning false means onRebind is not called when clients bind again.
        return false;
    }

    private String getIP() throws SocketException {
        for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements(); ) {
            NetworkInterface networkInterface = interfaces.nextElement();
            if (networkInterface.isLoopback() || networkInterface.isVirtual() || !networkInterface.isUp() || networkInterface.isPointToPoint() || networkInterface.getHardwareAddress() == null)
                continue;
            for (Enumeration<InetAddress> addresses = networkInterface.getInetAddresses(); addresses.hasMoreElements(); ) {
                InetAddress address = addresses.nextElement();
                // A raw address of 4 bytes is IPv4; IPv6 addresses are 16 bytes and are skipped.
                if (address.getAddress().length == 4) {
                    //IPv4
                    return address.getHostAddress();
                }
            }
        }
        return "127.0.0.1";
    }

    /**
     * Turns an exception message into short UI text: only the exact address-in-use bind message
     * becomes "Port in use", and any other message, including null, becomes the generic text and
     * is logged.
     */
    private String getError(String msg) {
        String errorMsg;
        if (msg != null) {
            if (msg.equals("bind failed: EADDRINUSE (Address already in use)")) {
                errorMsg = "Port in use";
            } else {
                Log.e(TAG, "Error message: " + msg);
                errorMsg = "Error :(";
            }
        } else {
            Log.e(TAG, "Error message: N/A");
            errorMsg = "Error :(";
        }
        return errorMsg;
    }

    /**
     * Takes the wake lock, starts the server, builds the URL and puts the service in the
     * foreground, in that order, and returns the URL; a failure at any step leaves the earlier
     * steps for onStartCommand's catch to undo.
     */
    private String startServer(int port) throws Exception {
        Log.d(TAG, "startServer");

        //wake lock
        PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "RSG:MyWakeLock");
        // Acquired with no timeout, so the lock is held until stopServer releases it.
        wakeLock.acquire();

        server = new WebServer(this, port);
        server.start();

        // Runs after the server has started, so a SocketException here sends onStartCommand to its
        // error path, where stopServer stops the running server.
        String ip = getIP();
        if (ip.equals("0.0.0.0"))
            ip = "127.0.0.1";
        String url = "http://" + ip + ":" + port + "/";

        //foreground service
        PendingIntent contentIntent;
        Notification notification;
        Intent intent = new Intent(this, MainActivity.class);
        // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a new one
        // when the notification is tapped.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

        // From API 26 a notification must name a channel; creating a channel again with the same
        // ID on each start is allowed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            String CHANNEL_ID = "CHANNEL_ID";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);

            notification = new Notification.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setTicker(getResources().getString(R.string.notification_ticker))
                    .setShowWhen(false)
                    .setContentTitle(getResources().getString(R.string.notification_title))
                    .setContentText(getResources().getString(R.string.notification_address) + " " + url)
                    .setContentIntent(contentIntent)
                    .build();
        } else {
            // Before API 26 the compat builder is used, with no channel.
            notification =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setTicker(getResources().getString(R.string.notification_ticker))
                            .setShowWhen(false)
                            .setContentTitle(getResources().getString(R.string.notification_title))
                            .setContentText(getResources().getString(R.string.notification_address) + " " + url)
                            .setContentIntent(contentIntent)
                            .build();
        }

        // The fixed ID lets stopForeground(true) remove this same notification.
        startForeground(1337, notification);

        return url;
    }

    /**
     * Tolerates a partial start because each resource is released only when non-null, and nulling
     * it makes a repeated call skip it. It sets the stopped status but does not broadcast, so
     * callers must call broadcastStatus themselves.
     */
    private void stopServer() {
        Log.d(TAG, "stopServer");
        if (server != null) {
            server.stop();
            server = null;
        }

        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }

        serverURL = null;
        serverStatus = ServerStatusReceiver.ACTION_SERVER_STATUS_STOP;
        serverErrorMsg = null;

        stopForeground(true);
    }

    /**
     * Hands bound clients in the same process the service instance itself, so they call its public
     * methods directly.
     */
    public class LocalBinder extends Binder {
        public RESTService getService() {
            return RESTService.this;
        }
    }

    /**
     * Stops the server and sets the stopped status first, broadcasts so the UI updates, and only
     * then stops the service.
     */
    public void stopService() {
        Log.d(TAG, "stopService");
        stopServer();
        broadcastStatus();
        stopSelf();
        Log.i(TAG, "Server stopped successfully");
    }

    /**
     * The intent's action is the current status; online adds the URL extra, error adds the short
     * error text, and stop carries no extra.
     */
    public void broadcastStatus() {
        Intent intent = new Intent(serverStatus);
        switch (serverStatus) {
            case ServerStatusReceiver.ACTION_SERVER_STATUS_ONLINE:
                intent.putExtra(ServerStatusReceiver.MESSAGE_SERVER_URL, serverURL);
                break;
            case ServerStatusReceiver.ACTION_SERVER_STATUS_STOP:
                break;
            case ServerStatusReceiver.ACTION_SERVER_STATUS_ERROR:
                intent.putExtra(ServerStatusReceiver.MESSAGE_ERROR, serverErrorMsg);
                break;
        }
        // Every category on a broadcast must appear in a receiver's intent filter, so receivers
        // have to declare the default category to get this intent.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

}
