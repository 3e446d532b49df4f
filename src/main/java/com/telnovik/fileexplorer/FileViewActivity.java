package com.telnovik.fileexplorer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.customizedui.CustomizedDialog;
import com.telnovik.main.R;

import java.io.File;
import java.util.Arrays;

/**
 * The settings' file manager: lists the files in the app's download folder (where UrlDownloader
 * saves) and opens the one that is tapped with an app that can view it; a tapped folder is listed
 * in its turn, and Back returns to the folder above.
 */
public class FileViewActivity extends SherlockActivity {

	private File[] files = new File[0];
	private File root;
	private File folder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (DeviceDetection.IS_DEVICE_SAMSUNG) {
			setTheme(R.style.GreenThemeSamsung);
		} else {
			setTheme(R.style.GreenTheme);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fileexplorer_list);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setIcon(R.drawable.ic_action_settings);
			actionBar.setTitle(R.string.main_setting_filemanager);
		}

		root = new File(Environment.getExternalStorageDirectory().getPath() + "/TelnoVik/download/");
		ListView list = (ListView) findViewById(R.id.file_list);
		list.setEmptyView(findViewById(R.id.file_empty));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (files[position].isDirectory()) {
					show(files[position]);
				} else {
					open(files[position]);
				}
			}
		});
		show(root);
	}

	private void show(File dir) {
		folder = dir;
		files = new File[0];
		File[] listed = dir.listFiles();
		if (listed != null) {
			files = listed;
			Arrays.sort(files);
		}
		String[] names = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			names[i] = files[i].getName();
		}
		ListView list = (ListView) findViewById(R.id.file_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	public void onBackPressed() {
		if (folder.equals(root)) {
			super.onBackPressed();
		} else {
			show(folder.getParentFile());
		}
	}

	private void open(File file) {
		String name = file.getName();
		String suffix = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix);
		Intent viewIntent = new Intent(Intent.ACTION_VIEW);
		viewIntent.addCategory(Intent.CATEGORY_DEFAULT);
		viewIntent.setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
		if (CustomizedDialog.isIntentAvailable(this, viewIntent)) {
			startActivity(viewIntent);
		} else {
			Toast.makeText(this, R.string.fileexplorer_no_app, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
