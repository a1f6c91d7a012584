/*
 * Built once per run, before any pair is shared. The constructor loads everything the shares look
 * up, so FeeShareAlgorithm and the bill builder can read maps instead of querying for each entry:
 * cost accounts of the matched records and of the records of other accounts, the expense items'
 * sub-elements, and the earlier adjustment amounts per entry and supplier. The two success sets
 * start empty and are filled by the algorithm while the run goes on.
 */
package kd.fi.cal.formplugin.calculate.in;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.ParamsHelper;

/**
 * What a fee share run needs once for all its pairs: the default material sub-element, whether
 * each cost account of the matched records (and of the run's records of other accounts) costs by
 * element, the expense items' elements, the first estimates already booked on those records'
 * entries, the extension fields; and what it collects: the cost records and payable entries that
 * were shared.
 */
public class FeeSharePrepare {
    /**
     * Ids of cost records onto which at least one entry was shared. A set, so a record that is
     * shared several times appears once.
     */
    private final Set<Long> succAssBillIds = new HashSet<>();
    private final Set<Long> succMainBillEntryIds = new HashSet<>();
    /**
     * Keyed "costtype|expenseitem"; each value holds the matching sub-element ids in query order.
     */
    private final Map<String, Long[]> exitemElementMap = new HashMap<>();
    /**
     * Cost account id mapped to whether that account costs by element.
     */
    private final Map<Long, Boolean> calByCostElementMap = new HashMap<>();
    /**
     * Keyed by the entry id as text directly followed by the supplier id, summed over the bills
     * found.
     */
    private final Map<String, BigDecimal> firstCostEstCostMap = new HashMap<>();
    private final Set<String> exFieldSet;
    private final Long defaultId;

    @SuppressWarnings("rawtypes")
    public FeeSharePrepare(Map<String, Object> params, Map<DynamicObject, List<DynamicObject>> matchResult,
            List<DynamicObject> asstUnMainAccount, Map bizDateFilter) {
        Long[] defaults = CostElementHelper.getDefaultMaterialElements();
        // Only the first default material element is kept, and null when none is configured.
        this.defaultId = defaults.length == 0 ? null : defaults[0];
        this.exFieldSet = CommonSettingHelper.getExFieldSet();
        Set<Object> expenseItems = new HashSet<>();
        List<DynamicObject> entries = new ArrayList<>();
        // Gathers the matched cost record entries of every payable entry and every entry of the
        // records of other accounts, so accounts from both sources get a flag.
        matchResult.values().forEach(entries::addAll);
        for (DynamicObject record : asstUnMainAccount == null ? new ArrayList<DynamicObject>() : asstUnMainAccount) {
            entries.addAll(record.getDynamicObjectCollection("entry"));
        }
        for (DynamicObject entry : entries) {
            // An entry's parent is its cost record. An entry without a parent, or a record without
            // an account, adds no flag.
            DynamicObject record = (DynamicObject) entry.getParent();
            DynamicObject account = record == null ? null : record.getDynamicObject("costaccount");
            if (account != null) {
                // ParamsHelper is asked once per account, however many entries share that account.
                calByCostElementMap.computeIfAbsent(account.getLong("id"), ParamsHelper::getCostElementByCostAccount);
            }
        }
        for (DynamicObject mainBill : matchResult.keySet()) {
            // The set drops duplicate expense items before they are used as the query's "in" list.
            expenseItems.add(mainBill.getLong("expenseitem_id"));
        }
        // The sub-elements of the payables' expense items, per cost type (cad_exitemelement rows).
        for (DynamicObject row : QueryServiceHelper.query("cad_exitemelement", "costtype,expenseitem,costsubelement",
                new QFilter("expenseitem", "in", expenseItems).toArray(), "id")) {
            // Example: cost type 5 and expense item 9 give the key "5|9".
            String key = row.getLong("costtype") + "|" + row.getLong("expenseitem");
            Long[] elements = exitemElementMap.getOrDefault(key, new Long[0]);
            // Grows the array by one slot per row. Two rows for "5|9" yield [first, second] in the
            // query's id order.
            Long[] more = Arrays.copyOf(elements, elements.length + 1);
            more[elements.length] = row.getLong("costsubelement");
            exitemElementMap.put(key, more);
        }
        // The first estimates already booked: the cost adjustment bills other than fee shares on the
        // matched entries up to each payable's date (bizDateFilter), per entry and supplier.
        QFilter booked = QFilter.of("1 != 1");
        for (Object filter : bizDateFilter == null ? new ArrayList<>() : bizDateFilter.values()) {
            booked.or(((QFilter) filter).copy());
        }
        // Bills created by fee shares are left out, so earlier shares are not counted as
        // estimates.
        QFilter estimates = new QFilter("createtype", "!=", CostAdjustBilCreateTypeEnum.FEE_SHARE.getValue()).and(booked);
        for (DynamicObject row : QueryServiceHelper.query("cal_costadjustbill", "custsupplier,entryentity.invbillentryid,entryentity.adjustamt",
                estimates.toArray())) {
            // Several rows for the same entry and supplier add up. For example, 10 and −3 give 7.
            firstCostEstCostMap.merge(row.getString("entryentity.invbillentryid") + row.getLong("custsupplier"),
                    row.getBigDecimal("entryentity.adjustamt"), BigDecimal::add);
        }
    }

    public Set<Long> getSuccAssBillIds() {
        return succAssBillIds;
    }

    public Set<Long> getSuccMainBillEntryIds() {
        return succMainBillEntryIds;
    }

    /** The sub-elements of each "costtype|expenseitem". */
    public Map<String, Long[]> getExitemElementMap() {
        return exitemElementMap;
    }

    public Long getDefaultId() {
        return defaultId;
    }

    public Map<Long, Boolean> getCalByCostElementMap() {
        return calByCostElementMap;
    }

    /** The first estimates already booked, by cost record entry id and supplier id joined as text. */
    public Map<String, BigDecimal> getFirstCostEstCostMap() {
        return firstCostEstCostMap;
    }

    public Set<String> getExFieldSet() {
        return exFieldSet;
    }
}
