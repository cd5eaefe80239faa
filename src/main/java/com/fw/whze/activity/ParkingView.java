/*
 * Shows a list of parking records passed in as JSON text under the "list" extra. onCreate parses
 * the "reports" array once into a field. The inner adapter reads that array both for the row count
 * and for each row's text, so each row shows the report at the same index. A row shows start and
 * end time, the parked duration built from minutes, and either the address or the coordinates.
 */
package com.fw.whze.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.whze.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParkingView extends Activity {
	JSONArray reports;
	private ListView listView;
	private ParkingListAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.parkingview);
	    
	    findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					finish();
				}       	
	        });
	    
	    try {
			// The extra must be a JSON object holding a "reports" array; if parsing throws, the
			// stack trace is printed and reports keeps its prior value.
			reports = new JSONObject(getIntent().getStringExtra("list")).getJSONArray("reports");
		} catch (JSONException e) {
			e.printStackTrace();
		}
        listView = (ListView) findViewById(R.id.listView);
		adapter = new ParkingListAdapter(this);
		listView.setAdapter(adapter);
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
        
	}
	
	private class ParkingListAdapter extends BaseAdapter {
		private Context context;
		
		public ParkingListAdapter(Context context){
			this.context = context;
		}

	       public int getCount() {     
	        // Counts straight from the parsed array, so rows match reports one for one.
	        return reports.length();     
	       }     

	       public Object getItem(int position) {     
	        return position;     
	       }     

	       public long getItemId(int position) {     
	        return position;     
	       }     

	       public View getView(final int position, View convertView, ViewGroup parent) {
	    	   LinearLayout item;
	    	   if(convertView == null){
	    		   // Inflates a new row only when the list offers no recycled view; a recycled row
	    		   // keeps its old text until each field below is overwritten.
	    		   item = (LinearLayout) LayoutInflater.from(this.context).inflate(R.layout.parking_list_item, parent, false);
	    	   }else{
	    		   item = (LinearLayout) convertView;
	    	   }
	    	   try {
	    		   JSONObject report = reports.getJSONObject(position);
				((TextView)item.findViewById(R.id.list_item_textView_StartTime)).setText(report.getString("startTime"));
				((TextView)item.findViewById(R.id.list_item_textView_EndTime)).setText(report.getString("endTime"));
				// The minute count arrives as a string. Example: 1565 minutes gives day 1
				// (1565/1440), leaving 125, then hour 2, leaving 5 minutes.
				int diffMinute = Integer.parseInt(report.getString("timediffMinute"));
				int day = diffMinute / (24 * 60);
				diffMinute -= day * 24 * 60;
				int hour = diffMinute / 60;
				diffMinute -= hour * 60;
				
				// Days appear only when positive; hours appear when there are days or hours, so 1
				// day and 0 hours still shows "0" hours; minutes always appear. 1565 renders as 1
				// plus the day label, 2 plus the hour label, 5 plus the minute label.
				String parkingTime = (day > 0 ? day + getResources().getString(R.string.day) : "") + 
						((day > 0 || hour > 0) ? hour + getResources().getString(R.string.hour) : "") +
						diffMinute + getResources().getString(R.string.minute);
				((TextView)item.findViewById(R.id.list_item_textView_parkingTime)).setText(parkingTime);
				// An empty address falls back to latitude and longitude, each prefixed by its
				// label from string resources.
				if(report.getString("address").length() > 0){
					((TextView)item.findViewById(R.id.list_item_textView_address)).setText(report.getString("address"));
				}else{
					((TextView)item.findViewById(R.id.list_item_textView_address)).setText(getResources().getString(R.string.lat) + ":" + 
				report.getString("latitude") + "  " + getResources().getString(R.string.lng) + ":" + report.getString("longitude"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return item;
	       }    
	} 
}
