/*
 * queryCostInfo gathers standard prices for all standard rows of a batch of bills in one
 * StandardCostHelper call, keyed by row id, and getStdCostInfFromMap picks a row's lines back out.
 * The four buildSubEntry methods fill a row's sub-rows for the four combinations of standard cost
 * and by-element costing, all through addSubRow. The cache methods answer material and dimension
 * questions for a set of ids in one query, and their single-id forms wrap them.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.model.MaterialCostInfo;
import kd.fi.cal.common.util.DateUtils;

/**
 * The rows of an initial bill (cal_initbill) and their cost-element sub-rows (subentryentity:
 * costelement, costsubelement, sub_price, sub_amount): a standard-cost row is priced from the
 * material's standard cost, another row keeps its own price.
 */
public class InitCalBillHelper {

    public static boolean isStd(DynamicObject costAccount, String accountType) {
        // A null cost account counts as not enabling standard cost, which leaves only the row's
        // costing method.
        return isStd(costAccount != null && costAccount.getBoolean("enablestandardcost"), accountType);
    }

    /**
     * Standard cost: the whole account keeps standard costs, or the row's costing method is
     * standard cost.
     */
    public static boolean isStd(boolean enableStd, String accountType) {
        // Example: an account without standard cost still counts when the row's costing method is
        // standard cost.
        return enableStd || AccountTypeEnum.STANDARDCOST.getValue().equals(accountType);
    }

