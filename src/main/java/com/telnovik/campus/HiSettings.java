/*
 * Builds a settings screen in code inside a plain linear layout. It holds a mock-location toggle,
 * a campus Wi-Fi location toggle with its refresh period in seconds, and four editable server URLs
 * kept as static fields on Common. The toggles and the period are written at once to the
 * SharedPreferences from Common.getSetting. The URL fields change Common only when the first
 * button is pressed. The other two buttons call Common.setUrl and then refresh, which copies the
 * resulting URLs back into the fields.
 */
package com.telnovik.campus;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnovik.campus.common.Common;
import com.telnovik.campus.common.MockLocation;
import com.telnovik.campus.common.THULocationProvider;
import com.telnovik.main.R;

public class HiSettings extends Activity {

  private SharedPreferences ppl;
  private EditText urlsearch;
  private EditText urldb;
  private EditText urldomain;
  private TextView urlSns;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ppl = Common.getSetting(this);
    setContentView(R.layout.linear);
    LinearLayout ll = (LinearLayout) findViewById(R.id.linear);
    CheckBox canMock = new CheckBox(this);
    canMock.setText("允许模仿位置");
    canMock.setChecked(ppl.getBoolean("canMockLocation", false));
    // The flag is committed synchronously, then MockLocation is started or stopped to match the
    // new state.
    canMock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences.Editor e = ppl.edit();
        e.putBoolean("canMockLocation", isChecked);
        e.commit();
        if (isChecked)
          MockLocation.start();
        else
          MockLocation.stop();
      }
    });
    ll.addView(canMock);

    CheckBox canMock1 = new CheckBox(this);
    canMock1.setText("允许校园WIFI定位 刷新间隔 秒");
    canMock1.setChecked(ppl.getBoolean("canTHULocation", false));
    // Only the flag is stored here; unlike the period field, this toggle triggers no
    // THULocationProvider.reload.
    canMock1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences.Editor e = ppl.edit();
        e.putBoolean("canTHULocation", isChecked);
        e.commit();
      }
    });
    ll.addView(canMock1);

    EditText thuperiod = new EditText(this);
    thuperiod.setHint("刷新间隔 秒");
    // Defaults to 180 seconds when no period has been stored.
    thuperiod.setText(String.valueOf(Common.getSetting(this).getInt(
        "THULocationPeriod", 180)));
    // DigitsKeyListener used as an input filter drops every character but digits, so no sign or
    // decimal point can be typed.
    thuperiod.setFilters(new InputFilter[] { new DigitsKeyListener() });
    thuperiod.setOnFocusChangeListener(new View.OnFocusChangeListener() {

      public void onFocusChange(View v, boolean hasFocus) {
        // The value is saved only when the field loses focus, not on each keystroke.
        if (!hasFocus) {
          int period;
          try {
            // With digits only, parsing fails just on empty text or on values above 2147483647.
            // "0" parses and is stored.
            period = Integer.parseInt(((EditText) v).getText().toString());
          } catch (NumberFormatException ex) {
            // empty or out-of-range input is not saved
            return;
          }
          SharedPreferences.Editor e = Common.getSetting(HiSettings.this).edit();
          e.putInt("THULocationPeriod", period);
          e.commit();
          // The provider is reloaded after the commit, so it sees the new period.
          THULocationProvider.reload(2);
        }

      }
    });
    ll.addView(thuperiod);

    urlsearch = new EditText(this);
    urlsearch.setHint("urlsearch");
    urlsearch.setText(Common.urlsearch);
    ll.addView(urlsearch);
    urldb = new EditText(this);
    urldb.setHint("urldb");
    urldb.setText(Common.urldb);
    ll.addView(urldb);
    urldomain = new EditText(this);
    urldomain.setHint("urldomain");
    urldomain.setText(Common.urldomain);
    ll.addView(urldomain);
    urlSns = new EditText(this);
    urlSns.setHint("urlSns");
    urlSns.setText(Common.urlSns);
    ll.addView(urlSns);
    LinearLayout llh = new LinearLayout(this);
    llh.setOrientation(LinearLayout.HORIZONTAL);
    Button bt = new Button(this);
    bt.setText("保存");
    // Copies the four fields into Common's static fields only; nothing is written to
    // SharedPreferences.
    bt.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Common.urlsearch = urlsearch.getText().toString();
        Common.urldb = urldb.getText().toString();
        Common.urldomain = urldomain.getText().toString();
        Common.urlSns = urlSns.getText().toString();
      }
    });
    llh.addView(bt);
    Button bt1 = new Button(this);
    bt1.setText("开发");
    bt1.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // After Common.setUrl changes the static URLs, refresh shows them in the fields.
        Common.setUrl(true);
        refresh();
      }
    });
    llh.addView(bt1);
    Button bt2 = new Button(this);
    bt2.setText("部署");
    bt2.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Common.setUrl(false);
        refresh();
      }
    });
    llh.addView(bt2);
    ll.addView(llh);
  }

  /**
   * Overwrites the four fields with Common's current values, discarding any unsaved edits.
   */
  protected void refresh() {
    urlsearch.setText(Common.urlsearch);
    urldb.setText(Common.urldb);
    urldomain.setText(Common.urldomain);
    urlSns.setText(Common.urlSns);
  }

}
