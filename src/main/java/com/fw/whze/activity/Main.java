/*
 * Hosts the main screen as four tabs, each running its own activity: Home, DeviceList, Monitoring
 * and Message, at indices 0 to 3 in that order. While the screen is in the foreground, a receiver
 * for the "com.fw.gps.device" broadcast switches back to the Home tab, and each return to the
 * foreground stops the shared SoundQueuePlayer. On creation it asks for any runtime permissions it
 * lacks, and the back key leads to a dialog that ends the process.
 */
package com.fw.whze.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.fw.gps.util.SoundQueuePlayer;
import com.fw.whze.R;

/**
 * TargetApi marks the class for API 23 so lint accepts the permission calls; requestAppPermissions
 * still checks the running version before it makes them.
 */
@TargetApi(Build.VERSION_CODES.M)
public class Main extends TabActivity {
    private TabHost tabHost;
    /**
     * Request code passed to requestPermissions and compared in onRequestPermissionsResult.
     */
    private int permissionRequestCode = 1;
    /**
     * Registered only between onResume and onPause, so the switch to the Home tab happens only
     * while this screen is visible.
     */
    private BroadcastReceiver deviceBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.fw.gps.device")) {
                tabHost.setCurrentTab(0);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cancel title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Set content
        setContentView(R.layout.main);

        // Resigster tab
        tabHost = this.getTabHost();

        // Add tab button - Home
        View homeTabView = LayoutInflater.from(this)
                .inflate(R.layout.main_tab_item_view, null);
        TextView homeTabTitle = (TextView) homeTabView
                .findViewById(R.id.tab_item_view_textview);
        ImageView homeTabIcon = (ImageView) homeTabView
                .findViewById(R.id.tab_item_view_imageview);
        homeTabTitle.setText(R.string.Home);
        homeTabIcon.setImageResource(R.drawable.main_tab_home);
        // Home is added first, which makes it index 0, the tab the device broadcast selects.
        Intent homeIntent = new Intent().setClass(this, Home.class);
        tabHost.addTab(tabHost.newTabSpec("tab_home").setIndicator(homeTabView)
                .setContent(homeIntent));

        // Add tab button - List
        View listTabView = LayoutInflater.from(this)
                .inflate(R.layout.main_tab_item_view, null);
        TextView listTabTitle = (TextView) listTabView
                .findViewById(R.id.tab_item_view_textview);
        ImageView listTabIcon = (ImageView) listTabView
                .findViewById(R.id.tab_item_view_imageview);
        listTabTitle.setText(R.string.DeviceList);
        listTabIcon.setImageResource(R.drawable.main_tab_list);
        Intent listIntent = new Intent().setClass(this, DeviceList.class);
        tabHost.addTab(tabHost.newTabSpec("tab_list").setIndicator(listTabView)
                .setContent(listIntent));

        // Add tab button - Monitoring
        View monitoringTabView = LayoutInflater.from(this).inflate(
                R.layout.main_tab_item_view, null);
        TextView monitoringTabTitle = (TextView) monitoringTabView
                .findViewById(R.id.tab_item_view_textview);
        ImageView monitoringTabIcon = (ImageView) monitoringTabView
                .findViewById(R.id.tab_item_view_imageview);
        monitoringTabTitle.setText(R.string.Monitoring);
        monitoringTabIcon.setImageResource(R.drawable.main_tab_tracking);
        Intent monitoringIntent = new Intent();
        monitoringIntent.setClass(this, Monitoring.class);
        tabHost.addTab(tabHost.newTabSpec("tab_monitoring")
                .setIndicator(monitoringTabView)
                .setContent(monitoringIntent));

        // Add tab button - Message
        View messageTabView = LayoutInflater.from(this).inflate(
                R.layout.main_tab_item_view, null);
        TextView messageTabTitle = (TextView) messageTabView
                .findViewById(R.id.tab_item_view_textview);
        ImageView messageTabIcon = (ImageView) messageTabView
                .findViewById(R.id.tab_item_view_imageview);
        messageTabTitle.setText(R.string.Message);
        messageTabIcon.setImageResource(R.drawable.main_tab_message);
        Intent messageIntent = new Intent().setClass(this, Message.class);
        tabHost.addTab(tabHost.newTabSpec("tab_message")
                .setIndicator(messageTabView).setContent(messageIntent));
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
            }
        });
        requestAppPermissions();
    }

    private void requestAppPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // runtime permissions exist only from Android 6.0 on
            return;
        }
        // When every checked permission is already granted, no dialog is shown. If any one is
        // missing, the whole list below is requested in a single call.
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(android.Manifest.permission.CALL_PHONE) ==
                PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(android.Manifest.permission.SEND_SMS)
                == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(android.Manifest.permission.READ_SMS)
                == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.VIBRATE)
                == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            return;
        }

        requestPermissions(new String[]{
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        android.Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.CALL_PHONE,
                        Manifest.permission.SEND_SMS,
                        Manifest.permission.READ_SMS,
                        Manifest.permission.VIBRATE,
                        Manifest.permission.RECORD_AUDIO},
                permissionRequestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == permissionRequestCode) {

            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Same back handling as the login screen: the first press opens the exit dialog, repeats
        // are consumed, and other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            showExitDialog();
            return true;
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters the receiver added in onResume; the two calls must stay paired, because
        // unregisterReceiver throws for a receiver that is not registered.
        unregisterReceiver(deviceBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter deviceFilter = new IntentFilter();
        deviceFilter.addAction("com.fw.gps.device");
        registerReceiver(deviceBroadcastReceiver, deviceFilter);
        // Stops the shared sound queue each time this screen comes back to the foreground.
        SoundQueuePlayer.getInstance(this).stop();
    }

    /**
     * Confirming kills the app's own process, which closes every tab's activity at once;
     * cancelling only closes the dialog.
     */
    protected void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.sure_to_exit);
        builder.setTitle(R.string.notice);
        builder.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        int pid = android.os.Process.myPid();
                        android.os.Process.killProcess(pid);
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

}