    /**
     * The standard cost lines of the bills' standard-cost rows, by row id.
     */
    public static Map<String, List<MaterialCostInfo>> queryCostInfo(DynamicObject[] bills) {
        Map<String, List<Map<String, Object>>> params = new HashMap<>(16);
        Set<String> dimensions = StandardCostHelper.getCalDimensionSet(CommonSettingHelper.getCalDimensionStr());
        for (DynamicObject bill : bills) {
            DynamicObject costAccount = bill.getDynamicObject("costaccount");
            // Parameters are grouped by accounting org and cost account, for example "101_2001",
            // so every group shares one account.
            String key = bill.getLong("calorg") + "_" + bill.getLong("costaccount");
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                // Rows without a material, or not at standard cost, send no query and later find
                // no lines.
                if (row.get("material") == null || !isStd(costAccount, row.getString("accounttype"))) {
                    continue;
                }
                Map<String, Object> param = new HashMap<>(16);
                param.put("uniqueID", row.getLong("id"));
                param.put("invorg", row.getLong("storageorgunit"));
                // Prices are looked up as of the end of the bill's book date.
                param.put("date", DateUtils.getDayEndTime(bill.getDate("bookdate")));
                param.put("material", row.getLong("material"));
                for (String dimension : dimensions) {
                    Object value = row.get(dimension);
                    // References go in as primary keys and missing values as 0L, so every
                    // dimension key is present in every parameter.
                    param.put(dimension, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value == null ? 0L : value);
                }
                params.computeIfAbsent(key, k -> new ArrayList<>()).add(param);
            }
        }
        Map<String, List<MaterialCostInfo>> costInfo = new HashMap<>(16);
        DataSet lines = new StandardCostHelper().getStandardCost(params, false);
        for (Row line : lines) {
            // uniqueID carries the row id through the query; it is turned into a string so that
            // getStdCostInfFromMap can look it up by entry id.
            costInfo.computeIfAbsent(String.valueOf(line.getLong("uniqueID")), k -> new ArrayList<>())
                    .add(new MaterialCostInfo(line.getLong("element"), line.getLong("subelement"), line.getBigDecimal("standardprice")));
        }
        return costInfo;
    }

    public static List<MaterialCostInfo> getStdCostInfFromMap(Map<String, List<MaterialCostInfo>> costInfo, DynamicObject entry) {
        // Null when the row had no standard lines; the build methods treat null as no lines.
        return costInfo.get(String.valueOf(entry.getLong("id")));
    }

    /**
     * The materials whose price depends on their assist property (bd_material: isassistprice).
     */
    public static Set<Long> cacheAssistAffectPriceMatIds(Set<Long> materialIds) {
        Set<Long> ids = new HashSet<>(16);
        QFilter filter = new QFilter("id", "in", materialIds);
        filter.and("isassistprice", "=", Boolean.TRUE);
        // Only materials flagged true come back, and ids that are not found are simply absent.
        for (DynamicObject row : QueryServiceHelper.query("bd_material", "id", filter.toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    public static boolean assistAffectMatPrice(long materialId) {
        Set<Long> one = new HashSet<>();
        one.add(materialId);
        // Each single-id check runs its own query; for many ids the set form saves queries.
        return !cacheAssistAffectPriceMatIds(one).isEmpty();
    }

    /**
     * The calc dimensions whose fields (cal_bd_caldimension: dimension, field names joined by
     * commas) include the material version.
     */
    public static Set<Long> cacheCalDimSetHasMatVer(Set<Long> calDimensionIds) {
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_caldimension", "id,dimension",
                new QFilter("id", "in", calDimensionIds).toArray())) {
            // A dimension counts when getCalDimensionSet of its dimension string contains
            // mversion.
            if (StandardCostHelper.getCalDimensionSet(row.getString("dimension")).contains("mversion")) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    public static boolean calDimSetHasMatVer(long calDimensionId) {
        Set<Long> one = new HashSet<>();
        one.add(calDimensionId);
        return !cacheCalDimSetHasMatVer(one).isEmpty();
    }

    /**
     * By cost element, standard cost: a sub-row per sub-element, priced at its standard price
     * (zero when the standard cost has none); the row's price, the sum.
     */
    public static BigDecimal buildSubEntry4StdCalbyEle(DynamicObject entry, IDataModel model, List<MaterialCostInfo> costInfo,
            List<Long[]> allElements) {
        BigDecimal price = BigDecimal.ZERO;
        // The disabled sub-elements are queried again on every call.
        Set<Long> disabled = CostElementHelper.getDisableSubElement();
        for (Long[] element : allElements) {
            if (disabled.contains(element[0])) {
                continue;
            }
            BigDecimal subPrice = BigDecimal.ZERO;
            // Several lines for the same sub-element are summed; for example, 1.5 and 0.5 give a
            // sub-row price of 2.0.
            for (MaterialCostInfo info : costInfo == null ? List.<MaterialCostInfo>of() : costInfo) {
                if (info.getSubElement() == element[0]) {
                    subPrice = subPrice.add(info.getStandardPrice());
                }
            }
            addSubRow(entry, element, subPrice);
            // The row price is the sum of its sub-row prices, so a disabled sub-element's standard
            // price is left out of it.
            price = price.add(subPrice);
        }
        return price;
    }

    /**
     * Not by cost element, standard cost: one material sub-row at the whole standard price.
     */
    public static BigDecimal buildSubEntry4StdNotCalbyEle(DynamicObject entry, IDataModel model, List<MaterialCostInfo> costInfo,
            DynamicObject costAccount) {
        BigDecimal price = BigDecimal.ZERO;
        for (MaterialCostInfo info : costInfo == null ? List.<MaterialCostInfo>of() : costInfo) {
            // All lines are added regardless of element; for example, 3 and 2 give one material
            // sub-row priced 5.
            price = price.add(info.getStandardPrice());
        }
        // Without a default material sub-element, both ids on the sub-row are null.
        addSubRow(entry, CostElementHelper.getDefaultMaterialElements(), price);
        return price;
    }

    /**
     * By cost element, not standard cost: an empty sub-row per enabled sub-element.
     */
    public static void buildSubEntry4CalbyEle(DynamicObject entry, IDataModel model, List<Long[]> allElements) {
        Set<Long> disabled = CostElementHelper.getDisableSubElement();
        for (Long[] element : allElements) {
            if (!disabled.contains(element[0])) {
                // No price is passed, so both the price and the amount of the sub-row are null.
                DynamicObject sub = addSubRow(entry, element, null);
                sub.set("sub_amount", null);
            }
        }
    }

    /**
     * Neither: one material sub-row with the row's own price and amount.
     */
    public static void buildSubEntry4NotStdNotbyEle(DynamicObject entry, IDataModel model, DynamicObject costAccount) {
        DynamicObject sub = addSubRow(entry, CostElementHelper.getDefaultMaterialElements(), entry.getBigDecimal("price"));
        // The row's amount overwrites the price times quantity that addSubRow computed, so the
        // sub-row matches the row even when the amount differs from that product.
        sub.set("sub_amount", entry.getBigDecimal("amount"));
    }

    /**
     * A sub-row of the element {sub-element id, element id} with the row's quantities, priced.
     */
    private static DynamicObject addSubRow(DynamicObject entry, Long[] element, BigDecimal price) {
        // Sub-rows are appended and rows already present are kept, so building twice duplicates
        // them.
        DynamicObjectCollection subRows = entry.getDynamicObjectCollection("subentryentity");
        DynamicObject sub = subRows.addNew();
        sub.set("costsubelement", element[0]);
        sub.set("costelement", element[1]);
        // The quantities are taken as values at build time and do not follow later edits of the
        // row.
        sub.set("sub_baseqty", entry.getBigDecimal("baseqty"));
        sub.set("sub_yearinqty", entry.getBigDecimal("yearinqty"));
        sub.set("sub_yearissueqty", entry.getBigDecimal("yearissueqty"));
        sub.set("sub_price", price);
        // Example: price 2.5 and base quantity 4 give amount 10.0, unrounded; a null price leaves
        // the amount null.
        sub.set("sub_amount", price == null ? null : price.multiply(entry.getBigDecimal("baseqty")));
        return sub;
    }
}
