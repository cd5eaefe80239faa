/*
 * Shows one list row per object in the reports array of the JSON reply passed in the list extra.
 * onCreate parses the array once, and the adapter reads it directly by position. ItemViews keeps a
 * row's six text views in the row's tag, so a reused row is filled without looking them up again.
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
import android.widget.ListView;
import android.widget.TextView;

import com.fw.whze.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Title: MileageCountView
 * @Package com.fw.whze.activity
 */
public class MileageCountView extends Activity {

	private ListView listView;
	private MileageListAdapter adapter;
	/**
	 * Parsed reports; the adapter reads its length and objects by position.
	 */
	JSONArray reports;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mileage_count_view);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		try {
			// Parses the raw reply string put in the list extra by the query screen; a parse error
			// is only logged.
			reports = new JSONObject(getIntent().getStringExtra("list"))
					.getJSONArray("reports");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		listView = (ListView) findViewById(R.id.listView);
		adapter = new MileageListAdapter(this);
		listView.setAdapter(adapter);
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);

	}

	/**
	 * Kept in a row's tag so a reused row skips the findViewById lookups.
	 */
	class ItemViews {
		public TextView nameView;
		public TextView distanceView;
		public TextView warnCountView;
		public TextView stopCountView;
		public TextView speedLimitCountView;
		public TextView timeView;
	}

	private class MileageListAdapter extends BaseAdapter {

		private Context context;

		public MileageListAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// One row per report object.
			return reports.length();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViews itemViews;
			View itemView;
			if (convertView == null) {
				itemViews = new ItemViews();
				itemView = LayoutInflater.from(context).inflate(
						R.layout.mileage_count_item, parent, false);
				itemViews.nameView = (TextView) itemView
						.findViewById(R.id.tv_name);
				itemViews.distanceView = (TextView) itemView
						.findViewById(R.id.tv_mileage);
				itemViews.warnCountView = (TextView) itemView
						.findViewById(R.id.tv_warn_count);
				itemViews.stopCountView = (TextView) itemView
						.findViewById(R.id.tv_stop_count);
				itemViews.speedLimitCountView = (TextView) itemView
						.findViewById(R.id.tv_speed_limit_count);
				itemViews.timeView = (TextView) itemView
						.findViewById(R.id.tv_time);
				// Stored so the else branch can get the views back from a recycled row.
				itemView.setTag(itemViews);
			} else {
				itemView = convertView;
				itemViews = (ItemViews) itemView.getTag();
			}
			try {
				JSONObject report = reports.getJSONObject(position);
				// getString also turns numeric values into text, so numbers in the reply are shown
				// as they are.
				itemViews.nameView.setText(report.getString("name"));
				itemViews.distanceView.setText(report.getString("distance"));
				itemViews.warnCountView.setText(report.getString("warnCount"));
				itemViews.stopCountView.setText(report.getString("stopCount"));
				itemViews.speedLimitCountView.setText(report.getString("speedLimitCount"));
				itemViews.timeView.setText(report.getString("createDate"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return itemView;
		}
	}
}
