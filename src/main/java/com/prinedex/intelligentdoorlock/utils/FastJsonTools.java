/*
 * Parses a JSON string into an instance of the given class with fastjson and returns null instead
 * of throwing on any exception, so callers must check for null.
 */
package com.prinedex.intelligentdoorlock.utils;

import com.alibaba.fastjson.JSON;

/**
 * fastjson 解析工具
 */
public class FastJsonTools {

    /**
     * 把json字符串解析成对象，解析失败返回null
     */
    public static <T> T getBean(String json, Class<T> cls) {
        try {
            return JSON.parseObject(json, cls);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
