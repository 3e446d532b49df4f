/*
 * Static helpers that map a building ID to its code, full name, short name and computer-usage
 * figure held in string-array resources, and that format the current date and time. A building ID
 * is the position of the building in R.array.Building_code and is used as an index into the other
 * building arrays in parallel. Every resource read goes through the static context
 * TopBuildingListActivity.ctx, so that context must be set before any call.
 */
package com.telnovik.classroom.utils;

import android.content.res.Resources;

import com.telnovik.classroom.TopBuildingListActivity;
import com.telnovik.main.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Utils {

	/**
	 * Uses case-sensitive equals, and the first match wins when codes repeat. An unknown code
	 * prints a stack trace and returns -1.
	 */
	public static int getBuildingID(String buildingCode) {
		String[] BuildingCode = TopBuildingListActivity.ctx.getResources().getStringArray(
                R.array.Building_code);
		
		for (int i = 0 ; i < BuildingCode.length ; i++) {
			if (buildingCode.equals(BuildingCode[i]))
				return i;
		}

		try {
			throw new RuntimeException("Unsupported building code");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	public static String getBuildingCode(int buildingID) {
		String[] Buildings = TopBuildingListActivity.ctx.getResources().getStringArray(R.array.Building_code);
		try {
			if (buildingID < 0 || buildingID >= Buildings.length) {
				throw new Exception();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return Buildings[buildingID];
	}
	
	public static String getBuildingName(int buildingID) {
		String[] Buildings = TopBuildingListActivity.ctx.getResources().getStringArray(R.array.Building);
		try {
			if (buildingID < 0 || buildingID >= Buildings.length) {
				throw new Exception();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return Buildings[buildingID];
	}

	public static String getBuildingNameInShort(int buildingID) {
		String[] Buildings = TopBuildingListActivity.ctx.getResources().getStringArray(R.array.BuildingInShort);
		try {
			if (buildingID < 0 || buildingID >= Buildings.length) {
				throw new Exception();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return Buildings[buildingID];
	}

	public static String[] getBuildingNameNotSupportClassChoosing() {
		String[] NotSupportingClassChoosingBuildings = TopBuildingListActivity.ctx.getResources()
				.getStringArray(R.array.BuildingNameNotSupportClassChoosing);
		return NotSupportingClassChoosingBuildings;
	}
	
	/**
	 * Every entry is parsed before the ID is checked, so one malformed entry anywhere fails the
	 * whole call. A missing resource, a bad number, an empty array or an out-of-range ID is each
	 * caught and leaves returnval at 0, and the final check turns that into a RuntimeException. A
	 * configured value of 0 throws as well, so any value returned is nonzero.
	 */
	public static float getBuildingComputerusage(int buildingID){
		float returnval = 0;
		Resources res = TopBuildingListActivity.ctx.getResources();
		try{
		String[] usagestring = res.getStringArray(R.array.Building_computerusage);
		if(usagestring.length == 0 )
			throw new RuntimeException("Resource string array is empty!");
		float[] usage = new float[usagestring.length];
		for(int i = 0; i < usagestring.length; i++){
			usage[i] = Float.parseFloat(usagestring[i]);
		}
		if(buildingID < 0 || buildingID >= usagestring.length)
			throw new RuntimeException("value of ID is out of bounds!");
		returnval = usage[buildingID];
		}catch(Resources.NotFoundException e){
			e.printStackTrace();
		}catch(NumberFormatException e){
			e.printStackTrace();
		}catch(RuntimeException e){
			e.printStackTrace();
		}
		
		if(returnval == 0)
			throw new RuntimeException("returnval equals 0!");
		return returnval;
	}
	
	public static String getDateChinese()
	{
		// Gives year, month and day followed by their Chinese unit characters, in the default time
		// zone.
		DateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日");
		Calendar cal = Calendar.getInstance(); //默认是系统当前时间          
		String s = dateFormat.format(cal.getTime());	
		return s;
	}
	
	public static String getCurrentTime() {
		// Gives 24-hour hours and minutes, for example 21:05, in the default time zone.
		DateFormat dateFormat = new SimpleDateFormat("HH:mm");
		Calendar cal = Calendar.getInstance(); //默认是系统当前时间          
		String s = dateFormat.format(cal.getTime());	
		return s;
	}
}
