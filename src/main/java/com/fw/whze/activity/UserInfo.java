/*
 * Loads the logged-in user's profile once on creation with GetUserInfo, sending the stored user id
 * and time zone. A reply with state 0 fills six text views from the matching JSON fields; any
 * other state shows the data error toast. The back button only closes the screen.
 */
package com.fw.whze.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.AppSettings;
import com.fw.gps.util.WebServiceClient;
import com.fw.whze.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo extends Activity implements WebServiceClient.ResultListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.userinfo);
		this.findViewById(R.id.button_back).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				UserInfo.this.finish();
			}
		});
		
		// The reply comes back through onResult, which ignores the method name and flag because
		// this is the only request the screen makes.
		WebServiceClient client = new WebServiceClient(this, 1, (String)getResources().getText(R.string.loading), "GetUserInfo");
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("UserID", AppSettings.getInstance(this).getUserId());
		data.put("TimeZones",  AppSettings.getInstance(this).getTimeZone());
		client.addListener(this);
		client.post(data);
	}

	@Override
	public void onResult(String arg0, int arg1, String arg2) {
		try {
			JSONObject json = new JSONObject(arg2);
			int state = json.getInt("state");
			if(state == 0){
				TextView customNameTextView = (TextView)UserInfo.this.findViewById(R.id.textView_customername);
				customNameTextView.setText(json.getString("name"));
				TextView userNameTextView = (TextView)UserInfo.this.findViewById(R.id.textView_username);
				userNameTextView.setText(json.getString("loginName"));
				TextView contactTextView = (TextView)UserInfo.this.findViewById(R.id.textView_contact);
				contactTextView.setText(json.getString("contact"));
				TextView contactPhoneTextView = (TextView)UserInfo.this.findViewById(R.id.textView_contactphone);
				contactPhoneTextView.setText(json.getString("phone"));
				TextView emailTextView = (TextView)UserInfo.this.findViewById(R.id.textView_email);
				emailTextView.setText(json.getString("email"));
				TextView addressTextView = (TextView)UserInfo.this.findViewById(R.id.textView_address);
				addressTextView.setText(json.getString("address"));
			}else{
				Toast.makeText(UserInfo.this, R.string.getdataerror, 3000).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
