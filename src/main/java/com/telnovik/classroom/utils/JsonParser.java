/*
 * Loads a JSON file from app-private storage and turns it into parallel static arrays of scaled y
 * values and millisecond timestamps. Callers set the file name and building ID, call read and then
 * parse, and then fetch the arrays with getY, getX and getMaxY. Each parse replaces the arrays
 * from the one before.
 */
package com.telnovik.classroom.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser
{
	static String jsonstring;
	static double []y_points;
	static long []x_time;
	private static double ymax;
	private static String filename;
	private static int buildingID;
	
	
	public static double[] getY() {return y_points;}
	public static long[] getX() {return x_time;}
	public static void setFilename(String f) {filename = f;}
	public static void setBuildingID(int i) {buildingID = i;}

	/**
	 * Lines are joined with no separator between them. If opening or reading the file fails, the
	 * text read so far is kept, and it may be empty.
	 */
	public static void read(Context con)
	{
		String str = "";

		try
		{
			FileInputStream fis = con.openFileInput(filename);
			BufferedReader in =
					new BufferedReader(new InputStreamReader(fis));
			String line;
			while((line = in.readLine()) != null)
			{
				str += line;
			}
			fis.close();
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		jsonstring = str;
		
	}
	public static void parse()throws RuntimeException
	{
		JSONObject jo = null;
		int num = 0;
		try
		{
			jo = new JSONObject(jsonstring);
			num = jo.getInt("dataNum");
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		// A missing or unparsable dataNum also leaves num at 0, so a bad document and an empty
		// series both end here.
		if(num == 0)
			throw new RuntimeException("JSON result error");
		
		y_points = new double[num];
		x_time = new long[num];
		
		try{
			JSONArray ja = jo.getJSONArray("dataList");	
				
			for(int i = 0; i < num; i ++)
					y_points[i] = ja.getDouble(i);
		}
		catch (JSONException e)
		{ 
		    e.printStackTrace(); 
		}
		// Each value is divided by the building's usage figure, so 120 with a figure of 40 becomes
		// 3.0.
		float param = Utils.getBuildingComputerusage(buildingID);
		divideYPoints(param);
		
		String begin_s = null;
		String end_s = null;
		
		try{
		begin_s = jo.getString("beginTimestamp");
		end_s = jo.getString("endTimestamp");
		} catch (JSONException e)
		{
			e.printStackTrace();	
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		
		Date begin = null;
		
		try{
		begin = sdf.parse(begin_s);	
		sdf.parse(end_s);
		}
		catch(ParseException e)
		{
			e.printStackTrace();
		}
		// With three points starting at 07:30, the timestamps are 07:30, 07:31 and 07:32. The end
		// timestamp is parsed but not used.
		x_time[0] = begin.getTime();
		
		for (int i = 1; i < num; i++)
			x_time[i] = x_time[i - 1] + 1*60*1000; //60*1000 是一分钟
		
		
	}
	
	
		
	/**
	 * Starts from 0, so the result is never negative. An empty array, or one whose values are all
	 * at or below 0, throws.
	 */
	public static double getMaxY()
	{
		ymax = 0; 
		for(int i = 0; i < y_points.length; i++)
		{
			if(y_points[i] > ymax)
				ymax = y_points[i];
		}
		
		if(ymax == 0)
			throw new RuntimeException("Error, Y max i.e. upper bound of chart is zero!");
		return ymax;
	}
	
	private static void divideYPoints(float divisor)
	{
		try{
		// A zero divisor is reported and the values are left unscaled.
		if(divisor == 0)
			throw new ArithmeticException("Divide by zero");
		for(int i = 0; i < y_points.length; i++)
			y_points[i] = y_points[i]/divisor;
		}
		catch(ArithmeticException e)
		{
			e.printStackTrace();
		}
	}
}
