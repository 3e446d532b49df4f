package com.telnovik.classroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.FileOutputStream;

import android.content.Context;

import com.telnovik.classroom.net.BuildingAttendenceModel;
import com.telnovik.classroom.utils.JsonParser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClassroomRulesTest {

	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// the building lookups read the resources through the list screen's context
		TopBuildingListActivity.ctx = context;
	}

	@Test(expected = NullPointerException.class)
	public void unknownBuildingCodeIsRejected() throws Exception {
		new BuildingAttendenceModel(new JSONObject("{\"num\":\"3\",\"name\":\"Gym\",\"busyrate\":\"1%\"}"));
	}

	private static void cache(Context c, String json) throws Exception {
		try (FileOutputStream out = c.openFileOutput("6Jiao.txt", Context.MODE_PRIVATE)) {
			out.write(json.getBytes());
		}
		JsonParser.setFilename("6Jiao.txt");
		JsonParser.setBuildingID(6);
		JsonParser.read(c);
	}

	@Test
	public void emptyHistoryFailsSoNoChartIsDrawn() throws Exception {
		cache(context, "{\"dataNum\":0,\"dataList\":[],\"beginTimestamp\":\"2014-03-01 05:00\",\"endTimestamp\":\"2014-03-01 05:00\"}");
		try {
			JsonParser.parse();
			fail();
		} catch (RuntimeException e) {
			// the empty-history rule's own failure, not a later one from the empty arrays
			assertEquals(RuntimeException.class, e.getClass());
			assertEquals("JSON result error", e.getMessage());
		}
	}
}
