package com.telnovik.classroom.net;

import com.telnovik.classroom.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * model of building attendence, parsed from JSON
 *
 */
public class BuildingAttendenceModel {

	String busyrate;
	String name, chinName;
	float computerusage;// fraction of students using a computer
	int computernum, id, studentnum;

	public BuildingAttendenceModel(JSONObject jo) {
		String s;
		try {
			s = jo.getString("num");
			computernum = Integer.parseInt(s);
			name = jo.getString("name");
			chinName = convert(name); // convert English name to Chinese name
			busyrate = jo.getString("busyrate");
		} catch (JSONException e) {
			e.printStackTrace();
			throw new IllegalArgumentException(e);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			throw new IllegalArgumentException(e);
		}
		// If any field above failed to parse, construction has already stopped, so this lookup
		// never runs on a null name.
		id = Utils.getBuildingID(name);
		computerusage = Utils.getBuildingComputerusage(id);
		// Estimates students from computers in use, e.g. 30 computers at usage 0.6 gives 50; the
		// float result is truncated toward zero.
		studentnum = (int) (((float) computernum) / computerusage);
	}

	public int getID() {
		return id;
	}

	public String getName() {
		return chinName;
	}

	public String getBusyrate() {
		return busyrate;
	}

	public int getStudentNum() {
		return studentnum;
	}

	/**
	 * Maps one of ten fixed English building codes to its Chinese name by position; both arrays
	 * must stay the same length and order.
	 */
	private String convert(String name) {
		String result = null;
		final String id[] = { "XinShuiLiG", "1Jiao", "2Jiao", "3Jiao",
				"4Jiao", "5Jiao", "6Jiao", "JTuShuG", "XTuShuG", "RenWenG" };
		final String s[] = { "新水利馆", "第一教学楼", "第二教学楼", "第三教学楼", "第四教学楼",
				"第五教学楼", "第六教学楼", "图书馆老馆", "图书馆新馆", "人文社科图书馆" };
		for (int i = 0; i < 10; i++) {
			if (name.equals(id[i])) {
				result = s[i];
				break;
			}
		}
		// An unknown code throws NullPointerException, which neither catch block in the
		// constructor handles, so construction fails.
		if (result == null)
			throw new NullPointerException(
					"Classroom name in JSON does not match known name!");
		return result;
	}
}
