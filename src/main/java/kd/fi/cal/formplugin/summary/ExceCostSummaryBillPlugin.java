/*
 * Drives a period-end balance exception report and turns its rows into cost adjustment bills.
 * Opening the form or changing a condition fills the org, cost account, currency and period
 * fields. A query builds balance and adjustment filters and runs an AlgoX job on a background
 * thread. That thread caches the result and stores its id in the page cache, and onProgress later
 * reads the id to fill entryentity. Export classifies the selected rows and builds bills through
 * calculateAdjust; export and delete both dispatch background jobs. doService runs the same query
 * and export without a form, from a parameter map. Page-cache keys such as sumType, amtPrecision,
 * currencyfilter and defaultperiodid carry state between events.
 */
package kd.fi.cal.formplugin.summary;

import com.alibaba.fastjson.JSONObject;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.JoinDataSetX;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.entity.property.UserProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.macc.thread.MaccTaskType;
import kd.bos.ext.macc.thread.MaccThreadHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.balance.BalanceUncompressHelper;
import kd.fi.cal.business.helper.ExceCostHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBillDiffTypeEnum;
import kd.fi.cal.common.enums.SumTypeEnum;
import kd.fi.cal.common.function.MatchCalRangeDataXFunction;
import kd.fi.cal.common.helper.BillNoHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.ReportF7Helper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.helper.profitcenter.ProfitCenterCommomHelper;
import kd.fi.cal.common.util.ArrayUtils;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.common.util.DynamicObjectUtils;
import kd.fi.cal.common.util.ReportUtil;
import kd.fi.cal.formplugin.calculate.in.MatFromToFilter;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;
import kd.fi.cal.formplugin.summary.service.ExceCostQueryFilterParam;

/**
 * 成本异常汇总生成成本调整单
 * 期末余额汇报表
 * Form plugin that loads calculation-balance rows with their matching cost-adjustment amounts into
 * entryentity and can keep only rows whose period-end quantity and cost disagree.
 * 成本结余异常数据查询表单插件
 * Form plugin for the exception cost summary. It filters the F7 pickers and assembles cost
 * adjustment bills with their entries from balance data.
 */
public class ExceCostSummaryBillPlugin extends SchemeSettingPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, ProgresssListener {

    private static final Log logger = LogFactory.getLog(ExceCostSummaryBillPlugin.class);

    /**
     * Permission item identifiers for export and delete. doExportBillOperation and
     * doDeleteBillOperation pass the same literals to chkExportBillPermission, so a change here
     * has to be repeated at those two calls.
     */
    private static final String EXPORT_BILL = "08Q=15+7DA21";
    private static final String DELETE_BILL = "08Q=4ALTPZ/E";
    /**
     * Operation keys that afterDoOperation switches on. The switch uses literal strings, so these
     * constants and the case labels must stay equal.
     */
    private static final String QUERY = "query";
    private static final String REFRESH = "refresh";
    private static final String EXPORTBILL = "exportbill";
    private static final String DELETEBILL = "deletebill";
    /**
     * Model keys of the query-condition fields. Most methods read these fields through the same
     * literals, so renaming a field on the form needs those literals changed as well as these
     * constants.
     */
    private static final String CALORG = "calorgfilter";
    private static final String COSTACCOUNT = "costaccountfilter";
    private static final String PERIOD = "periodfilter";
    private static final String STORAGEORG = "storageorgunitfilter";
    private static final String WAREHOUSE = "warehousefilter";
    private static final String LOCATION = "locationfilter";
    private static final String MATERIALFROM = "materialfrom";
    private static final String MATERIALTO = "materialto";
    private static final String CURRENCY = "currencyfilter";
    private static final String ISEXCEDATA = "isexcedata";
    private static final String QUANTITY = "quantityfilter";
    private static final String AMOUNT = "amountfilter";
    private static final String AFTERAMOUNT = "afteramount";
    private static final String SUMTYPE = "sumType";
    private static final String QFILTER = "qfilter";
    private static final String EXPORTFLAG = "exportflag";
    private static final String ISEXPORTBILL = "isexportbill";
    private static final String AMT_PRECISION = "amtPrecision";
    private static final String LOT = "lotfilter";
    private static final String PROJECT = "projectfilter";
    private static final String CONFIGUREDCODE = "configuredcodefilter";
    private static final String CALRANGE = "calrangefilter";
    private static final String NOTEMPTY_GROUPFIELD = "calrangeid";
    private static final String PARTITIONSIZE = "partitionsize";
    private static final String EXPTYPE = "exptype";
    /**
     * Right-hand columns taken from the balance-to-adjustment join in doDetailJoinOperation.
     * exportflagbak is appended there, the result is grouped on the other columns, and margin is
     * summed.
     */
    private static final String[] fields2 = new String[]{"balanceid","costadjustbillid","costadjustbillno","exportflag","margin"};
    /**
     * Row count equal to the flush size of the grid loaders: loadDetailRowData and
     * loadGroupByRowData write their TableValueSetter to the grid each time it reaches 1000 rows.
     */
    private static final int BATCHSIZE = 1000;
    /**
     * Always part of the group keys in groupByDivideAndDimension, so grouped rows never merge
     * different materials or owner types, whatever divide basis a calculation range uses.
     */
    private static final String[] special = {"material", "ownertype"};
    /**
     * Page-cache key that carries the progress percentage, as a string, from the query steps to
     * onProgress. The code uses the literal rather than this constant.
     */
    private static final String BAR_KEY = "processbar_key";
    /**
     * Key of the multi-select profit-center condition. buildBalanceFilter falls back to the profit
     * centers of mulprofitcentergroup when it is empty.
     */
    private static final String PROFIT_CENTER = "mulprofitcenter";
    /**
     * Balance entity chosen once, when the class loads: cal_bal for the new balance model,
     * cal_balance otherwise. addMapRow uses it to decide which extended fields exist on the
     * balance rows it copies.
     */
    public static final String CAL_BALANCE = CalBalanceModelHelper.isNewBalance() ? "cal_bal" : "cal_balance";

    /**
     * Filter grid for user-defined conditions on balance fields. Its condition is saved to
     * filter_tag before operations and is folded into the balance filter by getFilter.
     */
    private static final String DYNAMIC_GRID = "commonfs";
    /**
     * Fields removed from the common filter grid after the type checks in setCommonFs, for both
     * balance models.
     */
    public static final String[] commonfs_ignore = {"configuredcode", "project", "accsys", "lot", "profitcenter", "calpolicy",
            "costaccount", "invtype", "bizdate", "location", "calrange", "bookdate", "period"};
    /**
     * Fields of cal_bal that the common filter grid must not offer when the new balance model is
     * active. setCommonFs skips every key listed here.
     */
    private static final String[] BAL_IGNORE = {"costaccount", "storageorgunit", "ownertype", "owner", "material",
            "mversion", "assist", "lot", "warehouse", "location", "invtype", "invstatus", "project", "wbs", "configuredcode",
            "tracknumber", "profitcenter", "costelement", "costsubelement", "accounttype", "caldimension", "calorg",
            "isstandardcost", "stocktype", "periodid", "keycol"};
    /**
     * The same exclusion list for the old cal_balance entity. It also hides accsys, calpolicy and
     * calrange, and has no keycol.
     */
    private static final String[] BALANCE_IGNORE = {"costaccount", "storageorgunit", "ownertype", "owner", "material",
            "mversion", "assist", "lot", "warehouse", "location", "invtype", "invstatus", "project", "wbs", "configuredcode",
            "tracknumber", "profitcenter", "costelement", "costsubelement", "accounttype", "caldimension", "calorg",
            "isstandardcost", "stocktype", "periodid", "accsys", "calpolicy", "calrange"};

