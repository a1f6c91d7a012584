/*
 * Queries the element/sub-element pairs of cad_elementdetail in several shapes, and recomputes
 * cost record entries from their sub-element rows. Pairs are always ordered {sub-element,
 * element}, the order in which InitCalBillHelper's addSubRow reads them.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Cost elements (cad_elementdetail pairs an element with its sub-elements).
 */
public class CostElementHelper {

    /**
     * The default material pair {sub-element, element}: the pair of the sub-element marked as the
     * material default (cad_subelement.ismaterialdefault); nulls when there is none.
     */
    public static Long[] getDefaultMaterialElements() {
        DynamicObject pair = QueryServiceHelper.queryOne("cad_elementdetail", "element,subelement",
                new QFilter("subelement.ismaterialdefault", "=", true).toArray());
        // When no sub-element is marked, the result is a two-slot array of nulls, not null.
        return pair == null ? new Long[2] : new Long[] {pair.getLong("subelement"), pair.getLong("element")};
    }

    /**
     * The ids of the disabled sub-elements (cad_subelement.enable).
     */
    public static Set<Long> getDisableSubElement() {
        Set<Long> ids = new HashSet<>(16);
        // enable is compared with the string "0"; a sub-element listed under several elements
        // appears once.
        for (DynamicObject row : QueryServiceHelper.query("cad_elementdetail", "subelement",
                new QFilter("subelement.enable", "=", "0").toArray())) {
            ids.add(row.getLong("subelement"));
        }
        return ids;
    }

    /**
     * Every pair {sub-element, element}, by sub-element number.
     */
    public static List<Long[]> getAllCostEle4InitBill() {
        List<Long[]> pairs = new ArrayList<>();
        // There is no filter, so disabled sub-elements are included; InitCalBillHelper skips them
        // itself through getDisableSubElement.
        for (DynamicObject row : QueryServiceHelper.query("cad_elementdetail", "element,subelement", null, "subelement.number")) {
            pairs.add(new Long[] {row.getLong("subelement"), row.getLong("element")});
        }
        return pairs;
    }

    /** The enabled sub-elements. */
    public static Set<Long> getEnableSubElement() {
        // LinkedHashSet keeps the query's order by sub-element and drops duplicates.
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_elementdetail", "subelement",
                new QFilter("subelement.enable", "=", "1").toArray(), "subelement")) {
            ids.add(row.getLong("subelement"));
        }
        return ids;
    }

    /**
     * The sub-elements that cost each material under each cost type, keyed "costType|material":
     * every enabled sub-element.
     */
    public static Map<String, Long[]> getCostElementsByMaterial(long orgId, Long[] costTypeIds, Long[] materialIds) {
        // Every key shares this one array instance, so writing into one value changes all of them.
        Long[] elements = getEnableSubElement().toArray(new Long[0]);
        Map<String, Long[]> map = new HashMap<>();
        for (Long costType : costTypeIds) {
            for (Long material : materialIds) {
                // Example: two cost types and three materials give six keys of the form
                // "costType|material".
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
        // Duplicate ids collapse; the set also picks out the wanted entries, because a loaded
        // record can hold other entries.
        Set<Long> wanted = new HashSet<>(Arrays.asList(entryIds));
        for (DynamicObject record : BusinessDataServiceHelper.load("cal_costrecord", "entry", new QFilter("entry.id", "in", wanted).toArray())) {
            for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
                DynamicObjectCollection subs = entry.getDynamicObjectCollection("subentrycostelement");
                // An entry with no sub-rows keeps its totals instead of being zeroed.
                if (wanted.contains(entry.getLong("id")) && !subs.isEmpty()) {
                    BigDecimal unit = BigDecimal.ZERO;
                    BigDecimal cost = BigDecimal.ZERO;
                    for (DynamicObject sub : subs) {
                        // Example: sub-rows of 1.2/12 and 0.3/3 give unit cost 1.5 and cost 15.
                        unit = unit.add(sub.getBigDecimal("sub_unitactualcost"));
                        cost = cost.add(sub.getBigDecimal("sub_actualcost"));
                    }
                    entry.set("unitactualcost", unit);
                    entry.set("actualcost", cost);
                }
            }
            // The record is saved even when none of its entries changed.
            SaveServiceHelper.save(new DynamicObject[] {record});
        }
    }
}
