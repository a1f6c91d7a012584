/*
 * Runs one dataset query on an entity with the caller's filters plus one or two long id filters.
 * Both public overloads pass to query, which appends the long filters after the ordinary ones so
 * that they all apply together. getBatchSize reads the configured piece size for long id lists,
 * with 1000 as the fallback.
 */
package kd.fi.cal.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

/**
 * Queries an entity with filters that hold very long "in" lists (ids of many bills). The in-memory
 * store takes such lists at once, so the long filters are simply added to the others.
 */
public class CalHugeInQueryHelper {
    private static final int DEFAULT_BATCH_SIZE = 1000;

    /** The size of the pieces long id lists are cut into: parameter query_in_spritsize, else 1000. */
    public int getBatchSize() {
        int size = CalDbParamServiceHelper.getInteger(CalDbParamConstant.QUERY_IN_SPRITSIZE);
        // A zero or negative parameter value falls back to the default.
        return size > 0 ? size : DEFAULT_BATCH_SIZE;
    }

    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, QFilter hugeInFilter) {
        return query(algoKey, entity, fields, filters, orderBy, hugeInFilter);
    }

    /**
     * With two long filters (entry ids and their bill ids) and the entry id to bill id pairs they
     * come from; both filters are applied, which covers every pair.
     */
    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy,
            QFilter hugeInEntryFilter, QFilter hugeInBillFilter, Map<Long, Long> entryIdBillIdMap) {
        // Both long filters apply together, so a row must match an entry id and a bill id at once.
        return query(algoKey, entity, fields, filters, orderBy, hugeInEntryFilter, hugeInBillFilter);
    }

    private DataSet query(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, QFilter... hugeIn) {
        // A null filter array counts as none; e.g. filters [a] with long filters b and c query
        // with [a, b, c].
        List<QFilter> all = new ArrayList<>(filters == null ? List.of() : Arrays.asList(filters));
        all.addAll(Arrays.asList(hugeIn));
        return QueryServiceHelper.queryDataSet(algoKey, entity, fields, all.toArray(new QFilter[0]), orderBy);
    }
}
