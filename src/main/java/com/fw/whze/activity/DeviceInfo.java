/*
 * Shows one device's details, lets the user edit five of them and save them, and offers a payment
 * page on Chinese-language systems. On creation it posts GetDeviceDetail under call tag 0, and
 * onResult fills both the read-only text views and the hidden edit fields from the reply. The save
 * button toggles the shared editing flag: the first tap swaps the text views for edit fields, and
 * the second posts UpdateDevice under call tag 1. The tag tells onResult which reply it is
 * handling. A state of 2005 on the update reply copies the edited values back and leaves edit
 * mode.
 */
package com.fw.whze.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.AppSettings;
import com.fw.gps.util.WebServiceClient;
import com.fw.whze.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo extends Activity implements WebServiceClient.ResultListener{

	/**
	 * True while the edit fields are shown in place of the text views. It is false by default, so
	 * the first save tap enters edit mode instead of posting. Only a 2005 update reply sets it
	 * back to false, so a failed save leaves the user in edit mode to retry.
	 */
	private boolean editing;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.deviceinfo);
        
        findViewById(R.id.button_back).setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				DeviceInfo.this.finish();
			}
		});
               
        findViewById(R.id.button_calling_pay).setOnClickListener(new OnClickListener() {
				
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(); 
				// The card number comes from iccid, which only a successful detail reply sets.
				// Before that reply it is null, and string concatenation then appends the text
				// "null". The intent names no target, so ACTION_VIEW lets the system choose an app
				// for the URI.
				intent.setData(Uri.parse("https://pay.example/webpay?card_no=" + iccid)); 
				intent.setAction(Intent.ACTION_VIEW); 
				startActivity(intent); 
			}
		});
        
        String language = getResources().getConfiguration().locale.getLanguage();
        // indexOf matches any language code that contains "zh". Other locales hide the button with
        // GONE, so it takes no layout space.
        if (language.indexOf("zh") > -1) {
        	findViewById(R.id.button_calling_pay).setVisibility(View.VISIBLE);
        } else {
        	findViewById(R.id.button_calling_pay).setVisibility(View.GONE);
        }
        
        findViewById(R.id.button_save).setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				// First tap: the edit fields already hold the values from the detail reply, so the
				// user starts editing from the server's data.
				if(!editing) {
					findViewById(R.id.textView_devicecarno).setVisibility(View.GONE);
					findViewById(R.id.textView_devicename).setVisibility(View.GONE);
					findViewById(R.id.textView_devicephone).setVisibility(View.GONE);
					findViewById(R.id.textView_devicecontact).setVisibility(View.GONE);
					findViewById(R.id.textView_devicecontactphone).setVisibility(View.GONE);
					
					findViewById(R.id.editText_devicecarno).setVisibility(View.VISIBLE);
					findViewById(R.id.editText_devicename).setVisibility(View.VISIBLE);
					findViewById(R.id.editText_devicephone).setVisibility(View.VISIBLE);
					findViewById(R.id.editText_devicecontact).setVisibility(View.VISIBLE);
					findViewById(R.id.editText_devicecontactphone).setVisibility(View.VISIBLE);
					
					editing = true;
					findViewById(R.id.button_save).setBackgroundResource(R.drawable.save);
				}
				else {
					// Second tap: call tag 1 makes onResult read the state as a save result.
					// Values are trimmed before sending. The serial number, expiry, model and
					// ICCID are not sent, so this screen cannot change them.
					WebServiceClient client = new WebServiceClient(DeviceInfo.this, 1, (String) getResources().getText(R.string.loading), "UpdateDevice");
					HashMap<String, Object> metaData = new HashMap<String, Object>();
					metaData.put("DeviceID", AppSettings.getInstance(DeviceInfo.this).getDeviceId());
					metaData.put("DeviceName", ((EditText)findViewById(R.id.editText_devicename)).getText().toString().trim());
					metaData.put("CarNum", ((EditText)findViewById(R.id.editText_devicecarno)).getText().toString().trim());
					metaData.put("PhoneNumbe", ((EditText)findViewById(R.id.editText_devicephone)).getText().toString().trim());
					metaData.put("CarUserName", ((EditText)findViewById(R.id.editText_devicecontact)).getText().toString().trim());
					metaData.put("CellPhone", ((EditText)findViewById(R.id.editText_devicecontactphone)).getText().toString().trim());
					client.addListener(DeviceInfo.this);
					client.post(metaData);
				}
			}			
		});
		
		// The edit fields start hidden so the screen opens read-only, which matches editing being
		// false.
		findViewById(R.id.editText_devicecarno).setVisibility(View.GONE);
		findViewById(R.id.editText_devicename).setVisibility(View.GONE);
		findViewById(R.id.editText_devicephone).setVisibility(View.GONE);
		findViewById(R.id.editText_devicecontact).setVisibility(View.GONE);
		findViewById(R.id.editText_devicecontactphone).setVisibility(View.GONE);
		
		// The listener is registered before posting, so the reply reaches onResult, which fills
		// the screen.
		WebServiceClient client = new WebServiceClient(
				this, 0, (String) getResources().getText(R.string.loading), "GetDeviceDetail");
		HashMap<String, Object> metaData = new HashMap<String, Object>();	        			
		metaData.put("DeviceID", AppSettings.getInstance(DeviceInfo.this).getDeviceId());
		metaData.put("TimeZones", AppSettings.getInstance(DeviceInfo.this).getTimeZone());
		client.addListener(this);
		client.post(metaData);
    }

    String iccid;

	@Override
	public void onResult(String method, int callTag, String result) {
		try {			
			JSONObject json = new JSONObject(result);
			int state = json.getInt("state");				
			// Tag 0 is the detail reply, and state 0 means success. getString throws JSONException
			// for a missing key, so fields set before that key keep their new values and later
			// ones keep their old values.
			if(callTag == 0) {     	
				if (state == 0) {
					((TextView)findViewById(R.id.textView_devicename)).setText(json.getString("name"));
					((TextView)findViewById(R.id.textView_devicesn)).setText(json.getString("sn"));
					((TextView)findViewById(R.id.textView_deviceexpreid)).setText(json.getString("hireExpireTime"));
					((TextView)findViewById(R.id.textView_devicecarno)).setText(json.getString("carNum"));
					((TextView)findViewById(R.id.textView_devicemodel)).setText(json.getString("type"));
					((TextView)findViewById(R.id.textView_devicephone)).setText(json.getString("phone"));
					((TextView)findViewById(R.id.textView_devicecontact)).setText(json.getString("userName"));
					((TextView)findViewById(R.id.textView_devicecontactphone)).setText(json.getString("cellPhone"));
					((TextView)findViewById(R.id.textView_ICCID)).setText(json.getString("iccid"));
					// Kept in a field because the pay button's listener reads it later.
					iccid = json.getString("iccid");
					((EditText)findViewById(R.id.editText_devicename)).setText(json.getString("name"));
					((EditText)findViewById(R.id.editText_devicecarno)).setText(json.getString("carNum"));
					((EditText)findViewById(R.id.editText_devicephone)).setText(json.getString("phone"));
					((EditText)findViewById(R.id.editText_devicecontact)).setText(json.getString("userName"));
					((EditText)findViewById(R.id.editText_devicecontactphone)).setText(json.getString("cellPhone"));
				} else {
					Toast.makeText(this, R.string.getdataerror, 3000).show(); 
				}
			} else {
				// Tag 1 is the update reply. 2003 shows the car-number-exists message, 2005 is
				// handled as success, and any other state shows the save-failed message. Only the
				// 2005 case leaves edit mode.
				if (state == 2003) {
					Toast.makeText(this, R.string.carno_exists, 3000).show(); 
					
				} else if (state == 2005) {
					((TextView)findViewById(R.id.textView_devicecarno)).setText(((EditText)findViewById(R.id.editText_devicecarno)).getText().toString().trim());
					((TextView)findViewById(R.id.textView_devicename)).setText(((EditText)findViewById(R.id.editText_devicename)).getText().toString().trim());
					((TextView)findViewById(R.id.textView_devicephone)).setText(((EditText)findViewById(R.id.editText_devicephone)).getText().toString().trim());
					((TextView)findViewById(R.id.textView_devicecontact)).setText(((EditText)findViewById(R.id.editText_devicecontact)).getText().toString().trim());
					((TextView)findViewById(R.id.textView_devicecontactphone)).setText(((EditText)findViewById(R.id.editText_devicecontactphone)).getText().toString().trim());						
					
					// The text views now hold the trimmed edited values, so switching back to
					// read-only shows what was saved without another detail request.
					findViewById(R.id.textView_devicecarno).setVisibility(View.VISIBLE);
					findViewById(R.id.textView_devicename).setVisibility(View.VISIBLE);
					findViewById(R.id.textView_devicephone).setVisibility(View.VISIBLE);
					findViewById(R.id.textView_devicecontact).setVisibility(View.VISIBLE);
					findViewById(R.id.textView_devicecontactphone).setVisibility(View.VISIBLE);
					
					findViewById(R.id.editText_devicecarno).setVisibility(View.GONE);
					findViewById(R.id.editText_devicename).setVisibility(View.GONE);
					findViewById(R.id.editText_devicephone).setVisibility(View.GONE);
					findViewById(R.id.editText_devicecontact).setVisibility(View.GONE);
					findViewById(R.id.editText_devicecontactphone).setVisibility(View.GONE);
					
					Toast.makeText(this, R.string.saveSucess, 3000).show(); 
					findViewById(R.id.button_save).setBackgroundResource(R.drawable.edit);
					editing = false;
				} else {
					Toast.makeText(this, R.string.savefailed, 3000).show(); 
				}
			}
									
		} catch (JSONException e) {
			// A reply that is not valid JSON or lacks state is only logged, and the screen stays
			// as it was.
			e.printStackTrace();
		}					
	}	
}
