/*
 * Drives the cost adjustment bill form: it fills defaults on a new bill, normalizes rows during
 * import, narrows F7 lookups by the organization, cost account, storage org, warehouse and
 * material already on the bill, and keeps field enablement and the cost sub-element sub-entry in
 * step with the cost account. Most branches depend on the calbycostelement flag of the cost
 * account's calculation policy. When the flag is true, a row's adjustamt is locked and the row
 * gets one sub row per enabled cost sub-element, and those amounts are summed back into adjustamt.
 * When it is false, the row gets a single default sub row that mirrors adjustamt. The
 * disableSubElement set is shared state and is reloaded before sub-entries are rebuilt. Toolbar
 * clicks open related lists whose ids come from queries on this bill.
 */
package kd.fi.cal.formplugin.bill;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBillDiffTypeEnum;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.BatchFillEntryHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CalWBSHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.DiffSubelementsHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.helper.WriteOffServerHelper;
import kd.fi.cal.common.util.DateUtils;

/**
 * Serves as its own F7, grid-bind and row-click listener; initialize and registerListener attach
 * it to the controls, so the callbacks below only fire for the controls wired there.
 */
public class CostAdjustBillPlugin extends AbstractBillPlugIn implements
        BeforeF7SelectListener, EntryGridBindDataListener, RowClickEventListener {
    /**
     * Field keys kept as instance fields; beforeF7Select and propertyChanged compare incoming
     * property names against them, so renaming a form field means changing the key here too.
     */
    private String COSTACCOUNT = "costaccount";
    private String BILLTYPE = "billtype";
    private String WAREHOUSE = "warehouse";
    private String LOCATION = "location";
    private String MATERIAL = "material";
    private String BIZTYPE = "biztype";
    private String BIZDATE = "bizdate";
    private String BOOKDATE = "bookdate";
    private String LOT = "lot";
    private String ENTRY = "entryentity";
    private String BASEUNIT = "baseunit";
    private String STORAGEORGUNIT = "storageorgunit";
    private String WBS = "wbs";
    /**
     * Ids of cost sub-elements that get no sub row when sub-entries are built and whose
     * sub_adjustamt is locked on row click. It is filled when the plugin instance is created, and
     * each rebuild path reloads it first, so a rebuild uses the current setting.
     */
    private Set<Long> disableSubElement = CostElementHelper.getDisableSubElement();

    @Override
    public void afterCreateNewData(EventObject e) {
        // Marked mandatory before the calorg check, so the rule holds even when the remaining
        // defaults are skipped.
        ComboEdit cb = (ComboEdit) this.getView().getControl("difftype");
        cb.setMustInput(true);
        getView().updateView("entryentity");
        DynamicObject calOrg = (DynamicObject) this.getModel().getValue("calorg");
        // Without a calorg no defaults apply and no message is shown.
        if (calOrg == null) return;
        long orgId = calOrg.getLong("id");
        // The owner goes on entry row 0, the first row of the new bill, and is the calorg id
        // itself.
        this.getModel().setValue("owner", orgId, 0);
        String biztype = (String) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", orgId, 0l, "handcostadjustbiztype");
        DynamicObject billtype = (DynamicObject) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", orgId, 0l, "handcostadjustbilltype");
        // Business type and bill type both come from the calorg's application parameters; if
        // either is missing, none of the defaults below are set and only the message is shown.
        if (biztype != null && billtype != null) {
            this.getModel().setValue("biztype", biztype);
            this.getModel().setValue("billtype", billtype.get("id"));
            // A biztype of "A" points the counterparty at supplier base data; any other value,
            // including null, points it at customers. initImportData and setBillType apply the
            // same rule.
            if ("A".equals(biztype)) {
                this.getModel().setValue("cstype", "bd_supplier");
            } else {
                this.getModel().setValue("cstype", "bd_customer");
            }
            this.getModel().setValue("srcsys", "A");
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            // The organization used for the cost account and the department is resolved from the
            // user and the calorg together, and may differ from the calorg itself.
            Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, orgId, "cal_costadjustbill");
            this.getModel().setValue("difftype", CostAdjustBillDiffTypeEnum.ACT_COST.getValue());
            this.getModel().setValue("createtype", CostAdjustBilCreateTypeEnum.HAND.getValue());
            // Also sets the currency; the cost account read back next is whatever that call stored
            // and may be null.
            setCostAccountByCalOrg(calOrgId);
            DynamicObject costaccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
            DynamicObject currentPeriod = null;
            if (costaccount != null)
                currentPeriod = PeriodHelper.getCurrentPeriod(costaccount.getLong("id"));
            // Business date is today unless the current period starts later, in which case it is
            // the period start. For example, today the 5th and a period beginning the 10th gives
            // the 10th. With no cost account or no current period, today is used.
            Date sysDate = new Date();
            Date firstDate = currentPeriod != null ? currentPeriod.getDate("begindate") : sysDate;
            sysDate = sysDate.before(firstDate) ? firstDate : sysDate;
            // Trimmed to the start of the day so bizdate and bookdate carry no time part.
            sysDate = DateUtils.getDayStartTime(sysDate);
            this.getModel().setValue(BIZDATE, sysDate);
            this.getModel().setValue(BOOKDATE, sysDate);
            // Only rows that exist now get invbizdate; rows added later are not touched here.
            DynamicObjectCollection entrys = (DynamicObjectCollection) this.getModel().getEntryEntity("entryentity");
            for (DynamicObject entry : entrys)
                entry.set("invbizdate", sysDate);
            initDept(calOrgId);
        } else {
            // Shown when the calorg lacks the parameters, telling the user where to configure
            // manual cost adjustment bills for the organization.
            String str = ResManager.loadKDString(
                    "当前用户所属组织未维护成本调整单参数，请进入“系统云>配置工具>系统参数>存货核算”下,选择当前用户组织后,对手工新增成本调整单进行相应配置。",
                    "CostAdjustBillPlugin_0", "fi-cal-formplugin", new Object[0]);
            this.getView().showMessage(str);
        }
    }

    public void preOpenForm(PreOpenFormEventArgs e) {
    }

    public void initialize() {
        super.initialize();
        // The null check keeps initialize working on a layout without this grid; listeners are
        // only attached when it exists.
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        if (entryGrid != null) {
            entryGrid.addDataBindListener((EntryGridBindDataListener) this);
            entryGrid.addRowClickListener((RowClickEventListener) this);
        }
    }

    /**
     * Runs on each grid bind. In status "A" it enables adjustamt on all rows (row -1) unless the
     * cost account calculates by cost element; other statuses keep the form's own enablement.
     */
    public void entryGridBindData(EntryGridBindDataEvent e) {
        boolean calByCostelement = getCalByCostElement();
        String billstatus = (String) getModel().getValue("billstatus");
        if (!"A".equals(billstatus))
            return;
        boolean enable = !calByCostelement;
        getView().setEnable(Boolean.valueOf(enable), -1, new String[]{"adjustamt"});
    }

    /**
     * Picks the admin department for a new bill. If the org has administrative units under it, the
     * first of the user's departments that appears in that list wins; if none match, adminorg is
     * left unchanged. If there are no such units, the user's first department is used.
     */
    private void initDept(Long calOrgId) {
        long userId = UserServiceHelper.getCurrentUserId();
        List<Long> deptids = OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(), OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), calOrgId, true);
        if (deptids != null && deptids.size() > 0) {
            List<Long> userdeptIds = UserServiceHelper.getUserDepartment(userId, false);
            if (userdeptIds != null && userdeptIds.size() > 0)
                for (Long deptId : userdeptIds) {
                    if (deptids.contains(deptId)) {
                        this.getModel().setValue("adminorg", deptId);
                        break;
                    }
                }
        } else {
            List<Long> userdeptIds = UserServiceHelper.getUserDepartment(userId, false);
            if (userdeptIds != null && userdeptIds.size() > 0)
                this.getModel().setValue("adminorg", userdeptIds.get(0));
        }
    }

    public void initImportData(InitImportDataEventArgs e) {
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        // Caches currency lookups by cost account number for this import batch, so rows sharing an
        // account query once. Only accounts that were found are cached; a missing number is
        // queried again for every row.
        Map<String, Map<String, Long>> costAccountNum2CurrencyIdMap = new HashMap<>(4);
        for (Map<String, Object> sourceData : sourceDataList) {
            // Each imported row is forced to status "A", the hand-import create type and the
            // ACT_COST diff type, whatever the source file holds.
            sourceData.put("billstatus", "A");
            sourceData.put("createtype", CostAdjustBilCreateTypeEnum.HAND_IMPORT.getValue());
            sourceData.put("difftype", CostAdjustBillDiffTypeEnum.ACT_COST.getValue());
            sourceData.put("billcretype", "import");
            String biztype = (String) sourceData.get("biztype");
            if ("A".equals(biztype)) {
                sourceData.put("cstype", "bd_supplier");
            } else {
                sourceData.put("cstype", "bd_customer");
            }
            // Period is cleared and bizdate copied from bookdate, the same rule propertyChanged
            // applies when bookdate is edited on screen.
            sourceData.put("period", null);
            sourceData.put("bizdate", sourceData.get("bookdate"));
            Object currency = sourceData.get("currency");
            // Only rows without their own currency are filled; a supplied currency is kept as is.
            if (currency == null) {
                Object costaccountObj = sourceData.get("costaccount");
                String costAccountNum = "";
                // The cost account may arrive as a fastjson JSONObject or as a plain Map; any
                // other shape leaves the number blank.
                if (costaccountObj instanceof JSONObject) {
                    JSONObject costaccount = (JSONObject) costaccountObj;
                    costAccountNum = (String) costaccount.get("number");
                } else if (costaccountObj instanceof Map) {
                    Map costAccountMap = (Map) costaccountObj;
                    costAccountNum = (String) costAccountMap.get("number");
                }

                Map<String, Long> currencyIdMap = costAccountNum2CurrencyIdMap.get(costAccountNum);
                if (currencyIdMap == null) {
                    DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.currency", new QFilter[]{new QFilter("number", "=", costAccountNum)});
                    if (costAccount != null) {
                        Long currencyId = costAccount.getLong("calpolicy.currency");
                        currencyIdMap = new HashMap<>(4);
                        currencyIdMap.put("id", currencyId);
                        costAccountNum2CurrencyIdMap.put(costAccountNum, currencyIdMap);
                    }
                }
                // The currency is written as a map holding only the id; when the account is not
                // found, the map stays null and currency is set to null.
                sourceData.put("currency", currencyIdMap);
            }
        }
    }

    /**
     * Sets the cost account to the one bound to the given cal org, and the currency to the
     * currency of that account's calculation policy, taken from the first row of the policy query.
     * With no account, the cost account is cleared and the currency is left as it was.
     */
    private void setCostAccountByCalOrg(Long calOrg) {
        DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrg);
        if (costAccount != null) {
            DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy", "id,currency", new QFilter("id", "=", Long.valueOf(costAccount.getLong("calpolicy"))).toArray());
            this.getModel().setValue("costaccount", Long.valueOf(costAccount.getLong("id")));
            this.getModel().setValue("currency", ((DynamicObject) coll.get(0)).get("currency"));
        } else {
            this.getModel().setValue("costaccount", null);
        }
    }

    /**
     * Initializes newly added rows. Main entry rows get the owner from calorg, the storage org of
     * the entry's current row, and adjustamt enablement from the policy. Sub-entry rows are
     * handled by DiffSubelementsHelper.
     */
    public void afterAddRow(AfterAddRowEventArgs e) {
        String entryName = e.getEntryProp().getName();
        if ("entryentity".equals(entryName)) {
            int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
            // Read once before the loop from the current row, then copied to every added row; if
            // that row has no storage org, the new rows keep their own value.
            DynamicObject storageOrg = (DynamicObject) getModel().getValue(this.STORAGEORGUNIT, rowIndex);
            RowDataEntity[] entity = e.getRowDataEntities();
            int length = entity.length;
            boolean calByCostelement = getCalByCostElement();
            for (int i = 0; i < length; i++) {
                RowDataEntity obj = entity[i];
                int currentRowIndex = obj.getRowIndex();
                // Casts calorg without a check, so adding rows assumes a calorg is already set.
                getModel().setValue("owner", ((DynamicObject) this.getModel().getValue("calorg")).get("id"), currentRowIndex);
                if (storageOrg != null)
                    getModel().setValue(this.STORAGEORGUNIT, storageOrg.getPkValue(), currentRowIndex);
                getView().setEnable(Boolean.valueOf(!calByCostelement), currentRowIndex, new String[]{"adjustamt"});
            }
        } else if ("subentryentity".equals(entryName)) {
            DiffSubelementsHelper.afterAddSubRow(getModel(), e);
        }
    }

    /**
     * Runs after data is bound to the view. It reapplies row enablement, sub-entry visibility,
     * sub-element controls, adjustamt enablement, pruning of zero sub rows, diff type state and
     * the lock. The order matters because the last step clears the dirty flag set by these
     * UI-driven model changes.
     */
    public void afterBindData(EventObject e) {
        setRowEnable();
        boolean calByCostelement = getCalByCostElement();
        String diffType = (String) this.getModel().getValue("difftype");
        String billstatus = (String) this.getModel().getValue("billstatus");
        ComboEdit cb = (ComboEdit) this.getView().getControl("difftype");
        cb.setMustInput(true);
        // Sub-entry visibility follows the policy only when this parameter is "0"; other values
        // leave the layout's visibility as it is.
        String showSubElement = CalDbParamServiceHelper.getString(CalDbParamConstant.BILL_SHOW_SUBELEMENTENTRY, null);
        if ("0".equals(showSubElement))
            setSubEntryVisible(calByCostelement);
        String billStatus = (String) this.getModel().getValue("billstatus");
        // With the diff sub-element parameter off, the toolbar advcontoolbarap1 is hidden and
        // costsubelement is locked on every row.
        if (!DiffSubelementsHelper.isEnableDiffSubParam()) {
            getView().setVisible(Boolean.valueOf(false), new String[]{"advcontoolbarap1"});
            getView().setEnable(Boolean.valueOf(false), -1, new String[]{"costsubelement"});
        }
        setRowAdjustAmtEnable(calByCostelement, billstatus);
        // For status "C" bills calculated by cost element with the parameter at "0", sub rows
        // whose sub_adjustamt compares equal to zero are dropped from the bound data. compareTo
        // treats 0 and 0.00 alike. Removal goes through the iterator so the loop over subColl
        // stays valid.
        if (calByCostelement && "C".equals(billStatus) && "0".equals(showSubElement)) {
            DynamicObjectCollection coll = getModel().getEntryEntity("entryentity");
            for (DynamicObject entry : coll) {
                DynamicObjectCollection subColl = entry.getDynamicObjectCollection("subentryentity");
                Iterator<DynamicObject> it = subColl.iterator();
                while (it.hasNext()) {
                    DynamicObject subEntry = it.next();
                    BigDecimal sub_adjustamt = subEntry.getBigDecimal("sub_adjustamt");
                    if (sub_adjustamt.compareTo(BigDecimal.ZERO) == 0)
                        it.remove();
                }
            }
        }
        // Refreshes the sub-entry grid so removed rows disappear from the screen.
        getView().updateView("subentryentity");
        setDiffTypeEnable(diffType, billstatus);
        lockBill4EntryStatus(diffType, billStatus);
        // Clears the changed flag so the edits made during binding do not count as user changes
        // when the form is closed.
        getModel().setDataChanged(false);
    }

    /**
     * Disables the whole contentpanel when an ACT_COST bill in status "A" has any entry whose
     * entrystatus is "D" or "E". One such row is enough, and the scan stops there.
     */
    private void lockBill4EntryStatus(String diffType, String billStatus) {
        boolean lockBill = false;
        if (isActDiffType(diffType) && "A".equals(billStatus)) {
            DynamicObjectCollection coll = getModel().getEntryEntity("entryentity");
            for (DynamicObject entry : coll) {
                String entryStatus = entry.getString("entrystatus");
                if ("D".equals(entryStatus) || "E".equals(entryStatus)) {
                    lockBill = true;
                    break;
                }
            }
        }
        if (lockBill)
            getView().setEnable(Boolean.valueOf(false), new String[]{"contentpanel"});
    }

    /**
     * createtype is always locked. When status, biztype, create type and diff type all match the
     * standard-change case, createStandChangeBill reapplies and locks those header fields. Any
     * other non-ACT_COST diff type in status "A" stays editable, but ACT_COST is removed from its
     * options. In every other case difftype is locked.
     */
    private void setDiffTypeEnable(String diffType, String billstatus) {
        boolean actDiffType = isActDiffType(diffType);
        getView().setEnable(Boolean.valueOf(false), new String[]{"createtype"});
        String createType = (String) getModel().getValue("createtype");
        String biztype = (String) getModel().getValue("biztype");
        if ("A".equals(billstatus)
                && "A".equals(biztype)
                && CostAdjustBilCreateTypeEnum.STAND_CHANGE.getValue().equals(createType)
                && CostAdjustBillDiffTypeEnum.STAND_CHANGE_DIFF.getValue().equals(diffType)) {
            createStandChangeBill();
        } else if (!actDiffType && "A".equals(billstatus)) {
            this.getView().setEnable(Boolean.TRUE, new String[]{"difftype"});
            // Builds the replacement option list from the combo property's own items, keeping
            // their names and values and skipping ACT_COST.
            List<ComboItem> items = new ArrayList<>(16);
            ComboEdit diffTypeComboEdit = (ComboEdit) this.getView().getControl("difftype");
            List<ValueMapItem> diffTypes = ((ComboProp) diffTypeComboEdit.getProperty()).getComboItems();
            for (ValueMapItem diffItem : diffTypes) {
                if (isActDiffType(diffItem.getValue()))
                    continue;
                items.add(new ComboItem(diffItem.getName(), diffItem.getValue()));
            }
            diffTypeComboEdit.setComboItems(items);
            this.getView().updateView("difftype");
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[]{"difftype"});
            this.getView().updateView("difftype");
        }
    }

    /**
     * Sets adjustamt enablement row by row and refreshes each cell. Outside status "A" it does
     * nothing, so the form's own locking stays in place.
     */
    private void setRowAdjustAmtEnable(boolean calByCostelement, String billstatus) {
        if (!"A".equals(billstatus))
            return;
        DynamicObjectCollection coll = getModel().getEntryEntity("entryentity");
        for (int i = 0; i < coll.size(); i++) {
            this.getView().setEnable(Boolean.valueOf(!calByCostelement), i, new String[]{"adjustamt"});
            this.getView().updateView("adjustamt", i);
        }
    }

    /**
     * Runs a fresh query on each call and returns false when no cost account is set; callers that
     * need the flag in one event may query it more than once.
     */
    private boolean getCalByCostElement() {
        boolean calByCostelement = false;
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (costAccount != null) {
            DynamicObject costAccountDy = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.calbycostelement", new QFilter("id", "=", costAccount.getPkValue()).toArray());
            calByCostelement = costAccountDy.getBoolean("calpolicy.calbycostelement");
        }
        return calByCostelement;
    }

    /**
     * True only when the diff type is not ACT_COST and the first entry row has an empty
     * invbillnum. An empty or missing entry gives false.
     */
    private boolean judgeHandAddCostDiffBill() {
        boolean handAddCostDiffBill = false;
        String difftype = (String) this.getModel().getValue("difftype");
        if (!isActDiffType(difftype)) {
            DynamicObjectCollection entry = (DynamicObjectCollection) this.getModel().getEntryEntity("entryentity");
            if (entry != null && entry.size() > 0) {
                String invBillnoRow0 = ((DynamicObject) entry.get(0)).getString("invbillnum");
                if (StringUtils.isEmpty(invBillnoRow0))
                    handAddCostDiffBill = true;
            }
        }
        return handAddCostDiffBill;
    }

    /**
     * Sets lot, assist and location enablement for every row from master data in batches: material
     * ids are grouped by storage org, warehouses are read in one query, and inventory info is read
     * once per storage org before the rows are updated. A row whose data is not found keeps its
     * current enablement for that field.
     */
    private void setRowEnable() {
        DynamicObject costAdjustBill = this.getModel().getDataEntity();
        DynamicObjectCollection entryColl = costAdjustBill.getDynamicObjectCollection(this.ENTRY);
        // Groups material ids by storage org so each org's inventory info is fetched in a single
        // query, for example org 100 → {7, 9}.
        Map<Long, Set<Long>> storMaterialsMap = new HashMap<>(16);
        Set<Long> warehouseIdSet = new HashSet<>(16);
        for (DynamicObject dynamicObject : entryColl) {
            Long storageOrgId = dynamicObject.getLong("storageorgunit.id");
            Long materialId = dynamicObject.getLong("material.id");
            Long warehouseId = dynamicObject.getLong("warehouse.id");
            Set<Long> materialIds = storMaterialsMap.get(storageOrgId);
            if (materialIds == null) {
                materialIds = new HashSet<>(16);
                storMaterialsMap.put(storageOrgId, materialIds);
            }
            materialIds.add(materialId);
            warehouseIdSet.add(warehouseId);
        }
        // Only enabled warehouses with status "C" are read; other warehouses get no map entry, and
        // their rows' location enablement is left unchanged.
        QFilter warehouseFilter = new QFilter("id", "in", warehouseIdSet);
        warehouseFilter.and("enable", "=", "1");
        warehouseFilter.and("status", "=", "C");
        Map<Long, Boolean> warehouseEnableLocationMap = new HashMap<>(16);
        DataSet warehouseDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "-warehous", "bd_warehouse", "id,isopenlocation", warehouseFilter.toArray(), null);
        try {
            for (Row row : warehouseDataSet) {
                Long warehouseId = row.getLong("id");
                Boolean isopenlocation = row.getBoolean("isopenlocation");
                warehouseEnableLocationMap.put(warehouseId, isopenlocation);
            }
        } finally {
            if (warehouseDataSet != null)
                warehouseDataSet.close();
        }
        Map<String, Boolean> privateEnableLotMap = new HashMap<>(16);
        Map<String, Boolean> publiceEnableLotMap = new HashMap<>(16);
        Map<Long, Boolean> enableAssistMap = new HashMap<>(16);
        for (Map.Entry<Long, Set<Long>> entry : storMaterialsMap.entrySet()) {
            Long stoId = entry.getKey();
            Set<Long> matIds = entry.getValue();
            QFilter qFilter = new QFilter("masterid", "in", matIds);
            DynamicObjectCollection stockMaterialInfos = BaseDataServiceHelper.queryBaseData("bd_materialinventoryinfo",
                    stoId, qFilter, "id,masterid,createorg,enablelot,masterid.isuseauxpty");
            for (DynamicObject dynamicObject : stockMaterialInfos) {
                Object material = dynamicObject.get("masterid");
                // masterid and createorg may come back as objects or as raw ids; both are reduced
                // to the id before use.
                if (material instanceof DynamicObject)
                    material = ((DynamicObject) material).get("id");
                boolean enableAssist = dynamicObject.getBoolean("masterid.isuseauxpty");
                Object createOrg = dynamicObject.get("createorg");
                if (createOrg instanceof DynamicObject)
                    createOrg = ((DynamicObject) createOrg).get("id");
                // The key joins storage org and material, for example org 100 and material 7 give
                // "100_7"; the row loop below builds the same key.
                String key = stoId.toString() + "_" + material;
                boolean enableLot = dynamicObject.getBoolean("enablelot");
                // Inventory info created by the storage org itself goes to the private map and
                // info from any other org goes to the public map; the lookup below prefers the
                // private entry.
                if (stoId.equals(createOrg)) {
                    privateEnableLotMap.put(key, Boolean.valueOf(enableLot));
                } else {
                    publiceEnableLotMap.put(key, Boolean.valueOf(enableLot));
                }
                // Keyed by material alone because the assist flag is read from the material master
                // (masterid.isuseauxpty), not from the org-specific info.
                enableAssistMap.put((Long) material, Boolean.valueOf(enableAssist));
            }
        }
        int size = entryColl.size();
        for (int i = 0; i < size; i++) {
            DynamicObject entryRow = (DynamicObject) entryColl.get(i);
            Long storageOrgId = entryRow.getLong("storageorgunit.id");
            Long materialId = entryRow.getLong("material.id");
            Long warehouseId = entryRow.getLong("warehouse.id");
            // Lot and assist are only set when both storage org and material are present; location
            // is handled for every row.
            if (storageOrgId != null && materialId != null) {
                String key = storageOrgId.toString() + "_" + materialId.toString();
                Boolean enablelot = privateEnableLotMap.get(key);
                if (enablelot == null)
                    enablelot = publiceEnableLotMap.get(key);
                Boolean isuseauxpty = enableAssistMap.get(materialId);
                if (enablelot != null)
                    getView().setEnable(enablelot, i, new String[]{this.LOT});
                if (isuseauxpty != null)
                    getView().setEnable(isuseauxpty, i, new String[]{"assist"});
            }
            Boolean isopenlocation = warehouseEnableLocationMap.get(warehouseId);
            if (isopenlocation != null)
                this.getView().setEnable(isopenlocation, i, new String[]{this.LOCATION});
        }
    }

    /**
     * Sets the bill type fixed for the biztype and the matching counterparty type. The model is in
     * init mode while these are set, so no property-change handling runs for them, and the
     * updateView calls afterwards push the values to the screen.
     */
    private void setBillType(boolean isChange) {
        Object biztype = getModel().getValue(this.BIZTYPE);
        this.getModel().beginInit();
        if ("A".equals(biztype)) {
            this.getModel().setValue(this.BILLTYPE, "366348248593474560");
            // custsupplier is cleared only when called for a change and only for biztype "A"; for
            // other business types the previous counterparty stays.
            if (isChange)
                this.getModel().setValue("custsupplier", null);
            this.getModel().setValue("cstype", "bd_supplier");
        } else {
            this.getModel().setValue(this.BILLTYPE, "452682831861140480");
            this.getModel().setValue("cstype", "bd_customer");
        }
        this.getModel().endInit();
        this.getView().updateView(this.BILLTYPE);
        this.getView().updateView("cstype");
        this.getView().updateView("custsupplier");
    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        // After a successful unaudit or unsubmit, the bill is editable again, so diff type state,
        // row enablement and adjustamt enablement are reapplied for the new status.
        if (("unaudit".equals(key) || "unsubmit".equals(key)) && e.getOperationResult().isSuccess()) {
            boolean calByCostelement = getCalByCostElement();
            String billStatus = (String) this.getModel().getValue("billstatus");
            String diffType = (String) this.getModel().getValue("difftype");
            setDiffTypeEnable(diffType, billStatus);
            setRowEnable();
            setRowAdjustAmtEnable(calByCostelement, billStatus);
        }
        // Each successful status change, including audit and submit, then reloads the form through
        // the refresh operation.
        if (e.getOperationResult() != null && e.getOperationResult().isSuccess()
                && ("unaudit".equals(key) || "unsubmit".equals(key) || "audit".equals(key) || "submit".equals(key)))
            this.getView().invokeOperation("refresh");
    }

    /**
     * Attaches this plugin to the F7 lookups it filters and to the two toolbars whose clicks
     * beforeItemClick handles.
     */
    public void registerListener(EventObject e) {
        BasedataEdit costaccount = (BasedataEdit) this.getControl(this.COSTACCOUNT);
        costaccount.addBeforeF7SelectListener((BeforeF7SelectListener) this);
        BasedataEdit billtype = (BasedataEdit) this.getControl(this.BILLTYPE);
        billtype.addBeforeF7SelectListener((BeforeF7SelectListener) this);
        BasedataEdit material = (BasedataEdit) this.getControl(this.MATERIAL);
        material.addBeforeF7SelectListener((BeforeF7SelectListener) this);
        BasedataEdit warehouseEdit = (BasedataEdit) this.getControl(this.WAREHOUSE);
        warehouseEdit.addBeforeF7SelectListener((BeforeF7SelectListener) this);
        BasedataEdit locationEdit = (BasedataEdit) this.getControl(this.LOCATION);
        locationEdit.addBeforeF7SelectListener((BeforeF7SelectListener) this);
        BasedataEdit storageorgUnit = (BasedataEdit) this.getControl(this.STORAGEORGUNIT);
        storageorgUnit.addBeforeF7SelectListener((BeforeF7SelectListener) this);
        BasedataEdit invType = (BasedataEdit) this.getControl("invtype");
        invType.addBeforeF7SelectListener((BeforeF7SelectListener) this);
        BasedataEdit ownerEdit = (BasedataEdit) this.getControl("owner");
        ownerEdit.addBeforeF7SelectListener((BeforeF7SelectListener) this);
        BasedataEdit mversionEdit = (BasedataEdit) this.getControl("mversion");
        mversionEdit.addBeforeF7SelectListener((BeforeF7SelectListener) this);
        BasedataEdit configuredCodeEdit = (BasedataEdit) this.getControl("configuredcode");
        configuredCodeEdit.addBeforeF7SelectListener((BeforeF7SelectListener) this);
        BasedataEdit wbsEdit = (BasedataEdit) this.getControl(WBS);
        wbsEdit.addBeforeF7SelectListener((BeforeF7SelectListener) this);
        BasedataEdit costsubelementEdit = (BasedataEdit) this.getControl("costsubelement");
        costsubelementEdit.addBeforeF7SelectListener((BeforeF7SelectListener) this);
        addItemClickListeners(new String[]{"tbmain"});
        addItemClickListeners(new String[]{"advcontoolbarap"});
    }

    /**
     * Narrows each F7 list by the property name. A KDBizException thrown in a branch stops the
     * lookup and shows its message, which is how missing prerequisites such as storage org, cost
     * account or material are reported.
     */
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String sourceID = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        if (this.COSTACCOUNT.equals(sourceID)) {
            DynamicObject orgInfo = (DynamicObject) this.getModel().getValue("calorg");
            if (orgInfo != null) {
                // Cost accounts are limited to those of the bill's calorg; without a calorg no
                // filter is set.
                QFilter qf = new QFilter("calorg.id", "=", orgInfo.getPkValue());
                showParameter.getListFilterParameter().setFilter(qf);
            }
        } else if (this.BILLTYPE.equals(sourceID)) {
            // Bill type choices come from the common settings: the inbound list for biztype "A"
            // and the outbound list otherwise. An empty list throws, and the lookup filters by
            // bill type number.
            Object biztype = this.getModel().getValue(this.BIZTYPE);
            DynamicObject setting = CommonSettingHelper.getSettingObj();
            Set<String> calBillTypeIds = new HashSet<>();
            if ("A".equals(biztype)) {
                DynamicObjectCollection calInBillTypes = setting.getDynamicObjectCollection("calinbilltypes");
                if (calInBillTypes.size() < 1) {
                    throw new KDBizException(ResManager.loadKDString("请通过“财务云>存货核算>公共配置>核算单单据类型”下维护入库核算单据。",
                            "CostAdjustBillPlugin_1", "fi-cal-formplugin", new Object[0]));
                }
                for (DynamicObject calInBillType : calInBillTypes) {
                    if (calInBillType.getDynamicObject("fbasedataid") != null )
                        calBillTypeIds.add(calInBillType.getDynamicObject("fbasedataid").getString("number"));
                }
            } else {
                DynamicObjectCollection calOutBillTypes = setting.getDynamicObjectCollection("caloutbilltypes");
                if (calOutBillTypes.size() < 1) {
                    throw new KDBizException(ResManager.loadKDString("请通过“财务云>存货核算>公共配置>核算单单据类型”下维护出库核算单据。",
                            "CostAdjustBillPlugin_2", "fi-cal-formplugin", new Object[0]));
                }
                for (DynamicObject calOutBillType : calOutBillTypes) {
                    calBillTypeIds.add(calOutBillType.getDynamicObject("fbasedataid").getString("number"));
                }
            }
            QFilter qf = new QFilter("number", "in", calBillTypeIds);
            showParameter.getListFilterParameter().setFilter(qf);
        } else if (this.WAREHOUSE.equals(sourceID)) {
            // Warehouses need the row's storage org and are limited to the warehouse ids SCMHelper
            // returns for that org's number.
            int rowIndex = event.getRow();
            DynamicObject org = (DynamicObject) this.getModel().getValue("storageorgunit", rowIndex);
            if (org == null)
                throw new KDBizException(ResManager.loadKDString("请录入库存组织。",
                        "CostAdjustBillPlugin_3", "fi-cal-formplugin", new Object[0]));
            Long[] allWhs = {Long.valueOf(688888L)};
            if (org != null)
                allWhs = SCMHelper.getAllWarehouseIDs(org.getString("number"));
            showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", allWhs));
        } else if (this.LOCATION.equals(sourceID)) {
            int rowIndex = event.getRow();
            // Location choices come from the chosen warehouse's entryentity; with no warehouse,
            // the filter holds only the fixed initial id.
            DynamicObject warehouse = (DynamicObject) this.getModel().getValue(this.WAREHOUSE, rowIndex);
            List<Long> ids = new ArrayList<>();
            ids.add(Long.valueOf(688888L));
            if (warehouse != null) {
                DynamicObjectCollection locationCol = warehouse.getDynamicObjectCollection(this.ENTRY);
                ids = getLoactionIds(locationCol);
            }
            QFilter qFilter1 = new QFilter("id", "in", ids);
            showParameter.getListFilterParameter().setFilter(qFilter1);
        } else if (this.STORAGEORGUNIT.equals(sourceID)) {
            // Storage orgs are limited to those tied to the calorg; without a calorg the id list
            // stays empty.
            DynamicObject orgInfo = (DynamicObject) this.getModel().getValue("calorg");
            List<Long> storageOrgIdList = new ArrayList<>();
            if (orgInfo != null)
                storageOrgIdList = OrgHelper.getStorageOrgUnitByCalOrg(Long.valueOf(orgInfo.getLong("id")));
            QFilter qf = new QFilter("id", "in", storageOrgIdList);
            showParameter.getListFilterParameter().setFilter(qf);
        } else if (this.MATERIAL.equals(sourceID)) {
            // Reads the storage org of the current row, not the event's row; before the list
            // opens, createProductionLine fills missing product lines on all rows.
            DynamicObject storageorgunit = (DynamicObject) this.getModel().getValue(this.STORAGEORGUNIT);
            if (storageorgunit == null)
                throw new KDBizException(ResManager.loadKDString("请录入库存组织。",
                        "CostAdjustBillPlugin_3", "fi-cal-formplugin", new Object[0]));
            createProductionLine();
        } else if ("owner".equals(sourceID)) {
            // Owners are limited to the owners AccountingSysHelper returns for the cost account,
            // so a cost account is required.
            DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
            if (costAccount == null)
                throw new KDBizException(ResManager.loadKDString("请录入成本账簿。",
                        "CostAdjustBillPlugin_4", "fi-cal-formplugin", new Object[0]));
            Long costAccountId = Long.valueOf(costAccount.getLong("id"));
            Long[] ownerIds = AccountingSysHelper.getOwners(costAccountId);
            QFilter qf = new QFilter("id", "in", ownerIds);
            showParameter.getListFilterParameter().setFilter(qf);
        } else if ("invtype".equals(sourceID)) {
            // Inventory types are limited to enabled ones with isforwardamount set.
            QFilter qFilter = new QFilter("isforwardamount", "=", Boolean.valueOf(true));
            qFilter.and("enable", "=", "1");
            showParameter.getListFilterParameter().setFilter(qFilter);
        } else if ("mversion".equals(sourceID)) {
            // Uses the entry's current row index, while the configuredcode branch below uses the
            // event's row.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject material = (DynamicObject) this.getModel().getValue("material", rowIndex);
            if (material == null)
                throw new KDBizException(ResManager.loadKDString("请先录入物料。",
                        "CostAdjustBillPlugin_5", "fi-cal-formplugin", new Object[0]));
            Long materialId = Long.valueOf(material.getLong("id"));
            QFilter mversionFilter = new QFilter("material", "=", materialId);
            mversionFilter.and("enable", "=", "1");
            showParameter.getListFilterParameter().setFilter(mversionFilter);
        } else if ("configuredcode".equals(sourceID)) {
            DynamicObject material = (DynamicObject) this.getModel().getValue("material", event.getRow());
            if (material == null)
                throw new KDBizException(ResManager.loadKDString("请先录入物料。",
                        "CostAdjustBillPlugin_5", "fi-cal-formplugin", new Object[0]));
            Long materialId = Long.valueOf(material.getLong("id"));
            QFilter matFilter = new QFilter("material", "=", materialId);
            showParameter.getListFilterParameter().setFilter(matFilter);
        } else if ("productline".equals(sourceID)) {
            // Fills the product line for the event's row only. A missing material gives id 0; the
            // material query then returns nothing, the map lookup yields null, and productline is
            // cleared.
            Set<Long> materialIds = new HashSet<>();
            int rowIndex = event.getRow();
            DynamicObject material = (DynamicObject) this.getModel().getValue(this.MATERIAL, rowIndex);
            long materialId = material == null ? 0L : material.getLong("id");
            materialIds.add(Long.valueOf(materialId));
            Map<Integer, Long> indexAndMaterialId = new HashMap<>();
            indexAndMaterialId.put(Integer.valueOf(rowIndex), Long.valueOf(materialId));
            getProductionLineByMaterial(indexAndMaterialId, materialIds);
        } else if (WBS.equals(sourceID)) {
            CalWBSHelper.beforeF7WBS(showParameter, getModel().getEntryCurrentRowIndex("entryentity"), this.getModel(), "project");
        } else if ("costsubelement".equals(sourceID)) {
            DiffSubelementsHelper.beforeSubelementF7Select(getModel(), showParameter);
        }
    }

    /**
     * Fills the product line from the material master for rows that have a material but no product
     * line, and clears it on rows without a material. Rows that already have a product line are
     * left as they are.
     */
    private void createProductionLine() {
        DynamicObjectCollection entrys = (DynamicObjectCollection) this.getModel().getEntryEntity("entryentity");
        Set<Long> materialIds = new HashSet<>();
        for (DynamicObject entry : entrys) {
            DynamicObject material = entry.getDynamicObject("material");
            DynamicObject productline = entry.getDynamicObject("productline");
            if (productline != null || material == null)
                continue;
            materialIds.add(Long.valueOf(material.getLong("id")));
        }
        Set<Integer> emptyMaterialRow = new HashSet<>();
        Map<Integer, Long> indexAndMaterialId = new HashMap<>();
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = (DynamicObject) entrys.get(i);
            DynamicObject material = entry.getDynamicObject("material");
            DynamicObject productline = entry.getDynamicObject("productline");
            if (material == null)
                emptyMaterialRow.add(Integer.valueOf(i));
            if (productline == null && material != null)
                indexAndMaterialId.put(Integer.valueOf(i), Long.valueOf(material.getLong("id")));
        }

        if (!emptyMaterialRow.isEmpty())
            for (Integer index : emptyMaterialRow)
                getModel().setValue("productline", null, index.intValue());
        // The query is skipped when no row needs a product line, though rows without a material
        // have already been cleared above.
        if (materialIds.isEmpty())
            return;
        getProductionLineByMaterial(indexAndMaterialId, materialIds);
    }

    /**
     * Runs one query for all the materials and maps material id to product line id. Then it writes
     * to each listed row the product line of that row's material, or null when the material is not
     * in the result.
     */
    private void getProductionLineByMaterial(Map<Integer, Long> indexAndMaterialId, Set<Long> materialIds) {
        DynamicObjectCollection materials = QueryServiceHelper.query("bd_material", "id,productline", new QFilter[]{new QFilter("id", "in", materialIds)}, null);
        Map<Long, Long> materialIdAndProductionLine = new HashMap<>();
        if (materials != null && materials.size() != 0) {
            for (DynamicObject material : materials) {
                // getLong yields 0 when a material has no product line, so such materials map to 0
                // rather than null.
                long productionLine = material == null ? 0L : material.getLong("productline");
                if (material != null)
                    materialIdAndProductionLine.put(Long.valueOf(material.getLong("id")), Long.valueOf(productionLine));
            }
        }
        for (Map.Entry<Integer, Long> entry : indexAndMaterialId.entrySet()) {
            Integer rowIndex = entry.getKey();
            long materialId = ((Long) entry.getValue()).longValue();
            this.getModel().setValue("productline", materialIdAndProductionLine
                            .get(Long.valueOf(materialId)),
                    rowIndex.intValue());
        }
    }

    /**
     * Collects location.id from each warehouse entry row; a null or empty collection gives an
     * empty list.
     */
    private List<Long> getLoactionIds(DynamicObjectCollection locationCol) {
        List<Long> ids = new ArrayList<>();
        if (locationCol == null || locationCol.size() == 0)
            return ids;
        for (DynamicObject locDym : locationCol)
            ids.add(Long.valueOf(locDym.getLong("location.id")));
        return ids;
    }

    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String propertyName = property.getName();
        // Only the first change's row is used here; the material branch is the one place that
        // walks every changed row.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if (this.COSTACCOUNT.equals(propertyName)) {
            DynamicObject costaccount = (DynamicObject) this.getModel().getValue(this.COSTACCOUNT);
            Object currecy = null;
            boolean calByCostelement = false;
            if (costaccount != null) {
                Object accountID = costaccount.getPkValue();
                // A cost account change reloads the policy currency and the calbycostelement flag.
                // It then toggles adjustamt on each row and rebuilds the sub-entry of every row
                // that has a material, so existing sub rows are replaced.
                DynamicObject rs = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg,calpolicy.currency.id,calpolicy.calbycostelement,costtype", new QFilter[]{new QFilter("id", "=", accountID)});
                currecy = rs.get("calpolicy.currency.id");
                calByCostelement = rs.getBoolean("calpolicy.calbycostelement");
                this.disableSubElement = CostElementHelper.getDisableSubElement();
                IDataModel model = getModel();
                DynamicObjectCollection entry = this.getModel().getEntryEntity(this.ENTRY);
                for (int i = 0; i < entry.size(); i++) {
                    if (calByCostelement) {
                        this.getView().setEnable(Boolean.valueOf(false), i, new String[]{"adjustamt"});
                    } else {
                        this.getView().setEnable(Boolean.valueOf(true), i, new String[]{"adjustamt"});
                    }
                    DynamicObject material = (DynamicObject) model.getValue("material", i);
                    if (material != null) {
                        reSetCostelement(calByCostelement, i, Long.valueOf(material.getLong("id")));
                    }
                }
                this.getView().updateView("entryentity");
                this.getView().updateView("subentryentity");
            }
            // Runs even when the cost account was cleared, which sets currency to null and hides
            // the sub-entry panel.
            this.getModel().setValue("currency", currecy);
            setSubEntryVisible(calByCostelement);
        } else if (this.BIZTYPE.equals(propertyName)) {
            setBillType(true);
        } else if (this.MATERIAL.equals(propertyName)) {
            // Order matters. The first call may clear the material and throw, which stops the
            // sub-entry rebuild and the product line refresh.
            setAssAndLotEnable4MaterialChanged(e);
            buildSubEntry4MaterialChanged(e);
            createProductionLine();
        } else if (this.WAREHOUSE.equals(propertyName)) {
            // Any warehouse change clears the location. A new warehouse also sets location
            // enablement from isopenlocation and is checked against the row's storage org.
            DynamicObject warehouseInfo = (DynamicObject) this.getModel().getValue(this.WAREHOUSE, rowIndex);
            if (warehouseInfo == null) {
                this.getModel().setValue(this.LOCATION, null, rowIndex);
                this.getView().updateView(this.LOCATION, rowIndex);
                return;
            }
            this.getModel().setValue(this.LOCATION, null, rowIndex);
            boolean isopenlocation = warehouseInfo.getBoolean("isopenlocation");
            this.getView().setEnable(Boolean.valueOf(isopenlocation), rowIndex, new String[]{this.LOCATION});
            this.getView().updateView(this.LOCATION, rowIndex);
            checkWarehose(warehouseInfo, rowIndex);
        } else if ("sub_adjustamt".equals(propertyName)) {
            // Editing a sub-entry amount recomputes the parent row's adjustamt as the sum of its
            // sub rows.
            sumSubEntryAdjustAmt();
        } else if ("adjustamt".equals(propertyName)) {
            // Editing adjustamt pushes the value down to the sub-entry when the policy is not by
            // cost element.
            writeSubEntryAdjustAmt(e);
        } else if ("bookdate".equals(propertyName)) {
            // Changing bookdate clears the period and moves bizdate to the same date, matching the
            // import rule.
            this.getModel().setValue("period", null);
            this.getModel().setValue(this.BIZDATE, this.getModel().getValue(this.BOOKDATE));
        } else if ("productline".equals(propertyName)) {
            // product line changes need no further handling
        } else if (this.STORAGEORGUNIT.equals(propertyName)) {
            // Material, warehouse and location on that row depend on the storage org, so all three
            // are cleared when it changes.
            this.getModel().setValue(this.MATERIAL, null, rowIndex);
            this.getModel().setValue(this.WAREHOUSE, null, rowIndex);
            this.getModel().setValue(this.LOCATION, null, rowIndex);
            this.getView().updateView(this.MATERIAL, rowIndex);
            this.getView().updateView(this.WAREHOUSE, rowIndex);
            this.getView().updateView(this.LOCATION, rowIndex);
        } else if ("project".equals(propertyName)) {
            // A new project makes the row's WBS invalid, so the WBS is cleared.
            this.getModel().setValue(this.WBS, null, rowIndex);
        } else if (WBS.equals(propertyName)) {
            wbsChanged(rowIndex, e);
        } else if ("costsubelement".equals(propertyName)) {
            DiffSubelementsHelper.subelementPropertyChanged(getModel(), e);
        }
    }

    /**
     * Clears the row's warehouse when its id is not among the warehouse ids of the row's storage
     * org. For example, org warehouses {11, 12} and warehouse 13 clear it. With no storage org
     * nothing is checked.
     */
    private void checkWarehose(DynamicObject warehouseInfo, int rowIndex) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("storageorgunit", rowIndex);
        if (org != null) {
            long id = warehouseInfo.getLong("id");
            Long[] wareHouseIds = SCMHelper.getAllWarehouseIDs(org.getString("number"));
            boolean setNull = true;
            Long[] ls = wareHouseIds;
            for (Long l : ls) {
                long wareHouseId = l.longValue();
                if (wareHouseId == id) {
                    setNull = false;
                    break;
                }
            }
            if (setNull) {
                getModel().setValue(this.WAREHOUSE, null, rowIndex);
                this.getView().updateView(this.WAREHOUSE, rowIndex);
            }
            return;
        }
    }

    /**
     * Does nothing when the old and new WBS have the same id; every other case, including both
     * null, syncs the project through CalWBSHelper.
     */
    private void wbsChanged(int rowIndex, PropertyChangedArgs e) {
        ChangeData wbsData = e.getChangeSet()[0];
        DynamicObject oldWbs = (DynamicObject) wbsData.getOldValue();
        DynamicObject newWbs = (DynamicObject) wbsData.getNewValue();
        if (oldWbs != null && newWbs != null && oldWbs.getLong("id") == newWbs.getLong("id"))
            return;
        CalWBSHelper.changeWBSWithProject(newWbs, rowIndex, this.getView(), "project");
    }

    /**
     * When the policy is not by cost element, copies the row's adjustamt into sub row 0 of that
     * row. The current row is set first so sub-entry index 0 refers to this row's sub-entry. Rows
     * without a material, or with no cost account or no sub rows, are skipped.
     */
    private void writeSubEntryAdjustAmt(PropertyChangedArgs e) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        BigDecimal adjustAmt = (BigDecimal) this.getModel().getValue("adjustamt", rowIndex);
        DynamicObject costaccount = (DynamicObject) this.getModel().getValue(this.COSTACCOUNT);
        if (costaccount == null || getModel().getValue("material", rowIndex) == null)
            return;
        Object accountID = costaccount.getPkValue();
        DynamicObject rs = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.calbycostelement",
                new QFilter[]{new QFilter("id", "=", accountID)});
        boolean calByCostelement = rs.getBoolean("calpolicy.calbycostelement");
        if (!calByCostelement) {
            this.getModel().setEntryCurrentRowIndex("entryentity", rowIndex);
            DynamicObject entryRow = (DynamicObject) this.getModel().getEntryRowEntity("entryentity", rowIndex);
            DynamicObjectCollection subEntryColl = entryRow.getDynamicObjectCollection("subentryentity");
            if (subEntryColl == null || subEntryColl.size() < 1)
                return;
            // This sub-entry write leads to sumSubEntryAdjustAmt, which writes adjustamt back in
            // init mode, so the write does not come back to this method.
            this.getModel().setValue("sub_adjustamt", adjustAmt, 0);
        }
    }

    /**
     * Sums sub_adjustamt over the current row's sub rows, skipping nulls, and writes the total to
     * adjustamt. For example 10.50 and 4.50 give 15.00, and an empty sub-entry gives zero. The
     * model is in init mode during the write so the adjustamt change handler does not run again.
     */
    private void sumSubEntryAdjustAmt() {
        int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject entryRow = (DynamicObject) getModel().getEntryRowEntity("entryentity", rowIndex);
        DynamicObjectCollection subEntryColl = entryRow.getDynamicObjectCollection("subentryentity");
        BigDecimal adjustAmt = BigDecimal.ZERO;
        for (DynamicObject dynamicObject : subEntryColl) {
            BigDecimal sub_adjustamt = dynamicObject.getBigDecimal("sub_adjustamt");
            if (sub_adjustamt != null)
                adjustAmt = adjustAmt.add(sub_adjustamt);
        }
        this.getModel().beginInit();
        this.getModel().setValue("adjustamt", adjustAmt, rowIndex);
        this.getModel().endInit();
        this.getView().updateView("adjustamt", rowIndex);
    }

    /**
     * For every changed row, clears its sub rows and sets adjustamt enablement from the policy,
     * then rebuilds the sub-entry when a material is set. A row whose material was removed ends
     * with no sub rows.
     */
    private void buildSubEntry4MaterialChanged(PropertyChangedArgs e) {
        IDataModel model = getModel();
        DynamicObject costaccount = (DynamicObject) this.getModel().getValue(this.COSTACCOUNT);
        boolean calByCostelement = false;
        if (costaccount != null) {
            Object accountID = costaccount.getPkValue();
            DynamicObject rs = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg,costtype,calpolicy.currency.id,calpolicy.calbycostelement", new QFilter[]{new QFilter("id", "=", accountID)});
            calByCostelement = rs.getBoolean("calpolicy.calbycostelement");
        }
        // Reloaded so the rebuild uses the current disabled sub-element setting.
        this.disableSubElement = CostElementHelper.getDisableSubElement();
        ChangeData[] changeDataArr = e.getChangeSet();
        for (int i = 0; i < changeDataArr.length; i++) {
            int rowIndex = changeDataArr[i].getRowIndex();
            DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
            DynamicObject entryRow = (DynamicObject) model.getEntryRowEntity("entryentity", rowIndex);
            DynamicObjectCollection subEntryColl = entryRow.getDynamicObjectCollection("subentryentity");
            subEntryColl.clear();
            if (calByCostelement) {
                this.getView().setEnable(Boolean.valueOf(false), rowIndex, new String[]{"adjustamt"});
            } else {
                this.getView().setEnable(Boolean.valueOf(true), rowIndex, new String[]{"adjustamt"});
            }
            if (material != null) {
                Long materialId = Long.valueOf(material.getLong("id"));
                reSetCostelement(calByCostelement, rowIndex, materialId);
                this.getView().updateView("adjustamt", rowIndex);
            }
        }
        this.getView().updateView("subentryentity");
    }

    /**
     * Resets the row's material-dependent fields and sets assist and lot enablement from the new
     * material. stocktype, mversion and configuredcode are always cleared first. A cleared
     * material also clears baseunit. A material without inventory info for the row's storage org
     * is cleared, and the change is rejected with an error.
     */
    private void setAssAndLotEnable4MaterialChanged(PropertyChangedArgs e) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        this.getModel().setValue("stocktype", null, rowIndex);
        this.getModel().setValue("mversion", null, rowIndex);
        this.getModel().setValue("configuredcode", null, rowIndex);
        DynamicObject materialInfo = (DynamicObject) this.getModel().getValue(this.MATERIAL, rowIndex);
        if (materialInfo == null) {
            this.getModel().beginInit();
            this.getModel().setValue(this.BASEUNIT, null, rowIndex);
            this.getView().updateView(this.BASEUNIT, rowIndex);
            this.getModel().endInit();
            return;
        }
        DynamicObject storageorgunit = (DynamicObject) this.getModel().getValue("storageorgunit", rowIndex);
        if (storageorgunit == null)
            throw new KDBizException(ResManager.loadKDString("请录入库存组织。",
                    "CostAdjustBillPlugin_3", "fi-cal-formplugin", new Object[0]));
        QFilter qFilter = new QFilter("masterid", "=", materialInfo.getPkValue());
        DynamicObjectCollection stockMaterialInfos = BaseDataServiceHelper.queryBaseData(
                "bd_materialinventoryinfo", storageorgunit.getLong("id"), qFilter, "id,enablelot");
        boolean isuseauxpty = materialInfo.getBoolean("isuseauxpty");
        boolean enablelot = false;
        if (stockMaterialInfos != null && stockMaterialInfos.size() > 0) {
            // Takes the first inventory-info record without the private-before-public preference
            // used in setRowEnable.
            enablelot = ((DynamicObject) stockMaterialInfos.get(0)).getBoolean("enablelot");
            DynamicObject baseunit = materialInfo.getDynamicObject(this.BASEUNIT);
            this.getModel().beginInit();
            boolean isEnableCalUnit = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ENABLE_CALUNIT);
            // The base unit is copied from the material only when ENABLE_CALUNIT is off; otherwise
            // the row keeps its current unit.
            if (!isEnableCalUnit)
                this.getModel().setValue(this.BASEUNIT, baseunit.get("id"), rowIndex);
            this.getView().setEnable(Boolean.valueOf(isuseauxpty), rowIndex, new String[]{"assist"});
            this.getView().setEnable(Boolean.valueOf(enablelot), rowIndex, new String[]{this.LOT});
            // Assist and lot values are cleared when the material does not allow them, so a
            // disabled field keeps no stale value.
            if (!isuseauxpty)
                this.getModel().setValue("assist", null, rowIndex);
            if (!enablelot)
                this.getModel().setValue(this.LOT, null, rowIndex);
            this.getView().updateView(this.LOT, rowIndex);
            this.getView().updateView("assist", rowIndex);
            this.getView().updateView(this.BASEUNIT, rowIndex);
            this.getModel().endInit();
            return;
        }
        // The material is cleared before the exception so the row does not keep a material that
        // has no inventory info.
        this.getModel().setValue(this.MATERIAL, null, rowIndex);
        this.getView().updateView(this.MATERIAL, rowIndex);
        throw new KDBizException(ResManager.loadKDString("请先维护该物料在相应库存组织下的物料库存信息。",
                "CostAdjustBillPlugin_6", "fi-cal-formplugin", new Object[0]));
    }

    /**
     * Resets a copied bill to a fresh manual one: strike-account check off, HAND create type,
     * ACT_COST diff type. Sub-entries are rebuilt from the current policy for rows with a
     * material, and WBS values that are disabled or have no enable flag are cleared.
     */
    public void afterCopyData(EventObject e) {
        this.getModel().setValue("checkstrikeaccount", Boolean.FALSE);
        this.getModel().setValue("createtype", CostAdjustBilCreateTypeEnum.HAND.getValue());
        this.getModel().setValue("difftype", CostAdjustBillDiffTypeEnum.ACT_COST.getValue());
        IDataModel model = getModel();
        DynamicObject costaccount = (DynamicObject) model.getValue(this.COSTACCOUNT);
        boolean calByCostelement = false;
        DynamicObjectCollection entry = this.getModel().getEntryEntity(this.ENTRY);
        if (costaccount != null) {
            Object accountID = costaccount.getPkValue();
            DynamicObject rs = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.calbycostelement", new QFilter[]{new QFilter("id", "=", accountID)});
            calByCostelement = rs.getBoolean("calpolicy.calbycostelement");
            // The rebuild under a by-cost-element policy clears each row's adjustamt, so copied
            // amounts do not survive in that case.
            this.disableSubElement = CostElementHelper.getDisableSubElement();
            for (int i = 0; i < entry.size(); i++) {
                DynamicObject material = (DynamicObject) model.getValue("material", i);
                if (material == null)
                    continue;
                reSetCostelement(calByCostelement, i, Long.valueOf(material.getLong("id")));
            }
        }
        if (entry != null && entry.size() > 0) {
            for (int i = 0; i < entry.size(); i++) {
                DynamicObject wbs = (DynamicObject) this.getModel().getValue(WBS, i);
                if (wbs != null) {
                    Boolean enable = wbs.getBoolean("enable");
                    if (enable == null || !enable.booleanValue())
                        this.getModel().setValue(WBS, null, i);
                }
            }
        }
    }

    public void beforeItemClick(BeforeItemClickEvent e) {
        super.beforeItemClick(e);
        String key = e.getItemKey();
        // The id is read up front because the trace and record views below all need a saved bill.
        Long id = (Long) this.getModel().getValue("id");
        String billstatus = (String) this.getModel().getValue("billstatus");
        // Trace-up needs a saved id; trace-down shows a "no downstream bill" tip without any
        // query.
        if ("btntrackup".equals(key)) {
            if (id == null || id.longValue() == 0L) {
                String str = ResManager.loadKDString("没有找到相应来源单据。", "CostUpdateApplyBillPlugin_3", "fi-cal-formplugin", new Object[0]);
                this.getView().showTipNotification(str);
                return;
            }
            queryPrevBill(id);
        } else if ("btntrackdown".equals(key)) {
            String str = ResManager.loadKDString("没有找到相应下游单据。", "CostAdjustListPlugin_3", "fi-cal-formplugin", new Object[0]);
            this.getView().showTipNotification(str);
            return;
        }
        // Keys that match none of these branches do nothing here beyond the superclass handling.
        if ("batchfill".equals(key)) {
            new BatchFillEntryHelper().batchFill(this.getView(), "entryentity");
            return;
        }
        if ("view_feesharerecord".equals(key)) {
            showFeeShareRecord(id);
        } else if ("view_apverifyrecord".equals(key)) {
            showApVerifyRecord(id);
        } else if ("view_costestimaterecord".equals(key)) {
            showCostEstimateRecords();
        } else if ("createstandchange".equals(key) && "A".equals(billstatus)) {
            createStandChangeBill();
        } else if ("view_chargeoffbill".equals(key)) {
            showChargeoffBill(id, true);
        } else if ("view_chargeoffedbill".equals(key)) {
            showChargeoffBill(id, false);
        }
    }

    /**
     * When the policy is by cost element, a row click enables sub_adjustamt on each sub row of the
     * current entry row unless its sub-element is in the disabled set. A policy that is not by
     * cost element, or a missing cost account, changes nothing.
     */
    public void entryRowClick(RowClickEvent evt) {
        DynamicObject costaccount = (DynamicObject) this.getModel().getValue(this.COSTACCOUNT);
        boolean calByCostelement = false;
        if (costaccount != null) {
            Object accountID = costaccount.getPkValue();
            DynamicObject rs = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.calbycostelement", new QFilter[]{new QFilter("id", "=", accountID)});
            calByCostelement = rs.getBoolean("calpolicy.calbycostelement");
            if (!calByCostelement)
                return;
            DynamicObjectCollection subEntrys = (DynamicObjectCollection) this.getModel().getEntryEntity("subentryentity");
            if (subEntrys == null || subEntrys.size() < 1)
                return;
            this.disableSubElement = CostElementHelper.getDisableSubElement();
            this.getModel().beginInit();
            for (int i = 0; i < subEntrys.size(); i++) {
                // Each sub row is expected to carry a costsubelement; its id is checked against
                // the freshly reloaded disabled set.
                Long subElementId = Long.valueOf(((DynamicObject) subEntrys.get(i)).getDynamicObject("costsubelement").getLong("id"));
                if (this.disableSubElement.contains(subElementId)) {
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{"sub_adjustamt"});
                } else {
                    this.getView().setEnable(Boolean.TRUE, i, new String[]{"sub_adjustamt"});
                }
            }
            this.getModel().endInit();
        }
    }

    /**
     * Finds linked charge-off bills in two steps. First it reads this bill's invbillentryid
     * values, but only if this bill has the first flag set. Then it collects the bills sharing
     * those entry ids that have the second flag set. With isShowChargeOff true this bill must have
     * ischargeoffed and the targets ischargeoff; false swaps the two flags.
     */
    private void showChargeoffBill(Long id, boolean isShowChargeOff) {
        if (id == null || id.longValue() == 0L) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                    "CostAdjustListPlugin_0", "fi-cal-formplugin", new Object[0]));
            return;
        }
        String chargeoffedField = "ischargeoffed";
        String chargeoffField = "ischargeoff";
        if (!isShowChargeOff) {
            chargeoffedField = "ischargeoff";
            chargeoffField = "ischargeoffed";
        }
        Set<Long> recordEntryIds = new HashSet<>(16);
        QFilter q = new QFilter("id", "=", id);
        q.and(chargeoffedField, "=", Boolean.TRUE);
        DynamicObjectCollection costAdjustColl = QueryServiceHelper.query("cal_costadjustbill", "entryentity.invbillentryid", q.toArray());
        for (DynamicObject dynamic : costAdjustColl)
            recordEntryIds.add(Long.valueOf(dynamic.getLong("entryentity.invbillentryid")));
        // An empty set means this bill lacks the flag or has no entries, and only a tip is shown.
        if (recordEntryIds.isEmpty()) {
            String str = ResManager.loadKDString("没有对应的记录。", "CostRecordEditPlugin_1", "fi-cal-formplugin", new Object[0]);
            this.getView().showTipNotification(str);
            return;
        }
        Set<Long> costAdjustIds = new HashSet<>();
        q = new QFilter("entryentity.invbillentryid", "in", recordEntryIds);
        q.and(chargeoffField, "=", Boolean.TRUE);
        DynamicObjectCollection chargeoffCostAdjustColl = QueryServiceHelper.query("cal_costadjustbill", "id", q.toArray());
        for (DynamicObject dynamic : chargeoffCostAdjustColl)
            costAdjustIds.add(Long.valueOf(dynamic.getLong("id")));
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("cal_costadjust_subentity");
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("id", "in", costAdjustIds));
        showParameter.getListFilterParameter().setQFilters(qFilters);
        // Each id is also added as a link-query key, and the list opens in a new main tab with its
        // filter panels hidden.
        for (Long feeShareRecordId : costAdjustIds)
            showParameter.addLinkQueryPkId(feeShareRecordId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);
        getView().showForm(showParameter);
    }

    /**
     * Turns the bill into a standard-change bill: biztype "A", bill type cleared, STAND_CHANGE
     * create and diff types. The values are set in init mode, the four fields are locked and their
     * views refreshed by hand.
     */
    private void createStandChangeBill() {
        this.getModel().beginInit();
        this.getModel().setValue("biztype", "A");
        this.getModel().setValue("billtype", null);
        this.getModel().setValue("createtype", CostAdjustBilCreateTypeEnum.STAND_CHANGE.getValue());
        this.getModel().setValue("difftype", CostAdjustBillDiffTypeEnum.STAND_CHANGE_DIFF.getValue());
        this.getModel().endInit();
        this.getView().setEnable(Boolean.valueOf(false), new String[]{"biztype", "billtype", "createtype", "difftype"});
        this.getView().updateView("biztype");
        this.getView().updateView("billtype");
        this.getView().updateView("createtype");
        this.getView().updateView("difftype");
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        String key = op.getOperateKey();
        // Before "new" runs, the current difftype is saved in the page cache under the key
        // "difftype".
        if ("new".equals(key))
            getView().getPageCache().put("difftype", (String) this.getModel().getValue("difftype"));
        // Unaudit runs with the option variable isdeletebill set to "false".
        if ("unaudit".equals(key))
            op.getOption().setVariableValue("isdeletebill", "false");
    }

    /**
     * Collects srcbillentryid from rows whose srcbizentityobject is cal_costestimatebill and whose
     * id is non-zero, then lists cost estimate records with those ids in a new tab. Rows from
     * other sources are ignored.
     */
    private void showCostEstimateRecords() {
        DynamicObjectCollection entry = (DynamicObjectCollection) this.getModel().getEntryEntity("entryentity");
        Set<Long> costEstimateBillEntryIds = new HashSet<>(16);
        for (DynamicObject dynamicObject : entry) {
            Long costEstimateBillEntryId = Long.valueOf(dynamicObject.getLong("srcbillentryid"));
            String srcbizentityobject = dynamicObject.getString("srcbizentityobject");
            if (costEstimateBillEntryId == null || costEstimateBillEntryId.longValue() == 0L || !"cal_costestimatebill".equals(srcbizentityobject))
                continue;
            costEstimateBillEntryIds.add(costEstimateBillEntryId);
        }
        if (costEstimateBillEntryIds.isEmpty()) {
            String str = ResManager.loadKDString("没有对应的记录。", "CostRecordEditPlugin_1", "fi-cal-formplugin", new Object[0]);
            this.getView().showTipNotification(str);
            return;
        }
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId("cal_costestimaterecord");
        param.getListFilterParameter().setFilter(new QFilter("id", "in", costEstimateBillEntryIds));
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }

    /**
     * Reads this bill's feeshareflag and treats a non-zero value as a fee share record id. Zero,
     * or no saved bill, only shows a tip.
     */
    private void showFeeShareRecord(Long id) {
        if (id == null || id.longValue() == 0L) {
            String str = ResManager.loadKDString("没有对应的记录。", "CostRecordEditPlugin_1", "fi-cal-formplugin", new Object[0]);
            this.getView().showTipNotification(str);
            return;
        }
        DynamicObject[] costAdjustBills = BusinessDataServiceHelper.load("cal_costadjustbill", "feeshareflag", (new QFilter("id", "=", id)).toArray());
        Set<Long> feeShareRecordIdSet = new HashSet<>(costAdjustBills.length);
        for (DynamicObject dynamic : costAdjustBills) {
            long feeshareflag = dynamic.getLong("feeshareflag");
            if (feeshareflag != 0L)
                feeShareRecordIdSet.add(Long.valueOf(feeshareflag));
        }
        if (feeShareRecordIdSet == null || feeShareRecordIdSet.isEmpty()) {
            String str = ResManager.loadKDString("没有对应的记录。", "CostRecordEditPlugin_1", "fi-cal-formplugin", new Object[0]);
            this.getView().showTipNotification(str);
            return;
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("cal_feeshare_newrecord");
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("id", "in", feeShareRecordIdSet));
        showParameter.getListFilterParameter().setQFilters(qFilters);
        for (Long feeShareRecordId : feeShareRecordIdSet)
            showParameter.addLinkQueryPkId(feeShareRecordId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);
        getView().showForm(showParameter);
    }

    /**
     * Walks from this bill's invbillentryid values to cost record entries with those ids and
     * collects their non-zero writeoffid values. The records are shown in the list form
     * WriteOffServerHelper picks for the calorg.
     */
    private void showApVerifyRecord(Long id) {
        if (id == null || id.longValue() == 0L) {
            String str = ResManager.loadKDString("没有对应的记录。", "CostRecordEditPlugin_1", "fi-cal-formplugin", new Object[0]);
            this.getView().showTipNotification(str);
            return;
        }
        Set<Long> invBillEntryIds = new HashSet<>();
        DynamicObjectCollection writeOffDynamics = QueryServiceHelper.query("cal_costadjustbill", "entryentity.invbillentryid", (new QFilter("id", "=", id)).toArray());
        for (DynamicObject dynamic : writeOffDynamics)
            invBillEntryIds.add(Long.valueOf(dynamic.getLong("entryentity.invbillentryid")));
        DynamicObjectCollection costRecordDynamics = QueryServiceHelper.query("cal_costrecord", "entry.writeoffid", (new QFilter("entry.id", "in", invBillEntryIds)).toArray());
        Set<Long> writeOffIds = new HashSet<>();
        for (DynamicObject dynamic : costRecordDynamics) {
            if (dynamic.getLong("entry.writeoffid") != 0L)
                writeOffIds.add(Long.valueOf(dynamic.getLong("entry.writeoffid")));
        }
        if (writeOffIds.isEmpty()) {
            String str = ResManager.loadKDString("没有对应的记录。", "CostRecordEditPlugin_1", "fi-cal-formplugin", new Object[0]);
            this.getView().showTipNotification(str);
            return;
        }
        String entityNum = "ap_verifyrecord";
        // calorg is cast without a null check, so this view assumes the bill has one.
        Long calorgId = ((DynamicObject) getModel().getValue("calorg")).getLong("id");
        entityNum = WriteOffServerHelper.getNewRecordEntityNum(calorgId, entityNum);
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(entityNum);
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("id", "in", writeOffIds));
        showParameter.getListFilterParameter().setQFilters(qFilters);
        for (Long writeOffId : writeOffIds)
            showParameter.addLinkQueryPkId(writeOffId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);
        getView().showForm(showParameter);
    }

    /**
     * Opens one bill of the given form by primary key in a new main tab.
     */
    private void showBill4ApplyBill(String billentity, Object id) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setPkId(id);
        showParameter.setFormId(billentity);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(showParameter);
    }

    /**
     * Loads the bill through cal_costadjust_subentity and inspects only the first entry row. It
     * opens the source bill only when that row points to cal_costupdateapplybill with a non-zero
     * id; every other case ends with the "source bill not found" tip.
     */
    private void queryPrevBill(Object id) {
        DynamicObject costadjustbill = BusinessDataServiceHelper.loadSingle(
                id, "cal_costadjust_subentity", "id,invbizentityobject,invbillid");
        if (costadjustbill != null) {
            DynamicObjectCollection entry = costadjustbill.getDynamicObjectCollection("entryentity");
            if (entry == null)
                return;
            DynamicObject entryRow = (DynamicObject) entry.get(0);
            String srcbillentity = entryRow.getString("invbizentityobject");
            Long srcbillid = Long.valueOf(entryRow.getLong("invbillid"));
            if (StringUtils.isNotEmpty(srcbillentity))
                if ("cal_costupdateapplybill".equals(srcbillentity) && srcbillid != null && srcbillid
                        .longValue() != 0L) {
                    showBill4ApplyBill(srcbillentity, srcbillid);
                    return;
                }
        }
        String str = ResManager.loadKDString("没有找到相应来源单据。", "CostUpdateApplyBillPlugin_3", "fi-cal-formplugin", new Object[0]);
        this.getView().showTipNotification(str);
    }

    /**
     * The sub-entry panel advconap1 is shown only for by-cost-element policies.
     */
    private void setSubEntryVisible(boolean calByCostelement) {
        if (calByCostelement) {
            this.getView().setVisible(Boolean.valueOf(true), new String[]{"advconap1"});
        } else {
            this.getView().setVisible(Boolean.valueOf(false), new String[]{"advconap1"});
        }
    }

    /**
     * Null or any other value gives false, because equals is called on the enum value.
     */
    private boolean isActDiffType(String diffType) {
        return CostAdjustBillDiffTypeEnum.ACT_COST.getValue().equals(diffType);
    }

    /**
     * Rebuilds the sub-entry of one row. The current row is set first so that getEntryEntity and
     * createNewEntryRow act on that row's sub-entry. By cost element, adjustamt is cleared and
     * each enabled [sub-element, element] pair gets a sub row; for example three pairs with one
     * disabled give two rows. Otherwise one default row is created carrying the row's adjustamt.
     */
    private void reSetCostelement(boolean calByCostelement, int rowIndex, Long materialId) {
        IDataModel model = getModel();
        // The currency comes from the header as it is when this runs, and each new sub row gets
        // that value as sub_currency.
        Long currencyId = (Long) this.getModel().getValue("currency_id");
        this.getModel().setEntryCurrentRowIndex("entryentity", rowIndex);
        this.getModel().getEntryEntity("subentryentity").clear();
        // The rows are filled in init mode, so the sub_adjustamt handler does not sum rows while
        // they are still being created.
        this.getModel().beginInit();
        if (calByCostelement) {
            this.getModel().setValue("adjustamt", null, this.getModel().getEntryCurrentRowIndex(this.ENTRY));
            List<Long[]> elements = CostElementHelper.getAllCostEle4InitBill();
            for (Long[] longs : elements) {
                if (this.disableSubElement.contains(longs[0])) {
                    continue;
                }
                int subRowIndex = model.createNewEntryRow("subentryentity");
                model.setValue("costelement", longs[1], subRowIndex);
                model.setValue("costsubelement", longs[0], subRowIndex);
                model.setValue("sub_material", materialId, subRowIndex);
                model.setValue("sub_currency", currencyId, subRowIndex);
            }
        } else {
            Long[] element = CostElementHelper.getDefaultMaterialElements();
            int subRowIndex = model.createNewEntryRow("subentryentity");
            model.setValue("costelement", element[1], subRowIndex);
            model.setValue("costsubelement", element[0], subRowIndex);
            model.setValue("sub_material", materialId, subRowIndex);
            model.setValue("sub_currency", currencyId, subRowIndex);
            // In the single-row case the amount goes to sub row 0, the only row just created, so
            // sub and main amounts start out equal.
            this.getModel().setValue("sub_adjustamt", this.getModel().getValue("adjustamt", rowIndex), 0);
        }
        this.getModel().endInit();
        // With the diff sub-element parameter off, the rebuilt rows' costsubelement stays locked
        // on every row.
        if (!DiffSubelementsHelper.isEnableDiffSubParam()) {
            this.getView().setEnable(Boolean.valueOf(false), -1, new String[]{"costsubelement"});
        }
        this.getView().updateView("subentryentity");
    }
}
