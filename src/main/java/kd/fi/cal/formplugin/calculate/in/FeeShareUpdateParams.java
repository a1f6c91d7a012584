/*
 * Collects everything that one fee-share run produces for a payable bill, so that it can all be
 * saved together. This covers parameter rows for record totals, fees, element details and
 * allocation flags, plus new DynamicObjects for share details, total share fees, cost adjustment
 * bills and standard cost difference bills. The create*Bill methods each add one single-entry bill
 * to a list. setCostAdjustCollection and setStdCostDiffBillCollection must then run after all
 * bills are built: they group those bills, number the first bill of each group and move the other
 * entries into it. Every getter returns a fresh list holding the same element objects, so callers
 * cannot change the internal lists but do share the elements.
 */
package kd.fi.cal.formplugin.calculate.in;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBillDiffTypeEnum;
import kd.fi.cal.common.helper.BillNoHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.model.CostAdjustDetailParams;

/**
 * 费用分摊验证通过后初始化确认成本调整单所需的参数、
 * 费用确认记录、成本调整单、成本调整单的实体所必须的参数
 */
public class FeeShareUpdateParams {

    // 财务应付算法费用参数信息
    private List<Object[]> finapBillParams;

    //是否已分摊
    private List<Object[]> isallocate;

    //计算总的分摊成本
    private List<Object[]> recordTotalParams;

    //费用确认记录更新成本参数
    private List<Object[]> recordFeeParams;

    //费用确认记录详细信息
    private List<Object[]> costRecordDetailList;

    //记录分摊的相关信息
    private Set<Long> recordFeeEntryIdSet;

    //费用分摊记录
    private List<DynamicObject> shareRecordList;

    //费用确认记录详细信息
    private List<DynamicObject> verifyRecordDetailList;

    //分摊成本记录所对应的多个成本调整单
    private List<DynamicObject> costAdjustList;

    //多类型的成本调整单
    private Collection<DynamicObject> costAdjustCollection;

    /**
     * Standard cost difference bills added by createStdCostDiffBill, each with exactly one entry,
     * before they are grouped into stdCostDiffBillCollection.
     */
    private List<DynamicObject> stdCostDiffBillList;

    /**
     * Result of mergeStdCostDiffBillList. It stays empty until setStdCostDiffBillCollection runs
     * and is replaced on every such call.
     */
    private Collection<DynamicObject> stdCostDiffBillCollection;

    //总的分摊成本信息表
    private List<DynamicObject> totalSharefeeList;

    // 结算成本估价调整单组装的数据
    private List<DynamicObject> costEstAdjustBillArray;

    /**
     * Filled from the "feeShareCostAdjustBill" key in addFeeShareParams, in step with
     * costEstAdjustBillArray and paramsList.
     */
    private List<DynamicObject> feeShareAdjustBillArray;

    /**
     * Filled from the "paramsList" key in addFeeShareParams; getParamsList returns a copy of it.
     */
    private List<CostAdjustDetailParams> paramsList;

    /**
     * Filled from the "stdCostDiffBillList" key in addFeeShareStdCostDiffBillParams.
     */
    private List<DynamicObject> costEstStdCostDiffBillArray;

    /**
     * Filled from the "feeShareStdCostDiffBill" key in addFeeShareStdCostDiffBillParams.
     */
    private List<DynamicObject> feeShareStdCostDiffBillArray;
    /**
     * Filled from the "paramsStdCostDiffBillList" key; getParamsStdCostDiffBillList returns a copy
     * of it.
     */
    private List<CostAdjustDetailParams> stdCostDiffBillParamsList;

    /**
     * Cache of the current period begin date per cost account id, filled lazily by
     * getMaxDateFromMainAsstBill so each account's period is read at most once per instance.
     */
    private Map<Long,Date> costAccountBeginDateMap;



    // 费用分摊成本、调整单成本、成本核算单据成本差额的详细信息
    public FeeShareUpdateParams(Long id) {
        // Every collection starts empty here, so the add methods and getters never meet a null
        // field.
        finapBillParams = new ArrayList<>();

        isallocate = new ArrayList<>();
        recordTotalParams = new ArrayList<>();
        recordFeeParams = new ArrayList<>();
        recordFeeEntryIdSet = new HashSet<>();
        shareRecordList = new ArrayList<>();
        costRecordDetailList = new ArrayList<>();
        verifyRecordDetailList = new ArrayList<>();
        costAdjustList = new ArrayList<>();
        costAdjustCollection = new ArrayList<>();
        stdCostDiffBillList = new ArrayList<>();
        stdCostDiffBillCollection = new ArrayList<>();
        totalSharefeeList = new ArrayList<>();

        costEstAdjustBillArray = new ArrayList<>();
        feeShareAdjustBillArray = new ArrayList<>();
        paramsList = new ArrayList<>();
        costEstStdCostDiffBillArray = new ArrayList<>();
        feeShareStdCostDiffBillArray = new ArrayList<>();
        stdCostDiffBillParamsList = new ArrayList<>();

        costAccountBeginDateMap = new HashMap<>();


        // The constructor id becomes the first one-element row of finapBillParams, so equals and
        // hashCode already depend on it.
        addFinapBill(id);
    }

