package com.telnovik.maps;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.util.Log;

import com.telnovik.main.TelnoVikApp;
import com.telnovik.utils.NetworkOperationClass;

/**
 * The building-location database: built from the server's building list
 * ({"version":n,"buildings":[{"name","lat","lng"},...]}), whose data version is kept in
 * TelnoVikApp.JSON_DATA_SHARED_PREFERENCE / JSON_DATA_VERSION.
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String TAG = "DBHelper";
	private static final String DB_NAME = "building_location";
	public static final String TABLE = "building";
	private final Context context;
	private SQLiteDatabase db;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, 1);
		this.context = context;
		this.db = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table " + TABLE + " (name text primary key, lat real, lng real)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** The data version the server announces at uri, or -1 when it can't be read. */
	public static int getLatestJsonDataVersion(String uri) {
		Bundle ret = NetworkOperationClass.HTTPGet(uri);
		if (ret.getInt(NetworkOperationClass.RET_CODE) != NetworkOperationClass.SUCCESS)
			return -1;
		try {
			return new JSONObject(ret.getString(NetworkOperationClass.RESULT_STRING)).getInt("version");
		} catch (JSONException e) {
			return -1;
		}
	}

	public boolean isDatabaseNull() {
		return !checkIfDBOpen() || DatabaseUtils.queryNumEntries(db, TABLE) == 0;
	}

	public boolean checkIfDBOpen() {
		return db != null && db.isOpen();
	}

	public void cleanup() {
		close();
		db = null;
	}

	/** The buildings: name, lat, lng. */
	public Cursor getBuildings() {
		return getReadableDatabase().query(TABLE, new String[] { "name", "lat", "lng" }, null, null, null, null, null);
	}

	/** Replaces the buildings with the list read from uri and stores its version. */
	public void constructDbFromURI(String uri) {
		Bundle ret = NetworkOperationClass.HTTPGet(uri);
		if (ret.getInt(NetworkOperationClass.RET_CODE) != NetworkOperationClass.SUCCESS) {
			Log.w(TAG, "building list not loaded: " + ret.getString(NetworkOperationClass.DESCRIPTON));
			return;
		}
		try {
			JSONObject json = new JSONObject(ret.getString(NetworkOperationClass.RESULT_STRING));
			JSONArray buildings = json.getJSONArray("buildings");
			db.beginTransaction();
			try {
				db.delete(TABLE, null, null);
				for (int i = 0; i < buildings.length(); i++) {
					JSONObject b = buildings.getJSONObject(i);
					ContentValues values = new ContentValues();
					values.put("name", b.getString("name"));
					values.put("lat", b.getDouble("lat"));
					values.put("lng", b.getDouble("lng"));
					db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			context.getSharedPreferences(TelnoVikApp.JSON_DATA_SHARED_PREFERENCE, Context.MODE_PRIVATE).edit()
					.putInt(TelnoVikApp.JSON_DATA_VERSION, json.getInt("version")).commit();
		} catch (JSONException e) {
			Log.w(TAG, "building list unreadable", e);
		}
	}

}
