/*
 * Reports which of the given bills the accounting tracker has recorded, for one bill type, org and
 * period taken from the param map. The tracker rows are queried twice with the same filter. The
 * first query builds a data set ordered by source bill id, which is cached and whose cache id is
 * returned. The second builds a set of accounted bill ids, whose difference from the requested ids
 * is written as one text line to the app cache under opKey.
 */
package kd.fi.cal.service;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.CacheHint;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核算结果诊断: how the given bills were accounted. The accounting platform's tracker
 * (ai_daptracker: billtype, sourcebillid, voucherid, org, period) holds a row per bill it
 * accounted; those of the given bills, org and period are cached as a data set (entity,
 * sourcebillid, voucherid) whose id is returned, and a summary of accounted and unaccounted bills
 * is put in the app cache "cal" under the caller's opKey.
 */
public class CalAccount4FrmService {

    @SuppressWarnings("unchecked")
    public Set<String> getAccountDapDataSetCacheId(Map<String, Object> paramMap) {
        // billIds must be a collection of Longs. billType, org, period and opKey are read from the
        // same map without checks.
        Collection<Long> billIds = (Collection<Long>) paramMap.get("billIds");
        QFilter filter = new QFilter("billtype", "=", paramMap.get("billType"));
        filter.and("sourcebillid", "in", billIds);
        filter.and("org", "=", paramMap.get("org"));
        filter.and("period", "=", paramMap.get("period"));
        DataSet tracked = QueryServiceHelper.queryDataSet(CalAccount4FrmService.class.getName(), "ai_daptracker",
                "billtype as entity,sourcebillid,voucherid", filter.toArray(), "sourcebillid");
        Set<Long> accounted = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("ai_daptracker", "sourcebillid", filter.toArray())) {
            accounted.add(row.getLong("sourcebillid"));
        }
        // Example: bills {1,2,3} with tracker rows for 1 and 3 give the text "accounted:2
        // notaccounted:[2]". Repeated tracker rows for one bill count once.
        Set<Long> notAccounted = new HashSet<>(billIds);
        notAccounted.removeAll(accounted);
        AppCache.get("cal").put((String) paramMap.get("opKey"),
                "accounted:" + accounted.size() + " notaccounted:" + notAccounted + "\r\n");
        Set<String> cacheIds = new HashSet<>(2);
        CacheHint hint = new CacheHint();
        // The cached data set is kept for ten minutes, so the caller must read it by the returned
        // id within that time.
        hint.setTimeout(10, TimeUnit.MINUTES);
        cacheIds.add(tracked.cache(hint).getCacheId());
        return cacheIds;
    }
}