    /**
     * 添加财务应付单积累参数
     */
    private final void addFinapBill(Long id) {
        // A one-element row, the same shape that setFinapBillParams expects in the rows it
        // appends.
        Object[] finapBillParam = new Object[1];
        finapBillParam[0] = id;
        finapBillParams.add(finapBillParam);
    }

    /**
     * Returns a new list with the same DynamicObjects: adding to or removing from it leaves the
     * internal list alone, but changing an object in it changes the stored object too.
     */
    public List<DynamicObject> getTotalSharefeeList() {
        List<DynamicObject> unChangeList = new ArrayList<>();
        unChangeList.addAll(totalSharefeeList);
        return unChangeList;
    }

    /**
     * Copy of the id set; the set itself cannot be changed through it.
     */
    public Set<Long> getRecordFeeEntryIdSet() {
        Set<Long> unChangeSet = new HashSet<>();
        unChangeSet.addAll(recordFeeEntryIdSet);
        return unChangeSet;
    }

    /**
     * Despite its name this adds a single entry id instead of replacing the set; adding an id that
     * is already present changes nothing.
     */
    public void setRecordFeeEntryIdSet(Long entryId) {
        this.recordFeeEntryIdSet.add(entryId);
    }

    /**
     * Appends without any check, so the same record added twice appears twice.
     */
    public void addShareRecordList(DynamicObject shareRecord) {
        this.shareRecordList.add(shareRecord);
    }

    /**
     * Copy of the row list; the Object[] rows inside are shared, not copied.
     */
    public List<Object[]> getFinapBillParams() {
        List<Object[]> unchangeParams = new ArrayList<>();
        unchangeParams.addAll(finapBillParams);
        return unchangeParams;
    }

    /**
     * Appends the given rows after the existing ones, including the row from the constructor, and
     * does not replace them.
     */
    public void setFinapBillParams(List<Object[]> finapBillParams) {
        this.finapBillParams.addAll(finapBillParams);
    }

    /**
     * Copy of the rows built by addRecordTotalParams plus any appended through
     * setRecordTotalParams.
     */
    public List<Object[]> getRecordTotalParams() {
        List<Object[]> unchangeParams = new ArrayList<>();
        unchangeParams.addAll(recordTotalParams);
        return unchangeParams;
    }

    /**
     * Copy of the rows built by addCostRecordDetailList, each holding an amount, a cost record
     * entry id and an element id in that order.
     */
    public List<Object[]> getCostRecordDetailList() {
        List<Object[]> unChangeList = new ArrayList<>();
        unChangeList.addAll(costRecordDetailList);
        return unChangeList;
    }

    /**
     * Appends; it does not replace rows added earlier by addRecordTotalParams.
     */
    public void setRecordTotalParams(List<Object[]> recordTotalParams) {
        this.recordTotalParams.addAll(recordTotalParams);
    }

    /**
     * Copy of the rows built by addRecordFeeParams and setRecordFeeParams, each holding the fee
     * first and the bill id second.
     */
    public List<Object[]> getRecordFeeParams() {
        List<Object[]> unChangeList = new ArrayList<>();
        unChangeList.addAll(recordFeeParams);
        return unChangeList;
    }

    /**
     * Appends the given rows after those built by addRecordFeeParams.
     */
    public void setRecordFeeParams(List<Object[]> recordFeeParams) {
        this.recordFeeParams.addAll(recordFeeParams);
    }

    public List<DynamicObject> getShareRecordList() {
        List<DynamicObject> unChangeList = new ArrayList<>();
        unChangeList.addAll(shareRecordList);
        return unChangeList;
    }

    /**
     * Appends to shareRecordList, the same list that addShareRecordList fills and
     * getShareRecordList returns.
     */
    public void setVerifyRecordList(List<DynamicObject> verifyRecordList) {
        this.shareRecordList.addAll(verifyRecordList);
    }

    /**
     * Copy of the detail objects built by addVerifyRecordDetailList or appended through
     * setVerifyRecordDetailList.
     */
    public List<DynamicObject> getVerifyRecordDetailList() {
        List<DynamicObject> unChangeList = new ArrayList<>();
        unChangeList.addAll(verifyRecordDetailList);
        return unChangeList;
    }

    /**
     * Appends; detail objects added earlier are kept.
     */
    public void setVerifyRecordDetailList(List<DynamicObject> verifyRecordDetailList) {
        this.verifyRecordDetailList.addAll(verifyRecordDetailList);
    }

    /**
     * Copy of the bills before grouping, one entry each; after setCostAdjustCollection runs, some
     * of these bills hold merged entries.
     */
    public List<DynamicObject> getCostAdjustList() {
        List<DynamicObject> unChangeList = new ArrayList<>();
        unChangeList.addAll(costAdjustList);
        return unChangeList;
    }

    /**
     * Copy of the standard cost difference bills before grouping.
     */
    public List<DynamicObject> getStdCostDiffBillList() {
        List<DynamicObject> unChangeList = new ArrayList<>();
        unChangeList.addAll(stdCostDiffBillList);
        return unChangeList;
    }

