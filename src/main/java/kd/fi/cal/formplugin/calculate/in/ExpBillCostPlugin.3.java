package kd.fi.cal.formplugin.calculate.in;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cal.business.costprice.CostPrice4Others;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.DynamicFieldCreateHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.model.CostPriceResultInfo;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

public class ExpBillCostPlugin extends SchemeSettingPlugin implements UploadListener, HyperLinkClickListener, BeforeF7SelectListener, ProgresssListener {

    private String BTNIMPORTDATA = "btnimportdata"; // 导入
    private String AMT_PRECISION = "amtPrecision";
    private String PRICE_PRECISION = "pricePrecision";
    private String UNITACTUALCOST = "unitactualcost";
    private String ACTUALCOST = "actualcost";             //实际成本
    private String BASEQTY = "baseqty";             //基本单位数量
    private String ENTRYENTITY = "entryentity";
    private String COSTACCOUNT = "costaccount";
    private String COSTSUBELEMENT = "costsubelementfilter";

    private static int SHOWLIMIT = 10;

    /**
     * 导入单据明细
     *
     * @param fieldName     字段名称
     * @param cellIndex     字段对应的列位置
     * @param xssfRowValue  当前行各列的值
     * @param k             导入表的第k行
     * @param qty           当前行的数量
     * @param index         在单据的实体集合的下标
     * @param isCostRecordDetail 是否启用按成本要素记录成本
     * @param precision     金额精度
     * @return 导入后的成本金额
     */
    private BigDecimal importEntryCost(String fieldName, Map cellIndex, List xssfRowValue, int k, BigDecimal qty, int index, boolean isCostRecordDetail, int precision) {
        //更新成本金额和单位成本
        String costFieldName = isCostRecordDetail ? (fieldName + "_cost") : fieldName;
        BigDecimal cost = getRowCostAmt(costFieldName, cellIndex, xssfRowValue, k);
        // The product is negative only when qty and cost have opposite signs, e.g. qty -5 with
        // cost 100. A zero on either side passes.
        if (cost.multiply(qty).compareTo(BigDecimal.ZERO) < 0) {
            String content = String.format(ResManager.loadKDString("第%1$s行数据不能导入，请保证数量与实际成本正负方向一致。",
                    "CalculateInCostPlugin_36", "fi-cal-formplugin"),
                    k + 1);
            throw new KDBizException(content);
        }

        String unitCostFieldName = isCostRecordDetail ? (fieldName + "_unitcost") : ("unit" + fieldName);
        BigDecimal unitCost;
        // A zero or empty cost falls back to the imported unit cost times qty, e.g. unit cost 2.5,
        // qty 4 and precision 2 give 10.00. A nonzero cost wins over any imported unit cost.
        if (cost.compareTo(BigDecimal.ZERO) == 0) {
            //先获取导入的单位成本字段，然后按单位成本*数量进行计算
            unitCost = getRowCostAmt(unitCostFieldName, cellIndex, xssfRowValue, k);
            if(unitCost.compareTo(BigDecimal.ZERO) < 0){
                String content = String.format(ResManager.loadKDString("第%1$s行数据不能导入，单位实际成本必须大于等于0。",
                        "CalculateInCostPlugin_37", "fi-cal-formplugin"),
                        k + 1);
                throw new KDBizException(content);
            }
            cost = unitCost.multiply(qty).setScale(precision, RoundingMode.HALF_UP);
        } else {
            // The imported cost is rounded to currency precision first, so the unit cost is
            // derived from the stored amount.
            cost = cost.setScale(precision, RoundingMode.HALF_UP);
            unitCost = SubEntityUtil.calUnitCostByAct(qty, cost);
        }
        // Unit cost and cost are written to the same row index that was passed in, and each
        // field's view is refreshed.
        this.getModel().setValue(unitCostFieldName, unitCost, index);
        this.getModel().setValue(costFieldName, cost, index);
        this.getView().updateView(unitCostFieldName, index);
        this.getView().updateView(costFieldName, index);
        return cost;
    }

