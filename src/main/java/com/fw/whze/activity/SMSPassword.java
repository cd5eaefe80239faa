/*
 * Lets the user change the SMS password kept in AppSettings, with no network call. Confirm checks
 * in order that the old password is not empty, that the new one is not empty, and that the
 * confirmation equals the new one; the first failing check shows its toast and stops. When all
 * three pass, the old password is compared with the stored one, or with the default when none is
 * stored. A match stores the new password and closes the screen; a mismatch shows the password
 * error and keeps the screen open.
 */
package com.fw.whze.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.fw.gps.util.AppSettings;
import com.fw.whze.R;

public class SMSPassword extends Activity{
	private EditText oldPasswordField;
	private EditText newPasswordField;
	private EditText confirmPasswordField;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.smspassword);
		
		oldPasswordField = (EditText)this.findViewById(R.id.editText_Password);
		newPasswordField = (EditText)this.findViewById(R.id.editText_NewPassword);
		confirmPasswordField = (EditText)this.findViewById(R.id.editText_ConfirmPassword);
		this.findViewById(R.id.button_back).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				SMSPassword.this.finish();
			}
		});
		
		this.findViewById(R.id.button_Confirm).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Trimming means input made only of spaces counts as empty, and spaces at either
				// end never become part of the stored password.
				String oldPassword = oldPasswordField.getText().toString().trim();
				String newPassword = newPasswordField.getText().toString().trim();
				String confirmPassword = confirmPasswordField.getText().toString().trim();
				if(oldPassword == null || oldPassword.length() == 0){
					Toast.makeText(SMSPassword.this, R.string.password_cannot_be_null, 3000).show();
				}else if(newPassword == null || newPassword.length() == 0){
					Toast.makeText(SMSPassword.this, R.string.New_password_cannot_be_empty, 3000).show();
				}else if(!confirmPassword.equals(newPassword)){
					Toast.makeText(SMSPassword.this, R.string.Both_passwords_do_not_match_Try_again, 3000).show();
				}else{
					// Without a stored password the default one is accepted as the old password
					if(AppSettings.getInstance(SMSPassword.this).getSmsPassword() == null || AppSettings.getInstance(SMSPassword.this).getSmsPassword().length() == 0){
						if(oldPassword.equals("123456")){
							// The new password replaces the old one only after the old one
							// matched, and finish() runs only on success, so a failed attempt
							// leaves the typed fields in place.
							AppSettings.getInstance(SMSPassword.this).setSmsPassword(newPassword);
							finish();
						}else{
							Toast.makeText(SMSPassword.this, R.string.Password_error, 3000).show();
						}
					}else{
						// An exact, case-sensitive comparison of the trimmed input with the stored
						// value.
						if(oldPassword.equals(AppSettings.getInstance(SMSPassword.this).getSmsPassword())){
							AppSettings.getInstance(SMSPassword.this).setSmsPassword(newPassword);
							finish();
						}else{
							Toast.makeText(SMSPassword.this, R.string.Password_error, 3000).show();
						}
					}
				}
			}
		});
	}
}