    /**
     * Appends external bills to the list that setCostAdjustCollection groups, so they must carry
     * the same fields used in the grouping key.
     */
    public void setCostAdjustList(List<DynamicObject> costAdjustList) {
        this.costAdjustList.addAll(costAdjustList);
    }

    /**
     * Copy of the grouped bills. It is empty until setCostAdjustCollection has run.
     */
    public Collection<DynamicObject> getCostAdjustCollection() {
        Collection<DynamicObject> unChangeCollection = new ArrayList<>();
        unChangeCollection.addAll(costAdjustCollection);
        return unChangeCollection;
    }

    /**
     * Copy of the grouped standard cost difference bills. It is empty until
     * setStdCostDiffBillCollection has run.
     */
    public Collection<DynamicObject> getStdCostDiffBillCollection() {
        Collection<DynamicObject> unChangeCollection = new ArrayList<>();
        unChangeCollection.addAll(stdCostDiffBillCollection);
        return unChangeCollection;
    }

    public List<DynamicObject> getCostEstAdjustBillArray() {
        List<DynamicObject> unChangeList = new ArrayList<>();
        unChangeList.addAll(costEstAdjustBillArray);
        return unChangeList;
    }

    public List<DynamicObject> getCostEstStdcostDiffBillArray() {
        List<DynamicObject> unChangeList = new ArrayList<>();
        unChangeList.addAll(costEstStdCostDiffBillArray);
        return unChangeList;
    }

    public List<DynamicObject> getFeeShareAdjustBillArray() {
        List<DynamicObject> unChangeList = new ArrayList<>();
        unChangeList.addAll(feeShareAdjustBillArray);
        return unChangeList;
    }

    public List<DynamicObject> getFeeShareStdCostDiffBillArray() {
        List<DynamicObject> unChangeList = new ArrayList<>();
        unChangeList.addAll(feeShareStdCostDiffBillArray);
        return unChangeList;
    }

    /**
     * Reads three parallel lists from the map by fixed keys and appends each to its own field. The
     * first list decides everything: when it is missing or empty, the other two are ignored even
     * if they have content.
     */
    public void addFeeShareParams(Map<String, Object> adjustBillMap) {
        List<DynamicObject> costAdjustBillList = (List) adjustBillMap.get("costAdjustBillList");
        List<DynamicObject> feeShareCostAdjustBill = (List) adjustBillMap.get("feeShareCostAdjustBill");
        List<CostAdjustDetailParams> paramsList = (List) adjustBillMap.get("paramsList");
        // An empty or absent "costAdjustBillList" means nothing was assembled, so no list is
        // touched and the three fields stay in step.
        if (costAdjustBillList == null || costAdjustBillList.isEmpty()) {
            return;
        }
        this.costEstAdjustBillArray.addAll(costAdjustBillList);
        this.feeShareAdjustBillArray.addAll(feeShareCostAdjustBill);
        this.paramsList.addAll(paramsList);
    }

    /**
     * Works like addFeeShareParams, but uses the standard cost difference keys and fields; the
     * "stdCostDiffBillList" entry controls whether anything is added.
     */
    public void addFeeShareStdCostDiffBillParams(Map<String, Object> adjustBillMap) {
        List<DynamicObject> costAdjustBillList = (List) adjustBillMap.get("stdCostDiffBillList");
        List<DynamicObject> feeShareCostAdjustBill = (List) adjustBillMap.get("feeShareStdCostDiffBill");
        List<CostAdjustDetailParams> paramsList = (List) adjustBillMap.get("paramsStdCostDiffBillList");
        if (costAdjustBillList == null || costAdjustBillList.isEmpty()) {
            return;
        }
        this.costEstStdCostDiffBillArray.addAll(costAdjustBillList);
        this.feeShareStdCostDiffBillArray.addAll(feeShareCostAdjustBill);
        this.stdCostDiffBillParamsList.addAll(paramsList);
    }

    /**
     * Copy of the detail parameters that came in with the cost adjustment bills.
     */
    public List<CostAdjustDetailParams> getParamsList() {
        List<CostAdjustDetailParams> unChangeList = new ArrayList<>();
        unChangeList.addAll(paramsList);
        return unChangeList;
    }

    public List<CostAdjustDetailParams> getParamsStdCostDiffBillList() {
        List<CostAdjustDetailParams> unChangeList = new ArrayList<>();
        unChangeList.addAll(stdCostDiffBillParamsList);
        return unChangeList;
    }

    /**
     * Call this once, after every createCostAdjustBill call. Each call merges the whole
     * costAdjustList again, and the merge changes those same bill objects by setting bill numbers
     * and adding entries.
     */
    public void setCostAdjustCollection() {
        this.costAdjustCollection = mergeCostAjustList(this.costAdjustList);
    }

    /**
     * Same as setCostAdjustCollection, for the standard cost difference bills. Call it after all
     * createStdCostDiffBill calls.
     */
    public void setStdCostDiffBillCollection() {
        this.stdCostDiffBillCollection = mergeStdCostDiffBillList(this.stdCostDiffBillList);
    }