    /**
     * An empty cell reads as zero. Any text that BigDecimal cannot parse becomes a business error
     * naming the row and the field.
     */
    private BigDecimal getRowCostAmt(String field, Map cellIndex, List xssfRowValue, int rowIndex) {
        int index = (Integer) cellIndex.get(field);
        BigDecimal value = BigDecimal.ZERO;
        try {
            String cost = xssfRowValue.get(index).toString();
            if (!"".equals(cost)) {
                value = new BigDecimal(xssfRowValue.get(index).toString());
            }
            return value;
        } catch (Exception e) {
            String content = String.format(ResManager.loadKDString("第%1$s行“%2$s”字段数据值格式错误，必须是数字型内容。",
                    "ExpBillCostPlugin_221",
                    "fi-cal-formplugin"),
                    rowIndex,
                    field);
            throw new KDBizException(content);
        }
    }

    /**
     * Scale 10 matches the unit-cost precision put in the page cache. Zero qty gives a zero unit
     * cost instead of a division error, e.g. 10.00 / 3 gives 3.3333333333.
     */
    private BigDecimal calUnitCostByAct(BigDecimal qty, BigDecimal cost){
        int precision = 10;
        BigDecimal unitCost = BigDecimal.ZERO;
        if (qty.compareTo(BigDecimal.ZERO) != 0) {
            unitCost = cost.divide(qty, precision, RoundingMode.HALF_UP);
        }
        return unitCost;
    }



