/*
 * Drives the edit form of an initial costing bill: a header with cal org, cost account, currency,
 * business and book date, and entry rows each owning a sub-entry of cost-element lines. Form
 * events route to private handlers that re-derive each row's pricing range and accounting type,
 * rebuild sub-entries from standard cost data or helper defaults, and keep entry price, amount and
 * variance in step with sub-entry values. Enable and visibility states follow two flags:
 * calculation by cost element, and standard cost per row. Sub-entry data is read through the
 * model's current entry row, so handlers set that row first.
 */
package kd.fi.cal.formplugin.bill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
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
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.helper.GroupAcctDataHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.AccountType4CostAdjustHelper;
import kd.fi.cal.common.helper.AccountType4InitCalBillHelper;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.BatchFillEntryHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CalWBSHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.CostTypeHelper;
import kd.fi.cal.common.helper.DecimalHelper;
import kd.fi.cal.common.helper.DiffSubelementsHelper;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.common.helper.InitCalBillHelper;
import kd.fi.cal.common.helper.MaterialHelper;
import kd.fi.cal.common.helper.MaterialNoUpdateFieldHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.helper.ScmFetchHelper;
import kd.fi.cal.common.helper.StandardCostHelper;
import kd.fi.cal.common.model.CalRangeInfo;
import kd.fi.cal.common.model.MaterialCostInfo;
import kd.fi.cal.common.model.ScmFetchParam;
import kd.fi.cal.common.model.SynBillErrInfo;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DateUtils;

public class InitCalBillEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, EntryGridBindDataListener, HyperLinkClickListener, RowClickEventListener {
    private static final Log logger = LogFactory.getLog(InitCalBillEditPlugin.class);
    /**
     * Field keys used in getModel and getView calls and in the key comparisons of propertyChanged
     * and beforeF7Select. They are instance fields, so each plugin instance holds its own strings.
     * A renamed form field must be changed here to keep those dispatchers matching.
     */
    private String COSTACCOUNT="costaccount";
    private String LOCALCURRENCY="localcurrency";
    private String STORAGEORGUNIT="storageorgunit";
    private String WAREHOUSE="warehouse";
    private String LOCATION="location";
    private String INVTYPE="invtype";
    private String INVSTATUS = "invstatus";
    //货主
    private String OWNER = "owner";
    private String MATERIAL = "material";
    // 添加型号专用
    private String MVERSION = "mversion";
    private String BIZDATE="bizdate";
    private String LOT="lot";
    private String ASSIST="assist";
    private String PROJECT="project";
    private String ENTRY="entryentity";
    private String CALORG="calorg";
    private String ACCOUNTTYPE="accounttype";
    private String BASEUNIT="baseunit";
    private String ISPRESENT = "ispresent";
    private String PRICE="price";
    private String BASEQTY="baseqty";
    private String AMOUNT="amount";
    private String COSTDIFF="costdiff";
    private String CREATETYPE="createtype";
    private String CALDIMENSION="caldimension";
    private String CALRANGE="calrange";
    private String YEARINQTY = "yearinqty";
    private String YEARINCOST = "yearincost";
    private String YEARINCOSTDIFF = "yearincostdiff";
    private String YEARISSUEQTY = "yearissueqty";
    private String YEARISSUECOST = "yearissuecost";
    private String YEARISSUECOSTDIFF = "yearissuecostdiff";
    private String SUBENTRY="subentryentity";
    private String SUBQTY="sub_baseqty";
    private String SUBPRICE="sub_price";
    private String SUBAMOUNT="sub_amount";
    private String SUBCOSTDIFF="sub_costdiff";
    private String SUBYEARINCOSTDIFF = "sub_yearincostdiff";
    private String SUBYEARISSUECOSTDIFF = "sub_yearissuecostdiff";
    private String SUBYEARINCOST = "sub_yearincost";
    private String SUBYEARISSUECOST = "sub_yearissuecost";
    private String TRACKNUMBER = "tracknumber";
    private String WBS = "wbs";
    private String CONFIGUREDCODE = "configuredcode";
    /**
     * Entry field keys filled when inventory opening data is fetched. Position i takes the value
     * of column invDimFields[i], so both arrays hold 18 names in matching order, and a new
     * dimension must go into both at the same index. Example: slot 1 maps the ewarehs column into
     * warehouse, and slot 11 maps invbgnqty into baseqty.
     */
    private static String[] calDimFields = {"storageorgunit","warehouse","location","owner","ownertype","invtype","invstatus","assist","project","lot",
            "material","baseqty","yearinqty", "yearissueqty","baseunit","configuredcode","tracknumber","wbs"};
    /**
     * Column names read from each row of the inventory data set in getInvBeginData, in the same
     * order as calDimFields. getInvBeginData loops up to calDimFields.length, so this array must
     * be at least that long.
     */
    private static String[] invDimFields = {"estorageorg","ewarehs","elocation","eowner","eownertype","einvtype","einvstatus","eauxpty","eproject","elot",
            "ematerial","invbgnqty", "inbaseqty", "outbaseqty", "ebaseunit","econfiguredcode","tracknumber","wbs"};
    /**
     * Written into srcbilltype of every row that getInvBeginData creates. entryGridBindData
     * compares srcbilltype_id with it and locks the dimension and quantity fields of matching
     * rows, so fetched rows keep the inventory values.
     */
    private static long initCalBillType = 900050262545291264L;
    /**
     * The accountcosttype value that makes beforeF7Select4Storageorg add the storage orgs of the
     * group's leaf orgs. getInvBeginData tests the same value as a literal and refuses to fetch
     * inventory for such accounts.
     */
    private static final String ACCOUNT_COST_TYPEVALUE = "B";

