/*
 * Lets the user choose a time window for the tracked device's history, checks it, requests that
 * history from the web service and hands a non-empty reply on to DeviceHistoryView. The preset
 * radio buttons and the four picker fields all write the same pair of Date fields and keep the two
 * Calendar fields in step with them, so each picker opens on the current value. onCreate must end
 * by applying the today preset, because the query button reads both dates without a null check.
 * The raw JSON reply is passed to the next screen through AppSettings.historyResult, not through
 * the Intent.
 */
package com.fw.whze.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fw.map.MapFragment2;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.WebServiceClient;
import com.fw.whze.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the three radio buttons and as the result listener for the
 * history request it posts.
 */
public class DeviceHistory extends Activity implements OnClickListener, WebServiceClient.ResultListener {

	private Button queryButton;

	private EditText startDateEdit;
	private EditText startTimeEdit;
	private EditText endDateEdit;
	private EditText endTimeEdit;

	/**
	 * Bounds of the query, set by the presets and the pickers and sent with their seconds through
	 * dateTimeFormat.
	 */
	private Date startDate;
	private Date endDate;

	private RadioButton todayRadio;
	private RadioButton yesterdayRadio;
	private RadioButton customerRadio;
	private CheckBox showLbsCheck;

	/**
	 * Working calendars for the pickers; every path that changes a date also updates its calendar,
	 * so the dialogs open on it and a later pick keeps the other fields.
	 */
	private Calendar startCalendar = Calendar.getInstance();
	private Calendar endCalendar = Calendar.getInstance();

