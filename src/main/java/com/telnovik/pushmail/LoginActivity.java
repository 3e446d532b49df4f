package com.telnovik.pushmail;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.telnovik.main.R;

/**
 * Asks for the push-mail account and keeps it in "pushmail_auth_stub", where PushMailActivity
 * reads it after this screen returns RESULT_OK.
 */
public class LoginActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.GreenTheme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pushmail_login);
		final SharedPreferences prefs = getSharedPreferences("pushmail_auth_stub", MODE_PRIVATE);
		final EditText username = (EditText) findViewById(R.id.pushmail_username);
		final EditText password = (EditText) findViewById(R.id.pushmail_password);
		username.setText(prefs.getString("username", ""));
		findViewById(R.id.pushmail_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String user = username.getText().toString().trim();
				String pass = password.getText().toString();
				if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pass)) {
					Toast.makeText(LoginActivity.this, R.string.pushmail_empty_account, Toast.LENGTH_SHORT).show();
					return;
				}
				prefs.edit().putString("username", user).putString("password", pass).commit();
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
