/*
 * List plugin for standard cost difference group bills. On each bind it shows the
 * bar_updatestocktype item only in debug mode. The "updatebookdate" item batch-sets fbookdate in
 * t_cal_diffgroupbill to the begin date of each enabled cost account's current period. It narrows
 * the calculation org and cost account column filters to the orgs the current user may access. It
 * also removes the SALE_WF choice from the createtype filter options.
 */
package kd.fi.cal.formplugin.bill;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.FilterColumnSetFilterEvent;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.formplugin.base.CalOrgAcctLinkListPlugin;

public class StdCostDiffGroupBillListPlugin extends CalOrgAcctLinkListPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Visibility is set both ways on every bind, so leaving debug mode hides the item again.
        if(CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_DEBUG_MODEL)){
            this.getView().setVisible(true, new String[] {"bar_updatestocktype"});
        }else
            this.getView().setVisible(false, new String[] {"bar_updatestocktype"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String key = evt.getItemKey();
        if("updatebookdate".equals(key)){
            QFilter filter = new QFilter("entry.isenabled","=",Boolean.TRUE);
            // Entries without a current period are excluded, because they have no begin date to
            // write.
            filter.and("entry.currentperiod", "!=", null);
            DataSet peridDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_sysctrlentity",
                    "entry.costaccount as costaccountid,entry.currentperiod as periodid,entry.currentperiod.begindate as begindate", filter.toArray(), null);
            List<Object[]> updateParams = new ArrayList<>(16);
            for (Row row : peridDs) {
                Long periodid = row.getLong("periodid");
                // A null or zero period id is skipped as a guard, since it cannot identify a
                // period to update.
                if(periodid == null || Long.compare(periodid, 0L) == 0)
                    continue;

                Date beginDate = row.getDate("begindate");
                // Parameter order must match the SQL placeholders: book date, cost account, period
                // id.
                updateParams.add(new Object[] {beginDate, row.getLong("costaccountid"), periodid});
            }
            // The batch call is only made when at least one account qualified.
            if(!updateParams.isEmpty()){
                //更新记账时间
                String sql = "UPDATE t_cal_diffgroupbill SET fbookdate = ? WHERE fcostaccount = ? and fperiodid = ?";
                // Runs the UPDATE once per parameter row, so every bill of that account and period
                // gets the same book date.
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, updateParams);
            }
        }
    }

    @Override
    public String getCostAcctFilterName() {
        return "costaccount.name";
    }

    @Override
    public String getOrgFilterName() {
        return "calorg.name";
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent e) {
        String key = e.getFieldName();
        // The org column is limited to permitted orgs; the cost account column is limited by the
        // org chosen in the common filter.
        if ("calorg.name".equals(key)) {
            e.addCustomQFilter(getCalOrgFilter());
        } else if ("costaccount.name".equals(key)) {
            e.addCustomQFilter(getCostaccountFilter(e));
        }
        // The parent is called after the custom filters are added.
        super.filterColumnSetFilter(e);
    }

    private QFilter getCalOrgFilter() {

        List<Long> list = getAllPermOrgs();
        // With no restriction this "1 = 1" filter matches every row; when a permission list exists
        // it is replaced by an id filter.
        QFilter q = QFilter.of("1 = 1", new Object[0]);
        if (list != null)
            q = new QFilter("id", "in", list);
        return q;
    }

    private QFilter getCostAccountFilter() {
        // Builds the same kind of filter as getCalOrgFilter, but on the calorg field of the
        // filtered entity.
        List<Long> list = this.getAllPermOrgs();
        QFilter q = QFilter.of("1 = 1", new Object[0]);
        if (list != null) {
            q = new QFilter("calorg", "in", list);
        }

        return q;
    }

    private List<Long> getAllPermOrgs() {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String appInnerId = AppMetadataCache.getAppInfo("cal").getId();
        // Permission is checked against cal_stdcostdiffbill with a fixed permission item id. A
        // null return means full org permission, so callers must treat null as "no restriction".
        HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId, appInnerId, "cal_stdcostdiffbill", "47150e89000000ac");
        if (!rs.hasAllOrgPerm())
            return rs.getHasPermOrgs();
        else
            return null;
    }

    private QFilter getCostaccountFilter(SetFilterEvent e) {
        // The cast assumes the column filter event is always a FilterColumnSetFilterEvent.
        FilterColumnSetFilterEvent orgArgs = (FilterColumnSetFilterEvent) e;
        List<Object> calorgFilterValue = orgArgs.getCommonFilterValue("calorg.name");
        String calorg = null;
        // Only the first selected org value is used, even if several are chosen.
        if (calorgFilterValue != null && calorgFilterValue.size() > 0) {
            calorg = String.valueOf(calorgFilterValue.get(0));
        }
        QFilter q = new QFilter("id", "=", 0);
        if (StringUtils.isNotEmpty(calorg)) {
            // The value is parsed with Long.valueOf, so a non-numeric value would throw
            // NumberFormatException.
            q = new QFilter("calorg", "=", Long.valueOf(calorg));
        } else {
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            List<Long> list = PermissionHelper.getUserPermOrgs(userId, "cal_stdcostdiffbill", "47150e89000000ac");
            // When the list is null, null is returned. A non-empty list gives a calorg-in filter,
            // and an empty list keeps the id = 0 filter.
            if (list == null) {
                q = null;
            } else if (list.size() > 0) {
                q = new QFilter("calorg", "in", list);
            }
        }
        return q;
    }

    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {

        // Only the createtype column's options are changed; the loop finds the first SALE_WF entry
        // and removes that one entry.
        if ("createtype".equals(args.getListFieldKey())) {
            List<ValueMapItem> comboItems = args.getComboItems();
            if(comboItems.size() != 0){
                int index = -1;
                for(int i = 0; i < comboItems.size(); i++) {
                    if (CostAdjustBilCreateTypeEnum.SALE_WF.getValue().equals(comboItems.get(i).getValue())) {
                        index = i;
                        break;
                    }
                }
                if(index != -1){
                    comboItems.remove(index);
                    args.setComboItems(comboItems);
                }
            }

        }
        // The parent runs after the option list may have been trimmed.
        super.listColumnCompareTypesSet(args);
    }
}
