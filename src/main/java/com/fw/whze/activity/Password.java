/*
 * Lets the user change a password. The save button checks the three fields in order and stops at
 * the first failure with a toast. Only after all checks pass does it post the old and new
 * passwords to the web service, picking the user or the device call by the stored login type. The
 * reply comes back through onResult, which closes the screen on success and, when the login is
 * remembered, stores the new password.
 */
package com.fw.whze.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.fw.gps.util.AppSettings;
import com.fw.gps.util.WebServiceClient;
import com.fw.whze.R;

import java.util.HashMap;

public class Password extends Activity implements WebServiceClient.ResultListener {
	private EditText oldPassword;
	private EditText newPassword;
	private EditText confirmPassword;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.password);
	    oldPassword = (EditText) this.findViewById(R.id.editText_password);
	    newPassword = (EditText) this.findViewById(R.id.editText_newpassword);
	    confirmPassword = (EditText) this.findViewById(R.id.editText_newpassword2);
	    this.findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					finish();
				}       	
	        });
	    this.findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Order matters: an empty old password is reported before any rule on the new one,
				// and every check uses trimmed text, so surrounding spaces never count.
				if(oldPassword.getText().toString().trim().length() == 0){
					Toast.makeText(Password.this, R.string.old_password_cannot_be_empty, 3000).show();
					return;
				}
				if(newPassword.getText().toString().trim().length() == 0){
					Toast.makeText(Password.this, R.string.new_password_cannot_be_empty, 3000).show();
					return;
				}
				// Minimum length is 6 characters after trimming; "12345 " counts as length 5 and
				// is rejected.
				if(newPassword.getText().toString().trim().length() < 6){
					Toast.makeText(Password.this, R.string.new_password_length_error, 3000).show();
					return;
				}
				// The comparison is exact after trimming, so a difference in letter case fails.
				if(!confirmPassword.getText().toString().trim().equals(newPassword.getText().toString().trim())){
					Toast.makeText(Password.this, R.string.confirm_password_error, 3000).show();
					return;
				}
				// Login type 0 changes the account password keyed by UserID; any other type
				// changes the device password keyed by DeviceID, with the same OldPass and NewPass
				// fields.
				if(AppSettings.getInstance(Password.this).getLoginType() == 0){
					WebServiceClient c = new WebServiceClient(Password.this, 0, true, "UpdateUserPass");
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("UserID", AppSettings.getInstance(Password.this).getUserId());
					params.put("OldPass", oldPassword.getText().toString().trim());
					params.put("NewPass", newPassword.getText().toString().trim());
					// Registering this activity as listener is what routes the reply to onResult
					// below.
					c.addListener(Password.this);
					c.post(params);
				}else{
					WebServiceClient c = new WebServiceClient(Password.this, 0, true, "UpdateDevicePass");
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("DeviceID", AppSettings.getInstance(Password.this).getDeviceId());
					params.put("OldPass", oldPassword.getText().toString().trim());
					params.put("NewPass", newPassword.getText().toString().trim());
					c.addListener(Password.this);
					c.post(params);
				}
			}       	
        });
	}
	
	@Override
	 public void onResult(String method, int requestCode, String content) {
			// Only a reply of 1 counts as success; a failed call (null) or any other text is a
			// failure.
			int ret = 0;
			try {
				ret = Integer.parseInt(content);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			if(ret == 1){
				// The stored password is rewritten only when credentials are remembered; the value
				// is read again from the field, which still holds the text that was sent.
				if(AppSettings.getInstance(this).isRemembered()){
					AppSettings.getInstance(this).setPassword(newPassword.getText().toString().trim());
				}
				Toast.makeText(Password.this, R.string.change_password_success, 3000).show();
				finish();
			}else{
				Toast.makeText(Password.this, R.string.change_password_fail, 3000).show();
			}
	}
}
