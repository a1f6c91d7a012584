package kd.fi.cal.formplugin.summary;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

/**
 * 成本结余异常数据查询表单插件
 */
public class ExceCostSummaryBillPlugin extends SchemeSettingPlugin
        implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, ProgresssListener {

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
        // These names are skipped because the fixed fields above already add model-level columns
        // such as currency, and id and the cost element keys are not detail columns.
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
        // An empty selection means no type filter. A selection paired with a null or blank tag
        // never matches.
        if (selectedExpTypes == null || selectedExpTypes.isEmpty()) {
            return true;
        }
        String expTypeTag = expTypeTagObj != null ? expTypeTagObj.toString() : "";
        if (StringUtils.isEmpty(expTypeTag)) {
            return false;
        }
        // Tags are trimmed and blanks dropped. For example "A, D" with selection {D} returns true.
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

    private Object[] getDetailVsRowArray(Row row, List<String> fieldsList){
        // The layout is six fixed leading values at 0 to 5, then the fields from index 6, then
        // five trailing values at size+6 to size+10.
        Object[] resultArrays = new Object[11+fieldsList.size()];
        resultArrays[0] = "";
        resultArrays[1] = getPageCache().get("periodfilter");
        Object flag = row.get("exportflag");
        // "B" is the same value the CASE expression in balAdjJoinCurCostAdjDs yields for any other
        // state.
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
        this.getModel().deleteEntryData("entryentity");
        // 对本位币期末数量和金额进行过滤
        BigDecimal qtyFrom = (BigDecimal)this.getModel().getValue("qtyfrom");
        BigDecimal qtyTo = (BigDecimal)this.getModel().getValue("qtyto");
        BigDecimal amtFrom = (BigDecimal)this.getModel().getValue("amtfrom");
        BigDecimal amtTo = (BigDecimal)this.getModel().getValue("amtto");
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // This mutates the caller's list. Both the group setter and fieldsList are built from it,
        // so the two extra columns line up in both.
        if (!fields.contains("costadjustbillids")) {
            fields.add("costadjustbillids");
        }
        if (!fields.contains("costadjustbillids_tag")) {
            fields.add("costadjustbillids_tag");
        }
        //业务字段列表
        List<String> fieldsList = new ArrayList<>(16);
        // This filter must stay identical to the one in getGroupTableValueSetter. Otherwise the
        // values from fieldsList no longer match the setter's leading columns.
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

        // Every row is written between beginInit and endInit, and the final flush must come before
        // endInit and before the view refresh.
        model.beginInit();
        TableValueSetter vs = getGroupTableValueSetter(fields);
        //是否显示异常数据
        boolean isexcedata = this.getModel().getDataEntity().getBoolean("isexcedata");
        // 异常类型筛选（多选，逗号分隔）
        String expTypeStr = this.getModel().getDataEntity().getString("exptype");
        Set<String> selectedExpTypes = new HashSet<>();
        if (StringUtils.isNotEmpty(expTypeStr)) {
            // Empty pieces such as the middle of "A,,B" add "" to the set. Row tags never contain
            // "", so an empty piece never matches.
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
        int count= 0;
        //异常数据生成条数
        int partitionSize = this.getModel().getDataEntity().getInt("partitionsize");
        // Once the cap is reached, this flag lets the outer loop stop too, so later DataSets are
        // skipped entirely.
        boolean search = true;
        for (DataSet resultDataset : allDataSet) {
            if (!search) {
                break;
            }
            // Sorting by calrangeid and material makes the partitionSize cap cut off at a
            // predictable point, so the same rows are kept on every run.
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
                if (costElementByCostAccount) {
                    boolean hasSubElementAmtLargeZero = false;
                    String balanceids_tag = (String) row.get("balanceids_tag");
                    // balanceids_tag is a JSON array whose elements are themselves JSON arrays of
                    // strings.
                    List<Object> list = JSONObject.parseObject(balanceids_tag, List.class);
                    for (Object o : list) {
                        List<String> balId_eid_sid_qty_amts = JSONObject.parseObject(o.toString(), List.class);
                        for (String str : balId_eid_sid_qty_amts) {
                            // 格式：余额id#要素#子要素#数量#金额
                            String[] balId_eid_sid_qty_amt = str.split("#");
                            // Index 4 is the amount, and the test is true when it is below zero.
                            // For example "11#2#3#0#-5.00" sets the flag. The break only leaves
                            // the inner list, which is enough because the flag is never reset.
                            if (BigDecimal.ZERO.compareTo(new BigDecimal(balId_eid_sid_qty_amt[4])) > 0) {
                                hasSubElementAmtLargeZero = true;
                                break;
                            }
                        }
                    }
                    // isExce5 is only computed when the cost account books by cost element.
                    // Otherwise it stays false and is left out below.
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
                // "A" or an empty value means no limit. An unknown code leaves flag1 false, so the
                // row is dropped.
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
                        // "F" is an inclusive range, and either bound may be missing. For example
                        // qtyFrom 10 with no qtyTo keeps any quantity of 10 or more.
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
                        // The amount range works like the quantity range: inclusive, and either
                        // bound may be null.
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
                            // When types are selected, the tag match replaces the computed result.
                            // A row can pass here even if none of isExce1 to isExce5 holds.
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
                // Rows are flushed in batches of 1000 to keep the setter small. A new setter is
                // built because the flushed one has already been handed to the model.
                if (rowCount >= 1000) {
                    model.batchCreateNewEntryRow("entryentity", vs);
                    vs = getGroupTableValueSetter(fields);
                }
                //因为是先计算出异常数值的数据，然后再进行筛选，所以存在过滤后生成的异常分录条数远小于【异常数据生成条数】
                count++;
                // The count goes up for every scanned row, not only for added rows. A
                // partitionSize of 0 would mean no limit here, but chkInputBeforeQuery rejects 0
                // before this point is reached.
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
        // The trailing fields are fixed in this order, and getGroupVsRowArray fills size+0 to
        // size+5 to match.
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

        // The copy is iterated so that the caller's DataSet is not consumed here.
        for (Row row : balanceDataset.copy()) {
            if (costElementByCostAccount) {
                String cur_balanceIds = row.getString("balanceids");

                // balanceids is comma-separated, and empty pieces are skipped. For example
                // "11,,12," yields 11 and 12.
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
        // The period is encoded as periodyear * 100 + periodnumber, so period number 7 ends in
        // "07".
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
        // try-with-resources closes this DataSet once the ids have been collected.
        try(DataSet dataSet= QueryServiceHelper.queryDataSet(this.getClass().getName(),
                balEntity, "id", curPeriodFilter.toArray(),null);) {
            for (Row row : dataSet) {
                curPeriodBalId.add(row.getLong("id"));
            }
        }
        // 根据当期余额表id构造filter，结合筛选条件过滤数据
        QFilter curPeriBalIdFilter = new QFilter("balanceid", "in", curPeriodBalId);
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
        DataSet curPeriodDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_costadjustbill", "id,billstatus,calstatus", getCurPeriodAdjFilter().toArray(), null);
        // The left-hand field names are captured before the join so the select keeps exactly those
        // columns, plus the two flag columns.
        String[] fieldNames = balAdjDs.getRowMeta().getFieldNames();
        // 按单据状态和核算状态生成导出标识
        String flag = "case when billstatus = 'C' and calstatus = 'A' then 'C' "+
                      "when billstatus = 'B' and calstatus = 'C' then 'D' "+
                      "when billstatus = 'C' and calstatus = 'C' then 'E' else 'B' end as ";
        balAdjDs = balAdjDs.join(curPeriodDs).on("costadjustbillid", "id")
                .select(fieldNames, new String[] {flag+" exportflag",flag+" exportflagbak"}).finish();
        return balAdjDs;
    }

    private Object[] getGroupVsRowArray(Row row, List<String> fieldsList){
        int size = fieldsList.size();
        Object[] resultArrays = new Object[6+size];
        int i = 0;
        for (String field : fieldsList) {
            Object value = row.get(field);
            // A missing exportflag gets the same default "B" as in the detail rows.
            if ("exportflag".equals(field) && value == null) {
                value = "B";
            }
            resultArrays[i] = value;
            i++;
        }
        // These six trailing values must follow the order of the last six fields added in
        // getGroupTableValueSetter.
        resultArrays[size+0] = this.getPageCache().get("periodfilter");
        resultArrays[size+1] = this.getPageCache().get("currencyfilter");
        resultArrays[size+2] = BigDecimal.ZERO;
        BigDecimal periodendactualcost = row.getBigDecimal("periodendactualcost");
        // margin is minus the ending cost, so a cost of 120.50 gives afteramount 0 and margin
        // -120.50.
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
        // This only applies when D was selected. Unselected D rows keep the default afteramount 0
        // and margin of minus the ending cost.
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
        Object calOrg = this.getModel().getValue("calorgfilter");
        Object costaccount = this.getModel().getValue("costaccountfilter");
        DynamicObject period = (DynamicObject) this.getModel().getValue("periodfilter");
        Object sumType = this.getModel().getValue("sumType");
        Object partitionSize = this.getModel().getValue("partitionsize");

        // Checks run in field order, and the first missing value throws. The page cache is only
        // written when every check passes.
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
        // A partitionsize of 0 is treated the same as an empty one.
        if (partitionSize == null || (int)partitionSize == 0) {
            throw new KDBizException(ResManager.loadKDString("分页条数不能为空。", "ExceCostSummaryBillPlugin_36", "fi-cal-formplugin", new Object[0]));
        } else {
            this.getPageCache().put("sumType", sumType.toString());
            // The period key is cached as a string and later copied straight into each row's
            // periodnum.
            this.getPageCache().put("periodfilter", period.getPkValue().toString());
        }
    }

    private void loadCurrencyData(String policyID) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(policyID, "cal_bd_calpolicy");
        DynamicObject currency = obj.getDynamicObject("currency");
        Long currencyid = obj.getDynamicObject("currency").getLong("id");
        this.getPageCache().put("currencyfilter", currencyid.toString());
        // The page cache stores strings, so the precision is kept as text.
        this.getPageCache().put("amtPrecision", String.valueOf(currency.getInt("amtprecision")));
        this.getModel().setValue("currencyfilter", currencyid);
        this.getView().updateView("currencyfilter");
    }

}
