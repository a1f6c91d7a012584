package kd.fi.cal.business.costprice;

import java.math.BigDecimal;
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
        Map<Integer, Map<Long, BigDecimal>> result = new LinkedHashMap<>();
        if (parms == null) {
            return result;
        }
        Map<Object, Map<Long, BigDecimal>> prices = prices(filter, priceNumber);
        for (Map<String, Object> parm : parms) {
            Map<Long, BigDecimal> price = prices.get(String.valueOf(parm.get("material")));
            if (price != null) {
                result.put((Integer) parm.get("rowIndex"), new HashMap<>(price));
            }
        }
        return result;
    }

    /**
     * The prices of cost record entries (of the given cost records): per entry the list's unit
     * cost of each sub-element of its material and, as unitactualcost, their sum. Entries whose
     * material the list does not price are left out.
     */
    public Map<Long, CostPriceResultInfo> getPrice4MoveAddAverage(List<Long> entryIds, QFilter filter, Long[] costRecordIds, String priceNumber) {
        Map<Object, Map<Long, BigDecimal>> prices = prices(filter, priceNumber);
        Map<Long, CostPriceResultInfo> result = new HashMap<>();
        QFilter records = new QFilter("id", "in", Arrays.asList(costRecordIds)).and("entry.id", "in", entryIds);
        for (DynamicObject record : BusinessDataServiceHelper.load("cal_costrecord", "entry", records.toArray())) {
            for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
                Long entryId = entry.getLong("id");
                Map<Long, BigDecimal> price = entry.getDynamicObject("material") == null ? null
                        : prices.get(String.valueOf(entry.getDynamicObject("material").getPkValue()));
                if (!entryIds.contains(entryId) || price == null) {
                    continue;
                }
                CostPriceResultInfo info = new CostPriceResultInfo();
                info.getCostSubElementUnitcostMap().putAll(price);
                info.getEntryUnitcostMap().put("unitactualcost", price.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add));
                result.put(entryId, info);
            }
        }
        return result;
    }

    /** The list's prices: material id (as text) to sub-element id to price. */
    private Map<Object, Map<Long, BigDecimal>> prices(QFilter filter, String priceNumber) {
        Map<Object, Map<Long, BigDecimal>> prices = new HashMap<>();
        QFilter q = new QFilter("number", "=", priceNumber);
        if (filter != null) {
            q.and(filter);
        }
        for (DynamicObject list : BusinessDataServiceHelper.load("cal_costprice", "entryentity", q.toArray())) {
            for (DynamicObject row : list.getDynamicObjectCollection("entryentity")) {
                DynamicObject material = row.getDynamicObject("material");
                DynamicObject element = row.getDynamicObject("costsubelement");
                if (material != null && element != null) {
                    prices.computeIfAbsent(String.valueOf(material.getPkValue()), k -> new HashMap<>())
                            .put(element.getLong("id"), row.getBigDecimal("price"));
                }
            }
        }
        return prices;
    }
}