    /**
     * Groups bills that share a key. The first bill seen for a key is kept and numbered, and each
     * later bill with that key gives up its entry 0 to it. Example: A, B and C share supplier,
     * bill type, cost account, create type and diff type, while D differs only in diff type. The
     * result is A holding three entries, plus D. Two bill numbers are fetched. The result follows
     * HashMap order, not input order.
     */
    private Collection<DynamicObject> mergeCostAjustList(List<DynamicObject> costAdjustList) {
        Map<String, DynamicObject> costAdjustmap = new HashMap<>();
        for (DynamicObject dynamicObject : costAdjustList) {
            //按往来单位、单据类型、成本账簿、创建类型、差异类型合并
            StringBuilder key = new StringBuilder();
            // The key parts are appended with no separator between them, so the key is just the
            // strings joined end to end.
            key.append(dynamicObject.getDynamicObject("custsupplier").getString("id"));
            key.append(dynamicObject.getDynamicObject("billtype").getPkValue());
            key.append(dynamicObject.getDynamicObject("costaccount").getPkValue());
            key.append(dynamicObject.getString("createtype"));
            key.append(dynamicObject.getString("difftype"));
            String keyStr = key.toString();
            DynamicObject valueAdjustBill = costAdjustmap.get(keyStr);
            // A bill number is fetched only for the first bill of each key, using that bill's
            // calorg primary key, so merged groups use one number each.
            if (valueAdjustBill == null) {
                // 新增的成本调整单，形成单据编号
                String billNo = BillNoHelper.getBillNo("cal_costadjust_subentity", dynamicObject, dynamicObject.getDynamicObject("calorg").getPkValue().toString());
                dynamicObject.set("billno", billNo);

                costAdjustmap.put(keyStr, dynamicObject);
            } else {
                // Only entry 0 is moved; createCostAdjustBill builds each bill with exactly one
                // entry, so no entry of a later bill is left behind. The later bill itself is
                // dropped from the result.
                DynamicObjectCollection entrys = valueAdjustBill.getDynamicObjectCollection("entryentity");
                DynamicObject entry = (DynamicObject) (dynamicObject.getDynamicObjectCollection("entryentity")).get(0);
                entrys.add(entry);
            }
        }
        // Returns the values view of the local map, holding one bill per distinct key.
        return costAdjustmap.values();
    }

    /**
     * Same grouping as mergeCostAjustList except that the key leaves out difftype.
     * createStdCostDiffBill stores the difference type in a per-entry diff_ field rather than on
     * the header, so bills with different types can share one bill.
     */
    private Collection<DynamicObject> mergeStdCostDiffBillList(List<DynamicObject> costAdjustList) {
        Map<String, DynamicObject> costAdjustmap = new HashMap<>();
        for (DynamicObject dynamicObject : costAdjustList) {
            //按往来单位、单据类型、成本账簿、创建类型合并
            StringBuilder key = new StringBuilder();
            key.append(dynamicObject.getDynamicObject("custsupplier").getString("id"));
            key.append(dynamicObject.getDynamicObject("billtype").getPkValue());
            key.append(dynamicObject.getDynamicObject("costaccount").getPkValue());
            key.append(dynamicObject.getString("createtype"));
            String keyStr = key.toString();
            DynamicObject valueAdjustBill = costAdjustmap.get(keyStr);
            if (valueAdjustBill == null) {
                // 新增的标准成本差异单，形成单据编号
                String billNo = BillNoHelper.getBillNo("cal_stdcostdiffbill", dynamicObject, dynamicObject.getDynamicObject("calorg").getPkValue().toString());
                dynamicObject.set("billno", billNo);

                costAdjustmap.put(keyStr, dynamicObject);
            } else {
                // Moves the single entry of the later bill into the kept bill, so its diff_ field
                // and adjustamt travel with it.
                DynamicObjectCollection entrys = valueAdjustBill.getDynamicObjectCollection("entryentity");
                DynamicObject entry = (DynamicObject) (dynamicObject.getDynamicObjectCollection("entryentity")).get(0);
                entrys.add(entry);
            }
        }
        return costAdjustmap.values();
    }

    /**
     * Equality looks only at finapBillParams and recordFeeEntryIdSet; all other collected lists
     * are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        FeeShareUpdateParams other = (FeeShareUpdateParams) obj;
        if (finapBillParams == null) {
            if (other.finapBillParams != null) {
                return false;
            }
        } else if (!finapBillParams.equals(other.finapBillParams)) {
            return false;
        }
        if (recordFeeEntryIdSet == null) {
            if (other.recordFeeEntryIdSet != null) {
                return false;
            }
        } else if (!recordFeeEntryIdSet.equals(other.recordFeeEntryIdSet)) {
            return false;
        }
        return true;
    }

    /**
     * Built from the same two fields as equals with the usual multiplier 31, so objects that are
     * equal produce the same hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((finapBillParams == null) ? 0 : finapBillParams.hashCode());
        result = prime * result + ((recordFeeEntryIdSet == null) ? 0 : recordFeeEntryIdSet.hashCode());
        return result;
    }

    /**
     * 对费用确认记录中的金额
     *
     * @param billId
     * @param fee
     */
    public void addRecordFeeParams(Long billId, BigDecimal fee) {
        // The fee comes first and the bill id second in each row, the same order that
        // addRecordTotalParams uses.
        Object[] recordFeeParam = new Object[2];
        recordFeeParam[0] = fee;
        recordFeeParam[1] = billId;
        this.recordFeeParams.add(recordFeeParam);
    }


