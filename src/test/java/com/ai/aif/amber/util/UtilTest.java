/*
 * Unit checks for the JSON list converter and the properties file helpers.
 */
package com.ai.aif.amber.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * <p>Title: JsonToList 与 PropertyLoadUtil </p>
 */
public class UtilTest {

    @Test
    public void jsonToListAndBack() {
        // A one-element array of key/value maps must convert back to the identical string. A
        // cut-off array gives an empty list, not an exception.
        String json = "[{\"key\":\"a\",\"value\":\"1\"}]";
        List<Map<String, Object>> ls = JsonToList.jsonTolistKeyMaps(json);
        assertEquals("1", ls.get(0).get("value"));
        assertEquals(json, JsonToList.listKeyMapsToJson(ls));
        assertTrue(JsonToList.jsonTolistKeyMaps("[{\"key\":").isEmpty());
    }

    @Test
    public void propertyLoadUtil() throws Exception {
        File file = File.createTempFile("amber", ".properties");
        FileUtils.writeStringToFile(file, "a=1\nb=2\n", "utf-8");
        // getPropertiesByStr joins the file's lines without separators, so a=1\nb=2\n gives
        // a=1b=2.
        assertEquals("a=1b=2", PropertyLoadUtil.getPropertiesByStr(file.getPath()));
        InputStream ins = PropertyLoadUtil.getPropertiesByIns(file.getPath());
        Properties target = new Properties();
        target.load(ins);
        ins.close();
        // mergeProperties lays the second set over target: b goes from 2 to 3 and a stays 1.
        PropertyLoadUtil.mergeProperties(target, PropertyLoadUtil.getPropertiesByPro(new StringReader("b=3")));
        assertEquals("1", target.getProperty("a"));
        assertEquals("3", target.getProperty("b"));
        // A missing file gives null rather than an exception.
        assertNull(PropertyLoadUtil.getPropertiesByIns(file.getPath() + ".missing"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void mergeRejectsNull() {
        // A null target is rejected with IllegalArgumentException.
        PropertyLoadUtil.mergeProperties(null, new Properties());
    }
}
