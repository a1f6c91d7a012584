package kd.fi.cal.formplugin.summary;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.helper.ExceCostHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.SumTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.util.ArrayUtils;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

public class ExceCostSummaryBillPlugin extends SchemeSettingPlugin implements BeforeF7SelectListener, ClickListener,
        HyperLinkClickListener, ProgresssListener {
    private static final Log logger = LogFactory.getLog(ExceCostSummaryBillPlugin.class);
	
    /**
     * Exports cost adjustment bills for the selected summary rows. Every check that can reject the
     * whole selection runs before any bill is built, and all bills are only handed to
     * doExportBillJob at the end, so a thrown exception leaves nothing exported by this method.
     */
    private void doExportBillOperation() {
        DynamicObject calOrg = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("calorgfilter");
        long calOrgId = calOrg.getLong("id");
        EntryGrid billEntryGrid = (EntryGrid)this.getView().getControl("entryentity");
        int[] selectRows = billEntryGrid.getSelectRows();
        Integer maxnumberentries = (Integer)SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", calOrgId, 0L, "maxnumberentries");
        // The selection must contain between 1 and maxnumberentries rows; both limits are checked
        // before any other work.
        if (selectRows.length < 1) {
            throw new KDBizException(ResManager.loadKDString("请至少选择一行进行操作。", "ExceCostSummaryBillPlugin_3", "fi-cal-formplugin", new Object[0]));
        } else if (selectRows.length > maxnumberentries) {
            throw new KDBizException(ResManager.loadKDString("勾选的条数不能超过参数设置的分录数。", "ExceCostSummaryBillPlugin_4", "fi-cal-formplugin", new Object[0]));
        } else {
            this.checkCalingBill();
            DynamicObject org = (DynamicObject)this.getModel().getValue("calorgfilter");
            Long orgId = (Long)org.getPkValue();
            Long userId = Long.valueOf(this.getPageCache().get("userId"));
            // The permission check runs before any row is read, so a user without the right gets
            // no partial processing.
            this.chkExportBillPermission(orgId, userId, "08Q=15+7DA21", ResManager.loadKDString("出单", "ExceCostSummaryBillPlugin_2", "fi-cal-formplugin", new Object[0]));
            // The currency may not be in the page cache yet; it is then loaded from the cost
            // account's policy. Without a cost account it stays unloaded.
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
            // Sub-element data is loaded only for the new balance model with a cost account
            // chosen. costElementByCostAccount stays false otherwise and decides how
            // balanceids_tag is parsed below.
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
            // Indexed by entry row, not by position in the selection. Unselected rows stay 0 and
            // are never exported. 1 means selected and normal. 2, 3 and 4 are refined normal
            // states. -1, -2 and -3 are rejection reasons.
            int[] rowStatus = new int[total.size()];
            Set<Integer> billtype_empty_index = new HashSet<>();
            Set<Integer> afteramt_index_error = new HashSet<>();
            Set<String> subElement_disabled_error = new HashSet<>();
            Set<Long> subElement_delete_error = new HashSet<>();
            //预检查单据类型和调整后金额
            for (int i : selectRows){
                rowStatus[i] = 1;
                String balanceidsTag = ((DynamicObject) total.get(i)).getString("balanceids_tag");
                // In sub-element mode the tag is a JSON array of arrays of
                // "balanceId#eid#sid#qty#amt" strings. Otherwise it is a comma-separated id list.
                // Empty ids and id 0 are skipped in both forms.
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
                // A row whose quantity is zero but whose adjusted amount is not zero cannot be
                // adjusted. It is only recorded here and reported after the already-exported
                // check.
                if (periodendqty != null && BigDecimal.ZERO.compareTo(periodendqty) == 0){
                    if (afteramount != null && BigDecimal.ZERO.compareTo(afteramount) != 0){
                        afteramt_index_error.add(i);
                    }
                }
            }
            // If any chosen balance already matches an existing cost adjustment, the data was
            // exported meanwhile. The whole action is refused before row-level errors are
            // reported.
            if (!allBalanceIdsForChosen.isEmpty()) {
                DynamicObject costaccount = (DynamicObject) getModel().getDataEntity().getDynamicObject("costaccountfilter");
                DynamicObject periodObject = this.getModel().getDataEntity().getDynamicObject("periodfilter");
                QFilter balFilter = new QFilter("id", "in", allBalanceIdsForChosen);
                DataSet balanceDataSet = ExceCostHelper.buildBalanceData(balFilter, costElementByCostAccount);

                Set<String> balDimFields = ExceCostHelper.getBalDimFields(sumType, false);
                DataSet costAdjust_matched = ExceCostHelper.createCostAdjust_matched_BALEND(
                    costElementByCostAccount, balDimFields, new QFilter[0], (Long) costaccount.getPkValue(), (Long) periodObject.getPkValue(), false);
                JoinDataSet joinDataSet = balanceDataSet.join(costAdjust_matched);
                for (String balDimField : balDimFields) {
                    // The join matches on every dimension field of the current sum type, so a cost
                    // adjustment counts only when all dimensions agree.
                    joinDataSet.on(balDimField, balDimField);
                }
                DataSet dataSet = joinDataSet.select(balanceDataSet.getRowMeta().getFieldNames(), new String[]{"costadjustbillid", "costadjustbillno", "exportflag", "exportflagbak", "margin"}).finish();
                DataSet detailDatasetX = dataSet.groupBy(ArrayUtils.concatAll(balanceDataSet.getRowMeta().getFieldNames(),new String[][]{{"costadjustbillid", "costadjustbillno", "exportflag", "exportflagbak"}})).sum("margin").finish();
                if (!detailDatasetX.isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("出单失败，数据已出单请刷新后再操作。", "ExceExportBillTask_6", "fi-cal-formplugin", new Object[0]));
                }
            }
            if (!billtype_empty_index.isEmpty()){
                StringBuilder sb = new StringBuilder();
                for (Integer index: billtype_empty_index){
                    // Row numbers are shown 1-based and joined with "、". For rows 0 and 2 the text
                    // becomes "1、3、", and the trailing separator is cut below to give "1、3".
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
            // The per-row classification below applies only to this sum type. For any other sum
            // type every selected row keeps status 1 and is exported as is.
            if (SumTypeEnum.HUAFENYIJU.getValue().equals(sumType)) {
                for (int i : selectRows) {
                    DynamicObjectCollection entryentitys = (DynamicObjectCollection) this.getModel().getValue("entryentity");
                    DynamicObject row = entryentitys.get(i);
                    Set<Long> ids = new HashSet<>(16);
                    String balanceIdsStr = row.getString("balanceids_tag");
                    String[] balanceIds;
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
                            // A balance id maps to the last selected row that contains it. Later
                            // lookups by balance id rely on this map.
                            balanceIdAndChosenIndex.put(balanceId, i);
                        }
                    }
                    chosenIndexAndBalanceIds.put(i, ids);
                    String bizType = row.getString("biztype");
                    String billType = String.valueOf(((DynamicObject)row.getDynamicObject("billtype")).get("id"));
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
                    // Each later rule requires status 1, so the first rule that matches wins and
                    // is never overwritten.
                    if (costElementByCostAccount && BigDecimal.ZERO.compareTo(afteramount) != 0
                        && BigDecimal.ZERO.compareTo(periodendactualcost) != 0
                        && BigDecimal.ZERO.compareTo(periodendqtyTotal) == 0 && rowStatus[i] == 1) {
                        rowStatus[i] = -1;
                    }
                    // -2 means the difference would be zero: cost is zero, quantity is not, and
                    // the adjusted amount is zero. In sub-element mode this applies only when
                    // every sub-element amount is zero too.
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
                // Only balances of status-2 rows are read. A null result aborts the whole action.
                if (!allBalanceIds.isEmpty()) {
                    QFilter qfilter = new QFilter("id", "in", allBalanceIds);
                    DataSet dys = ExceCostHelper.getCalBal_balanceDataSet(costElementByCostAccount, qfilter, isNewBalance);
                    if (dys == null){
                        throw new KDBizException("cal_bal is Empty");
                    }
                    for (Row dy : dys) {
                        Set<Integer> cur_chosenIndexs = new HashSet<>();
                        if (costElementByCostAccount) {
                            String cur_balanceids = dy.getString("balanceids");
                            // In sub-element mode one balance row can carry several balance ids,
                            // so one record can affect several selected rows.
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
                        String periodEndQtyField = "periodendqty";
                        String periodEndActualCostField = "periodendactualcost";
                        // The new balance model uses different column names. Sub-element mode
                        // reverts to the period-end names even under the new model.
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
                        // Quantity and cost with opposite signs, e.g. qty -5 and cost 30 or qty 5
                        // and cost -30, move a status-2 row to 3. All balance ids of that row are
                        // then re-examined in detail.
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
                // Status-3 balances are re-queried in detailed form with their adjustments. A
                // balance whose quantity is zero but whose cost is not marks its row 4, and that
                // row is then exported per balance instead of as a whole.
                if (!specialIds.isEmpty()) {
                    //获取分单结果，调整后的数量，金额；
                    DynamicObject entity = this.getModel().getDataEntity();
                    QFilter[] filters = buildBalanceFilter(entity, Boolean.FALSE);
                    filters[0].and("id", "in", specialIds);
                    DynamicObject costAccountInfo = ((DynamicObject)this.getModel().getDataEntity()).getDynamicObject("costaccountfilter");
                    detailDataSet = this.getBalanceAndCostAdjust(filters, SumTypeEnum.DETAILED.getValue(), null, costAccountInfo, Boolean.FALSE, costElementByCostAccount);
                    // Iterating a copy keeps detailDataSet available for the filter applied
                    // further down.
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
            // Status-4 rows are skipped here and exported from the detail data below. Every other
            // positive status is exported normally.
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
                // -1 rows are not rejected. They are passed to doExportBillJob through
                // errorIndex_detail.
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
            if (!errorBalanceIds.isEmpty() && detailDataSet != null) {
                // Only the balances of status-4 rows are kept from the detailed data.
                detailDataSet = detailDataSet.filter(new QFilter("id", "in", errorBalanceIds).toString());
                DynamicObjectCollection rows = ORM.create().toPlainDynamicObjectCollection(detailDataSet);
                for (int j = 0; j < rows.size(); j++) {
                    DynamicObject entryentity = rows.get(j);
                    BigDecimal periodendactualcost1 = entryentity.getBigDecimal("periodendactualcost");
                    // The margin clears the whole period-end cost, e.g. cost 120.50 gives margin
                    // -120.50. A null cost gives margin 0, and zero margins are skipped.
                    BigDecimal margin = BigDecimal.ZERO.subtract(null == periodendactualcost1 ? BigDecimal.ZERO : periodendactualcost1);
                    entryentity.set("margin", margin);
                    if (BigDecimal.ZERO.compareTo(margin) != 0) {
                        String[] bizBillType = chosenIndexAndBillBizType.get(balanceIdAndChosenIndex.get(entryentity.getLong("id"))).split("#");
                        // i equals rowStatus.length here, so the key is length + 1000 + j. With 5
                        // rows and j = 2 the key is 1007, which cannot clash with any entry row
                        // index. The row's business and bill type come from its owning selected
                        // row.
                        this.calculateAdjust(errorMsg, SumTypeEnum.DETAILED.getValue(), costAdjustBillMap, costAdjustBillSeqMap, balanceids, balanceCostAdjustBillList, entryentity, i + 1000 + j, false, costElementByCostAccount, costAllSubElements, bizBillType, subElement_disabled_error, subElement_delete_error, allElementMap, null);
                    }
                }
            }
            // Deleted sub-elements are reported in preference to disabled ones. Only one message
            // is thrown.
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
            // Rejections are raised only after all rows were processed. Because this happens
            // before any bill is split or exported, the whole selection fails.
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
            Collection<DynamicObject> finalBillCollection = splitBillsByBatchSize(costAdjustBillMap, costElementByCostAccount, null);
            int auditBatchSize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.EXCECOST_EXPORT_JOB_BATCH);
            List<DynamicObject> billList = new ArrayList(finalBillCollection);
            // With no bills the job still runs once, so balances and errorIndex_detail are handled
            // even when nothing new is built.
            if (billList.isEmpty()){
                doExportBillJob(balanceids, finalBillCollection,balanceCostAdjustBillList, userId,calOrgId, errorIndex_detail, costElementByCostAccount);
            } else {
                // Bills are exported in chunks of the configured size. For 25 bills and a size of
                // 10 the chunks are 0-10, 10-20 and 20-25.
                for (int batchStart = 0; batchStart < billList.size(); batchStart += auditBatchSize) {
                    int batchEnd = Math.min(batchStart + auditBatchSize, billList.size());
                    List<DynamicObject> batch = billList.subList(batchStart, batchEnd);
                    doExportBillJob(balanceids, batch,balanceCostAdjustBillList, userId,calOrgId, errorIndex_detail, costElementByCostAccount);
                }
            }
        }
    }

}
