package kd.fi.cal.formplugin.summary;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.entity.property.UserProp;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.util.ReportUtil;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

public class ExceCostSummaryBillPlugin extends SchemeSettingPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, ProgresssListener {

    private static final Log logger = LogFactory.getLog(ExceCostSummaryBillPlugin.class);

    private static final String EXPORT_BILL = "08Q=15+7DA21";
    private static final String DELETE_BILL = "08Q=4ALTPZ/E";
    private static final String QUERY = "query";
    private static final String REFRESH = "refresh";
    private static final String EXPORTBILL = "exportbill";
    private static final String DELETEBILL = "deletebill";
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
    private static final String[] fields2 = {"balanceid", "costadjustbillid", "costadjustbillno", "exportflag",
            "margin"};
    private static final int BATCHSIZE = 1000;
    private static final String[] special = {"material", "ownertype"};
    private static final String BAR_KEY = "processbar_key";
    private static final String PROFIT_CENTER = "mulprofitcenter";
    /**
     * This is resolved once, when the class loads. A change in the balance model setting
     * afterwards is not reflected in this constant.
     */
    public static final String CAL_BALANCE = CalBalanceModelHelper.isNewBalance() ? "cal_bal" : "cal_balance";

    private static final String DYNAMIC_GRID = "commonfs";
    public static final String[] commonfs_ignore = {"configuredcode", "project", "accsys", "lot", "profitcenter", "calpolicy",
            "costaccount", "invtype", "bizdate", "location", "calrange", "bookdate", "period"};
    /**
     * The list used for the new balance entity includes keycol. The one for the old entity instead
     * includes accsys, calpolicy and calrange. Each list must match the field names of its own
     * entity.
     */
    private static final String[] BAL_IGNORE = {"costaccount", "storageorgunit", "ownertype", "owner", "material",
            "mversion", "assist", "lot", "warehouse", "location", "invtype", "invstatus", "project", "wbs", "configuredcode",
            "tracknumber", "profitcenter", "costelement", "costsubelement", "accounttype", "caldimension", "calorg",
            "isstandardcost", "stocktype", "periodid", "keycol"};
    private static final String[] BALANCE_IGNORE = {"costaccount", "storageorgunit", "ownertype", "owner", "material",
            "mversion", "assist", "lot", "warehouse", "location", "invtype", "invstatus", "project", "wbs", "configuredcode",
            "tracknumber", "profitcenter", "costelement", "costsubelement", "accounttype", "caldimension", "calorg",
            "isstandardcost", "stocktype", "periodid", "accsys", "calpolicy", "calrange"};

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

