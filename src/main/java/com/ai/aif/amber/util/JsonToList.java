/*
 * Converts between a JSON array of objects and a list of maps using Gson, logging the JSON text at
 * INFO on each call. Parsing errors are logged and turned into an empty list instead of being
 * thrown.
 */
package com.ai.aif.amber.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Title: json转换为List的工具类 </p>
 */
public final class JsonToList {
    
    private static final Logger LOG = LoggerFactory.getLogger(JsonToList.class);
    
    private JsonToList() {}
    
    /**
     * <p>Description: 将JSon部分的key-value存入List </p>
     *
     * @param jsonString 字符串形式的json
     * @return key-value列表
     */
    public static List<Map<String, Object>> jsonTolistKeyMaps(String jsonString) {
    	AmberLog.log(LOG, AmberLog.Level.INFO, "JsonToList.jsonToListKeyMaps called, json = " + jsonString);
        List<Map<String, Object>> ls = new ArrayList<Map<String,Object>>();
        try {
			Gson gson = new Gson();
			// Invalid JSON leaves the empty list created above. A null input makes Gson return
			// null, and JSON numbers come back as Double values.
			ls = gson.fromJson(jsonString, 
					new TypeToken<List<Map<String, Object>>>(){}.getType());
		} catch (Exception ex) {
			LOG.error("JsonToList.jsonToListKeyMaps 异常", ex);
		}
        return ls;
    }
    
    /**
     * <p>Description: key/value List to String </p>
     *
     * @param ls key/value List
     * @return json字符串
     */
    public static String listKeyMapsToJson(List<Map<String, Object>> ls) {
    	Gson gson = new Gson();  
        // A null list is written as the JSON text null.
        String json = gson.toJson(ls);
        AmberLog.log(LOG, AmberLog.Level.INFO, "JsonToList.listKeyMapsToJson called, json = {}", json);
        return json;
    }
    
}
