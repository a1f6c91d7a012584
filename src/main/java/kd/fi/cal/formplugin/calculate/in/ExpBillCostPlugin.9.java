package kd.fi.cal.formplugin.calculate.in;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.CostRecordQFilterHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

import org.apache.commons.lang.ArrayUtils;

public class ExpBillCostPlugin extends SchemeSettingPlugin implements UploadListener, HyperLinkClickListener, BeforeF7SelectListener, ProgresssListener {


    private String CALORG = "calorg";// 核算组织
    private String COSTACCOUNT = "costaccount";// 成本账簿
    private String YEAR = "year";//会计年度
    private String PERIODNUM = "periodnum";// 会计期间
    private String STORAGEORGUNITFILTER = "storageorgunitfilter";//库存组织
    private String WAREHOUSEFILTER = "warehousefilter";//仓库
    private String LOCATUINFILTER = "locationfilter";// 仓位
    private String OWNERFILTER = "ownerfilter";//货主
    private String MATERIALFROM = "materialfrom";//物料开始
    private String MATERIALTO = "materialto";//物料结束
    private String BILLTYPEFILTER = "billtypefilter";//单据类型
    private String BDBIZTYPE = "bdbiztype";// 业务类型
    private String INVSCHEME = "invscheme";// 库存事务
    private String ONLYISINITBILL = "onlyisinitbill";// 初始化单据
    private String BILLSTATUS = "billstatus";// 单据状态
    private String ACCOUNTTYPE = "accounttype";// 计价方法

    private String COSTSUBELEMENT = "costsubelementfilter";    // 核算辅助项目
    private boolean falseValue = false;
    private boolean trueValue = true;

    /**
     * 根据辅助项目的类别 来控制此类别下的所有辅助项目金额、单价是否可填
     */
    private void setSubEnableByType(String type, DynamicObjectCollection costSubElements, int i) {
        Set<String> nEnableSub = new HashSet<String>(16);
        for (DynamicObject costSubElement : costSubElements) {
            DynamicObject subEleInfo = costSubElement.getDynamicObject("fbasedataid");
            String subType = subEleInfo.getString("type");
            if (!type.equals(subType)) {
                continue;
            }
            String number = subEleInfo.getString("number").toLowerCase();
            nEnableSub.add(number + "_cost");
            nEnableSub.add(number + "_unitcost");
        }
        this.getView().setEnable(false, i, nEnableSub.toArray(new String[]{}));
    }

    /**
     * Returns the form numbers of the given bill types. Bill types that share a form yield one
     * entry.
     */
    private Set<String> getBizTypeBybillType(Set<Object> pkSet) {
        DynamicObjectCollection biztypeCollect = QueryServiceHelper.query("bos_billtype", "billformid.number",
                new QFilter("id", "in", pkSet).toArray());
        Set<String> bizTypeNumber = new HashSet<>();
        for (DynamicObject dynamic : biztypeCollect) {
            String number = dynamic.getString("billformid.number");
            bizTypeNumber.add(number);
        }
        return bizTypeNumber;
    }

    private void materialFromChange() {
        DynamicObjectCollection materialFrom = (DynamicObjectCollection) this.getModel().getDataEntity().getDynamicObjectCollection(MATERIALFROM);
        int size = materialFrom.size();
        // Values are set inside beginInit/endInit so these assignments do not trigger change
        // handling. updateView then refreshes the control.
        this.getModel().beginInit();
        // With several start materials the end of the range is cleared and locked. With exactly
        // one, the end defaults to that material. With none, it is cleared and left editable.
        if (size > 1) {
            this.getModel().setValue(MATERIALTO, null);
            this.getView().setEnable(falseValue, new String[]{MATERIALTO});
        } else {

            if (materialFrom.size() == 1) {
                this.getModel().setValue(MATERIALTO, ((DynamicObject) materialFrom.get(0)).getDynamicObject("fbasedataid").getPkValue());
            } else {
                this.getModel().setValue(MATERIALTO, null);
            }

            this.getView().setEnable(trueValue, new String[]{MATERIALTO});
        }
        this.getModel().endInit();
        this.getView().updateView(MATERIALTO);
    }

