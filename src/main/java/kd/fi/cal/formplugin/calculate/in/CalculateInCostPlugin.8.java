package kd.fi.cal.formplugin.calculate.in;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

public class CalculateInCostPlugin extends SchemeSettingPlugin implements UploadListener,BeforeF7SelectListener,ProgresssListener {

    private String UNITACTUALCOST = "unitactualcost";
    private String ACTUALCOST = "actualcost";
    private String BASEQTY = "baseqty";
    private String UNITMATERIALCOST = "unitmaterialcost";
    private String MATERIALCOST = "materialcost";
    private String FEE = "fee";
    private String PROCESSCOST = "processcost";
    private String AMT_PRECISION = "amtPrecision";

    private String CALORG = "calorgfilter";
    private String COSTACCOUNT = "costaccountfilter";
    private String BIZTYPE = "biztypefilter";
    private String COSTSUBELEMENT = "costsubelementfilter";

    /**
     * Applies imported sheet row k to the grid row found through gatherKey. The base quantity must
     * equal the grid row's, or the whole import stops. Without cost elements only the actual cost
     * is imported. With them, each selected sub-element is imported and the actual cost is rebuilt
     * from the changes.
     */
    private void verificateAssign(HashMap gatherMap, String gatherKey, int k, Map<String, Integer> cellIndex, List valueList, boolean isOminBillType, int precision){

        int rowIndex = (int)gatherMap.get(gatherKey);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        DynamicObject row = entryEntity.get(rowIndex);
        BigDecimal qty = row.getBigDecimal(BASEQTY);
        if(qty.compareTo(this.getRowCostAmt(BASEQTY,cellIndex,valueList,k))!=0){
            String content = String.format(ResManager.loadKDString("第%1$s行导入数据基本数量不匹配，不能导入。",
                    "CalculateInCostPlugin_35", "fi-cal-formplugin", new Object[0]),k+1);
            throw new KDBizException(content);
        }
        DynamicObject info = (DynamicObject)this.getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
        boolean isCostRecordDetail = ParamsHelper.getCostElementByCostAccount(info.getLong("id"));
        // 不启用要素，导入实际成本
        BigDecimal actualCost = (BigDecimal)this.getModel().getValue(ACTUALCOST,rowIndex);
        if (!isCostRecordDetail) {
            BigDecimal newActCost = this.importEntryCost(ACTUALCOST, cellIndex, valueList, k, qty, rowIndex, Boolean.FALSE, precision);
            BigDecimal fee = (BigDecimal)this.getModel().getValue(FEE,rowIndex);
            BigDecimal processCost = (BigDecimal)this.getModel().getValue(PROCESSCOST,rowIndex);
            // 实际成本 - 加工费 - 手续费
            BigDecimal newMatCost = newActCost.subtract(fee).subtract(processCost);
            //重新计算单位材料成本 = 材料成本/基本数量
            BigDecimal unitMCost = calUnitCostByAct(qty, newMatCost);
            this.getModel().setValue(UNITMATERIALCOST,unitMCost,rowIndex);
            this.getModel().setValue(MATERIALCOST,newMatCost,rowIndex);
            this.getView().updateView(UNITMATERIALCOST,rowIndex);
            this.getView().updateView(MATERIALCOST,rowIndex);
        } else {
            DynamicObjectCollection costSubElements = (DynamicObjectCollection)this.getModel().getDataEntity().getDynamicObjectCollection(COSTSUBELEMENT);

            for (DynamicObject costSubElement : costSubElements) {
                DynamicObject costSubElementInfo = (DynamicObject)costSubElement.getDynamicObject("fbasedataid");
                String subEleNum = costSubElementInfo.getString("number").toLowerCase();
                if (cellIndex.containsKey(subEleNum + "_cost") && cellIndex.containsKey(subEleNum + "_unitcost")) {
                    // Replaces this element's old amount inside the row's actual cost with the
                    // imported one. For example, actual 100 with element A at 30 imported as 45
                    // gives 115. Elements lacking either column keep their old amount in the
                    // total.
                    BigDecimal subEleCost = (BigDecimal)this.getModel().getValue(subEleNum + "_cost", rowIndex);
                    actualCost = actualCost.subtract(subEleCost);
                    BigDecimal newSubEleCost = this.importEntryCost(subEleNum, cellIndex, valueList, k, qty, rowIndex, Boolean.TRUE, precision);
                    actualCost = actualCost.add(newSubEleCost);
                }
            }
            // Unit actual cost is set only after every element has been applied, so it reflects
            // the final total.
            this.getModel().setValue(UNITACTUALCOST, calUnitCostByAct(qty, actualCost), rowIndex);
            this.getModel().setValue(ACTUALCOST, actualCost, rowIndex);
            this.getView().updateView(UNITACTUALCOST, rowIndex);
            this.getView().updateView(ACTUALCOST, rowIndex);
        }

    }