    /**
     * 添加费用分摊确认记录详细信息
     *
     * @param asstshareCost
     */
    public BigDecimal addCostRecordDetailList(FeeSharePrepare feeSharePrepare, DynamicObject asstBill, BigDecimal asstshareCost, FeeShareRelation feeShareRelation, Long costTypeId, Long costAccountId) {
        DynamicObject mainBill = feeShareRelation.getMainBill();
        DynamicObject mainParentBill = feeShareRelation.getMainParentObj();
        Map<String, Long[]> exitemElementMap = feeSharePrepare.getExitemElementMap();
        Long defaultId = feeSharePrepare.getDefaultId();

        String costRecordEntryId = asstBill.getString("id");
        String supplierId = mainParentBill.getString("asstact.id");
        DynamicObject expenseitem = mainBill.getDynamicObject("expenseitem");
        long elementId = 0;
        // The map must hold an entry for costAccountId: a missing entry gives null, and unboxing
        // it in the if throws NullPointerException.
        Boolean isCostRecordDetail = feeSharePrepare.getCalByCostElementMap().get(costAccountId);
        if (isCostRecordDetail) {
            // The lookup key is cost type id, a bar, then expense item id; for example, 7 and 42
            // give "7|42".
            Long[] elementIds = exitemElementMap.get(costTypeId + "|" + expenseitem.getLong("id"));
            // 根据费用科目找不到要素，则默认要素
            if (elementIds == null) {
                elementId = defaultId;
            } else {
                // 则根据费用科目找到要素，则取费用科目对应用要素的第一个要素
                elementId = elementIds[0];
            }
        } else {
            // When the account is not costed by element, the first default material element is
            // used whatever the expense item is.
            Long[] defaultElementIds = CostElementHelper.getDefaultMaterialElements();
            elementId = defaultElementIds[0];
        }
        // The key is the entry id string followed by the supplier id. For example, entry "1001"
        // and supplier "55" give "100155". If a first estimate exists, it is taken off: a share of
        // 120 with an estimate of 100 records and returns 20.
        if (feeSharePrepare.getFirstCostEstCostMap().containsKey(costRecordEntryId + supplierId)) {
            asstshareCost = asstshareCost.subtract((BigDecimal) feeSharePrepare.getFirstCostEstCostMap().get(costRecordEntryId + supplierId));
        }
        // Records the reduced amount, so the returned value and the stored row always agree.
        costRecordDetailList.add(new Object[]{asstshareCost, asstBill.getLong("id"), elementId});
        return asstshareCost;

    }


    /**
     * 构造分摊要素成本信息
     *
     * @param asstshareCost
     */
    public void addVerifyRecordDetailList(FeeShareRelation feeShareRelation, BigDecimal substractAmt, BigDecimal asstshareCost, long costRecordID) {
        // Builds one share detail record from the four bills in the relation. Both the requested
        // amount (shareamount) and the amount actually shared (realshareamount) come from the
        // caller. Nothing is saved here; the record only goes into verifyRecordDetailList.
        DynamicObject recordDetailObj = BusinessDataServiceHelper.newDynamicObject("cal_fee_sharedetail");
        DynamicObject asstParent = feeShareRelation.getAsstParentObj();
        DynamicObject mainParent = feeShareRelation.getMainParentObj();
        DynamicObject asstBill = feeShareRelation.getAsstBill();
        DynamicObject mainBill = feeShareRelation.getMainBill();

        recordDetailObj.set("costaccount", asstParent.getLong("costaccount.id"));
        recordDetailObj.set("sharercdid", costRecordID);
        recordDetailObj.set("costrecordid", asstParent.getLong("id"));
        recordDetailObj.set("entryid", asstBill.getLong("id"));

        // set单据处引用了费用项目
        recordDetailObj.set("expenseitem", mainBill.getDynamicObject("expenseitem"));

        // The detail uses the cost record's local currency, the same currency the adjustment bills
        // use.
        recordDetailObj.set("sharedetailcurrency", asstParent.getDynamicObject("localcurrency"));

        recordDetailObj.set("shareamount", substractAmt);
        recordDetailObj.set("realshareamount", asstshareCost);

        recordDetailObj.set("asstacttype", mainParent.getString("asstacttype"));
        recordDetailObj.set("asstact", mainParent.getDynamicObject("asstact"));
        verifyRecordDetailList.add(recordDetailObj);

    }