    private void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        for (String str : f7Name) {
            BasedataEdit f7Control = this.getView().getControl(str);
            if (null != f7Control) {
                f7Control.addBeforeF7SelectListener(form);
            }
        }

    }

    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        if ("costadjustbillno".equals(fieldName)) {
            int rowIndex = evt.getRowIndex();
            String costadjustbillids = (String) this.getModel().getValue("costadjustbillids", rowIndex);
            String costadjustbillids_tag = (String) this.getModel().getValue("costadjustbillids_tag", rowIndex);
            // The hidden tag field takes priority over the visible id list, so a row whose tag is
            // filled opens exactly the ids stored in the tag.
            costadjustbillids = !StringUtils.isEmpty(costadjustbillids_tag) ? costadjustbillids_tag : costadjustbillids;
            String[] costadjustbillidsarr = costadjustbillids.split(",");
            Set<Long> ids = new HashSet<>(16);
            Long singleId = null;
            LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();

            // Empty pieces and zero ids are skipped, so an input like ",0,12," yields the single
            // id 12.
            for (String s : costadjustbillidsarr) {
                if (!StringUtils.isEmpty(s)) {
                    Long id = Long.parseLong(s);
                    singleId = id;
                    if (id != 0L) {
                        linkQueryPkIdCollection.addLinkQueryPkId(id);
                        ids.add(id);
                    }
                }
            }

            // If the row holds no real id, the click does nothing.
            if (ids.isEmpty()) {
                return;
            }

            // One id opens that adjustment bill directly in edit mode. Two or more open the list
            // view restricted to those ids, with its own filter panels hidden.
            if (ids.size() == 1 && singleId != null) {
                BillShowParameter param = new BillShowParameter();
                param.setFormId("cal_costadjust_subentity");
                param.setPkId(singleId);
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.setStatus(OperationStatus.EDIT);
                this.getView().showForm(param);
            } else {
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

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        long orgId = RequestContext.get().getOrgId();
        long userId = Long.parseLong(RequestContext.get().getUserId());
        this.getPageCache().put("userId", String.valueOf(userId));
        this.getPageCache().put("orgId", String.valueOf(orgId));
        //获取用户有权限的核算组织
        List<Long> calorgList = PermissionHelper.getUserPermOrgs(userId, "cal_excebalancesumlist", "47150e89000000ac");
        // The default organisation is the login organisation when the user has permission for it;
        // otherwise it is the first permitted one. Both the filter field and mainorg always get
        // the same value.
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
        // A null permission list falls back to the login organisation without refreshing the view.
        if (calorgList == null) {
            this.getModel().setValue("calorgfilter", orgId);
            this.getModel().setValue("mainorg", orgId);
        }
        Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, orgId, "cal_excebalancesumlist");
        setCostAccountByCalOrg(calOrgId);

        Container container = this.getControl("flexpanelap1");
        container.setCollapse(false);
        this.getView().setVisible(false, new String[]{"advconap"});
        this.getView().setVisible(false, new String[]{"flexpanelap"});

        setCommonFs();

        // Run setCommonFs before this, because it builds the dynamic filter grid.
        refreshExpTypeVisibility(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);
        // The dynamic filter grid is not a model field, so its condition is serialised into
        // filter_tag here. That lets it be saved with the scheme and restored in
        // releaseDynamicFilter.
        saveDynamicFilter();
        getPageCache().put("removeEntities", "entryentity,");
    }

    @Override
    protected void afterSelScheme() {
        // Run costAccountChange before periodChange, because the period depends on the cost
        // account the scheme has just loaded. The dynamic filter is restored last so that those
        // change handlers cannot reset it.
        super.afterSelScheme();
        costAccountChange();
        periodChange();
        releaseDynamicFilter();
    }

    /**
     * A newly added scheme starts with an empty dynamic filter rather than the one from the
     * previous scheme.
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

    private void saveDynamicFilter() {
        FilterGrid filterGrid = this.getView().getControl(DYNAMIC_GRID);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        String filterString = SerializationUtils.toJsonString(filterGridState.getFilterCondition());
        this.getModel().setValue("filter_tag", filterString);
    }

    private void releaseDynamicFilter() {
        FilterGrid filterGrid = this.getView().getControl(DYNAMIC_GRID);
        // Clear the grid first, so that a scheme with no saved filter_tag does not keep the
        // conditions of the previously selected scheme.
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
            // offered. The two must come from the same branch, or the ignore list will not match
            // the field names.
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
            // With an empty ignore list, no column is offered at all.
            if (exFieldSet.isEmpty()) {
                fsCol.clear();
            }
            // Fields in commonfs_ignore are already covered by the fixed filter fields on the
            // form, so they are removed here as well.
            fsCol.removeAll(new ArrayList<>(Arrays.asList(commonfs_ignore)));
            final Set<String> finalFsCol = fsCol;
            // With no eligible field, the common-filter panel is hidden, but the grid is still
            // rebuilt below.
            if (finalFsCol.isEmpty()) {
                ExceCostSummaryBillPlugin.this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap_common"});
            }
            if (newBalance) {
                entityName = "cal_bal";
            } else {
                entityName = "cal_balance";
            }
            setCols4FilterGrid(entityName, DYNAMIC_GRID, new Predicate<Map<String, Object>>() {

                @Override
                public boolean test(Map<String, Object> info) {
                    boolean result = false;
                    String fieldName = (String) info.get("fieldName");
                    String entryEntity = (String) info.get("entryEntity");
                    if (fieldName != null) {
                        // Filter column names may be paths such as "material.number". Only the
                        // first segment is matched against the allowed set.
                        String[] splitName = fieldName.split("\\.");
                        if (finalFsCol.contains(splitName[0])) {
                            result = true;
                        }
                    }
                    // Columns from the sub-entries are rejected even when their field name is
                    // allowed.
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
            // Any failure while building the grid is swallowed and only shown as a notification,
            // so form creation continues.
            ExceCostSummaryBillPlugin.this.getView().showErrorNotification(ResManager.loadKDString("", "", "", new Object[0]));
        }
    }

    private void setCols4FilterGrid(String entityName, String grid, Predicate<Map<String, Object>> predicate) {
        FilterGrid filterGrid = this.getView().getControl(grid);
        // The previous condition is cleared before the columns change, so that no condition refers
        // to a column that is no longer offered.
        filterGrid.SetValue(new FilterCondition());
        // A blank entity name leaves the grid with no columns.
        if (org.apache.commons.lang3.StringUtils.isBlank(entityName)) {
            filterGrid.setFilterColumns(new ArrayList<>());
        } else {
            MainEntityType entityType = (MainEntityType) MetadataServiceHelper.getDataEntityType(entityName);
            GetFilterFieldsParameter filterFieldsParameter = new GetFilterFieldsParameter(entityType);
            // These flags limit the generated columns to plain fields. Alias-empty properties,
            // compare-type info and separate basedata id fields are left out.
            filterFieldsParameter.setNeedAliasEmptyFieldProp(false);
            filterFieldsParameter.setNeedFieldCompareType(false);
            filterFieldsParameter.setNeedBasedataIdField(false);
            List<Map<String, Object>> cols = EntityTypeUtil.createFilterColumns(filterFieldsParameter).stream()
                    .filter(predicate).collect(Collectors.toList());
            filterGrid.setEntityNumber(entityType.getName());
            filterGrid.setFilterColumns(cols);
        }
    }

    private void setCostAccountByCalOrg(Long calOrg) {
        DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrg);
        if (costAccount != null) {
            // The default currency comes from the calculation policy of the cost account, not from
            // the account itself.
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
            DynamicObject period = PeriodHelper.getCurrentPeriod(costAccount.getLong("id"));
            // The period id stays 0 when the account has no current period, so "defaultperiodid"
            // is then cached as "0".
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
            // The currency id and its amount precision are cached as strings for later reads of
            // "currencyfilter" and "amtPrecision" from the page cache.
            this.getPageCache().put("currencyfilter", currencyid.toString());
            this.getPageCache().put("amtPrecision", String.valueOf(currency.getInt("amtprecision")));
            periodChange();
        } else {
            // An organisation with no cost account clears the account filter and leaves the other
            // defaults as they were.
            getModel().setValue("costaccountfilter", null);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String propertyName = property.getName();
        // Only the first change set is used, so afterAmountChange always sees the row of the first
        // changed entry.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if ("calorgfilter".equals(propertyName)) {// 核算组织
            calOrgChanged();
            // Changing the organisation or the account invalidates the chosen calculation range.
            // Changing the organisation also clears the profit-centre selection.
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

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        Object source = e.getSource();
        // The posted value is still the raw text from the client. It is checked against the other
        // bound before the model accepts it, and an empty text skips the check.
        if (source instanceof AmountEdit) {
            String value = (String) e.getValue();
            if (StringUtils.isEmpty(value)) {
                return;
            }
            String key = ((AmountEdit) source).getKey();
            if ("amtfrom".equals(key)) {
                // The edited bound comes from the posted text, and the other bound comes from the
                // model, which may be null.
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

    private void amtFromToChanged(BeforeFieldPostBackEvent e, String key, BigDecimal amtFrom, BigDecimal amtTo) {
        // Equal bounds are allowed. For example, from 100 and to 100 passes, while from 100 and to
        // 50 is rejected.
        if (amtFrom != null && amtTo != null && amtFrom.compareTo(amtTo) > 0) {
            // Cancelling the postback and refreshing the field puts the previous value back on the
            // client, so the model never holds an inverted range.
            e.setCancel(true);
            this.getView().updateView(key);
            String msg = ResManager.loadKDString("金额从必须小于等于金额至。", "ExceCostSummaryBillPlugin_29", "fi-cal-formplugin", new Object[0]);
            this.getView().showTipNotification(msg);
        }
    }
}