    /**
     * Writes one cost column pair for row index and returns the stored cost. With the element flag
     * the fields are "<fieldName>_cost" and "<fieldName>_unitcost"; without it they are fieldName
     * and "unit" + fieldName, so "actualcost" pairs with "unitactualcost". Row k is reported as k
     * + 1 in messages.
     */
    private BigDecimal importEntryCost(String fieldName, Map cellIndex, List xssfRowValue, int k, BigDecimal qty,int index,boolean isCostRecordDetail,int precision){

        String costFieldName = isCostRecordDetail?(fieldName + "_cost"):fieldName;
        BigDecimal cost = this.getRowCostAmt(costFieldName,cellIndex,xssfRowValue,k);
        // Rejects cost and quantity of opposite signs. A zero on either side passes, since the
        // product is then zero.
        if(cost.multiply(qty).compareTo(BigDecimal.ZERO)<0){
            String content = String.format(ResManager.loadKDString("第%1$s行数据不能导入，请保证数量与实际成本正负方向一致。",
                    "CalculateInCostPlugin_36", "fi-cal-formplugin", new Object[0]),k+1);
            throw new KDBizException(content);
        }
        String unitCostFieldName = isCostRecordDetail?(fieldName + "_unitcost"):("unit"+fieldName);
        BigDecimal unitCost;
        // A zero imported cost means the unit cost column is used instead. For example, unit cost
        // 2.345, qty 3 and precision 2 give 7.035, rounded HALF_UP to 7.04.
        if(cost.compareTo(BigDecimal.ZERO)==0) {
            unitCost = this.getRowCostAmt(unitCostFieldName, cellIndex, xssfRowValue, k);
            if (unitCost.compareTo(BigDecimal.ZERO) < 0) {
                String content = String.format(ResManager.loadKDString("第%1$s行数据不能导入，单位实际成本必须大于等于0。",
                        "CalculateInCostPlugin_37", "fi-cal-formplugin", new Object[0]),k+1);
                throw new KDBizException(content);
            }
            // 实际成本 = 单位实际成本 * 数量
            cost = unitCost.multiply(qty).setScale(precision, RoundingMode.HALF_UP);
        }
        else{
            // The cost is rounded before the unit cost is derived, so the unit cost matches the
            // amount that is stored.
            cost = cost.setScale(precision, RoundingMode.HALF_UP);
            unitCost = SubEntityUtil.calUnitCostByAct(qty,cost);
        }

        this.getModel().setValue(unitCostFieldName,unitCost,index);
        this.getModel().setValue(costFieldName,cost,index);

        this.getView().updateView(unitCostFieldName,index);
        this.getView().updateView(costFieldName,index);
        // 返回实际成本
        return cost;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // ispresent is locked to false before the org and cost account are filled in, so the
        // filter starts in the non-outbound state.
        this.initUIData();
        this.initCalorgAndCostAccount();
        this.initGroupCol();
        this.setCommonFs();
        Container top = (Container)this.getControl("filterpanel");
        // The filter panel is expanded when the form opens.
        top.setCollapse(Boolean.FALSE);
    }

    // 多选物料时清空并锁定“物料至”，只选一个时带入该物料
    private void materialFromChange() {

        DynamicObjectCollection materialFrom = this.getModel().getDataEntity().getDynamicObjectCollection("materialfrom");
        final int size = materialFrom.size();
        // Setting materialto between beginInit and endInit suppresses its change events. The view
        // is refreshed after endInit.
        this.getModel().beginInit();
        if (size > 1) {
            this.getModel().setValue("materialto", null);
            this.getView().setEnable(Boolean.FALSE, new String[]{"materialto"});
        } else {
            if (materialFrom.size() == 1) {
                final DynamicObject dynamicObject = materialFrom.get(0);
                final Object pkValue = dynamicObject.getDynamicObject("fbasedataid").getPkValue();
                this.getModel().setValue("materialto", pkValue);
            } else {
                this.getModel().setValue("materialto", null);
            }
            this.getView().setEnable(Boolean.TRUE, new String[]{"materialto"});

        }
        this.getModel().endInit();
        this.getView().updateView("materialto");
    }