    /**
     * Hooks up the F7 pickers, the grid hyperlink and the progress bar. The progress listener
     * matters: onProgress is the only place that turns the cached query result into grid rows.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addF7Listener(this, CALORG, COSTACCOUNT, PERIOD, STORAGEORG, WAREHOUSE, LOCATION, "billtype",
                MATERIALFROM, MATERIALTO, CALRANGE, PROFIT_CENTER);
        EntryGrid entryentity = this.getView().getControl("entryentity");
        entryentity.addHyperClickListener(this);
        ProgressBar bar = this.getView().getControl("progressbarap");
        bar.addProgressListener(this);
    }

    /**
     * getControl returns null for keys that are not on the form, so absent pickers in the list are
     * skipped instead of failing registration.
     */
    private void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        for (String str : f7Name) {
            BasedataEdit f7Control = this.getView().getControl(str);
            if (null != f7Control) {
                f7Control.addBeforeF7SelectListener(form);
            }
        }

    }

    /**
     * Opens the cost adjustment bills behind a row's bill-number link. Ids come from
     * costadjustbillids_tag when it is set, else from costadjustbillids, as a comma list. One
     * distinct non-zero id opens that bill for editing; several open a list filtered to them.
     */
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        if ("costadjustbillno".equals(fieldName)) {
            int rowIndex = evt.getRowIndex();
            String costadjustbillids = (String) this.getModel().getValue("costadjustbillids", rowIndex);
            String costadjustbillids_tag = (String) this.getModel().getValue("costadjustbillids_tag", rowIndex);
            // The _tag column wins whenever it is not empty; the plain column is only the
            // fallback.
            costadjustbillids = !StringUtils.isEmpty(costadjustbillids_tag) ? costadjustbillids_tag : costadjustbillids;
            String[] costadjustbillidsarr = costadjustbillids.split(",");
            Set<Long> ids = new HashSet<>(16);
            Long singleId = null;
            LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();

            for (String s : costadjustbillidsarr) {
                if (!StringUtils.isEmpty(s)) {
                    Long id = Long.parseLong(s);
                    singleId = id;
                    // Zero ids are skipped, so a list '15,0,16' yields ids 15 and 16 and opens the
                    // list view. A list containing no other ids opens nothing.
                    if (id != 0L) {
                        linkQueryPkIdCollection.addLinkQueryPkId(id);
                        ids.add(id);
                    }
                }
            }

            if (ids.isEmpty()) {
                return;
            }

            // singleId holds the last parsed id. With exactly one distinct id it names the bill to
            // open in a new main tab in edit status.
            if (ids.size() == 1 && singleId != null) {
                BillShowParameter param = new BillShowParameter();
                param.setFormId("cal_costadjust_subentity");
                param.setPkId(singleId);
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.setStatus(OperationStatus.EDIT);
                this.getView().showForm(param);
            } else {
                // More than one bill: a list of the subentity form in the cal app, restricted by
                // an id-in filter. Its filter panels are hidden and the ids are also passed as
                // link-query keys.
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setShowFilter(false);
                showParameter.setShowQuickFilter(false);
                showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", ids));
                showParameter.setBillFormId("cal_costadjust_subentity");
                showParameter.setAppId("cal");
                showParameter.setLinkQueryPkIdCollection(linkQueryPkIdCollection);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * Seeds the query conditions when the form opens. The user and org ids go to the page cache
     * for later permission checks and bill creators. The calculation org comes from the user's
     * permitted orgs, and the cost account, currency and period follow from it.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        long orgId = RequestContext.get().getOrgId();
        long userId = Long.parseLong(RequestContext.get().getUserId());
        this.getPageCache().put("userId", String.valueOf(userId));
        this.getPageCache().put("orgId", String.valueOf(orgId));
        //获取用户有权限的核算组织
        List<Long> calorgList = PermissionHelper.getUserPermOrgs(userId, "cal_excebalancesumlist", "47150e89000000ac");
        // The current org is used when it is permitted, otherwise the first permitted org. For
        // example, permitted [7, 9] with current org 9 keeps 9; with current org 5 it picks 7. An
        // empty list leaves both fields unset.
        if (null != calorgList && calorgList.size() > 0) {
            if (calorgList.contains(orgId)) {
                this.getModel().setValue("calorgfilter", orgId);
                this.getModel().setValue("mainorg", orgId);

            } else {
                this.getModel().setValue("calorgfilter", calorgList.get(0));
                this.getModel().setValue("mainorg", calorgList.get(0));
            }
            this.getView().updateView("calorgfilter");
            this.getView().updateView("mainorg");

        }
        // A null list from the helper makes the current org the default for both calorgfilter and
        // mainorg.
        if (calorgList == null) {
            this.getModel().setValue("calorgfilter", orgId);
            this.getModel().setValue("mainorg", orgId);
        }
        // The cost account is resolved from the org that OrgHelper maps for this user. That org
        // can differ from the one set just above.
        Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, orgId, "cal_excebalancesumlist");
        setCostAccountByCalOrg(calOrgId);

        // flexpanelap1 stays expanded, and advconap and flexpanelap stay hidden, until
        // afterDoOperation handles the first query or refresh.
        Container container = this.getControl("flexpanelap1");
        container.setCollapse(false);
        this.getView().setVisible(false, new String[]{"advconap"});
        this.getView().setVisible(false, new String[]{"flexpanelap"});

        setCommonFs();

        // Passes false, so opening the form sets the visibility of exptype without clearing its
        // value.
        refreshExpTypeVisibility(false);
    }

    /**
     * Before any operation the filter grid condition is written to filter_tag, so a saved scheme
     * captures it and releaseDynamicFilter can restore it. entryentity is also listed under
     * removeEntities in the page cache.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);
        saveDynamicFilter();
        getPageCache().put("removeEntities", "entryentity,");
    }

    /**
     * After a scheme loads, the currency and current period are recomputed from its cost account,
     * the export and delete buttons are re-evaluated, and the grid condition is restored.
     * costAccountChange must run first because it resets defaultperiodid, which periodChange
     * compares against.
     */
    @Override
    protected void afterSelScheme() {
        super.afterSelScheme();
        costAccountChange();
        periodChange();
        releaseDynamicFilter();
    }

    /**
     * A newly added scheme starts with an empty user condition instead of keeping the one still
     * shown in the grid.
     */
    private void releaseCommonFs() {
        FilterGrid filterGrid = this.getView().getControl(DYNAMIC_GRID);
        filterGrid.SetValue(new FilterCondition());
    }

    @Override
    protected void afterAddScheme() {
        super.afterAddScheme();
        releaseCommonFs();
    }

    /**
     * Serializes the grid condition to JSON in filter_tag; releaseDynamicFilter reverses this with
     * fromJsonString.
     */
    private void saveDynamicFilter() {
        FilterGrid filterGrid = this.getView().getControl(DYNAMIC_GRID);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        String filterString = SerializationUtils.toJsonString(filterGridState.getFilterCondition());
        this.getModel().setValue("filter_tag", filterString);
    }

    /**
     * The grid is emptied first, so a blank filter_tag leaves no condition from the previous
     * scheme behind.
     */
    private void releaseDynamicFilter() {
        FilterGrid filterGrid = this.getView().getControl(DYNAMIC_GRID);
        filterGrid.SetValue(new FilterCondition());

        String filter = (String) this.getModel().getValue("filter_tag");
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(filter)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
            filterGrid.SetValue(filterCondition);
        }
    }

    /**
     * 设置通用条件过滤
     */
    private void setCommonFs() {
        try {
            ExceCostSummaryBillPlugin.this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap_common"});
            String entityName;
            // The balance model decides both the ignore list and the entity whose fields are
            // scanned.
            boolean newBalance = CalBalanceModelHelper.isNewBalance();
            // 以下字段不支持过滤
            String[] fix_fields;
            if (newBalance) {
                fix_fields = BAL_IGNORE;
            } else {
                fix_fields = BALANCE_IGNORE;
            }
            final Set<String> exFieldSet = new HashSet<>(Arrays.asList(fix_fields));
            MainEntityType type;
            if (newBalance) {
                type = (MainEntityType) MetadataServiceHelper.getDataEntityType("cal_bal");
            } else {
                type = (MainEntityType) MetadataServiceHelper.getDataEntityType("cal_balance");
            }
            Map<String, IDataEntityProperty> allFields = type.getAllFields();
            IDataEntityProperty pro = null;
            final Set<String> fsCol = new HashSet<>(32);
            // Walks every field of the balance entity. Only keys that survive both the type test
            // and the ignore list enter fsCol.
            for (Map.Entry<String, IDataEntityProperty> field : allFields.entrySet()) {
                pro = field.getValue();
                // 基础属性，数量和金额类型属性
                if (pro instanceof UnitProp || pro instanceof LongProp || pro instanceof IntegerProp ||
                        pro instanceof QtyProp || pro instanceof DecimalProp ||
                        pro instanceof AmountProp || pro instanceof UserProp || pro instanceof CurrencyProp || pro instanceof BigIntProp
                        || pro instanceof TimeProp || pro instanceof DateTimeProp
                        || (!kd.bos.dataentity.utils.StringUtils.isEmpty(field.getKey()) && field.getKey().startsWith("sub_"))
                ) {
                    continue;
                }
                if (!exFieldSet.isEmpty()) {
                    if (exFieldSet.contains(field.getKey())) {
                        continue;
                    }
                }
                fsCol.add(field.getKey());
            }
            if (exFieldSet.isEmpty()) {
                fsCol.clear();
            }
            fsCol.removeAll(new ArrayList<>(Arrays.asList(commonfs_ignore)));
            final Set<String> finalFsCol = fsCol;
            if (finalFsCol.isEmpty()) {
                ExceCostSummaryBillPlugin.this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap_common"});
            }
            if (newBalance) {
                entityName = "cal_bal";
            } else {
                entityName = "cal_balance";
            }
            // The predicate keeps a generated column when the part of its fieldName before the
            // first dot is in fsCol, so 'warehouse.name' follows 'warehouse'. Columns from
            // subentryentity, subentryentityest or subentrycostelement are always rejected.
            setCols4FilterGrid(entityName, DYNAMIC_GRID, new Predicate<Map<String, Object>>() {

                @Override
                public boolean test(Map<String, Object> info) {
                    boolean result = false;
                    String fieldName = (String) info.get("fieldName");
                    String entryEntity = (String) info.get("entryEntity");
                    if (fieldName != null) {
                        String[] splitName = fieldName.split("\\.");
                        if (finalFsCol.contains(splitName[0])) {
                            result = true;
                        }
                    }
                    if (!kd.bos.dataentity.utils.StringUtils.isEmpty(entryEntity)) {
                        if ("subentryentity".equals(entryEntity)
                                || "subentryentityest".equals(entryEntity)
                                || "subentrycostelement".equals(entryEntity)) {
                            result = false;
                        }
                    }
                    return result;
                }
            });
        } catch (Exception e) {
            ExceCostSummaryBillPlugin.this.getView().showErrorNotification(ResManager.loadKDString("", "", "", new Object[0]));
        }
    }

    /**
     * Resets the grid's condition, then replaces its columns. A blank entity name gives none.
     * Otherwise the entity's filter columns are built without alias-empty, compare-type or
     * base-data-id entries and kept only where the predicate accepts them. The entity number is
     * set too, so getFilter can later build a QFilter against it.
     */
    private void setCols4FilterGrid(String entityName, String grid, Predicate<Map<String, Object>> predicate) {
        FilterGrid filterGrid = this.getView().getControl(grid);
        filterGrid.SetValue(new FilterCondition());
        if (org.apache.commons.lang3.StringUtils.isBlank(entityName)) {
            filterGrid.setFilterColumns(new ArrayList<>());
        } else {
            MainEntityType entityType = (MainEntityType) MetadataServiceHelper.getDataEntityType(entityName);
            GetFilterFieldsParameter filterFieldsParameter = new GetFilterFieldsParameter(entityType);
            filterFieldsParameter.setNeedAliasEmptyFieldProp(false);
            filterFieldsParameter.setNeedFieldCompareType(false);
            filterFieldsParameter.setNeedBasedataIdField(false);
            List<Map<String, Object>> cols = EntityTypeUtil.createFilterColumns(filterFieldsParameter).stream()
                    .filter(predicate).collect(Collectors.toList());
            filterGrid.setEntityNumber(entityType.getName());
            filterGrid.setFilterColumns(cols);
        }
    }

    /**
     * Fills the account-dependent fields for a calculation org: cost account, currency from the
     * account's policy, calsystem, calpolicy and the current period. It caches the current period
     * id as defaultperiodid (0 when there is none), plus the currency id and its amount precision.
     * With no account, only costaccountfilter is cleared.
     */
    private void setCostAccountByCalOrg(Long calOrg) {
        DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrg);
        if (costAccount != null) {
            DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy", "id,currency",
                    new QFilter("id", "=", costAccount.getLong("calpolicy")).toArray());
            getModel().setValue("costaccountfilter", costAccount.getLong("id"));
            if (coll != null && coll.size() > 0)
                getModel().setValue("currencyfilter", ((DynamicObject) coll.get(0)).get("currency"));
            if (costAccount.get("calsystem") != null) {
                this.getModel().setValue("calsystem", costAccount.get("calsystem"));
            }
            if (costAccount.get("calpolicy") != null) {
                this.getModel().setValue("calpolicy", costAccount.get("calpolicy"));
            }
            // The current period becomes the default; periodChange enables export and delete only
            // while the selected period equals it.
            DynamicObject period = PeriodHelper.getCurrentPeriod(costAccount.getLong("id"));
            long periodid = 0;
            if (period != null) {
                periodid = period.getLong("id");
                this.getModel().setValue("periodfilter", period.getPkValue());

            }
            this.getPageCache().put("defaultperiodid", String.valueOf(periodid));
            Long policyID = costAccount.getLong("calpolicy");
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(policyID, "cal_bd_calpolicy");
            DynamicObject currency = obj.getDynamicObject("currency");

            Long currencyid = currency.getLong("id");
            this.getPageCache().put("currencyfilter", currencyid.toString());
            // amtPrecision is read back by calculateAdjust and createCostAdjDetail when they round
            // allocated amounts on the form path.
            this.getPageCache().put("amtPrecision", String.valueOf(currency.getInt("amtprecision")));
            periodChange();
        } else {
            getModel().setValue("costaccountfilter", null);
        }

    }

    /**
     * Dispatches field changes. rowIndex is taken from the first change-set entry and only matters
     * for afteramount. Org and cost-account changes clear the calculation range, whose picker is
     * filtered by cost account; an org change also clears the profit-center selection.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String propertyName = property.getName();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if ("calorgfilter".equals(propertyName)) {// 核算组织
            calOrgChanged();
            this.getModel().setValue("calrangefilter", null);
            ReportUtil.clearProfitCenterOrGroup(this.getModel());
        } else if ("costaccountfilter".equals(propertyName)) {// 成本账簿
            costAccountChange();
            this.getModel().setValue("calrangefilter", null);
        } else if ("periodfilter".equals(propertyName)) {// 期间
            periodChange();
        } else if ("materialfrom".equals(propertyName)) {
            materialFromChange();
        } else if ("isexcedata".equals(propertyName)) {
            qtyAndAmtChange();
        } else if ("sumtype".equals(propertyName)) {
            sumTypeChange();
        } else if ("afteramount".equals(propertyName)) {
            afterAmountChange(rowIndex);
        } else if ("biztype".equals(propertyName)) {
            biztypeChange(e);
        } else if ("storageorgunitfilter".equals(propertyName)) {
            storageOrgChanged();
        } else if ("warehousefilter".equals(propertyName)) {
            warehouseChanged();
        }
    }

    /**
     * Rejects inverted ranges before a value posts: the new bound comes from the event as a
     * string, the other bound from the model. An empty input is let through. For example, amtfrom
     * 10 while amtto is 5 is cancelled, the field redisplays its previous value and a tip is
     * shown.
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        Object source = e.getSource();
        if (source instanceof AmountEdit) {
            String value = (String) e.getValue();
            if (StringUtils.isEmpty(value)) {
                return;
            }
            String key = ((AmountEdit) source).getKey();
            if ("amtfrom".equals(key)) {
                BigDecimal amtFrom = new BigDecimal((String) e.getValue());
                BigDecimal amtTo = (BigDecimal) this.getModel().getValue("amtto");
                amtFromToChanged(e, key, amtFrom, amtTo);
            } else if ("amtto".equals(key)) {
                BigDecimal amtFrom = (BigDecimal) this.getModel().getValue("amtfrom");
                BigDecimal amtTo = new BigDecimal((String) e.getValue());
                amtFromToChanged(e, key, amtFrom, amtTo);
            }
        } else if (source instanceof DecimalEdit) {
            String value = (String) e.getValue();
            if (StringUtils.isEmpty(value)) {
                return;
            }
            String key = ((DecimalEdit) source).getKey();
            if ("qtyfrom".equals(key)) {
                BigDecimal qtyFrom = new BigDecimal((String) e.getValue());
                BigDecimal qtyTo = (BigDecimal) this.getModel().getValue("qtyto");
                qtyFromToChanged(e, key, qtyFrom, qtyTo);
            } else if ("qtyto".equals(key)) {
                BigDecimal qtyFrom = (BigDecimal) this.getModel().getValue("qtyfrom");
                BigDecimal qtyTo = new BigDecimal((String) e.getValue());
                qtyFromToChanged(e, key, qtyFrom, qtyTo);
            }
        }
    }

    /**
     * Compares only when both bounds are set; equal bounds pass.
     */
    private void amtFromToChanged(BeforeFieldPostBackEvent e, String key, BigDecimal amtFrom, BigDecimal amtTo) {
        if (amtFrom != null && amtTo != null && amtFrom.compareTo(amtTo) > 0) {
            e.setCancel(true);
            this.getView().updateView(key);
            String msg = ResManager.loadKDString("金额从必须小于等于金额至。", "ExceCostSummaryBillPlugin_29", "fi-cal-formplugin", new Object[0]);
            this.getView().showTipNotification(msg);
        }
    }

    /**
     * Same rule as amtFromToChanged for the quantity range; a missing bound leaves the other one
     * unchecked.
     */
    private void qtyFromToChanged(BeforeFieldPostBackEvent e, String key, BigDecimal qtyFrom, BigDecimal qtyTo) {
        if (qtyFrom != null && qtyTo != null && qtyFrom.compareTo(qtyTo) > 0) {
            e.setCancel(true);
            this.getView().updateView(key);
            String msg = ResManager.loadKDString("“数量从”必须小于等于“数量至”。", "ExceCostSummaryBillPlugin_40", "fi-cal-formplugin", new Object[0]);
            this.getView().showTipNotification(msg);
        }

    }

    /**
     * The location picker is filtered by the selected warehouses, so a warehouse change drops any
     * chosen locations.
     */
    private void warehouseChanged() {
        this.getModel().setValue("locationfilter", (Object) null);
    }

    /**
     * The warehouse picker depends on the storage orgs, so a storage-org change clears the
     * warehouses, which in turn clears the locations through warehouseChanged.
     */
    private void storageOrgChanged() {
        this.getModel().setValue("warehousefilter", (Object) null);
    }

    /**
     * Keeps a grid row's business type and bill type in step. A cleared business type is put back
     * to its previous value. Bill type is then set to the standard purchase-in type for A and to
     * the standard sale-out type for any other value.
     */
    private void biztypeChange(PropertyChangedArgs e) {
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        //业务类型被清空时恢复为原值
        if (newValue == null || "".equals((String) newValue)) {
            this.getModel().setValue("biztype", oldValue, rowIndex);
        }
        String biztype = (String) this.getModel().getValue("biztype");
        QFilter q = null;
        if (biztype.equals("A")) {
            q = new QFilter("number", "=", "im_PurInBill_STD_BT_S");
        } else {
            q = new QFilter("number", "=", "im_SalOutBill_STD_BT_S");
        }

        Long billtypeId = QueryServiceHelper.queryOne("bos_billtype", "id", q.toArray()).getLong("id");
        this.getModel().setValue("billtype", billtypeId, rowIndex);
    }

    /**
     * Storage orgs are always cleared. A chosen org becomes mainorg and drives
     * setCostAccountByCalOrg; a cleared org clears cost account, currency and period.
     */
    private void calOrgChanged() {
        DynamicObject calOrg = (DynamicObject) this.getModel().getValue("calorgfilter");
        this.getModel().setValue("storageorgunitfilter", (Object) null);
            if (calOrg != null) {
                this.getModel().setValue("mainorg", calOrg);
                setCostAccountByCalOrg((Long) calOrg.getPkValue());
            } else {
                this.getModel().setValue("costaccountfilter", (Object) null);
                this.getModel().setValue("currencyfilter", (Object) null);
                this.getModel().setValue("periodfilter", (Object) null);
            }


    }

    /**
     * Recomputes a row's margin as the entered adjusted amount minus the period-end actual cost.
     * For example, afteramount 120 against cost 100 gives margin 20. Export later uses this margin
     * as the amount to adjust.
     */
    private void afterAmountChange(int rowIndex) {
        BigDecimal afterAmount = (BigDecimal) this.getModel().getValue("afteramount", rowIndex);
        BigDecimal periodendactualcost = (BigDecimal) this.getModel().getValue("periodendactualcost", rowIndex);
        this.getModel().setValue("margin", afterAmount.subtract(periodendactualcost), rowIndex);
    }

    /**
     * Enables export and delete only for the cached default period. A null period is cleared and
     * the method returns; an empty cache counts as the default. Example: default 1001 with 1000
     * chosen disables both buttons and stores isDefaultperiodid 0.
     */
    private void periodChange() {
        DynamicObject entity = this.getModel().getDataEntity();
        DynamicObject period = entity.getDynamicObject("periodfilter");
        if(period == null){
            this.getModel().setValue("periodfilter", (Object)null);
            return;
        }
        //修改期间状态，则不能导出单据，以及不可以删除单据
        String defaultperiodid = this.getPageCache().get("defaultperiodid");
        long periodid = period.getLong("id");
        if(!StringUtils.isEmpty(defaultperiodid) && Long.parseLong (defaultperiodid) != periodid){
            this.getView().setEnable(Boolean.FALSE, new String[]{"exportbill"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"deletebill"});
            this.getPageCache().put("isDefaultperiodid","0");
        }else{
            this.getView().setEnable(Boolean.TRUE, new String[]{"exportbill"});
            this.getView().setEnable(Boolean.TRUE, new String[]{"deletebill"});
            this.getPageCache().put("isDefaultperiodid","1");
        }


    }


    //核算体系变动刷新币别方案与当前会计期间
    private void costAccountChange() {
        DynamicObject costAccountInfo = getModel().getDataEntity().getDynamicObject("costaccountfilter");
        //成本账簿为空则清楚账套信息
       if(costAccountInfo==null){
           this.getModel().setValue("calsystem", (Object)null);
           this.getModel().setValue("calpolicy", (Object)null);
           this.getModel().setValue("periodfilter", (Object)null);
           this.getModel().setValue("currencyfilter", (Object)null);
           return;
       }
        //设置币别方案的出来逻辑
        String policyID=costAccountInfo.getString("calpolicy.id");
        loadCurrencyData(policyID);
        //获取当前会计期间
        DynamicObject period= PeriodHelper.getCurrentPeriod(costAccountInfo.getLong("id"));
        if(period==null){
            this.getModel().setValue("periodfilter", (Object)null);
            return;
        }
        //设置当前会计期间的数据
        this.getModel().beginInit();
        this.getModel().setValue("periodfilter",period.getPkValue());
        this.getModel().endInit();
        this.getView().updateView("periodfilter");

        long periodid = period.getLong("id");
        //缓存默认期间，用于判断期间是否被修改
        this.getPageCache().put("defaultperiodid", String.valueOf(periodid));
    }

    /**
     * Turning the exceptions-only switch resets the quantity and amount conditions, re-evaluates
     * exptype and reruns the last cached query through doRefresh. The grid follows the switch
     * without a new query.
     */
    private void qtyAndAmtChange() {
        this.getModel().setValue("quantityfilter", "");
        this.getModel().setValue("amountfilter", "");
        this.refreshExpTypeVisibility();
        doRefresh();
    }

    private void sumTypeChange() {
        refreshExpTypeVisibility();
    }

    /**
     * 根据当前“汇总”选择控制“例外”字段显隐：
     * 只有 isexcedata 且汇总方式不是明细时才显示，隐藏时清空字段值。
     */
    private void refreshExpTypeVisibility() {
        refreshExpTypeVisibility(true);
    }

    /**
     * @param clearOnHide 是否在隐藏时同步清空字段值
     */
    private void refreshExpTypeVisibility(boolean clearOnHide) {
        boolean isexcedata = this.getModel().getDataEntity().getBoolean("isexcedata");
        String sumType = (String) this.getModel().getValue("sumtype");
        // 汇总方式不是“明细”时即按划分依据汇总
        boolean isHuafenYiju = !SumTypeEnum.DETAILED.getValue().equals(sumType);
        if (isexcedata && isHuafenYiju) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"exptype"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"exptype"});
            if (clearOnHide) {
                this.getModel().setValue("exptype", "");
            }
        }
    }

    /**
     * Handles the result side of the toolbar operations. sumType is read from the form before the
     * query. Detailed rows are not grouped by calculation range, so the calrangeid column is
     * hidden for them and shown otherwise.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String operateKey = event.getOperateKey();
        String sumType = (String) this.getModel().getValue("sumtype");
        switch (operateKey) {
            // The progress bar is made visible before doQuery so onProgress can report the
            // background query. flexpanelap1 then collapses and the result panels appear.
            case "query":
                this.getView().setVisible(Boolean.TRUE, new String[]{"progressbarap"});
                this.doQuery();
                ((Container)this.getControl("flexpanelap1")).setCollapse(true);
                this.getView().setVisible(true, new String[]{"advconap"});
                this.getView().setVisible(true, new String[]{"flexpanelap"});
                if (SumTypeEnum.DETAILED.getValue().equals(sumType)) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"calrangeid"});
                } else {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"calrangeid"});
                }
                refreshExpTypeVisibility();
                break;
            // Refresh reuses the filter cached by the last query instead of rebuilding it from the
            // form.
            case "refresh":
                this.getView().setVisible(Boolean.TRUE, new String[]{"progressbarap"});
                this.doRefresh();
                this.getView().setVisible(true, new String[]{"advconap"});
                this.getView().setVisible(true, new String[]{"flexpanelap"});
                if (SumTypeEnum.DETAILED.getValue().equals(sumType)) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"calrangeid"});
                } else {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"calrangeid"});
                }
                refreshExpTypeVisibility();
                break;
            // Export runs here only when ExceCostHelper.newPlugin() is false; otherwise this
            // handler does nothing for it.
            case "exportbill":
                if (!ExceCostHelper.newPlugin()) {
                    this.doExportBillOperation();
                }
                break;
            case "deletebill":
                this.doDeleteBillOperation();
                break;
            default:
                break;
        }

    }

    /**
     * Form-free export entry. The parameter map becomes a query parameter, and only rows with
     * export flag B or none are used. Exception type B needs two passes: a grouped query to find
     * its materials, then a detailed query of those materials that is exported row by row. The
     * other selected types are exported from one grouped query.
     */
    public void doService(Map<String, Object> params) {
        ExceCostQueryFilterParam param = transform(params);
        param.setIsExportBill("B");
     // 例外类型包含B时需要单独处理
        Set<String> exptypes = param.getExptypes();
        // Each pass calls transform again, so it gets its own parameter object and changes made
        // for one pass do not leak into another.
        if(exptypes!=null && exptypes.contains("B")){
            ExceCostQueryFilterParam param_b = transform(params);
            Set<String> exptyes_b = new HashSet<>();
            exptyes_b .add("B");//先按非明细汇总查出物料
            param_b.setExptypes(exptyes_b);
            param_b.setSumType(SumTypeEnum.HUAFENYIJU.getValue());
            param_b.setIsExportBill("B");
          DataSet groupRows =  doQuery_web(param_b);
            Set<Long> materialIds = new HashSet<>(16);
            // Material ids are gathered from the grouped result, skipping null and zero ids. An
            // empty set skips the detailed pass entirely.
            if (groupRows != null) {
                for (Row row : groupRows) {
                    Long materialId = row.getLong("material");
                    if (materialId != null && materialId != 0L) {
                        materialIds.add(materialId);
                    }
                }
            }
            if (!materialIds.isEmpty()) {
                // 再按明细查询这些物料并导出单据
                ExceCostQueryFilterParam param_b_detail = transform(params);
                Set<String> exptyes_b_detail = new HashSet<>();
                exptyes_b_detail.add("B");
                param_b_detail.setExptypes(exptyes_b_detail);
                param_b_detail.setSumType(SumTypeEnum.DETAILED.getValue());
                param_b_detail.setMaterialIds(materialIds);
                // The detailed pass drops the quantity condition and sets amount condition C
                // before querying.
                param_b_detail.setQuantityFilter(null);
                param_b_detail.setAmountFilter("C");
                param_b_detail.setIsExportBill("B");
                DataSet detailRows =  doQuery_web(param_b_detail);
                doExportBillOperation_web(detailRows, param_b_detail);
            }
        }

        // Type B is removed from the original set in place, so the last pass covers only the
        // remaining types, grouped by divide basis. With nothing left, no query runs.
        if(param.getExptypes() != null){
            //其余例外类型
           param.getExptypes().remove("B");
           if(!param.getExptypes().isEmpty()){
               param.setSumType(SumTypeEnum.HUAFENYIJU.getValue());
               doExportBillOperation_web(doQuery_web(param), param); 
           }
        }
    }

    /**
     * Builds the balance, cost-adjust and quantity-amount filters from the parameter and runs the
     * synchronous query.
     */
    public DataSet doQuery_web(ExceCostQueryFilterParam param) {
        QFilter[] q = buildBalanceFilter_web(param);
        return loadBalanceDataByFilter_web(q, param);
    }

    /**
     * Form query. It validates input, which also caches sumType and the period id, builds filters
     * with the quantity and amount conditions, and caches the serialized balance filter for
     * doRefresh. Only filter[0] is cached, so a refresh passes null for the other two.
     */
    private void doQuery() {
        tryRefreshPeriod();
        this.chkInputBeforeQuery();
        DynamicObject entity = this.getModel().getDataEntity();
        QFilter[] filter = this.buildBalanceFilter(entity, Boolean.TRUE);
        this.getPageCache().put("qfilter", filter[0].toSerializedString());
        this.loadBalanceDataByFilter(filter,entity.getDynamicObject("costaccountfilter").getLong("id"));
    }

    /**
     * Re-checks the account's current period before a query. The currency is reloaded first. When
     * the current period differs from the selected one, the selection is kept, the current period
     * becomes defaultperiodid, and periodChange enables or disables export and delete to match.
     */
    private void tryRefreshPeriod() {
        DynamicObject costAccountInfo = getModel().getDataEntity().getDynamicObject("costaccountfilter");
        DynamicObject periodObject = getModel().getDataEntity().getDynamicObject("periodfilter");
        if(costAccountInfo!=null){
            //设置币别方案的出来逻辑
            String policyID=costAccountInfo.getString("calpolicy.id");
            loadCurrencyData(policyID);
            //获取当前会计期间
            DynamicObject period= PeriodHelper.getCurrentPeriod(costAccountInfo.getLong("id"));
            if(period != null  && periodObject != null && period.getLong("id") != periodObject.getLong("id")){
                this.getModel().setValue("periodfilter", periodObject.getPkValue());
                this.getPageCache().put("defaultperiodid", String.valueOf( period.getPkValue()));
                periodChange();
            }
        }
    }

    /**
     * Reruns the last query with the cached balance filter. Before any query there is no cache and
     * nothing happens. A cleared cost account is passed as 0.
     */
    private void doRefresh() {
        tryRefreshPeriod();
        String filter = this.getPageCache().get("qfilter");
        if (null != filter) {
            QFilter qfilter = QFilter.fromSerializedString(filter);
            QFilter[] filters = {qfilter, null, null};
            DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccountfilter");
            this.loadBalanceDataByFilter(filters,costAccount==null? 0L:costAccount.getLong("id"));
        }

    }

    /**
     * Checks an org-dimension permission item for this form. A result of 0 or less throws with the
     * operation name, stopping the export or delete before any work.
     */
    private void chkExportBillPermission(Long orgId, Long userId, String flag, String opName) {
        int checkPermission = PermissionServiceHelper.checkPermission(userId.longValue(), "DIM_ORG", orgId.longValue(), "/KIUHEXROK3D", "cal_excebalancesumlist", flag);
        if (checkPermission <= 0) {
            String content = String.format(ResManager.loadKDString("你没有%1$s操作的权限。", "ExceCostSummaryBillPlugin_32", "fi-cal-formplugin", new Object[0]), opName);
            throw new KDBizException(content);
        }
    }

    /**
     * Builds bills for the form-free path. Each row goes through calculateAdjust as a normal row,
     * the bills are split by the entry limit, and ExceExportBillTask runs in this thread on groups
     * of EXCECOST_EXPORT_JOB_BATCH bills. Example: 25 bills with a group size of 10 run as 10, 10
     * and 5.
     */
    private void doExportBillOperation_web(DataSet dataSet, ExceCostQueryFilterParam param) {
        if (dataSet == null) {
            return;
        }
        // Bills with element-level details are only built on the new balance model with the
        // account's cost-element option on.
        boolean costElementByCostAccount = CalBalanceModelHelper.isNewBalance() && ParamsHelper.getCostElementByCostAccount(param.getCostAccountId());
        Map<String, DynamicObject> costAdjustBillMap = new HashMap();
        Map<String, Integer> costAdjustBillSeqMap = new HashMap();
        Set<Object> balanceids = new HashSet();
        List<DynamicObject> balanceCostAdjustBillList = new ArrayList();
        List<Long[]> costAllSubElements = new ArrayList();
        Set<String> subElement_disabled_error = new HashSet();
        Set<Long> subElement_delete_error = new HashSet();
        Map<String, String> dupSet = new HashMap();
        String[] bizBillType = new String[]{param.getBizType(), param.getBillType()};

        // Rows become plain dynamic objects so calculateAdjust can read them by field name, like
        // grid rows.
        DynamicObjectCollection entitys = ORM.create().toPlainDynamicObjectCollection(dataSet);
        this.getAllElementInfo_web(param.getCostAccountId(), costAllSubElements);
        for (int i = 0; i < entitys.size(); i++) {
            // The row position i only shows in error messages, which report it plus one.
            calculateAdjust(null, param.getSumType(), costAdjustBillMap, costAdjustBillSeqMap, balanceids, balanceCostAdjustBillList, (DynamicObject) entitys.get(i), i, Boolean.TRUE, costElementByCostAccount, costAllSubElements, bizBillType, subElement_disabled_error, subElement_delete_error, dupSet, param);
        }
        Collection<DynamicObject> finalBillCollection = this.splitBillsByBatchSize(costAdjustBillMap, costElementByCostAccount, param);
        int auditBatchSize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.EXCECOST_EXPORT_JOB_BATCH);
        List<DynamicObject> billList = new ArrayList<>(finalBillCollection);
        for (int batchStart = 0; batchStart < billList.size(); batchStart += auditBatchSize) {
            int batchEnd = Math.min(batchStart + auditBatchSize, billList.size());
            List<DynamicObject> batch = billList.subList(batchStart, batchEnd);
            ExceExportBillTask exceExportBillTask = new ExceExportBillTask(balanceids, batch, param);
            exceExportBillTask.execute(null,null);
        }
    }

    /**
     * Export for the selected grid rows. It checks the selection size, bills still in calculation
     * and permission, then rejects rows that were already exported or lack a bill type. Each row
     * is classified, the exportable ones are turned into bills through calculateAdjust, and the
     * bills are dispatched as background jobs in groups.
     */
    private void doExportBillOperation() {
        DynamicObject calOrg = this.getModel().getDataEntity().getDynamicObject("calorgfilter");
        long calOrgId = calOrg.getLong("id");
        EntryGrid billEntryGrid = (EntryGrid)this.getView().getControl("entryentity");
        int[] selectRows = billEntryGrid.getSelectRows();
        // The selection must hold at least one row and at most the org's maxnumberentries
        // application parameter.
        Integer maxnumberentries = (Integer)SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", calOrgId, 0L, "maxnumberentries");
        if (selectRows.length < 1) {
            throw new KDBizException(ResManager.loadKDString("请至少选择一行进行操作。", "ExceCostSummaryBillPlugin_3", "fi-cal-formplugin", new Object[0]));
        } else if (selectRows.length > maxnumberentries) {
            throw new KDBizException(ResManager.loadKDString("勾选的条数不能超过参数设置的分录数。", "ExceCostSummaryBillPlugin_4", "fi-cal-formplugin", new Object[0]));
        } else {
            this.checkCalingBill();
            DynamicObject org = (DynamicObject)this.getModel().getValue("calorgfilter");
            Long orgId = (Long)org.getPkValue();
            Long userId = Long.valueOf(this.getPageCache().get("userId"));
            this.chkExportBillPermission(orgId, userId, "08Q=15+7DA21", ResManager.loadKDString("出单", "ExceCostSummaryBillPlugin_2", "fi-cal-formplugin", new Object[0]));
            // The currency cache is empty when the form never loaded an account; it is refilled
            // from the policy so bill heads get a currency.
            String currency = (String)this.getPageCache().get("currencyfilter");
            if (null == currency || "".equals(currency)) {
                DynamicObject costAccountInfo = ((DynamicObject)this.getModel().getDataEntity()).getDynamicObject("costaccountfilter");
                if (costAccountInfo != null) {
                    String policyID = costAccountInfo.getString("calpolicy.id");
                    this.loadCurrencyData(policyID);
                }
            }

            boolean costElementByCostAccount = false;
            boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
            DynamicObject accountDyc = (DynamicObject) this.getModel().getValue("costaccountfilter");
            Map<String, String> allElementMap = new HashMap<>();
            List<Long[]> costAllSubElements = new ArrayList<>();
            // Sub-element data is needed only on the new balance model; getAllElementInfo also
            // reports whether the account uses cost elements.
            if (isNewBalance && accountDyc != null) {
                costElementByCostAccount = this.getAllElementInfo(accountDyc, allElementMap, costAllSubElements);
            }

            StringBuilder errorMsg = new StringBuilder(ResManager.loadKDString("出单失败：", "ExceCostSummaryBillPlugin_26", "fi-cal-formplugin", new Object[0]));
            String sumType = (String)this.getPageCache().get("sumType");
            Map<String, DynamicObject> costAdjustBillMap = new HashMap(16);
            Map<String, Integer> costAdjustBillSeqMap = new HashMap(16);
            Set<Object> balanceids = new HashSet(16);
            List<DynamicObject> balanceCostAdjustBillList = new ArrayList(16);
            Map<Long, Integer> balanceIdAndChosenIndex = new HashMap(16);
            Map<Integer, Set<Long>> chosenIndexAndBalanceIds = new HashMap(16);
            Map<Integer, String> chosenIndexAndBillBizType = new HashMap(16);
            Set<Long> allBalanceIdsForChosen = new HashSet(16);
            DynamicObjectCollection total = (DynamicObjectCollection)this.getModel().getValue("entryentity");
            // Status per grid row: 0 not selected; 1 selected; 2 has a quantity but a zero
            // adjusted amount; 3 a status-2 row holding a balance whose quantity and cost have
            // opposite signs; 4 a status-3 row with a balance of zero quantity but non-zero cost.
            // Negative values reject the row: -1 zero quantity with cost, -2 zero difference, -3
            // sub-element quantity on a zero row.
            int[] rowStatus = new int[total.size()];
            Set<Integer> billtype_empty_index = new HashSet<>();
            Set<Integer> afteramt_index_error = new HashSet<>();
            Set<String> subElement_disabled_error = new HashSet<>();
            Set<Long> subElement_delete_error = new HashSet<>();
            //预检查单据类型和调整后金额
            for (int i : selectRows){
                rowStatus[i] = 1;
                String balanceidsTag = ((DynamicObject) total.get(i)).getString("balanceids_tag");
                // In cost-element mode balanceids_tag is a JSON list of JSON lists of
                // 'balanceId#elementId#subElementId#qty#amt' strings; otherwise it is a comma list
                // of balance ids. Only the first segment is used here, and empty or 0 ids are
                // ignored.
                if (costElementByCostAccount) {
                    List<Object> list = JSONObject.parseObject(balanceidsTag, List.class);
                    for (Object s : list) {
                        List<String> balid_eid_sid_qty_amts = JSONObject.parseObject(s.toString(), List.class);
                        for (String cur :  balid_eid_sid_qty_amts) {
                            String[] balid_eid_sid_qty_amt = cur.split("#");
                            Long balanceId = StringUtils.isEmpty(balid_eid_sid_qty_amt[0]) ? 0L : Long.parseLong(balid_eid_sid_qty_amt[0]);
                            if (balanceId != 0L) {
                                allBalanceIdsForChosen.add(balanceId);
                            }
                        }
                    }
                } else {
                    String[] balanceIds = balanceidsTag.split(",");
                    for (String balanceIdStr : balanceIds) {
                        Long balanceId = StringUtils.isEmpty(balanceIdStr) ? 0L:Long.parseLong(balanceIdStr);
                        if (balanceId != 0L) {
                            allBalanceIdsForChosen.add(balanceId);
                        }
                    }
                }
                Object billtype = ( (DynamicObject)total.get(i)).get("billtype");
                if (billtype == null){
                    billtype_empty_index.add(i);
                }
                BigDecimal periodendqty = ((DynamicObject)total.get(i)).getBigDecimal("periodendqty");
                BigDecimal afteramount = ((DynamicObject)total.get(i)).getBigDecimal("afteramount");
                // A zero quantity with a non-zero adjusted amount cannot be priced, so the row is
                // recorded for the error below; for example quantity 0 with afteramount 50.
                if (periodendqty != null && BigDecimal.ZERO.compareTo(periodendqty) == 0){
                    if (afteramount != null && BigDecimal.ZERO.compareTo(afteramount) != 0){
                        afteramt_index_error.add(i);
                    }
                }
            }
            // If any selected balance already matches a cost adjustment of this account and
            // period, joined on the balance dimension fields, the grid is stale and the whole
            // export stops.
            if (!allBalanceIdsForChosen.isEmpty()) {
                DynamicObject costaccount = getModel().getDataEntity().getDynamicObject("costaccountfilter");
                DynamicObject periodObject = this.getModel().getDataEntity().getDynamicObject("periodfilter");
                QFilter balFilter = new QFilter("id", "in", allBalanceIdsForChosen);
                DataSet balanceDataSet = ExceCostHelper.buildBalanceData(balFilter, costElementByCostAccount);

                Set<String> balDimFields = ExceCostHelper.getBalDimFields(sumType, false);
                DataSet costAdjust_matched = ExceCostHelper.createCostAdjust_matched_BALEND(
                    costElementByCostAccount, balDimFields, new QFilter[0], (Long) costaccount.getPkValue(), (Long) periodObject.getPkValue(), false);
                JoinDataSet joinDataSet = balanceDataSet.join(costAdjust_matched);
                for (String balDimField : balDimFields) {
                    joinDataSet.on(balDimField, balDimField);
                }
                DataSet dataSet = joinDataSet.select(balanceDataSet.getRowMeta().getFieldNames(), new String[]{"costadjustbillid", "costadjustbillno", "exportflag", "exportflagbak", "margin"}).finish();
                DataSet detailDatasetX = dataSet.groupBy(ArrayUtils.concatAll(balanceDataSet.getRowMeta().getFieldNames(),new String[][]{{"costadjustbillid", "costadjustbillno", "exportflag", "exportflagbak"}})).sum("margin").finish();
                if (!detailDatasetX.isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("出单失败，数据已出单请刷新后再操作。", "ExceExportBillTask_6", "fi-cal-formplugin", new Object[0]));
                }
            }
            // Row numbers are shown one-based and joined with '、', with the trailing separator
            // cut, so rows 0 and 2 print as '1、3'.
            if (!billtype_empty_index.isEmpty()){
                StringBuilder sb = new StringBuilder();
                for (Integer index: billtype_empty_index){
                    sb.append(index + 1).append("、");
                }
                String errIndex = sb.length() > 1 ? sb.substring(0, sb.length()-1) : sb.toString();
                String msg_detail = String.format(ResManager.loadKDString("第%1$s行单据类型为空，不允许出单。", "ExceCostSummaryBillPlugin_38", "fi-cal-formplugin", new Object[0]), errIndex);
                throw new KDBizException(msg_detail);
            }
            if (!afteramt_index_error.isEmpty()){
                StringBuilder sb = new StringBuilder();
                for (Integer index: afteramt_index_error){
                    sb.append(index + 1).append("、");
                }
                String errIndex = sb.length() > 1 ? sb.substring(0, sb.length()-1) : sb.toString();
                String msg_detail = String.format(ResManager.loadKDString("第%1$s行数量=0，调整后的金额不为0，不允许出单调整。", "ExceCostSummaryBillPlugin_39", "fi-cal-formplugin", new Object[0]), errIndex);
                throw new KDBizException(msg_detail);
            }
            DataSet detailDataSet = null;
            // Row classification only applies to rows grouped by divide basis; detailed rows keep
            // status 1.
            if (SumTypeEnum.HUAFENYIJU.getValue().equals(sumType)) {
                for (int i : selectRows) {
                    DynamicObjectCollection entryentitys = (DynamicObjectCollection) this.getModel().getValue("entryentity");
                    DynamicObject row = entryentitys.get(i);
                    Set<Long> ids = new HashSet<>(16);
                    String balanceIdsStr = row.getString("balanceids_tag");
                    String[] balanceIds;
                    // all_costelement_amt_zero stays true only when every sub-element amount of
                    // the row is zero (cost-element mode) or the row's cost is zero (otherwise).
                    boolean all_costelement_amt_zero = true;
                    if (costElementByCostAccount) {
                        Set<String> allBalanceIds = new HashSet<>();
                        List<Object> list = JSONObject.parseObject(balanceIdsStr, List.class);
                        for (Object o : list) {
                            List<String> balid_eid_sid_qty_amts = JSONObject.parseObject(o.toString(), List.class);
                            for (String str : balid_eid_sid_qty_amts) {
                                String[] balid_eid_sid_qty_amt = str.split("#");
                                allBalanceIds.add(balid_eid_sid_qty_amt[0]);
                                BigDecimal amt = new BigDecimal(balid_eid_sid_qty_amt[4]);
                                if (BigDecimal.ZERO.compareTo(amt) != 0) {
                                    all_costelement_amt_zero = false;
                                }
                            }
                        }
                        balanceIds = allBalanceIds.toArray(new String[0]);
                    } else {
                        balanceIds = balanceIdsStr.split(",");
                        BigDecimal periodendactualcost = row.getBigDecimal("periodendactualcost");
                        if (BigDecimal.ZERO.compareTo(periodendactualcost) != 0) {
                            all_costelement_amt_zero = false;
                        }
                    }
                    for (String balanceIdStr : balanceIds) {
                        Long balanceId = StringUtils.isEmpty(balanceIdStr) ? 0L:Long.parseLong(balanceIdStr);
                        if (balanceId != 0L) {
                            ids.add(balanceId);
                            // balanceIdAndChosenIndex maps each balance back to its grid row, so
                            // later per-balance checks can update that row's status.
                            balanceIdAndChosenIndex.put(balanceId, i);
                        }
                    }
                    chosenIndexAndBalanceIds.put(i, ids);
                    String bizType = row.getString("biztype");
                    // billtype is known to be set here, because rows without it were rejected
                    // above.
                    String billType = String.valueOf(row.getDynamicObject("billtype").get("id"));
                    chosenIndexAndBillBizType.put(i, bizType + "#" + billType);
                    BigDecimal afteramount = row.getBigDecimal("afteramount");
                    BigDecimal periodendqtyTotal = row.getBigDecimal("periodendqty");
                    BigDecimal periodendactualcost = row.getBigDecimal("periodendactualcost");
                    //根据子要素表标记不支持出单的数据
                    if (costElementByCostAccount && BigDecimal.ZERO.compareTo(periodendqtyTotal) == 0
                        && BigDecimal.ZERO.compareTo(periodendactualcost) == 0) {
                        String balanceids_tag = row.getString("balanceids_tag");
                        if (!StringUtils.isEmpty(balanceids_tag)) {
                            List<List<String>> group = JSONObject.parseObject(balanceids_tag, List.class);
                            boolean breakFlag = false;
                            // breakFlag stops the outer loop once a sub-element with non-zero
                            // quantity has marked the row -3.
                            for (List<String> list : group) {
                                if (breakFlag)
                                    break;
                                for (String s : list) {
                                    String[] split = s.split("#");
                                    if (!StringUtils.isEmpty(split[3])) {
                                        BigDecimal cost_out_qty = new BigDecimal(split[3]);
                                        if (BigDecimal.ZERO.compareTo(cost_out_qty) != 0) {
                                            rowStatus[i] = -3;
                                            breakFlag = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // -1 only replaces status 1, so an earlier -3 is kept. The same guard protects
                    // -2 and 2 below.
                    if (costElementByCostAccount && BigDecimal.ZERO.compareTo(afteramount) != 0
                        && BigDecimal.ZERO.compareTo(periodendactualcost) != 0
                        && BigDecimal.ZERO.compareTo(periodendqtyTotal) == 0 && rowStatus[i] == 1) {
                        rowStatus[i] = -1;
                    }
                    if (costElementByCostAccount && all_costelement_amt_zero) {
                        if (BigDecimal.ZERO.compareTo(periodendactualcost) == 0
                            && BigDecimal.ZERO.compareTo(periodendqtyTotal) != 0
                            && BigDecimal.ZERO.compareTo(afteramount) == 0 && rowStatus[i] == 1) {
                            rowStatus[i] = -2;
                        }
                    }
                    //填0判断
                    if (!costElementByCostAccount) {
                        if (BigDecimal.ZERO.compareTo(periodendactualcost) == 0
                            && BigDecimal.ZERO.compareTo(periodendqtyTotal) != 0
                            && BigDecimal.ZERO.compareTo(afteramount) == 0 && rowStatus[i] == 1) {
                            rowStatus[i] = -2;
                        }
                    }
                    //数量不为0，调整后金额=0；
                    if (afteramount.compareTo(BigDecimal.ZERO) == 0 && periodendqtyTotal.compareTo(BigDecimal.ZERO) != 0) {
                        if (rowStatus[i] == 1 && !costElementByCostAccount) {
                            rowStatus[i] = 2;
                        }
                    }
                }
                // The balances of status-2 rows are reloaded to look for quantity and cost of
                // opposite signs, which status 3 marks.
                Set<Long> allBalanceIds_entry = new HashSet<>(16);
                for (Map.Entry<Integer, Set<Long>> entry : chosenIndexAndBalanceIds.entrySet()) {
                    int index = entry.getKey();
                    if (rowStatus[index] == 2) {
                        allBalanceIds_entry.addAll(chosenIndexAndBalanceIds.get(index));
                    }
                }
                Set<Long> specialIds = new HashSet<>(16);
                Set<Long> allBalanceIds = new HashSet<>(16);
                allBalanceIds.addAll(allBalanceIds_entry);
                if (!allBalanceIds.isEmpty()) {
                    QFilter qfilter = new QFilter("id", "in", allBalanceIds);
                    DataSet dys = ExceCostHelper.getCalBal_balanceDataSet(costElementByCostAccount, qfilter, isNewBalance);
                    if (dys == null){
                        throw new KDBizException("cal_bal is Empty");
                    }
                    // In cost-element mode one result row carries several balance ids in
                    // balanceids, each mapped back to its grid row; otherwise the row's own id is
                    // the balance id.
                    for (Row dy : dys) {
                        Set<Integer> cur_chosenIndexs = new HashSet<>();
                        if (costElementByCostAccount) {
                            String cur_balanceids = dy.getString("balanceids");
                            for (String s : cur_balanceids.split(",")) {
                                if (!StringUtils.isEmpty(s)) {
                                    Integer chosenIndex = balanceIdAndChosenIndex.get(Long.parseLong(s));
                                    cur_chosenIndexs.add(chosenIndex);
                                }
                            }
                        } else {
                            long balanceId = dy.getLong("id");
                            Integer chosenIndex = balanceIdAndChosenIndex.get(balanceId);
                            cur_chosenIndexs.add(chosenIndex);
                        }
                        // The new model keeps period-end values in baseqty_bal and actualcost_bal,
                        // but cost-element mode reads periodendqty and periodendactualcost.
                        String periodEndQtyField = "periodendqty";
                        String periodEndActualCostField = "periodendactualcost";
                        if (isNewBalance) {
                            periodEndQtyField = "baseqty_bal";
                            periodEndActualCostField = "actualcost_bal";
                        }
                        if (costElementByCostAccount) {
                            periodEndQtyField = "periodendqty";
                            periodEndActualCostField = "periodendactualcost";
                        }
                        BigDecimal periodendqty = dy.getBigDecimal(periodEndQtyField);
                        BigDecimal periodendactualcost = dy.getBigDecimal(periodEndActualCostField);
                        // Opposite signs, e.g. quantity -5 with cost 30, or quantity 5 with cost
                        // -30.
                        Boolean isExce3 = periodendqty.compareTo(BigDecimal.ZERO) < 0 && periodendactualcost.compareTo(BigDecimal.ZERO) > 0;
                        Boolean isExce4 = periodendqty.compareTo(BigDecimal.ZERO) > 0 && periodendactualcost.compareTo(BigDecimal.ZERO) < 0;
                        if (isExce3 || isExce4) {
                            for (Integer chosenIndex : cur_chosenIndexs) {
                                if (rowStatus[chosenIndex] == 2) {
                                    rowStatus[chosenIndex] = 3;
                                }
                                if (rowStatus[chosenIndex] == 3) {
                                    specialIds.addAll(chosenIndexAndBalanceIds.get(chosenIndex));
                                }
                            }
                        }
                    }
                }
                // The status-3 balances are read in detail with their cost adjustments. A balance
                // with zero quantity and non-zero cost moves its row to status 4, and the balances
                // of such rows are later adjusted one by one.
                if (!specialIds.isEmpty()) {
                    //获取分单结果，调整后的数量，金额；
                    DynamicObject entity = this.getModel().getDataEntity();
                    QFilter[] filters = buildBalanceFilter(entity, Boolean.FALSE);
                    filters[0].and("id", "in", specialIds);
                    DynamicObject costAccountInfo = ((DynamicObject)this.getModel().getDataEntity()).getDynamicObject("costaccountfilter");
                    detailDataSet = this.getBalanceAndCostAdjust(filters, SumTypeEnum.DETAILED.getValue(), null, costAccountInfo, Boolean.FALSE, costElementByCostAccount);
                    for (Row row : detailDataSet.copy()) {
                        Long balanceId = row.getLong("id");
                        BigDecimal qty = row.getBigDecimal("periodendqty");
                        BigDecimal money = row.getBigDecimal("periodendactualcost");
                        if (BigDecimal.ZERO.compareTo(qty) == 0 && BigDecimal.ZERO.compareTo(money) != 0) {
                            Integer index = balanceIdAndChosenIndex.get(balanceId);
                            if (rowStatus[index] == 3) {
                                rowStatus[index] = 4;
                            }
                        }
                    }
                }
            }
            // All balances of status-4 rows are gathered here, to pick their detail rows below.
            Set<Long> errorBalanceIds = new HashSet<>(16);
            for (int i = 0; i < rowStatus.length; i++) {
                if (rowStatus[i] == 4) {
                    Set<Long> balanceIds = chosenIndexAndBalanceIds.get(i);
                    errorBalanceIds.addAll(balanceIds);
                }
            }
            int i = 0;
            Set<Integer> errorIndex_detail = new HashSet<>();
            Set<Integer> errorIndex_amtZero = new HashSet<>();
            Set<Integer> errorIndex_qtyZero = new HashSet<>();
            // Second pass: positive statuses other than 4 export as grid rows through
            // calculateAdjust; negative statuses are only collected for messages.
            for (; i < rowStatus.length; i++) {
                if (rowStatus[i] == 4){
                    continue;
                }
                //rowStatus大于0的正常出单
                if (rowStatus[i] > 0 && rowStatus[i] != 4){
                    DynamicObject entryentity = total.get(i);
                    logger.info("excecostsummary-normal-export : {}",i);
                    this.calculateAdjust(errorMsg, sumType, costAdjustBillMap, costAdjustBillSeqMap, balanceids, balanceCostAdjustBillList, entryentity, i, true, costElementByCostAccount, costAllSubElements, null, subElement_disabled_error, subElement_delete_error, allElementMap, null);
                }
                if (rowStatus[i] == -1){
                    errorIndex_detail.add(i);
                }
                if (rowStatus[i] == -2){
                    errorIndex_amtZero.add(i);
                }
                if (rowStatus[i] == -3){
                    errorIndex_qtyZero.add(i);
                }
            }
            // Status-4 balances are adjusted one by one to zero cost: margin = 0 - cost, so cost
            // 50 gives -50. Each uses its row's business and bill types and the detailed sum type.
            // Its index is the row count plus 1000 plus its position, which only appears in error
            // text.
            if (!errorBalanceIds.isEmpty() && detailDataSet != null) {
                detailDataSet = detailDataSet.filter(new QFilter("id", "in", errorBalanceIds).toString());
                DynamicObjectCollection rows = ORM.create().toPlainDynamicObjectCollection(detailDataSet);
                for (int j = 0; j < rows.size(); j++) {
                    DynamicObject entryentity = rows.get(j);
                    BigDecimal periodendactualcost1 = entryentity.getBigDecimal("periodendactualcost");
                    BigDecimal margin = BigDecimal.ZERO.subtract(null == periodendactualcost1 ? BigDecimal.ZERO : periodendactualcost1);
                    entryentity.set("margin", margin);
                    if (BigDecimal.ZERO.compareTo(margin) != 0) {
                        String[] bizBillType = chosenIndexAndBillBizType.get(balanceIdAndChosenIndex.get(entryentity.getLong("id"))).split("#");
                        this.calculateAdjust(errorMsg, SumTypeEnum.DETAILED.getValue(), costAdjustBillMap, costAdjustBillSeqMap, balanceids, balanceCostAdjustBillList, entryentity, i + 1000 + j, false, costElementByCostAccount, costAllSubElements, bizBillType, subElement_disabled_error, subElement_delete_error, allElementMap, null);
                    }
                }
            }
            // Sub-element problems stop the export. Deleted sub-elements are reported before
            // disabled ones, each message listing their ids or names joined by commas.
            if (!subElement_delete_error.isEmpty() || !subElement_disabled_error.isEmpty()) {
                StringBuilder sb_delete = new StringBuilder();
                for (Long subElementId: subElement_delete_error){
                    sb_delete.append(subElementId).append(",");
                }
                String delete_errMsg = sb_delete.length() > 1 ? sb_delete.substring(0, sb_delete.length()-1) : sb_delete.toString();
                String delete_detail = String.format(ResManager.loadKDString("子要素（%1$s）已被删除，出单失败。", "ExceCostSummaryBillPlugin_41", "fi-cal-formplugin", new Object[0]), delete_errMsg);
                StringBuilder sb_disable = new StringBuilder();
                for (String name_number: subElement_disabled_error){
                    sb_disable.append(name_number).append(",");
                }
                String disable_errMsg = sb_disable.length() > 1 ? sb_disable.substring(0, sb_disable.length()-1) : sb_disable.toString();
                String disable_detail = String.format(ResManager.loadKDString("子要素（%1$s）已被禁用，出单失败。", "ExceCostSummaryBillPlugin_42", "fi-cal-formplugin", new Object[0]), disable_errMsg);
                if (!subElement_delete_error.isEmpty()){
                    throw new KDBizException(delete_detail);
                } else if(!subElement_disabled_error.isEmpty()){
                    throw new KDBizException(disable_detail);
                }
            }
            // Rows with a zero difference, and after them rows with sub-element quantity on zero
            // totals, stop a divide-basis export with their row numbers.
            if (!errorIndex_amtZero.isEmpty() && SumTypeEnum.HUAFENYIJU.getValue().equals(sumType)) {
                StringBuilder sb = new StringBuilder();
                for (int selectRow : errorIndex_amtZero) {
                    sb.append(selectRow+1).append("、");
                }
                String infoMsg = sb.length()>1?sb.substring(0,sb.length()-1):sb.toString();
                String msg = String.format(ResManager.loadKDString("第%1$s行差额=0不允许出单。  ", "ExceCostSummaryBillPlugin_7", "fi-cal-formplugin", new Object[0]), infoMsg);
                throw new KDBizException(msg);
            }
            if (!errorIndex_qtyZero.isEmpty() && SumTypeEnum.HUAFENYIJU.getValue().equals(sumType)) {
                StringBuilder sb = new StringBuilder();
                for (int selectRow : errorIndex_amtZero) {
                    sb.append(selectRow+1).append("、");
                }
                String infoMsg = sb.length()>1?sb.substring(0,sb.length()-1):sb.toString();
                String msg = String.format(ResManager.loadKDString("明细数量不为0差额=0，不允许出单。", "ExceCostSummaryBillPlugin_53", "fi-cal-formplugin", new Object[0]), infoMsg);
                throw new KDBizException(msg);
            }
            // Bills over the entry limit are split, then dispatched in groups of
            // EXCECOST_EXPORT_JOB_BATCH bills, one background job per group.
            Collection<DynamicObject> finalBillCollection = splitBillsByBatchSize(costAdjustBillMap, costElementByCostAccount, null);
            int auditBatchSize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.EXCECOST_EXPORT_JOB_BATCH);
            List<DynamicObject> billList = new ArrayList(finalBillCollection);
            // With no bills a job is still dispatched once with an empty collection, so the
            // balance ids are sent and rows rejected as -1 are reported in its message.
            if (billList.isEmpty()){
                doExportBillJob(balanceids, finalBillCollection,balanceCostAdjustBillList, userId,calOrgId, errorIndex_detail, costElementByCostAccount);
            } else {
                for (int batchStart = 0; batchStart < billList.size(); batchStart += auditBatchSize) {
                    int batchEnd = Math.min(batchStart + auditBatchSize, billList.size());
                    List<DynamicObject> batch = billList.subList(batchStart, batchEnd);
                    doExportBillJob(balanceids, batch,balanceCostAdjustBillList, userId,calOrgId, errorIndex_detail, costElementByCostAccount);
                }
            }
        }
    }

    /**
     * Loads every synced sub-element joined to its element detail and appends each (subElementId,
     * elementId) pair to costAllSubElements in join order; createCostAdjDetail writes one
     * sub-entry per pair. Returns whether the account accounts by cost element.
     */
    private boolean getAllElementInfo_web(Long costAccountId, List<Long[]> costAllSubElements) {
        boolean costElementByCostAccount = ParamsHelper.getCostElementByCostAccount(costAccountId);

        Set<String> dupSet = new HashSet();
        // Only sub-elements with syncflag 1 are read, and the inner join keeps only those that
        // appear in some element detail row.
        QFilter q = new QFilter("syncflag", "=", "1");
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cad_subelement",
                "id,number,name,enable", q.toArray(), null);
             DataSet detailDataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(),
                     "cad_elementdetail", "id,element,subelement", null, null);) {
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
     * Same load as getAllElementInfo_web, but it also maps 'subElementId|elementId' to 'name
     * number' in allElementMap, which calculateAdjust passes on as dupSet.
     */
    private boolean getAllElementInfo(DynamicObject accountDyc, Map<String, String> allElementMap, List<Long[]> costAllSubElements) {
        boolean costElementByCostAccount = ParamsHelper.getCostElementByCostAccount((Long) accountDyc.getPkValue());

        Set<String> dupSet = new HashSet();
        QFilter q = new QFilter("syncflag", "=", "1");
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
        if (calOrg == null || accountDyc == null) {
            return;
        }
        long calOrgId = calOrg.getLong("id");
        long accountId = accountDyc.getLong("id");
        QFilter filter = getBaseFilter(calOrgId, accountId);
        filter.and(new QFilter("calstatus", "=", "C"));
        filter.and(new QFilter("createtype", "=", CostAdjustBilCreateTypeEnum.END_BAL_BILL.getValue()));
        boolean isCaling = QueryServiceHelper.exists("cal_costadjustbill", filter.toArray());
        if (isCaling) {
            throw new KDBizException(ResManager.loadKDString("存在核算处理状态为处理中的成本调整单，不允许出单或删单。", "ExceCostSummaryBillPlugin_35", "fi-cal-formplugin", new Object[0]));
        }
    }

    /**
     * Turns one grid or detail row into entries of the bill for its business and bill type, kept
     * in costAdjustBillMap under 'biztype_billtype' with its next sequence in
     * costAdjustBillSeqMap. A detailed row gives one entry from its balance. A grouped row first
     * adjusts zero-quantity balances to zero cost, then spreads the rest over its other balances
     * by quantity. The balance ids touched go into balanceids, minus those whose adjustment came
     * out zero.
     */
    private void calculateAdjust(StringBuilder errorMsg, String sumType, Map<String, DynamicObject> costAdjustBillMap,
        Map<String, Integer> costAdjustBillSeqMap, Set<Object> balanceids,
        List<DynamicObject> balanceCostAdjustBillList, DynamicObject entryentity, int i, boolean normal,
        boolean costElementByCostAccount, List<Long[]> costAllSubElements, String[] bizBillType,
        Set<String> subElement_disabled_error, Set<Long> subElement_delete_error, Map<String, String> dupSet,
        ExceCostQueryFilterParam param) {
        boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
        // Non-normal rows are per-balance corrections, whose target amount is zero.
        BigDecimal afteramount = normal ? entryentity.getBigDecimal("afteramount") : BigDecimal.ZERO;
        BigDecimal marginTotal = entryentity.getBigDecimal("margin");
        BigDecimal periodendqtyTotal = entryentity.getBigDecimal("periodendqty");
        // 数量与调整后金额方向不一致的情况
        Boolean isExce1 = periodendqtyTotal.compareTo(BigDecimal.ZERO) < 0 && afteramount.compareTo(BigDecimal.ZERO) > 0;
        Boolean isExce2 = periodendqtyTotal.compareTo(BigDecimal.ZERO) > 0 && afteramount.compareTo(BigDecimal.ZERO) < 0;
        // A detailed row with zero difference is rejected; in cost-element mode only when its
        // quantity is non-zero as well.
        if (marginTotal.compareTo(BigDecimal.ZERO) == 0 && SumTypeEnum.DETAILED.getValue().equals(sumType)
            && !costElementByCostAccount) {
            // 第%1$s行差额=0不允许出单。
            String msg = String
                .format(ResManager.loadKDString("第%1$s行差额=0不允许出单。  ", "ExceCostSummaryBillPlugin_7", "fi-cal-formplugin",
                        new Object[0]), i + 1);
            throw new KDBizException(msg);
        }
        if (marginTotal.compareTo(BigDecimal.ZERO) == 0 && SumTypeEnum.DETAILED.getValue().equals(sumType)
            && costElementByCostAccount && BigDecimal.ZERO.compareTo(periodendqtyTotal) != 0) {
            // 第%1$s行差额=0不允许出单。
            String msg = String
                .format(ResManager.loadKDString("第%1$s行差额=0不允许出单。  ", "ExceCostSummaryBillPlugin_7", "fi-cal-formplugin",
                        new Object[0]), i + 1);
            throw new KDBizException(msg);
        }
        if (!isExce1 && !isExce2) {
            String biztype = normal ? entryentity.getString("biztype") : bizBillType[0];
            String fieldKey = "billtype";
            Long billtype = normal ? ((Long)getBaseDataValue(entryentity, fieldKey)).longValue()
                : Long.parseLong(bizBillType[1]);
            // One bill per business type and bill type pair, such as 'B_123'. The first row of a
            // pair creates the head and starts its sequence at 1.
            String billKey = biztype + "_" + billtype;

            DynamicObject costAdjustBill = costAdjustBillMap.get(billKey);
            Integer seq = costAdjustBillSeqMap.get(billKey);
            if (costAdjustBill == null) {
                seq = 1;
                costAdjustBill = createCostAdjustHead(biztype, billtype, costElementByCostAccount, param);
                costAdjustBillMap.put(billKey, costAdjustBill);
                costAdjustBillSeqMap.put(billKey, seq);
            }
            Map<Long, Long> balanceId_subElementId = new HashMap<>();
            Map<Long, Long> balanceId_elementId = new HashMap<>();
            Map<Long, BigDecimal> balanceId_subamt = new HashMap<>();
            Map<Long, BigDecimal> balanceId_detail_calsubamt = new HashMap<>();

            // Detailed rows without cost elements map one balance to one entry. Grid rows carry
            // the balance id in balanceid, detail data-set rows in id.
            if (SumTypeEnum.DETAILED.getValue().equals(sumType) && !costElementByCostAccount) {
                Long balanceId = normal ? entryentity.getLong("balanceid") : entryentity.getLong("id");
                balanceids.add(balanceId);
                QFilter qf = new QFilter("id", "=", balanceId);
                String fields = ExceCostHelper.getBalanceFields(false, false, false);
                String balName = "cal_balance";
                boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
                if (isNewBalance) {
                    balName = "cal_bal";
                }
                // The balance is reloaded with the fields ExceCostHelper lists, and the first
                // loaded object supplies the entry's dimensions.
                DynamicObject[] dys = BusinessDataServiceHelper.load(balName, fields, new QFilter[] {qf});
                costAdjustBill = createCostAdjustEntry(costAdjustBill, entryentity, dys[0], null, biztype, seq, sumType,
                    false, null, null, null, null, costAllSubElements, null, null, dupSet, param);
                seq++;
                costAdjustBillSeqMap.put(billKey, seq);
                marginTotal = biztype.equals("B") ? marginTotal.multiply(new BigDecimal(-1)) : marginTotal;
            } else {
                // Grouped rows, and every cost-element row, allocate over the row's balances. The
                // new model reads baseqty_bal and actualcost_bal, except in cost-element mode,
                // whose data sets use the periodend names.
                List<Long> entryBalIds = new ArrayList<>(16);
                String periodEndQtyField = "periodendqty";
                String periodEndActualCostField = "periodendactualcost";
                boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
                if (isNewBalance) {
                    if (costElementByCostAccount) {
                        periodEndQtyField = "periodendqty";
                        periodEndActualCostField = "periodendactualcost";
                    } else {
                        periodEndQtyField = "baseqty_bal";
                        periodEndActualCostField = "actualcost_bal";
                    }
                }
                List<List<String>> group_balid_eid_sid_qty_amts = new ArrayList<>();
                DataSet balanceDataSet1 = null;
                DataSet balanceDataSet_qty_amt_zero = null;
                DataSet balanceDataSet_rest = null;
                // Cost-element rows read their balances from the JSON tag and keep, for each
                // balance, its element, sub-element and sub-element amount for
                // createCostAdjDetail.
                if (costElementByCostAccount) {
                    String balanceids_tag = entryentity.getString("balanceids_tag");
                    List<Object> list = JSONObject.parseObject(balanceids_tag, List.class);
                    for (Object o : list) {
                        List<String> id_eid_sid_qty_amts = JSONObject.parseObject(o.toString(),
                            List.class);
                        group_balid_eid_sid_qty_amts.add(id_eid_sid_qty_amts);
                    }
                    for (List<String> id_eid_sid_qty_amts : group_balid_eid_sid_qty_amts) {
                        for (String str : id_eid_sid_qty_amts) {
                            String[] id_eid_sid_qty_amt = str.split("#");
                            entryBalIds.add(Long.valueOf(id_eid_sid_qty_amt[0]));
                            // With compressed balances only items with a non-zero amount fill the
                            // maps; otherwise every item does.
                            if (balCompress) {
                                if (BigDecimal.ZERO.compareTo(new BigDecimal(id_eid_sid_qty_amt[4])) != 0) {
                                    balanceId_elementId
                                        .put(Long.parseLong(id_eid_sid_qty_amt[0]), Long.parseLong(id_eid_sid_qty_amt[1]));
                                    balanceId_subElementId
                                        .put(Long.parseLong(id_eid_sid_qty_amt[0]), Long.parseLong(id_eid_sid_qty_amt[2]));
                                    balanceId_subamt
                                        .put(Long.parseLong(id_eid_sid_qty_amt[0]), new BigDecimal(id_eid_sid_qty_amt[4]));
                                }
                            } else {
                                balanceId_elementId
                                    .put(Long.parseLong(id_eid_sid_qty_amt[0]), Long.parseLong(id_eid_sid_qty_amt[1]));
                                balanceId_subElementId
                                    .put(Long.parseLong(id_eid_sid_qty_amt[0]), Long.parseLong(id_eid_sid_qty_amt[2]));
                                balanceId_subamt
                                    .put(Long.parseLong(id_eid_sid_qty_amt[0]), new BigDecimal(id_eid_sid_qty_amt[4]));
                            }

                        }
                    }
                    // Compressed case: in a group whose items all have non-zero quantity but zero
                    // amounts, only the items on the default material element and sub-element are
                    // mapped, so the whole adjustment can land there.
                    if (balCompress) {
                        Long[] defaultMaterialElements = CostElementHelper.getDefaultMaterialElements();
                        String defaultKey = defaultMaterialElements[1] + "#" + defaultMaterialElements[0];
                        for (List<String> id_eid_sid_qty_amts : group_balid_eid_sid_qty_amts) {
                            BigDecimal cur_group_amtsum = BigDecimal.ZERO;
                            BigDecimal cur_group_qtysum = BigDecimal.ZERO;
                            boolean cur_group_allamt_zero = true;
                            boolean cur_group_allqty_not_zero = true;
                            for (String str : id_eid_sid_qty_amts) {
                                String[] id_eid_sid_qty_amt = str.split("#");
                                cur_group_amtsum = cur_group_amtsum.add(new BigDecimal(id_eid_sid_qty_amt[4]));
                                if (BigDecimal.ZERO.compareTo(new BigDecimal(id_eid_sid_qty_amt[4])) != 0) {
                                    cur_group_allamt_zero = false;
                                }
                                if (BigDecimal.ZERO.compareTo(new BigDecimal(id_eid_sid_qty_amt[3])) == 0) {
                                    cur_group_allqty_not_zero = false;
                                }
                                cur_group_qtysum = cur_group_qtysum.add(new BigDecimal(id_eid_sid_qty_amt[3]));


                            }
                            if (BigDecimal.ZERO.compareTo(cur_group_qtysum) != 0 && cur_group_allqty_not_zero
                                && cur_group_allamt_zero && BigDecimal.ZERO.compareTo(cur_group_amtsum) == 0) {
                                for (String str : id_eid_sid_qty_amts) {
                                    String[] id_eid_sid_qty_amt = str.split("#");
                                    String eid_sid_key = id_eid_sid_qty_amt[1] + "#" + id_eid_sid_qty_amt[2];
                                    if (defaultKey.equals(eid_sid_key)) {
                                        balanceId_elementId
                                            .put(Long.parseLong(id_eid_sid_qty_amt[0]), Long.parseLong(id_eid_sid_qty_amt[1]));
                                        balanceId_subElementId
                                            .put(Long.parseLong(id_eid_sid_qty_amt[0]), Long.parseLong(id_eid_sid_qty_amt[2]));
                                        balanceId_subamt
                                            .put(Long.parseLong(id_eid_sid_qty_amt[0]), new BigDecimal(id_eid_sid_qty_amt[4]));
                                    }
                                }
                            }
                        }
                    }
                    balanceids.addAll(entryBalIds);
                    // Each group's balances are split three ways: zero quantity with cost, zero
                    // quantity with zero cost, and everything else. Each of the three parts is
                    // unioned across groups.
                    for (List<String> group_list : group_balid_eid_sid_qty_amts) {
                        List<Long> cur_balIds = new ArrayList<>(16);
                        for (String s : group_list) {
                            String[] balId_eid_sid_qty_amt = s.split("#");
                            cur_balIds.add(Long.valueOf(balId_eid_sid_qty_amt[0]));
                        }
                        QFilter qFilters1 = new QFilter("id", "in", cur_balIds);
                        DataSet curDataSet = ExceCostHelper.buildBalanceData(qFilters1,
                            true);
                        // Two filters go to splitByFilter, and the code reads three results: index
                        // 0 and 1 for the two filters, index 2 for the rows matching neither.
                        DataSet[] qty_amt_dataSet = curDataSet.splitByFilter(
                            new String[]{new QFilter(periodEndQtyField, "=", 0)
                                .and(new QFilter(periodEndActualCostField, "!=", 0)).toString(),
                                new QFilter(periodEndQtyField, "=", 0)
                                    .and(new QFilter(periodEndActualCostField, "=", 0)).toString()},
                            true);
                        curDataSet = qty_amt_dataSet[0];
                        DataSet curDataSet_qty_amt_zero = qty_amt_dataSet[1];
                        DataSet curDataSet_rest = qty_amt_dataSet[2];
                        if (balanceDataSet1 == null) {
                            balanceDataSet1 = curDataSet;
                        } else {
                            balanceDataSet1 = balanceDataSet1.union(curDataSet);
                        }
                        if (balanceDataSet_qty_amt_zero == null) {
                            balanceDataSet_qty_amt_zero = curDataSet_qty_amt_zero;
                        } else {
                            balanceDataSet_qty_amt_zero = balanceDataSet_qty_amt_zero.union(curDataSet_qty_amt_zero);
                        }
                        if (balanceDataSet_rest == null) {
                            balanceDataSet_rest = curDataSet_rest;
                        } else {
                            balanceDataSet_rest = balanceDataSet_rest.union(curDataSet_rest);
                        }
                    }
                    // When every balance has zero quantity and zero cost, each one still gets an
                    // entry with margin = 0 - cost, taken from the zero-quantity data set.
                    if ((balanceDataSet_rest == null || balanceDataSet_rest.copy().isEmpty()) &&
                        (balanceDataSet1 == null || balanceDataSet1.copy().isEmpty())
                        && balanceDataSet_qty_amt_zero != null) {
                        Row row1 = null;
                        while (balanceDataSet_qty_amt_zero.hasNext()) {
                            row1 = balanceDataSet_qty_amt_zero.next();
                            if (costElementByCostAccount) {
                                String balanceidsStr = row1.getString("balanceids");
                                String[] split = balanceidsStr.split(",");
                                for (String s : split) {
                                    if (!StringUtils.isEmpty(s)) {
                                        balanceids.add(Long.parseLong(s));
                                    }
                                }
                            } else {
                                balanceids.add(row1.getLong("id"));
                            }
                            BigDecimal margin =
                                BigDecimal.ZERO.subtract(row1.getBigDecimal("periodendactualcost"));
                            marginTotal = marginTotal.subtract(margin);
                            margin = biztype.equals("B") ? margin.multiply(new BigDecimal(-1)) : margin;
                            costAdjustBill = createGroupCostAdjustEntry(costAdjustBill, row1, margin,
                                biztype.equals("B"), seq, sumType, true, balanceId_elementId,
                                balanceId_subElementId, balanceId_subamt,
                                balanceId_detail_calsubamt,
                                costAllSubElements, subElement_disabled_error, subElement_delete_error, dupSet, param);
                            seq++;
                            costAdjustBillSeqMap.put(billKey, seq);
                        }
                    }

                } else {
                    // Without cost elements the tag's first character is dropped and the rest is
                    // split on commas into balance ids.
                    List<String> currentEntryBalIds = Arrays
                        .asList(entryentity.getString("balanceids_tag").substring(1).split(","));
                    for (String balId : currentEntryBalIds) {
                        entryBalIds.add(Long.valueOf(balId));
                    }
                    balanceids.addAll(entryBalIds);
                    // 优先取：余量为0且余额不为0
                    QFilter qFilters1 = new QFilter("id", "in", entryBalIds);
                    QFilter priorityQfilter = qFilters1.and(new QFilter(periodEndQtyField, "=", 0))
                        .and(new QFilter(periodEndActualCostField, "!=", 0));
                    balanceDataSet1 = ExceCostHelper.buildBalanceData(priorityQfilter, false);
                }
                // Each such balance is adjusted to zero cost: margin = -cost, and that margin is
                // taken out of marginTotal. Example: a row margin of -100 and a zero-quantity
                // balance with cost 30 give an entry of -30 and leave -70 to allocate. Type B
                // entries carry the opposite sign.
                Row row1 = null;
                while (balanceDataSet1 != null && balanceDataSet1.hasNext()) {
                    row1 = balanceDataSet1.next();
                    if (costElementByCostAccount) {
                        String balanceidsStr = row1.getString("balanceids");
                        String[] split = balanceidsStr.split(",");
                        for (String s : split) {
                            if (!StringUtils.isEmpty(s)) {
                                balanceids.add(Long.parseLong(s));
                            }
                        }
                    } else {
                        balanceids.add(row1.getLong("id"));
                    }
                    BigDecimal margin =
                        BigDecimal.ZERO.subtract(row1.getBigDecimal("periodendactualcost"));
                    marginTotal = marginTotal.subtract(margin);
                    margin = biztype.equals("B") ? margin.multiply(new BigDecimal(-1)) : margin;
                    costAdjustBill = createGroupCostAdjustEntry(costAdjustBill, row1, margin,
                        biztype.equals("B"), seq, sumType, costElementByCostAccount, balanceId_elementId,
                        balanceId_subElementId, balanceId_subamt, balanceId_detail_calsubamt,
                        costAllSubElements, subElement_disabled_error, subElement_delete_error, dupSet, param);
                    seq++;
                    costAdjustBillSeqMap.put(billKey, seq);
                }
                // 期末数量合计不为0：按数量比例分摊差额
                if (periodendqtyTotal.compareTo(BigDecimal.ZERO) != 0) {

                    // 差额为0的余额不出单，并从余额集合中移除
                    Set<Long> equalZero = new HashSet<>(16);
                    // Non-zero total quantity: balances with quantity are ordered by cost
                    // ascending and priced at afteramount / total quantity. The last one takes
                    // whatever keeps the entries summing to the row's difference.
                    DataSet balanceDataSet2 = null;
                    if (costElementByCostAccount) {
                        for (List<String> group_list : group_balid_eid_sid_qty_amts) {
                            List<Long> cur_balIds = new ArrayList<>(16);
                            for (String s : group_list) {
                                String[] balId_eid_sid_qty_amt = s.split("#");
                                cur_balIds.add(Long.valueOf(balId_eid_sid_qty_amt[0]));
                            }
                            QFilter normalQfilter = new QFilter("id", "in", cur_balIds);
                            DataSet cur = ExceCostHelper.buildBalanceData(normalQfilter,
                                true).orderBy(new String[] {"periodendactualcost"});
                            // Each group keeps only balances with non-zero quantity, and the union
                            // is ordered by cost again, so the balance with the largest cost comes
                            // last and absorbs rounding.
                            cur = cur.filter(new QFilter(periodEndQtyField, "!=", 0).toString());
                            if (balanceDataSet2 == null) {
                                balanceDataSet2 = cur;
                            } else {
                                balanceDataSet2 = balanceDataSet2.union(cur);
                            }
                        }
                        if (balanceDataSet2 != null) {
                            balanceDataSet2 = balanceDataSet2.orderBy(new String[] {"periodendactualcost"});
                        }
                    } else {
                        QFilter normalQfilter = new QFilter("id", "in", entryBalIds);
                        normalQfilter.and(new QFilter(periodEndQtyField, "!=", 0));
                        balanceDataSet2 = ExceCostHelper.buildBalanceData(normalQfilter, false)
                            .orderBy(new String[] {"periodendactualcost"});
                    }
                    // addMapRow consumes one row per call, so this loop copies the whole data set
                    // into list.
                    List<Map<String, Object>> list = new ArrayList<>(16);
                    BigDecimal costDiff = BigDecimal.ZERO;
                    while (balanceDataSet2 != null && balanceDataSet2.hasNext()) {
                        list = addMapRow(balanceDataSet2, list, costElementByCostAccount);
                    }
                    if (!list.isEmpty()) {
                        int amtPrecision;
                        if (param == null) {
                            amtPrecision = Integer.parseInt(this.getPageCache().get("amtPrecision"));
                        } else {
                            amtPrecision = param.getAmtPrecision();
                        }
                        // Unit price is the adjusted amount divided by total quantity, at scale 10
                        // rounded half up. This branch only runs when the total
                        // quantity is nonzero. Example: 100 / 3 = 33.3333333333.
                        BigDecimal percentMoneyTotal = afteramount.divide(periodendqtyTotal, 10, RoundingMode.HALF_UP);
                        // Every balance but the last gets price * qty, rounded half up to
                        // amtPrecision, minus its cost. Example: afteramount 100 over quantities 1
                        // (cost 20) and 2 (cost 50) at precision 2. The first gets 33.33 - 20 =
                        // 13.33; the last gets the row margin 30 minus 13.33 = 16.67, so the
                        // second balance ends at 66.67.
                        for (int j = 0; j < list.size() - 1; j++) {
                            Map<String, Object> map = list.get(j);
                            BigDecimal periodendqty = (BigDecimal)map.get("periodendqty");
                            BigDecimal periodendactualcost = (BigDecimal)map.get("periodendactualcost");
                            Long entryId = (Long)map.get("id");
                            BigDecimal peerMargin =
                                percentMoneyTotal.multiply(periodendqty).setScale(amtPrecision, RoundingMode.HALF_UP);
                            BigDecimal margin = peerMargin.subtract(periodendactualcost);
                            margin = biztype.equals("B") ? margin.multiply(new BigDecimal(-1)) : margin;
                            costDiff = costDiff.add(margin);
                            // A zero margin creates no entry, and its balance ids are later
                            // removed from balanceids, so those balances are not handed to the
                            // export job.
                            if (BigDecimal.ZERO.compareTo(margin) != 0) {
                                costAdjustBill = createGroupCostAdjustEntryDivide(costAdjustBill, map, margin,
                                    biztype.equals("B"), seq, sumType, costElementByCostAccount,
                                    balanceId_elementId, balanceId_subElementId, balanceId_subamt,
                                    balanceId_detail_calsubamt,
                                    costAllSubElements, subElement_disabled_error, subElement_delete_error, dupSet,
                                    param);
                                seq++;
                                costAdjustBillSeqMap.put(billKey, seq);
                            } else {
                                if (costElementByCostAccount) {
                                    String balanceidstr =
                                        map.get("balanceids") == null ? "" : (String)map.get("balanceids");
                                    if (!StringUtils.isEmpty(balanceidstr)) {
                                        for (String s : balanceidstr.split(",")) {
                                            if (!StringUtils.isEmpty(s)) {
                                                equalZero.add(Long.parseLong(s));
                                            }
                                        }
                                    }
                                } else {
                                    equalZero.add(entryId);
                                }
                            }
                        }
                        // For type B, marginTotal is flipped to match the already flipped
                        // per-balance margins before the remainder is taken.
                        marginTotal = biztype.equals("B") ? marginTotal.multiply(new BigDecimal(-1)) : marginTotal;
                        BigDecimal lastMargin = marginTotal.subtract(costDiff);
                        Map<String, Object> map = list.get(list.size() - 1);
                        Long entryId = (Long)map.get("id");
                        if (BigDecimal.ZERO.compareTo(lastMargin) != 0) {
                            costAdjustBill = createGroupCostAdjustEntryDivide(costAdjustBill, list.get(list.size() - 1),
                                lastMargin, biztype.equals("B"), seq, sumType, costElementByCostAccount, balanceId_elementId, balanceId_subElementId,
                                balanceId_subamt, balanceId_detail_calsubamt,
                                costAllSubElements, subElement_disabled_error, subElement_delete_error, dupSet,
                                param);
                            seq++;
                            costAdjustBillSeqMap.put(billKey, seq);
                        } else {
                            if (costElementByCostAccount) {
                                String balanceidstr =
                                    map.get("balanceids") == null ? "" : (String)map.get("balanceids");
                                if (!StringUtils.isEmpty(balanceidstr)) {
                                    for (String s : balanceidstr.split(",")) {
                                        if (!StringUtils.isEmpty(s)) {
                                            equalZero.add(Long.parseLong(s));
                                        }
                                    }
                                }
                            } else {
                                equalZero.add(entryId);
                            }
                        }
                        // Balances that needed no adjustment are removed from the shared set
                        // passed to the export job.
                        if (equalZero.size() != 0) {
                            balanceids.removeAll(equalZero);
                        }
                    }
                } else {
                    // Zero total quantity: the positive quantities are summed into a base, and the
                    // price is |marginTotal| / base. Each margin is cost - price * qty, kept for
                    // type B and negated otherwise. The last balance gets its cost plus the
                    // others' priced amounts, with the same sign rule.
                    Set<Long> zero = new HashSet<>(16);
                    DataSet balanceDataSet2 = null;
                    if (costElementByCostAccount) {
                        for (List<String> group_list : group_balid_eid_sid_qty_amts) {
                            List<Long> cur_balIds = new ArrayList<>(16);
                            for (String s : group_list) {
                                String[] balId_eid_sid_qty_amt = s.split("#");
                                cur_balIds.add(Long.valueOf(balId_eid_sid_qty_amt[0]));
                            }
                            QFilter normalQfilter = new QFilter("id", "in", cur_balIds);
                            DataSet cur = ExceCostHelper.buildBalanceData(normalQfilter,
                                true).orderBy(new String[] {"periodendactualcost"});
                            cur = cur.filter(new QFilter(periodEndQtyField, "!=", 0).toString());
                            if (balanceDataSet2 == null) {
                                balanceDataSet2 = cur;
                            } else {
                                balanceDataSet2 = balanceDataSet2.union(cur);
                            }
                        }
                        if (balanceDataSet2 != null) {
                            balanceDataSet2 = balanceDataSet2.orderBy(new String[] {"periodendactualcost"});
                        }
                    } else {
                        QFilter normalQfilter = new QFilter("id", "in", entryBalIds);
                        normalQfilter.and(new QFilter(periodEndQtyField, "!=", 0));
                        balanceDataSet2 = ExceCostHelper.buildBalanceData(normalQfilter, false)
                            .orderBy(new String[] {"periodendactualcost"});
                    }
                    List<Map<String, Object>> list = new ArrayList<>(16);
                    BigDecimal costDiff = BigDecimal.ZERO;
                    while (balanceDataSet2 != null && balanceDataSet2.hasNext()) {
                        list = addMapRow(balanceDataSet2, list, costElementByCostAccount);
                    }
                    // Only positive quantities add to the base; negative ones are skipped.
                    for (Map<String, Object> map : list) {
                        if (((BigDecimal)map.get("periodendqty")).compareTo(BigDecimal.ZERO) > 0) {
                            periodendqtyTotal = periodendqtyTotal.add(((BigDecimal)map.get("periodendqty")).abs());
                        }
                    }
                    if (!list.isEmpty()) {
                        for (int j = 0; j < list.size() - 1; j++) {
                            Map<String, Object> map = list.get(j);
                            BigDecimal periodendqty = (BigDecimal)map.get("periodendqty");
                            Long balanceId = (Long)map.get("id");
                            int amtPrecision;
                            if (param == null) {
                                amtPrecision = Integer.parseInt(this.getPageCache().get("amtPrecision"));
                            } else {
                                amtPrecision = param.getAmtPrecision();
                            }
                            // A zero base, e.g. when no balance has a positive quantity, gives
                            // price 0, so each margin is the balance's cost, negated unless the
                            // type is B.
                            BigDecimal price = BigDecimal.ZERO.compareTo(periodendqtyTotal) == 0 ? BigDecimal.ZERO
                                : marginTotal.abs().divide(periodendqtyTotal, 10, RoundingMode.HALF_UP);
                            BigDecimal periodEndAmt = (BigDecimal)map.get("periodendactualcost");
                            BigDecimal afterAdjAmt =
                                price.multiply(periodendqty).setScale(amtPrecision, RoundingMode.HALF_UP);
                            costDiff = costDiff.add(afterAdjAmt);
                            BigDecimal margin = (periodEndAmt.subtract(afterAdjAmt));
                            margin = biztype.equals("B") ? margin : margin.multiply(new BigDecimal(-1));
                            if (BigDecimal.ZERO.compareTo(margin) != 0) {
                                costAdjustBill = createGroupCostAdjustEntryDivide(costAdjustBill, map, margin,
                                    biztype.equals("B"), seq, sumType, costElementByCostAccount, balanceId_elementId,
                                    balanceId_subElementId, balanceId_subamt, balanceId_detail_calsubamt,
                                    costAllSubElements, subElement_disabled_error, subElement_delete_error, dupSet,
                                    param);
                                seq++;
                                costAdjustBillSeqMap.put(billKey, seq);
                            } else {
                                if (costElementByCostAccount) {
                                    String balanceidstr =
                                        map.get("balanceids") == null ? "" : (String)map.get("balanceids");
                                    if (!StringUtils.isEmpty(balanceidstr)) {
                                        for (String s : balanceidstr.split(",")) {
                                            if (!StringUtils.isEmpty(s)) {
                                                zero.add(Long.parseLong(s));
                                            }
                                        }
                                    }
                                } else {
                                    zero.add(balanceId);
                                }
                            }
                        }
                        // Example, type A: quantities -2 (cost -4) and 2 (cost 10) with
                        // marginTotal -6. The base is 2 and the price 3. The first gets -(-4 -
                        // (-6)) = -2, the last -(10 - 6) = -4, together -6.
                        Map<String, Object> map = list.get(list.size() - 1);
                        Long entryId = (Long)map.get("id");
                        BigDecimal periodEndAmt = (BigDecimal)map.get("periodendactualcost");
                        BigDecimal lastCostDiff = BigDecimal.ZERO.subtract(costDiff);
                        BigDecimal lastMargin = (periodEndAmt.subtract(lastCostDiff));
                        lastMargin = biztype.equals("B") ? lastMargin : lastMargin.multiply(new BigDecimal(-1));
                        if (BigDecimal.ZERO.compareTo(lastMargin) != 0) {
                            costAdjustBill = createGroupCostAdjustEntryDivide(costAdjustBill, list.get(list.size() - 1),
                                lastMargin, biztype.equals("B"), seq, sumType, costElementByCostAccount,
                                balanceId_elementId, balanceId_subElementId,
                                balanceId_subamt, balanceId_detail_calsubamt,
                                costAllSubElements, subElement_disabled_error, subElement_delete_error, dupSet,
                                param);
                            seq++;
                            costAdjustBillSeqMap.put(billKey, seq);
                        } else {
                            if (costElementByCostAccount) {
                                String balanceidstr =
                                    map.get("balanceids") == null ? "" : (String)map.get("balanceids");
                                if (!StringUtils.isEmpty(balanceidstr)) {
                                    for (String s : balanceidstr.split(",")) {
                                        if (!StringUtils.isEmpty(s)) {
                                            zero.add(Long.parseLong(s));
                                        }
                                    }
                                }
                            } else {
                                zero.add(entryId);
                            }
                        }
                        if (zero.size() != 0) {
                            balanceids.removeAll(zero);
                        }
                    }
                }
            }
        } else {
            // 第%1$s行数量与调整后金额方向不一致不允许出单。
            String msg = String.format(ResManager
                .loadKDString("第%1$s行数量与调整后金额方向不一致不允许出单。", "ExceCostSummaryBillPlugin_8", "fi-cal-formplugin",
                    new Object[0]), i + 1);
            throw new KDBizException(msg);
        }
    }

    /**
     * 获取批次等基础资料维表字段的id
     */
    private Object getBaseDataValue(DynamicObject entryentity, String fieldKey) {
        Object baseDataId = entryentity.get(fieldKey);
        if (baseDataId instanceof DynamicObject) {
            baseDataId = ((DynamicObject) baseDataId).getLong("id");
        }
        if (baseDataId instanceof String) {
            baseDataId = Long.parseLong(baseDataId.toString());
        }
        if (baseDataId == null) {
            baseDataId = 0L;
        }
        return baseDataId;
    }

    /**
     * Packs one group of bills into a background export job: balance ids, the bills as field maps,
     * sum type, user, org, cost account, and the period as year * 100 + number, so period 5 of
     * year Y is Y*100+5. The job type is the CAL_TASK_TYPE parameter upper-cased; the task class
     * is ExceExportBillTask.
     */
    private void doExportBillJob(Set<Object> balanceids, Collection<DynamicObject> collection, List<DynamicObject> balanceCostAdjustBillList, Long userId, Long calorgId, Set<Integer> errorIndex_detail,
                                 boolean costElementByCostAccount) {
        // 提示明细数量不为0的行号
        String msg_detail = null;
        // Rows rejected as -1 are listed one-based in the message shown after dispatch; the other
        // rows still go to the job.
        if (!errorIndex_detail.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Integer index : errorIndex_detail) {
                sb.append(index + 1).append("、");
            }
            String errIndex = sb.length() > 1 ? sb.substring(0, sb.length() - 1) : sb.toString();
            msg_detail = String.format(ResManager.loadKDString("第%1$s行存在余额明细数量不等于0，不允许出单。", "ExceCostSummaryBillPlugin_37", "fi-cal-formplugin"), errIndex);
        }
        Map<String, Object> jobParams = new HashMap<>();
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccountfilter");
        List<Object> balanceids_arr = new ArrayList<>(balanceids);
        jobParams.put("balanceids", balanceids_arr);
        String costAdj;
        String[] costAdj_entry_detail;
        // Cost-element bills use the subentity form and serialize subentryentity; plain bills use
        // cal_costadjustbill with entryentity. The head field set comes from the same entity's
        // metadata.
        if (costElementByCostAccount) {
            costAdj = "cal_costadjust_subentity";
            costAdj_entry_detail = new String[]{"subentryentity"};
        } else {
            costAdj = "cal_costadjustbill";
            costAdj_entry_detail = new String[]{"entryentity"};
        }
        Set<String> costAdjustHeadField = new HashSet<>(EntityMetadataCache.getDataEntityType(costAdj).getAllFields().keySet());
        List<Map<String, Object>> billFieldValueMaps = DynamicObjectUtils.dycsToMaps(collection.toArray(new DynamicObject[0]),
                costAdjustHeadField, costAdj_entry_detail);
        String collectionStr = SerializationUtils.toJsonString(billFieldValueMaps);
        jobParams.put("costAdjustBillList", collectionStr);
        jobParams.put("sumType", this.getPageCache().get("sumType"));
        jobParams.put("userId", userId);
        jobParams.put("calorgId", calorgId);
        jobParams.put("costaccountId", costAccount.getLong("id"));
        DynamicObject periodFilter = (DynamicObject) this.getModel().getValue("periodfilter");
        // Same year * 100 + number encoding as buildBalanceFilter uses for the balance period
        // range.
        int period = periodFilter.getInt("periodyear") * 100 + periodFilter.getInt("periodnumber");
        jobParams.put("period", period);
        JobInfo job = new JobInfo();
        String content = String.format(ResManager.loadKDString("期末余额出单-出单:%1$s", "ExceCostSummaryBillPlugin_33",
                "fi-cal-formplugin"), "11110000");
        String OpName = content;
        job.setName(OpName);
        job.setTaskDefineId("2TEEVQD2PH05");
        job.setJobType(JobType.getJobType(CalDbParamServiceHelper.getString(CalDbParamConstant.CAL_TASK_TYPE, null)
                .toUpperCase()));
        job.setParams(jobParams);
        job.setAppId("cal");
        job.setRunByLang(Lang.get());
        job.setTaskClassname("kd.fi.cal.formplugin.summary.ExceExportBillTask");
        JobClient.dispatch(job);
        if (!StringUtils.isEmpty(msg_detail)) {
            String msg_error = String.format(ResManager.loadKDString("%1$s，其余已提交至后台任务，请在消息中心查看处理结果。", "CalculateInCostPlugin_53",
                    "fi-cal-formplugin"), msg_detail);
            this.getView().showMessage(msg_error);
        } else {
            this.getView().showMessage(ResManager.loadKDString("已提交至后台任务，请在消息中心查看处理结果。", "CalculateInCostPlugin_60",
                    "fi-cal-formplugin"));
        }
    }

    /**
     * Consumes the next row of the data set (the caller checks hasNext) and appends it to list as
     * a map. The map holds the dimension fields that createGroupCostAdjustEntryDivide copies,
     * balanceids in cost-element mode, and every extended field present on the balance entity.
     * profitcenter is stored twice, also as cprofitcenter. Returns the same list.
     */
    private List<Map<String, Object>> addMapRow(DataSet balanceDataSet, List<Map<String, Object>> list,
                                                boolean costElementByCostAccount) {
        // 从balanceDataSet中取值，然后放入list中
        Map<String, Object> mapRow = new HashMap<>(16);
        Row row = balanceDataSet.next();
        mapRow.put("id", row.get("id"));
        mapRow.put("storageorgunit", row.get("storageorgunit"));
        mapRow.put("material", row.get("material"));
        mapRow.put("assist", row.get("assist"));
        mapRow.put("lot", row.get("lot"));
        mapRow.put("warehouse", row.get("warehouse"));
        mapRow.put("location", row.get("location"));
        mapRow.put("ownertype", row.get("ownertype"));
        mapRow.put("owner", row.get("owner"));
        mapRow.put("baseunit", row.get("baseunit"));
        mapRow.put("project", row.get("project"));
        mapRow.put("invtype", row.get("invtype"));
        mapRow.put("invstatus", row.get("invstatus"));
        mapRow.put("configuredcode", row.get("configuredcode"));
        mapRow.put("tracknumber", row.get("tracknumber"));
        mapRow.put("wbs", row.get("wbs"));
        mapRow.put("profitcenter", row.get("profitcenter"));
        mapRow.put("cprofitcenter", row.get("profitcenter"));
        mapRow.put("periodendqty", row.get("periodendqty"));
        mapRow.put("periodendactualcost", row.get("periodendactualcost"));
        // 按成本账户的核算维度出单，需要记录balanceIds
        if (costElementByCostAccount) {
            mapRow.put("balanceids", row.get("balanceids"));
        }
        MainEntityType balanceEntityType = MetadataServiceHelper.getDataEntityType(CAL_BALANCE);
        // 余额表中存在的扩展字段一并取值
        Set<String> exFields = CommonSettingHelper.getExFieldSet();
        // getExFieldSet is intersected with the entity's fields, so extended fields missing from
        // the balance entity are never read from the row.
        exFields.retainAll(balanceEntityType.getAllFields().keySet());
        for (String item : exFields) {
            mapRow.put(item, row.get(item));
        }
        list.add(mapRow);
        return list;
    }

    /**
     * Deletes the bills behind the selected rows. Permission is checked first; then at least one
     * row must be selected and no bill may be in calculation. Each row gives its cost adjustment
     * bill id and its balance ids, from balanceid for detailed rows or from balanceids_tag for
     * grouped ones, and all of them go to one background delete job.
     */
    private void doDeleteBillOperation() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("calorgfilter");
        Long orgId = (Long) org.getPkValue();
        Long userId = Long.valueOf(this.getPageCache().get("userId"));
        chkExportBillPermission(orgId, userId, "08Q=4ALTPZ/E", ResManager.loadKDString("删单", "ExceCostSummaryBillPlugin_15",
                "fi-cal-formplugin"));
        EntryGrid billEntryGrid = (EntryGrid) this.getView().getControl("entryentity");
        int[] selectRows = billEntryGrid.getSelectRows();
        if (selectRows.length < 1) {
            throw new KDBizException(ResManager.loadKDString("请至少选择一行进行操作。", "ExceCostSummaryBillPlugin_3",
                    "fi-cal-formplugin"));
        }
        boolean costElementByCostAccount = false;
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        DynamicObject accountDyc = (DynamicObject) this.getModel().getValue("costaccountfilter");
        if (isNewBalance && accountDyc != null) {
            costElementByCostAccount = ParamsHelper.getCostElementByCostAccount((Long) accountDyc.getPkValue());
        }
        checkCalingBill();
        List<Long> costadjustbillids = new ArrayList<>(16);
        List<Long> balanceids = new ArrayList<>(16);
        String sumType = (String) this.getPageCache().get("sumType");
        for (int i : selectRows) {
            DynamicObjectCollection entryentitys = (DynamicObjectCollection) this.getModel().getValue("entryentity");
            DynamicObject entryentity = entryentitys.get(i);
            if (SumTypeEnum.DETAILED.getValue().equals(sumType)) {
                costadjustbillids.add(entryentity.getLong("costadjustbillid"));
                balanceids.add(entryentity.getLong("balanceid"));
            } else {
                costadjustbillids.add(entryentity.getLong("costadjustbillid"));
                // Grouped rows parse the tag the same way as export: a JSON list of lists in
                // cost-element mode, a comma list otherwise.
                if (costElementByCostAccount) {
                    // 标记格式为 balId#eid#sid#qty#amt，取第一段作为余额内码
                    Set<Long> balIds = new HashSet<>();
                    List<Object> balanceids_tags =
                            JSONObject.parseObject(entryentity.getString("balanceids_tag"), List.class);
                    for (Object balanceids_tag : balanceids_tags) {
                        List<String> balanceids_tag_list = JSONObject.parseObject(balanceids_tag.toString(), List.class);
                        for (String tag : balanceids_tag_list) {
                            // The single-element stream only filters out an empty tag before its
                            // first segment is parsed.
                            Stream.of(tag).filter(s -> !StringUtils.isEmpty(s)).forEach(s -> {
                                String[] balId_eid_sid_qty_amt = s.split("#");
                                balIds.add(Long.parseLong(balId_eid_sid_qty_amt[0]));
                            });
                        }
                    }
                    balanceids.addAll(balIds);
                } else {
                    // 余额内码以逗号分隔
                    String[] rowBalanceIds = entryentity.getString("balanceids_tag").split(",");
                    for (String string : rowBalanceIds) {
                        if (StringUtils.isNotEmpty(string)) {
                            balanceids.add(Long.valueOf(string));
                        }
                    }
                }
            }
        }

        doDeleteBillJob(balanceids, costadjustbillids, userId);

    }

    /**
     * Dispatches the delete task with ExceDeleteBillTask as its class. Sum type is passed under
     * SUMTYPE, unlike the export job's sumType key, and no period is sent.
     */
    private void doDeleteBillJob(List<Long> balanceids, List<Long> costadjustbillids, Long userId) {
        DynamicObject calorg = this.getModel().getDataEntity().getDynamicObject("calorgfilter");
        long calorgid = calorg.getLong("id");
        Map<String, Object> jobParams = new HashMap<>();
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccountfilter");
        jobParams.put("balanceids", balanceids);
        jobParams.put("costadjustbillids", costadjustbillids);
        jobParams.put("SUMTYPE", this.getPageCache().get("sumType"));
        jobParams.put("userId", userId);
        jobParams.put("calorgId", calorgid);
        jobParams.put("costaccountId", costAccount.getLong("id"));
        JobInfo job = new JobInfo();
        String content = String.format(ResManager.loadKDString("期末余额出单-删单:%1$s", "ExceCostSummaryBillPlugin_34",
                "fi-cal-formplugin"), "00001111");
        String OpName = content;
        job.setName(OpName);
        job.setTaskDefineId("2TEEYV6GH2DP");
        job.setJobType(JobType.getJobType(CalDbParamServiceHelper.getString(CalDbParamConstant.CAL_TASK_TYPE, null)
                .toUpperCase()));
        job.setParams(jobParams);
        job.setAppId("cal");
        job.setTaskClassname("kd.fi.cal.formplugin.summary.ExceDeleteBillTask");
        job.setRunByLang(Lang.get());
        JobClient.dispatch(job);
        this.getView().showMessage(ResManager.loadKDString("已提交至后台任务，请在消息中心查看处理结果。", "CalculateInCostPlugin_60",
                "fi-cal-formplugin"));
    }

    /**
     * 过滤期末余额表数据
     */
    private DataSet loadBalanceDataByFilter_web(QFilter[] filters, ExceCostQueryFilterParam param) {
        // 汇总方式
        String sumType = param.getSumType();
        // 期末标记过滤
        Set<String> exptype = param.getExptypes();
        // Runs the query synchronously for the form-free path and returns the data set instead of
        // filling the grid. Detailed queries output one AlgoX data set. Grouped ones build one per
        // divide basis, read them all after a single commit, pad them to the same columns and
        // union them. Failures are logged and rethrown as KDBizException with the original
        // message.
        JobSession session = AlgoX.createSession("cal.ExceCostSummaryBillPlugin.web");
        DataSet totalSet = null;
        try {
            // Detailed rows get their export fields from ExceCostExportDetailFieldFunction, using
            // the parameter's business and bill types.
            if (SumTypeEnum.DETAILED.getValue().equals(sumType)) {//明细数据
                DataSetX detailDataSetX = getDetailDataSetX_web(filters, sumType, null, session, param, exptype);
                RowMeta resultMeta = detailDataSetX.getRowMeta();
                DataSetOutput resultSet = new DataSetOutput(resultMeta);
                String resultId = resultSet.getId();

                detailDataSetX.output(resultSet);
                // The commit runs the AlgoX job with a ten-hour limit; the output is read only
                // after it.
                session.commit(10, TimeUnit.HOURS);
                totalSet = session.readDataSet(resultId);

                logger.info("TailDiffHandler_exceCostSummaryBillPlugin_web detail dataSet is prepared");

                // 填写输出字段
                if (totalSet != null) {
                    totalSet = totalSet.map(new ExceCostExportDetailFieldFunction(totalSet.getRowMeta(), param.getBizType(), param.getBillType()));

                }
            } else {//按期末汇总
                // Padding columns are the report entry's fields that are not amounts, quantities
                // or longs, without balanceids, plus the quantity, cost and margin columns added
                // below.
                Set<String> allField = new HashSet<>(16);
                MainEntityType entitytype = EntityMetadataCache.getDataEntityType("cal_excebalancesumlist");
                EntryProp entryProp = (EntryProp) entitytype.getProperty("entryentity");
                for (IDataEntityProperty pro : entryProp.getDynamicCollectionItemPropertyType().getProperties()) {
                    if (!(pro instanceof AmountProp)
                            && !(pro instanceof QtyProp)
                            && !(pro instanceof LongProp)) {
                        allField.add(pro.getName());
                    }
                }
                allField.remove("balanceids");

                List<String> selectFields = new ArrayList<>(32);
                selectFields.addAll(allField);
                selectFields.add("periodendqty");
                selectFields.add("periodendactualcost");
                selectFields.add("margin");

                List<Long> moreThanOne = new ArrayList<>(16);
                List<Long> equalOne = new ArrayList<>(16);
                List<Long> equalZero = new ArrayList<>(16);
                Set<String> maxDimensionFields = new HashSet<>(16);
                Set<String> maxDivideContainer = new HashSet<>(16);
                Map<Long, String> calDimension = new HashMap<>(16);
                Map<String, List<Long>> divideAndCalRangeId = new HashMap<>(16);

                // getDimension collects the dimension definitions; splitCalRange buckets the
                // account's calculation ranges by divide basis.
                getDimension(maxDimensionFields, calDimension);
                splitCalRange(param.getCostAccountId(), divideAndCalRangeId, moreThanOne, equalOne, equalZero, maxDivideContainer);

                // 没有可用的核算范围时不能继续
                if (maxDivideContainer.size() == 0) {
                    throw new KDBizException(ResManager.loadKDString("当前账簿没有可用的核算范围。", "ExceCostSummaryBillPlugin_50",
                            "fi-cal-formplugin"));
                }

                List<Object> allFieldContainer = new ArrayList<>(16);
                allFieldContainer.add(maxDivideContainer);
                allFieldContainer.add(maxDimensionFields);
                // Balances are loaded once with every divide and dimension field, and each divide
                // bucket is then grouped from this shared set.
                DataSetX detailDataSetX = getDetailDataSetX_web(filters, SumTypeEnum.HUAFENYIJU.getValue(), allFieldContainer, session, param, exptype);
                // 根据子核算类型，存储对应的核算范围ID和汇总维度的数据集
                List<DataSetX> allDataSetX = new ArrayList<>(16);

                if (detailDataSetX != null) {
                    for (Map.Entry<String, List<Long>> entry : divideAndCalRangeId.entrySet()) {
                        String divide = entry.getKey();
                        // Ranges with entry rows share the key calrangeid and group by the range
                        // id itself; the others group by the comma-separated fields of their
                        // divide basis.
                        if (divide.equals("calrangeid")) {
                            List<Long> calRangeIds = divideAndCalRangeId.get("calrangeid");
                            Set<String> divides = new HashSet<>(16);
                            divides.add("calrangeid");
                            QFilter q = new QFilter("calrangeid", "in", calRangeIds);
                            groupByDivideAndDimension(calDimension, detailDataSetX, divides, q, allDataSetX, param.getCostAccountId(), session, param, exptype);
                        } else {
                            List<Long> calRangeIds = divideAndCalRangeId.get(divide);
                            Set<String> divides = new HashSet<>();
                            divides.addAll(Arrays.asList(divide.split(",")));
                            QFilter q = new QFilter("calrangeid", "in", calRangeIds);
                            groupByDivideAndDimension(calDimension, detailDataSetX, divides, q, allDataSetX, param.getCostAccountId(), session, param, exptype);
                        }
                    }
                }
                List<DataSet> allResult = new ArrayList<>(16);
                List<String> resultIds = new ArrayList<>(16);
                for (DataSetX dataSetX : allDataSetX) {
                    RowMeta resultMeta = dataSetX.getRowMeta();
                    DataSetOutput resultSet = new DataSetOutput(resultMeta);
                    dataSetX.output(resultSet);
                    String resultId = resultSet.getId();
                    resultIds.add(resultId);
                }
                session.commit(10, TimeUnit.HOURS);
                for (String curResultId : resultIds) {
                    DataSet resultDataSet = session.readDataSet(curResultId);
                    // 补充缺失的字段，有助于后面二次union
                    Field[] fields = resultDataSet.getRowMeta().getFields();
                    List<String> removeFields = new ArrayList<>(fields.length);
                    for (Field field : fields) {
                        removeFields.add(field.getName());
                    }
                    List<String> newAll = new ArrayList<>(16);
                    newAll.addAll(selectFields);
                    newAll.removeAll(removeFields);
                    StringBuilder sbField = new StringBuilder(String.join(",", removeFields));
                    for (String field : newAll) {
                        sbField.append(",").append("NULL as " + field);
                    }
                    resultDataSet = resultDataSet.select(sbField.toString());
                    allResult.add(resultDataSet);
                }
                // 额外的出单字段
                selectFields.add("expsortflag");
                selectFields.add("costadjusstbillid");
                selectFields.add("costadjustbillno");
                selectFields.add("costadjustbillids");
                selectFields.add("costadjustbillids_tag");
                String[] sameOrderFields = null;
                // Later sets are reselected in the first set's field order, so every set has the
                // same column order before union.
                for (DataSet dataSet : allResult) {
                    if (totalSet == null) {
                        sameOrderFields = dataSet.copy().getRowMeta().getFieldNames();
                        totalSet = dataSet;
                    } else {
                        dataSet = dataSet.select(sameOrderFields);
                        totalSet = totalSet.union(dataSet);
                    }
                }

                logger.info("TailDiffHandler_exceCostSummaryBillPlugin_web input dataSet is prepared");

                // 过滤期末标记 和 填写差异字段
                if (totalSet != null) {
                    totalSet = totalSet.filter(new ExceCostExportExpTypeFilterFunction(exptype));
                    totalSet = totalSet.map(new ExceCostExportFieldFunction(totalSet.getRowMeta(), param.getBizType(), param.getBillType()));
                    // 处理D类型的尾差调整
                    totalSet = totalSet.map(new ExceCostExportDTypeTailDiffFunction(totalSet.getRowMeta(), exptype));
                }
            }
        } catch (Exception e) {
            logger.info("TailDiffHandler_exceCostSummaryBillPlugin_web before asynchronized error : ", e);
            throw new KDBizException(e.getMessage());
        }
        return totalSet;
    }

    /**
     * Form query. It resolves the default business and bill types, then starts the query on a
     * background thread and returns. The thread caches its result and stores the cache id under
     * cacheId; on failure it stores a string starting with the Exception class name. onProgress
     * reads that key to fill the grid.
     */
    private void loadBalanceDataByFilter(QFilter[] filters,Long costAccountId) {

        DynamicObject calorg = (DynamicObject) getModel().getValue("calorgfilter");
        Long orgId = calorg.getLong("id");
        String biztype = (String) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D",
                "10", orgId, 0L, "costsumbiztype");
        DynamicObject billtype = (DynamicObject) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D",
                "10", orgId, 0L, "costsumbilltype");

        // Missing org parameters fall back to business type B and the standard sale-out bill type.
        // These cached values become every grid row's biztype and billtype.
        if (biztype == null || billtype == null) {
            getPageCache().put("biztype", "B");
            QFilter q = new QFilter("number", "=", "im_SalOutBill_STD_BT_S");
            Long billtypeId = QueryServiceHelper.queryOne("bos_billtype", "id", q.toArray()).getLong("id");
            getPageCache().put("billtype", String.valueOf(billtypeId));
        } else {
            getPageCache().put("biztype", biztype);
            getPageCache().put("billtype", String.valueOf(billtype.getLong("id")));
        }

        String sumType = getPageCache().get("sumType");
        // exptype holds a comma list of the selected exception types; blank parts are skipped.
        Set<String> exptype = new HashSet<>();
        Object value = getModel().getValue("exptype");
        if (value instanceof String){
            String exptypeStr= (String) value;
            if (!StringUtils.isEmpty(exptypeStr)){
                for (String s : exptypeStr.split(",")) {
                    if (!StringUtils.isEmpty(s)){
                        exptype.add(s);
                    }
                }
            }
        }

        DataSet balanceDataset = null;
        DataSet balanceDataset2 = null;
        DataSet balanceCostadjustDataset = null;
        DataSet costadjustBillDataset = null;
        DataSet groupDataset = null;
        DataSet oneGroupDataset = null;
        ProgressBar bar = this.getView().getControl("progressbarap");
        JobSession session = AlgoX.createSession("cal.ExceCostSummaryBillPlugin");

        try {
            // Progress starts at 0 and the bar is started before any work, so onProgress can
            // report the query.
            setProgress(0);
            this.getPageCache().put("processbar_key", "0");
            bar.start();
            DynamicObject costAccountInfo = getModel().getDataEntity().getDynamicObject("costaccountfilter");
            // Without a cost account nothing is submitted, although the bar was already started.
            if(costAccountInfo == null){
                return;
            }
            // 明细查询
            if (SumTypeEnum.DETAILED.getValue().equals(sumType)) {
                // Detailed query in the background: the result is cached for an hour and its id
                // handed to onProgress through the page cache.
                MaccThreadHelper.execute(() -> {
                    try{
                        DataSetX detailDataSetX = getDetailDataSetX(filters, sumType, null,session,costAccountId,exptype);

                        RowMeta resultMeta = detailDataSetX.getRowMeta();
                        DataSetOutput resultSet = new DataSetOutput(resultMeta);
                        String resultId = resultSet.getId();
                        detailDataSetX.output(resultSet);
                        session.commit(10, TimeUnit.HOURS);
                        DataSet detailDataSet = session.readDataSet(resultId);
                        bar.setPercent(75);
                        CacheHint cacheHint = new CacheHint();
                        cacheHint.setTimeout(3600, TimeUnit.SECONDS);
                        // The cached set expires after 3600 seconds, so onProgress has to read it
                        // within that time.
                        CachedDataSet cache = detailDataSet.cache(cacheHint);
                        String cacheId = cache.getCacheId();
                        logger.info("input cacheId is : " + cacheId);
                        this.getPageCache().put("cacheId", cacheId);
                    } catch (Exception e1) {
                        this.getPageCache().put("cacheId", Exception.class.getName() +
                                ExceptionUtils.getExceptionStackTraceMessage(e1));
                        logger.info("exceCostSummaryBillPlugin before asynchronized1 error : ", e1);
                        throw new KDBizException(e1.getMessage());
                    }
                },MaccTaskType.CAL_EXCECOSTSUMMARY,RequestContext.get());
                // 按划分依据查询
            } else if (SumTypeEnum.HUAFENYIJU.getValue().equals(sumType)) {
                // Grouped query in the background, following the same steps as
                // loadBalanceDataByFilter_web with an extra exceptions-only filter.
                MaccThreadHelper.execute(() -> {
                    try{
                        Set<String> allField = new HashSet<>(16);
                        MainEntityType entitytype = EntityMetadataCache.getDataEntityType("cal_excebalancesumlist");
                        EntryProp entryProp = (EntryProp) entitytype.getProperty("entryentity");
                        for (IDataEntityProperty pro : entryProp.getDynamicCollectionItemPropertyType().getProperties()) {
                            if (!(pro instanceof AmountProp || pro instanceof QtyProp || pro instanceof LongProp)) {
                                allField.add(pro.getName());
                            }
                        }
                        allField.remove("balanceids");
                        List<String> selectFields = new ArrayList<>(32);
                        selectFields.addAll(allField);
                        selectFields.add("periodendqty");
                        selectFields.add("periodendactualcost");
                        selectFields.add("margin");

                        List<Long> moreThanOne = new ArrayList<Long>(16);
                        List<Long> equalOne = new ArrayList<Long>(16);
                        List<Long> equalZero = new ArrayList<Long>(16);

                        Set<String> maxDimensionFields = new HashSet<>(16);
                        Set<String> maxDivideContainer = new HashSet<>(16);
                        Map<Long, String> calDimension = new HashMap<>(16);

                        Map<String, List<Long>> divideAndCalRangeId = new HashMap<>(16);
                        getDimension(maxDimensionFields,calDimension);
                        splitCalRange(costAccountInfo.getPkValue(),divideAndCalRangeId,moreThanOne,equalOne,equalZero,maxDivideContainer);
                        if (maxDivideContainer.size() == 0){
                            throw new KDBizException(ResManager.loadKDString("当前账簿没有可用的核算范围。",
                                    "ExceCostSummaryBillPlugin_50",
                                    "fi-cal-formplugin", new Object[0]));
                        }

                        List<Object> allFieldContainer = new ArrayList<>(16);
                        allFieldContainer.add(maxDivideContainer); //分组维度
                        allFieldContainer.add(maxDimensionFields);
                        DataSetX detailDataSetX = getDetailDataSetX(filters, sumType, allFieldContainer,session,costAccountId,exptype);
                        List<DataSetX> allDataSetX = new ArrayList<>(16);

                        if (detailDataSetX != null) {
                            for (Map.Entry<String, List<Long>> entry : divideAndCalRangeId.entrySet()) {
                                String divide = entry.getKey();
                                if (divide.equals("calrangeid")) {
                                    List<Long> calRangeIds = divideAndCalRangeId.get("calrangeid");
                                        Set<String> divides = new HashSet<>(16);
                                        divides.add("calrangeid");
                                        QFilter q1 = new QFilter("calrangeid", "in",calRangeIds);
                                        groupByDivideAndDimension(calDimension, detailDataSetX, divides, q1, allDataSetX,costAccountId,session,null,exptype);
                                } else {
                                    List<Long> calRangeIds = divideAndCalRangeId.get(divide);
                                        Set<String> divides = new HashSet<>();
                                        divides.addAll(Arrays.asList(divide.split(",")));
                                        QFilter q1 = new QFilter("calrangeid","in",calRangeIds);
                                        groupByDivideAndDimension(calDimension, detailDataSetX, divides, q1, allDataSetX,costAccountId,session,null,exptype);
                                }
                            }
                        }

                        List<DataSet> allResult = new ArrayList<>(16);
                        List<String> resultIds = new ArrayList<>(16);
                        for (DataSetX dataSetX : allDataSetX) {
                            RowMeta resultMeta = dataSetX.getRowMeta();
                            DataSetOutput resultSet = new DataSetOutput(resultMeta);
                            dataSetX.output(resultSet);
                            String resultId = resultSet.getId();
                            resultIds.add(resultId);
                        }
                        session.commit(10, TimeUnit.HOURS);
                        for (String curResultId : resultIds) {
                            DataSet resultDataSet = session.readDataSet(curResultId);
                            Field[] fields = resultDataSet.getRowMeta().getFields();
                            List<String> removeFields = new ArrayList<>(fields.length);
                            for (Field field : fields) {
                                removeFields.add(field.getName());
                            }

                            List<String> newAll = new ArrayList<>(16);
                            newAll.addAll(selectFields);
                            newAll.removeAll(removeFields);
                            StringBuilder sbField = new StringBuilder(String.join(",", removeFields));
                            for (String field : newAll) {
                                sbField.append(",NULL as ").append(field);
                            }
                            resultDataSet = resultDataSet.select(sbField.toString());
                            allResult.add(resultDataSet);
                        }
                        logger.info("DataSetX -> DataSet success");
                        logger.info("input dataSet is prepared");

                        selectFields.add("expsortflag");
                        selectFields.add("costadjusstbillid");
                        selectFields.add("costadjustbillno");
                        selectFields.add("costadjustbillids");
                        selectFields.add("costadjustbillids_tag");

                        DataSet totalSet = null;
                        String[] sameOrderFields = null;
                        for (DataSet dataSet : allResult) {
                            if (totalSet == null) {
                                sameOrderFields = dataSet.copy().getRowMeta().getFieldNames();
                                totalSet = dataSet;
                            } else {
                                dataSet = dataSet.select(sameOrderFields);
                                totalSet = totalSet.union(dataSet);
                            }
                        }

                        // With exceptions-only on, only rows whose totals disagree are cached.
                        boolean isexcedata = this.getModel().getDataEntity().getBoolean("isexcedata");
                        if(isexcedata && totalSet != null){
                            totalSet = filterFinalDisplayDataSet(totalSet,exptype);
                        }

                        logger.info("input dataSet is prepared");
                        bar.setPercent(75);
                        CacheHint cacheHint = new CacheHint();
                        cacheHint.setTimeout(3600, TimeUnit.SECONDS);
                        CachedDataSet cache = totalSet.cache(cacheHint);
                        String cacheId = cache.getCacheId();
                        logger.info("input cacheId is : " + cacheId);
                        this.getPageCache().put("cacheId", cacheId);
                    } catch (Exception e1) {
                        this.getPageCache().put("cacheId", Exception.class.getName() +
                                ExceptionUtils.getExceptionStackTraceMessage(e1));
                        logger.info("exceCostSummaryBillPlugin before asynchronized1 error : ", e1);
                        throw new KDBizException(e1.getMessage());
                    }
                },MaccTaskType.CAL_EXCECOSTSUMMARY,RequestContext.get());
            }
        } catch (Exception e) {
            // Only errors raised while submitting the work reach here; the bar is stopped and a
            // shortened message shown.
            logger.info("exceCostSummaryBillPlugin before asynchronized error : ", e);
            String errorMsg = ResManager.loadKDString("期末余额汇报表查询异常报错。",
                    "ExceCostSummaryBillPlugin_31",
                    "fi-cal-formplugin", new Object[0]);
            String errorContent = e.getMessage();
            if (!StringUtils.isEmpty(errorContent) && errorContent.length() > 250) {
                errorContent = errorContent.substring(0, 251);
            }
            setProgress(100);
            bar.stop();
            this.getView().showErrorNotification(errorMsg + errorContent);
        } finally {
            if (balanceDataset != null) {
                balanceDataset.close();
            }
            if (balanceCostadjustDataset != null) {
                balanceCostadjustDataset.close();
            }
            if (costadjustBillDataset != null) {
                costadjustBillDataset.close();
            }
            if (balanceDataset2 != null) {
                balanceDataset2.close();
            }
            if (groupDataset != null) {
                groupDataset.close();
            }
        }
    }

    /**
     * Keeps rows whose period-end quantity and cost disagree: one is zero and the other not, or
     * they have opposite signs. Cost-element mode also keeps rows where both are zero, since their
     * sub-elements may still differ. With exception types selected, rows with a non-empty
     * exptype_tag are kept too.
     */
    private DataSet filterFinalDisplayDataSet(DataSet dataSet,Set<String> exptype){
        boolean costElementByCostAccount = false;
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        DynamicObject accountDyc = (DynamicObject) this.getModel().getValue("costaccountfilter");
        if (isNewBalance && accountDyc != null){
                costElementByCostAccount = ParamsHelper.getCostElementByCostAccount((Long) accountDyc.getPkValue());
        }
        if (costElementByCostAccount){
            if (!exptype.isEmpty()){
                return dataSet.filter("(periodendqty = 0 AND periodendactualcost != 0) OR (periodendqty != 0 AND periodendactualcost = 0) OR " +
                        "(periodendqty < 0 AND periodendactualcost > 0) OR (periodendqty > 0 AND periodendactualcost < 0) OR " +
                        "(periodendqty = 0 AND periodendactualcost = 0) OR (exptype_tag != '')");
            }
            return dataSet.filter("(periodendqty = 0 AND periodendactualcost != 0) OR (periodendqty != 0 AND periodendactualcost = 0) OR " +
                    "(periodendqty < 0 AND periodendactualcost > 0) OR (periodendqty > 0 AND periodendactualcost < 0) OR " +
                    "(periodendqty = 0 AND periodendactualcost = 0)");
        } else {
            if (!exptype.isEmpty()){
                return dataSet.filter("(periodendqty = 0 AND periodendactualcost != 0) OR (periodendqty != 0 AND periodendactualcost = 0) OR " +
                        "(periodendqty < 0 AND periodendactualcost > 0) OR (periodendqty > 0 AND periodendactualcost < 0) OR (exptype_tag != '')");
            }
            return dataSet.filter("(periodendqty = 0 AND periodendactualcost != 0) OR (periodendqty != 0 AND periodendactualcost = 0) OR " +
                    "(periodendqty < 0 AND periodendactualcost > 0) OR (periodendqty > 0 AND periodendactualcost < 0)");
        }
    }

    /**
     * Reads every calculation dimension: calDimension maps its id to its comma field list, and
     * maxDimensionFields collects the union of all fields. Id 0 maps to an empty list for rows
     * without a dimension.
     */
    private void getDimension(Set<String> maxDimensionFields,Map<Long, String> calDimension) {
        // 查出所有的核算维度，找出组成他们的字段的并集
        String dimensionQueryFields = "id,caldimension";
        DataSet totalDimensionFields = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_bd_caldimension", dimensionQueryFields, null, null);

        // e records a query failure, so the finally block can attach a close error as suppressed
        // instead of hiding the original one.
        Throwable e = null;
        try{
            for (Row row : totalDimensionFields) {
                Long calDimensionId = row.getLong("id");
                String calDimensionStr = row.getString("caldimension");
                calDimension.put(calDimensionId, calDimensionStr);
                String[] calDimensions = calDimensionStr.split(",");
                for (String calDimensionField : calDimensions) {
                    if (calDimensionField == null || calDimensionField.length() == 0) {
                        continue;
                    }
                    maxDimensionFields.add(calDimensionField);
                }
            }
        }catch (Throwable queryError){
            e = queryError;
            throw queryError;
        }finally {
            if(totalDimensionFields != null){
                if (null != e) {
                    try {
                        totalDimensionFields.close();
                    } catch (Throwable ex) {
                        e.addSuppressed(ex);
                    }
                } else {
                    totalDimensionFields.close();
                }
            }
        }

        calDimension.put(0L,"");

    }

    /**
     * Adds the fields every grouping must include, calorg, costaccount, material and baseunit, to
     * the given set and returns that same set.
     */
    private Set<String> combineCalBalanceDimension(Set<String> divide){
        divide.add("calorg");
        divide.add("costaccount");
        divide.add("material");
        divide.add("baseunit");
        return divide;
    }
    /**
     * Groups the balances of one divide bucket. Rows are limited to the bucket's ranges and
     * grouped by special, the divide fields and the base dimension fields, then reduced by
     * ExceCostSummaryReduceFunction with the dimension map. The result is grouped again with
     * caldimensionvalue and reduced by ExceCostSummaryGroupFunction. Finally it is matched to
     * ranges, filtered and appended to allDataSetX.
     */
    private void groupByDivideAndDimension(Map<Long, String> calDimension, DataSetX totalDataSetX, Set<String> dividesFields, QFilter q, List<DataSetX> allDataSetX,Long costAccountId,JobSession session,ExceCostQueryFilterParam param,Set<String> exptype) {
        dividesFields = combineCalBalanceDimension(dividesFields);

        Set<String> finalContainer = new HashSet<>(16);
        finalContainer.addAll(Arrays.asList(special));
        for (String field : dividesFields) {
            if (field != null && field.length() != 0){
                finalContainer.add(field);
            }
        }
        String[] beginGroupFields = finalContainer.toArray(new String[0]);

        RowMeta rowMeta = totalDataSetX.getRowMeta();
        DataSetX calDimensionData = totalDataSetX.filter(q.toString())
                .groupBy(beginGroupFields)
                .reduceGroup(new ExceCostSummaryReduceFunction(rowMeta, calDimension));

        // The second grouping uses the first keys plus caldimensionvalue.
        String[] finalGroupFields = new String[beginGroupFields.length + 1];
        System.arraycopy(beginGroupFields, 0, finalGroupFields, 0, beginGroupFields.length);
        finalGroupFields[beginGroupFields.length] = "caldimensionvalue";

        // The selected fields are the first reduction's output plus balanceids_tag and
        // exptype_tag.
        String[] fieldNames = calDimensionData.getRowMeta().getFieldNames();
        String[] resultFields = new String[fieldNames.length + 2];
        System.arraycopy(fieldNames, 0, resultFields, 0, fieldNames.length);
        resultFields[fieldNames.length] = "balanceids_tag";
        resultFields[fieldNames.length + 1] = "exptype_tag";

        DataSetX oneDimensionData = calDimensionData.groupBy(finalGroupFields)
                .reduceGroup(new ExceCostSummaryGroupFunction(calDimensionData.getRowMeta(),param))
                .select(resultFields);

        // MatchCalRangeDataXFunction is given calrangeid, caldimension, mal_group_longnumber and
        // material for matching each row to its range.
        oneDimensionData = oneDimensionData.flatMap(new MatchCalRangeDataXFunction(oneDimensionData.getRowMeta(),
                costAccountId,new String[]{"calrangeid","caldimension","mal_group_longnumber","material"}));

        boolean costElementByCostAccount = false;
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();

        // The cost-element flag comes from the form's cost account when no parameter is given,
        // else from the parameter's account; both cases require the new balance model.
        if (param == null){
            DynamicObject accountDyc = (DynamicObject) this.getModel().getValue("costaccountfilter");
            if (isNewBalance && accountDyc != null){
                    costElementByCostAccount = ParamsHelper.getCostElementByCostAccount((Long) accountDyc.getPkValue());
            }
        } else {
            if (isNewBalance) {
                costElementByCostAccount = ParamsHelper.getCostElementByCostAccount(param.getCostAccountId());
            }
        }

        oneDimensionData = oneDimensionData.filter(new ExceCostSummaryFilterFunction(oneDimensionData.getRowMeta(),
                costElementByCostAccount,false,exptype));
        allDataSetX.add(oneDimensionData);
    }



    /**
     * Reads balances with their cost adjustments for the export checks. Detailed queries load
     * balances with filters[0]; others start from getDefaultEmptyDataSet. The account's
     * adjustments, matched on the balance dimension fields under filters[1], are left-joined, and
     * margins are summed per balance, bill and flag.
     */
    private DataSet getBalanceAndCostAdjust(QFilter[] filters, String sumType, List<Object> container, DynamicObject accountInfo,boolean fromPage,boolean costElementByCostAccount) {


        if (fromPage) {
            this.getPageCache().put("processbar_key", "15");
        }
        DataSet balanceDataset = null;
        if (SumTypeEnum.DETAILED.getValue().equals(sumType)) {
            balanceDataset = ExceCostHelper.buildBalanceData(filters[0], costElementByCostAccount);
        }
        else {
            balanceDataset = getDefaultEmptyDataSet();
        }
        if (fromPage) {
            this.getPageCache().put("processbar_key", "25");
        }

        if (fromPage) {
            this.getPageCache().put("processbar_key", "50");
        }

        QFilter.of("1 = 1");
        Set<String> balDimFields = ExceCostHelper.getBalDimFields(sumType, false);
        DataSet costAdjustDataSet = ExceCostHelper.createCostAdjust_matched_BALEND(costElementByCostAccount, balDimFields, new QFilter[]{filters[1]}, (Long) accountInfo.getPkValue(), null, fromPage);

        // Left join: balances without a matching adjustment stay, with null bill id, flag and
        // margin.
        JoinDataSet joinDataSet = balanceDataset.leftJoin(costAdjustDataSet);
        for (String dim : balDimFields) {
            joinDataSet.on(dim,dim);
        }
        DataSet dataSet = joinDataSet.select(balanceDataset.getRowMeta().getFieldNames(), new String[]{"costadjustbillid", "costadjustbillno", "exportflag", "exportflagbak", "margin"}).finish();
        DataSet detailDataset = dataSet.groupBy(
                ArrayUtils.concatAll(balanceDataset.getRowMeta().getFieldNames(), new String[][]{{"costadjustbillid", "costadjustbillno","exportflag","exportflagbak"}})
        ).sum("margin").finish();

        // A balance with zero quantity and zero cost is dropped unless its adjustment's export
        // flag is C.
        detailDataset = detailDataset.where("periodendqty <> 0 or periodendactualcost <> 0 or exportflag = 'C'");

        if (fromPage) {
            this.getPageCache().put("processbar_key", "75");
        }
        String isExportBill = (String) this.getModel().getValue("isexportbill");
        // isexportbill picks one export flag. B also accepts rows without an adjustment, whose
        // flag is null; any other value applies no restriction.
        if ("B".equals(isExportBill)) {
            detailDataset = detailDataset.where("exportflag = null or exportflag = 'B'");
        } else if ("C".equals(isExportBill)) {
            detailDataset = detailDataset.where("exportflag = 'C'");
        } else if ("D".equals(isExportBill)) {
            detailDataset = detailDataset.where("exportflag = 'D'");
        } else if ("E".equals(isExportBill)) {
            detailDataset = detailDataset.where("exportflag = 'E'");
        }
        return detailDataset;
    }

    /**
     * 按物料分批构建余额表取数输入；新余额模型且余额数据压缩存储时改为从解压后的明细取数
     */
    private Input[] createBalanceData(Map<Integer, Set<Long>> materialIdMap, List<Object> container,
        QFilter[] filters, String sumType, String balName, boolean costElementByCostAccount, boolean isNewBalance) {
        // One OrmInput per material batch, each reading the selected balance fields plus period
        // under filters[0] and that batch's materials, so AlgoX reads the batches as separate
        // inputs.
        ArrayList<Input> inputList = new ArrayList<>();
        ArrayList<Input> inputList_compression = new ArrayList<>();

        logger.info("ExceCostSummaryBillPlugin：核算余额表开始并行取数,共"+ materialIdMap.size() + "批");
        for (Map.Entry<Integer, Set<Long>> entry : materialIdMap.entrySet()) {
            QFilter filter = new QFilter("material", "in", entry.getValue());
            inputList.add(new OrmInput(this.getClass().getName(), balName,
                getBalSelectFields(container,sumType,costElementByCostAccount)+",period",
                new QFilter[]{filters[0],filter}));
        }
        // 判断余额数据是否压缩存储
        boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
        // Compressed balances on the new model are read from BalanceUncompressHelper's detail
        // instead, with material group, dimension and range columns, in a single input; the
        // batches are not used. Detailed queries also apply the third filter when one is given.
        if (balCompress && isNewBalance) {
            Set<String> otherFields = new HashSet<>();
            otherFields.add("material.group.longnumber");
            otherFields.add("caldimension");
            otherFields.add("calrange");

            List<QFilter> q = new ArrayList<>();
            q.add(filters[0]);
            DataSet balancDataSetDetail = BalanceUncompressHelper.getBalancDataSetDetail(false,false,false, otherFields,q)
                    .select(getBalSelectFields(container,sumType,costElementByCostAccount)+",period");
            if (SumTypeEnum.DETAILED.getValue().equals(sumType) && filters.length > 2 && filters[2]!= null){
                balancDataSetDetail = balancDataSetDetail.filter(filters[2].toString());
            }
            inputList_compression.add(new DataSetInput(balancDataSetDetail));
            return inputList_compression.toArray(new Input[0]);
        }

        return inputList.toArray(new Input[0]);
    }

    /**
     * 核算调整单
     */
    private Input[] createBalCostAdjustDataNew(boolean costElementByCostAccount, Set<String> dims, QFilter[] qFilter, ExceCostQueryFilterParam param) {
        // Cost adjustment input for the AlgoX join. The account and period come from the form when
        // param is null, otherwise from param, and qFilter[1] is applied.
        ArrayList<Input> inputList = new ArrayList<>();
        Long costAccountId;
        Long periodId;
        if (param == null){
            costAccountId = (Long)((DynamicObject)this.getModel().getValue("costaccountfilter")).getPkValue();
            periodId = (Long)((DynamicObject)this.getModel().getValue("periodfilter")).getPkValue();
        }else {
            costAccountId = param.getCostAccountId();
            periodId = param.getPeriodId();
        }

        DataSet costAdjustBill = ExceCostHelper.createCostAdjust_matched_BALEND(costElementByCostAccount,dims,
            new QFilter[]{qFilter[1]}, costAccountId,periodId,true);
        inputList.add(new DataSetInput(costAdjustBill));
        return inputList.toArray(new Input[0]);
    }

    /**
     * 当期调整单查询条件
     */
    private QFilter getCurPeriodAdjFilter() {
        // Condition on cost adjustment bills for the current selection: org, account and period on
        // the head, and storage org, warehouse, location, lot, project, configured code and
        // material range on the entries. The lot field holds several lots separated by semicolons.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject calOrgFilter = dataEntity.getDynamicObject("calorgfilter");
        DynamicObject costAccountFilter = dataEntity.getDynamicObject("costaccountfilter");
        DynamicObject periodFilter = dataEntity.getDynamicObject("periodfilter");
        DynamicObjectCollection storageorgunitFilter = dataEntity.getDynamicObjectCollection("storageorgunitfilter");
        DynamicObjectCollection warehouseFilter = dataEntity.getDynamicObjectCollection("warehousefilter");
        DynamicObjectCollection locationFilter = dataEntity.getDynamicObjectCollection("locationfilter");
        String lotFilter = dataEntity.getString("lotfilter");
        DynamicObjectCollection projectFilter = dataEntity.getDynamicObjectCollection("projectfilter");
        DynamicObjectCollection configuredcodeFilter = dataEntity.getDynamicObjectCollection("configuredcodefilter");
        QFilter filter = getBaseFilter(calOrgFilter.getLong("id"),costAccountFilter.getLong("id"));
        if (null != storageorgunitFilter && storageorgunitFilter.size() >0) {
            Set<Object> pkSet = getMulDataPK(storageorgunitFilter);
            filter.and(new QFilter("entryentity.storageorgunit", "in", pkSet));
        }
        if (null != warehouseFilter && warehouseFilter.size() >0) {
            Set<Object> pkSet = getMulDataPK(warehouseFilter);
            filter.and(new QFilter("entryentity.warehouse", "in", pkSet));
        }
        if (null != locationFilter && locationFilter.size() >0) {
            Set<Object> pkSet = getMulDataPK(locationFilter);
            filter.and(new QFilter("entryentity.location", "in", pkSet));
        }
        if (null != periodFilter) {
            filter.and("period", "=", periodFilter.getPkValue());
        }
        if (StringUtils.isNotEmpty(lotFilter)) {
            String[] split = lotFilter.split(";");
            Set<String> lotSet = new HashSet<>(split.length);
            lotSet.addAll(Arrays.asList(split));
            filter.and("entryentity.lot", "in", lotSet);
        }
        if (null != projectFilter && projectFilter.size() >0) {
            Set<Object> pkSet = getMulDataPK(projectFilter);
            filter.and("entryentity.project", "in", pkSet);
        }
        if (null != configuredcodeFilter && configuredcodeFilter.size() >0) {
            Set<Object> pkSet = getMulDataPK(configuredcodeFilter);
            filter.and("entryentity.configuredcode", "in", pkSet);
        }
        DynamicObjectCollection materialFrom =getModel().getDataEntity().getDynamicObjectCollection("materialfrom");
        DynamicObject materialTo =getModel().getDataEntity().getDynamicObject("materialto");
        String matProp = "entryentity.material";
        QFilter matFilter = new MatFromToFilter().getMatFilter(materialFrom, materialTo, matProp);
        filter.and(matFilter);
        return filter;
    }

    /**
     * Builds the balance select list. Detailed: every balance field except currency, plus the
     * material group long number and id as balanceid. Grouped: the divide fields, then the
     * dimension fields, then the other balance fields except currency, plus the material group,
     * calrange as calrangeid, caldimension and id as balanceid.
     */
    private String getBalSelectFields(List<Object> container, String sumType, boolean costElementByCostAccount) {
        String fields = ExceCostHelper.getBalanceFields(false,true,costElementByCostAccount);
        if (SumTypeEnum.DETAILED.getValue().equals(sumType)){
            StringBuilder sb = new StringBuilder();
            String[] f1 = fields.split(",");
            for (int i = 0; i < f1.length; i++) {
                if(!"currency".equals(f1[i])){
                    if (i != f1.length-1){
                        sb.append(f1[i]).append(",");
                    }else {
                        sb.append(f1[i]);
                    }
                }
            }
            fields = sb.toString();
            return fields+",material.group.longnumber as mal_group_longnumber,id as balanceid";
        }else{
            // container holds the divide fields at index 0 and the dimension fields at index 1, as
            // built by the grouped query.
            Set<String> divideContainer = (Set<String>)container.get(0);
            Set<String> dimension = (Set<String>)container.get(1);
            Set<String> divide = new HashSet<>(16);
            if (divideContainer != null && divideContainer.size() > 0){
                divide.addAll(divideContainer);
            }

            String[] calBalanceDimensionFields = fields.split(",");
            Set<String> calBalanceDimension = new HashSet<>(16);
            calBalanceDimension.addAll(Arrays.asList(calBalanceDimensionFields));
            // Fields already listed as divide or dimension fields are not repeated in the tail.
            // For example, divide {warehouse}, dimension {lot} and balance fields
            // warehouse,lot,qty give 'warehouse,lot,qty,...'.
            calBalanceDimension.removeAll(divide);
            calBalanceDimension.removeAll(dimension);

            // 移除币别字段
            calBalanceDimension.remove("currency");

            StringBuilder calBalBuilder = new StringBuilder();
            for (String calBalDimension: calBalanceDimension) {
                calBalBuilder.append(calBalDimension).append(",");
            }
            String calBalFields = calBalBuilder.toString().substring(0,calBalBuilder.length()-1);

            String selectFields;
            List<String> divideArray = new ArrayList<>(divide);
            List<String> dimensionArray = new ArrayList<>(dimension);
            // With no divide fields the plain field list is used, and neither calrangeid nor
            // caldimension is selected.
            if (divideArray.size() == 0) {
                selectFields = fields+",material.group.longnumber as mal_group_longnumber,id as balanceid";
            }else{
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < divideArray.size(); i++) {
                    if (i != divide.size()-1){
                        sb.append(divideArray.get(i)).append(",");
                    }else {
                        sb.append(divideArray.get(i));
                    }
                }
                if (!divideArray.isEmpty()){
                    sb.append(",");
                }
                for (int i = 0; i < dimensionArray.size(); i++) {
                    if (i != dimensionArray.size()-1){
                        sb.append(dimensionArray.get(i)).append(",");
                    }else {
                        sb.append(dimensionArray.get(i));
                    }
                }
                // 追加其余余额字段及必要字段
                sb.append(",").append(calBalFields).append(",");
                sb.append("material.group.longnumber as mal_group_longnumber,calrange as calrangeid,caldimension,id as balanceid");
                selectFields = sb.toString();
            }
            return selectFields;
        }
    }

    /**
     * Columns read from cal_balance_costadjust. adjustamt is renamed margin, so it sums with the
     * other margin columns.
     */
    private String getBalCostAdjustFields() {
        StringBuilder fields = new StringBuilder();
        fields.append("balanceid,");
        fields.append("costadjustbillid,");
        fields.append("costadjustbillno,");
        fields.append("adjustamt as margin");
        return fields.toString();
    }

    /**
     * Balance side used when the sum type is not detailed: a query of the active balance entity
     * under an id = 0 filter, with only an id column.
     */
    private DataSet getDefaultEmptyDataSet() {
        String balName ="cal_balance";
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        if (isNewBalance){
            balName ="cal_bal";
        }
        return QueryServiceHelper.queryDataSet(this.getClass().getName(),
            balName, "id",
            new QFilter[]{new QFilter("id", "=", 0)}, null);
    }

    /**
     * Buckets the account's enabled calculation ranges with status C. Each range adds its divide
     * basis fields to maxDivideContainer. A range row with entry id 0 is filed under its divide
     * basis string; a range with entry rows is filed under calrangeid, once per entry row.
     * entryEqualZero gets the first kind, moreThanOne every other range, and equalOne those with
     * exactly one entry row.
     */
    private void splitCalRange(Object costAccountId, Map<String, List<Long>> divideAndCalRangeId,
                               List<Long> moreThanOne, List<Long> equalOne, List<Long> entryEqualZero, Set<String> maxDivideContainer){
        Map<Long, List<Long>> calRangeIdAndEntryId = new HashMap<>(16);
        QFilter qCalRange = new QFilter("costaccount","=", costAccountId);
        qCalRange.and("status", "=", "C");
        qCalRange.and("enable", "=", true);
        String calRangeSelectFields = "id,dividebasis.dividebasis,entry.id,entry.calorg,entry.owner,entry.location,entry.storageorgunit,entry.warehouse";
        DataSet calRangeDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_calrange",
            calRangeSelectFields, new QFilter[]{qCalRange}, null);

        Set<Long> equalZero = new HashSet<>(16);
        for(Row row : calRangeDataSet) {
            // dividebasis is a comma list such as 'warehouse,owner'; the whole string is the
            // bucket key, and its parts go into maxDivideContainer.
            String divide = row.getString("dividebasis.dividebasis");
            Long calRangeId = row.getLong("id");
            Long entryId = row.getLong("entry.id");
            if (calRangeId == null) {
                continue;
            }
            maxDivideContainer.addAll(Arrays.asList(divide.split(",")));
            if (entryId == 0) {
                equalZero.add(calRangeId);
                if (!divideAndCalRangeId.containsKey(divide)) {
                    List<Long> calIds = new ArrayList<>(16);
                    calIds.add(calRangeId);
                    divideAndCalRangeId.put(divide, calIds);
                }else{
                    List<Long> calIds = divideAndCalRangeId.get(divide);
                    calIds.add(calRangeId);
                }

            }else {
                if (!divideAndCalRangeId.containsKey("calrangeid")){
                    List<Long> calIds = new ArrayList<>(16);
                    calIds.add(calRangeId);
                    divideAndCalRangeId.put("calrangeid", calIds);
                }else {
                    List<Long> calIds = divideAndCalRangeId.get("calrangeid");
                    calIds.add(calRangeId);
                }
            }
            if (!calRangeIdAndEntryId.containsKey(calRangeId)){
                List<Long> entryIds = new ArrayList<>(16);
                entryIds.add(entryId);
                calRangeIdAndEntryId.put(calRangeId, entryIds);
            }else{
                List<Long> entryIds = calRangeIdAndEntryId.get(calRangeId);
                entryIds.add(entryId);
            }
        }

        Set<Long> entryEqualOne = new HashSet<>(16);
        for (Map.Entry<Long, List<Long>> entry : calRangeIdAndEntryId.entrySet()) {
            if (entry.getValue().size() > 0){
                if (entry.getValue().size() == 1) {
                    Long calRangeId = entry.getKey();
                    if (!equalZero.contains(calRangeId)){
                        entryEqualOne.add(calRangeId);
                    }
                }
                if (!equalZero.contains(entry.getKey())){
                    moreThanOne.add(entry.getKey());
                }
            }
        }
        entryEqualZero.addAll(equalZero);

        if (entryEqualOne.size() != 0){
            equalOne.addAll(entryEqualOne);
        }
    }

    /**
     * Left-joins balances to balance-adjustment rows on id = balanceid. It keeps the balance
     * columns plus fields2 and exportflagbak and sums margin per balance, bill and flag.
     */
    private DataSet doDetailJoinOperation(DataSet balanceDataset, DataSet balanceCostadjustDataset) {

        DataSet dataSet = balanceDataset.join(balanceCostadjustDataset, JoinType.LEFT)
            .on("id", "balanceid")
            .select(balanceDataset.getRowMeta().getFieldNames(), (String[])ArrayUtils.concatAll(fields2, new String[][]{{"exportflagbak"}}))
            .finish()
            .groupBy((String[])ArrayUtils.concatAll(balanceDataset.getRowMeta().getFieldNames(), new String[][]{{"balanceid","costadjustbillid", "costadjustbillno", "exportflag","exportflagbak"}}))
            .sum("margin").finish();
        return dataSet;

    }

    /**
     * Fills the grid with detailed rows from the cached result. Each row must pass the quantity
     * and amount conditions, and with exceptions-only on it must also show a mismatch. Rows reach
     * the grid in batches of 1000 between beginInit and endInit, and the grid is redrawn once at
     * the end.
     */
    private void loadDetailRowData(DataSet resultDataset) {
        boolean costElementByCostAccount = false;
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();

        DynamicObject accountDyc = (DynamicObject)this.getModel().getValue("costaccountfilter");
        if (isNewBalance && accountDyc != null){
            costElementByCostAccount = ParamsHelper.getCostElementByCostAccount((Long)accountDyc.getPkValue());
        }

        this.getModel().deleteEntryData("entryentity");
        BigDecimal qtyFrom = (BigDecimal)this.getModel().getValue("qtyfrom");
        BigDecimal qtyTo = (BigDecimal)this.getModel().getValue("qtyto");
        BigDecimal amtFrom = (BigDecimal)this.getModel().getValue("amtfrom");
        BigDecimal amtTo = (BigDecimal)this.getModel().getValue("amtto");
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();

        // Column list: the balance display fields plus costadjustbillids and
        // costadjustbillids_tag. fieldsList drops id, mversion and currency, and in cost-element
        // mode also costelement and costsubelement.
        String[] fields = ExceCostHelper.getBalanceFields(true,false,costElementByCostAccount).split(",");
        Set<String> cur = Stream.of(fields).collect(Collectors.toSet());
        cur.add("costadjustbillids");
        cur.add("costadjustbillids_tag");
        fields = cur.toArray(new String[0]);

        List<String> fieldsList = new ArrayList<>(16);
        for (String string : fields) {
            if (costElementByCostAccount) {
                if (!"id".equals(string) && !"mversion".equals(string) && !"currency".equals(string) && !"costelement".equals(string) && !"costsubelement".equals(string)) {
                    fieldsList.add(string);
                }
            }else {
                if (!"id".equals(string) && !"mversion".equals(string) && !"currency".equals(string)){
                    fieldsList.add(string);
                }
            }
        }
        if (!fieldsList.contains("costadjustbillids")) {
            fieldsList.add("costadjustbillids");
        }
        if (!fieldsList.contains("costadjustbillids_tag")) {
            fieldsList.add("costadjustbillids_tag");
        }
        if (costElementByCostAccount){
            fieldsList.add("balanceids_tag");
            List<String> collect = Arrays.stream(fields).collect(Collectors.toList());
            collect.add("balanceids_tag");
            fields = collect.toArray(new String[0]);
        }

        model.beginInit();
        // The setter and getDetailVsRowArray both walk the fields in array order, so column names
        // and values line up.
        TableValueSetter vs = this.getDetailTableValueSetter(fields);
        boolean isexcedata = this.getModel().getDataEntity().getBoolean("isexcedata");
        for (Row row : resultDataset) {
            BigDecimal quantity = (BigDecimal)row.get("periodendqty");
            BigDecimal amount = (BigDecimal)row.get("periodendactualcost");
            boolean isQuantityZERO = quantity.compareTo(BigDecimal.ZERO) == 0;
            boolean isAmountZERO = amount.compareTo(BigDecimal.ZERO) == 0;
            boolean isQuantityLargeZERO = quantity.compareTo(BigDecimal.ZERO) > 0;
            boolean isAmountLargeZERO = amount.compareTo(BigDecimal.ZERO) > 0;
            boolean isQuantityLessZERO = quantity.compareTo(BigDecimal.ZERO) < 0;
            boolean isAmountLessZERO = amount.compareTo(BigDecimal.ZERO) < 0;
            boolean isQuantityNotZERO = (quantity.compareTo(BigDecimal.ZERO) != 0);
            boolean isAmountNotZERO = (amount.compareTo(BigDecimal.ZERO) != 0);
            // Mismatch kinds: 1 zero quantity with cost; 2 quantity with zero cost; 3 negative
            // quantity with positive cost; 4 positive quantity with negative cost.
            boolean isExce1 = isQuantityZERO && isAmountNotZERO;
            boolean isExce2 = isQuantityNotZERO && isAmountZERO;
            boolean isExce3 = isQuantityLessZERO && isAmountLargeZERO;
            boolean isExce4 = isQuantityLargeZERO && isAmountLessZERO;
            boolean isExce5 = false;
            // Kind 5, cost-element mode only: quantity and cost are both zero but at least one
            // sub-element amount in balanceids_tag_tmp is negative, e.g. sub amounts 10 and -10.
            if (costElementByCostAccount){
                boolean hasSubElementAmtLargeZero = false;
                String balanceids_tag = (String)row.get("balanceids_tag_tmp");
                List<String> balId_eid_sid_qty_amts = (List<String>)JSONObject.parseObject(balanceids_tag, List.class);
                for (String s : balId_eid_sid_qty_amts) {
                    String[] balId_eid_sid_qty_amt = s.split("#");
                    if (BigDecimal.ZERO.compareTo(new BigDecimal(balId_eid_sid_qty_amt[4])) > 0){
                        hasSubElementAmtLargeZero = true; //存在子要素金额<0
                        break;
                    }
                }
                isExce5 = isQuantityZERO && isAmountZERO && hasSubElementAmtLargeZero;
            }
            String quantityFilter = this.getModel().getDataEntity().getString("quantityfilter");
            String amountFilter = this.getModel().getDataEntity().getString("amountfilter");
            boolean flag1 = false;
            boolean flag2 = false;
            // Quantity condition: A or empty accepts all, B zero, C non-zero, D positive, E
            // negative, F the inclusive range qtyfrom..qtyto with a missing bound left open. For
            // example, F with qtyfrom 5 and no qtyto rejects quantity 3.
            if (("A".equals(quantityFilter) || StringUtils.isEmpty(quantityFilter))) {
                flag1 = true;
            } else if ("B".equals(quantityFilter) && isQuantityZERO) {
                flag1 = true;
            } else if ("C".equals(quantityFilter) && isQuantityNotZERO) {
                flag1 = true;
            } else if ("D".equals(quantityFilter) && isQuantityLargeZERO) {
                flag1 = true;
            } else if ("E".equals(quantityFilter) && isQuantityLessZERO) {
                flag1 = true;
            } else if ("F".equals(quantityFilter)) {
                flag1 = true;
                if (qtyFrom != null) {
                    flag1 = quantity.compareTo(qtyFrom) >= 0;
                }
                if (qtyTo != null) {
                    flag1 = flag1 && quantity.compareTo(qtyTo) <= 0;
                }
            }
            // The amount condition uses the same codes against the cost and the amtfrom..amtto
            // range.
            if (("A".equals(amountFilter) || StringUtils.isEmpty(amountFilter))) {
                flag2 = true;
            } else if ("B".equals(amountFilter) && isAmountZERO) {
                flag2 = true;
            } else if ("C".equals(amountFilter) && isAmountNotZERO) {
                flag2 = true;
            } else if ("D".equals(amountFilter) && isAmountLargeZERO) {
                flag2 = true;
            } else if ("E".equals(amountFilter) && isAmountLessZERO) {
                flag2 = true;
            } else if ("F".equals(amountFilter)) {
                flag2 = true;
                if (amtFrom != null) {
                    flag2 = (amount.compareTo(amtFrom) >= 0);
                }
                if (amtTo != null) {
                    flag2 = (flag2 && amount.compareTo(amtTo) <= 0);
                }
            }
            if (flag1 && flag2){
                if (isexcedata){
                    if (costElementByCostAccount){
                        if (isExce1 || isExce2 || isExce3 || isExce4 || isExce5) {
                            vs.addRow(this.getDetailVsRowArray(row, fieldsList));
                        }
                    }else {
                        if (isExce1 || isExce2 || isExce3 || isExce4) {
                            vs.addRow(this.getDetailVsRowArray(row, fieldsList));
                        }
                    }
                }else {
                    vs.addRow(this.getDetailVsRowArray(row, fieldsList));
                }
            }
            // Flushing every 1000 rows keeps the setter from holding a whole large result at once.
            int rowCount = vs.getCount();
            if (rowCount >= 1000) {
                model.batchCreateNewEntryRow("entryentity", vs);
                vs = this.getDetailTableValueSetter(fields);
            }
        }
        int rowCount = vs.getCount();
        if (rowCount != 0) {
            model.batchCreateNewEntryRow("entryentity", vs);
        }
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * 构建明细分录的字段列表
     * @param groupBy
     * @return
     */
    private TableValueSetter getDetailTableValueSetter(String[] groupBy){
        TableValueSetter vs = new TableValueSetter();
        vs.addField("model");
        vs.addField("periodnum");
        vs.addField("exportflag");
        vs.addField("biztype");
        vs.addField("billtype");
        vs.addField("currency");
        for (String string : groupBy) {
            if (!"id".equals(string)
                    && !"mversion".equals(string)
                    && !"currency".equals(string)
                    && !"costelement".equals(string)
                    && !"costsubelement".equals(string)){
                vs.addField(string);
            }
        }
        vs.addField("afteramount");
        vs.addField("margin");
        vs.addField("balanceid");
        vs.addField("costadjustbillid");
        vs.addField("costadjustbillno");
        vs.addField("costadjustbillids");
        vs.addField("costadjustbillids_tag");
        return vs;
    }

    /**
     * 判断行的 exptype_tag 字段是否包含用户选中的异常类型之一。
     *
     * @param expTypeTagObj    行数据中 exptype_tag 字段的值（字符串或逗号分隔）
     * @param selectedExpTypes 用户在下拉框中选中的异常类型集合。
     *                         空集合表示未选筛选条件，此时所有行都满足条件。
     * @return true 如果行满足选中类型条件（至少包含一个用户选中的类型），否则 false
     */
    private static boolean matchExpType(Object expTypeTagObj, Set<String> selectedExpTypes) {
        if (selectedExpTypes == null || selectedExpTypes.isEmpty()) {
            return true;
        }
        String expTypeTag = expTypeTagObj != null ? expTypeTagObj.toString() : "";
        if (StringUtils.isEmpty(expTypeTag)) {
            return false;
        }
        // Tags are trimmed and blanks dropped, so a tag ' B, D' matches a selection containing D.
        String[] tags = expTypeTag.split(",");
        Set<String> rowExpTypes = new HashSet<>(tags.length);
        for (String tag : tags) {
            String t = tag.trim();
            if (!t.isEmpty()) {
                rowExpTypes.add(t);
            }
        }
        return !Collections.disjoint(rowExpTypes, selectedExpTypes);
    }

    /**
     * Values for one detailed row: blank model, the cached period id, the export flag (null is
     * read as B), the cached business type, bill type and currency, then the row's fields.
     * afteramount starts at 0 and margin at 0 - cost, proposing an adjustment to zero cost; cost
     * 80 gives margin -80. The balance id is the row's id.
     */
    private Object[] getDetailVsRowArray(Row row, List<String> fieldsList){
        Object[] resultArrays = new Object[11+fieldsList.size()];
        resultArrays[0] = "";
        resultArrays[1] = getPageCache().get("periodfilter");
        Object flag = row.get("exportflag");
        if (flag == null) {
            flag = "B";
        }
        resultArrays[2] = flag;
        resultArrays[3] = getPageCache().get("biztype");
        resultArrays[4] = getPageCache().get("billtype");
        resultArrays[5] = getPageCache().get("currencyfilter");
        int i = 6;
        for (String field : fieldsList) {
            resultArrays[i] = row.get(field);
            i++;
        }
        BigDecimal periodendactualcost = row.getBigDecimal("periodendactualcost");
        resultArrays[fieldsList.size()+6] = BigDecimal.ZERO;
        resultArrays[fieldsList.size()+7] = BigDecimal.ZERO.subtract(periodendactualcost);
        resultArrays[fieldsList.size()+8] = row.get("id");
        resultArrays[fieldsList.size()+9] = row.get("costadjustbillid");
        resultArrays[fieldsList.size()+10] = row.get("costadjustbillno");
        return resultArrays;
    }

    /**
     * @desc 加载分录详情数据(分录根据条件进行分组汇总)
     *
     * @param allDataSet
     * @param fields
     */
    private void loadGroupByRowData(List<DataSet> allDataSet, List<String> fields){
        // Fills the grid with grouped rows under the same quantity and amount conditions as
        // loadDetailRowData. With exceptions-only on, selected exception types replace the
        // mismatch test with a tag match. With it off, rows are kept by tag match alone, and an
        // empty selection keeps them all.
        this.getModel().deleteEntryData("entryentity");
        // 对本位币期末数量和金额进行过滤
        BigDecimal qtyFrom = (BigDecimal)this.getModel().getValue("qtyfrom");
        BigDecimal qtyTo = (BigDecimal)this.getModel().getValue("qtyto");
        BigDecimal amtFrom = (BigDecimal)this.getModel().getValue("amtfrom");
        BigDecimal amtTo = (BigDecimal)this.getModel().getValue("amtto");
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // fields gains the bill id columns here, which also changes the caller's list.
        if (!fields.contains("costadjustbillids")) {
            fields.add("costadjustbillids");
        }
        if (!fields.contains("costadjustbillids_tag")) {
            fields.add("costadjustbillids_tag");
        }
        //业务字段列表
        List<String> fieldsList = new ArrayList<>(16);
        for (String string : fields) {
            if (!"id".equals(string)
                    && !"mversion".equals(string)
                    && !"currency".equals(string)
                    && !"margin".equals(string)
                    && !"periodnum".equals(string)
                    && !"afteramount".equals(string)
                    //使用缓存的业务类型取值
                    && !"biztype".equals(string)
                    //使用缓存的单据类型取值
                    && !"billtype".equals(string)) {
                fieldsList.add(string);
            }
        }
        if (!fieldsList.contains("costadjustbillids")) {
            fieldsList.add("costadjustbillids");
        }
        if (!fieldsList.contains("costadjustbillids_tag")) {
            fieldsList.add("costadjustbillids_tag");
        }

        model.beginInit();
        TableValueSetter vs = getGroupTableValueSetter(fields);
        //是否显示异常数据
        boolean isexcedata = this.getModel().getDataEntity().getBoolean("isexcedata");
        // 异常类型筛选（多选，逗号分隔）
        String expTypeStr = this.getModel().getDataEntity().getString("exptype");
        Set<String> selectedExpTypes = new HashSet<>();
        if (StringUtils.isNotEmpty(expTypeStr)) {
            for (String s : expTypeStr.split(",")) {
                selectedExpTypes.add(s.trim());
            }
        }
        // 成本账簿是否按成本要素核算
        boolean costElementByCostAccount = false;
        //是否为新余额表
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        DynamicObject accountDyc = (DynamicObject) this.getModel().getValue("costaccountfilter");
        if (isNewBalance && accountDyc != null) {
            costElementByCostAccount = ParamsHelper.getCostElementByCostAccount((Long) accountDyc.getPkValue());
        }
        // partitionsize counts rows read, not rows added: with 100 the scan stops after 100 source
        // rows even if only 20 passed the conditions. 0 means no limit.
        int count= 0;
        //异常数据生成条数
        int partitionSize = this.getModel().getDataEntity().getInt("partitionsize");
        boolean search = true;
        for (DataSet resultDataset : allDataSet) {
            if (!search) {
                break;
            }
            // Each data set is read ordered by calculation range, then material.
            resultDataset = resultDataset.orderBy(new String[] { "calrangeid", "material" });
            for (Row row : resultDataset) {
                BigDecimal quantity = (BigDecimal)row.get("periodendqty");
                BigDecimal amount = (BigDecimal)row.get("periodendactualcost");
                boolean isQuantityZERO = quantity.compareTo(BigDecimal.ZERO) == 0;
                boolean isAmountZERO = amount.compareTo(BigDecimal.ZERO) == 0;
                boolean isQuantityLargeZERO = quantity.compareTo(BigDecimal.ZERO) > 0;
                boolean isAmountLargeZERO = amount.compareTo(BigDecimal.ZERO) > 0;
                boolean isQuantityLessZERO = quantity.compareTo(BigDecimal.ZERO) < 0;
                boolean isAmountLessZERO = amount.compareTo(BigDecimal.ZERO) < 0;
                boolean isQuantityNotZERO = quantity.compareTo(BigDecimal.ZERO) != 0;
                boolean isAmountNotZERO = amount.compareTo(BigDecimal.ZERO) != 0;
                boolean isExce1 = isQuantityZERO && isAmountNotZERO;
                boolean isExce2 = isQuantityNotZERO && isAmountZERO;
                boolean isExce3 = isQuantityLessZERO && isAmountLargeZERO;
                boolean isExce4 = isQuantityLargeZERO && isAmountLessZERO;
                // 数量为0、金额为0且存在金额小于0的子要素
                boolean isExce5 = false;
                // Kind 5 here reads the nested JSON tag, a list of lists of
                // 'balanceId#element#subElement#qty#amount' strings.
                if (costElementByCostAccount) {
                    boolean hasSubElementAmtLargeZero = false;
                    String balanceids_tag = (String) row.get("balanceids_tag");
                    List<Object> list = JSONObject.parseObject(balanceids_tag, List.class);
                    for (Object o : list) {
                        List<String> balId_eid_sid_qty_amts = JSONObject.parseObject(o.toString(), List.class);
                        for (String str : balId_eid_sid_qty_amts) {
                            // 格式：余额id#要素#子要素#数量#金额
                            String[] balId_eid_sid_qty_amt = str.split("#");
                            if (BigDecimal.ZERO.compareTo(new BigDecimal(balId_eid_sid_qty_amt[4])) > 0) {
                                hasSubElementAmtLargeZero = true;
                                break;
                            }
                        }
                    }
                    isExce5 = isQuantityZERO && isAmountZERO && hasSubElementAmtLargeZero;
                }
                //本位币数量过滤
                String quantityFilter = this.getModel().getDataEntity().getString("quantityfilter");
                //本位币金额过滤
                String amountFilter = this.getModel().getDataEntity().getString("amountfilter");
                //数量标识
                boolean flag1 = false;
                //金额标识
                boolean flag2 = false;
                if (!"A".equals(quantityFilter) && !StringUtils.isEmpty(quantityFilter)) {
                    if ("B".equals(quantityFilter) && isQuantityZERO) {
                        flag1 = true;
                    } else if ("C".equals(quantityFilter) && isQuantityNotZERO) {
                        flag1 = true;
                    } else if ("D".equals(quantityFilter) && isQuantityLargeZERO) {
                        flag1 = true;
                    } else if ("E".equals(quantityFilter) && isQuantityLessZERO) {
                        flag1 = true;
                    } else if ("F".equals(quantityFilter)) {
                        flag1 = true;
                        if (qtyFrom != null) {
                            flag1 = quantity.compareTo(qtyFrom) >= 0;
                        }
                        if (qtyTo != null) {
                            flag1 = flag1 && quantity.compareTo(qtyTo) <= 0;
                        }
                    }
                } else {
                    //选择不限，为true
                    flag1 = true;
                }
                if (!"A".equals(amountFilter) && !StringUtils.isEmpty(amountFilter)) {
                    if ("B".equals(amountFilter) && isAmountZERO) {
                        flag2 = true;
                    } else if ("C".equals(amountFilter) && isAmountNotZERO) {
                        flag2 = true;
                    } else if ("D".equals(amountFilter) && isAmountLargeZERO) {
                        flag2 = true;
                    } else if ("E".equals(amountFilter) && isAmountLessZERO) {
                        flag2 = true;
                    } else if ("F".equals(amountFilter)) {
                        flag2 = true;
                        if (amtFrom != null) {
                            flag2 = amount.compareTo(amtFrom) >= 0;
                        }
                        if (amtTo != null) {
                            flag2 = flag2 && amount.compareTo(amtTo) <= 0;
                        }
                    }
                } else {
                    //选择不限，为true
                    flag2 = true;
                }
                if (flag1 && flag2) {
                    if (isexcedata) {
                        boolean isAnomaly;
                        if (costElementByCostAccount) {
                            isAnomaly = isExce1 || isExce2 || isExce3 || isExce4 || isExce5;
                        } else {
                            isAnomaly = isExce1 || isExce2 || isExce3 || isExce4;
                        }
                        // 选了异常类型时按选中类型判断
                        if (!selectedExpTypes.isEmpty()) {
                            isAnomaly = matchExpType(row.get("exptype_tag"), selectedExpTypes);
                        }
                        if (isAnomaly) {
                            vs.addRow(getGroupVsRowArray(row, fieldsList, selectedExpTypes));
                        }
                    } else {
                        // 异常类型筛选（未选【仅显示异常数据】）：按选中类型筛选
                        if (matchExpType(row.get("exptype_tag"), selectedExpTypes)) {
                            vs.addRow(getGroupVsRowArray(row, fieldsList, selectedExpTypes));
                        }
                    }
                }
                int rowCount = vs.getCount();
                if (rowCount >= 1000) {
                    model.batchCreateNewEntryRow("entryentity", vs);
                    vs = getGroupTableValueSetter(fields);
                }
                //因为是先计算出异常数值的数据，然后再进行筛选，所以存在过滤后生成的异常分录条数远小于【异常数据生成条数】
                count++;
                if (partitionSize!=0 && count >= partitionSize) {
                    search = false;
                    break;
                }
            }
        }
        int rowCount = vs.getCount();
        if (rowCount != 0) {
            model.batchCreateNewEntryRow("entryentity", vs);
        }
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * @desc 构建分组汇总分录的字段列表
     *
     * @param fields
     * @return
     */
    private TableValueSetter getGroupTableValueSetter(List<String> fields){
        TableValueSetter vs = new TableValueSetter();
        for (String string : fields) {
            if (!"id".equals(string)
                    && !"mversion".equals(string)
                    && !"currency".equals(string)
                    && !"margin".equals(string)
                    && !"periodnum".equals(string)
                    && !"afteramount".equals(string)
                    //使用缓存的业务类型取值
                    && !"biztype".equals(string)
                    //使用缓存的单据类型取值
                    && !"billtype".equals(string)) {
                vs.addField(string);
            }
        }
        vs.addField("periodnum");
        vs.addField("currency");
        vs.addField("afteramount");
        vs.addField("margin");
        vs.addField("biztype");
        vs.addField("billtype");
        return vs;
    }

    /**
     * 查询当期余额对应的成本调整数据，并关联成本调整单状态
     *
     * @param balanceDataset
     * @return
     */
    private DataSet buildBalanceCostadjustData(DataSet balanceDataset, QFilter filters, boolean costElementByCostAccount) {
        // 获取余额表数据集的余额表id集合
        List<Long> balanceids = new ArrayList<>(16);

        // Balance ids come from the balanceids column in cost-element mode (a comma list) and from
        // id otherwise. They are narrowed to balances whose period equals the selected year * 100
        // + number before the adjustment rows are read.
        for (Row row : balanceDataset.copy()) {
            if (costElementByCostAccount) {
                String cur_balanceIds = row.getString("balanceids");

                for (String s : cur_balanceIds.split(",")) {

                    if (StringUtils.isEmpty(s)) {
                        continue;
                    }

                    balanceids.add(Long.parseLong(s));
                }

            } else {

                balanceids.add(row.getLong("id"));
            }
        }
        // 获取会计期间
        DynamicObject periodFilter = (DynamicObject) this.getModel().getValue("periodfilter");
        int period = periodFilter.getInt("periodyear") * 100 + periodFilter.getInt("periodnumber");
        String balEntity = "cal_balance";
        //是否为新余额表
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        if (isNewBalance) {
            balEntity = "cal_bal";
        }
        // 根据会计期间和余额表id过滤数据
        QFilter curPeriodFilter = new QFilter("id", "in", balanceids);
        curPeriodFilter.and("period", "=", period);
        List<Long> curPeriodBalId = new ArrayList<>(16);
        try(DataSet dataSet= QueryServiceHelper.queryDataSet(this.getClass().getName(),
                balEntity, "id", curPeriodFilter.toArray(),null);) {
            for (Row row : dataSet) {
                curPeriodBalId.add(row.getLong("id"));
            }
        }
        // 根据当期余额表id构造filter，结合筛选条件过滤数据
        QFilter curPeriBalIdFilter = new QFilter("balanceid", "in", curPeriodBalId);
        // The adjustment rows of those balances under the given filter are then joined with this
        // period's bills to get their export flags.
        DataSet balAdjDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_balance_costadjust", getBalCostAdjustFields(), new QFilter[] {
                        filters, curPeriBalIdFilter }, "");
        // 关联成本调整单主表
        balAdjDs = balAdjJoinCurCostAdjDs(balAdjDs);
        return balAdjDs;

    }

    /**
     * 余额表成本调整单数据, 需要关联成本调整单的状态，找到当期的成本调整单，将成本调整单的单据状态关联成exportflag
     * @param balAdjDs 余额表内的成本调整单dataset
     * @return
     */
    private DataSet balAdjJoinCurCostAdjDs(DataSet balAdjDs){
        // Reads this period's adjustment bills under getCurPeriodAdjFilter and joins them on
        // costadjustbillid. The export flag follows the bill: status C with calculation status A
        // gives C, status B with C gives D, C with C gives E, anything else B. The same value
        // fills exportflag and exportflagbak.
        DataSet curPeriodDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_costadjustbill", "id,billstatus,calstatus", getCurPeriodAdjFilter().toArray(), null);
        String[] fieldNames = balAdjDs.getRowMeta().getFieldNames();
        // 按单据状态和核算状态生成导出标识
        String flag = "case when billstatus = 'C' and calstatus = 'A' then 'C' "+
                      "when billstatus = 'B' and calstatus = 'C' then 'D' "+
                      "when billstatus = 'C' and calstatus = 'C' then 'E' else 'B' end as ";
        balAdjDs = balAdjDs.join(curPeriodDs).on("costadjustbillid", "id")
                .select(fieldNames, new String[] {flag+" exportflag",flag+" exportflagbak"}).finish();
        return balAdjDs;
    }

    /**
     * Values for one grouped row in getGroupTableValueSetter order: the row's fields (a null
     * exportflag is read as B), the cached period and currency, afteramount 0, margin 0 - cost,
     * then the cached business and bill types.
     */
    private Object[] getGroupVsRowArray(Row row, List<String> fieldsList){
        int size = fieldsList.size();
        Object[] resultArrays = new Object[6+size];
        int i = 0;
        for (String field : fieldsList) {
            Object value = row.get(field);
            if ("exportflag".equals(field) && value == null) {
                value = "B";
            }
            resultArrays[i] = value;
            i++;
        }
        resultArrays[size+0] = this.getPageCache().get("periodfilter");
        resultArrays[size+1] = this.getPageCache().get("currencyfilter");
        resultArrays[size+2] = BigDecimal.ZERO;
        BigDecimal periodendactualcost = row.getBigDecimal("periodendactualcost");
        resultArrays[size+3] = BigDecimal.ZERO.subtract(periodendactualcost);
        resultArrays[size+4] = this.getPageCache().get("biztype");
        resultArrays[size+5] = this.getPageCache().get("billtype");
        return resultArrays;
    }

    /**
     * 带有选择异常类型信息的调用：D 类型行的 afteramount 取期末金额，margin 置 0。
     */
    private Object[] getGroupVsRowArray(Row row, List<String> fieldsList, Set<String> selectedExpTypes) {
        Object[] resultArrays = getGroupVsRowArray(row, fieldsList);
        if (isDTypeTailDiff(row.get("exptype_tag"), selectedExpTypes)) {
            int size = fieldsList.size();
            BigDecimal periodendactualcost = row.getBigDecimal("periodendactualcost");
            // afteramount（即 fieldsList.size()+2）
            resultArrays[size + 2] = periodendactualcost != null ? periodendactualcost : BigDecimal.ZERO;
            // margin（即 fieldsList.size()+3）
            resultArrays[size + 3] = BigDecimal.ZERO;
        }
        return resultArrays;
    }

    /**
     * 判断选中了 D 类型且行的异常类型包含 D
     */
    private static boolean isDTypeTailDiff(Object expTypeTagObj, Set<String> selectedExpTypes) {
        if (selectedExpTypes == null || !selectedExpTypes.contains("D")) {
            return false;
        }
        String expTypeTag = expTypeTagObj != null ? expTypeTagObj.toString() : "";
        if (StringUtils.isEmpty(expTypeTag)) {
            return false;
        }
        for (String tag : expTypeTag.split(",")) {
            if ("D".equals(tag.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 查询前的输入校验
     */
    private void chkInputBeforeQuery() {
        // Requires org, cost account, period, sum type and a non-zero partition size, and throws
        // for the first missing one in that order. Only on success are sumType and the period id
        // cached, which grid filling, export and delete read later.
        Object calOrg = this.getModel().getValue("calorgfilter");
        Object costaccount = this.getModel().getValue("costaccountfilter");
        DynamicObject period = (DynamicObject) this.getModel().getValue("periodfilter");
        Object sumType = this.getModel().getValue("sumType");
        Object partitionSize = this.getModel().getValue("partitionsize");

        if (calOrg == null) {
            throw new KDBizException(ResManager.loadKDString("请输入核算组织。", "ExceCostSummaryBillPlugin_21", "fi-cal-formplugin", new Object[0]));
        }

        if (costaccount == null) {
            throw new KDBizException(ResManager.loadKDString("请输入成本账簿。", "ExceCostSummaryBillPlugin_22", "fi-cal-formplugin", new Object[0]));
        }

        if (period == null) {
            throw new KDBizException(ResManager.loadKDString("请输入会计期间。", "ExceCostSummaryBillPlugin_23", "fi-cal-formplugin", new Object[0]));
        }

        if (sumType == null) {
            throw new KDBizException(ResManager.loadKDString("请输入汇总依据。", "ExceCostSummaryBillPlugin_24", "fi-cal-formplugin", new Object[0]));
        }
        if (partitionSize == null || (int)partitionSize == 0) {
            throw new KDBizException(ResManager.loadKDString("分页条数不能为空。", "ExceCostSummaryBillPlugin_36", "fi-cal-formplugin", new Object[0]));
        } else {
            this.getPageCache().put("sumType", sumType.toString());
            this.getPageCache().put("periodfilter", period.getPkValue().toString());
        }
    }

    /**
     * Loads the policy's currency, caches its id and amount precision, and shows it in
     * currencyfilter.
     */
    private void loadCurrencyData(String policyID) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(policyID, "cal_bd_calpolicy");
        DynamicObject currency = obj.getDynamicObject("currency");
        Long currencyid = obj.getDynamicObject("currency").getLong("id");
        this.getPageCache().put("currencyfilter", currencyid.toString());
        this.getPageCache().put("amtPrecision", String.valueOf(currency.getInt("amtprecision")));
        this.getModel().setValue("currencyfilter", currencyid);
        this.getView().updateView("currencyfilter");
    }

    /**
     * Form-free counterpart of buildBalanceFilter. Two filters grow in step: balance head fields
     * in the first, and the same conditions on cost adjustment entry fields in the second. The
     * third is always 1=1. Empty id sets add no condition.
     */
    private QFilter[] buildBalanceFilter_web(ExceCostQueryFilterParam param) {
        //核算组织、成本账簿
        QFilter filter = getBaseFilter(param.getCalOrgId(), param.getCostAccountId());
        QFilter filter_costAdj = getBaseFilter(param.getCalOrgId(), param.getCostAccountId());
        //库存组织
        Set<Long> storageOrgUnitIds = param.getStorageOrgUnitIds();
        if (storageOrgUnitIds != null && !storageOrgUnitIds.isEmpty()) {
            filter.and(new QFilter("storageorgunit", "in", storageOrgUnitIds));
            filter_costAdj.and(new QFilter("entryentity.storageorgunit", "in", storageOrgUnitIds));
        }
        //仓库
        Set<Long> warehouseIds = param.getWarehouseIds();
        if (warehouseIds != null && !warehouseIds.isEmpty()) {
            filter.and(new QFilter("warehouse", "in", warehouseIds));
            filter_costAdj.and(new QFilter("entryentity.warehouse", "in", warehouseIds));
        }
        //库位
        Set<Long> locationIds = param.getLocationIds();
        if (locationIds != null && !locationIds.isEmpty()) {
            filter.and(new QFilter("location", "in", locationIds));
            filter_costAdj.and(new QFilter("entryentity.location", "in", locationIds));
        }

        //期间
        if (param.getPeriodId() != null) {
            int period = param.getPeriodYear() * 100 + param.getPeriodNumber();
            filter.and("period", "<=", period);
            filter.and("endperiod", ">", period);

            filter_costAdj.and("period", "=", param.getPeriodId());
        }
        //批次
        String lot = param.getLot();
        if (StringUtils.isNotEmpty(lot)) {
            String[] split = lot.split(";");
            Set<String> lotSet = new HashSet<>(split.length);
            lotSet.addAll(Arrays.asList(split));
            filter.and("lot", "in", lotSet);
            filter_costAdj.and("entryentity.lot", "in", lotSet);
        }
        //项目
        Set<Long> projectIds = param.getProjectIds();
        if (projectIds != null && !projectIds.isEmpty()) {
            filter.and("project", "in", projectIds);
            filter_costAdj.and("entryentity.project", "in", projectIds);
        }
        //配置属性编码
        Set<Long> configuredCodeIds = param.getConfiguredCodeIds();
        if (configuredCodeIds != null && !configuredCodeIds.isEmpty()) {
            filter.and("configuredcode", "in", configuredCodeIds);
            filter_costAdj.and("entryentity.configuredcode", "in", configuredCodeIds);
        }
        //核算范围
        Set<Long> calRangeIds = param.getCalRangeIds();
        if (calRangeIds != null && !calRangeIds.isEmpty()) {
            filter.and("calrange", "in", calRangeIds);
            filter_costAdj.and("entryentity.calrange", "in", calRangeIds);
        }
        //帐户类型
        filter.and(new QFilter("accounttype", "<>", AccountTypeEnum.STANDARDCOST.getValue()));
        filter_costAdj.and(new QFilter("entryentity.accounttype", "<>", AccountTypeEnum.STANDARDCOST.getValue()));

        //数量和金额过滤条件
        QFilter qty_amt_filter = QFilter.of("1=1", new Object[0]);

        //物料
        Set<Long> materialIds = param.getMaterialIds();
        if (materialIds != null && !materialIds.isEmpty()) {
            filter.and(new QFilter("material", "in", materialIds));
            filter_costAdj.and(new QFilter("entryentity.material", "in", materialIds));
        }
        logger.info("TailDiffHandler_exceCostSummaryBillPlugin_web 期末余额汇报表(web)查询条件:{}", filter);
        return new QFilter[]{filter, filter_costAdj, qty_amt_filter};
    }

    /**
     * 构造公共查询条件上的字段
     */
    private QFilter[] buildBalanceFilter(DynamicObject dataEntity, boolean fromButton) {
        // Builds [balance filter, cost adjustment filter, quantity-amount filter] from the form.
        // Besides the conditions of buildBalanceFilter_web it adds profit centers, calculation
        // ranges, the common filter grid and the material range. fromButton decides whether
        // quantity and amount conditions are pushed into the query.
        DynamicObject calOrgFilter = dataEntity.getDynamicObject("calorgfilter");
        DynamicObject costAccountFilter = dataEntity.getDynamicObject("costaccountfilter");
        DynamicObject periodFilter = dataEntity.getDynamicObject("periodfilter");
        DynamicObjectCollection storageorgunitFilter = dataEntity.getDynamicObjectCollection("storageorgunitfilter");
        DynamicObjectCollection warehouseFilter = dataEntity.getDynamicObjectCollection("warehousefilter");
        DynamicObjectCollection locationFilter = dataEntity.getDynamicObjectCollection("locationfilter");
        String lotFilter = dataEntity.getString("lotfilter");
        DynamicObjectCollection projectFilter = dataEntity.getDynamicObjectCollection("projectfilter");
        DynamicObjectCollection configuredcodeFilter = dataEntity.getDynamicObjectCollection("configuredcodefilter");
        DynamicObjectCollection calRangeFilter = dataEntity.getDynamicObjectCollection("calrangefilter");
        DynamicObjectCollection mulprofitcenter = dataEntity.getDynamicObjectCollection("mulprofitcenter");

        QFilter filter = getBaseFilter(calOrgFilter.getLong("id"), costAccountFilter.getLong("id"));

        //调整单主表与子表的查询条件是不一样的，应该要用子表的字段
        QFilter filter_costAdj = getBaseFilter(calOrgFilter.getLong("id"), costAccountFilter.getLong("id"));

        if (null != storageorgunitFilter && storageorgunitFilter.size() > 0) {
            Set<Object> pkSet = getMulDataPK(storageorgunitFilter);
            filter.and(new QFilter("storageorgunit", "in", pkSet));
            filter_costAdj.and(new QFilter("entryentity.storageorgunit", "in", pkSet));
        }

        if (null != warehouseFilter && warehouseFilter.size() > 0) {
            Set<Object> pkSet = getMulDataPK(warehouseFilter);
            filter.and(new QFilter("warehouse", "in", pkSet));
            filter_costAdj.and(new QFilter("entryentity.warehouse", "in", pkSet));
        }

        if (null != locationFilter && locationFilter.size() > 0) {
            Set<Object> pkSet = getMulDataPK(locationFilter);
            filter.and(new QFilter("location", "in", pkSet));
            filter_costAdj.and(new QFilter("entryentity.location", "in", pkSet));
        }

        if (null != periodFilter) {
            int period = periodFilter.getInt("periodyear") * 100 + periodFilter.getInt("periodnumber");
            filter.and("period", "<=", period);
            filter.and("endperiod", ">", period);

            filter_costAdj.and("period", "=", periodFilter.getPkValue());
        }
        if (StringUtils.isNotEmpty(lotFilter)) {
            String[] split = lotFilter.split(";");
            Set<String> lotSet = new HashSet<>(split.length);
            lotSet.addAll(Arrays.asList(split));
            filter.and("lot", "in", lotSet);
            filter_costAdj.and("entryentity.lot", "in", lotSet);
        }

        if (null != projectFilter && projectFilter.size() > 0) {
            Set<Object> pkSet = getMulDataPK(projectFilter);
            filter.and("project", "in", pkSet);
            filter_costAdj.and("entryentity.project", "in", pkSet);
        }

        if (null != configuredcodeFilter && configuredcodeFilter.size() > 0) {
            Set<Object> pkSet = getMulDataPK(configuredcodeFilter);
            filter.and("configuredcode", "in", pkSet);
            filter_costAdj.and("entryentity.configuredcode", "in", pkSet);
        }

        // Explicit profit centers win; otherwise the profit centers of the selected groups are
        // used, and an empty result adds no condition.
        Set<Object> profitcenterSet = new HashSet<>(16);
        if (mulprofitcenter != null && mulprofitcenter.size() > 0) {
            profitcenterSet = getMulDataPK(mulprofitcenter);
        } else {
            //利润中心为空时，按利润中心组取利润中心
            DynamicObjectCollection mulprofitcentergroup = dataEntity.getDynamicObjectCollection("mulprofitcentergroup");
            Set<Long> profitCenterIds = ProfitCenterCommomHelper.getProfitcenterByProfitcenterGroup(mulprofitcentergroup, true);
            if (profitCenterIds != null && !profitCenterIds.isEmpty()) {
                profitcenterSet.addAll(profitCenterIds);
            }
        }

        if (!profitcenterSet.isEmpty()) {
            filter.and("profitcenter", "in", profitcenterSet);
            filter_costAdj.and("entryentity.profitcenter", "in", profitcenterSet);
        }

        if (null != calRangeFilter && calRangeFilter.size() > 0) {
            Set<Object> pkSet = getMulDataPK(calRangeFilter);
            filter.and("calrange", "in", pkSet);
            filter_costAdj.and("entryentity.calrange", "in", pkSet);
        }

        // The new balance model keeps period-end values in actualcost_bal and baseqty_bal.
        String periodEndActualCostField = "periodendactualcost";
        String periodEndQtyField = "periodendqty";
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        if (isNewBalance) {
            //新版期末余额表,期末余额字段需要切换
            periodEndActualCostField = "actualcost_bal";
            periodEndQtyField = "baseqty_bal";
        }
        //帐户类型
        filter.and(new QFilter("accounttype", "<>", AccountTypeEnum.STANDARDCOST.getValue()));
        filter_costAdj.and(new QFilter("entryentity.accounttype", "<>", AccountTypeEnum.STANDARDCOST.getValue()));

        //数量和金额过滤条件
        QFilter qty_amt_filter = QFilter.of("1=1", new Object[0]);

        if (fromButton) { /*点击过滤按钮才生效*/
            String quantityFilter = dataEntity.getString("quantityfilter");
            String amountFilter = dataEntity.getString("amountfilter");
            String sumType = this.getPageCache().get("sumType");

            boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);

            // Codes match the grid's: B zero, C non-zero, D positive, E negative. A and F add no
            // condition here; F is applied when the grid is filled.
            if (SumTypeEnum.DETAILED.getValue().equals(sumType) && isNewBalance && !balCompress) {
                /*只有明细汇总的新版期末余额表且未压缩余额数据时才带金额和数量过滤*/
                if ("B".equals(amountFilter)) {
                    filter.and(new QFilter(periodEndActualCostField, "=", 0));
                    qty_amt_filter.and(new QFilter(periodEndActualCostField, "=", 0));
                } else if ("C".equals(amountFilter)) {
                    filter.and(new QFilter(periodEndActualCostField, "!=", 0));
                    qty_amt_filter.and(new QFilter(periodEndActualCostField, "!=", 0));
                } else if ("D".equals(amountFilter)) {
                    filter.and(new QFilter(periodEndActualCostField, ">", 0));
                    qty_amt_filter.and(new QFilter(periodEndActualCostField, ">", 0));
                } else if ("E".equals(amountFilter)) {
                    filter.and(new QFilter(periodEndActualCostField, "<", 0));
                    qty_amt_filter.and(new QFilter(periodEndActualCostField, "<", 0));
                }

                if ("B".equals(quantityFilter)) {
                    filter.and(new QFilter(periodEndQtyField, "=", 0));
                    qty_amt_filter.and(new QFilter(periodEndQtyField, "=", 0));
                } else if ("C".equals(quantityFilter)) {
                    filter.and(new QFilter(periodEndQtyField, "!=", 0));
                    qty_amt_filter.and(new QFilter(periodEndQtyField, "!=", 0));
                } else if ("D".equals(quantityFilter)) {
                    filter.and(new QFilter(periodEndQtyField, ">", 0));
                    qty_amt_filter.and(new QFilter(periodEndQtyField, ">", 0));
                } else if ("E".equals(quantityFilter)) {
                    filter.and(new QFilter(periodEndQtyField, "<", 0));
                    qty_amt_filter.and(new QFilter(periodEndQtyField, "<", 0));
                }
            }
        }
        // 物料
        DynamicObjectCollection materialFrom = this.getModel().getDataEntity().getDynamicObjectCollection("materialfrom");
        DynamicObject materialTo = this.getModel().getDataEntity().getDynamicObject("materialto");
        String matProp = "material";
        QFilter matFilter = (new MatFromToFilter()).getMatFilter(materialFrom, materialTo, matProp);
        filter.and(matFilter);
        String entityNumber;
        if (isNewBalance) {
            //新版期末余额表实体
            entityNumber = "cal_bal";
        } else {
            //旧版期末余额表实体
            entityNumber = "cal_balance";
        }
        // User conditions from the common filter grid apply to the balance filter only.
        QFilter dynamicFilter = this.getFilter(entityNumber, "commonfs");
        if (dynamicFilter != null) {
            filter.and(dynamicFilter);
        }
        logger.info("期末余额汇报表查询条件:{}", filter);
        // The material range is applied to adjustments through their entry material.
        matProp = "entryentity.material";
        QFilter matFilter_adj = (new MatFromToFilter()).getMatFilter(materialFrom, materialTo, matProp);
        filter_costAdj.and(matFilter_adj);

        return new QFilter[]{filter, filter_costAdj, qty_amt_filter};
    }

    /**
     * 获得动态过滤条件
     */
    protected QFilter getFilter(String billType, String filterGirdName) {
        // Builds a QFilter from the grid's current condition against the given entity's metadata,
        // with a UserService for user-related conditions. A null entity number throws.
        if (billType == null) {
            throw new KDBizException(ResManager.loadKDString("“单据类型”为空,请检查。", "FeeShareQueryPlugin_0", "fi-cal-formplugin", new Object[0]));
        } else {
            FilterGrid filterGrid = (FilterGrid) this.getView().getControl(filterGirdName);
            FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
            MainEntityType bizEntityType = MetadataServiceHelper.getDataEntityType(billType);
            FilterBuilder filterBuilder = new FilterBuilder(bizEntityType, filterCondition);
            UserService userService = new UserService();
            filterBuilder.setUserService(userService);
            filterBuilder.buildFilter();
            return filterBuilder.getQFilter();
        }
    }

    /**
     * Every balance and adjustment filter starts from equality on org and cost account.
     */
    private QFilter getBaseFilter(long orgID, long costAccountID) {
        QFilter filter = new QFilter("calorg", "=", orgID);
        filter.and(new QFilter("costaccount", "=", costAccountID));
        return filter;
    }

    /**
     * Multi-select base-data rows hold the chosen object under fbasedataid; its primary keys are
     * collected into a set.
     */
    private Set<Object> getMulDataPK(DynamicObjectCollection mulColls) {
        int size = mulColls.size();
        Set<Object> pkSet = new HashSet<>(size);
        for (int i = 0; i < size; i++) {
            Object pk = ((DynamicObject) mulColls.get(i)).getDynamicObject("fbasedataid").getPkValue();
            pkSet.add(pk);
        }
        return pkSet;
    }

    /**
     * One 'from' material makes 'to' the same material. Several turn 'from' into a list, so 'to'
     * is cleared and disabled; none clears 'to'. The changes run between beginInit and endInit,
     * and the field is redrawn once.
     */
    private void materialFromChange() {
        DynamicObjectCollection materialFrom = this.getModel().getDataEntity().getDynamicObjectCollection("materialfrom");
        int size = materialFrom.size();
        this.getModel().beginInit();
        if (size > 1) {
            this.getModel().setValue("materialto", (Object) null);
            this.getView().setEnable(false, new String[]{"materialto"});
        } else {
            if (materialFrom.size() == 1) {
                this.getModel().setValue("materialto", ((DynamicObject) materialFrom.get(0)).getDynamicObject("fbasedataid").getPkValue());
            } else {
                this.getModel().setValue("materialto", (Object) null);
            }

            this.getView().setEnable(true, new String[]{"materialto"});
        }

        this.getModel().endInit();
        this.getView().updateView("materialto");
    }

    /**
     * Finds an amount precision for the form-free path by following cost account, then its policy,
     * then the policy's currency. A positive precision on that currency is used; otherwise
     * bd_currency is read from cache. Any missing link or exception gives 0.
     */
    private int resolveAmtPrecisionByCostAccount(Long costAccountId) {
        if (costAccountId == null || costAccountId == 0) {
            return 0;
        }

        try {
            DynamicObject costAccount = BusinessDataServiceHelper.loadSingle(costAccountId, "cal_bd_costaccount");
            if (costAccount == null) {
                return 0;
            }

            DynamicObject policyId = costAccount.getDynamicObject("calpolicy");
            if (policyId == null || policyId.getLong("id") == 0) {
                return 0;
            }

            DynamicObject policy = BusinessDataServiceHelper.loadSingle(policyId.getLong("id"), "cal_bd_calpolicy");
            if (policy == null) {
                return 0;
            }

            DynamicObject currency = policy.getDynamicObject("currency");
            if (currency == null) {
                return 0;
            }

            int amtprecision = currency.getInt("amtprecision");
            if (amtprecision > 0) {
                return amtprecision;
            }

            long currencyId = currency.getLong("id");
            if (currencyId == 0) {
                return 0;
            }

            DynamicObject currencyObj = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");
            if (currencyObj == null) {
                return 0;
            }
            return currencyObj.getInt("amtprecision");
        } catch (Exception e) {
            logger.info("TailDiffHandler_exceCostSummaryBillPlugin_web resolveAmtPrecisionByCostAccount error", e);
            return 0;
        }
    }

    /**
     * Copies the parameter map into an ExceCostQueryFilterParam. Missing ids become null and
     * missing ints 0. A precision of 0 or less is resolved from the cost account, and exptype is
     * split on commas. Any exception is logged and the partly filled parameter returned.
     */
    private ExceCostQueryFilterParam transform(Map<String, Object> params) {
        ExceCostQueryFilterParam param = new ExceCostQueryFilterParam();
        try {
            //公共查询条件
            param.setCalOrgId(getLongFromMap(params, "calOrgId"));
            param.setCostAccountId(getLongFromMap(params, "costAccountId"));
            param.setPeriodId(getLongFromMap(params, "periodId"));
            param.setPeriodYear(getIntFromMap(params, "periodYear"));
            param.setPeriodNumber(getIntFromMap(params, "periodNumber"));
            param.setCurrencyId(getLongFromMap(params, "currencyId"));
            param.setUserId(getLongFromMap(params, "userId"));
            param.setAmtPrecision(getIntFromMap(params, "amtPrecision"));
            if (param.getAmtPrecision() <= 0) {
                int amtPrecision = resolveAmtPrecisionByCostAccount(param.getCostAccountId());
                if (amtPrecision > 0) {
                    param.setAmtPrecision(amtPrecision);
                }
            }
            param.setStorageOrgUnitIds(getLongSetFromMap(params, "storageOrgUnitIds"));
            param.setWarehouseIds(getLongSetFromMap(params, "warehouseIds"));
            param.setLocationIds(getLongSetFromMap(params, "locationIds"));
            param.setLot(getStringFromMap(params, "lot"));
            param.setProjectIds(getLongSetFromMap(params, "projectIds"));
            param.setConfiguredCodeIds(getLongSetFromMap(params, "configuredCodeIds"));
            param.setCalRangeIds(getLongSetFromMap(params, "calRangeIds"));
            param.setMaterialIds(getLongSetFromMap(params, "materialIds"));
            param.setSumType(getStringFromMap(params, "sumType"));
            param.setQuantityFilter(getStringFromMap(params, "quantityFilter"));
            param.setAmountFilter(getStringFromMap(params, "amountFilter"));
            String exptype = getStringFromMap(params, "exptype");
            if (!StringUtils.isEmpty(exptype)) {
                String[] split = exptype == null ? new String[]{""} : exptype.split(",");
                Set<String> exptypes = new HashSet<>();
                for (String exp : split) {
                    if (!StringUtils.isEmpty(exp)) {
                        exptypes.add(exp);
                    }
                }
                param.setExptypes(exptypes);
            }
            String bizType = getStringFromMap(params, "bizType");
            // Business and bill types are only set when given, leaving the parameter's own values
            // otherwise.
            if (!StringUtils.isEmpty(bizType)) {
                param.setBizType(bizType);
            }
            String billType = getStringFromMap(params, "billType");
            if (!StringUtils.isEmpty(billType)) {
                param.setBillType(billType);
            }
            param.setIsExportBill(getStringFromMap(params, "isExportBill"));
        } catch (Exception e) {
            logger.info("TailDiffHandler_exceCostSummaryBillPlugin_web transform error", e);
        }
        return param;
    }

    /**
     * Any Number is accepted, so Integer 5 gives 5L; other types, such as the string '5', give
     * null.
     */
    private Long getLongFromMap(Map<String, Object> params, String key) {
        Object val = params.get(key);
        if (val instanceof Long) {
            return (Long) val;
        }
        if (val instanceof Number) {
            return ((Number) val).longValue();
        }
        return null;
    }

    /**
     * Non-numbers, including a missing key, give 0.
     */
    private int getIntFromMap(Map<String, Object> params, String key) {
        Object val = params.get(key);
        if (val instanceof Number) {
            return ((Number) val).intValue();
        }
        return 0;
    }

    private String getStringFromMap(Map<String, Object> params, String key) {
        Object val = params.get(key);
        return val != null ? val.toString() : null;
    }

    /**
     * Only a Boolean value counts; anything else, including the string 'true', gives false.
     */
    private boolean getBooleanFromMap(Map<String, Object> params, String key) {
        Object val = params.get(key);
        if (val instanceof Boolean) {
            return (Boolean) val;
        }
        return false;
    }

    /**
     * A Set is returned as is, and any other collection is copied into a HashSet, so duplicates
     * collapse. Element types are not checked.
     */
    private Set<Long> getLongSetFromMap(Map<String, Object> params, String key) {
        Object val = params.get(key);
        if (val instanceof Set) {
            return (Set<Long>) val;
        }
        if (val instanceof Collection) {
            return new HashSet<>((Collection<Long>) val);
        }
        return null;
    }

	/**
	 * Narrows each picker to valid choices: permitted orgs, the org's cost accounts, its storage
	 * orgs with their warehouses and locations, the account's selectable periods, bill types
	 * allowed for the row's business type, materials, the account's calculation ranges and profit
	 * centers.
	 */
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent){
        String sourceID = beforeF7SelectEvent.getProperty().getName();
		ListShowParameter showParameter =
				(ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
		if ("calorgfilter".equals(sourceID)){
            long userId = Long.parseLong(RequestContext.get().getUserId());
            List<Long> calorgList = PermissionHelper.getUserPermOrgs(userId, "cal_excebalancesumlist", "47150e89000000ac");
            if(calorgList != null){
                QFilter qf = new QFilter("id","in",calorgList);
                showParameter.getListFilterParameter().setFilter(qf);
            }
		}else if("costaccountfilter".equals(sourceID)){
            // A cost account cannot be picked before an org; the picker is refused with a message.
            DynamicObject calOrg = getModel().getDataEntity().getDynamicObject("calorgfilter");
            if (calOrg == null){
                throw new KDBizException(ResManager.loadKDString("请输入核算组织。", "ExceCostSummaryBillPlugin_25", "fi-cal-formplugin", new Object[0]));
            }
	        QFilter qf = new QFilter("calorg","=",calOrg.getPkValue());
	        showParameter.getListFilterParameter().setFilter(qf);
        }else if("storageorgunitfilter".equals(sourceID)){
            DynamicObject calOrg = getModel().getDataEntity().getDynamicObject("calorgfilter");
            // Without an org the list is empty, so the storage-org filter is an empty in-list.
            List<Long> storageOrgIdList = new ArrayList<Long>();
            if (null != calOrg){
                storageOrgIdList = OrgHelper.getStorageOrgUnitByCalOrg(calOrg.getLong("id"));
            }
	        QFilter qf = new QFilter("id","in",storageOrgIdList);
	        showParameter.getListFilterParameter().setFilter(qf);
        }else if ("warehousefilter".equals(sourceID)){
            DynamicObjectCollection storageOrgs = (DynamicObjectCollection)getModel().getValue("storageorgunitfilter");
            DynamicObject calOrg = (DynamicObject)getModel().getValue("calorgfilter");
            // Warehouses come from ReportF7Helper for the chosen storage orgs and org, with id =
            // -1 as the filter when it returns none. setUseOrgId(0L) is called and the existing
            // list filters are replaced.
            QFilter q = new QFilter("id","=",-1L);
            Set<Object> set = ReportF7Helper.beforeF7Warehouse(storageOrgs, calOrg);
            if(set.size()>0){
                q = new QFilter("id","in",set);
            }
			showParameter.setUseOrgId(0L);
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
            qFilters.clear();
            qFilters.add(q);

        }else if ("locationfilter".equals(sourceID)){
            DynamicObjectCollection warehouses = (DynamicObjectCollection)getModel().getValue("warehousefilter");
            // Locations are those SCMHelper returns for the selected warehouses; with no warehouse
            // the id = -1 filter applies.
            QFilter q = new QFilter("id","=",-1L);
            if(warehouses!=null&&warehouses.size()>0){
                Set<Object> set = new HashSet<>(16);
                for(DynamicObject info : warehouses){
                    set.add(info.getDynamicObject("fbasedataid").getLong("id"));
                }
                q = new QFilter("id","in", SCMHelper.getAllLocationIDs(set.toArray()));
            }
            showParameter.getListFilterParameter().setFilter(q);

        }else if ("periodfilter".equals(sourceID)){
            DynamicObject costAccountInfo = getModel().getDataEntity().getDynamicObject("costaccountfilter");
            QFilter q = PeriodHelper.getCostAccountNextPeriodQf(costAccountInfo);
	        // When PeriodHelper gives no filter, 1!=1 is used, which lists nothing.
	        if (q == null){
		        q = QFilter.of("1!=1", new Object[0]);
	        }
            showParameter.getListFilterParameter().setFilter(q);

        }else if ("billtype".equals(sourceID)){
            // Bill types come from the common setting: in-bill types for A, out-bill types for B.
            // Any other business type gives an empty id set, and a null one adds no filter.
            int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
            String biztype = (String)getModel().getValue("biztype",rowIndex);
            DynamicObject setting = CommonSettingHelper.getSettingObj();
            DynamicObjectCollection billTypes = null;
            if (biztype != null){
                if (biztype.equals("A")){
                    billTypes = setting.getDynamicObjectCollection("calinbilltypes");
                }else if (biztype.equals("B")){
                    billTypes = setting.getDynamicObjectCollection("caloutbilltypes");
                }
                Set<Long> billTypeIds = new HashSet<>(16);
                if (billTypes != null){
                    DynamicObject billType = null;
                    for (int i = 0; i < billTypes.size(); i++) {
                        billType = (DynamicObject)billTypes.get(i);
	                    if (billType.getDynamicObject("fbasedataid") != null){
		                    billTypeIds.add((Long) billType.getDynamicObject("fbasedataid").getPkValue());
	                    }
                    }
                }
                QFilter q = new QFilter("id", "in", billTypeIds);
                showParameter.getListFilterParameter().setFilter(q);
            }

        }else if ("materialfrom".equals(sourceID) || "materialto".equals(sourceID)){
            ReportF7Helper.beforeF7Select4Material(beforeF7SelectEvent);

        }else if("calrangefilter".equals(sourceID)){
            DynamicObject costAccountInfo = getModel().getDataEntity().getDynamicObject("costaccountfilter");
            if (costAccountInfo != null){
                QFilter q = new QFilter("costaccount","=",costAccountInfo.getPkValue());
                showParameter.getListFilterParameter().setFilter(q);
            }
        }else if ("mulprofitcenter".equals(sourceID)){
        	ReportUtil.beforeF7Select4NewMulProfitcenter(this.getModel(), beforeF7SelectEvent, "mulprofitcentergroup", "calorgfilter");

        }
	}


	/**
	 * Creates a bill head: the subentity form in cost-element mode, else cal_costadjustbill. The
	 * form path takes account, org, cached currency and user and uses createtype END_BAL_BILL. The
	 * parameter path takes them from param, uses CAL_OUT_TAILING and sets a remark. Both set the
	 * current period's end date, status B, ACT_COST, and counterparty type supplier for A,
	 * customer otherwise.
	 */
	private DynamicObject createCostAdjustHead(String biztype, Long billtype, boolean costElementByCostAccount, ExceCostQueryFilterParam param) {
        DynamicObject costAdjustBill = null;
        if(costElementByCostAccount){
            costAdjustBill = BusinessDataServiceHelper.newDynamicObject("cal_costadjust_subentity");
        }else{
            costAdjustBill = BusinessDataServiceHelper.newDynamicObject("cal_costadjustbill");
        }
        Date perioddate = null;
        String number = null;
        if(param==null){
            DynamicObject costAccount = getModel().getDataEntity().getDynamicObject("costaccountfilter");
            perioddate = PeriodHelper.getCurrentPeriodenddate(costAccount.getLong("id"));
            costAdjustBill.set("costaccount", costAccount.getLong("id"));
            costAdjustBill.set("currency",getPageCache().get("currencyfilter"));
            costAdjustBill.set("creator", getPageCache().get("userId"));
            DynamicObject calorg = getModel().getDataEntity().getDynamicObject("calorgfilter");
			costAdjustBill.set("calorg", calorg.getLong("id"));
			// The bill number always uses the subentity form's numbering with the org id.
			number = BillNoHelper.getBillNo("cal_costadjust_subentity",costAdjustBill,calorg.getPkValue().toString());
        }else{
            perioddate = PeriodHelper.getCurrentPeriodenddate(param.getCostAccountId());
            costAdjustBill.set("costaccount", param.getCostAccountId());
            costAdjustBill.set("currency",param.getCurrencyId());
            costAdjustBill.set("creator", param.getUserId());
            costAdjustBill.set("calorg", param.getCalOrgId());
            number = BillNoHelper.getBillNo("cal_costadjust_subentity",costAdjustBill,param.getCalOrgId().toString());
        }

        costAdjustBill.set("bizdate", perioddate);
        costAdjustBill.set("bookdate", perioddate);
        costAdjustBill.set("billstatus", "B");
        costAdjustBill.set("difftype", CostAdjustBillDiffTypeEnum.ACT_COST.getValue());
        if(param==null){
            costAdjustBill.set("createtype", CostAdjustBilCreateTypeEnum.END_BAL_BILL.getValue());
        }else{
            costAdjustBill.set("createtype", CostAdjustBilCreateTypeEnum.CAL_OUT_TAILING.getValue());
            costAdjustBill.set("remark",ResManager.loadKDString("零数量金额平衡调整","ExceCostSummaryBillPlugin_54","fi-cal-formplugin",new Object[0]));
        }

        costAdjustBill.set("createtime",
                DateUtils.getCurrentSystemDate());
        costAdjustBill.set("biztype", biztype);
        costAdjustBill.set("billtype", billtype);
        if ("A".equals(biztype)) {
            costAdjustBill.set("cstype", "bd_supplier");
        } else {
            costAdjustBill.set("cstype", "bd_customer");
        }
        costAdjustBill.set("billno", number);
        return costAdjustBill;
    }

    /**
     * Adds one entry built from a loaded balance; in cost-element mode dy is replaced by dys[0].
     * adjustamt is the row's margin, negated for type B, so margin 20 becomes -20. Dimension ids
     * and extended fields are copied from the balance, and in cost-element mode sub-element
     * details follow.
     */
    private DynamicObject  createCostAdjustEntry(DynamicObject costAdjustBill, DynamicObject entryentity, DynamicObject dy,
                                                 DynamicObject[] dys, String biztype, Integer seq, String sumType, boolean costElementByCostAccount,
                                                 Map<Long, Long> balanceId_elementId, Map<Long, Long> balanceId_subElementId,
                                                 Map<Long, BigDecimal> balanceId_subAmt, Map<Long, BigDecimal> balanceId_detail_calsubamt,
                                                 List<Long[]> costAllSubElements, Set<String> subElement_disabled_error, Set<Long> subElement_delete_error,
                                                 Map<String, String> dupSet, ExceCostQueryFilterParam param) {
        DynamicObject costAdjustEntry = costAdjustBill.getDynamicObjectCollection("entryentity").addNew();
        costAdjustEntry.set("seq", seq);
        if(costElementByCostAccount){
            dy = dys[0];
        }
        costAdjustEntry.set("storageorgunit", dy.getLong("storageorgunit.id"));
        costAdjustEntry.set("material", dy.getLong("material.id"));
        costAdjustEntry.set("assist", dy.getLong("assist.id"));
        costAdjustEntry.set("lot", dy.getString("lot"));

        BigDecimal margin = entryentity.getBigDecimal("margin");
        if ("B".equals(biztype)){
            margin = margin.multiply(new BigDecimal(-1));
        }
        costAdjustEntry.set("adjustamt",margin);
        costAdjustEntry.set("warehouse", dy.getLong("warehouse.id"));
        costAdjustEntry.set("location", dy.getLong("location.id"));
        costAdjustEntry.set("ownertype", dy.get("ownertype"));
        costAdjustEntry.set("owner", dy.getLong("owner.id"));
        costAdjustEntry.set("assist", dy.getLong("assist.id"));
        costAdjustEntry.set("baseunit", dy.getLong("baseunit.id"));
        costAdjustEntry.set("project", dy.getLong("project.id"));
        costAdjustEntry.set("invtype", dy.getLong("invtype.id"));
        costAdjustEntry.set("invstatus", dy.getLong("invstatus.id"));
        costAdjustEntry.set("tracknumber", dy.getLong("tracknumber.id"));
        costAdjustEntry.set("wbs", dy.get("wbs.id"));
        costAdjustEntry.set("profitcenter", dy.get("profitcenter.id"));
        costAdjustEntry.set("cprofitcenter", dy.get("profitcenter.id"));
        costAdjustEntry.set("configuredcode", dy.getLong("configuredcode.id"));

        Set<String> exFieldSet = CommonSettingHelper.getExFieldSet();
        String balName = "cal_balance";
        boolean isNewBalance = (CalBalanceModelHelper.isNewBalance());
        if (isNewBalance){
            balName = "cal_bal";
        }
        MainEntityType costRecordEntityType = MetadataServiceHelper.getDataEntityType(balName);
        MainEntityType costAdjustEntityType = MetadataServiceHelper.getDataEntityType("cal_costadjustbill");
        CommonSettingHelper.setExFieldValue(exFieldSet, costAdjustEntityType, costRecordEntityType, costAdjustEntry, dy);

        if(costElementByCostAccount){
            String balanceIds_tag;
            // Detailed cost-element entries list their balances as ',id1,id2'; grouped ones reuse
            // the balance's balanceids string.
            if (SumTypeEnum.DETAILED.getValue().equals(sumType)){
                StringBuilder balanceIds_builder = new StringBuilder();
                for(DynamicObject cur_dy : dys){
                    balanceIds_builder.append(",").append(cur_dy.getLong("id"));
                }
                balanceIds_tag = balanceIds_builder.toString();
            }else{
                balanceIds_tag = dy.getString("balanceids");
            }
            BigDecimal qty = dy.getBigDecimal("periodendqty");
            createCostAdjDetail(balanceId_elementId, balanceId_subElementId, balanceId_subAmt, balanceId_detail_calsubamt,costAllSubElements,
                    costAdjustEntry ,dy.getLong("material.id"), costAdjustBill.getLong("currency"), balanceIds_tag, margin, qty, biztype.equals("B"),
                    sumType, subElement_disabled_error, subElement_delete_error, dupSet, param);

        }
        return costAdjustBill;
    }

    /**
     * Adds one entry from a data-set row. margin arrives already sign-adjusted by the caller.
     * Extended fields present on the balance entity are copied, and in cost-element mode
     * sub-element details follow, with negative marking type B.
     */
    private DynamicObject createGroupCostAdjustEntry(DynamicObject costAdjustBill, Row row, BigDecimal margin,
                                                     boolean negative, Integer seq, String sumType, boolean costElementByCostAccount,
                                                     Map<Long, Long> balanceId_elementId, Map<Long, Long> balanceId_subElementId,
                                                     Map<Long, BigDecimal> balanceId_subAmt, Map<Long, BigDecimal> balanceId_detail_calsubamt,
                                                     List<Long[]> costAllSubElements, Set<String> subElement_disabled_error, Set<Long> subElement_delete_error,
                                                     Map<String, String> dupSet, ExceCostQueryFilterParam param) {
        DynamicObject costAdjustEntry = costAdjustBill.getDynamicObjectCollection("entryentity").addNew();
        costAdjustEntry.set("seq", seq);

        costAdjustEntry.set("storageorgunit", row.get("storageorgunit"));
        costAdjustEntry.set("material", row.get("material"));
        costAdjustEntry.set("assist", row.get("assist"));
        costAdjustEntry.set("lot", row.get("lot"));
        costAdjustEntry.set("warehouse", row.get("warehouse"));
        costAdjustEntry.set("location", row.get("location"));
        costAdjustEntry.set("ownertype", row.get("ownertype"));
        costAdjustEntry.set("owner", row.get("owner"));
        costAdjustEntry.set("assist", row.get("assist"));
        costAdjustEntry.set("baseunit", row.get("baseunit"));
        costAdjustEntry.set("project", row.get("project"));
        costAdjustEntry.set("invtype", row.get("invtype"));
        costAdjustEntry.set("invstatus", row.get("invstatus"));
        costAdjustEntry.set("configuredcode", row.get("configuredcode"));
        costAdjustEntry.set("tracknumber", row.get("tracknumber"));
        costAdjustEntry.set("wbs", row.get("wbs"));
        costAdjustEntry.set("profitcenter", row.get("profitcenter"));
        costAdjustEntry.set("cprofitcenter", row.get("profitcenter"));

        costAdjustEntry.set("adjustamt", margin);
        String balName = "cal_balance";
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        if (isNewBalance){
            balName = "cal_bal";
        }
        MainEntityType balanceEntityType = MetadataServiceHelper.getDataEntityType(balName);
        Set<String> exFields = CommonSettingHelper.getExFieldSet();
        exFields.retainAll(balanceEntityType.getAllFields().keySet());
        for (String item : exFields) {
            costAdjustEntry.set(item, row.get(item));
        }
        BigDecimal qty = row.getBigDecimal("periodendqty");
        if(costElementByCostAccount){
            createCostAdjDetail(balanceId_elementId, balanceId_subElementId, balanceId_subAmt, balanceId_detail_calsubamt,costAllSubElements,
                    costAdjustEntry ,row.get("material"), costAdjustBill.get("currency"), row.getString("balanceids"), margin, qty,
                    negative, sumType, subElement_disabled_error, subElement_delete_error, dupSet, param);

        }
        return costAdjustBill;
    }

	/**
	 * Same as createGroupCostAdjustEntry for a row that addMapRow copied into a map; a missing
	 * quantity counts as 0 for the details.
	 */
	private DynamicObject createGroupCostAdjustEntryDivide(DynamicObject costAdjustBill, Map<String,Object> map,
														   BigDecimal margin, boolean negative, Integer seq, String sumType, boolean costElementByCostAccount,
														   Map<Long, Long> balanceId_elementId, Map<Long, Long> balanceId_subElementId,
														   Map<Long, BigDecimal> balanceId_subAmt, Map<Long, BigDecimal> balanceId_detail_calsubamt,
														   List<Long[]> costAllSubElements, Set<String> subElement_disabled_error, Set<Long> subElement_delete_error,
														   Map<String, String> dupSet, ExceCostQueryFilterParam param) {
		DynamicObject costAdjustEntry = costAdjustBill.getDynamicObjectCollection("entryentity").addNew();
		costAdjustEntry.set("seq", seq);

		costAdjustEntry.set("storageorgunit", map.get("storageorgunit"));
		costAdjustEntry.set("material", map.get("material"));
		costAdjustEntry.set("assist", map.get("assist"));
		costAdjustEntry.set("lot", map.get("lot"));
		costAdjustEntry.set("warehouse", map.get("warehouse"));
		costAdjustEntry.set("location", map.get("location"));
		costAdjustEntry.set("ownertype", map.get("ownertype"));
		costAdjustEntry.set("owner", map.get("owner"));
		costAdjustEntry.set("assist", map.get("assist"));
		costAdjustEntry.set("baseunit", map.get("baseunit"));
		costAdjustEntry.set("project", map.get("project"));
		costAdjustEntry.set("invtype", map.get("invtype"));
		costAdjustEntry.set("invstatus", map.get("invstatus"));
		costAdjustEntry.set("configuredcode", map.get("configuredcode"));

		costAdjustEntry.set("adjustamt", margin);
		costAdjustEntry.set("tracknumber", map.get("tracknumber"));
		costAdjustEntry.set("wbs", map.get("wbs"));
		costAdjustEntry.set("profitcenter", map.get("profitcenter"));
		costAdjustEntry.set("cprofitcenter", map.get("profitcenter"));

		String balName = "cal_balance";
		boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
		if (isNewBalance) {
			balName = "cal_bal";
		}
		MainEntityType balanceEntityType = MetadataServiceHelper.getDataEntityType(balName);
		Set<String> exFields = CommonSettingHelper.getExFieldSet();
		exFields.retainAll(balanceEntityType.getAllFields()
								   .keySet());
		for (String item : exFields) {
			costAdjustEntry.set(item, map.get(item));
		}

		BigDecimal qty = map.get("periodendqty") == null ? BigDecimal.ZERO : (BigDecimal) map.get("periodendqty");
		if (costElementByCostAccount) {
			createCostAdjDetail(balanceId_elementId, balanceId_subElementId, balanceId_subAmt, balanceId_detail_calsubamt, costAllSubElements,
					costAdjustEntry, map.get("material"), costAdjustBill.get("currency"), (String) map.get("balanceids"), margin, qty,
					negative, sumType, subElement_disabled_error, subElement_delete_error, dupSet, param);

		}
		return costAdjustBill;
	}

    /**
     * One balance's element, sub-element and signed sub-element amount, ordered inside
     * createCostAdjDetail's allocation set.
     */
    private static class Info {
        Long balid;
        Long eid;
        Long sid;
        BigDecimal amt;

        public Info(Long balid, Long eid, Long sid, BigDecimal amt) {
            this.balid = balid;
            this.eid = eid;
            this.sid = sid;
            this.amt = amt;
        }
    }

    /**
     * Writes sub-element detail rows under an entry. Each balance's sub amount is signed (kept
     * when negative is set, negated otherwise) and summed. If the sum differs from adjustAmt,
     * adjustAmt is spread over the balances by absolute sub amount, with the last in order taking
     * the rounding rest. Then one row is written per configured (sub-element, element) pair, zero
     * where no balance matches.
     */
    private void createCostAdjDetail(Map<Long, Long> balanceId_elementId,
                                     Map<Long, Long> balanceId_subElementId,
                                     Map<Long, BigDecimal> balanceId_subAmt,
                                     Map<Long, BigDecimal> balanceId_detail_calsubamt,
                                     List<Long[]> costAllSubElements,
                                     DynamicObject costAdjustEntry,
                                     Object material,
                                     Object currency,
                                     String balanceids,
                                     BigDecimal adjustAmt,
                                     BigDecimal qty,
                                     boolean negative,
                                     String sumType,
                                     Set<String> subElement_disabled_error,
                                     Set<Long> subElement_delete_error,
                                     Map<String, String> dupSet,
                                     ExceCostQueryFilterParam param) {
        int amtPrecision;
        if (param == null)
            amtPrecision = Integer.parseInt(getPageCache().get(
                "amtPrecision"));
        else
            amtPrecision = param.getAmtPrecision();
        // Ordered by absolute amount, then balance id, so the largest absolute amount comes last
        // and takes the rest. Two items with equal absolute amount and equal balance id collapse
        // into one.
        TreeSet<Info> balId_eid_sid_subAmt = new TreeSet<>((a, b) ->
            a.amt.abs().compareTo(b.amt.abs()) == 0 ?
                a.balid.compareTo(b.balid) : a.amt.abs().compareTo(b.amt.abs()));
        Map<String, BigDecimal> keycol_adjMap = new HashMap<>();
        Map<String, BigDecimal> keycol_no_adjMap = new HashMap<>();
        Map<String, List<String>> eid_sid_keycol_adj = new HashMap<>();
        Map<String, List<String>> eid_sid_keycol_no_adj = new HashMap<>();
        Set<String> exist_element_keys = new HashSet<>();
        boolean allSubAmtZero = true;
        BigDecimal curSubAmt = BigDecimal.ZERO;
        BigDecimal absSubAmt = BigDecimal.ZERO;
        for (String s : balanceids.split("\\,")) {
            if (!StringUtils.isEmpty(s)) {
                Long balanceid = Long.parseLong(s);
                Long elementid = balanceId_elementId.get(balanceid);
                Long subelementid = balanceId_subElementId.get(balanceid);
                BigDecimal curAmt = balanceId_subAmt.get(balanceid);
                // A balance missing from the maps counts as amount 0 with null element ids.
                if (curAmt == null) curAmt = BigDecimal.ZERO;
                BigDecimal subAmt = negative ? curAmt : curAmt.negate();
                if (BigDecimal.ZERO.compareTo(subAmt) != 0) {
                    allSubAmtZero = false;
                    exist_element_keys.add(subelementid + "|" + elementid);
                }
                curSubAmt = curSubAmt.add(subAmt);
                String keyCol = balanceid + "#" + elementid + "#" + subelementid;
                balId_eid_sid_subAmt.add(new Info(balanceid, elementid, subelementid, subAmt));
                absSubAmt = absSubAmt.add(subAmt.abs());
                keycol_no_adjMap.put(keyCol, subAmt);
                String eid_sid = elementid + "#" + subelementid;
                eid_sid_keycol_no_adj.putIfAbsent(eid_sid, new ArrayList<>());
                List<String> keyCols = eid_sid_keycol_no_adj.get(eid_sid);
                keyCols.add(keyCol);
            }
        }
        Set<String> disable = new HashSet<>();
        Set<String> enable = new HashSet<>();
        Set<String> curKeys = new HashSet<>(dupSet.keySet());
        if (curKeys.size() != costAllSubElements.size()) {
            disable = new HashSet<>(dupSet.keySet());
            for (Long[] costAllSubElement : costAllSubElements) {
                enable.add(costAllSubElement[0] + "|" + costAllSubElement[1]);
            }
            disable.retainAll(enable);
        }
        for (String exist_element_key : exist_element_keys) {
            String[] split = exist_element_key.split("\\|");
            if (!dupSet.containsKey(exist_element_key) && split[1] != null) {
            }
            if (!disable.isEmpty() && disable.contains(exist_element_key)) {
                String s = dupSet.get(exist_element_key);
            }
        }
        // If any row has recorded sub-element deletion or disable errors, no detail rows are
        // written; the caller reports those errors.
        if (!subElement_delete_error.isEmpty() || !subElement_disabled_error.isEmpty()) return;
        // All sub amounts zero on a non-zero quantity forces diff to 0, and the pass below then
        // writes adjustAmt on the default material element's rows.
        BigDecimal diff = adjustAmt.subtract(curSubAmt);
        if (allSubAmtZero && BigDecimal.ZERO.compareTo(curSubAmt) == 0
            && BigDecimal.ZERO.compareTo(qty) != 0) {
            diff = BigDecimal.ZERO;
        }
        if (BigDecimal.ZERO.compareTo(diff) != 0) {
            // avg_amt = adjustAmt / sum of |sub amounts|, at scale 10. Example: adjustAmt 100 with
            // sub amounts 1 and 2 gives avg 33.3333333333; the first gets 1 * avg rounded to
            // 33.33, the last 100 - 33.33 = 66.67.
            BigDecimal avg_amt = adjustAmt.divide(absSubAmt, 10, RoundingMode.HALF_UP);
            int size = 0;
            String lastKeyCol = null;
            BigDecimal pre = BigDecimal.ZERO;
            for (Info cur : balId_eid_sid_subAmt) {
                Long balid = Long.parseLong(cur.balid.toString());
                // Items without an element still count toward the position, but they get no share.
                if (cur.eid == null) {
                    size++;
                    continue;
                }
                Long eid = Long.parseLong(cur.eid.toString());
                Long sid = Long.parseLong(cur.sid.toString());
                BigDecimal subAmt = new BigDecimal(cur.amt.toString());
                String keyCol = balid + "#" + eid + "#" + sid;
                String eid_sid = eid + "#" +  sid;
                eid_sid_keycol_adj.putIfAbsent(eid_sid, new ArrayList<>());
                List<String> keyCols = eid_sid_keycol_adj.get(eid_sid);
                keyCols.add(keyCol);
                size++;
                if (size == balId_eid_sid_subAmt.size()) {
                    lastKeyCol = keyCol;
                    continue;
                }
                // Each share is |sub amount| * avg_amt rounded half up to amtPrecision; pre sums
                // the shares given so far.
                BigDecimal curAdjAmt = subAmt.abs().multiply(avg_amt).setScale(amtPrecision, RoundingMode.HALF_UP);
                keycol_adjMap.put(keyCol, curAdjAmt);
                pre = pre.add(curAdjAmt);
            }
            // the last entry takes the rounding remainder
            keycol_adjMap.put(lastKeyCol, adjustAmt.subtract(pre));
        }
        // Rows follow costAllSubElements order. A pair is [sub-element, element], so the lookup
        // key is element#sub-element.
        int seq = 1;
        for (Long[] costAllSubElement : costAllSubElements) {
            if (costAllSubElement[0] == null || costAllSubElement[1] == null) continue;
            String curKey = costAllSubElement[1] + "#" + costAllSubElement[0];
            // No reallocation: the balances' own sub amounts are written, except that the default
            // material element takes adjustAmt when all amounts are zero on a non-zero quantity.
            if (BigDecimal.ZERO.compareTo(diff) == 0) {
                if (eid_sid_keycol_no_adj.containsKey(curKey)) {
                    List<String> keyCols = eid_sid_keycol_no_adj.get(curKey);
                    for (String keyCol : keyCols) {
                        BigDecimal subAmt = keycol_no_adjMap.get(keyCol);
                        String[] balId_eid_sid = keyCol.split("#");
                        if (BigDecimal.ZERO.compareTo(qty) != 0 &&
                            BigDecimal.ZERO.compareTo(curSubAmt) == 0 && allSubAmtZero) {
                            Long[] defaultMaterialElements = CostElementHelper.getDefaultMaterialElements();
                            String defaultKey = defaultMaterialElements[1] + "#" + defaultMaterialElements[0];
                            if (curKey.equals(defaultKey)) {
                                subAmt = adjustAmt;
                            }
                        }
                        DynamicObject detail = costAdjustEntry.getDynamicObjectCollection("subentryentity").addNew();
                        detail.set("sub_material", material);
                        detail.set("sub_currency", currency);
                        detail.set("sub_adjustamt", subAmt);
                        detail.set("costelement", balId_eid_sid[1]);
                        detail.set("costsubelement", balId_eid_sid[2]);
                        detail.set("seq",seq++);
                        // balanceId_detail_calsubamt records the amount written for each balance,
                        // in both branches.
                        balanceId_detail_calsubamt.put(Long.parseLong(balId_eid_sid[0]), subAmt);
                    }
                } else {
                    DynamicObject detail = costAdjustEntry.getDynamicObjectCollection("subentryentity").addNew();
                    detail.set("sub_material", material);
                    detail.set("sub_currency", currency);
                    detail.set("sub_adjustamt", BigDecimal.ZERO);
                    detail.set("costelement", costAllSubElement[1]);
                    detail.set("costsubelement", costAllSubElement[0]);
                    detail.set("seq",seq++);
                }
            } else {
                // Reallocated: the computed shares are written, and pairs no balance uses get zero
                // rows.
                if (eid_sid_keycol_adj.containsKey(curKey)) {
                    List<String> keyCols = eid_sid_keycol_adj.get(curKey);
                    for (String keyCol : keyCols) {
                        BigDecimal subAmt = keycol_adjMap.get(keyCol);
                        String[] balId_eid_sid = keyCol.split("#");
                        DynamicObject detail = costAdjustEntry.getDynamicObjectCollection("subentryentity").addNew();
                        detail.set("sub_material", material);
                        detail.set("sub_currency", currency);
                        detail.set("sub_adjustamt", subAmt);
                        detail.set("costelement", balId_eid_sid[1]);
                        detail.set("costsubelement", balId_eid_sid[2]);
                        detail.set("seq",seq++);
                        balanceId_detail_calsubamt.put(Long.parseLong(balId_eid_sid[0]), subAmt);
                    }
                } else {
                    DynamicObject detail = costAdjustEntry.getDynamicObjectCollection("subentryentity").addNew();
                    detail.set("sub_material", material);
                    detail.set("sub_currency", currency);
                    detail.set("sub_adjustamt", BigDecimal.ZERO);
                    detail.set("costelement", costAllSubElement[1]);
                    detail.set("costsubelement", costAllSubElement[0]);
                    detail.set("seq",seq++);
                }
            }
        }
    }

    /**
     * Polls the background query. The cached percentage is shown. Once cacheId appears, an error
     * marker is shown as a message; otherwise the cached set is loaded into the grid. Detailed
     * rows are capped by partitionsize and ordered; grouped rows go through loadGroupByRowData.
     * Both cache keys are removed afterwards, and the bar is hidden after a one-second pause.
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        String cacheId = getPageCache().get("cacheId");
        String process = getPageCache().get("processbar_key");
        if (process != null && process.length() != 0) {
            int p = Integer.parseInt(process);
            progressEvent.setProgress(p);
        }
        if (!StringUtils.isEmpty(cacheId)) {
            try (AlgoContext ctx = Algo.newContext()) {
                if (cacheId.startsWith(Exception.class.getName())) {
                    throw new KDBizException(cacheId);
                }
                ProgressBar bar = (ProgressBar) this.getView().getControl("progressbarap");
                bar.stop();
                if (cacheId.startsWith(Exception.class.getName())) {
                    throw new KDBizException(cacheId);
                }
                String sumType = getPageCache().get("sumType");
                if (SumTypeEnum.DETAILED.getValue().equals(sumType)) {
                    logger.info("output cacheId is : " + cacheId);
                    progressEvent.setProgress(80);
                    bar.setPercent(80);
                    // The cached set is read with a fresh Algo instance, and detailed rows are
                    // limited to partitionsize when it is not 0.
                    DataSet detailDataset = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create(this.getClass().getName()), true);
                    int partitionSize = this.getModel().getDataEntity().getInt("partitionsize");
                    if (partitionSize != 0) {
                        detailDataset = detailDataset.top(partitionSize);
                    }
                    progressEvent.setProgress(90);
                    bar.setPercent(90);
                    // Detailed rows are shown ordered by org, storage org, warehouse and material.
                    loadDetailRowData(detailDataset.orderBy(new String[]{"calorg", "storageorgunit", "warehouse", "material"}));
                } else if (SumTypeEnum.HUAFENYIJU.getValue().equals(sumType)){
                    Set<String> allField = new HashSet<>(16);
                    MainEntityType entitytype = EntityMetadataCache.getDataEntityType("cal_excebalancesumlist");
                    EntryProp entryProp = (EntryProp)entitytype.getProperty("entryentity");
                    for (IDataEntityProperty pro: entryProp.getDynamicCollectionItemPropertyType().getProperties()) {
                        if (! (pro instanceof AmountProp
                                || pro instanceof QtyProp
                                || pro instanceof LongProp) )
                            allField.add(pro.getName());
                    }
                    allField.remove("balanceids");
                    logger.info("output cacheId is : " + cacheId);
                    DataSet detailDataSet = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create(this.getClass().getName()), true)
                            .orderBy(new String[]{"calrangeid", "material"});
                    logger.info("dataSet out put is finished");
                    progressEvent.setProgress(80);
                    bar.setPercent(80);
                    List<DataSet> list = new ArrayList<>(16);
                    list.add(detailDataSet);
                    List<String> fields = new ArrayList<>(32);
                    fields.addAll(allField);
                    fields.add("periodendqty");
                    fields.add("periodendactualcost");
                    fields.add("margin");
                    loadGroupByRowData(list, fields);
                    progressEvent.setProgress(90);
                    bar.setPercent(90);
                }
            } catch (Exception e) {
                logger.info("exceCostSummaryBillPlugin after asynchronized error : ", e);
                String errorMsg = ResManager.loadKDString("期末余额汇报表查询异常报错。", "ExceCostSummaryBillPlugin_31", "fi-cal-formplugin",
                    new Object[0]);
                String errorContent = e.getMessage();
                // Long messages are cut to about 250 characters before display.
                if(!StringUtils.isEmpty(errorContent) && errorContent.length() > 250) {
                    errorContent = errorContent.substring(0,251);
                }
                getView().showErrorNotification(errorMsg + errorContent);
                ProgressBar bar = (ProgressBar) this.getView().getControl("progressbarap");
                bar.stop();
            } finally {
                // Removing cacheId means later progress events do not load the same result again;
                // the next query writes a new id.
                this.getPageCache().remove("cacheId");
                this.getPageCache().remove("processbar_key");
                progressEvent.setProgress(100);
                if (progressEvent.getProgress() == 100) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        logger.error(e);
                    }

                    this.getView().setVisible(Boolean.FALSE, new String[]{"progressbarap"});
                }
            }
        }
    }

    public void setProgress(int process) {
        ProgressBar bar = (ProgressBar) this.getView().getControl("progressbarap");
        bar.setPercent(process);
    }

    /**
     * Form-free counterpart of getDetailDataSetX, with the cost-element flag and export condition
     * taken from param. The first summary filter gets false where the form path passes isexcedata,
     * and no final filter follows. An export flag other than C, D or E keeps rows with flag B or
     * none.
     */
    private DataSetX getDetailDataSetX_web(QFilter[] filters, String sumType, List<Object> container,
        JobSession session, ExceCostQueryFilterParam param, Set<String> exptype) {
        boolean costElementByCostAccount = false;
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        if(isNewBalance) {
            costElementByCostAccount = ParamsHelper.getCostElementByCostAccount(param.getCostAccountId());
        }
        DataSetX balanceDatasetX;
        if (SumTypeEnum.DETAILED.getValue().equals(sumType) || SumTypeEnum.HUAFENYIJU.getValue().equals(sumType)) {
            balanceDatasetX = buildBalanceDataXNew(filters, sumType, session, container, costElementByCostAccount);
        } else {
            balanceDatasetX = getDefaultEmptyDataSetX(session);
        }
        Set<String> dimList = ExceCostHelper.getBalDimFields(sumType, true);
        // 获取调整单并按照条件过滤
        DataSetX costAdjustDataSetx = session.fromInput(createBalCostAdjustDataNew(costElementByCostAccount,
                dimList, filters, param));
        // 调整单与余额表按照维度字段leftjoin
        JoinDataSetX joinDataSetX = balanceDatasetX.leftJoin(costAdjustDataSetx);
        for (String dim : dimList) {
            joinDataSetX.on(dim,dim);
        }
        joinDataSetX = joinDataSetX.select(balanceDatasetX.getRowMeta().getFieldNames(),
                new String[]{"costadjustbillid","costadjustbillno","exportflag","exportflagbak","margin"});
        DataSetX detailDatasetX = joinDataSetX
                .groupBy((String[]) ArrayUtils.concatAll(balanceDatasetX.getRowMeta().getFieldNames(),
                        new String[][]{{"costadjustbillid","costadjustbillno","exportflag","exportflagbak"}}))
                                .sum("margin");
        // 添加字段
        List<Field> billnos = new ArrayList<>(16);
        List<Object> billnosValue = new ArrayList<>(16);
        billnos.add(new Field("costadjustbillids", DataType.StringType));
        billnos.add(new Field("costadjustbillids_tag", DataType.StringType));
        billnosValue.add("");
        billnosValue.add("");

        // The bill id list columns start empty, so later functions and the grid find them on every
        // row.
        detailDatasetX = detailDatasetX.addFields(billnos.toArray(new Field[0]), billnosValue.toArray());

        boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
        if (!isNewBalance || !balCompress) {
            detailDatasetX = detailDatasetX
                    .filter(new ExceCostSummaryFilterFunction(detailDatasetX.getRowMeta(), false, false, exptype));
        }
        if(costElementByCostAccount) {
            List<String> balanceList = new ArrayList<String>(Arrays.asList(balanceDatasetX.getRowMeta().getFieldNames()));
            balanceList.retainAll(dimList);
            String[] dimFields = balanceList.toArray(new String[balanceList.size()]);
            Set<String> filedNameSet = Arrays.stream(detailDatasetX.getRowMeta().getFieldNames()).collect(Collectors.toSet());
            // balanceids_tag_tmp is added as an empty column when absent, before the regroup reads
            // the row meta.
            if(!filedNameSet.contains("balanceids_tag_tmp")){
                List<Field> fields = new ArrayList<>(16);
                List<Object> values = new ArrayList<>(16);
                fields.add(new Field("balanceids_tag_tmp", DataType.StringType));
                values.add("");
                detailDatasetX = detailDatasetX.addFields(fields.toArray(new Field[0]), values.toArray());
            }
            Set<String> dims = Stream.of(dimFields).collect(Collectors.toSet());
            dims.remove("costelement");
            dims.remove("costsubelement");
            dimFields = dims.toArray(new String[0]);
            detailDatasetX = detailDatasetX.groupBy((String[])ArrayUtils
                    .concatAll(dimFields, new String[][]{{"costadjustbillid","costadjustbillno",
                            "costadjustbillids","costadjustbillids_tag",
                            "exportflag","exportflagbak"}}))
                            .reduceGroup(new ExceCostDetailGroupFunction(detailDatasetX.getRowMeta()));
            if (SumTypeEnum.DETAILED.getValue().equals(sumType)) {
                List<Field> tagFields = new ArrayList<>(2);
                List<Object> tagValues = new ArrayList<>(2);
                tagFields.add(new Field("balanceids_tag", DataType.StringType));
                tagValues.add("");
                tagFields.add(new Field("exptype_tag", DataType.StringType));
                tagValues.add("");
                detailDatasetX = detailDatasetX.addFields(tagFields.toArray(new Field[0]), tagValues.toArray());
                detailDatasetX = detailDatasetX
                        .map(new ExceCostDetailFieldFunction(detailDatasetX.getRowMeta()));
            }
        }
        String isExportBill = param.getIsExportBill();
        if("C".equals(isExportBill)){
            detailDatasetX = detailDatasetX.filter("exportflag = 'C'");
        }else if("D".equals(isExportBill)){
            detailDatasetX = detailDatasetX.filter("exportflag = 'D'");
        }else if("E".equals(isExportBill)){
            detailDatasetX = detailDatasetX.filter("exportflag = 'E'");
        }else{
            detailDatasetX = detailDatasetX.filter("exportflag = null or exportflag = 'B'");
        }
        return detailDatasetX;
    }

    /**
     * 查询生成差异单
     */
    private DataSetX getDetailDataSetX(QFilter[] filters, String sumType, List<Object> container, JobSession session, Long costAccountId, Set<String> exptype) {
        // Builds the AlgoX pipeline of balances with their summed adjustment margins. Balance data
        // is left-joined with adjustments on the dimension fields and grouped with margin summed.
        // It then gets empty bill-id columns, is filtered, regrouped per balance key in
        // cost-element mode, filtered again with the cost-element flag and finally by
        // isexportbill. The progress key moves through 15, 25, 50 and 75 as these steps are set
        // up.
        boolean costElementByCostAccount = false;
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        DynamicObject accountDyc = (DynamicObject) this.getModel().getValue("costaccountfilter");
        if (isNewBalance && accountDyc != null) {
            costElementByCostAccount = ParamsHelper.getCostElementByCostAccount((Long) accountDyc.getPkValue());
        }
        DynamicObject periodObject = this.getModel().getDataEntity().getDynamicObject("periodfilter");
        int period = periodObject.getInt("periodyear") * 100 + periodObject.getInt("periodnumber");
        this.getPageCache().put("processbar_key", "15");

        DataSetX balanceDatasetX;
        if (SumTypeEnum.DETAILED.getValue().equals(sumType) || SumTypeEnum.HUAFENYIJU.getValue().equals(sumType)) {
            balanceDatasetX = buildBalanceDataXNew(filters, sumType, session, container, costElementByCostAccount);
        } else {
            balanceDatasetX = getDefaultEmptyDataSetX(session);
        }
        this.getPageCache().put("processbar_key", "25");
        Set<String> dimList = ExceCostHelper.getBalDimFields(sumType, true);
        DataSetX costAdjustDataSetx = session.fromInput(createBalCostAdjustDataNew(costElementByCostAccount, dimList, filters, null));
        this.getPageCache().put("processbar_key", "50");
        JoinDataSetX joinDataSetX = balanceDatasetX.leftJoin(costAdjustDataSetx);
        for (String dim : dimList) {
            joinDataSetX.on(dim, dim);
        }
        joinDataSetX = joinDataSetX.select(balanceDatasetX.getRowMeta().getFieldNames(), new String[]{"costadjustbillid", "costadjustbillno", "exportflag", "exportflagbak", "margin"});
        DataSetX detailDatasetX = joinDataSetX.groupBy((String[]) ArrayUtils.concatAll(balanceDatasetX.getRowMeta().getFieldNames(), new String[][]{{"costadjustbillid", "costadjustbillno", "exportflag", "exportflagbak"}})).sum("margin");

        List<Field> fields = new ArrayList<>(16);
        List<Object> values = new ArrayList<>(16);
        fields.add(new Field("costadjustbillids", DataType.StringType));
        fields.add(new Field("costadjustbillids_tag", DataType.StringType));
        values.add("");
        values.add("");
        detailDatasetX = detailDatasetX.addFields(fields.toArray(new Field[0]), values.toArray());

        //新账簿开启单据压缩逻辑
        boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
        // The first summary filter is skipped for compressed balances on the new model.
        if (!isNewBalance || !balCompress) {
            detailDatasetX = detailDatasetX.filter(new ExceCostSummaryFilterFunction(
                    detailDatasetX.getRowMeta(), false, this.getModel().getDataEntity().getBoolean("isexcedata"), exptype));
        }

        // Cost-element rows come one per element and sub-element. Regrouping on the other
        // dimension fields with ExceCostDetailGroupFunction combines them into one row per balance
        // key.
        if (costElementByCostAccount) {
            List<String> balanceList = new ArrayList<>(Arrays.asList(balanceDatasetX.getRowMeta().getFieldNames()));
            balanceList.retainAll(dimList);
            String[] dimFields = balanceList.toArray(new String[balanceList.size()]);
            Set<String> filedNameSet = Arrays.stream(detailDatasetX.getRowMeta().getFieldNames()).collect(Collectors.toSet());
            if (!filedNameSet.contains("balanceids_tag_tmp")) {
                fields = new ArrayList<>(16);
                values = new ArrayList<>(16);
                fields.add(new Field("balanceids_tag_tmp", DataType.StringType));
                values.add("");
                detailDatasetX = detailDatasetX.addFields(fields.toArray(new Field[0]), values.toArray());
            }
            Set<String> dims = Stream.of(dimFields).collect(Collectors.toSet());
            dims.remove("costelement");
            dims.remove("costsubelement");
            dimFields = dims.toArray(new String[0]);
            detailDatasetX = detailDatasetX.groupBy((String[]) (String[]) ArrayUtils.concatAll(dimFields, new String[][]{{"costadjustbillid", "costadjustbillno", "costadjustbillids", "costadjustbillids_tag", "exportflag", "exportflagbak"}}))
                    .reduceGroup(new ExceCostDetailGroupFunction(detailDatasetX.getRowMeta()));

            // Detailed cost-element rows also get balanceids_tag and exptype_tag, which
            // ExceCostDetailFieldFunction fills.
            if (SumTypeEnum.DETAILED.getValue().equals(sumType)) {
                fields = new ArrayList<>(16);
                values = new ArrayList<>(16);
                fields.add(new Field("balanceids_tag", DataType.StringType));
                values.add("");
                fields.add(new Field("exptype_tag", DataType.StringType));
                values.add("");
                detailDatasetX = detailDatasetX.addFields(fields.toArray(new Field[0]), values.toArray());
                detailDatasetX = detailDatasetX.map(new ExceCostDetailFieldFunction(detailDatasetX.getRowMeta()));
            }
        }
        detailDatasetX = detailDatasetX.filter(new ExceCostSummaryFilterFunction(detailDatasetX.getRowMeta(), costElementByCostAccount, this.getModel().getDataEntity().getBoolean("isexcedata"), exptype));

        this.getPageCache().put("processbar_key", "75");
        String isExportBill = (String) this.getModel().getValue("isexportbill");
        // B keeps rows with flag B or no adjustment; C, D and E keep only that flag; any other
        // value keeps every row.
        if ("B".equals(isExportBill)) {
            detailDatasetX = detailDatasetX.filter("exportflag = null or exportflag = 'B'");
        } else if ("C".equals(isExportBill)) {
            detailDatasetX = detailDatasetX.filter("exportflag = 'C'");
        } else if ("D".equals(isExportBill)) {
            detailDatasetX = detailDatasetX.filter("exportflag = 'D'");
        } else if ("E".equals(isExportBill)) {
            detailDatasetX = detailDatasetX.filter("exportflag = 'E'");
        }
        return detailDatasetX;
    }


    /**
     * Balance input for sum types that load no balances: cal_balance under an id = 0 filter,
     * whichever balance model is active.
     */
    private DataSetX getDefaultEmptyDataSetX(JobSession session) {
        ArrayList<Input> inputList = new ArrayList<>();
        DataSet defaultEmptyDataSetX = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance", "id", new QFilter[]{new QFilter("id", "=", 0)}, "");
        inputList.add(new DataSetInput(defaultEmptyDataSetX));
        return session.fromInput(inputList.toArray(new Input[0]));
    }

    /**
     * 构造生成差异单明细查询条件，按批次数据转化成input
     */
    private DataSetX buildBalanceDataXNew(QFilter[] filters, String sumType, JobSession session, List<Object> container, boolean costElementByCostAccount) {
        // Reads the distinct materials of the filtered balances and cuts them into batches of
        // getBatchSize ids, one input each. Example with batch size 5000 and 12,000 materials:
        // lots 1 and 2 hold 5000 each and lot 3 the last 2000. With fewer than 5000 materials, all
        // go into lot 0.
        String balName = "cal_balance";
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        if (isNewBalance) {
            balName = "cal_bal";
        }
        // 查询余额表中的物料列表
        DataSet material = QueryServiceHelper.queryDataSet(this.getClass().getName(), balName, "material", new QFilter[]{filters[0]}, "");
        material = material.distinct();
        Map<Integer, Set<Long>> materialIdMap = new HashMap<>(16);
        int lot = 0;
        //按批次大小分批，最后不足一批的物料单独成批
        int size = getBatchSize();
        Set<Long> materialIdSet = new HashSet<>(16);
        for (Row row : material) {
            materialIdSet.add(row.getLong("material"));
            if (materialIdSet.size() == size) {
                lot = lot + 1;
                Set<Long> idSet = new HashSet<>(materialIdSet);
                materialIdMap.put(lot, idSet);
                materialIdSet.clear();
            }
        }
        if (lot == 0) {
            materialIdMap.put(lot, materialIdSet);
        } else {
            lot = lot + 1;
            materialIdMap.put(lot, materialIdSet);
        }
        Input[] inputs = createBalanceData(materialIdMap, container, filters, sumType, balName, costElementByCostAccount, isNewBalance);
        return session.fromInput(inputs);
    }

    /**
     * 获取物料分批批次
     */
    private int getBatchSize() {
        // Batch size for the material batches: 5000, unless the scm parameter table returns a row
        // for the exceCostSize key, whose value is parsed as an int.
        DBRoute dbRoute = new DBRoute("scm");
        int defaultSize = 5000;
        String strSql = "SELECT FVALUE FROM T_IM_INVDBPARAM WHERE FID = 1361471785928782848 AND FKEY = 'exceCostSize'";
        DataSet batSizeData = DB.queryDataSet("kd.fi.calx.mservice.DiffAllocServiceImpl.getBatchSize", dbRoute, strSql);
        Iterator<Row> it = batSizeData.iterator();
        if (it.hasNext()) {
            defaultSize = Integer.parseInt(it.next().get("FVALUE").toString());
        }
        return defaultSize;
    }


    /**
     * 按参数配置的分录行数上限拆分单据
     */
    private Collection<DynamicObject> splitBillsByBatchSize(Map<String, DynamicObject> costAdjustBillMap, boolean costElementByCostAccount, ExceCostQueryFilterParam param) {
        // 获取批量大小
        Integer batchSizeObj = CalDbParamServiceHelper.getInteger(CalDbParamConstant.EXCECOST_EXPORT_LIMIT);
        // Entry limit per bill from EXCECOST_EXPORT_LIMIT, 5000 when unset; 0 or less disables
        // splitting. Example: with 5000, a bill of 12,000 entries becomes three bills of 5000,
        // 5000 and 2000 entries, each numbered from seq 1.
        int batchSize = (batchSizeObj == null) ? 5000 : batchSizeObj;
        if (batchSize <= 0) {
            return costAdjustBillMap.values();
        }
        List<DynamicObject> result = new ArrayList<>(costAdjustBillMap.size());

        for (DynamicObject bill : costAdjustBillMap.values()) {
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
            int size = entries.size();
            if (size <= batchSize) {
                result.add(bill);
                continue;
            }

            // 需要拆分——转换为列表以便截取
            List<DynamicObject> allEntries = new ArrayList<>(entries);
            int totalEntries = allEntries.size();

            // 分段处理，每段最多batchSize条
            int billIndex = 0;
            for (int start = 0; start < totalEntries; start += batchSize) {
                int end = Math.min(start + batchSize, totalEntries);
                List<DynamicObject> batch = allEntries.subList(start, end);

                // 第一张单据直接修改原单据
                DynamicObject targetBill;
                // The first batch reuses the original bill and its number; later batches get
                // cloned heads with new numbers.
                if (billIndex == 0) {
                    targetBill = bill;
                    // 清空原集合准备填充新的子范围
                    entries.clear();
                } else {
                    // 后续单据克隆主信息
                    if (param == null) {
                        DynamicObject calorg = this.getModel().getDataEntity().getDynamicObject("calorgfilter");
                        targetBill = cloneCostAdjustHead(bill, calorg, costElementByCostAccount, null);
                    } else {
                        targetBill = cloneCostAdjustHead(bill, null, costElementByCostAccount, param);
                    }
                }

                // 添加当前子范围的分录
                DynamicObjectCollection targetEntries = targetBill.getDynamicObjectCollection("entryentity");
                int seq = 1;
                for (DynamicObject entry : batch) {
                    // 重置序号
                    entry.set("seq", seq);
                    targetEntries.add(entry);
                    seq++;
                }

                result.add(targetBill);
                billIndex++;
            }
        }
        return result;
    }


    /**
     * cost adjust 单据头部克隆方法
     */
    private DynamicObject cloneCostAdjustHead(DynamicObject srcBill, DynamicObject calorg,
                                              boolean costElementByCostAccount, ExceCostQueryFilterParam param) {
        // Copies the head fields of a bill into a new bill of the same kind and gives it a new
        // number from the subentity numbering, using the org from the form or from param.
        String entityName = costElementByCostAccount ? "cal_costadjust_subentity" : "cal_costadjustbill";
        DynamicObject newBill = BusinessDataServiceHelper.newDynamicObject(entityName);
        newBill.set("currency", srcBill.get("currency")); // 币别
        newBill.set("bizdate", srcBill.get("bizdate")); // 业务日期
        newBill.set("bookdate", srcBill.get("bookdate")); // 记账日期
        newBill.set("billstatus", srcBill.get("billstatus")); // 单据状态
        newBill.set("createtype", srcBill.get("createtype")); // 单据来源
        newBill.set("costaccount", srcBill.get("costaccount"));
        newBill.set("calorg", srcBill.get("calorg"));
        newBill.set("creator", srcBill.get("creator"));
        newBill.set("createtime", srcBill.get("createtime"));
        newBill.set("biztype", srcBill.get("biztype"));
        newBill.set("billtype", srcBill.get("billtype"));
        newBill.set("cstype", srcBill.get("cstype"));
        newBill.set("remark", srcBill.get("remark"));
        newBill.set("difftype", srcBill.get("difftype"));
        String number;
        if (param == null) {
            number = BillNoHelper.getBillNo("cal_costadjust_subentity", newBill, calorg.getPkValue().toString());
        } else {
            number = BillNoHelper.getBillNo("cal_costadjust_subentity", newBill, param.getCalOrgId().toString());
        }
        newBill.set("billno", number);
        return newBill;
    }
}
