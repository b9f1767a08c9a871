package net.fennora.server.stats;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One EC stats record from the head unit: {"device_info":{...},"package_info":{...},"ecData":[...]}.
 * EcStats.json keeps these records one after another, split by InfoManager's divider.
 */
public class StatsData {
    final JSONObject json;

    StatsData(JSONObject json) {
        this.json = json;
    }

    /** Returns null for text that is not a JSON object. */
    public static StatsData parse(String text) {
        try {
            return new StatsData(new JSONObject(text.trim()));
        } catch (JSONException e) {
            return null;
        }
    }

    public JSONObject getPackageInfo() {
        return json.optJSONObject("package_info");
    }

    public JSONArray getEcData() {
        return json.optJSONArray("ecData");
    }
}