    private void periodChange() {
        DynamicObject entity = this.getModel().getDataEntity();
        DynamicObject info = (DynamicObject)this.getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
        if (info == null) {
            return;
        }

        DynamicObject period = PeriodHelper.getCurrentPeriod(info.getLong("id"));
        if(period!=null){
            int year = period.getInt("periodyear");
            int number = period.getInt("periodnumber");
            // Periods are compared as year * 100 + period, e.g. year 2024 period 3 gives 202403.
            // This keeps the ordering correct while period numbers stay below 100.
            int  periodNumBefore = year*100+number;
            int periodNumAfter = getAfterPeriod(periodNumBefore);
            // The calculate buttons are disabled when the value from getAfterPeriod is earlier
            // than the current period.
            if(periodNumAfter<periodNumBefore){
                this.getView().setEnable(Boolean.FALSE, new String[]{"btncal"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"btncalall"});
            }
            else{
                getView().setEnable(Boolean.TRUE, new String[]{"btncal"});
                getView().setEnable(Boolean.TRUE, new String[]{"btncalall"});
            }
        }
        // The period is looked up by the year and period typed on the form, using the period type
        // of the cost account's calculation policy.
        int yearNum =  entity.getInt("year");
        int periodNum = entity.getInt("periodnum");
        String policyID = info.getString("calpolicy.id");
        DynamicObject policyInfo =  BusinessDataServiceHelper.loadSingle(policyID, "cal_bd_calpolicy");
        DynamicObject value =  PeriodHelper.getPeriodByNumber(yearNum,periodNum,null,policyInfo.getDynamicObject("periodtype").getLong("id"));
        this.getModel().beginInit();
        // Start and end are cleared first, so a period number with no match leaves both empty.
        this.getModel().setValue("starttime",null);
        this.getModel().setValue("endtime",null);
        if(value!=null){
            this.getModel().setValue("starttime",value.getDate("beginDate"));
            this.getModel().setValue("endtime",value.getDate("enddate"));
        }
        this.getModel().endInit();
        this.getView().updateView("starttime");
        this.getView().updateView("endtime");
    }

    private void changeYearPeriod() {
        DynamicObject info = (DynamicObject)this.getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
        // The currency is cleared before the cost account check, so a cleared account also leaves
        // no currency.
        this.getModel().setValue("currency",null);
        if (info == null) {
            // 设置会计期间为空
            this.costAcountChangePeroid();
            return;
        }
        DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy", "id,currency", new QFilter[]{new QFilter("id", "=", info.getDynamicObject("calpolicy").getPkValue())});
        // This assumes the policy row exists; an empty query result would throw here.
        this.getModel().setValue("currency",coll.get(0).get("currency"));

        DynamicObject period = PeriodHelper.getCurrentPeriod(info.getLong("id"));

        if(period == null){
            this.costAcountChangePeroid();
            return;
        }

        int year = period.getInt("periodyear");
        int number = period.getInt("periodnumber");
        Date startTime = period.getDate("begindate");
        Date endTime = period.getDate("enddate");

        // Period fields are set between beginInit and endInit so their change handlers do not run
        // while the fields are filled one by one.
        this.getModel().beginInit();
        this.getModel().setValue("year",year);
        this.getModel().setValue("periodnum",number);
        this.getModel().setValue("starttime",startTime);
        this.getModel().setValue("endtime",endTime);
        this.getView().updateView("year");
        this.getView().updateView("periodnum");
        this.getView().updateView("starttime");
        this.getView().updateView("endtime");

        int periodNumBefore = year*100+number;
        int periodNumAfter = getAfterPeriod(periodNumBefore);
        if(periodNumAfter<periodNumBefore){
            this.getView().setEnable(Boolean.FALSE, new String[]{"btncal"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"btncalall"});
        }
        else{
            getView().setEnable(Boolean.TRUE, new String[]{"btncal"});
            getView().setEnable(Boolean.TRUE, new String[]{"btncalall"});
        }
        this.getModel().endInit();
    }

