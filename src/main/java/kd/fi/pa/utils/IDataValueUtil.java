package kd.fi.pa.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 值转换: values kept as text read back.
 */
public class IDataValueUtil {

    /** The JSON array a text holds; null for no text. */
    public static JSONArray toJSONArray(String text) {
        // Whitespace-only text also gives null, not an empty array. Text that is not a JSON array
        // makes parseArray throw.
        return StringUtils.isBlank(text) ? null : JSON.parseArray(text);
    }
}
