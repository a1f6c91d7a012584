/*
 * Looks up unit costs for cost documents, either from a named price list or, in the moving-average
 * case without a list, from the cost account's balance. prices builds one map from material id
 * text to sub-element prices out of every matching list, and both public methods look rows up in
 * it. getPrice4MoveAddAverage also sums those prices into one unit cost, or falls back to
 * movingAverage when no list number is given.
 */
package kd.fi.cal.business.costprice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cal.common.model.CostPriceResultInfo;

/**
 * Prices costs from a price list (cal_costprice: number, the filter fields such as priceobject and
 * entityobject, and entry rows "entryentity" of material, costsubelement and price). A material's
 * price of a cost sub-element is the price of its row.
 */
public class CostPrice4Others {

    /**
     * The prices of each parameter row (keys rowIndex and material) by cost sub-element id, by
     * row index; rows whose material the list does not price are left out.
     */
    public Map<Integer, Map<Long, BigDecimal>> getPriceFromEntryParmsMap(List<Map<String, Object>> parms, QFilter filter, String priceNumber) {
        // LinkedHashMap keeps the parameter rows' order; a null parameter list gives an empty map
        // without loading any list.
        Map<Integer, Map<Long, BigDecimal>> result = new LinkedHashMap<>();
        if (parms == null) {
            return result;
        }
        Map<Object, Map<Long, BigDecimal>> prices = prices(filter, priceNumber);
        for (Map<String, Object> parm : parms) {
            // Ids are turned into text on both sides, so a Long material id and its String form
            // find the same prices.
            Map<Long, BigDecimal> price = prices.get(String.valueOf(parm.get("material")));
            if (price != null) {
                // rowIndex must be an Integer. Each row gets its own copy, so changing one row's
                // map leaves other rows of the same material alone. A repeated rowIndex keeps the
                // last row's prices.
                result.put((Integer) parm.get("rowIndex"), new HashMap<>(price));
            }
        }
        return result;
    }

    /**
     * The prices of cost record entries (of the given cost records): per entry the list's unit
     * cost of each sub-element of its material and, as unitactualcost, their sum. Without a list,
     * an entry's unitactualcost is its material's moving-average unit cost: the cost over the
     * quantity of its balance in the record's cost account (cal_bal). Entries that find no price
     * are left out.
     */
    public Map<Long, CostPriceResultInfo> getPrice4MoveAddAverage(List<Long> entryIds, QFilter filter, Long[] costRecordIds, String priceNumber) {
        // A null or empty list number selects the balance path and loads no list at all.
        boolean byBalance = priceNumber == null || priceNumber.isEmpty();
        Map<Object, Map<Long, BigDecimal>> prices = byBalance ? new HashMap<>() : prices(filter, priceNumber);
        Map<Long, CostPriceResultInfo> result = new HashMap<>();
        // Records are picked by id and by holding one of the entries; their loaded entry
        // collections can still hold other entries, which the check below drops.
        QFilter records = new QFilter("id", "in", Arrays.asList(costRecordIds)).and("entry.id", "in", entryIds);
        for (DynamicObject record : BusinessDataServiceHelper.load("cal_costrecord", "costaccount,entry", records.toArray())) {
            for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
                Long entryId = entry.getLong("id");
                DynamicObject material = entry.getDynamicObject("material");
                Map<Long, BigDecimal> price = material == null ? null : prices.get(String.valueOf(material.getPkValue()));
                // Example: sub-element prices 2.50 and 1.50 give unitactualcost 4.00; a material
                // the list lacks gives null, and the entry is skipped.
                BigDecimal unitCost = price == null ? null : price.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
                // On the balance path the sub-element map is left empty and only the
                // moving-average unit cost is filled.
                if (byBalance && material != null) {
                    price = new HashMap<>();
                    unitCost = movingAverage(record.getLong("costaccount"), material.getPkValue());
                }
                // Entries outside the asked ids get no result, and neither do entries with no unit
                // cost: no material, not priced, or no balance quantity.
                if (!entryIds.contains(entryId) || unitCost == null) {
                    continue;
                }
                CostPriceResultInfo info = new CostPriceResultInfo();
                info.getCostSubElementUnitcostMap().putAll(price);
                info.getEntryUnitcostMap().put("unitactualcost", unitCost);
                result.put(entryId, info);
            }
        }
        return result;
    }

    /** The material's balance cost over its quantity in the cost account; null without a balance quantity. */
    private static BigDecimal movingAverage(long costAccountId, Object materialId) {
        DynamicObject bal = BusinessDataServiceHelper.loadSingle("cal_bal", "baseqty,actualcost",
                new QFilter("costaccount", "=", costAccountId).and("material", "=", materialId).toArray());
        // A missing balance or a zero quantity gives null, so the division below never runs on
        // zero.
        if (bal == null || bal.getBigDecimal("baseqty").signum() == 0) {
            return null;
        }
        // Ten decimals, half up: actualcost 1000 over baseqty 3 gives 333.3333333333.
        return bal.getBigDecimal("actualcost").divide(bal.getBigDecimal("baseqty"), 10, RoundingMode.HALF_UP);
    }

    /** The list's prices: material id (as text) to sub-element id to price. */
    private Map<Object, Map<Long, BigDecimal>> prices(QFilter filter, String priceNumber) {
        Map<Object, Map<Long, BigDecimal>> prices = new HashMap<>();
        QFilter q = new QFilter("number", "=", priceNumber);
        if (filter != null) {
            // The caller's filter narrows the lists further, for example by priceobject or
            // entityobject.
            q.and(filter);
        }
        for (DynamicObject list : BusinessDataServiceHelper.load("cal_costprice", "entryentity", q.toArray())) {
            for (DynamicObject row : list.getDynamicObjectCollection("entryentity")) {
                DynamicObject material = row.getDynamicObject("material");
                DynamicObject element = row.getDynamicObject("costsubelement");
                // Rows lacking a material or a sub-element are skipped; when several lists or rows
                // price the same material and sub-element, the last one loaded wins.
                if (material != null && element != null) {
                    prices.computeIfAbsent(String.valueOf(material.getPkValue()), k -> new HashMap<>())
                            .put(element.getLong("id"), row.getBigDecimal("price"));
                }
            }
        }
        return prices;
    }
}