    private void costAccountChange() {
        DynamicObject info = (DynamicObject)this.getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
        this.getModel().setValue("currency",null);
        if(info == null){
            // 设置会计期间为空
            this.costAcountChangePeroid();
            return;
        }
        boolean isCostRecordDetail = ParamsHelper.getCostElementByCostAccount(info.getLong("id"));
        if(isCostRecordDetail == false) {
            // 不启用成本要素，成本项目不显示
            this.getModel().setValue(COSTSUBELEMENT,null);
            this.getView().setVisible(Boolean.FALSE, new String[]{COSTSUBELEMENT});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{COSTSUBELEMENT});
            // 启用成本要素，显示已启用的成本要素信息
            Set<Long> enableSubElement = CostElementHelper.getEnableSubElement();
            int costSubElementMaxSize = CalDbParamServiceHelper.getInteger("costsubelement_filter_max_size");
            // Enabled sub-elements are preselected only up to the configured maximum. Beyond it
            // the filter is left empty rather than partly filled.
            if(enableSubElement.size() <= costSubElementMaxSize) {
                this.getModel().setValue(COSTSUBELEMENT, enableSubElement.toArray());
            } else {
                this.getModel().setValue(COSTSUBELEMENT, null);
            }
            this.getView().updateView(COSTSUBELEMENT);
        }

        DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy", "id,currency", new QFilter[]{new QFilter("id", "=", info.getDynamicObject("calpolicy").getPkValue())});
        this.getModel().setValue("currency",coll.get(0).get("currency"));
        DynamicObject period = PeriodHelper.getCurrentPeriod(info.getLong("id"));
        if(period == null){
            this.costAcountChangePeroid();
            return;
        }
        int year = period.getInt("periodyear");
        int number = period.getInt("periodnumber");
        Date startTime = period.getDate("begindate");
        Date endTime = period.getDate("enddate");
        this.getModel().beginInit();
        this.getModel().setValue("year",year);
        this.getModel().setValue("periodnum",number);
        this.getModel().setValue("starttime",startTime);
        this.getModel().setValue("endtime",endTime);
        this.getView().updateView("year");
        this.getView().updateView("periodnum");
        this.getView().updateView("starttime");
        this.getView().updateView("endtime");

