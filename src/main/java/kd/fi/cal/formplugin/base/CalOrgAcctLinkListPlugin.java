/*
 * Keeps the cost account filter on this list tied to the accounting org the user picks.
 * afterBindData and filterContainerInit store the chosen org id and an all-org flag in the page
 * cache under "cal_orgid" and "cal_allOrg". filterContainerInit compares the new values with the
 * cached ones to set orgClick. When orgClick is set, the cost account column gets its first combo
 * item as default again, and a search click drops any "costaccount.id" custom filter. The
 * set-filter and F7 hooks limit cost accounts and orgs to the chosen org or, with none chosen, to
 * the orgs the user has permission for.
 */
package kd.fi.cal.formplugin.base;

import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterColumnSetFilterEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.cal.common.constant.CalPeriodCustomCompareConst;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.util.FilterContainerUtil;

public class CalOrgAcctLinkListPlugin extends AbstractListPlugin {

    /**
     * Set in filterContainerInit when the selected org differs from the cached one, and cleared
     * there when it does not or when the all-org case applies.
     */
    private boolean orgClick = false;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The page cache flag makes the first filterContainerInit after opening apply a default
        // cost account; filterContainerInit sets it back to "false" when it finishes.
        getPageCache().put("cal_isinit", "true");
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        // Only the cost account number column is limited by org, and the ordering lists enabled
        // accounts first and, within those, main accounts first.
        if (getCostAcctFilterName().equals(args.getFieldName())) {
            args.addCustomQFilter(getCostaccountFilter(args));
            args.setOrderBy("enable desc,ismainaccount desc");
        }
    }
    /**
     * 点击查询按钮
     **/
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // orgClick holds the value left by the last filterContainerInit, so a cost account chosen
        // for the previous org is removed from the query instead of being combined with the new
        // org.
        if (orgClick) {
            // 清理组织更改清理默认成本账簿
            FilterContainerUtil.deleteCustomFilter(args,
                "costaccount.id");
        }
    }

    /**
     * 初始化过滤面板
     *
     * @param args 参数
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {

        // 首次打开界面标识
        boolean isInit = "true".equals(getPageCache().get("cal_isinit"));
        // When there are no control filters, the org tracking is skipped, and orgClick and the
        // cached org values keep what they held before.
        ControlFilters filters = getControlFilters();
        if (filters != null) {
            //组织值
            List<Object> orgValues = filters.getFilter("calorg.id");
            // A non-empty "org.id" filter takes precedence over "calorg.id".
            List<Object> orgIdValues = filters.getFilter("org.id");
            if (orgIdValues != null && !orgIdValues.isEmpty()) {
                orgValues = orgIdValues;
            }
            boolean orgNotNull = orgValues != null && orgValues.size() > 0;
            String oldOrgId = getPageCache().get("cal_orgid");
            // An empty string stands for "no org" so that toString() below never fails, and only
            // the first selected org is used as the id.
            Object orgId = "";
            if (orgNotNull) {
                orgId = orgValues.get(0);
            }
            // 更换主组织
            if (!orgId.toString().equals(oldOrgId)) {
                // A null cached id never equals the current string, so it also counts as an org
                // change.
                orgClick = true;
            } else {
                orgClick = false;
            }
            // All-org means more than one org selected or none at all; for example, [101, 102]
            // gives orgId 101 and isAllOrg true.
            Boolean isAllOrg =
                orgValues != null && orgValues.size() > 1 || StringUtils.isEmpty(orgId.toString());
            boolean oldIsAllOrg = Boolean.parseBoolean(getPageCache().get("cal_allOrg"));
            // 组织全由非全部组织 false -> true 第一次切换不需要校验
            if (isAllOrg && oldIsAllOrg) {
                // Moving from one all-org selection to another keeps the chosen account even if
                // the first id changed, e.g. [101,102] to [103,104].
                orgClick = false;
            }
            // The cached id is what the next call compares against, and
            // filterContainerBeforeF7Select reads it too.
            getPageCache().put("cal_orgid", orgId.toString());
            getPageCache().put("cal_allOrg", isAllOrg.toString());
        }

        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : filterColumns) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // The default is replaced only on first open or after an org change, so an account the
            // user picked survives other filter edits.
            if (getCostAcctFilterName().equals(fieldName) && (isInit || orgClick)) {
                List<ComboItem> listComItem = commonFilterColumn.getComboItems();
                if (listComItem != null && listComItem.size() > 0) {
                    commonFilterColumn.setDefaultValue(listComItem.get(0).getValue());
                }
            }
        }
        // Later calls rely on orgClick alone to decide whether to reset the default.
        getPageCache().put("cal_isinit", "false");
    }

    /**
     * 重写F7 选择组织
     *
     * @param e 事件
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        // All three cost account keys get the same restriction, so F7 on number, name or id shows
        // the same accounts.
        if ("costaccount.name".equals(e.getFieldName()) || "costaccount.number".equals(e.getFieldName()) || "costaccount.id".equals(e.getFieldName())) {
            String orgId = getPageCache().get("cal_orgid");
            QFilter q = QFilter.of("1 = 1");
            // With a cached org the accounts are limited to that org; otherwise q stays match-all
            // and the permission filter does the limiting; enable = "1" is added in both cases.
            if (orgId != null && !"".equals(orgId)) {
                q = new QFilter("calorg", "=", Long.valueOf(orgId));
            } else {
                /*
                 * 如果没有选核算组织
                 */
                e.addCustomQFilter(getCostAccountFilter());
            }
            e.addCustomQFilter(new QFilter("enable", "=", "1"));
            e.addCustomQFilter(q);
        } else if ("calorg.name".equals(e.getFieldName()) || "calorg.number".equals(e.getFieldName()) || "calorg.id".equals(e.getFieldName())) {
            // The org F7 filters org records by their own id, while cost accounts above are
            // filtered by their calorg field.
            e.addCustomQFilter(getCalOrgFilter());
        }
    }

    public String getCostAcctFilterName() {
        return "costaccount.number";
    }

    public String getOrgFilterName() {
        // Builds the column key from the main org field of the list's bill entity; for example,
        // main org "calorg" gives "calorg.number".
        String mainOrg = EntityMetadataCache.getDataEntityType(((ListView) this.getView()).getBillFormId()).getMainOrg();

        return mainOrg + ".number";

    }

    /**
     * list中单据日期、入账日期拥有自定义期间选项，而账单类的相关单据不允许此次过滤项 所以在此处进行覆写，对于单据类字段而言，需要重写这个方法
     *
     * @param args
     */
    @Override
    public void listColumnCompareTypesSet(final ListColumnCompareTypesSetEvent args) {
        super.listColumnCompareTypesSet(args);
        if ("bookdate".equals(args.getListFieldKey()) || "writeoffdate".equals(args.getListFieldKey())) {
            // Removes the custom period compare types from these two date columns and leaves the
            // other compare types as they are.
            args.getListColumnCompareTypes().removeIf(type -> CalPeriodCustomCompareConst.isCustomCompare(type.getId()));
        }
    }

    private QFilter getCostaccountFilter(SetFilterEvent e) {
        // The cast requires the event to be a FilterColumnSetFilterEvent.
        FilterColumnSetFilterEvent orgArgs = (FilterColumnSetFilterEvent) e;
        // Reads the main org filter column, of which only the first value is used.
        List<Object> calorgFilterValue = orgArgs.getCommonFilterValue(getOrgFilterName());
        String calorg = null;
        if (calorgFilterValue != null && calorgFilterValue.size() > 0) {
            calorg = String.valueOf(calorgFilterValue.get(0));
        }
        QFilter filter = QFilter.of("1 = 1");
        if (StringUtils.isNotEmpty(calorg)) {
            // The org condition is added to the match-all filter, e.g. "1 = 1 and calorg = 101".
            filter.and("calorg", "=", Long.valueOf(calorg));
        } else {
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            // With no org selected, accounts are limited to orgs the user has permission for. A
            // null list (all orgs) leaves the match-all filter; an empty one matches no account.
            List<Long> list = PermissionHelper.getUserPermOrgs(userId, ((ListView) this.getView()).getBillFormId(), "47150e89000000ac");
            if (list != null) {
                filter = new QFilter("calorg", "in", list);
            }
        }
        return filter;
    }

    private QFilter getCostAccountFilter() {
        // A null list means all-org permission and leaves q as match-all.
        List<Long> list = getAllPermOrgs();
        QFilter q = QFilter.of("1 = 1");
        if (list != null) {
            q = new QFilter("calorg", "in", list);
        }
        return q;
    }

    private QFilter getCalOrgFilter() {
        List<Long> list = getAllPermOrgs();
        QFilter q = QFilter.of("1 = 1");
        if (list != null) {
            q = new QFilter("id", "in", list);
        }
        return q;
    }

    private List<Long> getAllPermOrgs() {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String appInnerId = AppMetadataCache.getAppInfo("cal").getId();
        // The permission check uses the "cal" app and the "cal_costadjust_subentity" entity,
        // whatever the list's own form is; getCostaccountFilter uses the list's bill form id
        // instead.
        HasPermOrgResult rs =PermissionServiceHelper.getAllPermOrgs(userId, appInnerId, "cal_costadjust_subentity", "47150e89000000ac");
        // Returns null for all-org permission; every caller in this class reads null as "no
        // restriction".
        if (!rs.hasAllOrgPerm()) {
            return rs.getHasPermOrgs();
        } else {
            return null;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Computes the same org id and all-org flag as filterContainerInit, from the selected main
        // org ids, and caches them before the base binding runs.
        List<Long> orgValues = this.getSelectedMainOrgIds();
        boolean orgNotNull = orgValues != null && orgValues.size() > 0;
        Object orgId = "";
        if (orgNotNull) {
            orgId = orgValues.get(0);
        }
        Boolean isAllOrg = orgValues != null && orgValues.size() > 1 || StringUtils.isEmpty(orgId.toString());
        getPageCache().put("cal_orgid", orgId.toString());
        getPageCache().put("cal_allOrg", isAllOrg.toString());
        super.afterBindData(e);
    }

}
