/*
 * Checks that JsonParser reads a tactic into a DownloadTask and writes its six tracking keys back
 * as JSON. That JSON must parse again to the same string. The test also checks how the action list
 * maps each action to its config.
 */
package com.android.advert.report;

import static org.junit.Assert.*;

import com.android.app.model.DownloadTask;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONException;
import org.junit.Test;

public class JsonParserTest {

	@Test
	public void parsesAndWritesTacticAndActions() throws JSONException {
		DownloadTask t = JsonParser.parseTactic(AdvertTestBase.TACTIC);
		assertEquals("http://test.server.example/ads/ad7.zip", t.getUrl());
		assertEquals("m5", t.getMd5());
		assertEquals("summer", t.getAdvertName());
		assertEquals(60, t.getDelayed() + t.getRateDelayed());
		String json = JsonParser.toJson(t);
		assertEquals("{\"actionId\":\"a0\",\"action\":\"start\",\"tacticId\":\"t1\",\"tacticName\":\"tn\","
				+ "\"advertId\":\"ad7\",\"advertName\":\"summer\"}", json);
		assertEquals(json, JsonParser.toJson(JsonParser.parseTacticInfo(json)));
		// A status other than "2" gives null.
		assertNull(JsonParser.parseTactic("{\"status\":\"1\",\"type\":1}"));
		// With status "2" but no url, a task still comes back, with a null URL.
		assertNull(JsonParser.parseTactic("{\"status\":\"2\",\"type\":\"\"}").getUrl());

		Map<String, Integer> expected = new HashMap<String, Integer>();
		expected.put("0", 0);
		expected.put("3", 2);
		// Numbers and strings are both accepted, and a repeated action keeps its last config: "0"
		// ends at 0, not 1.
		assertEquals(expected, JsonParser.parseActions(
				"[{\"action\":\"0\",\"config\":1},{\"action\":3,\"config\":\"2\"},{\"action\":\"0\",\"config\":0}]"));
	}

	@Test(expected = JSONException.class)
	public void tacticInfoNeedsAllSixKeys() throws JSONException {
		JsonParser.parseTacticInfo("{\"actionId\":\"a0\",\"action\":\"start\"}");
	}
}
