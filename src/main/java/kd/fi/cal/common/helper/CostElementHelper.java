package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * The cost sub-elements (cal_bd_costsubelement: number, type, enable, isdefault; type "1" is
 * material) and the entry totals built from the sub-element costs of cost records.
 */
public class CostElementHelper {

    /** The default material sub-elements: enabled, of type material, marked default first. */
    public static Long[] getDefaultMaterialElements() {
        QFilter filter = new QFilter("type", "=", "1").and("enable", "=", "1");
        List<Long> defaults = new ArrayList<>();
        List<Long> others = new ArrayList<>();
        for (DynamicObject e : QueryServiceHelper.query("cal_bd_costsubelement", "id,isdefault", filter.toArray(), "id")) {
            (e.getBoolean("isdefault") ? defaults : others).add(e.getLong("id"));
        }
        defaults.addAll(others);
        return defaults.toArray(new Long[0]);
    }

    /** The enabled sub-elements. */
    public static Set<Long> getEnableSubElement() {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject e : QueryServiceHelper.query("cal_bd_costsubelement", "id", new QFilter("enable", "=", "1").toArray(), "id")) {
            ids.add(e.getLong("id"));
        }
        return ids;
    }

    /**
     * The sub-elements that cost each material under each cost type, keyed "costType|material":
     * every enabled sub-element.
     */
    public static Map<String, Long[]> getCostElementsByMaterial(long orgId, Long[] costTypeIds, Long[] materialIds) {
        Long[] elements = getEnableSubElement().toArray(new Long[0]);
        Map<String, Long[]> map = new HashMap<>();
        for (Long costType : costTypeIds) {
            for (Long material : materialIds) {
                map.put(costType + "|" + material, elements);
            }
        }
        return map;
    }

    /** Sets each entry's unit actual cost and actual cost to the sums of its sub-element rows. */
    public static void calCostRecordAllCost(Long[] entryIds) {
        calCostRecordAllCost(entryIds, null);
    }

    /** The same; the record ids of the entries are given for the caller's own use. */
    public static void calCostRecordAllCost(Long[] entryIds, Set<Long> recordIds) {
        Set<Long> wanted = new LinkedHashSet<>(Arrays.asList(entryIds));
        Map<Long, BigDecimal[]> sums = new HashMap<>();
        try (DataSet ds = DB.queryDataSet(CostElementHelper.class.getName(), CommonUtils.getCalDBRouteKey(),
                "select fentryid, funitactualcost, factualcost from t_cal_costrecord_detail")) {
            for (Row row : ds) {
                if (wanted.contains(row.getLong("fentryid"))) {
                    BigDecimal[] sum = sums.computeIfAbsent(row.getLong("fentryid"), k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
                    sum[0] = sum[0].add(row.getBigDecimal("funitactualcost"));
                    sum[1] = sum[1].add(row.getBigDecimal("factualcost"));
                }
            }
        }
        List<Object[]> params = new ArrayList<>();
        sums.forEach((entryId, sum) -> params.add(new Object[] {entryId, sum[0], sum[1]}));
        if (!params.isEmpty()) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(),
                    "merge into t_cal_calcostrecordentry (fentryid, funitactualcost, factualcost) key (fentryid) values (?, ?, ?)", params);
        }
    }
}