    /**
     * 构造成本调整单
     *
     * @param shareCost
     * @param shareRecordId
     * @param diffType
     */
    public void createCostAdjustBill(FeeShareRelation feeShareRelation, BigDecimal shareCost, long shareRecordId, long mianSupplierId, FeeSharePrepare feeShareData, boolean isBorrowContain, String diffType) {
        // For the actual-cost diff type, when isBorrowContain is false, the first estimate for
        // this cost record entry and supplier is subtracted. If nothing remains, no bill is built:
        // a share of 50 with an estimate of 50 returns early. For other diff types, or when
        // isBorrowContain is true, the full shareCost is used, and even a zero amount produces a
        // bill.
        BigDecimal adjustCost = shareCost;
        DynamicObject asstBill = feeShareRelation.getAsstBill();
        String asstBillId = asstBill.get("id").toString();
        DynamicObject mainBill = feeShareRelation.getMainBill();
        if (CostAdjustBillDiffTypeEnum.ACT_COST.getValue().equals(diffType) && !isBorrowContain) {
            // The key is the cost record entry id followed by the supplier id, the same form
            // addCostRecordDetailList uses.
            if (feeShareData.getFirstCostEstCostMap().containsKey(asstBillId + mianSupplierId)) {
                adjustCost = adjustCost.subtract((BigDecimal) feeShareData.getFirstCostEstCostMap().get(asstBillId + mianSupplierId));
            }
            if (adjustCost.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
        }

        DynamicObject mainParentBill = feeShareRelation.getMainParentObj();
        DynamicObject asstParentBill = feeShareRelation.getAsstParentObj();

        // The header takes the counterparty from the payable bill and the currency, bill type,
        // cost account, org and admin org from the cost record.
        DynamicObject costAdjustBill = BusinessDataServiceHelper.newDynamicObject("cal_costadjustbill");
        costAdjustBill.set("cstype", mainParentBill.get("asstacttype"));
        costAdjustBill.set("custsupplier", mainParentBill.getDynamicObject("asstact"));
        costAdjustBill.set("currency", asstParentBill.getDynamicObject("localcurrency"));
        // Both dates come from getMaxDateFromMainAsstBill, so neither can fall before the cost
        // account's current period begin date.
        costAdjustBill.set("bizdate", getMaxDateFromMainAsstBill(mainParentBill, asstParentBill, "bizdate"));
        costAdjustBill.set("bookdate", getMaxDateFromMainAsstBill(mainParentBill, asstParentBill, "bookdate"));

        // 业务类型
        costAdjustBill.set("biztype", "A");

        // 单据状态
        costAdjustBill.set("billstatus", "B");
        costAdjustBill.set("billtype", asstParentBill.getDynamicObject("billtype"));
        costAdjustBill.set("difftype", diffType);

        // 创建类型：费用分摊
        costAdjustBill.set("createtype", CostAdjustBilCreateTypeEnum.FEE_SHARE.getValue());
        costAdjustBill.set("costaccount", asstParentBill.getDynamicObject("costaccount"));
        costAdjustBill.set("calorg", asstParentBill.getDynamicObject("calorg"));

        // 核算维度
        costAdjustBill.set("adminorg", asstParentBill.getDynamicObject("adminorg"));
        // feeshareflag holds the share record id, linking the bill to the share record that
        // produced it.
        costAdjustBill.set("feeshareflag", shareRecordId);

        costAdjustBill.set("creator", RequestContext.get().getUserId());
        costAdjustBill.set("createtime", new Date());


        // Exactly one entry is added per bill; mergeCostAjustList relies on this because it moves
        // only entry 0 of each merged bill.
        DynamicObject entry = costAdjustBill.getDynamicObjectCollection("entryentity").addNew();
        entry.set("storageorgunit", asstParentBill.getDynamicObject("storageorgunit"));
        entry.set("material", asstBill.getDynamicObject("material"));
        entry.set("lot", asstBill.get("lot"));
        entry.set("adjustamt", adjustCost);

        entry.set("warehouse", asstBill.getDynamicObject("warehouse"));
        entry.set("location", asstBill.getDynamicObject("location"));

        entry.set("ownertype", asstBill.getString("ownertype"));
        entry.set("owner", asstBill.getDynamicObject("owner"));
        entry.set("ecostcenter", asstBill.getDynamicObject("ecostcenter"));
        entry.set("assist", asstBill.getDynamicObject("assist"));

        // The inv* fields point back to the cost record and its entry, while the src* fields below
        // point to the payable bill and its line.
        entry.set("invbilltype", asstParentBill.getDynamicObject("billtype"));
        entry.set("invbillid", asstParentBill.getLong("id"));
        entry.set("invtype", asstBill.getDynamicObject("invtype"));
        entry.set("invstatus", asstBill.getDynamicObject("invstatus"));

        entry.set("baseunit", asstBill.getDynamicObject("baseunit"));
        //成本记录分录ID
        entry.set("invbillentryid", asstBillId);
        entry.set("invbillnum", asstParentBill.getString("billno"));
        entry.set("inventryseq", asstBill.getString("seq"));
        entry.set("invbizentityobject", "cal_costrecord");
        entry.set("srcbilltype", mainParentBill.getDynamicObject("billtypeid"));

        // 财务应付单的单据编码
        entry.set("srcbillnum", mainParentBill.getString("billno"));
        entry.set("srcentryseq", mainBill.getLong("seq"));
        entry.set("feeprojectid", mainBill.getDynamicObject("expenseitem"));
        entry.set("srcbizentityobject", "ap_finapbill");
        entry.set("srcbillId", mainParentBill.getLong("id"));
        entry.set("srcbillentryId", mainBill.getLong("id"));

        entry.set("mversion", asstBill.getDynamicObject("mversion"));
        entry.set("project", asstBill.getDynamicObject("project"));
        entry.set("tracknumber", asstBill.get("tracknumber"));
        entry.set("wbs", asstBill.get("wbs"));
        entry.set("profitcenter", asstBill.get("profitcenter"));
        entry.set("cprofitcenter", asstBill.get("cprofitcenter"));
        entry.set("configuredcode", asstBill.get("configuredcode"));
        entry.set("noupdatecalfields", asstBill.get("noupdatecalfields"));
        entry.set("stocktype", asstBill.get("stocktype"));

        //处理收发存扩展字段
        Set<String> exFieldSet = feeShareData.getExFieldSet();
        MainEntityType costRecordEntityType = MetadataServiceHelper.getDataEntityType("cal_costrecord");
        MainEntityType costAdjustEntityType = MetadataServiceHelper.getDataEntityType("cal_costadjustbill");
        CommonSettingHelper.setExFieldValue(exFieldSet, costAdjustEntityType, costRecordEntityType, entry, asstBill);

        // The bill has no number yet; it gets one in mergeCostAjustList, and only if it is the
        // first of its group.
        costAdjustList.add(costAdjustBill);
    }

    /**
     * 构造标准成本科目差异单
     *
     * @param shareCost
     * @param shareRecordId
     * @param diffType
     */
    public void createStdCostDiffBill(FeeShareRelation feeShareRelation, BigDecimal shareCost, long shareRecordId, long mianSupplierId, FeeSharePrepare feeShareData, boolean isBorrowContain, String diffType) {
        // Unlike createCostAdjustBill, shareCost is used unchanged: no estimate is subtracted and
        // a zero amount still produces a bill.
        BigDecimal adjustCost = shareCost;
        DynamicObject asstBill = feeShareRelation.getAsstBill();
        String asstBillId = asstBill.get("id").toString();
        DynamicObject mainBill = feeShareRelation.getMainBill();


        DynamicObject mainParentBill = feeShareRelation.getMainParentObj();
        DynamicObject asstParentBill = feeShareRelation.getAsstParentObj();

        DynamicObject costAdjustBill = BusinessDataServiceHelper.newDynamicObject("cal_stdcostdiffbill");
        costAdjustBill.set("cstype", mainParentBill.get("asstacttype"));
        costAdjustBill.set("custsupplier", mainParentBill.getDynamicObject("asstact"));
        costAdjustBill.set("currency", asstParentBill.getDynamicObject("localcurrency"));
        costAdjustBill.set("bizdate", getMaxDateFromMainAsstBill(mainParentBill, asstParentBill, "bizdate"));
        costAdjustBill.set("bookdate", getMaxDateFromMainAsstBill(mainParentBill, asstParentBill, "bookdate"));

        // 业务类型
        costAdjustBill.set("biztype", "A");

        // 单据状态
        costAdjustBill.set("billstatus", "B");
        costAdjustBill.set("billtype", asstParentBill.getDynamicObject("billtype"));

        // 创建类型：费用分摊
        costAdjustBill.set("createtype", CostAdjustBilCreateTypeEnum.FEE_SHARE.getValue());
        costAdjustBill.set("costaccount", asstParentBill.getDynamicObject("costaccount"));
        costAdjustBill.set("calorg", asstParentBill.getDynamicObject("calorg"));

        // 核算维度
        costAdjustBill.set("adminorg", asstParentBill.getDynamicObject("adminorg"));
        costAdjustBill.set("feeshareflag", shareRecordId);

        costAdjustBill.set("creator", RequestContext.get().getUserId());
        costAdjustBill.set("createtime", new Date());

        DynamicObject entry = costAdjustBill.getDynamicObjectCollection("entryentity").addNew();
        entry.set("storageorgunit", asstParentBill.getDynamicObject("storageorgunit"));
        entry.set("material", asstBill.getDynamicObject("material"));
        entry.set("lot", asstBill.get("lot"));
        entry.set("adjustamt", adjustCost);
        // The amount is also written to a field named from the diff type in lower case; for
        // example, type "X" writes "diff_x". That field must exist on the entry.
        entry.set("diff_" + diffType.toLowerCase(), adjustCost);

        entry.set("warehouse", asstBill.getDynamicObject("warehouse"));
        entry.set("location", asstBill.getDynamicObject("location"));

        entry.set("ownertype", asstBill.getString("ownertype"));
        entry.set("owner", asstBill.getDynamicObject("owner"));
        entry.set("ecostcenter", asstBill.getDynamicObject("ecostcenter"));
        entry.set("assist", asstBill.getDynamicObject("assist"));

        entry.set("invbilltype", asstParentBill.getDynamicObject("billtype"));
        entry.set("invbillid", asstParentBill.getLong("id"));
        entry.set("invtype", asstBill.getDynamicObject("invtype"));
        entry.set("invstatus", asstBill.getDynamicObject("invstatus"));

        entry.set("baseunit", asstBill.getDynamicObject("baseunit"));
        //成本记录分录ID
        entry.set("invbillentryid", asstBillId);
        entry.set("invbillnum", asstParentBill.getString("billno"));
        entry.set("inventryseq", asstBill.getString("seq"));
        entry.set("invbizentityobject", "cal_costrecord");
        entry.set("srcbilltype", mainParentBill.getDynamicObject("billtypeid"));

        // 财务应付单的单据编码
        entry.set("srcbillnum", mainParentBill.getString("billno"));
        entry.set("srcentryseq", mainBill.getLong("seq"));
        entry.set("feeprojectid", mainBill.getDynamicObject("expenseitem"));
        entry.set("srcbizentityobject", "ap_finapbill");
        entry.set("srcbillId", mainParentBill.getLong("id"));
        entry.set("srcbillentryId", mainBill.getLong("id"));

        entry.set("mversion", asstBill.getDynamicObject("mversion"));
        entry.set("project", asstBill.getDynamicObject("project"));
        entry.set("tracknumber", asstBill.get("tracknumber"));
        entry.set("wbs", asstBill.get("wbs"));
        entry.set("profitcenter", asstBill.get("profitcenter"));
        entry.set("cprofitcenter", asstBill.get("cprofitcenter"));
        entry.set("configuredcode", asstBill.get("configuredcode"));
        entry.set("noupdatecalfields", asstBill.get("noupdatecalfields"));
        entry.set("stocktype", asstBill.get("stocktype"));

        //处理收发存扩展字段
        Set<String> exFieldSet = feeShareData.getExFieldSet();
        MainEntityType costRecordEntityType = MetadataServiceHelper.getDataEntityType("cal_costrecord");
        MainEntityType costAdjustEntityType = MetadataServiceHelper.getDataEntityType("cal_stdcostdiffbill");
        CommonSettingHelper.setExFieldValue(exFieldSet, costAdjustEntityType, costRecordEntityType, entry, asstBill);

        // It waits here unnumbered until setStdCostDiffBillCollection merges and numbers it.
        stdCostDiffBillList.add(costAdjustBill);
    }

    /**
     * 获取成本账簿当前期间开始日期、费用单记账日期和成本记录指定日期中的最大值
     *
     * @param mainParentBill
     * @param asstParentBill
     * @param asstDateField  取值bizdate / bookdate
     * @return
     */
    public Date getMaxDateFromMainAsstBill(DynamicObject mainParentBill, DynamicObject asstParentBill, String asstDateField) {
        Date mainDate = mainParentBill.getDate("bookdate");
        Date asstDate = asstParentBill.getDate(asstDateField);
        long costAccountID = asstParentBill.getDynamicObject("costaccount").getLong("id");
        // The cache avoids a period lookup for every bill; a cached begin date stays fixed for the
        // life of this object.
        Date costAccountBeginDate = costAccountBeginDateMap.get(costAccountID) ;
        if (costAccountBeginDate == null) {
            // The account must have a current period, since its begin date is read without a null
            // check.
            DynamicObject value = PeriodHelper.getCurrentPeriod(costAccountID);
            costAccountBeginDate = value.getDate("beginDate");
            costAccountBeginDateMap.put(costAccountID ,costAccountBeginDate);
        }
        // The begin date is always a candidate, so a null book date or a null record date is
        // simply skipped; on equal dates the earlier candidate is kept.
        Date MaxDate = costAccountBeginDate;
        if (null != mainDate) {
            MaxDate = MaxDate.compareTo(mainDate) > 0 ? MaxDate : mainDate;

        }
        if (null != asstDate) {
            MaxDate = MaxDate.compareTo(asstDate) > 0 ? MaxDate : asstDate;
        }
        return MaxDate;
    }

    // 重新计算确认记录的总分摊成本
    public void addRecordTotalParams(BigDecimal shareCost, Long id) {
        // The row holds the share cost first and the id second, the same positions used by
        // addRecordFeeParams.
        Object[] recordParam = new Object[2];
        recordParam[0] = shareCost;
        recordParam[1] = id;
        this.recordTotalParams.add(recordParam);
    }

    public List<Object[]> getIsallocate() {
        List<Object[]> unChangeList = new ArrayList<>();
        unChangeList.addAll(isallocate);
        return unChangeList;
    }

    /**
     * The array is stored as given, not copied, so later changes to it by the caller show up here.
     */
    public void addIsallocate(Object[] asstBillIdObj) {
        this.isallocate.add(asstBillIdObj);
    }


    /**
     * Builds one total share fee object linking the share id to a cost record entry with its
     * amount; it is not saved here, only collected in totalSharefeeList.
     */
    public void addTotalShareFee(long shareId, long costRecordEntryId, BigDecimal asstshareCost) {
        DynamicObject totalFeeDynamic = BusinessDataServiceHelper.newDynamicObject("cal_fee_totalsharefee");
        totalFeeDynamic.set("feeshareid", shareId);
        totalFeeDynamic.set("costrecordentryid", costRecordEntryId);
        totalFeeDynamic.set("totalfee", asstshareCost);
        this.totalSharefeeList.add(totalFeeDynamic);
    }
}