    /**
     * Registers this plugin on the entry grid for data binding, hyperlink clicks and row clicks,
     * so entryGridBindData, hyperLinkClick and entryRowClick receive those grid events.
     */
    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = getControl(ENTRY);
        entryGrid.addDataBindListener(this);
        entryGrid.addHyperClickListener(this);
        entryGrid.addRowClickListener(this);

    }

    /**
     * Routes toolbar clicks from tbmain and advcontoolbarap to itemClick, and hooks beforeF7Select
     * onto the listed F7 fields. addF7Listener skips keys that have no BasedataEdit control, while
     * configuredcode is fetched and registered directly.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("tbmain");
        addItemClickListeners("advcontoolbarap");
        addF7Listener(this, CALORG,COSTACCOUNT,STORAGEORGUNIT,WAREHOUSE,LOCATION,OWNER,MATERIAL,INVTYPE,MVERSION,WBS,"costsubelement");
        BasedataEdit configuredCodeEdit = this.getControl("configuredcode");
        configuredCodeEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Bills built by import keep their imported values. Defaults for org, account, currency,
        // row ranges and dates are applied only to bills created on the form.
        if(((IBillModel) this.getView().getModel()).isFromImport()){
            return;
        }
        DynamicObject calOrg = (DynamicObject) this.getModel().getValue(CALORG);
        Long calOrgId ;
        // Uses the cal org already on the model. Otherwise OrgHelper resolves one from the current
        // user and user org for the cal_initbill form, and the result is written to the header.
        if(calOrg != null){
            calOrgId = calOrg.getLong("id");
        }else{
            Long userId = RequestContext.get().getCurrUserId();
            Long userOrgId = RequestContext.get().getOrgId();
            calOrgId = OrgHelper.getCalOrgByUserOrg(userId,userOrgId,"cal_initbill");
            this.getModel().setValue(CALORG,calOrgId);
        }
        // The cost account follows from the cal org. Without one, the currency and range defaults
        // are skipped, and the rows below receive only the owner.
        DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrgId);
        DynamicObject defaultCalRange = null;
        if(costAccount != null){
            long costAccountId = costAccount.getLong("id");
            this.getModel().setValue(COSTACCOUNT, costAccountId);
            //获取本位币
            setLocalCurrency("calpolicy", costAccount);
            //设置分录的计价范围；
            defaultCalRange = AccountType4InitCalBillHelper.getDefaultCalRange(costAccountId);
        }
        DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRY);
        // Each row present at creation gets the cal org as owner. When a default range exists, the
        // row also gets that range together with its accounting type and pricing dimension.
        for (int i = 0; i < entrys.size(); i++) {
            getModel().setValue(OWNER,calOrgId,i);
            if(defaultCalRange != null){
                String accountType = defaultCalRange.getString("accounttype");
                this.getModel().setValue(CALRANGE,defaultCalRange,i);
                this.getModel().setValue(ACCOUNTTYPE,accountType,i);
                this.getModel().setValue(CALDIMENSION,defaultCalRange.getDynamicObject("caldimension"),i);
            }
        }
        // The business date starts as the beginning of today. bizDateChanged is then called
        // directly so book date, period and standard-cost sub-entries are derived from it in the
        // same pass.
        this.getModel().setValue(BIZDATE,DateUtils.getDayStartTime(new Date()));
        bizDateChanged();
    }

    /**
     * Reads the policy id from the cost account through the given property name. Id 0 raises a
     * business error naming the account. Otherwise the currency of that cal_bd_calpolicy record
     * becomes the bill's local currency, and later amount rounding uses its precision.
     */
    private void setLocalCurrency(String policyIdSelName,DynamicObject costAccount){
        long policyId = costAccount.getLong(policyIdSelName);
        if (policyId == 0 ) {
            String errorMsg = MessageFormat.format(ResManager.loadKDString("成本账簿“{0}”的核算政策不能为空或者获取失败。", "InitCalBillEditPlugin_18", "fi-cal-formplugin", new Object[0]), costAccount.getString("name"));
            throw new KDBizException(errorMsg);
        }
        DynamicObject policyObj = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency", new QFilter[]{new QFilter("id", "=", policyId)});
        this.getModel().setValue(LOCALCURRENCY,policyObj.getLong("currency"));
    }


    /**
     * Refuses any new row while no cost account is set. Each new main entry row gets the cal org
     * id as owner. Rows after the first also copy the storage org of the row above and get money
     * fields locked by the cost-element setting. New sub-entry rows are handed to
     * DiffSubelementsHelper.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        String entryName = e.getEntryProp().getName();
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
        if (costAccount == null) {
            throw new KDBizException(ResManager.loadKDString("成本账簿不能为空。", "InitCalBillEditPlugin_11", "fi-cal-formplugin", new Object[0]));
        }
        if (ENTRY.equals(entryName)) {
            RowDataEntity[] entity = e.getRowDataEntities();
            for (RowDataEntity obj : entity) {
                int currentRowIndex = obj.getRowIndex();
                this.getModel().setValue("owner", ((DynamicObject) this.getModel().getValue(CALORG)).get("id"),currentRowIndex);
                if (currentRowIndex != 0) {
                    DynamicObject storageUnit = (DynamicObject) this.getModel().getValue(STORAGEORGUNIT, currentRowIndex - 1);
                    // The id comes from the storageorgunit_id companion property of the previous
                    // row. It is copied only when that row actually has a storage org object.
                    long storageId = (long)this.getModel().getValue(STORAGEORGUNIT+"_id", currentRowIndex - 1);
                    if (storageUnit != null) {
                        this.getModel().setValue(STORAGEORGUNIT, storageId, currentRowIndex);
                    }
                    // Under cost element, price, amount, variance and yearly in and issue cost are
                    // locked because amount is summed from sub-entry lines in that mode; otherwise
                    // only the variance is locked.
                    boolean calByCostElement = ParamsHelper.getCostElementByCostAccount(costAccount.getLong("id"));
                    //如果按成本要素核算，不能编辑金额和单价

                    if(calByCostElement){
                        this.getView().setEnable(Boolean.FALSE, currentRowIndex, new String[]{PRICE, AMOUNT,COSTDIFF,YEARINCOST,YEARISSUECOST});

                    }else{
                        this.getView().setEnable(Boolean.FALSE, currentRowIndex, new String[]{COSTDIFF});

                    }
                }

            }
        }
        else if (SUBENTRY.equals(entryName)) {
            DiffSubelementsHelper.afterAddSubRow(this.getModel(),e);
        }
    }

    /**
     * Does nothing without a cost account or while billstatus is B or C. A negative row index
     * means no row is selected and disables the sub-entry grid. A real row enables the grid and
     * then applies that row's sub-entry price and amount rules.
     */
    public void entryRowClick(RowClickEvent evt) {
        DynamicObject costaccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
        String billStaus = (String) this.getModel().getValue("billstatus");
        if (costaccount == null || "B".equals(billStaus) || "C".equals(billStaus)) {
            return;
        } else {
            int rowIdx = evt.getRow();
            if (rowIdx < 0) {
                this.getView().setEnable(Boolean.FALSE, new String[]{SUBENTRY});
                return;
            }
            //选中分录行时子分录可编辑
            this.getView().setEnable(Boolean.TRUE, new String[]{SUBENTRY});
            this.setEnable4SubEntryPriceAmt(rowIdx);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        EntryGrid entryGrid = getControl(ENTRY);
        entryGrid.addDataBindListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
        if(costAccount == null){
            this.getView().setVisible(Boolean.FALSE, new String[]{SUBENTRY});
            this.getView().showErrorNotification(ResManager.loadKDString("成本账簿不能为空。", "InitCalBillEditPlugin_11", "fi-cal-formplugin", new Object[0]));
            return;
        }
        boolean calByCostElement = ParamsHelper.getCostElementByCostAccount(costAccount.getLong("id"));
        DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRY);
        if(entrys.size() == 0){
            return;
        }
        //参数为0时，按是否按成本要素核算控制子分录是否显示
        String showSubElement = CalDbParamServiceHelper.getString("bill_show_subelemententry", null);
        if("0".equals(showSubElement)){
            this.setSubEntryVisible(calByCostElement);
        }
        
        String billStatus = (String)getModel().getValue("billstatus");
        // Applies to cost-element accounts in status C with the parameter at 0. Sub lines whose
        // amount and all six yearly quantity, cost and variance values are zero are removed from
        // the loaded data, so only lines that carry values are listed. Example: a line with amount
        // 0 and all yearly values 0 is dropped, while one with amount 5 stays.
        if(calByCostElement && "C".equals(billStatus) && "0".equals(showSubElement)){
            DynamicObjectCollection coll = this.getModel().getEntryEntity(ENTRY);
            for(DynamicObject entry : coll){
                DynamicObjectCollection subColl = entry.getDynamicObjectCollection(SUBENTRY);
                Iterator<DynamicObject> it = subColl.iterator();
                while(it.hasNext()){
                    DynamicObject subEntry = it.next();
                    BigDecimal subAdjustamt = subEntry.getBigDecimal(SUBAMOUNT);
                    BigDecimal subYearinqty = subEntry.getBigDecimal("sub_yearinqty");
                    BigDecimal subYearincost = subEntry.getBigDecimal(SUBYEARINCOST);
                    BigDecimal subYearincostdiff = subEntry.getBigDecimal(SUBYEARINCOSTDIFF);
                    BigDecimal subYearissueqty = subEntry.getBigDecimal("sub_yearissueqty");
                    BigDecimal subYearissuecost = subEntry.getBigDecimal(SUBYEARISSUECOST);
                    BigDecimal subYearissuecostdiff = subEntry.getBigDecimal(SUBYEARISSUECOSTDIFF);
                    if(BigDecimal.ZERO.compareTo(subAdjustamt) == 0 && BigDecimal.ZERO.compareTo(subYearinqty) == 0 &&
                            BigDecimal.ZERO.compareTo(subYearincost) ==0 && BigDecimal.ZERO.compareTo(subYearincostdiff) == 0
                            && BigDecimal.ZERO.compareTo(subYearissueqty) ==0 && BigDecimal.ZERO.compareTo(subYearissuecost) ==0 &&
                            BigDecimal.ZERO.compareTo(subYearissuecostdiff) == 0){
                        it.remove();
                    }
                }
            }
        }


        // The standard-cost and gift flags are taken from the first entry row only. The gift lock
        // below applies to every sub line of the current entry row.
        boolean isStd = InitCalBillHelper.isStd(costAccount,((DynamicObject)entrys.get(0)).getString(ACCOUNTTYPE));
        boolean ispresent = ((DynamicObject)entrys.get(0)).getBoolean(ISPRESENT);
        int subEntrySize = this.getModel().getEntryEntity(SUBENTRY).size();
        for (int i = 0; i < subEntrySize; i++) {
            // 非标准成本核算且为赠品不允许编辑价格，金额
            if(!isStd && ispresent){
                this.getView().setEnable(Boolean.FALSE, i, new String[]{SUBPRICE, SUBAMOUNT});
            }
        }

        // Applies entry locks to all rows, then sub-entry locks for the current row, then the
        // whole-bill lock for flagged rows.
        setEnableEntry(this.getModel().getEntryEntity(ENTRY).size(),calByCostElement);
        this.setEnable4SubEntry(subEntrySize,isStd,calByCostElement);
        //暂存状态下任一分录行状态为D或E时，单据锁定不能修改
        this.lockBill4EntryStatus();
        // When the diff-subelement parameter is off, the advcontoolbarap1 toolbar is hidden and
        // costsubelement is disabled with row index -1.
        if(!DiffSubelementsHelper.isEnableDiffSubParam()) {
            this.getView().setVisible(false, "advcontoolbarap1");
            this.getView().setEnable(false,-1, "costsubelement");
        }

    }

    /**
     * Shows the advconap1 panel that holds the sub-entry only for accounts calculated by cost
     * element.
     */
    private void setSubEntryVisible(boolean calByCostelement) {
        if (calByCostelement) {
            getView().setVisible(true, "advconap1");
        } else {
            getView().setVisible(false, "advconap1");
        }
    }

    /**
     * Locks contentpanel only while billstatus is A and at least one entry row has entrystatus D
     * or E. The scan stops at the first such row, and bills in other statuses are never locked
     * here.
     */
    private void lockBill4EntryStatus(){
        String billStatus = (String)getModel().getValue("billstatus");
        boolean lockBill = false;
        if (("A").equals(billStatus)) {
            DynamicObjectCollection coll = this.getModel().getEntryEntity("entryentity");
            for (DynamicObject entry : coll) {
                String entryStatus = entry.getString("entrystatus");
                if("D".equals(entryStatus) || "E".equals(entryStatus)){
                    lockBill = true;
                    break;
                }
            }
        }
        if(lockBill){
            getView().setEnable(Boolean.valueOf(false), new String[]{"contentpanel"});
        }
    }


    /**
     * Runs for each bound row. It applies price rules, then locks dimension and quantity fields on
     * rows created from inventory data. For other rows, assist and lot stay disabled until both
     * material and storage org are set. Assist follows the material's isuseauxpty flag, location
     * is disabled when the warehouse is missing or not location-managed, and lot follows the
     * org-level enablelot flag.
     */
    public void entryGridBindData(EntryGridBindDataEvent e) {
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
        if(costAccount == null){
            return;
        }
        boolean ennableStd = costAccount.getBoolean("enablestandardcost");
        boolean calByCostElement = ParamsHelper.getCostElementByCostAccount(costAccount.getLong("id"));
        RowDataEntity[] rows = e.getRows();
        for (RowDataEntity row : rows) {
            int rowIdx = row.getRowIndex();
            DynamicObject dataEntity = row.getDataEntity();
            this.setEnable4SingleEntry(calByCostElement, ennableStd, rowIdx, dataEntity);
            if (dataEntity.getLong("srcbilltype_id") == initCalBillType) {
                this.getView().setEnable(Boolean.FALSE, rowIdx, new String[]{STORAGEORGUNIT, MATERIAL, ASSIST, LOT, WAREHOUSE, LOCATION,OWNER, INVTYPE,INVSTATUS,PROJECT,BASEQTY,YEARINQTY,YEARISSUEQTY});
            } else {
                DynamicObject materialInfo = dataEntity.getDynamicObject(MATERIAL);
                DynamicObject storageorgunit = dataEntity.getDynamicObject(STORAGEORGUNIT);
                if(materialInfo == null || storageorgunit == null){
                    this.getView().setEnable(Boolean.FALSE, rowIdx, new String[]{ASSIST, LOT });
                    continue;
                }
                boolean isuseauxpty = materialInfo.getBoolean("isuseauxpty");
                this.getView().setEnable(Boolean.valueOf(isuseauxpty), rowIdx, new String[]{ASSIST});
                DynamicObject warehouse = dataEntity.getDynamicObject(WAREHOUSE);
                if(warehouse == null || !warehouse.getBoolean("isopenlocation")){
                    this.getView().setEnable(Boolean.FALSE, rowIdx, new String[]{LOCATION });
                }
                // Reads the material's inventory settings for this storage org. When none exist,
                // assist and lot are disabled, even if assist was enabled just above.
                DynamicObject materialInvInfo = MaterialHelper.getMaterialInvInf4Org(materialInfo, "createorg,enablelot",storageorgunit.getLong("id"));
                if(materialInvInfo == null){
                    this.getView().setEnable(Boolean.FALSE, rowIdx, new String[]{ASSIST, LOT });
                    continue;
                }
                boolean enablelot = materialInvInfo.getBoolean("enablelot");
                this.getView().setEnable(Boolean.valueOf(enablelot), rowIdx, new String[]{LOT });

            }
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        this.getModel().setValue("bizbillid", 0L);
        this.getModel().setValue("bizentityobject", "");
        this.getModel().setValue(BIZDATE,DateUtils.getDayStartTime(new Date()));
        this.bizDateChanged();
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entryColl.size(); i++) {
            getModel().setValue("bizbillentryid", 0L, i);
            getModel().setValue("srcbilltype", null, i);
            getModel().setValue("srcbizentityobject", "", i);
            getModel().setValue("srcbillid", 0L, i);
            getModel().setValue("srcbillentryid", 0L, i);
            getModel().setValue("srcbillnum", "", i);
            getModel().setValue("srcentryseq", 0L, i);
            
            DynamicObject wbs = (DynamicObject) this.getModel().getValue("wbs",i);
            if(null != wbs){
                Boolean enable = wbs.getBoolean("enable");
                // A WBS whose enable flag is null or false is cleared rather than carried into the
                // copy.
                if(null == enable || !enable){
                    this.getModel().setValue("wbs",null,i);                    
                }
            }
        }
        //处理分录物料、计价范围、计价维度、成本类型变化后的影响；
        this.dealChange();
    }

    /**
     * Recomputes pricing range and accounting type for all rows on the full data entity, then
     * rebuilds every row's sub-entry. The order matters because handleSubEntry chooses builders by
     * the accounting type just written.
     */
    private void dealChange() {
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
        AccountType4CostAdjustHelper helper = new AccountType4CostAdjustHelper(new DynamicObject[]{this.getModel().getDataEntity(true)});
        helper.handleCalRangeAccType4InitBill();
        this.handleSubEntry(costAccount);
    }

    /**
     * A row index of 0 or more refreshes that row only. A negative index refreshes every entry
     * row, each with the account's standard-cost flag.
     */
    private void setEnable4Entry(DynamicObject costAccount, boolean calByCostEle, int rowIdx) {
        boolean enableStd = costAccount.getBoolean("enablestandardcost");
        if (rowIdx >= 0) {
            this.setEnable4SingleEntry(calByCostEle,enableStd, rowIdx, (DynamicObject) this.getModel().getEntryEntity(ENTRY).get(rowIdx));
        } else {
            DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRY);
            for (int i = 0; i < entrys.size(); ++i) {
                DynamicObject entry = (DynamicObject)entrys.get(i);
                this.setEnable4SingleEntry(calByCostEle,enableStd, i, entry);
            }
        }
    }

    /**
     * Decides which money fields of one row are editable. Cost-element accounts lock all of them.
     * Otherwise, a non-gift standard row locks price and amount but opens the variance and yearly
     * cost fields. A non-gift other row does the reverse and also locks createtype, and gift rows
     * only lock fields. createtype is finally locked when costdiff is zero. Example: no cost
     * element, standard row, not a gift, costdiff 0 gives price, amount and createtype locked and
     * variances open.
     */
    private void setEnable4SingleEntry(boolean calByCostEle, boolean enableStd, int i, DynamicObject entry) {
        String accountType = entry.getString(ACCOUNTTYPE);
        if (calByCostEle) {
            this.getView().setEnable(Boolean.FALSE, i, new String[]{PRICE, AMOUNT,COSTDIFF,YEARINCOST,YEARINCOSTDIFF, YEARISSUECOST,YEARISSUECOSTDIFF});
        } else {
            if(!entry.getBoolean(ISPRESENT)){
                if(InitCalBillHelper.isStd(enableStd,accountType)){
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{PRICE, AMOUNT});
                    this.getView().setEnable(Boolean.TRUE, i, new String[]{COSTDIFF,YEARINCOST,YEARINCOSTDIFF, YEARISSUECOST,YEARISSUECOSTDIFF});
                }else{
                    this.getView().setEnable(Boolean.TRUE, i, new String[]{PRICE, AMOUNT,YEARINCOST, YEARISSUECOST});
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{COSTDIFF,YEARINCOSTDIFF, YEARISSUECOSTDIFF,CREATETYPE});
                }
            }else{
                if(InitCalBillHelper.isStd(enableStd,accountType)){
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{ COSTDIFF,YEARINCOST,YEARINCOSTDIFF, YEARISSUECOST,YEARISSUECOSTDIFF});
                }else{
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{PRICE, AMOUNT, YEARINCOST, YEARISSUECOST});
                }
            }
        }
        BigDecimal costDiff = entry.getBigDecimal(COSTDIFF);
        if(costDiff.compareTo(BigDecimal.ZERO) == 0){
            this.getView().setEnable(Boolean.FALSE, i, new String[]{CREATETYPE});
        }
    }

    /**
     * Handles three toolbar keys. bar_getinvbegindata fetches inventory opening data. Unsubmit and
     * unaudit reapply entry and sub-entry locks using the first row's accounting type. batchfill
     * is applied to the entry grid by BatchFillEntryHelper.
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("bar_getinvbegindata".equals(itemKey)) {
            this.getInvBeginData();
        }else if("bar_unsubmit".equals(itemKey) || "bar_unaudit".equals(itemKey)){
            // A cost account is required here, since its id is read right after.
            DynamicObject costaccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
            boolean isStd = InitCalBillHelper.isStd(costaccount, (String)this.getModel().getValue(ACCOUNTTYPE, 0));
            boolean calByCostElement = ParamsHelper.getCostElementByCostAccount(costaccount.getLong("id"));
            setEnableEntry(this.getModel().getEntryEntity(ENTRY).size(), calByCostElement);
            setEnable4SubEntry(this.getModel().getEntryEntity(SUBENTRY).size(), isStd,calByCostElement);
        }else if("batchfill".equals(itemKey)){
            BatchFillEntryHelper batchFillHelper = new BatchFillEntryHelper();
            batchFillHelper.batchFill(this.getView(), ENTRY);
        }
    }

    /**
     * Replaces all entry rows with inventory opening balances. Checks run in order: cal org and
     * cost account present, account type not B, a start period set, initialization not ended, no
     * saved cal_initbill for the account, and at least one owner in the accounting system. Each
     * failure throws a business error.
     */
    private void getInvBeginData() {
        DynamicObject calOrg = (DynamicObject) this.getModel().getValue("calorg");
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (calOrg == null && costAccount == null) {
            throw new KDBizException(ResManager.loadKDString("请录入核算组织、成本账簿后再获取库存期初数据。", "InitCalBillEditPlugin_4", "fi-cal-formplugin", new Object[0]));
        } else if (calOrg == null) {
            throw new KDBizException(ResManager.loadKDString("请录入核算组织后再获取库存期初数据。", "InitCalBillEditPlugin_5", "fi-cal-formplugin", new Object[0]));
        } else if (costAccount == null) {
            throw new KDBizException(ResManager.loadKDString("请录入成本账簿后再获取库存期初数据。", "InitCalBillEditPlugin_6", "fi-cal-formplugin", new Object[0]));
        } else {
            String accountcosttype = costAccount.getString("accountcosttype");
            if ("B".equals(accountcosttype)) {
                throw new KDBizException(ResManager.loadKDString("集团账仅支持手工新增或导入初始核算单。", "InitCalBillEditPlugin_26", "fi-cal-formplugin", new Object[0]));
            } else {
                long costAccountId = costAccount.getLong("id");
                String costAccName = costAccount.getString("name");
                DynamicObject startPeriod = PeriodHelper.getStartPeriod(costAccountId);
                if (startPeriod == null) {
                    String errorMsg = String.format(ResManager.loadKDString("请设置成本账簿“%1$s”的启用期间后再获取库存期初数据。", "InitCalBillEditPlugin_7", "fi-cal-formplugin", new Object[0]), costAccName);
                    throw new KDBizException(errorMsg);
                } else {
                    QFilter initBillFilter = new QFilter("costAccount", "=", costAccount.getLong("id"));
                    // Any saved initial bill for this cost account blocks the bulk fetch,
                    // including this bill once it has been saved.
                    DynamicObjectCollection initBills = QueryServiceHelper.query("cal_initbill", "id", new QFilter[]{initBillFilter});
                    if (PeriodHelper.isEndInit(costAccountId)) {
                        String errorMsg = MessageFormat.format(ResManager.loadKDString("成本账簿“{0}”已结束初始化，不允许新增初始核算单。", "InitCalBillEditPlugin_8", "fi-cal-formplugin", new Object[0]), costAccName);
                        throw new KDBizException(errorMsg);
                    } else if (initBills.size() > 0) {
                        String errorMsg = MessageFormat.format(ResManager.loadKDString("成本账簿“{0}”已存在初始核算单，不允许从库存批量获取期初数据。", "InitCalBillEditPlugin_9", "fi-cal-formplugin", new Object[0]), costAccName);
                        throw new KDBizException(errorMsg);
                    } else {
                        Long[] owners = AccountingSysHelper.getOwners(costAccountId);
                        if (owners.length == 0) {
                            String errorMsg = MessageFormat.format(ResManager.loadKDString("成本账簿“{0}”的核算体系中未设置记账范围。", "InitCalBillEditPlugin_10", "fi-cal-formplugin", new Object[0]), costAccName);
                            throw new KDBizException(errorMsg);
                        } else {
                            ScmFetchParam params = new ScmFetchParam();
                            // The fetch ends at the begin date of the account's start period. It
                            // is limited to storage orgs under the cal org and to the accounting
                            // system's owners.
                            Date accBeginDate = startPeriod.getDate("begindate");
                            params.setEnddate(accBeginDate);
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(accBeginDate);
                            params.setStorageOrgIds(OrgHelper.getStorageOrgUnitByCalOrg(calOrg.getLong("id")));
                            params.setOwners(owners);

                            //获取库存期初数据
                            ScmFetchHelper scmFetchHelper = new ScmFetchHelper(params);
                            DataSet scmDs = scmFetchHelper.fetchScmData();
                            // An empty result only shows a tip. Existing rows are kept because
                            // deletion happens later.
                            if (scmDs.isEmpty()) {
                                this.getView().showTipNotification(ResManager.loadKDString("库存期初数据为空。", "InitCalBillEditPlugin_12", "fi-cal-formplugin", new Object[0]));
                                return;
                            } else {
                                //生成分录
                                TableValueSetter tableSetter = new TableValueSetter(new String[0]);
                                AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
                                for (String fieldName : calDimFields) {
                                    tableSetter.addField(fieldName,new Object[0]);
                                }
                                tableSetter.addField("srcbilltype",new Object[0]);
                                int size = calDimFields.length;
                                Object[] values = new Object[size + 1];
                                // Between beginInit and endInit the model is in init mode, so the
                                // batch insert and the field writes below do not fire
                                // propertyChanged for each value.
                                model.beginInit();
                                for (Row row : scmDs) {
                                    for (int i = 0; i < size; ++i) {
                                        values[i] = row.get(invDimFields[i]);
                                    }
                                    values[size] = initCalBillType;
                                    tableSetter.addRow(values);
                                }
                                int rowCount = tableSetter.getCount();
                                // Existing rows are deleted first, so the fetch replaces the entry
                                // instead of appending to it.
                                this.getModel().deleteEntryData(ENTRY);
                                long beginCreateTime = System.currentTimeMillis();
                                model.batchCreateNewEntryRow(ENTRY, tableSetter);
                                // Each new row takes the header book date as stockindate. Rows
                                // still carrying id 0 get an id from the t_cal_initbillentry
                                // generator, so later per-row logic has a real entry id.
                                Date bookdate = model.getDataEntity().getDate("bookdate");
                                DynamicObjectCollection entrys = model.getEntityEntity(ENTRY);

                                IDGenerator eIdGenerator = new IDGenerator("t_cal_initbillentry");
                                for(DynamicObject entry : entrys){
                                    entry.set("stockindate",bookdate);
                                    long entryId = entry.getLong("id");
                                    if(entryId == 0){
                                        entry.set("id",eIdGenerator.getId());
                                    }
                                }
                                logger.info("获取库存期初数据：" + rowCount + "条，生成分录耗时：" + (System.currentTimeMillis() - beginCreateTime) + "ms");
                                model.endInit();

                                long handleStartTime = System.currentTimeMillis();
                                // After init mode ends, ranges and accounting types are derived
                                // for the new rows and sub-entries are rebuilt, the same steps as
                                // dealChange. The grid is redrawn afterwards.
                                AccountType4CostAdjustHelper helper = new AccountType4CostAdjustHelper(new DynamicObject[]{this.getModel().getDataEntity(true)});
                                helper.handleCalRangeAccType4InitBill();
                                this.handleSubEntry(costAccount);
                                logger.info("处理计价方法耗时：" + (System.currentTimeMillis() - handleStartTime) + "ms");
                                this.getView().updateView(ENTRY);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Rebuilds the sub-entry of every entry row. It stops with a tip when no local currency is
     * set, and returns without changes when no row has a material. Standard cost info,
     * assist-priced materials and dimensions with material version are queried once for the rows
     * treated as standard. Each row is then cleared and rebuilt by one of four builders, chosen by
     * the cost-element flag and the row's standard-cost status. Materials without standard cost
     * are gathered and reported in one error at the end.
     */
    private void handleSubEntry(DynamicObject costAccount) {
        IDataModel model = getModel();
        DynamicObject localCurrency = (DynamicObject) model.getValue(LOCALCURRENCY);
        if(localCurrency == null){
            this.getView().showTipNotification(ResManager.loadKDString("本位币为空。", "InitCalBillEditPlugin_0", "fi-cal-formplugin", new Object[0]));
            return;
        }
        DynamicObjectCollection entrys = model.getEntryEntity(ENTRY);
        int entrySize = entrys.size();
        // 判断分录中是否存在物料
        Set<Long> materialSet = new HashSet(1);
        boolean enableStd = costAccount.getBoolean("enablestandardcost");
        Set<Long> stdMaterialSet ;

        if (enableStd) {
            stdMaterialSet = new HashSet(entrySize);
        } else {
            stdMaterialSet = new HashSet(512);
        }
        Set<Long> calDimensionIdSet = new HashSet(16);
        for (DynamicObject entry : entrys) {
            long materialId = entry.getLong("material_id");
            if (materialSet.isEmpty()&& materialId != 0) {
                materialSet.add(materialId);
            }
            // 标准成本为全部或分录中是不是标准成本
            if (!enableStd && !AccountTypeEnum.STANDARDCOST.getValue().equals(entry.getString(ACCOUNTTYPE))) {
                continue;
            }
            stdMaterialSet.add(materialId);
            calDimensionIdSet.add(entry.getLong("caldimension_id"));
        }

        if(materialSet.isEmpty()){
            return;
        }

        DynamicObject[] bills = new DynamicObject[]{getModel().getDataEntity()};
        Map<String, List<MaterialCostInfo>> costInfoMap = new HashMap(16);
        Set<Long> assistEffectPriceMatIds = new HashSet(16);
        Set<Long> hasMatVerCalDimIds = new HashSet(16);
        // When no row is standard, the maps stay empty and no cost query runs.
        if (!stdMaterialSet.isEmpty()) {
            costInfoMap = InitCalBillHelper.queryCostInfo(bills);
            assistEffectPriceMatIds = InitCalBillHelper.cacheAssistAffectPriceMatIds(stdMaterialSet);
            hasMatVerCalDimIds = InitCalBillHelper.cacheCalDimSetHasMatVer(calDimensionIdSet);
        }

        StringBuilder errMaterialSb = new StringBuilder();
        //添加型号专用
        StringBuilder errMaterialSb4Mversion = new StringBuilder();
        int amtprecision = localCurrency.getInt("amtprecision");
        //bos品第参数
        boolean calByCostElement = ParamsHelper.getCostElementByCostAccount(costAccount.getLong("id"));
        List<Long[]> allElement = CostElementHelper.getAllCostEle4InitBill();
        for (int rowIndex = 0; rowIndex < entrySize; rowIndex++) {
            //设置当前分录行号
            getModel().setEntryCurrentRowIndex(ENTRY,rowIndex);
            DynamicObject entry = (DynamicObject) entrys.get(rowIndex);
            DynamicObjectCollection subEntryColl = entry.getDynamicObjectCollection(SUBENTRY);
            // Old sub lines are cleared so each rebuild starts from an empty sub-entry.
            subEntryColl.clear();
            BigDecimal entryQty = entry.getBigDecimal(BASEQTY);
            if (calByCostElement) {
                if (InitCalBillHelper.isStd(enableStd,entry.getString(ACCOUNTTYPE))) {
                    // Standard row under cost element: lines are built from standard cost info.
                    // Sub price is then locked when the account enables standard cost, and sub
                    // amount is locked in every case, using each line's index within this row's
                    // sub-entry.
                    buildSubEntry4Std(model, costInfoMap, assistEffectPriceMatIds, hasMatVerCalDimIds, errMaterialSb, amtprecision, 0, allElement, entry, entryQty,true,costAccount,errMaterialSb4Mversion);
                    if(enableStd){
                        DynamicObjectCollection subEntryColl4Std = entry.getDynamicObjectCollection("subentryentity");
                        for (int i = 0; i < subEntryColl4Std.getRowCount(); i++) {
                            this.getView().setEnable(Boolean.FALSE, i, new String[]{SUBPRICE });
                        }
                    }
                    DynamicObjectCollection subEntryColl4Std = entry.getDynamicObjectCollection("subentryentity");
                    for (int i = 0; i < subEntryColl4Std.getRowCount(); i++) {
                        this.getView().setEnable(Boolean.FALSE, i, new String[]{SUBAMOUNT });
                    }
                } else {
                    // Non-standard row under cost element: entry price and amount are cleared, and
                    // the sub-entry is built from the list returned by getAllCostEle4InitBill.
                    getModel().setValue(PRICE, null, rowIndex);
                    getModel().setValue(AMOUNT, null, rowIndex);
                    InitCalBillHelper.buildSubEntry4CalbyEle(entry, this.getModel(), allElement);
                }
            } else {
                if (InitCalBillHelper.isStd(enableStd,entry.getString(ACCOUNTTYPE))) {
                    buildSubEntry4Std(model, costInfoMap, assistEffectPriceMatIds, hasMatVerCalDimIds, errMaterialSb, amtprecision, 0, allElement, entry, entryQty,false,costAccount,errMaterialSb4Mversion);
                } else {
                    InitCalBillHelper.buildSubEntry4NotStdNotbyEle(entry,this.getModel(), costAccount);
                }
            }
        }
        // When some materials lack cost info, the cost type is resolved from the bill's audit
        // date, account, cal org, storage org, accounting type and book date. Any resolution error
        // is shown for this bill's bizbillid and processing stops. Otherwise the first returned
        // cost type supplies the name used in the message, with id 0 when none is returned.
        if(errMaterialSb.length() > 0){
            Map<Long,SynBillErrInfo> errMap = new HashMap<Long,SynBillErrInfo>(16);
            Set<Long> costTypeIdSet = CostTypeHelper.getCostTypeByOrgAndBookDate(bills,
                    new String[]{"auditdate", "costaccount", "calorg","storageorgunit","accounttype","bookdate"},
                    errMap,1);
            if(errMap.size() > 0){
                this.getView().showTipNotification(errMap.get(bills[0].getLong("bizbillid")).getErrorMsg());
                return;
            }
            long costtypeId = 0L;
            if(costTypeIdSet != null && costTypeIdSet.size() > 0){
                costtypeId = costTypeIdSet.iterator().next();
            }
            DynamicObject costtype = BusinessDataServiceHelper.loadSingle(costtypeId, "cad_costtype", "name");
            String costtypeName = null;
            if(costtype != null){
                costtypeName = costtype.getString("name");
            }
            String errMsg = errMaterialSb.toString();
            // Example: the buffer 【A】【B】 and cost type T give a message naming materials 【A】【B】
            // and cost type T. When versioned materials were also collected, their names are
            // appended with a note that the inventory fetch does not take material version.
            String content =String.format(ResManager.loadKDString(
                    "物料“%1$s”没有维护成本类型为“%2$s”的物料成本信息。",
                    "InitCalBillEditPlugin_23", "fi-cal-formplugin",new Object[0]),errMsg,costtypeName);
            errMsg = content;

            if (errMaterialSb4Mversion.length() > 0){
                String errMsg4Mversion = errMaterialSb4Mversion.toString();
                String msg = String.format(ResManager.loadKDString(
                        "%1$s。物料%2$s，已启用版本管理，目前获取库存期初不支持获取物料版本，请确认数量和物料成本信息是否正确。",
                        "InitCalBillEditPlugin_24", "fi-cal-formplugin",new Object[0]),errMsg, errMsg4Mversion);
                errMsg = msg;
            }

            this.getView().showErrorNotification(errMsg);
        }
    }

    /**
     * Fills one standard-cost row. With no cost info for the row, price and amount become zero,
     * the material name is added in brackets to the versioned or plain error buffer, and no lines
     * are built. Otherwise a builder creates the lines and returns the price, and amount is price
     * times quantity rounded half-up to the currency precision. A quantity of zero leaves amount
     * as it was. Example: price 12.345, quantity 3, precision 2 gives 37.035, which becomes 37.04.
     */
    private void buildSubEntry4Std(IDataModel model, Map<String, List<MaterialCostInfo>> costInfoMap,
                                   Set<Long> assistEffectPriceMatIds, Set<Long> hasMatVerCalDimIds,
                                   StringBuilder errMaterialSb, int amtprecision, long costtypeId, List<Long[]> allElement,
                                   DynamicObject entry, BigDecimal entryQty, boolean calByEle, DynamicObject costAccount, StringBuilder errMaterialSb4Mversion) {
        List<MaterialCostInfo> costInfoColl = InitCalBillHelper.getStdCostInfFromMap(costInfoMap, entry);
        if (costInfoColl == null || costInfoColl.isEmpty()) {
            entry.set(PRICE, BigDecimal.ZERO);
            entry.set(AMOUNT, BigDecimal.ZERO);
            DynamicObject material = entry.getDynamicObject(MATERIAL);
            boolean enablematerialversion = material.getBoolean("isenablematerialversion");
            if (enablematerialversion){
                errMaterialSb4Mversion.append("【").append(material.getString("name")).append("】");
            } else {
                errMaterialSb.append("【").append(material.getString("name")).append("】");
            }
            return;
        } else {
            BigDecimal price ;
            if(calByEle){
                price = InitCalBillHelper.buildSubEntry4StdCalbyEle(entry,model, costInfoColl,allElement);
            }else{
                price = InitCalBillHelper.buildSubEntry4StdNotCalbyEle(entry, model, costInfoColl, costAccount);
            }

            // Values are set on the data entity directly, so no propertyChanged handler reacts to
            // them.
            entry.set(PRICE, price);
            if(entryQty.compareTo(BigDecimal.ZERO) != 0){
                entry.set(AMOUNT, price.multiply(entryQty).setScale(amtprecision, RoundingMode.HALF_UP));
            }

        }

    }

    /**
     * Dispatches a field change by its key. rowIndex is the row of the first change: an entry row
     * for entry fields, or a sub line of the current entry row for sub-entry fields. Sub-entry
     * cost and variance keys are passed together with the matching entry key, and
     * subCostOrDiffChanged applies the change to that entry field.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        int rowIndex = ((ChangeData[]) e.getChangeSet())[0].getRowIndex();
        if (COSTACCOUNT.equals(key)) {
            this.costAccountChanged(e);
        } else if (BIZDATE.equals(key)) {
            this.bizDateChanged();
        } else if (MATERIAL.equals(key)) {
            this.materialChanged(rowIndex);
        } else if (STORAGEORGUNIT.equals(key)) {
            this.storageorgunitChanged(rowIndex);
        } else if (WAREHOUSE.equals(key)) {
            this.warehouseChanged(rowIndex);
        } else if (LOCATION.equals(key)) {
            this.locationChanged(rowIndex);
        } else if (PRICE.equals(key)) {
            this.priceOrQtyChanged(rowIndex);
        } else if (BASEQTY.equals(key)) {
            this.baseQtyChanged(rowIndex);
        } else if (AMOUNT.equals(key)) {
            this.amountChanged(rowIndex);
        } else if (ACCOUNTTYPE.equals(key)) {
            this.acctypeChanged(rowIndex,e);
        } else if (OWNER.equals(key)) {
            this.ownerChanged(rowIndex);
        } else if (YEARINQTY.equals(key) || YEARISSUEQTY.equals(key)) {
            this.yearQtyChanged(rowIndex,key);
        } else if (SUBCOSTDIFF.equals(key)) {
            this.subCostOrDiffChanged(rowIndex,e,COSTDIFF);
        } else if (SUBYEARINCOSTDIFF.equals(key)) {
            this.subCostOrDiffChanged(rowIndex,e,YEARINCOSTDIFF);
        } else if (SUBYEARISSUECOSTDIFF.equals(key)) {
            this.subCostOrDiffChanged(rowIndex,e,YEARISSUECOSTDIFF);
        } else if (SUBYEARINCOST.equals(key)) {
            this.subCostOrDiffChanged(rowIndex,e,YEARINCOST);
        } else if (SUBYEARISSUECOST.equals(key)) {
            this.subCostOrDiffChanged(rowIndex,e,YEARISSUECOST);
        } else if(SUBPRICE.equals(key)){
            this.subPriceChanged(rowIndex);
        }else if(SUBAMOUNT.equals(key)){
            this.subAmountChanged(rowIndex);
        }else if(COSTDIFF.equals(key)){
            this.costdiffChanged(rowIndex);
        }else if(ASSIST.equals(key)){
            this.assistChanged(rowIndex,e);
        }else if(MVERSION.equals(key)){
            this.mversionChanged(rowIndex,e);
        }else if(ISPRESENT.equals(key)){
            this.ispresentChanged(rowIndex);
        }else if(TRACKNUMBER.equals(key)){
            this.tracknumberChanged(rowIndex,e);
        }else if(WBS.equals(key)){
            this.wbsChanged(rowIndex,e);
        }else if(CONFIGUREDCODE.equals(key)){
            this.configuredcodeChanged(rowIndex,e);
        }else if(PROJECT.equals(key)){
            //项目变化后，清空WBS
            getModel().setValue(WBS, null, rowIndex);
        }else if("costsubelement".equals(key)){
            DiffSubelementsHelper.subelementPropertyChanged(getModel(),e);
        }
    }

    /**
     * A version change matters only when the row has a material and a pricing dimension that
     * includes material version. In that case the row's standard cost is rebuilt.
     */
    private void mversionChanged(int rowIndex, PropertyChangedArgs e) {
        DynamicObject caldimension = (DynamicObject)this.getModel().getValue(CALDIMENSION, rowIndex);
        if(caldimension == null){
            return;
        }
        long caldimensionId = caldimension.getLong("id");
        DynamicObject materialInfo = (DynamicObject) this.getModel().getValue(MATERIAL, rowIndex);
        if(!InitCalBillHelper.calDimSetHasMatVer(caldimensionId) || materialInfo == null) {//如果维度不存在物料型号，不受型号的影响
            return;
        }
        this.affectCostFieldChanged(rowIndex,materialInfo);
    }

    /**
     * Ignores the change when the row has no material, or when old and new assist share an id. A
     * change to or from empty always counts. Example: empty to X rebuilds standard cost, while X
     * to X does not.
     */
    private void assistChanged(int rowIndex, PropertyChangedArgs e) {
        DynamicObject materialInfo = (DynamicObject) this.getModel().getValue(MATERIAL, rowIndex);
        if (materialInfo == null) {
            return;
        }
        ChangeData[] changeSet = e.getChangeSet();
        DynamicObject oldAssist = (DynamicObject)changeSet[0].getOldValue();
        DynamicObject newAssist = (DynamicObject)changeSet[0].getNewValue();
        if(oldAssist != null && newAssist != null ){
            if(oldAssist.getLong("id") == newAssist.getLong("id")){
                return;
            }
        }
        this.affectCostFieldChanged(rowIndex,materialInfo);
    }
    /**
     * Same rule as assistChanged, applied to the track number.
     */
    private void tracknumberChanged(int rowIndex, PropertyChangedArgs e) {
        DynamicObject materialInfo = (DynamicObject) this.getModel().getValue(MATERIAL, rowIndex);
        if (materialInfo == null) {
            return;
        }
        ChangeData[] changeSet = e.getChangeSet();
        DynamicObject oldtracknumber = (DynamicObject)changeSet[0].getOldValue();
        DynamicObject newtracknumber = (DynamicObject)changeSet[0].getNewValue();
        if(oldtracknumber != null && newtracknumber != null ){
            if(oldtracknumber.getLong("id") == newtracknumber.getLong("id")){
                return;
            }
        }
        this.affectCostFieldChanged(rowIndex,materialInfo);
    }

    /**
     * Uses the same id check as the other dimension handlers, but the project is matched to the
     * new WBS before the material check. The project therefore follows the WBS even on rows
     * without a material.
     */
    private void wbsChanged(int rowIndex, PropertyChangedArgs e) { 
        ChangeData[] changeSet = e.getChangeSet();
        DynamicObject oldWbs = (DynamicObject)changeSet[0].getOldValue();
        DynamicObject newWbs = (DynamicObject)changeSet[0].getNewValue();
        if(oldWbs != null && newWbs != null ){
            if(oldWbs.getLong("id") == newWbs.getLong("id")){
                return;
            }
        }
        //匹配项目
        CalWBSHelper.changeWBSWithProject(newWbs, rowIndex, this.getView(), PROJECT);
        DynamicObject materialInfo = (DynamicObject) this.getModel().getValue(MATERIAL, rowIndex);
        if (materialInfo == null) {
            return;
        }
        this.affectCostFieldChanged(rowIndex,materialInfo);
    }
    
       /**
        * Same rule as assistChanged, applied to the configured code.
        */
       private void configuredcodeChanged(int rowIndex, PropertyChangedArgs e) {
       DynamicObject materialInfo = (DynamicObject) this.getModel().getValue(MATERIAL, rowIndex);
       if (materialInfo == null) {
           return;
       }
       ChangeData[] changeSet = e.getChangeSet();
       DynamicObject oldconfiguredcode = (DynamicObject)changeSet[0].getOldValue();
       DynamicObject newconfiguredcode = (DynamicObject)changeSet[0].getNewValue();
        if(oldconfiguredcode != null && newconfiguredcode != null ){
           if(oldconfiguredcode.getLong("id") == newconfiguredcode.getLong("id")){
               return;
           }
       }
       this.affectCostFieldChanged(rowIndex,materialInfo);
   }
    
    

    /**
     * Recomputes a standard row's price after a dimension change; non-standard rows and bills
     * without a cost account are left alone. Amount is cleared but costdiff is kept, and lines are
     * rebuilt with saved per-subelement variances restored. The new price is set through setValue,
     * which fires propertyChanged so priceOrQtyChanged recalculates amount. createtype is then
     * locked and sub-entry locks are reapplied as standard.
     */
    private void affectCostFieldChanged(int rowIndex, DynamicObject materialInfo) {
        DynamicObject costAcc = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
        if(costAcc == null){
            return;
        }
        String accType = (String) this.getModel().getValue(ACCOUNTTYPE, rowIndex);
        if(costAcc == null){
            return;
        }
        boolean enableStd = costAcc.getBoolean("enablestandardcost");
        boolean isStd = InitCalBillHelper.isStd(enableStd,accType);
        if(!isStd){
            return;
        }
        this.clearFieldAndSetPrice(rowIndex, false);
        boolean calByCostElement = ParamsHelper.getCostElementByCostAccount(costAcc.getLong("id"));
        BigDecimal price = buildSubEntry(rowIndex, materialInfo, accType,calByCostElement,true);
        this.getModel().setValue(PRICE, price, rowIndex);
        this.getView().updateView(PRICE, rowIndex);
        this.getView().updateView(AMOUNT, rowIndex);
        this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{CREATETYPE });
        this.setEnable4SubEntry(this.getModel().getEntryRowCount(SUBENTRY), true,calByCostElement);
        this.getView().updateView(SUBENTRY);
    }

    /**
     * Cost-element accounts skip this, since their variance lives on sub lines. A zero variance
     * clears and locks createtype. Otherwise createtype opens and every sub line receives the
     * entry's full variance, not a share of it. Example: variance 50 with three lines sets each
     * sub_costdiff to 50.
     */
    private void costdiffChanged(int rowIndex) {
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
        boolean calByCostElement = ParamsHelper.getCostElementByCostAccount(costAccount.getLong("id"));
        if(calByCostElement){
            return;
        }
        DynamicObject entry = (DynamicObject) this.getModel().getEntryEntity(ENTRY).get(rowIndex);
        BigDecimal costDiff = entry.getBigDecimal(COSTDIFF);
        if(costDiff.compareTo(BigDecimal.ZERO) == 0){
            this.getModel().setValue(CREATETYPE,null,rowIndex);
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{CREATETYPE });
            return;
        }
        this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{CREATETYPE });
        DynamicObjectCollection subEntry = entry.getDynamicObjectCollection(SUBENTRY);
        this.getModel().beginInit();
        for (DynamicObject sub : subEntry) {
            sub.set(SUBCOSTDIFF, costDiff);
        }
        this.getModel().endInit();
    }

    /**
     * rowIndex is a sub line, and entryIdx is the current entry row that owns it. With sub
     * quantity zero, the entry price becomes the sum of all sub prices and amount is untouched.
     * Otherwise the sub amount is price times quantity rounded to the currency precision. Its
     * change is added to the entry amount, and entry price becomes amount divided by quantity at
     * scale 10. Example: quantity 4 and new price 2.5 take the sub amount from 8.00 to 10.00, so
     * entry amount 30 becomes 32 and price becomes 8.
     */
    private void subPriceChanged(int rowIndex){
        int entryIdx = this.getModel().getEntryCurrentRowIndex(ENTRY);
        DynamicObject subEntry = (DynamicObject) this.getModel().getEntryEntity(SUBENTRY).get(rowIndex);
        BigDecimal subQty = subEntry.getBigDecimal(SUBQTY);
        if(subQty.compareTo(BigDecimal.ZERO) == 0){
            BigDecimal price = BigDecimal.ZERO;
            for (DynamicObject entry :this.getModel().getEntryEntity(SUBENTRY)){
                price = price.add(entry.getBigDecimal(SUBPRICE));
            }
            this.getModel().beginInit();
            DynamicObject entry = (DynamicObject)subEntry.getParent();
            entry.set(PRICE, price);
            this.getModel().endInit();
            this.getView().updateView(PRICE, entryIdx);
            return;
        }
        BigDecimal subPrice = (BigDecimal)this.getModel().getValue(SUBPRICE,rowIndex);
        BigDecimal oldSubAmount = subEntry.getBigDecimal(SUBAMOUNT);
        DynamicObject localCurrency = (DynamicObject) this.getModel().getValue(LOCALCURRENCY);
        int amtPrecision = localCurrency.getInt("amtprecision");
        BigDecimal newSubAmount = subPrice.multiply(subQty).setScale(amtPrecision,RoundingMode.HALF_UP);
        // Written to the data entity directly, so subAmountChanged does not fire and the view is
        // refreshed by hand below.
        subEntry.set(SUBAMOUNT, newSubAmount);
        BigDecimal subAmountDiff = newSubAmount.subtract(oldSubAmount);
        DynamicObject entry = (DynamicObject)subEntry.getParent();
        BigDecimal newEntryAmount = entry.getBigDecimal(AMOUNT).add(subAmountDiff);
        entry.set(AMOUNT,newEntryAmount);
        // Dividing by the sub quantity gives the entry price because baseQtyChanged copies the
        // entry quantity onto every sub line.
        entry.set(PRICE,newEntryAmount.divide(subQty,10,RoundingMode.HALF_UP));
        this.getView().updateView(SUBAMOUNT, rowIndex);
        this.getView().updateView(PRICE, entryIdx);
        this.getView().updateView(AMOUNT, entryIdx);
    }

    //金额输入时要重新计算单价.金额和数量维护的时候可能相关的金额和单价要变化。
    private void subAmountChanged(int rowIndex){
        // Sub price becomes amount divided by quantity at scale 10, or zero when quantity is zero.
        // With zero quantity, entry price and amount become sums over the sub lines. Otherwise the
        // previous amount is rebuilt from the old price, and the difference is added to the entry.
        // Example: old price 2, quantity 4 and new amount 10 give a difference of 2, so entry 30
        // becomes 32 and price becomes 8.
        int entryIdx = this.getModel().getEntryCurrentRowIndex(ENTRY);
        DynamicObject subEntry = (DynamicObject) this.getModel().getEntryEntity(SUBENTRY).get(rowIndex);
        BigDecimal subQty = subEntry.getBigDecimal(SUBQTY);
        BigDecimal subAmount = (BigDecimal)this.getModel().getValue(SUBAMOUNT, rowIndex);
        BigDecimal subPrice = BigDecimal.ZERO.compareTo(subQty) == 0 ? BigDecimal.ZERO: subAmount.divide(subQty,10,RoundingMode.HALF_UP);
        // The old price is captured before it is overwritten, because the old amount is derived
        // from it below.
        BigDecimal oldPrice = subEntry.getBigDecimal(SUBPRICE);
        this.getModel().beginInit();
        subEntry.set(SUBPRICE, subPrice);
        this.getModel().endInit();
        this.getView().updateView(SUBPRICE, rowIndex);
        if(subQty.compareTo(BigDecimal.ZERO) == 0){
            BigDecimal price = BigDecimal.ZERO;
            for (DynamicObject entry :this.getModel().getEntryEntity(SUBENTRY)){
                price = price.add(entry.getBigDecimal(SUBPRICE));
            }

            BigDecimal amount = BigDecimal.ZERO;
            for (DynamicObject entry :this.getModel().getEntryEntity(SUBENTRY)){
                amount = amount.add(entry.getBigDecimal(SUBAMOUNT));
            }

            this.getModel().beginInit();
            DynamicObject entry = (DynamicObject)subEntry.getParent();
            entry.set(PRICE, price);
            entry.set(AMOUNT,amount);
            this.getModel().endInit();
            this.getView().updateView(PRICE, entryIdx);
            this.getView().updateView(AMOUNT, entryIdx);
            return;
        }
        BigDecimal curSubAmount = (BigDecimal)this.getModel().getValue(SUBAMOUNT,rowIndex);
        DynamicObject localCurrency = (DynamicObject) this.getModel().getValue(LOCALCURRENCY);
        int amtPrecision = localCurrency.getInt("amtprecision");
        BigDecimal oldSubAmount = oldPrice.multiply(subQty).setScale(amtPrecision,RoundingMode.HALF_UP);
        BigDecimal subAmountDiff = curSubAmount.subtract(oldSubAmount);
        DynamicObject entry = (DynamicObject)subEntry.getParent();
        BigDecimal newEntryAmount = entry.getBigDecimal(AMOUNT).add(subAmountDiff);
        entry.set(AMOUNT,newEntryAmount);
        entry.set(PRICE,newEntryAmount.divide(subQty,10,RoundingMode.HALF_UP));
        this.getView().updateView(PRICE, entryIdx);
        this.getView().updateView(AMOUNT, entryIdx);
    }

    /**
     * Adds the change of a sub-line value to the entry field named by key, treating null as zero.
     * The entry index is the parent's seq minus one. Example: sub_costdiff going from 10 to 25
     * raises entry costdiff from 40 to 55. For the variance key, createtype opens when any sub
     * line of the current row has a nonzero variance, and is cleared and locked otherwise.
     * Sub-entry locks are then reapplied.
     */
    private void subCostOrDiffChanged(int rowIndex,PropertyChangedArgs e,String key){
        DynamicObject subEntry = (DynamicObject) this.getModel().getEntryEntity(SUBENTRY).get(rowIndex);
        ChangeData[] valueSet = e.getChangeSet();
        BigDecimal newValue = DecimalHelper.getNotNullDecimal((BigDecimal)valueSet[0].getNewValue());
        BigDecimal oldValue = DecimalHelper.getNotNullDecimal((BigDecimal)valueSet[0].getOldValue());
        BigDecimal diff = newValue.subtract(oldValue);
        DynamicObject entry = (DynamicObject)subEntry.getParent();
        BigDecimal entryValue = entry.getBigDecimal(key);
        entry.set(key,entryValue.add(diff));
        int entryIdx = entry.getInt("seq") - 1;
        this.getView().updateView(key, entryIdx);
        //根据子分录价差控制创建方式是否可编辑
        DynamicObjectCollection subEntrys = this.getModel().getEntryEntity(SUBENTRY);
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
        boolean calByCostElement = ParamsHelper.getCostElementByCostAccount(costAccount.getLong("id"));
        boolean isStd = InitCalBillHelper.isStd(costAccount,entry.getString(ACCOUNTTYPE));
        if(SUBCOSTDIFF.equals(key) || COSTDIFF.equals(key)){
            boolean createTypeEnable = false;
            for(DynamicObject subEnt : subEntrys){
                BigDecimal subcostDiff = subEnt.getBigDecimal(SUBCOSTDIFF);
                if(subcostDiff.compareTo(BigDecimal.ZERO) != 0){
                    createTypeEnable = true;
                    break;
                }
            }
            if(createTypeEnable){
                this.getView().setEnable(Boolean.TRUE, entryIdx, new String[]{CREATETYPE });
            }else{
                this.getModel().setValue(CREATETYPE,null,entryIdx);
                this.getView().setEnable(Boolean.FALSE, entryIdx, new String[]{CREATETYPE });
            }
        }
        this.setEnable4SubEntry(subEntrys.size(), isStd,calByCostElement);
    }

    //年度数量变化时同步到子分录
    private void yearQtyChanged(int rowIndex,String key){
        // Copies the entry's yearly quantity into the sub field with a sub_ prefix on every line,
        // so yearinqty fills sub_yearinqty. A row without lines is left as is.
        DynamicObject entry = (DynamicObject) this.getModel().getEntryEntity(ENTRY).get(rowIndex);
        DynamicObjectCollection subEntryColl = entry.getDynamicObjectCollection(SUBENTRY);
        if(subEntryColl == null || subEntryColl.isEmpty()){
            return;
        }
        Object yearFieldValue = entry.getBigDecimal(key);
        for (DynamicObject subEntry : subEntryColl) {
            subEntry.set("sub_"+key,yearFieldValue);
        }
        this.getView().updateView(SUBENTRY);
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
        boolean calByCostElement = ParamsHelper.getCostElementByCostAccount(costAccount.getLong("id"));
        boolean isStd = InitCalBillHelper.isStd(costAccount,entry.getString(ACCOUNTTYPE));
        this.setEnable4SubEntry(subEntryColl.size(), isStd,calByCostElement);
    }

    /**
     * Range and accounting type are derived again because setAccountType reads the row's current
     * divide basis values.
     */
    private void ownerChanged(int rowIndex){
        this.setAccountType(rowIndex);
    }

    /**
     * 计价方法在标准成本与其他方法之间切换时，重建子分录并刷新单价、金额和价差
     */
    private void acctypeChanged(int rowIndex,PropertyChangedArgs e){
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
        DynamicObject material = (DynamicObject)this.getModel().getValue(MATERIAL,rowIndex);
        if(costAccount == null || material == null){
            return;
        }
        boolean enableStd = costAccount.getBoolean("enablestandardcost");
        // Accounts with standard cost enabled keep their sub-entries on a type change.
        if(enableStd){
            return;
        }
        ChangeData[] changeSet = e.getChangeSet();
        boolean calByCostElement = ParamsHelper.getCostElementByCostAccount(costAccount.getLong("id"));
        // A switch between two non-standard types only refreshes the row's locks. Lines are
        // rebuilt only when the row moves to or from standard cost.
        if(!AccountTypeEnum.STANDARDCOST.getValue().equals(changeSet[0].getOldValue()) &&
                !AccountTypeEnum.STANDARDCOST.getValue().equals(changeSet[0].getNewValue()) ){
            this.setEnable4Entry(costAccount,calByCostElement,rowIndex);
            return;
        }

        String accType = (String) this.getModel().getValue(ACCOUNTTYPE, rowIndex);
        BigDecimal price = buildSubEntry(rowIndex, material, accType,calByCostElement,false);
        DynamicObject curEntry = (DynamicObject) this.getModel().getEntryEntity(ENTRY).get(rowIndex);
        DynamicObjectCollection subEntrys = curEntry.getDynamicObjectCollection(SUBENTRY);
        // Leaving standard cost clears price, amount and variances. Entering it sets the price
        // from the rebuilt lines.
        if(!AccountTypeEnum.STANDARDCOST.getValue().equals(accType)){
            this.getModel().setValue(PRICE, null, rowIndex);
            this.getModel().setValue(AMOUNT, null, rowIndex);
            this.getModel().setValue(COSTDIFF, null, rowIndex);
            this.getModel().setValue(YEARINCOSTDIFF, null, rowIndex);
            this.getModel().setValue(YEARISSUECOSTDIFF, null, rowIndex);
        }else{
            this.getModel().setValue(PRICE, price, rowIndex);
            this.getView().updateView(PRICE, rowIndex);
        }
        this.getView().updateView(SUBENTRY);
        this.setEnable4Entry(costAccount, calByCostElement, rowIndex);
        this.setEnable4SubEntry(subEntrys.size(), InitCalBillHelper.isStd(enableStd,accType),calByCostElement);
    }

    /**
     * Recomputes amount first, then copies the new quantity onto every sub line. A line with zero
     * price but a nonzero amount gets price equal to amount over quantity. Any other line gets
     * amount equal to price times quantity, rounded to the currency precision. Example: price 0,
     * amount 90, quantity 3 gives price 30; price 1.5, quantity 3 gives amount 4.50. Under cost
     * element, the entry amount then becomes the rounded sum of sub amounts.
     */
    private void baseQtyChanged(int rowIndex) {
        this.priceOrQtyChanged(rowIndex);//处理更改单价或数量时的部分金额、价格处理
        BigDecimal baseQty = (BigDecimal)this.getModel().getValue(BASEQTY,rowIndex);
        DynamicObjectCollection subEntryColl = ((DynamicObject) this.getModel().getEntryEntity(ENTRY).get(rowIndex)).getDynamicObjectCollection(SUBENTRY);
        if(subEntryColl == null || subEntryColl.isEmpty()){
            return;
        }
        DynamicObject localCurrency = (DynamicObject) this.getModel().getValue(LOCALCURRENCY);
        //子分录的数量已分录的数量为准，然后根据输入的金额计算单价。
        for (DynamicObject subEntry :subEntryColl) {
            subEntry.set(SUBQTY, baseQty);
            BigDecimal subEntryPrice = subEntry.getBigDecimal(SUBPRICE);
            if(BigDecimal.ZERO.compareTo(subEntryPrice) == 0){
                BigDecimal subAmountValue = subEntry.getBigDecimal(SUBAMOUNT);
                if(BigDecimal.ZERO.compareTo(subAmountValue) != 0 && BigDecimal.ZERO.compareTo(baseQty) != 0){
                    subEntry.set(SUBPRICE,subAmountValue.divide(baseQty,10,RoundingMode.HALF_UP));
                }
            }else{
                subEntry.set(SUBAMOUNT,subEntryPrice.multiply(baseQty).setScale(localCurrency.getInt("amtprecision"),RoundingMode.HALF_UP));
            }
        }
        this.getView().updateView(SUBENTRY);

        DynamicObject costaccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
        boolean isStd = InitCalBillHelper.isStd(costaccount, (String)this.getModel().getValue(ACCOUNTTYPE, rowIndex));
        boolean calByCostElement = ParamsHelper.getCostElementByCostAccount(costaccount.getLong("id"));

        if(calByCostElement){
            BigDecimal amount = BigDecimal.ZERO;
            for (DynamicObject subEntry : subEntryColl) {
                amount = amount.add(subEntry.getBigDecimal(SUBAMOUNT));
            }
            amount = amount.setScale(localCurrency.getInt("amtprecision"),RoundingMode.HALF_UP);
            this.getModel().beginInit();
            this.getModel().setValue("amount",amount,rowIndex);
            this.getModel().endInit();
            this.getView().updateView(AMOUNT, rowIndex);
        }

        this.setEnable4SubEntry(subEntryColl.size(), isStd,calByCostElement);

    }

    /**
     * Amount is price times quantity rounded half-up to the currency precision. It is written in
     * init mode so amountChanged does not derive the price back from the rounded amount. Example:
     * 3.333 times 3 is 9.999, stored as 10.00 at precision 2. Under cost element, this amount is
     * replaced by the rounded sum of the row's sub amounts.
     */
    private void priceOrQtyChanged(int rowIndex) {
        BigDecimal pagePrice = (BigDecimal)this.getModel().getValue(PRICE, rowIndex);
        BigDecimal baseQty = (BigDecimal)this.getModel().getValue(BASEQTY, rowIndex);
        //基本数量、单价需要根据本位币精度、规则计算金额
        DynamicObject localCurrency = (DynamicObject) this.getModel().getValue(LOCALCURRENCY);
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
        if(localCurrency == null){
            this.getView().showTipNotification(ResManager.loadKDString("本位币为空。", "InitCalBillEditPlugin_0", "fi-cal-formplugin", new Object[0]));
            return;
        }
        BigDecimal amount = pagePrice.multiply(baseQty).setScale(localCurrency.getInt("amtprecision"),RoundingMode.HALF_UP);
        this.getModel().beginInit();
        this.getModel().setValue(AMOUNT, amount, rowIndex);
        this.getView().updateView(AMOUNT, rowIndex);
        this.getModel().endInit();

        boolean calByCostElement = ParamsHelper.getCostElementByCostAccount(costAccount.getLong("id"));
        if(calByCostElement){
            DynamicObjectCollection subEntryColl = ((DynamicObject) this.getModel().getEntryEntity(ENTRY).get(rowIndex)).getDynamicObjectCollection(SUBENTRY);
            amount = BigDecimal.ZERO;
            for (DynamicObject subEntry : subEntryColl) {
                amount = amount.add(subEntry.getBigDecimal(SUBAMOUNT));
            }
            amount = amount.setScale(localCurrency.getInt("amtprecision"),RoundingMode.HALF_UP);

            this.getModel().beginInit();
            this.getModel().setValue("amount",amount,rowIndex);
            this.getModel().endInit();
            this.getView().updateView(AMOUNT, rowIndex);


        }

    }

    /**
     * Price becomes amount over quantity at scale 10 when both are nonzero, and is cleared when
     * amount is zero. A nonzero amount with zero quantity leaves price unchanged. Init mode keeps
     * priceOrQtyChanged from firing on the new price. Example: 100 over 3 gives 33.3333333333.
     */
    private void amountChanged(int rowIndex) {
        BigDecimal amount = (BigDecimal)this.getModel().getValue(AMOUNT, rowIndex);
        BigDecimal baseQty = (BigDecimal)this.getModel().getValue(BASEQTY, rowIndex);
        if (amount.compareTo(BigDecimal.ZERO) != 0 && baseQty.compareTo(BigDecimal.ZERO) != 0 ) {
            BigDecimal price = amount.divide(baseQty, 10, RoundingMode.HALF_UP);
            this.getModel().beginInit();
            this.getModel().setValue(PRICE, price, rowIndex);
            this.getView().updateView(PRICE, rowIndex);
            this.getModel().endInit();
        }else if (amount.compareTo(BigDecimal.ZERO) == 0){
            this.getModel().beginInit();
            this.getModel().setValue(PRICE, null, rowIndex);
            this.getView().updateView(PRICE, rowIndex);
            this.getModel().endInit();
        }
    }

    //切换仓位后重新设置计价范围
    private void locationChanged(int rowIndex) {
        this.setAccountType(rowIndex);
    }

    /**
     * Clears material, warehouse and location outside init mode, so their own change handlers run
     * on the emptied values.
     */
    private void storageorgunitChanged(int rowIndex) {
        this.getModel().setValue(MATERIAL, null, rowIndex);
        this.getModel().setValue(WAREHOUSE, null, rowIndex);
        this.getModel().setValue(LOCATION, null, rowIndex);

    }

    /**
     * Location is cleared first, so range derivation sees no location, which setAccountType sends
     * as 0. Location editability then follows the new warehouse.
     */
    private void warehouseChanged(int rowIndex) {
        this.getModel().setValue(LOCATION, null, rowIndex);
        this.setAccountType(rowIndex);
        //根据仓库控制仓位是否可编辑
        this.setLocation(rowIndex);
    }

    /**
     * With no locations under the warehouse, a location-managed warehouse shows a tip naming the
     * 1-based row, and any other warehouse locks the field. When locations are found, the field
     * opens.
     */
    private void setLocation(int rowIndex) {
        DynamicObject warehouse = (DynamicObject) this.getModel().getValue(WAREHOUSE, rowIndex);
        if(warehouse == null){
            return;
        }
        List<Long> ids = SCMHelper.getAllLocationIDs(warehouse);
        if (ids.isEmpty()) {
            if(warehouse.getBoolean("isopenlocation")){
                this.getView().showTipNotification(ResManager.loadKDString(MessageFormat.format("分录第【{0}】行仓库已启用仓位管理，但未找到仓位，请先配置仓位。",rowIndex + 1), "InitCalBillEditPlugin_1", "fi-cal-formplugin", new Object[0]));
            }else{
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{LOCATION });
            }

        }else{
            this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{LOCATION});
        }
    }

    /**
     * Routes an F7 open by field key to the filter or check for that field. Every branch treats
     * the show parameter as a list parameter.
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        int rowIndex = e.getRow();
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        if (STORAGEORGUNIT.equals(key)) {
            this.beforeF7Select4Storageorg(e);
        } else if (COSTACCOUNT.equals(key)) {
            this.beforeF7Select4CostAccount(e);
        } else if (OWNER.equals(key)) {
            this.beforeF7Select4Owner(e);
        } else if (WAREHOUSE.equals(key)) {
            this.beforeF7Select4Warehouse(e, rowIndex);
        } else if (LOCATION.equals(key)) {
            this.beforeF7Select4Location(e, rowIndex);
        } else if (MATERIAL.equals(key)) {
            this.beforeF7Select4Material(rowIndex);
        } else if (INVTYPE.equals(key)) {
            this.beforeF7Select4Invtype(e);
        } else if(MVERSION.equals(key)){
            this.beforeF7Select4Mversion(e,rowIndex);
        }else if("configuredcode".equals(key)) {
            this.beforF7SelectConfigureCode(e);
        }else if(WBS.equals(key)){
            CalWBSHelper.beforeF7WBS(showParameter, rowIndex, this.getModel(), PROJECT);
        }else if("costsubelement".equals(key)){
            DiffSubelementsHelper.beforeSubelementF7Select(this.getModel(),showParameter);
        }
    }
    
    /**
     * Requires a material on the row and limits configured codes to that material.
     */
    private void beforF7SelectConfigureCode(BeforeF7SelectEvent e) {
        DynamicObject material = (DynamicObject)this.getModel().getValue("material",e.getRow());        
        if(material == null){
            throw new KDBizException(ResManager.loadKDString("请先录入物料。", "CostAdjustBillPlugin_5", "fi-cal-formplugin", new Object[0]));
        }
        Long materialId = material.getLong("id");
        QFilter matFilter = new QFilter("material","=", materialId);
        ListShowParameter formShowParameter = (ListShowParameter)e.getFormShowParameter();
        formShowParameter.getListFilterParameter().setFilter(matFilter);
    }

    /**
     * Limits versions to the row's material. Throws a business error with the 1-based row number
     * when no material is set.
     */
    private void beforeF7Select4Mversion(BeforeF7SelectEvent e, int rowIndex) {
        DynamicObject material = (DynamicObject)this.getModel().getValue(MATERIAL,rowIndex);
        if(material == null){
            String errorMsg = MessageFormat.format(ResManager.loadKDString("分录第{0}行物料未录入。", "InitCalBillEditPlugin_21", "fi-cal-formplugin", new Object[0]),rowIndex +1);
            throw new KDBizException(errorMsg);
        }
        ListShowParameter formShowParameter = (ListShowParameter)e.getFormShowParameter();
        formShowParameter.getListFilterParameter().setFilter(new QFilter("material","=",material.getLong("id")));
    }

    /**
     * Lists only inventory types whose isforwardamount is true.
     */
    private void beforeF7Select4Invtype(BeforeF7SelectEvent e) {
        ListShowParameter formShowParameter = (ListShowParameter)e.getFormShowParameter();
        formShowParameter.getListFilterParameter().setFilter(new QFilter("isforwardamount","=",Boolean.TRUE));
    }

    /**
     * Adds no filter. It only requires a storage org, and otherwise clears the material and
     * throws.
     */
    private void beforeF7Select4Material(int rowIndex) {
        DynamicObject storageorgunit = (DynamicObject)this.getModel().getValue(STORAGEORGUNIT,rowIndex);
        if(storageorgunit == null){
            this.getModel().setValue(MATERIAL, null, rowIndex);
            String errorMsg = MessageFormat.format(ResManager.loadKDString("分录第{0}行库存组织未录入。", "InitCalBillEditPlugin_2", "fi-cal-formplugin", new Object[0]),rowIndex +1);
            throw new KDBizException(errorMsg);
        }
    }


    /**
     * Limits locations to the ids that SCMHelper returns for the row's warehouse.
     */
    private void beforeF7Select4Location(BeforeF7SelectEvent e, int rowIndex) {
        DynamicObject warehouse = (DynamicObject)this.getModel().getValue(WAREHOUSE,rowIndex);
        List<Long> ids = SCMHelper.getAllLocationIDs(warehouse);
        ListShowParameter formShowParameter = (ListShowParameter)e.getFormShowParameter();
        formShowParameter.getListFilterParameter().setFilter(new QFilter("id","in",ids));
    }

    /**
     * Requires a storage org. Warehouses are limited to those with an im_warehousesetup record for
     * that org whose startstatus is B; with no record the id set is empty.
     */
    private void beforeF7Select4Warehouse(BeforeF7SelectEvent e, int rowIndex) {
        Set<Long> warehouseIdSet = new HashSet();
        DynamicObject storageOrg = (DynamicObject)this.getModel().getValue(STORAGEORGUNIT,rowIndex);
        if(storageOrg == null){
            String errorMsg = MessageFormat.format(ResManager.loadKDString("分录第{0}行库存组织未录入。", "InitCalBillEditPlugin_2", "fi-cal-formplugin", new Object[0]),rowIndex +1);
            throw new KDBizException(errorMsg);
        }
        QFilter orgfilter = new QFilter("org", "=", storageOrg.getLong("id"));
        orgfilter.and("startstatus","=","B");
        //启用仓库
        DynamicObjectCollection warehouseColl = QueryServiceHelper.query("im_warehousesetup", "warehouse.id", new QFilter[]{orgfilter});
        for (DynamicObject warehouse : warehouseColl) {
            warehouseIdSet.add(warehouse.getLong("warehouse.id"));
        }
        ListShowParameter formShowParameter = (ListShowParameter)e.getFormShowParameter();
        formShowParameter.getListFilterParameter().setFilter(new QFilter("id","in",warehouseIdSet));
    }

    /**
     * Reacts to a new or cleared material. A missing cost account or storage org clears the
     * material and throws. With a material, the base unit is copied unless calculation units are
     * enabled, and range and type are derived. Assist, lot and version are reset, and amount,
     * variance and quantity are cleared. Lines are then rebuilt and the price set, after which
     * row, createtype and sub-entry locks are reapplied.
     */
    private void materialChanged(int rowIndex) {
        DynamicObject costAcc = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
        if (costAcc == null) {
            this.getModel().setValue(MATERIAL, null, rowIndex);
            throw new KDBizException(ResManager.loadKDString("成本账簿不能为空。", "InitCalBillEditPlugin_11", "fi-cal-formplugin", new Object[0]));
        }
        this.getModel().setValue("stocktype", null, rowIndex);
        //库存组织为空自动带出上一行的库存组织
        DynamicObject storageorgunit = (DynamicObject) this.getModel().getValue(STORAGEORGUNIT, rowIndex);
        DynamicObject storageorgunitUp = (DynamicObject) this.getModel().getValue(STORAGEORGUNIT, rowIndex-1);
        if (storageorgunit==null && storageorgunitUp!=null) {
            storageorgunit = storageorgunitUp;
            // Init mode keeps storageorgunitChanged from running, since it would clear the
            // material just chosen.
            this.getModel().beginInit();
            this.getModel().setValue(STORAGEORGUNIT, storageorgunitUp, rowIndex);
            this.getView().updateView(STORAGEORGUNIT, rowIndex);
            this.getView().updateView("storageorgunitname", rowIndex);
            this.getModel().endInit();
        }

        if(storageorgunit == null){
            this.getModel().setValue(MATERIAL, null, rowIndex);
            String errorMsg = MessageFormat.format(ResManager.loadKDString("分录第{0}行库存组织未录入。", "InitCalBillEditPlugin_2", "fi-cal-formplugin", new Object[0]),rowIndex +1);
            throw new KDBizException(errorMsg);
        }
        DynamicObject materialInfo = (DynamicObject) this.getModel().getValue(MATERIAL, rowIndex);
        //清空配置编码
        this.getModel().setValue(CONFIGUREDCODE, null, rowIndex);
        //当物料信息为空，单位都全部设置为空
        if(materialInfo == null){
            this.getModel().setValue(BASEUNIT, null, rowIndex);
        }

        if (materialInfo != null) {
            // The base unit is copied from the material only when the calculation-unit parameter
            // is off.
            boolean isEnableCalUnit = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ENABLE_CALUNIT);
            if (!isEnableCalUnit) {
                long baseunitId = materialInfo.getLong("baseunit_id");
                this.getModel().setValue(BASEUNIT, baseunitId, rowIndex);
            }

            //设置物料价格时需要重新设置计价维度\计价范围了
            this.getModel().beginInit();
            // Init mode stops the written accounting type from triggering acctypeChanged, so the
            // views are refreshed explicitly below.
            this.setAccountType(rowIndex);
            this.getModel().endInit();
            this.getView().updateView(CALRANGE,rowIndex);
            this.getView().updateView(CALDIMENSION,rowIndex);
            this.getView().updateView(ACCOUNTTYPE,rowIndex);
            // Read after derivation, so the builders below use the new accounting type.
            String accType = (String)this.getModel().getValue(ACCOUNTTYPE, rowIndex);

            boolean calByCostElement = ParamsHelper.getCostElementByCostAccount(costAcc.getLong("id"));

            dealMaterialInf(materialInfo, storageorgunit, rowIndex);
            this.clearFieldAndSetPrice(rowIndex, true);

            this.getModel().beginInit();
            // Quantity is cleared for the new material in init mode, so baseQtyChanged does not
            // recompute sub amounts here.
            this.getModel().setValue(BASEQTY, null, rowIndex);
            this.getView().updateView(BASEQTY, rowIndex);
            this.getModel().endInit();

            BigDecimal price = buildSubEntry(rowIndex, materialInfo, accType, calByCostElement,false);
            // setValue fires propertyChanged, so priceOrQtyChanged recomputes amount from this
            // price and the row quantity.
            this.getModel().setValue(PRICE, price, rowIndex);
            this.getView().updateView(PRICE, rowIndex);

            boolean enableStd = costAcc.getBoolean("enablestandardcost");
            boolean isStd = InitCalBillHelper.isStd(enableStd,accType);
            setEnable4SingleEntry(calByCostElement, enableStd, rowIndex, (DynamicObject) this.getModel().getEntryEntity(ENTRY).get(rowIndex));
            this.getView().updateView(BASEUNIT,rowIndex);

            this.getModel().setValue(CREATETYPE,null,rowIndex);
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{CREATETYPE });

            this.setEnable4SubEntry(this.getModel().getEntryRowCount(SUBENTRY), isStd,calByCostElement);
            this.getView().updateView(SUBENTRY);
        }
        //未启用差异子要素参数时，子要素不可编辑
        if(!DiffSubelementsHelper.isEnableDiffSubParam()){
            this.getView().setEnable(Boolean.FALSE,-1, new String[]{"costsubelement"});
        }
    }

    private BigDecimal buildSubEntry(int rowIndex, DynamicObject materialInfo, String accType, boolean calByCostElement,boolean saveOldDiff) {
        if(materialInfo == null){
            return null;
        }
        IDataModel model = this.getModel();
        // Setting the current row makes helper writes through the model land in this row's
        // sub-entry.
        model.setEntryCurrentRowIndex(ENTRY,rowIndex);
        BigDecimal price = null;
        DynamicObject costAcc = (DynamicObject) model.getValue(COSTACCOUNT);
        long materialId = materialInfo.getLong("id");
        DynamicObject entry = (DynamicObject) model.getEntryEntity(ENTRY).get(rowIndex);
        DynamicObject curEntry = (DynamicObject) model.getEntryEntity(ENTRY).get(rowIndex);
        DynamicObjectCollection subEntryColl = curEntry.getDynamicObjectCollection(SUBENTRY);
        Map<Long, DynamicObject> subEleIdOldDycMap = new HashMap<>(16);
        for(DynamicObject subDyc : subEntryColl){
            subEleIdOldDycMap.put(CommonUtils.getBaseId(subDyc, "costsubelement"), subDyc);
        }
        subEntryColl.clear();
        if(calByCostElement){ //按品第核算
            List<Long[]> allElement =  CostElementHelper.getAllCostEle4InitBill();
            if (InitCalBillHelper.isStd(costAcc,accType)) { //标准成本核算
                List<MaterialCostInfo> costInfoColl = maintainCostInfo(materialInfo, costAcc, materialId, curEntry);
                price = InitCalBillHelper.buildSubEntry4StdCalbyEle(entry, model, costInfoColl, allElement);
                this.sumSubAmt2EntryAmt(model, entry, subEntryColl);
                if (saveOldDiff) {
                    this.backOldDiff(entry, subEleIdOldDycMap);
                }
                if(costInfoColl == null || costInfoColl.isEmpty()){
                    return null;
                }
            } else { //单位成本/总账法
                InitCalBillHelper.buildSubEntry4CalbyEle(entry, model, allElement);
            }
        } else {//未按照品第核算
            if (InitCalBillHelper.isStd(costAcc,accType)) { //标准成本核算
                List<MaterialCostInfo> costInfoColl = maintainCostInfo(materialInfo, costAcc, materialId, curEntry);
                price = InitCalBillHelper.buildSubEntry4StdNotCalbyEle(entry,model, costInfoColl,costAcc);
                this.sumSubAmt2EntryAmt(model, entry, subEntryColl);
                if (saveOldDiff) {
                    this.backOldDiff(entry, subEleIdOldDycMap);
                }
                if(costInfoColl == null || costInfoColl.isEmpty()){
                    return null;
                }
            } else { //单位成本/总账法
                InitCalBillHelper.buildSubEntry4NotStdNotbyEle(entry,model, costAcc);
            }
        }
        return price;
    }


    /**
     * Looks up standard cost lines for one row. A query parameter is built from org, the end of
     * the book day, material and each common-setting pricing dimension. A cost type valid at that
     * time is sought for the storage org, then for the cal org; if none is found, null is returned
     * silently. An empty result also returns null silently when a price-relevant assist or version
     * is still empty, and otherwise after an error naming material and cost type. Each result row
     * becomes an element, subelement and standard price.
     */
    private List<MaterialCostInfo> maintainCostInfo(DynamicObject materialInfo, DynamicObject costAcc, long materialId, DynamicObject curEntry) {
        Map<String, List<Map<String, Object>>> paramsMap = new HashMap(16);
        Set<String> calDimensionSet = StandardCostHelper.getCalDimensionSet(CommonSettingHelper.getCalDimensionStr());
        //成本类型维护的是成本信息中的金额字段
        DynamicObject costtype = costAcc.getDynamicObject("costtype");
        boolean assistAffect = InitCalBillHelper.assistAffectMatPrice(materialId);

        boolean calDimHasMatVer = InitCalBillHelper.calDimSetHasMatVer(curEntry.getLong("caldimension_id"));
        Map<String, Object> param = new HashMap(16);
        DynamicObject initBillInfo = getModel().getDataEntity();
        Long calorgId = initBillInfo.getLong("calorg.id");
        Long costAccountId = initBillInfo.getLong("costaccount.id");
        String paramKey = calorgId +"_"+costAccountId;
        Long storageOrgId = curEntry.getLong("storageorgunit.id");
        Date bookdate = initBillInfo.getDate("bookdate");
        bookdate = DateUtils.getDayEndTime(bookdate);
        Long curEntryId = curEntry.getLong("id");
        if(null == curEntryId || curEntryId == 0){
            param.put("uniqueID", ID.genLongId());
        }else{
            param.put("uniqueID", curEntry.getLong("id"));
        }

        param.put("uniqueID", curEntry.getLong("id"));
        param.put("invorg", storageOrgId);
        param.put("date", bookdate);
        param.put("material", materialId);
        // Fields listed for this material and org are not sent, so the cost lookup ignores them.
        // The test is a substring check on the stored text.
        String noupdatecalfields = MaterialNoUpdateFieldHelper.getNoupdateCalfieldBymateStoraId(materialId, storageOrgId);
        logger.info("InitCalBillEditPlugin maintainCostInfo noupdatecalfields="+noupdatecalfields);
        if (calDimensionSet != null && calDimensionSet.size() > 0) {
            for (String calDimension : calDimensionSet) {
                if (StringUtils.isNotEmpty(noupdatecalfields) && noupdatecalfields.contains(calDimension)){
                    continue;//跳过不需要自动填充的字段
                }
                // Base data values are passed as primary keys and empty values as 0L, so every
                // remaining dimension key is present in the parameter.
                Object value = curEntry.get(calDimension);
                if (value != null) {
                    if (value instanceof DynamicObject) {
                        param.put(calDimension, ((DynamicObject)value).getPkValue());
                    } else {
                        param.put(calDimension, value);
                    }
                } else {
                    param.put(calDimension, 0L);
                }
            }
        }

        List<Map<String, Object>> params = (List)paramsMap.get(paramKey);
        if (null != params && params.size() != 0) {
            params.add(param);
        } else {
            params = new ArrayList(16);
            params.add(param);
            paramsMap.put(paramKey, params);
        }

        Set<Long> orgIds = new HashSet(2);
        orgIds.add(calorgId);
        orgIds.add(storageOrgId);
        Map<String, Set<DynamicObject>> orgCostTypeMap = ParamsHelper.getCostTypeByOrg(orgIds);
        // Org cost types are keyed by cost account id, then @, then org id.
        String storageOrgKey = costAcc.getString("id") + '@' + storageOrgId;
        String calOrgKey = costAcc.getString("id") + '@' + calorgId;
        DynamicObject costTypeInfo = null;
        Set<DynamicObject> storageOrgCostTypeSet = (Set)orgCostTypeMap.get(storageOrgKey);

        DynamicObject storageOrgCostType;
        Iterator iterator;
        if (storageOrgCostTypeSet != null && !storageOrgCostTypeSet.isEmpty()) {
            iterator = storageOrgCostTypeSet.iterator();

            while(iterator.hasNext()) {
                storageOrgCostType = (DynamicObject)iterator.next();
                // Both bounds are strict. Example: a cost type effective at midnight of the book
                // day passes, because the book date was moved to the day's end. One whose invalid
                // date equals that end does not pass.
                if (storageOrgCostType.getDate("effectdate").before(bookdate) && storageOrgCostType.getDate("invaliddate").after(bookdate)) {
                    costTypeInfo = storageOrgCostType;
                    break;
                }
            }
        }

        // Falls back to the cal org's cost types only when none of the storage org's cost types
        // covers the book date.
        if (costTypeInfo == null) {
            Set<DynamicObject> calOrgCostTypeSet = (Set)orgCostTypeMap.get(calOrgKey);
            if (calOrgCostTypeSet != null && !calOrgCostTypeSet.isEmpty()) {
                iterator = calOrgCostTypeSet.iterator();

                while(iterator.hasNext()) {
                    storageOrgCostType = (DynamicObject)iterator.next();
                    if (storageOrgCostType.getDate("effectdate").before(bookdate) && storageOrgCostType.getDate("invaliddate").after(bookdate)) {
                        costTypeInfo = storageOrgCostType;
                        break;
                    }
                }
            }
        }

        if (costTypeInfo == null) {
            return null;
        }
        DataSet standardCostDataSet = new StandardCostHelper().getStandardCost(paramsMap, false);
        if (standardCostDataSet.isEmpty()) {
            // An empty result is not reported when assist affects price but is empty, or when the
            // dimension uses material version but none is set, because the user still has a value
            // to enter.
            if((assistAffect && curEntry.get("assist") == null)
                    || (calDimHasMatVer && curEntry.get(MVERSION) == null)){
                return null;
            }
            costtype = BusinessDataServiceHelper.loadSingle(costTypeInfo.getLong("costtype.id"), "cad_costtype", "name");
            String errMsg = String.format(ResManager.loadKDString(
                    "物料“%1$s”没有维护成本类型为“%2$s”的物料成本信息。",
                    "InitCalBillEditPlugin_25",
                    "fi-cal-formplugin",
                    new Object[0]), materialInfo.getString("name"),costtype.getString("name"));
            this.getView().showErrorNotification(errMsg);
            return null;
        } else {
            List<MaterialCostInfo> materialCostInfos = new ArrayList(8);
            for (Row costInfo : standardCostDataSet) {
                materialCostInfos.add(new MaterialCostInfo(costInfo.getLong("element"), costInfo.getLong("subelement"), costInfo.getBigDecimal("standardprice")));
            }
            return materialCostInfos;
        }
    }


    /**
     * Opens assist by the material's isuseauxpty flag, and lot by the org-level enablelot flag,
     * which is false when the material has no inventory settings for the org. Whichever of the two
     * is not allowed is cleared.
     */
    private void dealMaterialInf(DynamicObject materialInfo, DynamicObject storageorg, int rowIndex){
        DynamicObject materialInvInfo = MaterialHelper.getMaterialInvInf4Org(materialInfo, "createorg,enablelot",storageorg.getLong("id"));
        boolean enablelot = false;
        if(materialInvInfo != null){
            enablelot = materialInvInfo.getBoolean("enablelot");
        }
        boolean isuseauxpty = materialInfo.getBoolean("isuseauxpty");
        this.getView().setEnable(Boolean.valueOf(isuseauxpty), rowIndex, new String[]{ASSIST});
        this.getView().setEnable(Boolean.valueOf(enablelot), rowIndex, new String[]{LOT});

        if(!isuseauxpty){
            this.getModel().setValue(ASSIST,null,rowIndex);
        }
        if(!enablelot){
            this.getModel().setValue(LOT,null,rowIndex);
        }
        //切换物料后，清空型号。
        this.getModel().setValue(MVERSION,null,rowIndex);
    }

    /**
     * Clears amount, and costdiff when asked, in init mode so amountChanged and costdiffChanged do
     * not run on the emptied values.
     */
    private void clearFieldAndSetPrice(int rowIndex, boolean needClearDiff) {
        this.getModel().beginInit();
        this.getModel().setValue(AMOUNT, null, rowIndex);
        this.getView().updateView(AMOUNT, rowIndex);
        if(needClearDiff){
            this.getModel().setValue(COSTDIFF, null, rowIndex);
            this.getView().updateView(COSTDIFF, rowIndex);
        }
        this.getModel().endInit();
    }

    /**
     * Without cost element, the sub-entry panel is hidden unless billstatus is C, and nothing else
     * is set. With cost element, the panel shows. Standard lines lock price and amount, and when
     * the sub price is zero they also lock the variance and yearly cost fields; other lines lock
     * only the three variance fields. The count indexes the current row's lines, so it must not
     * exceed their number.
     */
    private void setEnable4SubEntry(int subEntryCounts, boolean isStd,boolean calByCostElement) {
        if(!calByCostElement){
            String billStatus = (String)getModel().getValue("billstatus");
            if(!"C".equals(billStatus)){
                this.getView().setVisible(Boolean.FALSE, new String[]{"advconap1"});
            }
            return;
        }else{
            this.getView().setVisible(Boolean.TRUE, new String[]{"advconap1"});
            DynamicObjectCollection subEntry = getModel().getEntryEntity(SUBENTRY);
            for(int i = 0; i < subEntryCounts; ++i) {
                if (isStd) {
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{SUBPRICE });
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{SUBAMOUNT });
                    if(((DynamicObject)subEntry.get(i)).getBigDecimal(SUBPRICE).compareTo(BigDecimal.ZERO) == 0){
                        this.getView().setEnable(Boolean.FALSE, i, new String[]{SUBCOSTDIFF,SUBYEARINCOST, SUBYEARINCOSTDIFF, SUBYEARISSUECOST, SUBYEARISSUECOSTDIFF });
                    }
                } else {
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{SUBCOSTDIFF, SUBYEARINCOSTDIFF, SUBYEARISSUECOSTDIFF });
                }
            }
        }
    }

    /**
     * Applies sub-entry locks for a row, then handles a gift on a non-standard row. Without cost
     * element, the sub-entry grid is hidden. With it, the grid shows but price and amount are
     * locked on every line.
     */
    private void setEnable4SubEntryPriceAmt(int rowIdx) {
        DynamicObject costaccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
        boolean isStd = InitCalBillHelper.isStd(costaccount, this.getModel().getEntryEntity(ENTRY).get(rowIdx).getString(ACCOUNTTYPE));
        boolean calByCostElement = ParamsHelper.getCostElementByCostAccount(costaccount.getLong("id"));
        Boolean ispresent = (Boolean) this.getModel().getValue(ISPRESENT, rowIdx);
        this.setEnable4SubEntry(this.getModel().getEntryRowCount(SUBENTRY), isStd,calByCostElement);
        if (!isStd && ispresent) {
            if(!calByCostElement){
                this.getView().setVisible(Boolean.FALSE, new String[]{SUBENTRY});
                return;
            }
            this.getView().setVisible(Boolean.TRUE, new String[]{SUBENTRY});
            for (int i = 0; i < this.getModel().getEntryRowCount(SUBENTRY); i++) {
                this.getView().setEnable(Boolean.FALSE, i, new String[]{SUBPRICE, SUBAMOUNT});
            }
        }
    }

    /**
     * Derives the range, pricing dimension and accounting type of a row; rows without a cost
     * account or material are skipped. The divide basis record gives a comma-separated list of
     * fields, each read from the row when it belongs to an entry and from the header otherwise.
     * Example: storageorgunit,warehouse,calorg sends the row's org and warehouse and the header
     * cal org. An empty location is sent as 0 when location is in the list, and the list text
     * itself goes under dividebasisStr.
     */
    private void setAccountType(int rowIndex) {
        DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costAccount");
        DynamicObject material = (DynamicObject)this.getModel().getValue(MATERIAL, rowIndex);
        if (costAccount == null) {
            return;
        } else if (material == null) {
            return;
        } else {
            //获取计价依据中维度，该维度反应到分录后是根据它获取计价范围和维度的字段
            Long divideBasisId = costAccount.getLong("dividebasis.id");
            DynamicObject divideBasis = QueryServiceHelper.queryOne("cal_bd_dividebasis", "dividebasis", new QFilter[]{new QFilter("id", "=", divideBasisId)});
            String divideBasisStr = divideBasis.getString("dividebasis");
            Set<String> divideBasisSet = new HashSet(Arrays.asList(divideBasisStr.split(",")));
            MainEntityType initCalEntityType = EntityMetadataCache.getDataEntityType("cal_initbill");
            Map<String, Object> divBasisMap = new HashMap<>(8);
            for (String divideField : divideBasisSet) {
                if (initCalEntityType.findProperty(divideField).getParent() instanceof EntryType) {
                    divBasisMap.put(divideField, this.getModel().getValue(divideField, rowIndex));
                } else {
                    divBasisMap.put(divideField, this.getModel().getValue(divideField));
                }
            }
            if (divideBasisSet.contains(LOCATION) && this.getModel().getValue(LOCATION, rowIndex) == null) {
                divBasisMap.put(LOCATION, 0);
            }
            divBasisMap.put("dividebasisStr", divideBasisStr);
            //计价范围和计价维度
            CalRangeInfo resultInfo = AccountType4InitCalBillHelper.getCalRangeInfo(costAccount, divBasisMap, (DynamicObject) this.getModel().getValue(MATERIAL, rowIndex));
            this.getModel().setValue(CALRANGE, resultInfo.getCalRange(), rowIndex);
            this.getModel().setValue(CALDIMENSION, resultInfo.getCalDimension(), rowIndex);
            this.getModel().setValue(ACCOUNTTYPE, resultInfo.getAccountType(), rowIndex);
        }
    }

    /**
     * Sets bookdate to the start of the business day, even without a cost account. The account's
     * start period becomes the bill period; if none is set, an error is shown and processing
     * continues. When the account enables standard cost or the first row is standard, all
     * sub-entries are rebuilt and the entry redrawn.
     */
    private void bizDateChanged() {
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        Date bizDate = (Date) this.getModel().getValue("bizdate");
        bizDate = DateUtils.getDayStartTime(bizDate);
        this.getModel().setValue("bookdate", bizDate);

        if (costAccount == null || bizDate == null) {
            return;
        }
        DynamicObject period = PeriodHelper.getStartPeriod(costAccount.getLong("id"));
        if (period == null) {
            String errorMsg = MessageFormat.format(ResManager.loadKDString("成本账簿“{0}”未设置启用期间，请在核算期间设置中进行设置。", "InitCalBillEditPlugin_3", "fi-cal-formplugin", new Object[0]), costAccount.get("name"));
            this.getView().showErrorNotification(errorMsg);
        } else {
            this.getModel().setValue("period", period.getLong("id"));
        }
        boolean enableStd = costAccount.getBoolean("enablestandardcost");
        DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRY);
        if ((enableStd || (!entrys.isEmpty() && AccountTypeEnum.STANDARDCOST.getValue().equals(((DynamicObject) entrys.get(0)).getString(ACCOUNTTYPE))))) {
            this.handleSubEntry(costAccount);
            this.getView().updateView(ENTRY);
        }
    }

    /**
     * A cleared account empties and hides the sub-entry. A new account resets the currency and
     * derives range and type for all rows. Price and variance are cleared on non-standard rows
     * when moving from a standard-enabled account to one without, or when the new account
     * calculates by cost element. Sub-entries are then rebuilt and shown only under cost element,
     * with the first row's locks applied.
     */
    private void costAccountChanged(PropertyChangedArgs e) {

        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (costAccount == null) {
            this.getModel().getEntryEntity(SUBENTRY).clear();
            this.getView().setVisible(Boolean.FALSE, new String[]{SUBENTRY});
            this.getView().updateView(SUBENTRY);
            return;
        }
        //对成本账簿重新选择本位币
        setLocalCurrency("calpolicy_id", costAccount);

        AccountType4CostAdjustHelper helper = new AccountType4CostAdjustHelper(new DynamicObject[]{this.getModel().getDataEntity(true)});
        helper.handleCalRangeAccType4InitBill();
        boolean enableStd = costAccount.getBoolean("enablestandardcost");
        DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRY);
        ChangeData changeData = e.getChangeSet()[0];
        DynamicObject newAcc = (DynamicObject)changeData.getNewValue();
        DynamicObject oldAcc = (DynamicObject)changeData.getOldValue();
        boolean calByCostElement = ParamsHelper.getCostElementByCostAccount(costAccount.getLong("id"));
        if ((oldAcc != null && oldAcc.getBoolean("enablestandardcost") && !newAcc.getBoolean("enablestandardcost")) || calByCostElement) {
            for (int i = 0; i < entrys.size(); i++) {
                clearPriceAndDiff(enableStd, i, (DynamicObject) entrys.get(i));
            }
        }

        this.handleSubEntry(costAccount);
        this.getView().updateView(ENTRY);

        if(calByCostElement){
            this.getView().setVisible(Boolean.TRUE, new String[]{SUBENTRY});
            if (entrys.size() > 0) {
                setEnable4SubEntryPriceAmt(0);
            }
        }else{
            this.getView().setVisible(Boolean.FALSE, new String[]{SUBENTRY});
        }

    }

    /**
     * Non-standard rows lose price, amount, variances and createtype through setValue, so their
     * change handlers run. Standard rows are left as they are.
     */
    private void clearPriceAndDiff(boolean accEnableStd, int i, DynamicObject entry) {
        if (!InitCalBillHelper.isStd(accEnableStd, entry.getString(ACCOUNTTYPE))) {
            this.getModel().setValue(PRICE, null, i);
            this.getModel().setValue(AMOUNT, null, i);
            this.getModel().setValue(COSTDIFF, null, i);
            this.getModel().setValue(CREATETYPE, null, i);
            this.getModel().setValue(YEARINCOSTDIFF, null, i);
            this.getModel().setValue(YEARISSUECOSTDIFF, null, i);
        }
    }

    /**
     * Limits owners to those of the account's accounting system. With no account, the id list is
     * empty.
     */
    private void beforeF7Select4Owner(BeforeF7SelectEvent e) {
        DynamicObject costAccountDyc = (DynamicObject)this.getModel().getValue("costaccount");
        Long[] owners;
        if (costAccountDyc == null) {
            owners = new Long[0];
        } else {
            owners = AccountingSysHelper.getOwners((Long)costAccountDyc.getPkValue());
        }

        ListShowParameter formShowParameter = (ListShowParameter)e.getFormShowParameter();
        formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", owners));
    }

    /**
     * Limits cost accounts to the header cal org. Without a cal org, the list is unfiltered.
     */
    private void beforeF7Select4CostAccount(BeforeF7SelectEvent e) {
        DynamicObject calOrg = (DynamicObject)this.getModel().getValue("calorg");
        if (calOrg != null) {
            ListShowParameter formShowParameter = (ListShowParameter)e.getFormShowParameter();
            formShowParameter.getListFilterParameter().setFilter(new QFilter("calorg", "=", calOrg.getLong("id")));
        }
    }

    /**
     * Offers storage orgs under the cal org. For accounts of cost type B, it adds those under
     * every leaf org of the group. The combined list may repeat ids and is used as an in filter.
     */
    private void beforeF7Select4Storageorg(BeforeF7SelectEvent e) {
        DynamicObject costAccountDyc = (DynamicObject)this.getModel().getValue("costaccount");
        List<Long> storageOrgIdList = new ArrayList();
        DynamicObject calOrg = (DynamicObject)this.getModel().getValue("calorg");
        if (calOrg != null) {
            storageOrgIdList = OrgHelper.getStorageOrgUnitByCalOrg(calOrg.getLong("id"));
        }
        //处理集团账
        if(costAccountDyc != null){
            String accountcosttype = costAccountDyc.getString("accountcosttype");
            if(!StringUtils.isEmpty(accountcosttype) && ACCOUNT_COST_TYPEVALUE.equals(accountcosttype)){
                //考虑集团账的情况
                Set<Long> groupOrgLeafSet = GroupAcctDataHelper.getGroupOrgLeafList(costAccountDyc.getLong("id"));
                Set<Long> storageOrgIdSetAll = new HashSet(16);
                if(groupOrgLeafSet != null && groupOrgLeafSet.size() > 0){
                    for(Long orgId : groupOrgLeafSet){
                        List<Long> storageOrgIds = OrgHelper.getStorageOrgUnitByCalOrg(orgId);
                        if(storageOrgIds != null && storageOrgIds.size() > 0){
                            storageOrgIdSetAll.addAll(storageOrgIds);
                        }
                    }
                }
                if(!storageOrgIdSetAll.isEmpty()){
                    storageOrgIdList.addAll(storageOrgIdSetAll);
                }
            }
        }

        ListShowParameter formShowParameter = (ListShowParameter)e.getFormShowParameter();
        formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", storageOrgIdList));
    }

    /**
     * Marks each imported source row with billstatus A and billcretype import before the model is
     * built. afterCreateNewData then skips defaults for these bills.
     */
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        for (Map<String, Object> sourceData : sourceDataList) {
            sourceData.put("billstatus", "A");
            sourceData.put("billcretype", "import");
        }
    }

    /**
     * Only srcbillnum links react. The bill is loaded through the primary key of the first entry
     * data entity of the grid, and the linked business bill opens in view mode in a new main tab.
     * A missing entity object, or a bill id that no longer exists, gives a tip instead.
     */
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String key = evt.getFieldName();
        if(!"srcbillnum".equals(key)){
            return;
        }
        EntryGrid entry = (EntryGrid)evt.getSource();
        Object entryId = entry.getEntryData().getDataEntitys()[0].getPkValue();
        DynamicObject calInitBillInfo = BusinessDataServiceHelper.loadSingle("cal_initbill","id,bizbillid,bizentityobject",new QFilter[]{new QFilter("entryentity.id", "=", entryId)});
        if(calInitBillInfo.getDynamicObject("bizentityobject") == null || !QueryServiceHelper.exists(calInitBillInfo.getDynamicObject("bizentityobject").getString("number"),(Object)calInitBillInfo.get("bizbillid"))){
            this.getView().showTipNotification(ResManager.loadKDString("没有找到关联的业务单据。", "CostRecordListPlugin_1", "fi-cal-formplugin", new Object[0]));
            return;
        }else{
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setPkId(calInitBillInfo.get("bizbillid"));
            showParameter.setFormId(calInitBillInfo.getDynamicObject("bizentityobject").getString("number"));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Registers the listener on each named field that resolves to a control. Names without a
     * control are skipped.
     */
    private void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        for (String name : f7Name) {
            BasedataEdit f7Control = (BasedataEdit)this.getView().getControl(name);
            if (null != f7Control) {
                f7Control.addBeforeF7SelectListener(form);
            }
        }
    }

    /**
     * 重写afterDoOperation，单据审核成功之后，触发单据的刷新事件
     * @param e
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e){
        super.afterDoOperation(e);
        // Only a successful audit triggers the refresh, so the reloaded bill shows its post-audit
        // state and locks.
        if(e.getOperateKey().equals("audit") && e.getOperationResult().isSuccess()){
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Applies entry locks for all rows and never opens a field. Standard rows lock price, amount
     * and variance; other rows lock the same under cost element and only variance otherwise. Rows
     * sourced from im_initbill also lock the gift flag, and gift rows among them lock price,
     * amount and variance.
     */
    private void setEnableEntry(int entryCounts,boolean calByCostElement){
        for (int i = 0; i < entryCounts; i++) {
            String accountType = (String)this.getModel().getValue(ACCOUNTTYPE, i);
            if (AccountTypeEnum.STANDARDCOST.getValue().equals(accountType)) {
                this.getView().setEnable(Boolean.FALSE, i, new String[]{PRICE, AMOUNT,COSTDIFF });
            } else {
                if(calByCostElement){
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{PRICE, AMOUNT,COSTDIFF });
                }else{
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{COSTDIFF });
                }

            }
            String srcbizentityobject = (String)this.getModel().getValue("srcbizentityobject", i);
            Boolean ispresent = (Boolean)this.getModel().getValue(ISPRESENT,i);
            if("im_initbill".equals(srcbizentityobject)){
                this.getView().setEnable(Boolean.FALSE, i, new String[]{ISPRESENT });
                if(ispresent){
                    this.getView().setEnable(Boolean.FALSE,i,new String[]{PRICE, AMOUNT,COSTDIFF });
                }
            }
        }

    }

    /**
     * Sets the current row, then handles the gift flag. A gift on a standard row locks sub amounts
     * and rebuilds sub-entries for the whole bill. A gift on any other row zeroes and locks entry
     * price and amount, and under cost element also zeroes and locks each line's price. Clearing
     * the flag unlocks line price and amount under cost element, and entry price and amount
     * otherwise.
     */
    private void ispresentChanged(int rowIndex){
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
        boolean calByCostElement = ParamsHelper.getCostElementByCostAccount(costAccount.getLong("id"));
        DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRY);
        this.getModel().setEntryCurrentRowIndex(ENTRY,rowIndex);
        DynamicObject entry = (DynamicObject)entrys.get(rowIndex);
        DynamicObjectCollection subEntryColl = entry.getDynamicObjectCollection("subentryentity");
        Boolean ispresent = (Boolean)this.getModel().getValue(ISPRESENT, rowIndex);
        if(ispresent){
            String accounttype = (String)this.getModel().getValue(ACCOUNTTYPE, rowIndex);
            if(AccountTypeEnum.STANDARDCOST.getValue().equals(accounttype)){
                for(int i = 0; i < subEntryColl.getRowCount(); ++i) {
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{SUBAMOUNT });
                }
                this.handleSubEntry((DynamicObject)this.getModel().getValue(COSTACCOUNT));
            }else{
                if(calByCostElement){
                    for(int i = 0; i < subEntryColl.getRowCount(); ++i) {
                        this.getView().setEnable(Boolean.FALSE, i, new String[]{SUBPRICE });
                        this.getView().setEnable(Boolean.FALSE, i, new String[]{SUBAMOUNT });
                        // setValue fires subPriceChanged for each line, which updates entry values
                        // before they are zeroed below.
                        this.getModel().setValue(SUBPRICE,BigDecimal.ZERO,i);
                    }
                }
                this.getModel().setValue(PRICE,0, rowIndex);
                this.getModel().setValue(AMOUNT,0, rowIndex);
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{AMOUNT,PRICE });
            }
        }else{
            if(calByCostElement){
                for(int i = 0; i < subEntryColl.getRowCount(); ++i) {
                    this.getView().setEnable(Boolean.TRUE, i, new String[]{SUBPRICE });
                    this.getView().setEnable(Boolean.TRUE, i, new String[]{SUBAMOUNT });
                }
            }else{
                this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{AMOUNT,PRICE });
            }

        }
    }

    /**
     * 单位成本计价不需要子分录的本位币金额
     * */
    private void setSubAmtEnable(int subEntryCounts, boolean isStd,boolean calByCostElement){
        // Under cost element on non-standard rows, removes lines that have no subelement or whose
        // subelement is in the disabled set, then redraws the sub-entry.
        if(calByCostElement && !isStd){
            Set<Long> disableSubElement = CostElementHelper.getDisableSubElement();
            DynamicObjectCollection subEntry = getModel().getEntryEntity(SUBENTRY);

            Iterator<DynamicObject> it = subEntry.iterator();
            while(it.hasNext()) {
                DynamicObject subEntryObj = it.next();
                DynamicObject costsubelement = subEntryObj.getDynamicObject("costsubelement");
                if(costsubelement == null || disableSubElement.contains(Long.valueOf(costsubelement.getLong("id")))) {
                    it.remove();
                }
            }
            this.getView().updateView(SUBENTRY);
            return;
        }
    }

    /**
     * Sums the line amounts and rounds half-up to the currency precision before writing the entry
     * amount. Example: 10.005 and 2 give 12.005, stored as 12.01 at precision 2.
     */
    private void sumSubAmt2EntryAmt(IDataModel model, DynamicObject entry, DynamicObjectCollection subEntryColl){
        BigDecimal entryAmt = BigDecimal.ZERO;
        for(DynamicObject subEntry : subEntryColl){
            entryAmt = entryAmt.add(subEntry.getBigDecimal(SUBAMOUNT));
        }
        DynamicObject localCurrency = (DynamicObject) model.getValue(LOCALCURRENCY);
        entryAmt = entryAmt.setScale(localCurrency.getInt("amtprecision"),RoundingMode.HALF_UP);
        entry.set(AMOUNT,entryAmt);
    }

    /**
     * Copies each old variance onto the new line with the same cost subelement. Lines with no old
     * match keep the builder's value.
     */
    private void backOldDiff(DynamicObject entry, Map<Long, DynamicObject> subEleIdOldDycMap) {
        DynamicObjectCollection newSubDycs = entry.getDynamicObjectCollection(SUBENTRY);
        for(DynamicObject newSubDyc : newSubDycs){
            DynamicObject oldSubDyc = subEleIdOldDycMap.get(CommonUtils.getBaseId(newSubDyc, "costsubelement"));
            if (oldSubDyc != null) {
                newSubDyc.set(SUBCOSTDIFF,oldSubDyc.getBigDecimal(SUBCOSTDIFF));
            }
        }
    }

}
