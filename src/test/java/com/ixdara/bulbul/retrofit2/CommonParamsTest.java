package com.ixdara.bulbul.retrofit2;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class CommonParamsTest {

    @Test
    public void fieldsAreSentAsTextOnTopOfTheCommonOnes() {
        CommonParams params = new CommonParams.Builder(RuntimeEnvironment.getApplication())
                .add("deal_id", 12)
                .add("is_won", true)
                .add("tags", new JSONArray().put("vip"))
                .add("google_token", null)
                .build();

        HashMap<String, String> expected = new HashMap<>();
        expected.put("app_version", "60");
        expected.put("device_type", "1");
        expected.put("deal_id", "12");
        expected.put("is_won", "true");
        expected.put("tags", "[\"vip\"]");
        assertEquals(expected, params.getMap());
    }
}
