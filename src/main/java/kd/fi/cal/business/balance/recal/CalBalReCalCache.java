/*
 * Keeps the chosen batch size and the latest recalculation progress in the "cal" app cache. The
 * panel and a running recalculation in the same app share them through these static calls.
 */
package kd.fi.cal.business.balance.recal;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

/**
 * What the balance repair panel shares with the recalculation that it starts: the batch size the
 * user chose and the progress of the running recalculation (percent and text), kept in the app
 * cache.
 */
public class CalBalReCalCache {
    private static final IAppCache CACHE = AppCache.get("cal");
    private static final String BATCH = "cal_balrecal_batch";
    private static final String PERCENT = "cal_balrecal_percent";

    public static void setBatchCount(int batch) {
        // The batch size is only written here, and nothing in this class reads it back.
        CACHE.put(BATCH, batch);
    }

    public static void setReCalPercent(int percent, String text) {
        JSONObject data = new JSONObject();
        data.put("percent", percent);
        data.put("text", text);
        // Progress is stored as JSON text. Each call overwrites the last one, so only the latest
        // step can be seen.
        CACHE.put(PERCENT, data.toJSONString());
    }

    /** {percent, text} of the last recalculation step; 0 and "" before any. */
    public static JSONObject getReCalPercent() {
        String data = CACHE.get(PERCENT, String.class);
        if (data == null) {
            JSONObject none = new JSONObject();
            none.put("percent", 0);
            none.put("text", "");
            return none;
        }
        // This parses the text that setReCalPercent wrote.
        return JSONObject.parseObject(data);
    }
}
