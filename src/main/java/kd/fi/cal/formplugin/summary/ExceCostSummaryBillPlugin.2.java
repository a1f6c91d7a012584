package kd.fi.cal.formplugin.summary;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.helper.ExceCostHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.SumTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;
import kd.fi.cal.formplugin.summary.service.ExceCostQueryFilterParam;

public class ExceCostSummaryBillPlugin extends SchemeSettingPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, ProgresssListener {

    private void qtyFromToChanged(BeforeFieldPostBackEvent e, String key, BigDecimal qtyFrom, BigDecimal qtyTo) {
        if (qtyFrom != null && qtyTo != null && qtyFrom.compareTo(qtyTo) > 0) {
            // Cancelling the postback keeps the old value. updateView redraws the field so the
            // page shows it again.
            e.setCancel(true);
            this.getView().updateView(key);
            String msg = ResManager.loadKDString("“数量从”必须大于等于“数量至”。", "ExceCostSummaryBillPlugin_40", "fi-cal-formplugin", new Object[0]);
            this.getView().showTipNotification(msg);
        }

    }

    private void warehouseChanged() {
        // Locations depend on the warehouse, so a warehouse change clears the location.
        this.getModel().setValue("locationfilter", (Object) null);
    }

    private void storageOrgChanged() {
        // Warehouses depend on the storage org, so a storage org change clears the warehouse.
        this.getModel().setValue("warehousefilter", (Object) null);
    }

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

