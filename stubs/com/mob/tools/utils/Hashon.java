// Stand-in for the share framework's JSON helper, through Android's org.json: objects as HashMap, arrays as
// ArrayList, whole numbers as Long; text that is no JSON object gives an empty map.
package com.mob.tools.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class Hashon {

    @SuppressWarnings("unchecked")
    public HashMap<String, Object> fromJson(String json) {
        try {
            return (HashMap<String, Object>) toJava(new JSONObject(json));
        } catch (JSONException e) {
            return new HashMap<>();
        }
    }

    public String fromHashMap(HashMap<String, Object> map) {
        return new JSONObject(map).toString();
    }

    private static Object toJava(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            HashMap<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.get(i)));
            }
            return list;
        }
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        return value == JSONObject.NULL ? null : value;
    }
}