        int periodNumBefore = year*100+number;
        int periodNumAfter = getAfterPeriod(periodNumBefore);
        if(periodNumAfter<periodNumBefore){
            this.getView().setEnable(Boolean.FALSE, new String[]{"btncal"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"btncalall"});
        }
        else{
            getView().setEnable(Boolean.TRUE, new String[]{"btncal"});
            getView().setEnable(Boolean.TRUE, new String[]{"btncalall"});
        }
        this.getModel().endInit();
    }

    /**
     * Clears the period fields when no cost account or current period can be found.
     */
    private void costAcountChangePeroid(){
        this.getModel().beginInit();
        // 获取不到会计期间，清空相关信息
        this.getModel().setValue("year",null);
        this.getModel().setValue("periodnum",null);
        this.getModel().setValue("starttime",null);
        this.getModel().setValue("endtime",null);
        this.getView().updateView("year");
        this.getView().updateView("periodnum");
        this.getView().updateView("starttime");
        this.getView().updateView("endtime");
        this.getModel().endInit();
    }

    // 业务方向为出库时，ispresent 可编辑且默认为是，否则不可编辑且为否
    private void bizTypeChange() {
        Object value = this.getModel().getValue(BIZTYPE);
        if(value == null)
            return;
        Object biztypeStr = value.toString();
        this.getModel().beginInit();
        if(biztypeStr.equals("OUT")){
            this.getView().setEnable(Boolean.TRUE, new String[]{"ispresent"});
            this.getModel().setValue("ispresent",true);
        }
        else{
            this.getView().setEnable(Boolean.FALSE, new String[]{"ispresent"});
            this.getModel().setValue("ispresent",false);
        }
        this.getView().updateView("ispresent");
        this.getModel().endInit();
    }

    private void initUIData() {
        this.getModel().setValue("ispresent", false);
        this.getView().setEnable(Boolean.FALSE, new String[]{"ispresent"});

    }

    private void initCalorgAndCostAccount(){

        long userId = Long.parseLong(RequestContext.get().getUserId());
        long userOrgId = RequestContext.get().getOrgId();
        Long calOrgId = OrgHelper.getCalOrgByUserOrg(Long.valueOf(userId), Long.valueOf(userOrgId),"cal_in_calculate");

        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // 先判断是否有从平行单据带过来的参数
        if(params.get("cus_costaccount")!=null&&params.get("cus_orgid")!=null){
            this.getModel().setValue(CALORG, Long.valueOf(params.get("cus_orgid").toString()));
            this.getModel().setValue(COSTACCOUNT, Long.valueOf(params.get("cus_costaccount").toString()));
            costAccountChange();
            Object costAccountVal = this.getModel().getValue(COSTACCOUNT);
            if(costAccountVal!=null){
                DynamicObject costAccount = (DynamicObject)costAccountVal;
                String policyID = costAccount.getString("calpolicy.id");
                DynamicObject obj =  BusinessDataServiceHelper.loadSingle(policyID, "cal_bd_calpolicy");
                DynamicObject currency = (DynamicObject) obj.getDynamicObject("currency");
                loadHeadData(currency);
                // The currency's amount precision is cached as a string under AMT_PRECISION for
                // later reads.
                getPageCache().put(AMT_PRECISION,String.valueOf(currency.getInt("amtprecision")));
            }
        }
        else if (calOrgId != null && calOrgId != 0) {
            this.getModel().setValue(CALORG, calOrgId);
            this.getModel().setValue("mainorgfilter", calOrgId);
            Long costAccountid = PeriodHelper.getCostAccountByCalOrgAndSysctrlentity(calOrgId);
            // If the org has no default cost account, the account field stays empty. The period
            // and currency are then not filled.
            if(costAccountid!=null){
                this.getModel().setValue(COSTACCOUNT, costAccountid);
                costAccountChange();
            }
            Object costAccountVal = this.getModel().getValue(COSTACCOUNT);
            if(costAccountVal!=null){
                DynamicObject costAccount = (DynamicObject)costAccountVal;
                String policyID = costAccount.getString("calpolicy.id");
                DynamicObject obj =  BusinessDataServiceHelper.loadSingle(policyID, "cal_bd_calpolicy");
                DynamicObject currency = (DynamicObject) obj.getDynamicObject("currency");
                loadHeadData(currency);
                getPageCache().put(AMT_PRECISION,String.valueOf(currency.getInt("amtprecision")));
            }
        }
    }

    private void beforeOKcheck() {

        Object calOrg = this.getModel().getValue(CALORG);
        Object costaccount = this.getModel().getValue(COSTACCOUNT);
        Object year = this.getModel().getValue("year");
        Object number = this.getModel().getValue("periodnum");
        this.getModel().getValue("starttime");
        this.getModel().getValue("endtime");
        Object biztype = this.getModel().getValue(BIZTYPE);

        Object batchqty = this.getModel().getValue("batchqty");

        // The checks run in field order and stop at the first missing value, so the user sees one
        // message at a time.
        if(calOrg == null){
            throw new KDBizException(ResManager.loadKDString("请输入“核算组织”。", "CalculateInCostPlugin_21", "fi-cal-formplugin", new Object[0]));
        }
        if(costaccount == null){
            throw new KDBizException(ResManager.loadKDString("请输入“成本账簿”。", "CalculateInCostPlugin_22", "fi-cal-formplugin", new Object[0]));
        }
        if(year == null){
            throw new KDBizException(ResManager.loadKDString("请输入“会计年度”。", "CalculateInCostPlugin_23", "fi-cal-formplugin", new Object[0]));
        }
        if(number == null){
            throw new KDBizException(ResManager.loadKDString("请输入“会计期间”。", "CalculateInCostPlugin_24", "fi-cal-formplugin", new Object[0]));
        }
        if(biztype == null){
            throw new KDBizException(ResManager.loadKDString("请输入业务方向。", "CalculateInCostPlugin_27", "fi-cal-formplugin", new Object[0]));
        }
        // The batch quantity is cast to Integer, and a value of 0 is rejected with the same
        // message as an empty one.
        if(batchqty == null || (Integer)batchqty == 0)
            throw new KDBizException(ResManager.loadKDString("“分批数量” 不能为空。", "ExpBillCostPlugin_15", "fi-cal-formplugin", new Object[0]));
    }
}