    private void costAccountChange() {
        DynamicObject info = (DynamicObject) this.getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
        // The currency is cleared first, so a removed cost account leaves no stale currency.
        this.getModel().setValue("currency", null);
        if (info == null) {
            costAcountChangePeroid();
            return;
        }
        // The sub-element filter is hidden and cleared when this cost account keeps no
        // cost-element detail. It is preset only when the bill status is "C".
        boolean isCostRecordDetail = ParamsHelper.getCostElementByCostAccount(info.getLong("id"));
        String billStatus = this.getModel().getDataEntity().getString(BILLSTATUS);
        if (!isCostRecordDetail) {
            this.getModel().setValue(COSTSUBELEMENT, null);
            this.getView().setVisible(Boolean.FALSE, new String[]{COSTSUBELEMENT});
        } else if ("C".equals(billStatus)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{COSTSUBELEMENT});
        	Set<Long> enableSubElement = CostElementHelper.getEnableSubElement();
        	int costSubElementMaxSize = CalDbParamServiceHelper.getInteger("costsubelement_filter_max_size");
        	// The filter is prefilled with every enabled sub-element only while their count stays
        	// within the costsubelement_filter_max_size parameter. Above that limit it is left
        	// empty.
        	if(enableSubElement.size() <= costSubElementMaxSize){
        		this.getModel().setValue(COSTSUBELEMENT, enableSubElement.toArray());
        	}else{
        		this.getModel().setValue(COSTSUBELEMENT, null);
        	}
           
            this.getView().updateView(COSTSUBELEMENT);
        }
        DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy", "id,currency",
                new QFilter[]{new QFilter("id", "=", info.getDynamicObject("calpolicy").getPkValue())});
        // The currency comes from the calculation policy of the selected cost account.
        this.getModel().setValue("currency", ((DynamicObject) coll.get(0)).get("currency"));

        DynamicObject period = PeriodHelper.getCurrentPeriod(info.getLong("id"));
        // With no current period for the account, year and period are cleared and the review
        // buttons keep their state.
        if (period == null) {
            costAcountChangePeroid();
            return;
        }
        int year = period.getInt("periodyear");
        int number = period.getInt("periodnumber");
        this.getModel().beginInit();
        this.getModel().setValue(YEAR, Integer.valueOf(year));
        this.getModel().setValue(PERIODNUM, Integer.valueOf(number));
        getView().updateView(YEAR);
        getView().updateView(PERIODNUM);

        // Encodes the period as year * 100 + period number, so year 2023 period 5 gives 202305.
        // The review buttons are disabled when the value from getAfterPeriod is below this.
        int periodNumBefore = year * 100 + number;
        int periodNumAfter = getAfterPeriod(Integer.valueOf(periodNumBefore));
        if (periodNumAfter < periodNumBefore) {
            this.getView().setEnable(false, new String[]{"btnreview"});
            this.getView().setEnable(false, new String[]{"btnreviewall"});
        } else {
            this.getView().setEnable(true, new String[]{"btnreview"});
            this.getView().setEnable(true, new String[]{"btnreviewall"});
        }
        this.getModel().endInit();
    }

    /**
     * Clears year and period without triggering change handling, then refreshes both controls.
     */
    private void costAcountChangePeroid() {

        this.getModel().beginInit();
        this.getModel().setValue(YEAR, null);
        this.getModel().setValue(PERIODNUM, null);
        getView().updateView(YEAR);
        getView().updateView(PERIODNUM);
        this.getModel().endInit();
    }

    private void beforeOKcheck() {
        Object calOrg = this.getModel().getValue(CALORG);
        Object costaccount = this.getModel().getValue(COSTACCOUNT);
        Object year = this.getModel().getValue(YEAR);
        Object number = this.getModel().getValue(PERIODNUM);
        Object batchqty = this.getModel().getValue("batchqty");
        if (calOrg == null) {
            throw new KDBizException(ResManager.loadKDString("请输入“核算组织”。", "ExpBillCostPlugin_11", "fi-cal-formplugin"));
        }
        if (costaccount == null) {
            throw new KDBizException(ResManager.loadKDString("请输入“成本账簿”。", "ExpBillCostPlugin_12", "fi-cal-formplugin"));
        }
        if (year == null) {
            throw new KDBizException(ResManager.loadKDString("请输入“会计年度”。", "ExpBillCostPlugin_13", "fi-cal-formplugin"));
        }
        if (number == null) {
            throw new KDBizException(ResManager.loadKDString("请输入“会计期间”。", "ExpBillCostPlugin_14", "fi-cal-formplugin"));
        }
        // A batch quantity of zero is rejected the same way as an empty one.
        if (batchqty == null || ((Integer) this.getModel().getValue("batchqty")).intValue() == 0) {
            throw new KDBizException(ResManager.loadKDString("“分批数量” 不能为空。", "ExpBillCostPlugin_15", "fi-cal-formplugin"));
        }

        // A year or period of zero counts as not entered.
        if (year != null && ((Integer) year).intValue() == 0) {
            throw new KDBizException(ResManager.loadKDString("请输入“会计年度”。", "ExpBillCostPlugin_13", "fi-cal-formplugin"));
        }

        if (number != null && ((Integer) number).intValue() == 0) {
            throw new KDBizException(ResManager.loadKDString("请输入“会计期间”。", "ExpBillCostPlugin_14", "fi-cal-formplugin"));
        }
    }

    private QFilter buildFilter() {

        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject calOrg = (DynamicObject) dataEntity.getDynamicObject(CALORG);
        DynamicObject costAccountInfo = (DynamicObject) dataEntity.getDynamicObject(COSTACCOUNT);
        DynamicObjectCollection bdBizType = (DynamicObjectCollection) dataEntity.getDynamicObjectCollection(BDBIZTYPE);
        DynamicObjectCollection invScheme = (DynamicObjectCollection) dataEntity.getDynamicObjectCollection(INVSCHEME);
        DynamicObjectCollection ownerFilter = dataEntity.getDynamicObjectCollection(OWNERFILTER);
        DynamicObjectCollection storageorgunitFilter = (DynamicObjectCollection) dataEntity.getDynamicObjectCollection(STORAGEORGUNITFILTER);
        DynamicObjectCollection warehouse = (DynamicObjectCollection) dataEntity.getDynamicObjectCollection(WAREHOUSEFILTER);
        DynamicObjectCollection locationFilter = dataEntity.getDynamicObjectCollection(LOCATUINFILTER);
        DynamicObjectCollection billTypeFilter = dataEntity.getDynamicObjectCollection(BILLTYPEFILTER);
        String biztypeFilter = dataEntity.getString("biztypefilter");
        String billNoStr = dataEntity.getString("billnos");
        // When the bill number field is empty, the numbers are taken from billnos_tag.
        if (StringUtils.isEmpty(billNoStr)){
            //单据编号为空时取 billnos_tag 的值
            billNoStr = dataEntity.getString("billnos_tag");
        }
        Set<String> billNos = new HashSet<>(16);
        if (StringUtils.isNotEmpty(billNoStr)) {
            // Bill numbers may be separated by spaces or line breaks. The set removes duplicates.
            billNos.addAll(Arrays.asList(billNoStr.split("\\s+|[\\r\\n]+")));
        }
        DynamicObjectCollection materialFrom = (DynamicObjectCollection) dataEntity.getDynamicObjectCollection(MATERIALFROM);
        DynamicObject materialTo = (DynamicObject) dataEntity.getDynamicObject(MATERIALTO);
        String lotFilter = dataEntity.getString("lotfilter");
        DynamicObjectCollection projectFilter = dataEntity.getDynamicObjectCollection("projectfilter");
        DynamicObjectCollection invType = dataEntity.getDynamicObjectCollection("invtype");
        DynamicObjectCollection invstatus = dataEntity.getDynamicObjectCollection("invstatus");
        boolean ispresentFilter = dataEntity.getBoolean("ispresentfilter");
        boolean onlyIsInitBill = dataEntity.getBoolean(ONLYISINITBILL);
        // Checked before any query, so a search without a pricing method fails early.
        this.validateAccountType();
        // Expects the organisation and cost account to be set. A null value here fails on
        // getPkValue.
        QFilter filter = new QFilter(CALORG, "=", calOrg.getPkValue());
        filter.and(new QFilter(COSTACCOUNT, "=", costAccountInfo.getPkValue()));
        DynamicObject info = (DynamicObject) dataEntity.getDynamicObject(COSTACCOUNT);
        int yearNum = dataEntity.getInt(YEAR);
        int periodNum = dataEntity.getInt(PERIODNUM);
        String policyID = info.getString("calpolicy.id");
        DynamicObject policyInfo = BusinessDataServiceHelper.loadSingle(policyID, "cal_bd_calpolicy");
        // The period is resolved through the period type of the account's calculation policy. A
        // year and period with no match is reported to the user.
        DynamicObject period = PeriodHelper.getPeriodByNumber(yearNum, periodNum, null, policyInfo.getDynamicObject("periodtype").getLong("id"));
        if (period == null) {
            throw new KDBizException(ResManager.loadKDString("没有此期间，请检查期间设值是否合理。", "ExpBillCostPlugin_35", "fi-cal-formplugin"));
        }
        // Initial bills match any period up to the selected one and any book date up to its end
        // date. Other bills must sit exactly in the selected period, with the book date inside its
        // begin and end dates.
        if (onlyIsInitBill) {
            filter.and(new QFilter("isinitbill", "=", Character.valueOf('1')));
            filter.and("bookdate", "<=", period.getDate("enddate"));
            filter.and("period", "<=", period.get("id"));
        } else {
            filter.and("period", "=", period.get("id"));
            filter.and(new QFilter("isinitbill", "=", Character.valueOf('0')));
            filter.and("bookdate", ">=", period.getDate("beginDate"));
            filter.and("bookdate", "<=", period.getDate("enddate"));
        }
        if (!bdBizType.isEmpty()) {
            filter.and("biztype", "in", getMulDataPK(bdBizType));
        }

        if (!invScheme.isEmpty()) {
            filter.and("invscheme", "in", getMulDataPK(invScheme));
        }

        if (ownerFilter.size() > 0) {
            Set<Object> pkSet = getMulDataPK(ownerFilter);
            filter.and(new QFilter("entry.owner", "in", pkSet));
        }

        if (storageorgunitFilter.size() > 0) {
            Set<Object> pkSet = getMulDataPK(storageorgunitFilter);
            filter.and(new QFilter("storageorgunit", "in", pkSet));
        }
        if (warehouse.size() > 0) {
            Set<Object> pkSet = getMulDataPK(warehouse);
            filter.and(new QFilter("entry.warehouse", "in", pkSet));
        }

        if (locationFilter.size() > 0) {
            Set<Object> pkSet = getMulDataPK(locationFilter);
            filter.and(new QFilter("entry.location", "in", pkSet));
        }

        if (billTypeFilter.size() > 0) {
            Set<Object> pkSet = getMulDataPK(billTypeFilter);
            filter.and(new QFilter("billtype", "in", pkSet));
        }

        // "ALL" means no restriction on calbilltype.
        if (!"ALL".equals(biztypeFilter)){
            filter.and(new QFilter("calbilltype", "=", biztypeFilter));
		}

        if (!billNos.isEmpty()) {
            filter.and(new QFilter("billno", "in", billNos));
        }

        String matProp = "entry.material";
        QFilter MatFilter;
        MatFromToFilter matFromToFilter = new MatFromToFilter();
        MatFilter = matFromToFilter.getMatFilter(materialFrom, materialTo, matProp);
        filter.and(MatFilter);

        if (StringUtils.isNotBlank(lotFilter)) {
            // A comma-separated lot list matches any of the lots. A single lot uses equality.
            if (lotFilter.contains(",")) {
                filter.and(new QFilter("entry.lot", "in", lotFilter.split(",")));
            } else {
                filter.and(new QFilter("entry.lot", "=", lotFilter));
            }
        }

        if (projectFilter.size() > 0) {
            Set<Object> projectSet = getMulDataPK(projectFilter);
            filter.and(new QFilter("entry.project", "in", projectSet));
        }

        if (invType.size() > 0) {
            Set<Object> pkSet = getMulDataPK(invType);
            filter.and(new QFilter("entry.invtype", "in", pkSet));
        }
        if (invstatus.size() > 0) {
            Set<Object> pkSet = getMulDataPK(invstatus);
            filter.and(new QFilter("entry.invstatus", "in", pkSet));
        }
        //是否赠品
        if (!ispresentFilter) {
            filter.and(new QFilter("entry.ispresent", "=", Character.valueOf('0')));
        }

        //采购、出库拆分、委外入库类单据只取非拆分生成的记录，其余单据不限
        //issplitcreate=0
        String[] purBitype = CostRecordQFilterHelper.getBiztype("purbiztype");
        QFilter purInQ = new QFilter("bizentityobject", "in", purBitype);
        purInQ.and("issplitcreate", "=", Character.valueOf('0'));

        String[] outSpliteBiztype = CostRecordQFilterHelper.getBiztype("outsplitebiztype");
        QFilter saleOutQ = new QFilter("bizentityobject", "in", outSpliteBiztype);
        saleOutQ.and("issplitcreate", "=", Character.valueOf('0'));
        String[] omBitype = CostRecordQFilterHelper.getBiztype("ominbiztype");
        QFilter omInQ = new QFilter("bizentityobject", "in", omBitype);
        omInQ.and("issplitcreate", "=", Character.valueOf('0'));
        Object[] allBizType = ArrayUtils.addAll(purBitype, outSpliteBiztype);
        allBizType = ArrayUtils.addAll(allBizType, omBitype);
        QFilter otherQ = new QFilter("bizentityobject", "not in", allBizType);

        // Records whose entity is in the purchase, outbound-split or outsourced-inbound lists pass
        // only when not split-created (issplitcreate = 0). Records of any other entity pass
        // whatever their split flag.
        filter.and(purInQ.or(saleOutQ).or(otherQ).or(omInQ));

        //凭证相关过滤
        QFilter voucherQ = CostRecordQFilterHelper.getNoVoucherQFilterByIsVoucher();
        filter.and(voucherQ);

        //实体类型过滤
        filter.and(CostRecordQFilterHelper.getBizEntityTypeQFilter());

        // Cost accounts that use standard cost are excluded.
        filter.and("costaccount.enablestandardcost", "=", Boolean.valueOf(false));

        //排除不更新余额的业务类型
        filter.and("biztype", "not in", CommonSettingHelper.getNotUpdBalBizType());

        // Both the entry's inventory type and the inventory scheme must have isforwardamount set.
        filter.and("entry.invtype.isforwardamount", "=", Boolean.valueOf(true));
        filter.and("invscheme.isforwardamount", "=", Boolean.valueOf(true));

        String billStatus = dataEntity.getString(BILLSTATUS);
        // Status "B" keeps charged-off records. Every other status drops them. Records that are
        // themselves charge-offs are dropped in all cases.
        if (!"B".equals(billStatus)) {
            filter.and("ischargeoffed", "=", Boolean.valueOf(false));
        }
        filter.and("ischargeoff", "=", Boolean.valueOf(false));
        filter.and("invscheme.zerocost", "=", Boolean.valueOf(false));
        // Adds the user's conditions from the commonfs grid, built against
        // cal_costrecord_subentity. When no condition is built, nothing is added.
        QFilter dynamicFilter = this.getFilter("cal_costrecord_subentity", "commonfs");
        if (dynamicFilter != null) {
            filter.and(dynamicFilter);
        }
        return filter;
    }

    /**
     * Turns the conditions in the named filter grid into a QFilter for the given entity. A null
     * entity name is rejected.
     */
    protected QFilter getFilter(String billType, String filterGirdName) {
        if (billType == null)
            throw new KDBizException(ResManager.loadKDString("“单据类型”为空,请检查。",
                    "FeeShareQueryPlugin_0", "fi-cal-formplugin", new Object[0]));
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(filterGirdName);
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
        MainEntityType bizEntityType = MetadataServiceHelper.getDataEntityType(billType);

        FilterBuilder filterBuilder = new FilterBuilder(bizEntityType, filterCondition);
        UserService userService = new UserService();
        filterBuilder.setUserService(userService);
        filterBuilder.buildFilter();
        return filterBuilder.getQFilter();
    }

    private void validateAccountType() {
        Map<String, Object> map = getBillStatusAndAccountType(this.getModel().getDataEntity());
        String[] accountType = (String[]) (String[]) map.get(ACCOUNTTYPE);
        if ((accountType != null) && (accountType.length != 0)) {
            return;
        }
        throw new KDBizException(ResManager.loadKDString("请选择计价方法进行查询。", "ExpBillCostPlugin_37", "fi-cal-formplugin"));
    }

    /**
     * Splits the comma-separated pricing methods and drops empty items, so "A,,B" gives [A, B]. An
     * empty or null value gives a null array. validateAccountType rejects that null, as well as an
     * empty array from input such as ",".
     */
    private Map<String, Object> getBillStatusAndAccountType(DynamicObject dataEntity) {
        Map<String, Object> map = new HashMap<String, Object>(16);
        String billStatus = dataEntity.getString(BILLSTATUS);
        String accountTypeValue = dataEntity.getString(ACCOUNTTYPE);
        String[] accountType = null;
        if ((accountTypeValue != null) && (accountTypeValue.length() != 0)) {
            String[] str = accountTypeValue.split(",");
            List<String> container = new ArrayList<String>(16);
            String[] strings = str;
            int length = strings.length;
            for (int i = 0; i < length; i++) {
                String value = strings[i];
                if ((value == null) || (value.length() == 0)) {
                    continue;
                }
                container.add(value);
            }
            accountType = (String[]) container.toArray(new String[container.size()]);
        }
        map.put(BILLSTATUS, billStatus);
        map.put(ACCOUNTTYPE, accountType);
        return map;
    }
}