    /**
     * 点击导入，弹出导入面板
     */
    private void clickImportData() {
        //暂不支持导入标准成本的数据
        boolean b = doCheckStandardCostAccount();
        // A single standard-cost row blocks the import for the whole entry.
        if (b) {
            this.getView().showErrorNotification(ResManager.loadKDString("不支持导入标准成本法数据，请在“管理会计云>标准成本核算>基础数据”中维护物料标准成本后重新执行更新操作。",
                    "ExpBillCostPlugin_39",
                    "fi-cal-formplugin"));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cal_importcostpriceset");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        // This filter matches the price scheme filter used in doImportData, so the panel offers
        // the same cost prices that pricing reads.
        QFilter q = new QFilter("priceobject", "=", "B");
        q.and("entityobject", "=", "cal_in_expbillcost");
        showParameter.getCustomParams().put("costpricefilter", q.toString());

        CloseCallBack callBack = new CloseCallBack(this, BTNIMPORTDATA);
        showParameter.setCloseCallBack(callBack);
        this.getView().showForm(showParameter);
    }

    //判断选择的成本账簿包含标准成本核算规则的核算类型时，不支持更新操作
    private boolean doCheckStandardCostAccount() {
        DynamicObjectCollection entity = this.getModel().getEntryEntity(ENTRYENTITY);
        boolean flag = false;
        if (entity != null) {
            for (DynamicObject row : entity) {
                String calaccounttype = row.getString("calaccounttype");
                if (calaccounttype != null && AccountTypeEnum.STANDARDCOST.getValue().equals(calaccounttype)) {
                    flag = true;
                    break;
                }
            }
        }
        return flag;
    }

    /**
     * 导入面板关闭后，按返回的成本价格编号执行导入
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String sourceFldKey = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Only the import panel's callback with returned data starts an import. A missing or empty
        // cost price number is passed on as null.
        if (null != returnData && BTNIMPORTDATA.equals(sourceFldKey)) {
            Map<String, Object> param = (Map<String, Object>) returnData;
            String costPriceNumber = param.get("costprice") == null ? "" : (String) param.get("costprice");
            try {
                if ("".equals(costPriceNumber)) {
                    doImportData(null);
                } else {
                    doImportData(costPriceNumber);
                }
            } catch (KDBizException e) {
                this.getView().showErrorNotification(e.getMessage());
            }
        }
    }

    private void doImportData(String costPriceNumber) {
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity(ENTRYENTITY);

        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY);
        int[] indexs = entryGrid.getSelectRows();
        List<Long> entryIds = new ArrayList<>();
        List<Long> ids = new ArrayList<>();
        // With no selection, every row is priced. entryIds and ids are filled in the same row
        // order, so they stay parallel for the pricing call.
        if (indexs == null || indexs.length == 0) {
            for (DynamicObject row : entryRows) {
                entryIds.add((Long) row.get("entryid"));
                ids.add(row.getLong("costrecordid"));
            }
            //若不存在被选中的行，则取所有行
            indexs = new int[entryRows.size()];
            for (int i = 0; i < indexs.length; i++) {
                indexs[i] = i;
            }
        } else {
            for (int index : indexs) {
                entryIds.add((Long) this.getModel().getValue("entryid", index));
                ids.add((Long) this.getModel().getValue("costrecordid", index));
            }
        }

        QFilter priceSchemeFilter = new QFilter("priceobject", "=", "B");
        priceSchemeFilter.and("entityobject", "=", "cal_in_expbillcost");

        QFilter srcFilter = new QFilter("calorg", "=", ((DynamicObject) this.getModel().getValue("calorg")).getPkValue());
        srcFilter.and(COSTACCOUNT, "=", ((DynamicObject) this.getModel().getValue(COSTACCOUNT)).getPkValue());

        CostPrice4Others costPrice4Others = new CostPrice4Others();
        //按移动加权平均取价
        Map<Long, CostPriceResultInfo> priceResultInfoMap = costPrice4Others.getPrice4MoveAddAverage(entryIds, priceSchemeFilter, ids.toArray(new Long[0]), costPriceNumber);
        if (priceResultInfoMap == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("单据取价失败。",
                    "CalculateInCostPlugin_58",
                    "fi-cal-formplugin"));
            return;
        }
        // Pricing has already succeeded here. The row updates below sit between beginInit and
        // endInit.
        this.getModel().beginInit();

        DynamicObject costAccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
        boolean isCostRecordDetail = ParamsHelper.getCostElementByCostAccount(costAccount.getLong("id"));
        Long[] defaultElementIds = CostElementHelper.getDefaultMaterialElements();
        // The first default material element is the one used as the material element below.
        Long defaultMaterialElement = defaultElementIds[0];
        DynamicObjectCollection costSubElements = this.getModel().getDataEntity().getDynamicObjectCollection(COSTSUBELEMENT);

        // The amount precision is cached by the "ok" operation, so this runs only after a query
        // has been made.
        int precision = Integer.parseInt((String) this.getPageCache().get(AMT_PRECISION));
        Set<Integer> hasPrice_rows = new HashSet<>();
        int selectRows = indexs != null && indexs.length != 0 ? indexs.length : entryRows.size();
        // Each i is a row index into the entry, taken either from the selection or from all rows.
        for (int i : indexs) {
            Long entryId = (Long) this.getModel().getValue("entryid", i);
            BigDecimal qty = (BigDecimal) this.getModel().getValue(BASEQTY, i);
            BigDecimal actualCost = (BigDecimal) this.getModel().getValue(ACTUALCOST, i);
            BigDecimal newActualCost;
            BigDecimal newUnitActualCost = BigDecimal.ZERO;
            //获取单据取价结果
            CostPriceResultInfo priceResultInfo = priceResultInfoMap.get(entryId);
            // Rows with no price result stay unchanged. They are left out of hasPrice_rows and
            // reported as failures.
            if (priceResultInfo == null) {
                continue;
            }
            hasPrice_rows.add(i);
            //获取取价结果中的成本要素取价
            Map<Long, BigDecimal> subEleUnitCostMap = priceResultInfo.getCostSubElementUnitcostMap();

            //检查是否启用“按成本要素记录成本汇总”参数
            if(!isCostRecordDetail){
                if(subEleUnitCostMap.isEmpty()){
                    //无启用参数且无取价对象拆分出来的成本要素，则取价即对应默认成本要素，直接按取价结果中的单位实际成本 * 基本单位数量计算实际成本
                    newUnitActualCost = (BigDecimal) priceResultInfo.getEntryUnitcostMap().get("unitactualcost");
                }else{
                    //无启用参数但有取价对象拆分成本要素,则按当前行原材料的单位成本 * 基本单位数量计算实际成本
                    newUnitActualCost = BigDecimal.ZERO;
                    if(subEleUnitCostMap.containsKey(defaultMaterialElement)){
                        newUnitActualCost = subEleUnitCostMap.get(defaultMaterialElement);
                    }
                }
                newUnitActualCost = newUnitActualCost == null ? BigDecimal.ZERO : newUnitActualCost;
                newActualCost = newUnitActualCost.multiply(qty).setScale(precision, RoundingMode.HALF_UP);
                BigDecimal diffcost = newActualCost.subtract(actualCost); //差异成本
                BigDecimal oldMaterialCost = (BigDecimal) this.getModel().getValue("materialcost", i);
                BigDecimal newMaterialCost = oldMaterialCost.add(diffcost); //新原材料成本
                this.getModel().setValue("unitmaterialcost", calUnitCostByAct(qty, newMaterialCost), i);
                this.getModel().setValue("materialcost", newMaterialCost, i);
                this.getView().updateView("unitmaterialcost", i);
                this.getView().updateView("materialcost", i);

                //这个时候实际成本=原材料成本 + 其它成本要素
                actualCost = newActualCost;
            }

            //按取价结果中的成本要素单位成本进行更新
            //若取价对象没有拆分出成本要素取价，则将单位实际成本记到固定的成本要素上
            if(subEleUnitCostMap.isEmpty()){
                BigDecimal unitCost = (BigDecimal) priceResultInfo.getEntryUnitcostMap().get("unitactualcost");
                unitCost = unitCost == null ? BigDecimal.ZERO : unitCost;
                subEleUnitCostMap.put(773175233367685120L, unitCost);
            }

            // For each cost element chosen in the filter, actual cost = actual cost - old element
            // cost + new element cost, so elements outside the filter keep their share. An element
            // with no price in the map is reset to zero.
            for(DynamicObject costSubElement : costSubElements){
                DynamicObject info = costSubElement.getDynamicObject("fbasedataid");
                long subEleId = info.getLong("id");
                String subEleNum = info.getString("number");
                BigDecimal subEleUnitCost = BigDecimal.ZERO;
                if(subEleUnitCostMap.containsKey(subEleId)){
                    subEleUnitCost = subEleUnitCostMap.get(subEleId);
                }
                BigDecimal subEleCost = subEleUnitCost.multiply(qty).setScale(precision, RoundingMode.HALF_UP);
                //加上新的成本要素成本，减去原成本要素成本
                BigDecimal oldSubEleCost = (BigDecimal) this.getModel().getValue(subEleNum + "_cost", i);
                actualCost = actualCost.subtract(oldSubEleCost).add(subEleCost);
                this.getModel().setValue(subEleNum + "_unitcost", subEleUnitCost, i);
                this.getModel().setValue(subEleNum + "_cost", subEleCost, i);
                this.getView().updateView(subEleNum + "_unitcost", i);
                this.getView().updateView(subEleNum + "_cost", i);
            }

            this.getModel().setValue(ACTUALCOST, actualCost, i);
            // A nonzero priced unit cost is kept as is. Otherwise unit cost is derived as actual
            // cost ÷ qty. With per-element recording enabled, newUnitActualCost stays zero, so
            // unit cost is always derived.
            if (newUnitActualCost != null && newUnitActualCost.signum() != 0) {
                this.getModel().setValue(UNITACTUALCOST, newUnitActualCost, i);
            } else {
                this.getModel().setValue(UNITACTUALCOST, calUnitCostByAct(qty, actualCost), i);
            }
            this.getView().updateView(ACTUALCOST, i);
            this.getView().updateView(UNITACTUALCOST, i);

            if (indexs == null || indexs.length == 0) {
                indexs = new int[entryRows.size()];
                for (int j = 0; j < entryRows.size(); j++) {
                    indexs[j] = j;
                }
            }
        }
        Set<Integer> selected_rows = Arrays.stream(indexs).boxed().collect(Collectors.toSet()); // 选中的行
        Set<Integer> all_rows = new HashSet<>(selected_rows);
        showNotification(indexs, selectRows, hasPrice_rows, selected_rows, all_rows);
        this.getModel().endInit();
    }

    private void showNotification(int[] indexs, int selectRows, Set<Integer> hasPrice_rows, Set<Integer> selected_rows, Set<Integer> all_rows) {
        // selected_rows is narrowed in place to the priced rows. Any difference from selectRows
        // means some rows failed.
        selected_rows.retainAll(hasPrice_rows);
        if (selected_rows.size() != selectRows) {
            int fail = (selectRows - selected_rows.size());
            int success = selected_rows.size();

            StringBuilder failMsg = new StringBuilder();
            // all_rows keeps only the failed rows. They are listed in the set's iteration order.
            all_rows.removeAll(selected_rows);
            DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
            int index = 0;
            for (Integer i : all_rows) {
                DynamicObject entry = (DynamicObject) entity.get(i);
                String msg = String.format(ResManager.loadKDString("第%1$s行",
                        "CalculateInCostPlugin_59",
                        "fi-cal-formplugin"),
                        i + 1);
                failMsg.append(entry.getString("billno")).append("(").append(msg).append(")");
                // Up to SHOWLIMIT failed rows are listed, separated by "、", with no separator
                // after the last one shown. "..." follows once the limit is reached.
                if (index < SHOWLIMIT - 1 && index < all_rows.size() - 1) {
                    failMsg.append("、");
                }
                if (++index >= SHOWLIMIT) {
                    if (failMsg != null) {
                        failMsg.append("...");
                    }
                    break;
                }
            }
            failMsg.append(ResManager.loadKDString("单据取价失败。",
                    "CalculateInCostPlugin_58",
                    "fi-cal-formplugin"));
            String format = String.format(ResManager.loadKDString("导入成功%1$s条，失败%2$s条，%3$s",
                    "CalculateInCostPlugin_57",
                    "fi-cal-formplugin"),
                    success, fail, failMsg);

            this.getView().showTipNotification(format);
        } else {
            String format = String.format(ResManager.loadKDString("导入成功%1$s条，失败0条。",
                    "CalculateInCostPlugin_55",
                    "fi-cal-formplugin"),
                    indexs.length);

            this.getView().showSuccessNotification(format);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String opKey = event.getOperateKey();
        if ("expreview".equals(opKey)) {
            dojob();
        } else if ("expreviewall".equals(opKey)) {
            doJobAll();
        } else if ("ok".equals(opKey)) {
            beforeOKcheck();
            checkAcctIsNull();

            Map<String, Object> retValue = new HashMap<>();

            DynamicObject entity = this.getModel().getDataEntity();
            // The currency comes from the calculation policy of the chosen cost account. Its
            // amount precision drives all cost rounding in the import.
            String policyID = entity.getDynamicObject("costaccount").getString("calpolicy.id");
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(policyID, "cal_bd_calpolicy");
            DynamicObject currency = obj.getDynamicObject("currency");

            loadCurrency(currency);
            //币别精度
            this.getPageCache().put(AMT_PRECISION, String.valueOf(currency.getInt("amtprecision")));
            //单位成本精度固定为10
            this.getPageCache().put(PRICE_PRECISION, "10");

            QFilter filter = this.buildFilter();

            retValue.put("filter", filter);
            queryDataByFilter(retValue);

            //收起过滤面板
            ((Container) this.getControl("filterpanel")).setCollapse(true);

            //动态处理各个成本要素
            DynamicObjectCollection costSubElements = entity.getDynamicObjectCollection(COSTSUBELEMENT);
            DynamicFieldCreateHelper.dynAddElementCostFields(costSubElements, this.getView(), "cal_in_expbillcost", currency);

            // When cost elements are chosen, unit and actual cost are locked on every row because
            // they are built from the element fields. The return skips setEntityEnableAndVisible.
            if(!costSubElements.isEmpty()){
                int entryRowCount = this.getModel().getEntryRowCount(ENTRYENTITY);
                for(int i = 0; i < entryRowCount; i++){
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{UNITACTUALCOST, ACTUALCOST});
                }
                return;
            }
            setEntityEnableAndVisible();
        } else if ("viewlog".equals(opKey)) {
            viewLog();
        }
    }

    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();

        MainEntityType newMainType = null;
        try {
            // Dynamic element fields are registered on a copy, leaving the type from
            // getOriginalEntityType unmodified.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException cloneNotSupportedException) {
            throw new KDBizException(cloneNotSupportedException.getMessage());
        }

        //注册动态字段
        EntryType entryType = (EntryType) newMainType.getAllEntities().get(ENTRYENTITY);
        DynamicFieldCreateHelper.getEntryElement(getPageCache(), "cal_in_expbillcost")
                .registerEntryProp(entryType);

        e.setNewEntityType(newMainType);
    }
}
