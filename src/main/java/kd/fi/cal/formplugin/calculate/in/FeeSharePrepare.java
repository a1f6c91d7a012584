package kd.fi.cal.formplugin.calculate.in;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.ParamsHelper;

/**
 * What a fee share run needs once for all its pairs: the default material sub-element, whether
 * each cost account costs by element, the expense items' elements, the first estimates already
 * booked, the extension fields; and what it collects: the cost records and payable entries that
 * were shared.
 */
public class FeeSharePrepare {
    private final Set<Long> succAssBillIds = new HashSet<>();
    private final Set<Long> succMainBillEntryIds = new HashSet<>();
    private final Map<String, Long[]> exitemElementMap = new HashMap<>();
    private final Map<Long, Boolean> calByCostElementMap = new HashMap<>();
    private final Map<String, BigDecimal> firstCostEstCostMap = new HashMap<>();
    private final Set<String> exFieldSet;
    private final Long defaultId;

    @SuppressWarnings("rawtypes")
    public FeeSharePrepare(Map<String, Object> params, Map<DynamicObject, List<DynamicObject>> matchResult,
            List<DynamicObject> asstUnMainAccount, Map bizDateFilter) {
        Long[] defaults = CostElementHelper.getDefaultMaterialElements();
        this.defaultId = defaults.length == 0 ? null : defaults[0];
        this.exFieldSet = CommonSettingHelper.getExFieldSet();
        for (List<DynamicObject> entries : matchResult.values()) {
            for (DynamicObject entry : entries) {
                DynamicObject record = (DynamicObject) entry.getParent();
                DynamicObject account = record == null ? null : record.getDynamicObject("costaccount");
                if (account != null) {
                    calByCostElementMap.computeIfAbsent(account.getLong("id"), ParamsHelper::getCostElementByCostAccount);
                }
            }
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