	/**
	 * dateFormat and timeFormat only fill the display fields, which show minutes but no seconds;
	 * dateTimeFormat builds the request values.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
	SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicehistory);

		findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				finish();
			}
		});

		// 查询条件
		todayRadio = (RadioButton) findViewById(R.id.radioButton_today);
		yesterdayRadio = (RadioButton) findViewById(R.id.radioButton_yesterday);
		customerRadio = (RadioButton) findViewById(R.id.radioButton_customer);
		showLbsCheck = (CheckBox) findViewById(R.id.checkBox_ShowLbs);
		// Starts unticked, so the request sends ShowLBS as "0" until the user ticks it.
		showLbsCheck.setChecked(false);

		// These buttons go to this activity's own onClick, which sets the checked state of all
		// three by hand.
		todayRadio.setOnClickListener(this);
		yesterdayRadio.setOnClickListener(this);
		customerRadio.setOnClickListener(this);

		queryButton = (Button) findViewById(R.id.mychildhistory_button);
		queryButton.setOnClickListener(new OnClickListener() {
			// Rejects an inverted range before anything is sent; both warning dialogs only dismiss
			// themselves and leave the fields as they are.
			public void onClick(final View v) {
				// 查询
				if (startDate.after(endDate)) {
					AlertDialog alertDialog = new AlertDialog.Builder(DeviceHistory.this)

							.setTitle(R.string.waring)
							.setMessage(R.string.waring_start_time_is_after_end)
							.setOnCancelListener(new OnCancelListener() {

								@Override
								public void onCancel(final DialogInterface arg0) {
									arg0.dismiss();
								}
							}).create();

					alertDialog.setButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(final DialogInterface arg0, final int arg1) {
									arg0.dismiss();
								}
							});
					alertDialog.show();
					return;
				}
				// Span in days as a double, so only a range longer than exactly 24 hours is
				// refused: the today preset from 00:00:00 to 23:59:59 gives about 0.99999 and
				// passes, while 00:00 to 01:00 on the next day gives about 1.04 and shows the
				// warning.
				if ((double) (endDate.getTime() - startDate.getTime()) / (24 * 3600 * 1000) > 1) {
					AlertDialog alertDialog = new AlertDialog.Builder(DeviceHistory.this)

							.setTitle(R.string.waring)
							.setMessage(R.string.waring_time)
							.setOnCancelListener(new OnCancelListener() {

								@Override
								public void onCancel(final DialogInterface arg0) {
									arg0.dismiss();
								}
							}).create();

					alertDialog.setButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(final DialogInterface arg0, final int arg1) {
									arg0.dismiss();
								}
							});
					alertDialog.show();
					return;
				}

				// Posts a GetDevicesHistory request; onResult below gets the reply because this
				// activity is added as a listener before post is called.
				WebServiceClient client = new WebServiceClient(DeviceHistory.this, 0, true, "GetDevicesHistory");

				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("DeviceID", AppSettings.getInstance(DeviceHistory.this).getDeviceId());
				params.put("StartTime", dateTimeFormat.format(startDate));
				params.put("EndTime", dateTimeFormat.format(endDate));
				params.put("TimeZones", AppSettings.getInstance(DeviceHistory.this).getTimeZone());
				params.put("ShowLBS", showLbsCheck.isChecked() ? "1" : "0");
				params.put("MapType", MapFragment2.getMapVendor());
				params.put("SelectCount", 10000);

				client.addListener(DeviceHistory.this);

				client.post(params);
			}
		});

		// 自定义时间
		startDateEdit = (EditText) findViewById(R.id.mychildhistory_editText_startdate);
		startTimeEdit = (EditText) findViewById(R.id.mychildhistory_editText_starttime);
		endDateEdit = (EditText) findViewById(R.id.mychildhistory_editText_enddate);
		endTimeEdit = (EditText) findViewById(R.id.mychildhistory_editText_endtime);

		// The fields cannot take focus, so a tap opens a picker instead of a keyboard; while a
		// preset is chosen they are also disabled, which stops their tap listeners.
		startDateEdit.setCursorVisible(false);
		startDateEdit.setFocusable(false);
		startDateEdit.setFocusableInTouchMode(false);

		startTimeEdit.setCursorVisible(false);
		startTimeEdit.setFocusable(false);
		startTimeEdit.setFocusableInTouchMode(false);

		endDateEdit.setCursorVisible(false);
		endDateEdit.setFocusable(false);
		endDateEdit.setFocusableInTouchMode(false);

		endTimeEdit.setCursorVisible(false);
		endTimeEdit.setFocusable(false);
		endTimeEdit.setFocusableInTouchMode(false);

		startDateEdit.setOnClickListener(new OnClickListener() {

			public void onClick(final View v) {
				new DatePickerDialog(DeviceHistory.this, new OnDateSetListener() {

					// Changes only the date of startCalendar and keeps its chosen hour and minute,
					// then moves the end to 23:59 of the same day, so picking a start day yields a
					// range inside that one day; the end keeps its old seconds, such as 59 after a
					// preset.
					public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
						startCalendar.set(Calendar.YEAR, year);
						startCalendar.set(Calendar.MONTH, monthOfYear);
						startCalendar.set(Calendar.DATE, dayOfMonth);

						startDate = startCalendar.getTime();
						startDateEdit.setText(dateFormat.format(startDate));

						// 自动更新结束时间
						endCalendar.set(Calendar.YEAR, year);
						endCalendar.set(Calendar.MONTH, monthOfYear);
						endCalendar.set(Calendar.DATE, dayOfMonth);

						endCalendar.set(Calendar.HOUR_OF_DAY, 23);
						endCalendar.set(Calendar.MINUTE, 59);
						endDate = endCalendar.getTime();
						endDateEdit.setText(dateFormat.format(endDate));
						endTimeEdit.setText(timeFormat.format(endDate));
					}
				}, startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH)).show();
			}
		});

		startTimeEdit.setOnClickListener(new OnClickListener() {

			public void onClick(final View v) {
				new TimePickerDialog(DeviceHistory.this, new OnTimeSetListener() {

					// Only hour and minute change; the seconds left in startCalendar, 0 after
					// either preset, are still sent with the request.
					public void onTimeSet(final TimePicker view, final int hourOfDay, final int minute) {
						startCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
						startCalendar.set(Calendar.MINUTE, minute);

						startDate = startCalendar.getTime();
						startTimeEdit.setText(timeFormat.format(startDate));
					}
				}, startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE), true).show();
			}
		});

		endDateEdit.setOnClickListener(new OnClickListener() {

			public void onClick(final View v) {
				 new DatePickerDialog(DeviceHistory.this, new OnDateSetListener() {
				
				// Only the date of the end changes and its time is kept; the start is not
				// adjusted, so the checks on the query button catch an end before the start or
				// more than a day after it.
				public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
				endCalendar.set(Calendar.YEAR, year);
				endCalendar.set(Calendar.MONTH, monthOfYear);
				endCalendar.set(Calendar.DATE, dayOfMonth);
				endDate = endCalendar.getTime();
				endDateEdit.setText(dateFormat.format(endDate));
				}
				}, endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH),
				endCalendar.get(Calendar.DAY_OF_MONTH)).show();

			}
		});

		endTimeEdit.setOnClickListener(new OnClickListener() {

			public void onClick(final View v) {
				new TimePickerDialog(DeviceHistory.this, new OnTimeSetListener() {

					public void onTimeSet(final TimePicker view, final int hourOfDay, final int minute) {
						endCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
						endCalendar.set(Calendar.MINUTE, minute);

						endDate = endCalendar.getTime();
						endTimeEdit.setText(timeFormat.format(endDate));
					}
				}, endCalendar.get(Calendar.HOUR_OF_DAY), endCalendar.get(Calendar.MINUTE), true).show();
			}
		});

		// Applies the today preset so startDate, endDate and both calendars are set before the
		// query button can be pressed.
		onClick(todayRadio);
	}

	@Override
	public void onClick(final View v) {
		if (v == todayRadio) {
			todayRadio.setChecked(true);
			yesterdayRadio.setChecked(false);
			customerRadio.setChecked(false);

			startDateEdit.setEnabled(false);
			startTimeEdit.setEnabled(false);
			endDateEdit.setEnabled(false);
			endTimeEdit.setEnabled(false);

			// Today runs from midnight to now, with the seconds forced to 59 so the current minute
			// is included.
			startDate = new Date();
			startDate.setHours(0);
			startDate.setMinutes(0);
			startDate.setSeconds(0);

			endDate = new Date();
			endDate.setSeconds(59);

			startDateEdit.setText(dateFormat.format(startDate));
			startTimeEdit.setText(timeFormat.format(startDate));

			endDateEdit.setText(dateFormat.format(endDate));
			endTimeEdit.setText(timeFormat.format(endDate));

			// Synced so that a later switch to custom opens the pickers on these values.
			startCalendar.setTime(startDate);
			endCalendar.setTime(endDate);

		}
		else if (v == yesterdayRadio) {
			todayRadio.setChecked(false);
			yesterdayRadio.setChecked(true);
			customerRadio.setChecked(false);

			startDateEdit.setEnabled(false);
			startTimeEdit.setEnabled(false);
			endDateEdit.setEnabled(false);
			endTimeEdit.setEnabled(false);

			// Builds today's 00:00:00 and 23:59:59 first, then moves both back one day through the
			// calendars, which roll over month and year boundaries, and copies the results back
			// into the Date fields.
			startDate = new Date();
			startDate.setHours(0);
			startDate.setMinutes(0);
			startDate.setSeconds(0);

			endDate = new Date();
			endDate.setHours(23);
			endDate.setMinutes(59);
			endDate.setSeconds(59);

			startCalendar.setTime(startDate);
			startCalendar.add(Calendar.DAY_OF_YEAR, -1);

			endCalendar.setTime(endDate);
			endCalendar.add(Calendar.DAY_OF_YEAR, -1);
			startDate = startCalendar.getTime();
			endDate = endCalendar.getTime();

			startDateEdit.setText(dateFormat.format(startDate));
			startTimeEdit.setText(timeFormat.format(startDate));

			endDateEdit.setText(dateFormat.format(endDate));
			endTimeEdit.setText(timeFormat.format(endDate));
		}
		else if (v == customerRadio) {
			// The dates are left untouched, so the custom fields start from the range of the last
			// preset.
			todayRadio.setChecked(false);
			yesterdayRadio.setChecked(false);
			customerRadio.setChecked(true);

			startDateEdit.setEnabled(true);
			startTimeEdit.setEnabled(true);
			endDateEdit.setEnabled(true);
			endTimeEdit.setEnabled(true);
		}
	}

	@Override
	public void onResult(final String method, final int type, final String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);

			int count = jsonObject.getInt("state") == 0 ? jsonObject.getJSONArray("devices").length() : 0;
			if (count == 0) {
				Toast.makeText(this, R.string.no_result, 3000).show();

			}
			else {
				Intent intent = new Intent();
				intent.setClass(this, DeviceHistoryView.class);
				AppSettings.getInstance(this).historyResult = result;
				startActivity(intent);
			}

		}
		catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.getdataerror, 3000).show();
		}
	}
}
