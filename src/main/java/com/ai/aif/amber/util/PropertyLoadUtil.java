/*
 * Loads file contents for configuration use: parsing a reader into Properties, reading a UTF-8
 * file into one string, or opening a file as a stream. Each method logs its I/O error and returns
 * an empty or null result instead of throwing. mergeProperties copies one Properties object into
 * another.
 */
package com.ai.aif.amber.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Title: 属性文件加载工具类 </p>
 */
public final class PropertyLoadUtil {
    private static final Logger LOG = LoggerFactory.getLogger(PropertyLoadUtil.class);
    private PropertyLoadUtil() {}
    /**
     * 根据文件流得到Properties对象
     * @param reader 文件流
     * @return Properties对象
     */
    public static Properties getPropertiesByPro(Reader reader){
        Properties prop = new Properties();
        try {
            // On an IOException, whatever was loaded before the failure is returned, which may be
            // an empty object.
            prop.load(reader);
        } catch (IOException e) {
            LOG.error( "PropertyLoadUtil.getPropertiesByPro 异常",e);
        }
        return prop;
    }

    /**
     * 根据文件路径获取字符串
     * @param path 文件路径
     * @return 文件内容
     */
    public static String getPropertiesByStr(String path) {
        StringBuilder out=new StringBuilder();
        try {
            BufferedReader br=new BufferedReader(
                new InputStreamReader(new FileInputStream(path),"utf-8"));
            String line;
            while((line=br.readLine())!=null){
                // readLine removes line breaks, so the lines are joined with no separator between
                // them.
                out.append(line);
            }
            br.close();
        } catch(Exception e){
            LOG.error("PropertyLoadUtil.getPropertiesByStr 异常", e);
        }
        // A missing or unreadable file gives an empty string, or only the text read before the
        // error.
        return out.toString();
    }

    /**
     * 根据文件路径获取文件流
     * @param path 文件路径
     * @return 文件流
     */
    public static InputStream getPropertiesByIns(String path){
        File file = new File(path);
        InputStream ins = null;
        try {
            ins = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            LOG.error( "PropertyLoadUtil.getPropertiesByIns 异常",e);
        }
        // Returns null when the file is not found; the caller owns the open stream and has to
        // close it.
        return ins;
    }
    
    /**
     * 合并Properties
     *
     * @param target 目标Properties
     * @param source 源Properties
     */
    public static void mergeProperties(Properties target, Properties source) {
        // Either argument being null is rejected, even though the message names only target.
        if (target == null || source == null) {
            throw new IllegalArgumentException("target cant be null!");
        }

        // Keys found in both objects take the value from source.
        target.putAll(source);
    }
}
