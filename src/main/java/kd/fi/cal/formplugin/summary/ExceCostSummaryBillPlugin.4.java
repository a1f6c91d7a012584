package kd.fi.cal.formplugin.summary;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

public class ExceCostSummaryBillPlugin extends SchemeSettingPlugin
        implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, ProgresssListener {

    /**
     * Returns the cost-element-per-cost-account parameter for the given account. It appends one
     * (subelement, element) pair to the caller's list and does not clear that list first.
     */
    private boolean getAllElementInfo_web(Long costAccountId, List<Long[]> costAllSubElements) {
        boolean costElementByCostAccount = ParamsHelper.getCostElementByCostAccount(costAccountId);

        Set<String> dupSet = new HashSet();
        QFilter q = new QFilter("syncflag", "=", "1");
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cad_subelement",
                "id,number,name,enable", q.toArray(), null);
             DataSet detailDataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(),
                     "cad_elementdetail", "id,element,subelement", null, null);) {
            // The inner join leaves out subelements that have no cad_elementdetail row. A
            // subelement linked to two elements gives two rows, so it appears as two pairs.
            try (DataSet joinDataSet = dataSet.join(detailDataSet, JoinType.INNER).on("id", "subelement")
                    .select(new String[]{"id as subelement", "number", "name", "enable"}, new String[]{"element"}).finish()) {
                for (Row row : joinDataSet) {
                    if (!dupSet.contains(row.getLong("subelement") + "|" + row.getLong("element"))) {
                        costAllSubElements.add(new Long[]{row.getLong("subelement"), row.getLong("element")});
                    }
                }
            }
        }
        return costElementByCostAccount;
    }

    /**
     * Same as getAllElementInfo_web, and it also fills allElementMap with keys like "10|3" that
     * map to "name number". A later row with the same key overwrites the earlier one.
     */
    private boolean getAllElementInfo(DynamicObject accountDyc, Map<String, String> allElementMap, List<Long[]> costAllSubElements) {
        boolean costElementByCostAccount = ParamsHelper.getCostElementByCostAccount((Long) accountDyc.getPkValue());

        Set<String> dupSet = new HashSet();
        QFilter q = new QFilter("syncflag", "=", "1");
        // Try-with-resources closes both data sets even when the join or the iteration throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cad_subelement",
                "id,number,name,enable", q.toArray(), null);
             DataSet detailDataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(),
                     "cad_elementdetail", "id,element,subelement", null, null);) {
            try (DataSet joinDataSet = dataSet.join(detailDataSet, JoinType.INNER).on("id", "subelement")
                    .select(new String[]{"id as subelement", "number", "name", "enable"}, new String[]{"element"}).finish()) {
                for (Row row : joinDataSet) {
                    allElementMap.put(row.getLong("subelement") + "|" + row.getLong("element"),
                            row.getString("name") + " " + row.getString("number"));
                    if (!dupSet.contains(row.getLong("subelement") + "|" + row.getLong("element"))) {
                        costAllSubElements.add(new Long[]{row.getLong("subelement"), row.getLong("element")});
                    }
                }
            }
        }
        return costElementByCostAccount;
    }

    /**
     *@see 检查成本调整单是否存在处理中，禁止出单、删单
     */
    private void checkCalingBill() {
        DynamicObject calOrg = getModel().getDataEntity().getDynamicObject("calorgfilter");
        DynamicObject accountDyc = getModel().getDataEntity().getDynamicObject("costaccountfilter");
        // With no organization or cost account chosen there is nothing to check, so issuing and
        // deleting are not blocked.
        if (calOrg == null || accountDyc == null) {
            return;
        }
        long calOrgId = calOrg.getLong("id");
        long accountId = accountDyc.getLong("id");
        QFilter filter = getBaseFilter(calOrgId, accountId);
        filter.and(new QFilter("calstatus", "=", "C"));
        // Only end-balance adjustment bills with calstatus "C" block the action. Other creation
        // types never do.
        filter.and(new QFilter("createtype", "=", CostAdjustBilCreateTypeEnum.END_BAL_BILL.getValue()));
        boolean isCaling = QueryServiceHelper.exists("cal_costadjustbill", filter.toArray());
        if (isCaling) {
            throw new KDBizException(ResManager.loadKDString("存在核算处理状态为处理中的成本调整单，不允许出单或删单。", "ExceCostSummaryBillPlugin_35", "fi-cal-formplugin", new Object[0]));
        }
    }
}
