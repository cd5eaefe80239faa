/*
 * Lets the user pick a start and end day, both defaulting to two days before today, and requests a
 * report for that range. Each date field opens a date picker that updates its Calendar, its Date
 * field and the shown text together. The query button rejects a start after the end, then posts
 * GetReport with the device id, time zone and both days. onResult opens MileageCountView with the
 * raw reply when it holds any reports.
 */
package com.fw.whze.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.fw.gps.util.AppSettings;
import com.fw.gps.util.WebServiceClient;
import com.fw.whze.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MileageCount extends Activity implements View.OnClickListener, WebServiceClient.ResultListener {

    private Button btnqueryhistory;
    private EditText startDateEdit;
    private EditText endDateEdit;

    /**
     * Dates sent with the query; each date picker keeps them in step with the calendars below.
     */
    private Date startDate;
    private Date endDate;

    /**
     * Hold the chosen dates including a time of day; the pickers change only year, month and day.
     */
    private Calendar startCalendar = Calendar.getInstance();
    private Calendar endCalendar = Calendar.getInstance();

    /**
     * Formats both the shown text and the dates sent to the server, so the two match.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mileage_count);
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnqueryhistory = (Button) findViewById(R.id.mychildhistory_button);
        btnqueryhistory.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Log.e("print", "------" + startDate + "----end=----" + endDate);

                // Both dates keep the time of day their calendars were created with, and the start
                // calendar is set a moment before the end one, so an equal day compares as not
                // after and passes.
                int compare = startDate.compareTo(endDate);
                if (compare > 0) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(MileageCount.this).setTitle(R.string.waring)
                            .setMessage(R.string.waring_start_time_is_after_end).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.setButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        };
                    });
                    alertDialog.show();
                    // Returns here so no report is requested for a reversed range.
                    return;
                }

                // Request id 0 is the only id onResult handles.
                WebServiceClient webServiceClient = new WebServiceClient(MileageCount.this, 0, true, "GetReport");
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("DeviceID", AppSettings.getInstance(MileageCount.this).getDeviceId());
                params.put("TimeZones", AppSettings.getInstance(MileageCount.this).getTimeZone());
                // Only the day is sent, as yyyy/MM/dd; the time zone goes as its own parameter.
                params.put("StartDates", sdf.format(startDate));
                params.put("EndDates", sdf.format(endDate));
                webServiceClient.addListener(MileageCount.this);
                webServiceClient.post(params);
            }
        });
        startDateEdit = (EditText) findViewById(R.id.mychildhistory_editText_startdate);
        endDateEdit = (EditText) findViewById(R.id.mychildhistory_editText_enddate);
        startCalendar.setTime(new Date());
        // Default is two days back. Calendar is lenient, so on the 1st of a month day -1 rolls
        // into the previous month instead of failing.
        startCalendar.set(Calendar.DAY_OF_MONTH, startCalendar.get(Calendar.DAY_OF_MONTH) - 2);
        endCalendar.setTime(new Date());
        endCalendar.set(Calendar.DAY_OF_MONTH, endCalendar.get(Calendar.DAY_OF_MONTH) - 2);
        startDateEdit.setText(sdf.format(startCalendar.getTime()));
        endDateEdit.setText(sdf.format(endCalendar.getTime()));
        // Taken from the calendars so the first query works without opening a picker.
        startDate = startCalendar.getTime();
        endDate = endCalendar.getTime();
        startDateEdit.setCursorVisible(false);
        // Not focusable, so a tap runs the click listener below instead of bringing up the
        // keyboard.
        startDateEdit.setFocusable(false);
        startDateEdit.setFocusableInTouchMode(false);

        endDateEdit.setCursorVisible(false);
        endDateEdit.setFocusable(false);
        endDateEdit.setFocusableInTouchMode(false);

        startDateEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        startCalendar.set(Calendar.YEAR, year);
                        // monthOfYear from the picker is 0-based, the same as Calendar.MONTH, so
                        // it is stored unchanged.
                        startCalendar.set(Calendar.MONTH, monthOfYear);
                        startCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        startDate = startCalendar.getTime();
                        startDateEdit.setText(sdf.format(startDate));
                    }
                };
                // The picker opens on the currently chosen start day.
                DatePickerDialog dpd = new DatePickerDialog(MileageCount.this, dateListener, startCalendar.get(Calendar.YEAR),
                        startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH));
                dpd.show();
            }
        });

        endDateEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        endCalendar.set(Calendar.YEAR, year);
                        endCalendar.set(Calendar.MONTH, monthOfYear);
                        endCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        endDate = endCalendar.getTime();
                        endDateEdit.setText(sdf.format(endDate));
                    }
                };
                // The picker opens on the currently chosen end day.
                DatePickerDialog dpd = new DatePickerDialog(MileageCount.this, dateListener, endCalendar.get(Calendar.YEAR),
                        endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.DAY_OF_MONTH));
                dpd.show();
            }
        });
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onResult(String methodName, int requestId, String result) {
        if (requestId == 0) {
            try {
                JSONObject json = new JSONObject(result);
                JSONArray reports = json.getJSONArray("reports");
                // Only a non-empty reports array opens the list screen; the raw reply string is
                // passed whole and parsed again there.
                if (reports.length() > 0) {
                    Intent intent = new Intent();
                    intent.setClass(MileageCount.this, MileageCountView.class);
                    intent.putExtra("list", result);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_result, 3000).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.getdataerror, 3000).show();
            }
        }
    }
}
