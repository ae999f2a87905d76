/*
 * Holds one Gson behind a lazily built singleton for object-to-JSON conversion, and adds two
 * static helpers that move data between org.json objects and hash maps. The Gson methods need
 * getInstance to have run first, since only its constructor assigns the shared Gson.
 */
package com.pelronor.hybird.md.engine.util;

import com.mdlife.source.gson.com.google.gson.Gson;
import com.mdlife.source.gson.com.google.gson.GsonBuilder;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MDGsonUtil {

    /**
     * Volatile so that the unlocked first check never sees a half-built instance.
     */
    private static volatile MDGsonUtil instance = null;
    private static Gson gson;

    private MDGsonUtil() {
        gson = new GsonBuilder().create();
    }

    public static MDGsonUtil getInstance() {
        if (instance == null) {
            synchronized (MDGsonUtil.class) {
                if (instance == null) {
                    instance = new MDGsonUtil();
                }
            }
        }
        return instance;
    }


    public <T> T fromJson(String json, Class<T> classOfT){
        return gson.fromJson(json, classOfT);
    }

    public <T> T fromJson(String json, Type typeOfT) {
        return gson.fromJson(json, typeOfT);
    }

    public String toJson(Object src){
        return gson.toJson(src);
    }

    /**
     * Json字符串转Map对像
     * @param jsondata
     * @return
     */
    public static HashMap<String, String> jsonToMap(String jsondata) {
        HashMap<String, String> result = new HashMap<String, String>();
        try {
            JSONObject json = new JSONObject(jsondata);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Nested objects and arrays keep their JSON text, strings stay as they are, and
                // other values go through String.valueOf, so a number 5 becomes "5".
                Object value = json.get(key);
                if (value instanceof JSONObject) {
                    result.put(key, value.toString());
                } else if (value instanceof String) {
                    result.put(key, (String) value);
                } else if (value instanceof JSONArray) {
                    result.put(key, value.toString());
                } else {
                    result.put(key, String.valueOf(value));
                }
            }
        } catch (Exception e) {
            // Errors are swallowed. The returned map holds the entries added before the failure,
            // and it is empty if the text cannot be parsed at all.
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Map对像转Json
     * @param map
     * @return
     */
    public static JSONObject mapToJson(HashMap<String, Object> map) {
        JSONObject jsonObject = new JSONObject();
        // A null map gives an empty object. Keys copied before a failing put stay in the result.
        if (map != null) {
            Set<String> keys = map.keySet();
            try {
                for (String key : keys) {
                    jsonObject.put(key, map.get(key));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }


}
