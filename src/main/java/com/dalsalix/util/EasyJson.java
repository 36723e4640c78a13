/*
 * Every Decode method returns the given default instead of throwing. The Encode methods turn a
 * JSONException into an unchecked IllegalArgumentException, so callers need no checked handling on
 * either side.
 */
package com.dalsalix.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps one JSON object. The DecodeRes* methods read the keys of a server reply's "Res" object.
 */
public class EasyJson {
    private final JSONObject json;

    public EasyJson() {
        this(new JSONObject());
    }

    public EasyJson(JSONObject jsonObject) {
        json = jsonObject;
    }

    /**
     * Throws JSONException when the text is not a JSON object; HttpNetworkHandler relies on this
     * to record a bad reply as an exception.
     */
    public EasyJson(String jsonStr) throws JSONException {
        this(new JSONObject(jsonStr));
    }

    public void EncodeStr(String key, String value) {
        put(key, value);
    }

    public void EncodeInt(String key, int value) {
        put(key, value);
    }

    private void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String DecodeStr(String key, String defaultValue) {
        return json.optString(key, defaultValue);
    }

    public int DecodeInt(String key, int defaultValue) {
        // optInt also coerces a numeric string, so "5" gives 5; any other value gives the default.
        return json.optInt(key, defaultValue);
    }

    public String DecodeResStr(String key, String defaultValue) {
        // optJSONObject gives null when Res is missing or not an object, and then the default is
        // returned; for example, {"Err":1} with DecodeResInt("x", -1) gives -1.
        JSONObject res = json.optJSONObject("Res");
        return res == null ? defaultValue : res.optString(key, defaultValue);
    }

    public int DecodeResInt(String key, int defaultValue) {
        JSONObject res = json.optJSONObject("Res");
        return res == null ? defaultValue : res.optInt(key, defaultValue);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
