/*
 * Lets the user pick a start day and an end day, then requests a stop report for the device whose
 * id AppSettings holds over that range. Each date field opens a DatePickerDialog that writes the
 * picked day into a Calendar, a Date and the field's text. The query button checks that the start
 * is not after the end and posts GetStopReport. onResult then opens ParkingView with the raw reply
 * when its reports array is non-empty, or shows a no-result toast.
 */
package com.fw.whze.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.fw.gps.util.AppSettings;
import com.fw.gps.util.WebServiceClient;
import com.fw.gps.util.WebServiceClient.ResultListener;
import com.fw.whze.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Parking extends Activity implements OnClickListener,ResultListener {

	private Button historyButton;    //查询

	private EditText startDateEdit;  //开始日期
	private EditText endDateEdit;    //结束日期
	/**
	 * Always mirror the two calendars; these are the values the query compares and sends.
	 */
	private Date startDate;
	private Date endDate;

	private Calendar startCalendar = Calendar.getInstance();
	private Calendar endCalendar = Calendar.getInstance();

	/**
	 * The displayed text and the StartDates/EndDates parameters both use this yyyy/MM/dd form, so
	 * the server receives exactly the day shown.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.parking);

		findViewById(R.id.button_back).setOnClickListener(onClickListener);

		historyButton = (Button) findViewById(R.id.mychildhistory_button);
		historyButton.setOnClickListener(onClickListener);

		startDateEdit = (EditText) findViewById(R.id.mychildhistory_editText_startdate);
		endDateEdit = (EditText) findViewById(R.id.mychildhistory_editText_enddate);

		// Both calendars start two days before today and keep the current time of day. Calendar is
		// lenient by default, so on the 1st of a month a DATE of -1 rolls back into the previous
		// month.
		startCalendar.setTime(new Date());
		startCalendar.set(Calendar.DATE,
				startCalendar.get(Calendar.DATE) - 2);

		endCalendar.setTime(new Date());
		endCalendar.set(Calendar.DATE,
				endCalendar.get(Calendar.DATE) - 2);

		startDateEdit.setText(dateFormat.format(startCalendar.getTime()));
		endDateEdit.setText(dateFormat.format(endCalendar.getTime()));

		startDate = startCalendar.getTime();
		endDate = endCalendar.getTime();

		// The fields cannot take focus, so a tap reaches the click listener and opens the date
		// picker instead of the keyboard.
		startDateEdit.setCursorVisible(false);
		startDateEdit.setFocusable(false);
		startDateEdit.setFocusableInTouchMode(false);
		endDateEdit.setCursorVisible(false);
		endDateEdit.setFocusable(false);
		endDateEdit.setFocusableInTouchMode(false);

		startDateEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void  onClick(View v) {
				new DatePickerDialog(Parking.this,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker v, int y, int m, int d) {
								// DatePicker months are zero-based like Calendar.MONTH, so m is
								// stored unchanged; the time of day already in the calendar is
								// kept.
								startCalendar.set(Calendar.YEAR, y);
								startCalendar.set(Calendar.MONTH, m);
								startCalendar.set(Calendar.DATE, d);
								startDate = startCalendar.getTime();
								startDateEdit.setText(dateFormat.format(startDate));
							}
						}, startCalendar.get(Calendar.YEAR),
						startCalendar.get(Calendar.MONTH),
						startCalendar.get(Calendar.DATE)).show();
			}
		});

		endDateEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				new DatePickerDialog(Parking.this,
						new DatePickerDialog.OnDateSetListener(){
							@Override
							public void onDateSet(DatePicker v, int y, int m, int d) {
								endCalendar.set(Calendar.YEAR, y);
								endCalendar.set(Calendar.MONTH, m);
								endCalendar.set(Calendar.DATE, d);

								endDate = endCalendar.getTime();
								endDateEdit.setText(dateFormat
										.format(endDate));
							}
						}, endCalendar.get(Calendar.YEAR),
						endCalendar.get(Calendar.MONTH),
						endCalendar.get(Calendar.DATE)).show();
			}
		});
	}

	@Override
	public void onResult(String methodName, int code, String result) {
		if (code == 0) { 
			try {
				JSONObject jsonObject = new JSONObject(result);
				// A reply without a reports array throws JSONException and is only logged, while
				// an empty array shows the no-result toast.
				if (jsonObject.getJSONArray("reports").length() > 0) {
					Intent intent = new Intent();
					intent.setClass(this, ParkingView.class);
					// The whole reply string is passed on under "list" for ParkingView to parse.
					intent.putExtra("list", result);
					startActivity(intent);
				} else {
					Toast.makeText(this, R.string.no_result, 3000).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Field initializers run before onCreate, so this listener already exists when onCreate
	 * registers it on the back and query buttons.
	 */
	private OnClickListener onClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.button_back:
					finish();
					break;
				case R.id.mychildhistory_button:
					// Only a start strictly after the end is rejected, so one-day ranges pass. The
					// warning dialog just informs the user and leaves both dates as they are.
					if (startDate.after(endDate)) {
						AlertDialog dialog = new AlertDialog.Builder(Parking.this).setTitle(R.string.waring) 
								.setMessage(R.string.waring_start_time_is_after_end).setOnCancelListener( 
										new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(DialogInterface dialog) {
												dialog.dismiss();
											}
										}).create();
						dialog.setButton(Parking.this.getString(R.string.confirm), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						dialog.show();
					} else {

						// The reply reaches onResult because this activity registers itself as the
						// listener before posting.
						WebServiceClient wsc = new WebServiceClient(Parking.this, 0, true, "GetStopReport");
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("DeviceID", AppSettings.getInstance(Parking.this).getDeviceId());
						params.put("TimeZones", AppSettings.getInstance(Parking.this).getTimeZone());
						params.put("StartDates", dateFormat.format(startDate));
						params.put("EndDates", dateFormat.format(endDate));
						wsc.addListener(Parking.this);
						wsc.post(params);

					}
			}
		}
	};

	@Override
	public void onClick(View v) {
		
	}
}
