/*
 * Shows the sign-in screen with two tabs, one for a plate and one for a user name, that share a
 * single account field and a single password field, and sends what is typed to the web service
 * method "Login". onCreate builds the tabs and the map-type spinner, restores remembered values
 * and asks the service for per-model device settings. onClick saves the chosen map type, checks
 * the input and posts the login. onResult handles the login reply (request code 0) and, after a
 * user-name login, the "GetDeviceList" reply (request code 1), writing what it learns into
 * AppSettings before it opens Home or Main. Tab index 0 is the plate tab and index 1 the user-name
 * tab, and several methods depend on that order.
 */
package com.fw.whze.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.map.MapFragment2;
import com.fw.gps.util.Application;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.WebServiceClient;
import com.fw.gps.util.WebServiceClient.ResultListener;
import com.fw.whze.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own ResultListener, so the login reply and the device-list reply both arrive
 * in onResult, where the request code tells them apart.
 */
public class Login extends TabActivity implements View.OnClickListener, ResultListener {

    /**
     * Broadcast actions that the two SMSReceiver instances are registered for in onCreate;
     * onReceive compares the incoming action with these strings to pick the send branch or the
     * delivery branch.
     */
    private static String SMS_SEND_ACTION = "lab.example.sms.send";
    private static String SMS_DELIVERY_ACTION = "lab.example.sms.delivery";

    // tab
    private static String usernameTabTag = "tab_username";
    /**
     * Tags given to the two tab specs; the tab listener and the empty-account check compare the
     * current tag with usernameTabTag to tell which tab is showing.
     */
    private static String plateTabTag = "tab_plate";

    private TabHost tabHost;

    // Combobox
    private Spinner mapTypeSpinner;

    // Input box
    private EditText accountEdit;
    private EditText passwordEdit;
    private CheckBox rememberCheck;

    // Buttons
    private Button loginButton;

    // Input kept per tab while switching
    private String savedUsername;
    /**
     * Both tabs edit the same two EditText fields, so these hold the hidden tab's trimmed text and
     * are written back when the user switches tabs; before the first switch away from a tab, its
     * slots are still null.
     */
    private String savedPlate;
    private String savedUserPassword;
    private String savedPlatePassword;

    // Loading
    private ProgressDialog progressDialog;

    // SMS
    private SMSReceiver smsSendReceiver;
    /**
     * Two instances of the same receiver class, one for each SMS action, kept in fields so
     * onDestroy can unregister each one.
     */
    private SMSReceiver smsDeliveryReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cancel title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Set content
        setContentView(R.layout.login);

        // Resigster tab
        tabHost = getTabHost();
        // Add tab button
        View plateTabView = LayoutInflater.from(this).inflate(R.layout.tab_item_view, null);
        TextView plateTabTitle = (TextView) plateTabView.findViewById(R.id.tab_item_view_textview);
        ImageView plateTabIcon = (ImageView) plateTabView.findViewById(R.id.tab_item_view_imageview);
        plateTabIcon.setImageResource(R.drawable.login_tab_car);
        plateTabTitle.setText(R.string.loginbyPlate);
        // The plate tab is added first, so it is index 0 and the user-name tab added next is index
        // 1; the login type formula (currentTab + 1) % 2 and the tab checks in onResult depend on
        // this order.
        tabHost.addTab(tabHost.newTabSpec(plateTabTag).setIndicator(plateTabView).setContent(R.id.login_layout_plate));