        // This assumes the bill type with that number exists; queryOne's result is read without a
        // null check.
        Long billtypeId = QueryServiceHelper.queryOne("bos_billtype", "id", q.toArray()).getLong("id");
        this.getModel().setValue("billtype", billtypeId, rowIndex);
    }

    private void calOrgChanged() {
        DynamicObject calOrg = (DynamicObject) this.getModel().getValue("calorgfilter");
        // The storage org is cleared on every calculation org change, whether or not a new org was
        // chosen.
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

    private void afterAmountChange(int rowIndex) {
        BigDecimal afterAmount = (BigDecimal) this.getModel().getValue("afteramount", rowIndex);
        BigDecimal periodendactualcost = (BigDecimal) this.getModel().getValue("periodendactualcost", rowIndex);
        // Both amounts must be non-null. For example, 120 after adjustment minus 100 period-end
        // actual cost gives a margin of 20.
        this.getModel().setValue("margin", afterAmount.subtract(periodendactualcost), rowIndex);
    }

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
        // When no default period is cached, any period counts as the default and export/delete
        // stay enabled.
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

    private void qtyAndAmtChange() {
        // Both filters are cleared before refreshing, so the reload does not apply thresholds left
        // from the previous choice.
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

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String operateKey = event.getOperateKey();
        String sumType = (String) this.getModel().getValue("sumtype");
        switch (operateKey) {
            case "query":
                this.getView().setVisible(Boolean.TRUE, new String[]{"progressbarap"});
                this.doQuery();
                ((Container)this.getControl("flexpanelap1")).setCollapse(true);
                this.getView().setVisible(true, new String[]{"advconap"});
                this.getView().setVisible(true, new String[]{"flexpanelap"});
                if (SumTypeEnum.DETAILED.getValue().equals(sumType)) {
                    // The calculation range column is hidden only for detailed summaries. Query
                    // and refresh apply the same visibility rules.
                    this.getView().setVisible(Boolean.FALSE, new String[]{"calrangeid"});
                } else {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"calrangeid"});
                }
                refreshExpTypeVisibility();
                break;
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
            case "exportbill":
                // Export runs here only when ExceCostHelper.newPlugin() is false.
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
     * Exception type "B" is exported in two passes, and the other types in one summarised pass.
     * Each pass starts from its own transform(params), so changing one parameter object does not
     * affect another.
     */
    public void doService(Map<String, Object> params) {
        ExceCostQueryFilterParam param = transform(params);
        param.setIsExportBill("B");
     // 例外类型包含B时需要单独处理
        Set<String> exptypes = param.getExptypes();
        if(exptypes!=null && exptypes.contains("B")){
            ExceCostQueryFilterParam param_b = transform(params);
            Set<String> exptyes_b = new HashSet<>();
            exptyes_b .add("B");//先按非明细汇总查出物料
            param_b.setExptypes(exptyes_b);
            param_b.setSumType(SumTypeEnum.HUAFENYIJU.getValue());
            param_b.setIsExportBill("B");
          // First pass: summarise by division basis for type "B" only, just to collect the
          // materials concerned. Rows whose material is null or 0 are skipped.
          DataSet groupRows =  doQuery_web(param_b);
            Set<Long> materialIds = new HashSet<>(16);
            if (groupRows != null) {
                for (Row row : groupRows) {
                    Long materialId = row.getLong("material");
                    if (materialId != null && materialId != 0L) {
                        materialIds.add(materialId);
                    }
                }
            }
            // If no material qualifies, the detailed pass and its export are skipped entirely.
            if (!materialIds.isEmpty()) {
                // 再按明细查询这些物料并导出单据
                ExceCostQueryFilterParam param_b_detail = transform(params);
                Set<String> exptyes_b_detail = new HashSet<>();
                exptyes_b_detail.add("B");
                param_b_detail.setExptypes(exptyes_b_detail);
                param_b_detail.setSumType(SumTypeEnum.DETAILED.getValue());
                param_b_detail.setMaterialIds(materialIds);
                param_b_detail.setQuantityFilter(null);
                // The detailed pass is limited to the collected materials. It drops the quantity
                // filter and forces amount filter "C", so the first pass's thresholds are not
                // applied a second time.
                param_b_detail.setAmountFilter("C");
                param_b_detail.setIsExportBill("B");
                DataSet detailRows =  doQuery_web(param_b_detail);
                doExportBillOperation_web(detailRows, param_b_detail);
            }
        }

        if(param.getExptypes() != null){
            //其余例外类型
           param.getExptypes().remove("B");
           if(!param.getExptypes().isEmpty()){
               param.setSumType(SumTypeEnum.HUAFENYIJU.getValue());
               doExportBillOperation_web(doQuery_web(param), param); 
           }
        }
    }

    public DataSet doQuery_web(ExceCostQueryFilterParam param) {
        QFilter[] q = buildBalanceFilter_web(param);
        return loadBalanceDataByFilter_web(q, param);
    }

    private void doQuery() {
        tryRefreshPeriod();
        this.chkInputBeforeQuery();
        DynamicObject entity = this.getModel().getDataEntity();
        QFilter[] filter = this.buildBalanceFilter(entity, Boolean.TRUE);
        // Only the first filter is cached. doRefresh rebuilds the array from it with the other two
        // slots null.
        this.getPageCache().put("qfilter", filter[0].toSerializedString());
        this.loadBalanceDataByFilter(filter,entity.getDynamicObject("costaccountfilter").getLong("id"));
    }

    private void tryRefreshPeriod() {
        DynamicObject costAccountInfo = getModel().getDataEntity().getDynamicObject("costaccountfilter");
        DynamicObject periodObject = getModel().getDataEntity().getDynamicObject("periodfilter");
        if(costAccountInfo!=null){
            //设置币别方案的出来逻辑
            String policyID=costAccountInfo.getString("calpolicy.id");
            loadCurrencyData(policyID);
            //获取当前会计期间
            DynamicObject period= PeriodHelper.getCurrentPeriod(costAccountInfo.getLong("id"));
            // The cached default period moves to the account's current period. A selection left
            // over from an earlier current period then disables export and delete through
            // periodChange.
            if(period != null  && periodObject != null && period.getLong("id") != periodObject.getLong("id")){
                this.getModel().setValue("periodfilter", periodObject.getPkValue());
                this.getPageCache().put("defaultperiodid", String.valueOf( period.getPkValue()));
                periodChange();
            }
        }
    }

    private void doRefresh() {
        tryRefreshPeriod();
        String filter = this.getPageCache().get("qfilter");
        // Refresh does nothing until a query has cached its filter.
        if (null != filter) {
            QFilter qfilter = QFilter.fromSerializedString(filter);
            QFilter[] filters = {qfilter, null, null};
            DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccountfilter");
            // When no cost account is selected, 0 is passed as the account id.
            this.loadBalanceDataByFilter(filters,costAccount==null? 0L:costAccount.getLong("id"));
        }

    }

    private void chkExportBillPermission(Long orgId, Long userId, String flag, String opName) {
        int checkPermission = PermissionServiceHelper.checkPermission(userId.longValue(), "DIM_ORG", orgId.longValue(), "/KIUHEXROK3D", "cal_excebalancesumlist", flag);
        // A result of 0 or less means no permission. The operation is stopped with a message
        // naming the operation.
        if (checkPermission <= 0) {
            String content = String.format(ResManager.loadKDString("你没有%1$s操作的权限。", "ExceCostSummaryBillPlugin_32", "fi-cal-formplugin", new Object[0]), opName);
            throw new KDBizException(content);
        }
    }

    private void doExportBillOperation_web(DataSet dataSet, ExceCostQueryFilterParam param) {
        if (dataSet == null) {
            return;
        }
        // Cost elements follow the cost account only when the new balance model is on and the
        // account parameter also says so.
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

        DynamicObjectCollection entitys = ORM.create().toPlainDynamicObjectCollection(dataSet);
        this.getAllElementInfo_web(param.getCostAccountId(), costAllSubElements);
        // calculateAdjust accumulates into the maps, sets and lists above, so they must be created
        // before this loop and read only after it.
        for (int i = 0; i < entitys.size(); i++) {
            calculateAdjust(null, param.getSumType(), costAdjustBillMap, costAdjustBillSeqMap, balanceids, balanceCostAdjustBillList, (DynamicObject) entitys.get(i), i, Boolean.TRUE, costElementByCostAccount, costAllSubElements, bizBillType, subElement_disabled_error, subElement_delete_error, dupSet, param);
        }
        Collection<DynamicObject> finalBillCollection = this.splitBillsByBatchSize(costAdjustBillMap, costElementByCostAccount, param);
        int auditBatchSize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.EXCECOST_EXPORT_JOB_BATCH);
        List<DynamicObject> billList = new ArrayList<>(finalBillCollection);
        // Bills are handed to export tasks in chunks of the configured batch size. For example,
        // 250 bills with a batch size of 100 give tasks of 100, 100 and 50. The size must be above
        // 0, or the loop never advances. Tasks run one after another and share the same balanceids
        // set.
        for (int batchStart = 0; batchStart < billList.size(); batchStart += auditBatchSize) {
            int batchEnd = Math.min(batchStart + auditBatchSize, billList.size());
            List<DynamicObject> batch = billList.subList(batchStart, batchEnd);
            ExceExportBillTask exceExportBillTask = new ExceExportBillTask(balanceids, batch, param);
            exceExportBillTask.execute(null,null);
        }
    }
}
