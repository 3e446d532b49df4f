package com.telnovik.diagram;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RetrieveData_Usage extends RetrieveData {

	@Override
	public void download(String url, MyCB cb) {

		this.cb = cb;

		new Usage().execute(url);

	}

	private class Usage extends DownloadJSON {
		int[] dataValues;
		long[] dataTime;
		int size;

		@Override
		protected void onPostExecute(String result) {
			// If the download or parsing failed, or the data list is empty, dataTime stays null and
			// the callback is not invoked.
			if (result != null)
				parseJSON(result);
			if (dataTime != null)
				cb.action(dataValues,dataTime);
		}

		/**
		 * Reads the data values and builds one timestamp per minute starting
		 * at the begin timestamp.
		 * 
		 * @param jsonString
		 *            a String in JSON format
		 */
		@Override
		protected void parseJSON(String jsonString) {
			String begin_s;
			String end_s;
			try {
				JSONObject jo = new JSONObject(jsonString);
				begin_s = jo.getString("beginTimestamp");
				end_s = jo.getString("endTimestamp");

				JSONArray ja = jo.getJSONArray("dataList");
				size = ja.length();
				dataValues = new int[size];
				// getInt throws JSONException on non-numeric entries, which aborts parsing without
				// filling dataTime.
				for (int i = 0; i < size; i++)
					dataValues[i] = ja.getInt(i);

			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}

			Date begin = null;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			try {
				begin = sdf.parse(begin_s);
				// The end timestamp is parsed only to validate its format; the time axis is
				// derived from begin alone.
				sdf.parse(end_s);
			} catch (ParseException e) {
				e.printStackTrace();
				return;
			}

			// An empty dataList gives no time axis, as the chart needs at least one sample.
			if (size == 0)
				return;
			dataTime = new long[size];
			dataTime[0] = begin.getTime();
			// One sample per minute, e.g. begin 08:00 with 3 values gives 08:00, 08:01, 08:02.
			for (int i = 1; i < size; i++)
				dataTime[i] = dataTime[i - 1] + 60 * 1000;

		}
	}
}
