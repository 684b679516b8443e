/*
 * Hosts the app's single screen: a toolbar with a navigation drawer over a pager of five
 * fragments. The drawer, not swiping, picks the page, and Back returns to the main page before it
 * sends the task to the background. On each start it looks for an already running RESTService and
 * binds to it, keeping the reference in mService and mBound for other code and clearing both on
 * destroy. A ServerStatusReceiver listens for the server status actions from onCreate until
 * onDestroy. Permission checks sum the grant results and request any missing ones with code 100; a
 * full grant repeats a tap on the view with id button.
 */
package com.elvivik.smsgateway.rest;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.elvivik.smsgateway.rest.service.RESTService;
import com.elvivik.smsgateway.rest.service.ServerStatusReceiver;
import com.elvivik.smsgateway.rest.ui.AboutFragment;
import com.elvivik.smsgateway.rest.ui.GuideFragment;
import com.elvivik.smsgateway.rest.ui.LicenceFragment;
import com.elvivik.smsgateway.rest.ui.MainFragment;
import com.elvivik.smsgateway.rest.ui.SettingsFragment;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private static final String TAG = "MainActivity";

    DrawerLayout drawerLayout;
    ActionBarDrawerToggle drawerToggle;
    private ViewPager container;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it receives status broadcasts only
     * while the activity exists.
     */
    ServerStatusReceiver receiver = new ServerStatusReceiver();

    public static final String PREFERENCES_AUTOSTART = "com.elvivik.smsgateway.rest.preferences.AUTOSTART";

    /**
     * Set only by mConnection and cleared in onServiceDisconnected and onDestroy; it is null
     * whenever mBound is false.
     */
    public RESTService mService;
    public boolean mBound = false;

    /**
     * Receives the binder from the bindService call in findExistingRESTService; the cast to
     * RESTService.LocalBinder requires that the binder is that service's own local binder object.
     */
    public ServiceConnection mConnection = new ServiceConnection() {
        private static final String TAG = "ServiceConnection";

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            RESTService.LocalBinder binder = (RESTService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;

            // Asks the service to broadcast its status as soon as the reference is available,
            // instead of leaving the screen to wait for the next status change.
            mService.broadcastStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "onServiceDisconnected");
            mService = null;
            mBound = false;
        }
    };

    /**
     * Page indices for the pager; each must equal the position at which SectionsPagerAdapter adds
     * the matching fragment, or the drawer opens the wrong page.
     */
    public class TAB {
        public static final int MAIN = 0;
        public static final int ABOUT = 1;
        public static final int GUIDE = 2;
        public static final int SETTINGS = 3;
        public static final int LICENCE = 4;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // Locked to portrait, so turning the device does not recreate the activity.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        container = findViewById(R.id.container);
        container.setOffscreenPageLimit(0); //  Set an offscreen page limit

        container.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
        TabLayout tabLayout = findViewById(R.id.tabs);
        // The TabLayout stays linked to the pager but is hidden, so pages change only through the
        // setCurrentItem calls from the drawer and from Back.
        tabLayout.setupWithViewPager(container);
        tabLayout.setVisibility(View.GONE); // hide the tabs

        // disable swiping between the pages
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch before the pager can handle it, which is
                // what stops swiping.
                return true;
            }
        });

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        // Makes the toolbar icon match the drawer's current open or closed state.
        drawerToggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Generic filter code for all supported intents
        IntentFilter filter = new IntentFilter();
        filter.addAction(ServerStatusReceiver.ACTION_SERVER_STATUS_ONLINE);
        filter.addAction(ServerStatusReceiver.ACTION_SERVER_STATUS_STOP);
        filter.addAction(ServerStatusReceiver.ACTION_SERVER_STATUS_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(receiver, filter);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");

        // Runs on every start, so coming back to the activity rebinds when the service is running
        // but no binding exists; it never starts the service when none is running.
        findExistingRESTService(true);
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        Log.d(TAG, "onNavigationItemSelected");

        int id = item.getItemId();
        ActionBar actionBar = getSupportActionBar();

        // Every item except share and home switches to a sub-page, so the drawer icon gives way to
        // an up arrow that acts as back.
        if(id != R.id.action_share && id != R.id.action_home) {
            drawerToggle.setDrawerIndicatorEnabled(false);
            // The up arrow then routes to onBackPressed, which restores the drawer icon, the title
            // and the main page.
            drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        if(id == R.id.action_guide) {
            // Passing false jumps straight to the page without animation; the index comes from
            // TAB, not from the menu order.
            container.setCurrentItem(TAB.GUIDE, false); // ViewPager.setCurrentItem(int item, boolean smoothScroll)
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            setTitle(getResources().getString(R.string.action_guide));
        } else if(id == R.id.action_about) {
            container.setCurrentItem(TAB.ABOUT, false);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            setTitle(getResources().getString(R.string.action_about));
        } else if(id == R.id.action_licence) {
            container.setCurrentItem(TAB.LICENCE, false);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            setTitle(getResources().getString(R.string.action_licence));
        } else if(id == R.id.action_share) {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                    getResources().getString(R.string.promo_subject));
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                    getResources().getString(R.string.promo_text));
            // sms_body carries the same promo text for SMS apps that read that extra.
            sharingIntent.putExtra("sms_body",
                    getResources().getString(R.string.promo_text));
            startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.promo_caption)));
            // Share opens a chooser rather than a page, so making it uncheckable keeps it from
            // staying highlighted in the drawer.
            item.setCheckable(false);
        } else if(id == R.id.action_settings) {
            container.setCurrentItem(TAB.SETTINGS, false);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            setTitle(getResources().getString(R.string.action_settings));
        } else {
            // Home and any unhandled item hide the up button and go through onBackPressed; if the
            // main page is already showing, that sends the task to the background.
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            onBackPressed();
        }

        drawerLayout.closeDrawer(GravityCompat.START);
        // Returning true lets NavigationView show the item as selected; onBackPressed unchecks it
        // again later.
        return true;
    }

    /**
     * Creates all five fragments once, in TAB order, and getItem hands out those same instances
     * for each position.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        List<Fragment> tabs;

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
            tabs = new ArrayList<>();
            tabs.add(new MainFragment()); //TAB.MAIN
            tabs.add(new AboutFragment()); //TAB.ABOUT
            tabs.add(new GuideFragment()); //TAB.GUIDE
            tabs.add(new SettingsFragment()); //TAB.SETTINGS
            tabs.add(new LicenceFragment()); //TAB.LICENCE
        }

        @Override
        public Fragment getItem(int position) {
            return tabs.get(position);
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) { return "S" + position; }
    }

    /**
     * Scans the running services for RESTService by class name. If binding is true and no binding
     * exists yet, the result is whatever bindService returns. Otherwise a running service gives
     * true without binding again. When the service is not running it returns false and binds
     * nothing.
     */
    public boolean findExistingRESTService(boolean binding) {
        Log.d(TAG, "findExistingRESTService");

        boolean found = false;
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (RESTService.class.getName().equals(service.service.getClassName())) {
                //  already running, re-bind it, to get reference to the server object
                if(binding && !mBound) {
                    Intent intent = new Intent(MainActivity.this, RESTService.class);
                    found = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
                } else {
                    found = true;
                }
                // Stops at the first entry for the class, since one match is enough.
                break;
            }
        }
        if (found) {
            Log.d(TAG, "RESTService found");
        } else {
            Log.d(TAG, "RESTService not found");
        }
        return found;
    }

    @Override
    public void onDestroy () {
        super.onDestroy();
        Log.d(TAG, "onDestroy mBound=" + mBound);

        // Pairs with the registerReceiver call in onCreate; leaving the receiver registered would
        // leak it past the activity.
        unregisterReceiver(receiver);

        if (mBound) {
            // The fields are cleared here because unbindService does not lead to
            // onServiceDisconnected.
            mService = null;
            mBound = false;

            unbindService(mConnection);
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");

        if (container.getCurrentItem() == TAB.MAIN) {
            // On the main page Back keeps the activity alive in the background instead of
            // finishing it, so its binding and receiver stay in place.
            moveTaskToBack(true);
        } else {
            // ActionBar restoring to default
            getSupportActionBar().setHomeButtonEnabled(false); // disable the button
            getSupportActionBar().setDisplayHomeAsUpEnabled(false); // remove the left caret
            drawerToggle.setDrawerIndicatorEnabled(true);
            drawerToggle.syncState();

            // We should uncheck the menu items
            NavigationView navigationView = findViewById(R.id.nav_view);
            Menu menu = navigationView.getMenu();
            for(int i = 0; i < menu.size(); i++) {
                if(menu.getItem(i).isChecked()) {
                    menu.getItem(i).setChecked(false);
                }
            }
            setTitle(getResources().getString(R.string.app_name));
            container.setCurrentItem(TAB.MAIN, false);
        }
    }

    public boolean arePermissionsGranted() {
        Log.d(TAG, "arePermissionsGranted");

        // Permissions to be requested if they are not already granted
        String[] permissions = {
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_SMS,
                Manifest.permission.SEND_SMS,
                Manifest.permission.WAKE_LOCK,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE,
        };

        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum stays 0 only when every
        // check passes. For example, with READ_SMS and SEND_SMS denied the sum is 0 + (-1) + (-1)
        // = -2, which triggers the request.
        int grantSum = PackageManager.PERMISSION_GRANTED;
        for(String permission : permissions) {
            grantSum += ContextCompat.checkSelfPermission(this, permission);
        }
        if(grantSum != PackageManager.PERMISSION_GRANTED) {
            // All nine permissions are requested, including ones already granted. The answer
            // arrives later in onRequestPermissionsResult, and false tells the caller to stop for
            // now.
            ActivityCompat.requestPermissions(this, permissions, 100);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult");

        // Uses the same summing rule as arePermissionsGranted; requestCode is not checked, so the
        // result of any request comes through here.
        int grantSum = 0;
        for(int result : grantResults) {
            grantSum += result;
        }
        // If request is cancelled, the result arrays are empty.
        if(grantResults.length > 0 && grantSum == PackageManager.PERMISSION_GRANTED) {
            // Repeats a tap on the view with id button, so its action runs again now that every
            // permission is granted.
            findViewById(R.id.button).performClick();
        } else {
            // permission denied
            Toast.makeText(this, R.string.not_enought_permissions, Toast.LENGTH_LONG).show();
        }
    }
}
