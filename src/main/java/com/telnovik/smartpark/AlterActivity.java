/*
 * Lets a user submit new park figures. A click on the commit view reads the four text fields and
 * sends them, with the user name saved in the "main_smartpark" preferences, as request type 3
 * through RetrieveData. The reply goes to cb1: parseJSON stores the "error" value, and execute
 * shows a success toast and closes the screen when that value is "0", or a failure toast
 * otherwise. The up button also closes the screen.
 */
package com.telnovik.smartpark;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.main.R;

import org.json.JSONObject;

public class AlterActivity extends SherlockActivity {
	private Context ctx;
	private EditText sFreeCheWei,xFreeCheWei,sTotalCheWei,xTotalCheWei;
	private TextView commitBtn;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set before setContentView so the inflated layout uses it.
		setTheme(R.style.GreenTheme);
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null){
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setIcon(R.drawable.icon_parking_small);
			actionBar.setTitle(R.string.alter_data);
		}
		setContentView(R.layout.activity_alter);
		ctx = this;
		sFreeCheWei = (EditText) this.findViewById(R.id.sNewData);
		xFreeCheWei = (EditText) this.findViewById(R.id.xNewData);
		sTotalCheWei = (EditText) this.findViewById(R.id.sTotalData);
		xTotalCheWei = (EditText) this.findViewById(R.id.xTotalData);
		commitBtn = (TextView) this.findViewById(R.id.commit);
		commitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// These are the same preferences that ParkingMainActivity writes after a
				// successful login; if no user name is stored, an empty string is sent.
				SharedPreferences mSharedPreferences = ctx.getSharedPreferences("main_smartpark", Context.MODE_PRIVATE);
				// The request gets these values in this order: sFreeCheWei, xFreeCheWei,
				// sTotalCheWei, xTotalCheWei, then the user name.
				String[] params = new String[]{
						sFreeCheWei.getEditableText().toString(),
						xFreeCheWei.getEditableText().toString(),
						sTotalCheWei.getEditableText().toString(),
						xTotalCheWei.getEditableText().toString(),
						mSharedPreferences.getString("userName", "")
				};
				// task type 3: set park data
				new RetrieveData(ctx).initTask(3, cb1, params);
			}

		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items, so the up button handled below is the only
		// action.
		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
			finish();
			return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

	private CallbackOfNetworkOperation cb1 = new CallbackOfNetworkOperation(){
		private String result;

		@Override
		public void parseJSON(String json, Context ctx, int dataType) {
			try{
				JSONObject jo = new JSONObject(json);
				// A reply that isn't valid JSON or has no "error" key is treated as "1", which
				// execute reports as a failure.
				result = jo.getString("error");
			}
			catch(Exception e){
				e.printStackTrace();
				result = "1";
			}
		}

		@Override
		public Bundle getExtra() {
			return null;
		}

		@Override
		public void execute() {
			if(result.equals("0")){
				Toast.makeText(ctx, getResources().getString(R.string.alter_suc), Toast.LENGTH_SHORT).show();
				finish();
			}
			else Toast.makeText(ctx, getResources().getString(R.string.alter_fail), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onNetworkFailure() {
			Toast.makeText(ctx, getResources().getString(R.string.alter_fail), Toast.LENGTH_SHORT).show();
		}
	};

}
