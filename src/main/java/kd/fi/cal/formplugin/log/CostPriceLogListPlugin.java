/*
 * Limits the cost account and accounting organization choices of the cost price log list to what
 * the user may access. afterBindData stores the first selected main organization in the page cache
 * under "cal_orgid", or an empty string if there is none. filterContainerBeforeF7Select reads that
 * value to tie cost accounts to one organization. Column filters for cost accounts instead use the
 * calorg.name common filter value, and fall back to PermissionHelper. Organization filters rely on
 * getPermOrgIds, which asks for permissions on "cal_getcostprice_log".
 */
package kd.fi.cal.formplugin.log;

import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.events.FilterColumnSetFilterEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.cal.common.helper.PermissionHelper;

/**
 * 获取成本价格日志列表插件。
 *
 */
public class CostPriceLogListPlugin extends AbstractListPlugin {



    @Override
    public void filterColumnSetFilter(SetFilterEvent e) {

        // These are exact name matches for the name, number and id columns, so other costaccount
        // or calorg fields get no extra filter.
        if ("costaccount.name".equals(e.getFieldName()) || "costaccount.number".equals(e.getFieldName()) || "costaccount.id".equals(e.getFieldName())) {
            e.addCustomQFilter(this.getCostAccountPermFilter(e));
        } else if ("calorg.name".equals(e.getFieldName()) || "calorg.number".equals(e.getFieldName()) || "calorg.id".equals(e.getFieldName())) {
            e.addCustomQFilter(this.getCalOrgPermFilter());
        }

        super.filterColumnSetFilter(e);
    }

    /**
     * 剔除过滤成本账簿F7(成本账簿+计算组织)（通过标题字段）
     *
     * @return 过滤条件
     */
    private QFilter getCostAccountPermFilter(SetFilterEvent e) {
        // 从过滤事件中获取已选择的核算组织
        FilterColumnSetFilterEvent orgArgs = (FilterColumnSetFilterEvent) e;
        // The cast assumes the column event is a FilterColumnSetFilterEvent; only the first
        // calorg.name value is used.
        List<Object> calorgFilterValue = orgArgs.getCommonFilterValue("calorg.name");
        String calorg = null;
        if (calorgFilterValue != null && calorgFilterValue.size() > 0) {
            calorg = String.valueOf(calorgFilterValue.get(0));
        }
        // This default remains only when the permission list is non-null but empty.
        QFilter q = new QFilter("id", "=", 0);
        if (StringUtils.isNotEmpty(calorg)) {
            // The chosen value must be numeric text, because it is parsed straight to Long as the
            // calorg id.
            q = new QFilter("calorg", "=", Long.valueOf(calorg));
        } else {
            // 未选择核算组织时，按用户有权限的核算组织查成本账簿
            Long userId = Long.valueOf(RequestContext.get().getUserId());

            List<Long> list = PermissionHelper.getUserPermOrgs(userId, "cal_costadjust_subentity", "47150e89000000ac");
            // A null list means no limit, so null is returned and the enable condition below is
            // skipped as well.
            if (list == null) {
                q = null;
            } else if (list.size() > 0) {
                q = new QFilter("calorg", "in", list);
            }
        }
        if (q != null) {
            // and() changes q in place, so every non-null result also requires enable = "1".
            q.and(new QFilter("enable", "=", "1"));
        }
        return q;
    }

    /**
     * 剔除过滤成本账簿F7(成本账簿+计算组织)（通过明细行）
     *
     * @param e
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        super.filterContainerBeforeF7Select(e);
        if ("costaccount.name".equals(e.getFieldName()) || "costaccount.number".equals(e.getFieldName()) || "costaccount.id".equals(e.getFieldName())) {
            // The cached value was written by afterBindData, so this picker follows the
            // organization shown at the last bind.
            String orgId = this.getPageCache().get("cal_orgid");
            //核算组织，成本账簿过滤条件
            QFilter q = QFilter.of("1 = 1");//default true
            if (orgId == null || "".equals(orgId)) { //如果没有选择核算组织，核算组织可选成员，根据实际权限过滤
                // With no cached organization, three filters are added: calorg in the permitted
                // ids (or 1 = 1 when all are permitted), enable = "1", and the 1 = 1 default.
                e.addCustomQFilter(this.getCostAccountFilter());
            } else {
                // For a cached "123", this gives "calorg = 123" together with enable = "1".
                q = new QFilter("calorg", "=", Long.valueOf(orgId));
            }
            e.addCustomQFilter(new QFilter("enable", "=", "1"));
            e.addCustomQFilter(q);
        }
        if ("calorg.name".equals(e.getFieldName()) || "calorg.number".equals(e.getFieldName()) || "calorg.id".equals(e.getFieldName())) {
            e.addCustomQFilter(this.getCalOrgPermFilter());
        }
    }

    /**
     * 成本账簿根据有权限的组织过滤
     *
     * @return 过滤条件
     */
    private QFilter getCostAccountFilter() {
        List<Long> list = this.getPermOrgIds();
        QFilter q = QFilter.of("1 = 1");
        // Null means all organizations, which keeps 1 = 1; an empty list still becomes "calorg in"
        // an empty list.
        if (list != null) {
            q = new QFilter("calorg", "in", list);
        }
        return q;
    }

    /**
     * 根据当前用户有权限的组织过滤核算组织
     *
     * @return 过滤条件
     */
    private QFilter getCalOrgPermFilter() {
        List<Long> permOrgs = this.getPermOrgIds();
        // Here null and an empty list are treated the same and both return 1 = 1.
        if (permOrgs == null || permOrgs.isEmpty()) {
            return QFilter.of("1 = 1");
        }
        // 使用当前用户权限内的核算组织过滤
        return new QFilter("id", "in", permOrgs);
    }

    private List<Long> getPermOrgIds() {
        Long userId = Long.valueOf(RequestContext.get().getUserId());

        String appId = AppMetadataCache.getAppInfo("cal").getId();
        // Permission is checked on "cal_getcostprice_log" within the "cal" app.
        HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId, appId,
                "cal_getcostprice_log", "47150e89000000ac");

        if (!rs.hasAllOrgPerm()) {
            return rs.getHasPermOrgs();
        }
        return null;
    }

    @Override
    public void afterBindData(EventObject e) {
        List<Long> orgValues = getSelectedMainOrgIds();
        boolean orgNotNull = orgValues != null && orgValues.size() > 0;
        Object orgId = "";
        // Only the first selected main organization is kept.
        if (orgNotNull)
            orgId = orgValues.get(0);
        // The value is rewritten on every bind, as "" when nothing is selected, which the F7
        // handler treats as no organization.
        getPageCache().put("cal_orgid", orgId.toString());
        super.afterBindData(e);
    }



}