        View userTabView = LayoutInflater.from(this).inflate(R.layout.tab_item_view, null);
        TextView userTabTitle = (TextView) userTabView.findViewById(R.id.tab_item_view_textview);
        ImageView userTabIcon = (ImageView) userTabView.findViewById(R.id.tab_item_view_imageview);
        userTabIcon.setImageResource(R.drawable.login_tab_account);
        userTabTitle.setText(R.string.loginbyUserName);
        tabHost.addTab(tabHost.newTabSpec(usernameTabTag).setIndicator(userTabView)
                .setContent(R.id.login_layout_user));
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                // On a switch to the user-name tab the fields still hold the plate tab's values,
                // so those are saved into the plate slots before the stored user-name values are
                // shown; the else branch does the same swap the other way. Saved values are
                // trimmed, so leading and trailing spaces are lost on a switch.
                if (tabId == usernameTabTag) {
                    accountEdit.setHint(R.string.username);
                    // Take plate account and password
                    savedPlate = accountEdit.getText().toString().trim();
                    savedPlatePassword = passwordEdit.getText().toString().trim();
                    accountEdit.setText(savedUsername);
                    passwordEdit.setText(savedUserPassword);
                } else {
                    accountEdit.setHint(R.string.plate);
                    // Take Username and password
                    savedUsername = accountEdit.getText().toString().trim();
                    savedUserPassword = passwordEdit.getText().toString().trim();

                    accountEdit.setText(savedPlate);
                    passwordEdit.setText(savedPlatePassword);
                }
            }
        });

        // Combobox
        mapTypeSpinner = (Spinner) findViewById(R.id.spinner_mapType);
        // Spinner positions 0, 1 and 2 map to stored map types 1, 2 and 3 through position + 1.
        String mapTypes[] = {
                getResources().getString(R.string.googleMap),
                getResources().getString(R.string.baiduMap),
                getResources().getString(R.string.aMap)
        };
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, mapTypes);
        mapTypeSpinner.setAdapter(arrayAdapter);
        // A stored map type of 0 picks no spinner entry from settings: if the device language
        // contains "zh", 2 is stored and position 1 is selected, and any other language leaves the
        // spinner on its first entry. Any other stored value v selects position v - 1; for
        // example, 3 selects position 2.
        if (AppSettings.getInstance(this).getMapType() == 0) {
            if (getResources().getConfiguration().locale.getLanguage().indexOf("zh") > -1) {
                AppSettings.getInstance(Login.this).setMapType(2);
                mapTypeSpinner.setSelection(1);
            }
        } else {
            mapTypeSpinner.setSelection(AppSettings.getInstance(this).getMapType() - 1);
        }
        mapTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Keeps the stored setting in step with the spinner; for example, position 2
                // stores 3.
                AppSettings.getInstance(Login.this).setMapType(position + 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Set defaut map type
        AppSettings.getInstance(this).setMapType(2);

        // Input box
        accountEdit = (EditText) findViewById(R.id.editText_UserName);
        passwordEdit = (EditText) findViewById(R.id.editText_Password);

        // Checkbox
        rememberCheck = (CheckBox) findViewById(R.id.checkBox_Remember);
        // The checkbox starts from the stored remember flag, and onClick writes it back before
        // each login attempt.
        rememberCheck.setChecked(AppSettings.getInstance(this).isRemembered());
        loginButton = (Button) findViewById(R.id.button_login);
        loginButton.setOnClickListener(this);

        // 0, username; otherwise plate
        if (AppSettings.getInstance(this).getLoginType() == 0) {
            // A stored login type of 0 means the last successful login used the user-name tab, so
            // tab 1 is opened; any other value opens the plate tab at index 0.
            accountEdit.setHint(R.string.username);
            tabHost.setCurrentTab(1);
        } else {
            accountEdit.setHint(R.string.plate);
            tabHost.setCurrentTab(0);
        }

        // Remembered credentials are filled in only after the tab has been chosen, so a swap by
        // the tab listener during setCurrentTab cannot overwrite them.
        if (AppSettings.getInstance(this).isRemembered()) {
            accountEdit.setText(AppSettings.getInstance(this).getUsername());
            passwordEdit.setText(AppSettings.getInstance(this).getPassword());
        }

        // SMSreceiver
        smsSendReceiver = new SMSReceiver();
        // Both receivers stay registered for the whole life of the activity and are unregistered
        // in onDestroy.
        IntentFilter sendFilter = new IntentFilter(SMS_SEND_ACTION);
        registerReceiver(smsSendReceiver, sendFilter);

        smsDeliveryReceiver = new SMSReceiver();
        IntentFilter deliveryFilter = new IntentFilter(SMS_DELIVERY_ACTION);
        registerReceiver(smsDeliveryReceiver, deliveryFilter);

        // DeviceBrand
        loadDeviceSettings();

    }

    /**
     * Posts a GetDeviceSetFormat request with the device language. When the reply's Code is 1, it
     * stores each entry of the reply's list under "DeviceSet", keyed by "Model" + the entry's
     * model + "Language" + the locale's country code; model 5 on a locale whose country is US, for
     * example, is stored under "Model5LanguageUS". The call has its own listener, so its reply
     * never reaches onResult even though it also uses request code 0.
     */
    private void loadDeviceSettings() {
        int requestCode = 0; // getDeviceSet
        WebServiceClient lWebServiceClient = new WebServiceClient(this, requestCode, false,
                "GetDeviceSetFormat");
        HashMap<String, Object> properties = new HashMap<String, Object>();
        properties.put("Language", getResources().getConfiguration().locale.getLanguage());
        lWebServiceClient.addListener(new ResultListener() {

            @Override
            public void onResult(String web_method, int requestCode, String result) {
                try {
                    JSONObject resultJson = new JSONObject(result);
                    if (resultJson.getInt("Code") == 1) {
                        JSONArray arr = resultJson.getJSONArray("list");
                        // There is data
                        for (int i = arr.length() - 1; i >= 0; i--) {
                            // The list is walked from last to first, so when two entries share a
                            // model the earlier entry is written last and is the one kept.
                            JSONObject deviceSetJson = arr.getJSONObject(i);
                            AppSettings.getInstance(Login.this).putString(
                                    "DeviceSet",
                                    "Model"
                                            + deviceSetJson.getString("model")
                                            + "Language"
                                            + getResources().getConfiguration().locale
                                                    .getCountry(), deviceSetJson.toString());
                        }
                    }
                } catch (JSONException e) {
                    // A malformed reply or a missing field is only logged; entries stored before
                    // the failure stay stored.
                    e.printStackTrace();
                }
            }
        });
        lWebServiceClient.post(properties);
    }

    @Override
    public void onClick(View v) {

        // Turns the spinner's map type into the value passed to MapFragment2.saveMapType before
        // the login runs; a stored type of 0 matches no case and saves nothing.
        switch (AppSettings.getInstance(Login.this).getMapType()) {
            case 1:
                // A default locale whose text contains both "zh" and "cn", such as zh_CN
                // (lowercased to zh_cn), or a device without Google Play services gets 4; any
                // other locale, such as en_US, gets 2 when Play services are available.
                if (!(java.util.Locale.getDefault().toString().toLowerCase().contains("zh")
                        && java.util.Locale.getDefault().toString().toLowerCase().contains("cn"))
                        && isGooglePlayAvailable()) {
                    MapFragment2.saveMapType(this, 2, 1);
                } else {
                    MapFragment2.saveMapType(this, 4, 1);
                }
                break;
            case 2:
                MapFragment2.saveMapType(this, 1, 1);
                break;
            case 3:
                MapFragment2.saveMapType(this, 3, 1);
                break;
            default:
                break;
        }

        // ----- Login -----
        AppSettings.getInstance(Login.this).setRemembered(rememberCheck.isChecked());

        // Both values are trimmed, so input made only of spaces counts as empty in the checks
        // below.
        String account = accountEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString().trim();

        // The account is checked before the password, so an empty account is reported first; each
        // failure shows a toast and returns without sending anything.
        if (account == null || account.length() == 0) {
            // The toast wording follows the tab whose tag is current.
            if (tabHost.getCurrentTabTag() == usernameTabTag) {
                Toast.makeText(Login.this, R.string.username_cannot_be_null, 3000).show();
            } else {
                Toast.makeText(Login.this, R.string.plate_cannot_be_null, 3000).show();
            }
            return;
        }

        if (password == null || password.length() == 0) {
            Toast.makeText(Login.this, R.string.password_cannot_be_null, 3000).show();
            return;
        }

        // Ativity indication
        // Signin
        int requestCode = 0;
        WebServiceClient lWebServiceClient = new WebServiceClient(this, requestCode,
                (String) getResources().getText(R.string.loging), "Login");

        // LoginType is (currentTab + 1) % 2, so the user-name tab (index 1) sends 0 and the plate
        // tab (index 0) sends 1.
        HashMap<String, Object> properties = new HashMap<String, Object>();
        properties.put("Name", account);
        properties.put("Pass", password);
        // 0, username; 1, plate
        properties.put("LoginType", (tabHost.getCurrentTab() + 1) % 2);

        // Request code 0 sends this reply into the login branch of onResult.
        lWebServiceClient.addListener(this);
        lWebServiceClient.post(properties);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press opens the exit dialog. Auto-repeated back events are still consumed
        // by returning true, without a second dialog, and every other key goes to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            showExitDialog();
            return true;
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * Confirming ends the whole app process at once instead of finishing this activity; cancelling
     * only closes the dialog.
     */
    protected void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.sure_to_exit);
        builder.setTitle(R.string.notice);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                int pid = android.os.Process.myPid();
                android.os.Process.killProcess(pid);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onResult(String web_method, int requestCode, String result) {
        try {
            JSONObject resultJson = new JSONObject(result);
            // Both replies are read through their state field, where 0 means success; a reply
            // without state throws JSONException, which the outer catch only logs.
            int state = resultJson.getInt("state");
            if (requestCode == 0) {
                if (state == 0) {
                    // Credentials are saved from the fields without trimming, and only after a
                    // successful login with remember ticked; otherwise the stored values are set
                    // to empty strings.
                    if (rememberCheck.isChecked()) {
                        AppSettings.getInstance(Login.this).setUsername(
                                accountEdit.getText().toString());
                        AppSettings.getInstance(Login.this).setPassword(
                                passwordEdit.getText().toString());
                    } else {
                        AppSettings.getInstance(Login.this).setUsername("");
                        AppSettings.getInstance(Login.this).setPassword("");
                    }
                    // Stores the same login type formula that was sent, so the next onCreate
                    // reopens this tab.
                    AppSettings.getInstance(Login.this).setLoginType(
                            (tabHost.getCurrentTab() + 1) % 2);
                    // Sign in through Username
                    if (tabHost.getCurrentTab() == 1) {

                        // userInfo arrives as a string that holds JSON, so it is parsed again at
                        // each use. warnStr is a dash-separated list that needs at least 11
                        // integer fields, and an empty one is replaced by the default. Fields 0 to
                        // 2 set the alert, sound and vibration switches. Fields 10 and 4 give the
                        // first two menu-flag characters, each "0" when the field is 1, so the
                        // default yields "0011".
                        try {
                            String warnStr = new JSONObject(resultJson.getString("userInfo"))
                                    .getString("warnStr");
                            if (warnStr == null || warnStr.length() == 0) {
                                warnStr = "0-0-0-1-1-1-1-1-1-1-1";
                            }
                            String[] arr = warnStr.split("-");
                            AppSettings.getInstance(Login.this).setAlertEnabled(
                                    Integer.parseInt(arr[0]) == 1);
                            AppSettings.getInstance(Login.this).setAlertSoundEnabled(
                                    Integer.parseInt(arr[1]) == 1);
                            AppSettings.getInstance(Login.this).setAlertVibrationEnabled(
                                    Integer.parseInt(arr[2]) == 1);
                            // Left menu visibility setting
                            AppSettings.getInstance(Login.this).setMenuFlags(
                                    (Integer.parseInt(arr[10]) == 1 ? "0" : "1")
                                            + (Integer.parseInt(arr[4]) == 1 ? "0" : "1") + "11");
                            AppSettings.getInstance(Login.this).setWarnStr(warnStr);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // If the user differs from the one stored, the remembered device is
                        // cleared, so the device-list step below falls back to the first device;
                        // the same user keeps the device.
                        int userID = new JSONObject(resultJson.getString("userInfo"))
                                .getInt("userID");
                        if (AppSettings.getInstance(Login.this).getUserId() != userID) {
                            AppSettings.getInstance(Login.this).setDeviceId(0);
                            AppSettings.getInstance(Login.this).setDeviceName(null);
                        }
                        AppSettings.getInstance(Login.this).setUserId(userID);
                        AppSettings.getInstance(Login.this).setTimeZone(
                                new JSONObject(resultJson.getString("userInfo"))
                                        .getString("timeZone"));
                        // Request code 1 sends the device-list reply into the second branch of
                        // onResult, which opens Main; this branch opens no screen itself.
                        requestCode = 1;
                        WebServiceClient lWebServiceClient = new WebServiceClient(this,
                                requestCode, (String) getResources().getText(R.string.loading),
                                "GetDeviceList");

                        HashMap<String, Object> properties = new HashMap<String, Object>();
                        properties.put("ID", AppSettings.getInstance(Login.this).getUserId());
                        // DisplayCount
                        properties.put("PageNo", 1);
                        // Asks for page 1 with room for up to 10000 devices, so the list arrives
                        // in a single page.
                        properties.put("PageCount", 10000);
                        // 0, list; 1, datatime
                        properties.put("TypeID", 0);
                        properties.put("IsAll", true);
                        properties.put("Language", getResources().getConfiguration().locale
                                .getLanguage());
                        lWebServiceClient.addListener(this);
                        lWebServiceClient.postWithCallback(properties);

                    } else { // Signin through Plate
                        // Same warnStr handling as the user-name branch, read from deviceInfo
                        // instead.
                        try {
                            String warnStr = new JSONObject(resultJson.getString("deviceInfo"))
                                    .getString("warnStr");
                            if (warnStr == null || warnStr.length() == 0) {
                                warnStr = "0-0-0-1-1-1-1-1-1-1-1";
                            }
                            String[] arr = warnStr.split("-");

                            AppSettings.getInstance(Login.this).setAlertEnabled(
                                    Integer.parseInt(arr[0]) == 1);
                            AppSettings.getInstance(Login.this).setAlertSoundEnabled(
                                    Integer.parseInt(arr[1]) == 1);
                            AppSettings.getInstance(Login.this).setAlertVibrationEnabled(
                                    Integer.parseInt(arr[2]) == 1);
                            // Kiem soat chia khoa menu
                            AppSettings.getInstance(Login.this).setMenuFlags(
                                    (Integer.parseInt(arr[10]) == 1 ? "0" : "1")
                                            + (Integer.parseInt(arr[4]) == 1 ? "0" : "1") + "11");
                            AppSettings.getInstance(Login.this).setWarnStr(warnStr);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        int deviceID = new JSONObject(resultJson.getString("deviceInfo"))
                                .getInt("deviceID");
                        AppSettings.getInstance(Login.this).setDeviceId(deviceID);
                        AppSettings.getInstance(Login.this).setDeviceName(
                                new JSONObject(resultJson.getString("deviceInfo"))
                                        .getString("deviceName"));
                        AppSettings.getInstance(Login.this).setSendCommand(
                                new JSONObject(resultJson.getString("deviceInfo"))
                                        .getString("sendCommand"));
                        // A plate login stores user id 0 along with the device's own id, name,
                        // command setting, time zone and model name, then opens Home directly
                        // without fetching a device list.
                        AppSettings.getInstance(Login.this).setUserId(0);
                        AppSettings.getInstance(Login.this).setTimeZone(
                                new JSONObject(resultJson.getString("deviceInfo"))
                                        .getString("timeZone"));
                        AppSettings.getInstance(Login.this).setModelName(
                                new JSONObject(resultJson.getString("deviceInfo"))
                                        .getString("modelName"));
                        // A missing or non-integer model falls back to 0 instead of stopping the
                        // login.
                        try {
                            AppSettings.getInstance(Login.this).setModel(
                                    new JSONObject(resultJson.getString("deviceInfo"))
                                            .getInt("model"));
                        } catch (Exception e) {
                            AppSettings.getInstance(Login.this).setModel(0);
                        }

                        Intent intent = new Intent();
                        intent.setClass(this, Home.class);
                        startActivity(intent);
                        // finish takes the login screen off the back stack, so pressing back on
                        // the next screen does not return here.
                        finish();
                    }
                } else {
                    // A non-zero login state shows an error toast that matches the visible tab and
                    // leaves the screen as it is.
                    if (tabHost.getCurrentTab() == 1) {
                        Toast.makeText(Login.this, R.string.username_or_password_error, 3000)
                                .show();
                    } else {
                        Toast.makeText(Login.this, R.string.plate_or_password_error, 3000).show();
                    }
                }
            } else {
                // For the device-list reply, the array is handed to the Application, and the loop
                // below reads it back through Application.getArray.
                if (state == 0) {
                    ((Application) getApplication()).saveArray(resultJson.getJSONArray("arr"),
                            result);

                    // The previously chosen device id is set aside and the stored id cleared, so
                    // it is set again only if that id is still in the list. For example, a stored
                    // 7 with ids [3, 7] keeps 7, while a stored 9 falls through to the first
                    // device, 3.
                    int deviceID = AppSettings.getInstance(Login.this).getDeviceId();
                    AppSettings.getInstance(Login.this).setDeviceId(0);
                    for (int i = 0; i < Application.getArray().length(); i++) {
                        JSONObject device = Application.getArray().getJSONObject(i);
                        if (deviceID == device.getInt("id")) {
                            AppSettings.getInstance(Login.this).setDeviceId(device.getInt("id"));
                            AppSettings.getInstance(Login.this).setDeviceName(
                                    device.getString("name"));
                            AppSettings.getInstance(Login.this).setSendCommand(
                                    device.getString("sendCommand"));
                            AppSettings.getInstance(Login.this).setModelName(
                                    device.getString("modelName"));
                            break;
                        }
                    }
                    // An empty list leaves the device id at 0 and still opens Main.
                    if (AppSettings.getInstance(Login.this).getDeviceId() == 0
                            && Application.getArray().length() > 0) {
                        JSONObject device = Application.getArray().getJSONObject(0);
                        AppSettings.getInstance(Login.this).setDeviceId(device.getInt("id"));
                        AppSettings.getInstance(Login.this).setDeviceName(device.getString("name"));
                        AppSettings.getInstance(Login.this).setSendCommand(
                                device.getString("sendCommand"));
                        AppSettings.getInstance(Login.this).setModelName(
                                device.getString("modelName"));
                    }

                    Intent intent = new Intent();
                    intent.setClass(Login.this, Main.class);
                    startActivity(intent);
                    finish();
                } else {
                    // State 2002 shows the nodevice toast, and any other failure shows the general
                    // data-error toast.
                    if (state == 2002) {
                        Toast.makeText(Login.this, R.string.nodevice, 3000).show();
                    } else {
                        Toast.makeText(Login.this, R.string.getdataerror, 3000).show();
                    }
                }
            }
        } catch (JSONException e) {
            // A malformed reply is only logged, and the user stays on this screen with no message.
            e.printStackTrace();
        }

    }

    /**
     * Returns true only when Play services report SUCCESS; onClick uses this to pick the map
     * value.
     */
    public boolean isGooglePlayAvailable() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        return status == ConnectionResult.SUCCESS;
    }

    /**
     * Each message builds a new spinner dialog that cannot be cancelled and stores it in
     * progressDialog; hideProgressHandler and SMSReceiver dismiss whatever that field holds.
     */
    private Handler showProgressHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            try {
                super.handleMessage(msg);

                progressDialog = new ProgressDialog(Login.this);
                progressDialog.setMessage(getResources().getString(R.string.loading));
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

        };
    };
    /**
     * Dismisses the current dialog if there is one but keeps the reference; SMSReceiver is the one
     * that also sets the field to null.
     */
    private Handler hideProgressHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            try {
                super.handleMessage(msg);

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        };
    };
    /**
     * Created with the activity, so the error toast is shown on the activity's thread whichever
     * thread sends the message.
     */
    private Handler networkErrorHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            try {
                super.handleMessage(msg);

                Toast.makeText(Login.this, R.string.waring_internet_error, 3000).show();
            } catch (Exception e) {
                e.printStackTrace();
            }

        };
    };

    /**
     * Pairs with the two registerReceiver calls in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(smsSendReceiver);
        unregisterReceiver(smsDeliveryReceiver);
    }

    /**
     * Closes any open progress dialog, then shows a toast for a successful send, a failed send, or
     * a delivery result code of 2; other result codes show nothing.
     */
    public class SMSReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int result = getResultCode();
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (action.equals(SMS_SEND_ACTION)) {
                switch (result) {
                    case Activity.RESULT_OK:
                        Toast.makeText(Login.this, R.string.Command_send_ok, 3000).show();
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        Toast.makeText(Login.this, R.string.Command_send_failed, 3000).show();
                        break;
                }
            } else if (action.equals(SMS_DELIVERY_ACTION)) {
                switch (result) {
                    case Activity.RESULT_OK:
                        break;
                    case 2:
                        Toast.makeText(Login.this, R.string.Command_send_failed, 3000).show();
                        break;
                }
            }
        }
    }

}
