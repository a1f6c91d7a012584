// Stand-in of the platform's JSON utilities: fastjson.
package kd.bos.config.client.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

public class JSONUtils {
    public static <T> T cast(String json, Class<T> type) throws IOException {
        return JSON.parseObject(json, type);
    }

    public static String toString(Object value) throws IOException {
        return JSON.toJSONString(value);
    }
}
