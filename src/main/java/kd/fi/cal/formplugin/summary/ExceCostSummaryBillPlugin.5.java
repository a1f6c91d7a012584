package kd.fi.cal.formplugin.summary;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.helper.ExceCostHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.SumTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;
import kd.fi.cal.formplugin.summary.service.ExceCostQueryFilterParam;

/**
 * 成本异常汇总生成成本调整单
 */
public class ExceCostSummaryBillPlugin extends SchemeSettingPlugin implements BeforeF7SelectListener, ClickListener,
    HyperLinkClickListener, ProgresssListener {

    /**
     * Builds cost adjustment entries for summary row i. Bill heads are shared across rows by the
     * business type and bill type key. The next entry sequence for each head is kept in
     * costAdjustBillSeqMap, and every balance id that the row touches is collected in balanceids.
     * When normal is false, the business type comes from bizBillType[0], the bill type id from
     * bizBillType[1], and the balance id from the row's "id". Throws KDBizException for a zero
     * margin in detailed mode and for a quantity whose sign opposes the adjusted amount.
     */
    private void calculateAdjust(StringBuilder errorMsg, String sumType, Map<String, DynamicObject> costAdjustBillMap,
        Map<String, Integer> costAdjustBillSeqMap, Set<Object> balanceids,
        List<DynamicObject> balanceCostAdjustBillList, DynamicObject entryentity, int i, boolean normal,
        boolean costElementByCostAccount, List<Long[]> costAllSubElements, String[] bizBillType,
        Set<String> subElement_disabled_error, Set<Long> subElement_delete_error, Map<String, String> dupSet,
        ExceCostQueryFilterParam param) {
        boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
        BigDecimal afteramount = normal ? entryentity.getBigDecimal("afteramount") : BigDecimal.ZERO;
        BigDecimal marginTotal = entryentity.getBigDecimal("margin");
        BigDecimal periodendqtyTotal = entryentity.getBigDecimal("periodendqty");
        // 数量与调整后金额方向不一致的情况
        Boolean isExce1 = periodendqtyTotal.compareTo(BigDecimal.ZERO) < 0 && afteramount.compareTo(BigDecimal.ZERO) > 0;
        Boolean isExce2 = periodendqtyTotal.compareTo(BigDecimal.ZERO) > 0 && afteramount.compareTo(BigDecimal.ZERO) < 0;
        // In detailed mode without cost elements, a zero margin is always rejected. Messages use a
        // 1-based row number.
        if (marginTotal.compareTo(BigDecimal.ZERO) == 0 && SumTypeEnum.DETAILED.getValue().equals(sumType)
            && !costElementByCostAccount) {
            // 第%1$s行差额=0不允许出单。
            String msg = String
                .format(ResManager.loadKDString("第%1$s行差额=0不允许出单。  ", "ExceCostSummaryBillPlugin_7", "fi-cal-formplugin",
                        new Object[0]), i + 1);
            throw new KDBizException(msg);
        }
        // With cost elements, a zero margin is rejected only when the quantity is nonzero.
        // Zero-quantity rows go on so that their leftover cost can be cleared.
        if (marginTotal.compareTo(BigDecimal.ZERO) == 0 && SumTypeEnum.DETAILED.getValue().equals(sumType)
            && costElementByCostAccount && BigDecimal.ZERO.compareTo(periodendqtyTotal) != 0) {
            // 第%1$s行差额=0不允许出单。
            String msg = String
                .format(ResManager.loadKDString("第%1$s行差额=0不允许出单。  ", "ExceCostSummaryBillPlugin_7", "fi-cal-formplugin",
                        new Object[0]), i + 1);
            throw new KDBizException(msg);
        }
        if (!isExce1 && !isExce2) {
            String biztype = normal ? entryentity.getString("biztype") : bizBillType[0];
            String fieldKey = "billtype";
            Long billtype = normal ? ((Long)getBaseDataValue(entryentity, fieldKey)).longValue()
                : Long.parseLong(bizBillType[1]);
            // One bill head per business type and bill type pair, for example "B_123". Rows
            // sharing the key add entries to the same head and continue its sequence.
            String billKey = biztype + "_" + billtype;

            DynamicObject costAdjustBill = costAdjustBillMap.get(billKey);
            Integer seq = costAdjustBillSeqMap.get(billKey);
            // The first row for a key creates the head and starts the sequence at 1.
            if (costAdjustBill == null) {
                seq = 1;
                costAdjustBill = createCostAdjustHead(biztype, billtype, costElementByCostAccount, param);
                costAdjustBillMap.put(billKey, costAdjustBill);
                costAdjustBillSeqMap.put(billKey, seq);
            }
            Map<Long, Long> balanceId_subElementId = new HashMap<>();
            Map<Long, Long> balanceId_elementId = new HashMap<>();
            Map<Long, BigDecimal> balanceId_subamt = new HashMap<>();
            Map<Long, BigDecimal> balanceId_detail_calsubamt = new HashMap<>();

            // In detailed mode without cost elements, each row maps to exactly one balance, read
            // from "cal_bal" under the new balance model and from "cal_balance" otherwise.
            if (SumTypeEnum.DETAILED.getValue().equals(sumType) && !costElementByCostAccount) {
                Long balanceId = normal ? entryentity.getLong("balanceid") : entryentity.getLong("id");
                balanceids.add(balanceId);
                QFilter qf = new QFilter("id", "=", balanceId);
                String fields = ExceCostHelper.getBalanceFields(false, false, false);
                String balName = "cal_balance";
                boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
                if (isNewBalance) {
                    balName = "cal_bal";
                }
                // The balance id must exist; an empty result makes dys[0] throw.
                DynamicObject[] dys = BusinessDataServiceHelper.load(balName, fields, new QFilter[] {qf});
                costAdjustBill = createCostAdjustEntry(costAdjustBill, entryentity, dys[0], null, biztype, seq, sumType,
                    false, null, null, null, null, costAllSubElements, null, null, dupSet, param);
                // The sequence is stored back after each entry, so the next row with the same key
                // continues numbering from here.
                seq++;
                costAdjustBillSeqMap.put(billKey, seq);
                marginTotal = biztype.equals("B") ? marginTotal.multiply(new BigDecimal(-1)) : marginTotal;
            } else {
                List<Long> entryBalIds = new ArrayList<>(16);
                String periodEndQtyField = "periodendqty";
                String periodEndActualCostField = "periodendactualcost";
                boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
                // Under the new balance model without cost elements, quantity and cost come from
                // the "_bal" fields. The cost-element path keeps the period-end field names.
                if (isNewBalance) {
                    if (costElementByCostAccount) {
                        periodEndQtyField = "periodendqty";
                        periodEndActualCostField = "periodendactualcost";
                    } else {
                        periodEndQtyField = "baseqty_bal";
                        periodEndActualCostField = "actualcost_bal";
                    }
                }
                List<List<String>> group_balid_eid_sid_qty_amts = new ArrayList<>();
                DataSet balanceDataSet1 = null;
                DataSet balanceDataSet_qty_amt_zero = null;
                DataSet balanceDataSet_rest = null;
                if (costElementByCostAccount) {
                    // For cost-element rows, the tag is a JSON array of groups. Each group is a
                    // list of "balanceId#elementId#subElementId#qty#amount" strings, for example
                    // "1001#5#7#10#250.00".
                    String balanceids_tag = entryentity.getString("balanceids_tag");
                    List<Object> list = JSONObject.parseObject(balanceids_tag, List.class);
                    for (Object o : list) {
                        List<String> id_eid_sid_qty_amts = JSONObject.parseObject(o.toString(),
                            List.class);
                        group_balid_eid_sid_qty_amts.add(id_eid_sid_qty_amts);
                    }
                    for (List<String> id_eid_sid_qty_amts : group_balid_eid_sid_qty_amts) {
                        for (String str : id_eid_sid_qty_amts) {
                            String[] id_eid_sid_qty_amt = str.split("#");
                            entryBalIds.add(Long.valueOf(id_eid_sid_qty_amt[0]));
                            // With balance compression on, only parts with a nonzero amount are
                            // mapped. The maps are keyed by balance id, so a later part of the
                            // same balance overwrites an earlier one.
                            if (balCompress) {
                                if (BigDecimal.ZERO.compareTo(new BigDecimal(id_eid_sid_qty_amt[4])) != 0) {
                                    balanceId_elementId
                                        .put(Long.parseLong(id_eid_sid_qty_amt[0]), Long.parseLong(id_eid_sid_qty_amt[1]));
                                    balanceId_subElementId
                                        .put(Long.parseLong(id_eid_sid_qty_amt[0]), Long.parseLong(id_eid_sid_qty_amt[2]));
                                    balanceId_subamt
                                        .put(Long.parseLong(id_eid_sid_qty_amt[0]), new BigDecimal(id_eid_sid_qty_amt[4]));
                                }
                            } else {
                                balanceId_elementId
                                    .put(Long.parseLong(id_eid_sid_qty_amt[0]), Long.parseLong(id_eid_sid_qty_amt[1]));
                                balanceId_subElementId
                                    .put(Long.parseLong(id_eid_sid_qty_amt[0]), Long.parseLong(id_eid_sid_qty_amt[2]));
                                balanceId_subamt
                                    .put(Long.parseLong(id_eid_sid_qty_amt[0]), new BigDecimal(id_eid_sid_qty_amt[4]));
                            }

                        }
                    }
                    if (balCompress) {
                        Long[] defaultMaterialElements = CostElementHelper.getDefaultMaterialElements();
                        // Index 1 is matched against the element id and index 0 against the
                        // sub-element id, so the key order is the reverse of the array order.
                        String defaultKey = defaultMaterialElements[1] + "#" + defaultMaterialElements[0];
                        for (List<String> id_eid_sid_qty_amts : group_balid_eid_sid_qty_amts) {
                            BigDecimal cur_group_amtsum = BigDecimal.ZERO;
                            BigDecimal cur_group_qtysum = BigDecimal.ZERO;
                            boolean cur_group_allamt_zero = true;
                            boolean cur_group_allqty_not_zero = true;
                            for (String str : id_eid_sid_qty_amts) {
                                String[] id_eid_sid_qty_amt = str.split("#");
                                cur_group_amtsum = cur_group_amtsum.add(new BigDecimal(id_eid_sid_qty_amt[4]));
                                if (BigDecimal.ZERO.compareTo(new BigDecimal(id_eid_sid_qty_amt[4])) != 0) {
                                    cur_group_allamt_zero = false;
                                }
                                if (BigDecimal.ZERO.compareTo(new BigDecimal(id_eid_sid_qty_amt[3])) == 0) {
                                    cur_group_allqty_not_zero = false;
                                }
                                cur_group_qtysum = cur_group_qtysum.add(new BigDecimal(id_eid_sid_qty_amt[3]));


                            }
                            // A group whose quantities are all nonzero but whose amounts are all
                            // zero would get no mapping from the compressed pass above. It is
                            // mapped to the default material element and sub-element part only.
                            if (BigDecimal.ZERO.compareTo(cur_group_qtysum) != 0 && cur_group_allqty_not_zero
                                && cur_group_allamt_zero && BigDecimal.ZERO.compareTo(cur_group_amtsum) == 0) {
                                for (String str : id_eid_sid_qty_amts) {
                                    String[] id_eid_sid_qty_amt = str.split("#");
                                    String eid_sid_key = id_eid_sid_qty_amt[1] + "#" + id_eid_sid_qty_amt[2];
                                    if (defaultKey.equals(eid_sid_key)) {
                                        balanceId_elementId
                                            .put(Long.parseLong(id_eid_sid_qty_amt[0]), Long.parseLong(id_eid_sid_qty_amt[1]));
                                        balanceId_subElementId
                                            .put(Long.parseLong(id_eid_sid_qty_amt[0]), Long.parseLong(id_eid_sid_qty_amt[2]));
                                        balanceId_subamt
                                            .put(Long.parseLong(id_eid_sid_qty_amt[0]), new BigDecimal(id_eid_sid_qty_amt[4]));
                                    }
                                }
                            }
                        }
                    }
                    // Ids are added before any entry is built. Ids whose computed margin turns out
                    // zero are removed again further down.
                    balanceids.addAll(entryBalIds);
                    for (List<String> group_list : group_balid_eid_sid_qty_amts) {
                        List<Long> cur_balIds = new ArrayList<>(16);
                        for (String s : group_list) {
                            String[] balId_eid_sid_qty_amt = s.split("#");
                            cur_balIds.add(Long.valueOf(balId_eid_sid_qty_amt[0]));
                        }
                        QFilter qFilters1 = new QFilter("id", "in", cur_balIds);
                        DataSet curDataSet = ExceCostHelper.buildBalanceData(qFilters1,
                            true);
                        // Splits each group's balances into three sets. The first has zero
                        // quantity with nonzero cost, the second has zero quantity and zero cost,
                        // and the third holds the rows that match neither filter.
                        DataSet[] qty_amt_dataSet = curDataSet.splitByFilter(
                            new String[]{new QFilter(periodEndQtyField, "=", 0)
                                .and(new QFilter(periodEndActualCostField, "!=", 0)).toString(),
                                new QFilter(periodEndQtyField, "=", 0)
                                    .and(new QFilter(periodEndActualCostField, "=", 0)).toString()},
                            true);
                        curDataSet = qty_amt_dataSet[0];
                        DataSet curDataSet_qty_amt_zero = qty_amt_dataSet[1];
                        DataSet curDataSet_rest = qty_amt_dataSet[2];
                        if (balanceDataSet1 == null) {
                            balanceDataSet1 = curDataSet;
                        } else {
                            balanceDataSet1 = balanceDataSet1.union(curDataSet);
                        }
                        if (balanceDataSet_qty_amt_zero == null) {
                            balanceDataSet_qty_amt_zero = curDataSet_qty_amt_zero;
                        } else {
                            balanceDataSet_qty_amt_zero = balanceDataSet_qty_amt_zero.union(curDataSet_qty_amt_zero);
                        }
                        if (balanceDataSet_rest == null) {
                            balanceDataSet_rest = curDataSet_rest;
                        } else {
                            balanceDataSet_rest = balanceDataSet_rest.union(curDataSet_rest);
                        }
                    }
                    // Zero-quantity, zero-cost balances get entries only when no group has a
                    // zero-quantity balance with cost and no group has a nonzero-quantity balance.
                    // The emptiness checks run on copies so that balanceDataSet1 can still be
                    // iterated below.
                    if ((balanceDataSet_rest == null || balanceDataSet_rest.copy().isEmpty()) &&
                        (balanceDataSet1 == null || balanceDataSet1.copy().isEmpty())
                        && balanceDataSet_qty_amt_zero != null) {
                        Row row1 = null;
                        while (balanceDataSet_qty_amt_zero.hasNext()) {
                            row1 = balanceDataSet_qty_amt_zero.next();
                            if (costElementByCostAccount) {
                                String balanceidsStr = row1.getString("balanceids");
                                String[] split = balanceidsStr.split(",");
                                for (String s : split) {
                                    if (!StringUtils.isEmpty(s)) {
                                        balanceids.add(Long.parseLong(s));
                                    }
                                }
                            } else {
                                balanceids.add(row1.getLong("id"));
                            }
                            // A balance with zero quantity is adjusted by its full negated cost,
                            // so it ends at zero. Subtracting that margin from marginTotal leaves
                            // the amount still owed by the proportional split. Example:
                            // marginTotal 100 and cost 30 gives a margin of −30 and leaves 130.
                            BigDecimal margin =
                                BigDecimal.ZERO.subtract(row1.getBigDecimal("periodendactualcost"));
                            marginTotal = marginTotal.subtract(margin);
                            // The sign is flipped for "B" only after marginTotal has been updated,
                            // so marginTotal keeps the unflipped sign.
                            margin = biztype.equals("B") ? margin.multiply(new BigDecimal(-1)) : margin;
                            // The cost-element flag is passed as true because this block only runs
                            // when costElementByCostAccount is set.
                            costAdjustBill = createGroupCostAdjustEntry(costAdjustBill, row1, margin,
                                biztype.equals("B"), seq, sumType, true, balanceId_elementId,
                                balanceId_subElementId, balanceId_subamt,
                                balanceId_detail_calsubamt,
                                costAllSubElements, subElement_disabled_error, subElement_delete_error, dupSet, param);
                            seq++;
                            costAdjustBillSeqMap.put(billKey, seq);
                        }
                    }

                } else {
                    // For other rows the tag is a comma list whose first character is dropped. For
                    // example, ",11,12" yields 11 and 12.
                    List<String> currentEntryBalIds = Arrays
                        .asList(entryentity.getString("balanceids_tag").substring(1).split(","));
                    for (String balId : currentEntryBalIds) {
                        entryBalIds.add(Long.valueOf(balId));
                    }
                    balanceids.addAll(entryBalIds);
                    // 优先取：余量为0且余额不为0
                    QFilter qFilters1 = new QFilter("id", "in", entryBalIds);
                    // First pass: balances with zero quantity but nonzero cost are cleared in full
                    // before the remaining margin is spread by quantity.
                    QFilter priorityQfilter = qFilters1.and(new QFilter(periodEndQtyField, "=", 0))
                        .and(new QFilter(periodEndActualCostField, "!=", 0));
                    balanceDataSet1 = ExceCostHelper.buildBalanceData(priorityQfilter, false);
                }
                Row row1 = null;
                // balanceDataSet1 stays null when the tag holds no groups, and then this loop does
                // nothing.
                while (balanceDataSet1 != null && balanceDataSet1.hasNext()) {
                    row1 = balanceDataSet1.next();
                    if (costElementByCostAccount) {
                        // Cost-element rows cover several balances, listed comma-separated in
                        // "balanceids". Empty tokens are skipped.
                        String balanceidsStr = row1.getString("balanceids");
                        String[] split = balanceidsStr.split(",");
                        for (String s : split) {
                            if (!StringUtils.isEmpty(s)) {
                                balanceids.add(Long.parseLong(s));
                            }
                        }
                    } else {
                        balanceids.add(row1.getLong("id"));
                    }
                    BigDecimal margin =
                        BigDecimal.ZERO.subtract(row1.getBigDecimal("periodendactualcost"));
                    marginTotal = marginTotal.subtract(margin);
                    margin = biztype.equals("B") ? margin.multiply(new BigDecimal(-1)) : margin;
                    costAdjustBill = createGroupCostAdjustEntry(costAdjustBill, row1, margin,
                        biztype.equals("B"), seq, sumType, costElementByCostAccount, balanceId_elementId,
                        balanceId_subElementId, balanceId_subamt, balanceId_detail_calsubamt,
                        costAllSubElements, subElement_disabled_error, subElement_delete_error, dupSet, param);
                    seq++;
                    costAdjustBillSeqMap.put(billKey, seq);
                }
                // 期末数量合计不为0：按数量比例分摊差额
                if (periodendqtyTotal.compareTo(BigDecimal.ZERO) != 0) {

                    // 差额为0的余额不出单，并从余额集合中移除
                    Set<Long> equalZero = new HashSet<>(16);
                    DataSet balanceDataSet2 = null;
                    if (costElementByCostAccount) {
                        for (List<String> group_list : group_balid_eid_sid_qty_amts) {
                            List<Long> cur_balIds = new ArrayList<>(16);
                            for (String s : group_list) {
                                String[] balId_eid_sid_qty_amt = s.split("#");
                                cur_balIds.add(Long.valueOf(balId_eid_sid_qty_amt[0]));
                            }
                            QFilter normalQfilter = new QFilter("id", "in", cur_balIds);
                            DataSet cur = ExceCostHelper.buildBalanceData(normalQfilter,
                                true).orderBy(new String[] {"periodendactualcost"});
                            // Zero-quantity balances are left out here because the first pass has
                            // already dealt with them.
                            cur = cur.filter(new QFilter(periodEndQtyField, "!=", 0).toString());
                            if (balanceDataSet2 == null) {
                                balanceDataSet2 = cur;
                            } else {
                                balanceDataSet2 = balanceDataSet2.union(cur);
                            }
                        }
                        if (balanceDataSet2 != null) {
                            // The sets are sorted again after the union, because each group was
                            // only ordered within itself.
                            balanceDataSet2 = balanceDataSet2.orderBy(new String[] {"periodendactualcost"});
                        }
                    } else {
                        QFilter normalQfilter = new QFilter("id", "in", entryBalIds);
                        normalQfilter.and(new QFilter(periodEndQtyField, "!=", 0));
                        balanceDataSet2 = ExceCostHelper.buildBalanceData(normalQfilter, false)
                            .orderBy(new String[] {"periodendactualcost"});
                    }
                    List<Map<String, Object>> list = new ArrayList<>(16);
                    BigDecimal costDiff = BigDecimal.ZERO;
                    while (balanceDataSet2 != null && balanceDataSet2.hasNext()) {
                        list = addMapRow(balanceDataSet2, list, costElementByCostAccount);
                    }
                    // With no nonzero-quantity balance, no proportional entry is built.
                    if (!list.isEmpty()) {
                        int amtPrecision;
                        // Without a query parameter object, the amount precision is read from the
                        // page cache, which must then hold "amtPrecision".
                        if (param == null) {
                            amtPrecision = Integer.parseInt(this.getPageCache().get("amtPrecision"));
                        } else {
                            amtPrecision = param.getAmtPrecision();
                        }
                        // Unit price is the adjusted amount divided by total quantity, at scale 10
                        // with mode 4 (ROUND_HALF_UP). This branch only runs when the total
                        // quantity is nonzero. Example: 100 / 3 = 33.3333333333.
                        BigDecimal percentMoneyTotal = afteramount.divide(periodendqtyTotal, 10, 4);
                        // Every balance except the last gets a target of price × quantity, rounded
                        // to the amount precision, and its margin is target minus current cost.
                        // Rows are sorted by cost ascending, so the last row is the one with the
                        // highest cost.
                        for (int j = 0; j < list.size() - 1; j++) {
                            Map<String, Object> map = list.get(j);
                            BigDecimal periodendqty = (BigDecimal)map.get("periodendqty");
                            BigDecimal periodendactualcost = (BigDecimal)map.get("periodendactualcost");
                            Long entryId = (Long)map.get("id");
                            BigDecimal peerMargin =
                                percentMoneyTotal.multiply(periodendqty).setScale(amtPrecision, RoundingMode.HALF_UP);
                            BigDecimal margin = peerMargin.subtract(periodendactualcost);
                            margin = biztype.equals("B") ? margin.multiply(new BigDecimal(-1)) : margin;
                            costDiff = costDiff.add(margin);
                            // A balance whose rounded target equals its cost gets no entry. Its
                            // ids are gathered so they can be removed from balanceids.
                            if (BigDecimal.ZERO.compareTo(margin) != 0) {
                                costAdjustBill = createGroupCostAdjustEntryDivide(costAdjustBill, map, margin,
                                    biztype.equals("B"), seq, sumType, costElementByCostAccount,
                                    balanceId_elementId, balanceId_subElementId, balanceId_subamt,
                                    balanceId_detail_calsubamt,
                                    costAllSubElements, subElement_disabled_error, subElement_delete_error, dupSet,
                                    param);
                                seq++;
                                costAdjustBillSeqMap.put(billKey, seq);
                            } else {
                                if (costElementByCostAccount) {
                                    String balanceidstr =
                                        map.get("balanceids") == null ? "" : (String)map.get("balanceids");
                                    if (!StringUtils.isEmpty(balanceidstr)) {
                                        for (String s : balanceidstr.split(",")) {
                                            if (!StringUtils.isEmpty(s)) {
                                                equalZero.add(Long.parseLong(s));
                                            }
                                        }
                                    }
                                } else {
                                    equalZero.add(entryId);
                                }
                            }
                        }
                        // marginTotal is flipped here for "B" so it has the same sign as the
                        // per-row margins, which were flipped when they were added into costDiff.
                        marginTotal = biztype.equals("B") ? marginTotal.multiply(new BigDecimal(-1)) : marginTotal;
                        // The last balance takes whatever margin remains, so the entries always
                        // add up to marginTotal and rounding residue lands there. Example:
                        // quantities 1/1/1, costs 20/30/40, adjusted amount 100, precision 2.
                        // Margins are 13.33 and 3.33, which leaves 10 − 16.66 = −6.66 for the last
                        // row, so it ends at 33.34.
                        BigDecimal lastMargin = marginTotal.subtract(costDiff);
                        Map<String, Object> map = list.get(list.size() - 1);
                        Long entryId = (Long)map.get("id");
                        if (BigDecimal.ZERO.compareTo(lastMargin) != 0) {
                            costAdjustBill = createGroupCostAdjustEntryDivide(costAdjustBill, list.get(list.size() - 1),
                                lastMargin, biztype.equals("B"), seq, sumType, costElementByCostAccount, balanceId_elementId, balanceId_subElementId,
                                balanceId_subamt, balanceId_detail_calsubamt,
                                costAllSubElements, subElement_disabled_error, subElement_delete_error, dupSet,
                                param);
                            seq++;
                            costAdjustBillSeqMap.put(billKey, seq);
                        } else {
                            if (costElementByCostAccount) {
                                String balanceidstr =
                                    map.get("balanceids") == null ? "" : (String)map.get("balanceids");
                                if (!StringUtils.isEmpty(balanceidstr)) {
                                    for (String s : balanceidstr.split(",")) {
                                        if (!StringUtils.isEmpty(s)) {
                                            equalZero.add(Long.parseLong(s));
                                        }
                                    }
                                }
                            } else {
                                equalZero.add(entryId);
                            }
                        }
                        // Removes balances that got no entry, so balanceids only lists balances
                        // that got an adjustment entry or were added by the first pass.
                        if (equalZero.size() != 0) {
                            balanceids.removeAll(equalZero);
                        }
                    }
                } else {
                    Set<Long> zero = new HashSet<>(16);
                    DataSet balanceDataSet2 = null;
                    if (costElementByCostAccount) {
                        for (List<String> group_list : group_balid_eid_sid_qty_amts) {
                            List<Long> cur_balIds = new ArrayList<>(16);
                            for (String s : group_list) {
                                String[] balId_eid_sid_qty_amt = s.split("#");
                                cur_balIds.add(Long.valueOf(balId_eid_sid_qty_amt[0]));
                            }
                            QFilter normalQfilter = new QFilter("id", "in", cur_balIds);
                            DataSet cur = ExceCostHelper.buildBalanceData(normalQfilter,
                                true).orderBy(new String[] {"periodendactualcost"});
                            cur = cur.filter(new QFilter(periodEndQtyField, "!=", 0).toString());
                            if (balanceDataSet2 == null) {
                                balanceDataSet2 = cur;
                            } else {
                                balanceDataSet2 = balanceDataSet2.union(cur);
                            }
                        }
                        if (balanceDataSet2 != null) {
                            balanceDataSet2 = balanceDataSet2.orderBy(new String[] {"periodendactualcost"});
                        }
                    } else {
                        QFilter normalQfilter = new QFilter("id", "in", entryBalIds);
                        normalQfilter.and(new QFilter(periodEndQtyField, "!=", 0));
                        balanceDataSet2 = ExceCostHelper.buildBalanceData(normalQfilter, false)
                            .orderBy(new String[] {"periodendactualcost"});
                    }
                    List<Map<String, Object>> list = new ArrayList<>(16);
                    BigDecimal costDiff = BigDecimal.ZERO;
                    while (balanceDataSet2 != null && balanceDataSet2.hasNext()) {
                        list = addMapRow(balanceDataSet2, list, costElementByCostAccount);
                    }
                    // With a zero total quantity, only positive quantities are summed to build the
                    // price base. Example: quantities +2 and −2 give a base of 2.
                    for (Map<String, Object> map : list) {
                        if (((BigDecimal)map.get("periodendqty")).compareTo(BigDecimal.ZERO) > 0) {
                            periodendqtyTotal = periodendqtyTotal.add(((BigDecimal)map.get("periodendqty")).abs());
                        }
                    }
                    if (!list.isEmpty()) {
                        for (int j = 0; j < list.size() - 1; j++) {
                            Map<String, Object> map = list.get(j);
                            BigDecimal periodendqty = (BigDecimal)map.get("periodendqty");
                            Long balanceId = (Long)map.get("id");
                            int amtPrecision;
                            if (param == null) {
                                amtPrecision = Integer.parseInt(this.getPageCache().get("amtPrecision"));
                            } else {
                                amtPrecision = param.getAmtPrecision();
                            }
                            // The price spreads the absolute margin over the positive quantity.
                            // When there is no positive quantity, the price is zero and every
                            // target amount becomes zero.
                            BigDecimal price = BigDecimal.ZERO.compareTo(periodendqtyTotal) == 0 ? BigDecimal.ZERO
                                : marginTotal.abs().divide(periodendqtyTotal, 10, RoundingMode.HALF_UP);
                            BigDecimal periodEndAmt = (BigDecimal)map.get("periodendactualcost");
                            BigDecimal afterAdjAmt =
                                price.multiply(periodendqty).setScale(amtPrecision, RoundingMode.HALF_UP);
                            costDiff = costDiff.add(afterAdjAmt);
                            // In this branch the margin is current cost minus target, negated
                            // unless the type is "B". For the non-"B" types it therefore moves the
                            // cost to the target.
                            BigDecimal margin = (periodEndAmt.subtract(afterAdjAmt));
                            margin = biztype.equals("B") ? margin : margin.multiply(new BigDecimal(-1));
                            if (BigDecimal.ZERO.compareTo(margin) != 0) {
                                costAdjustBill = createGroupCostAdjustEntryDivide(costAdjustBill, map, margin,
                                    biztype.equals("B"), seq, sumType, costElementByCostAccount, balanceId_elementId,
                                    balanceId_subElementId, balanceId_subamt, balanceId_detail_calsubamt,
                                    costAllSubElements, subElement_disabled_error, subElement_delete_error, dupSet,
                                    param);
                                seq++;
                                costAdjustBillSeqMap.put(billKey, seq);
                            } else {
                                if (costElementByCostAccount) {
                                    String balanceidstr =
                                        map.get("balanceids") == null ? "" : (String)map.get("balanceids");
                                    if (!StringUtils.isEmpty(balanceidstr)) {
                                        for (String s : balanceidstr.split(",")) {
                                            if (!StringUtils.isEmpty(s)) {
                                                zero.add(Long.parseLong(s));
                                            }
                                        }
                                    }
                                } else {
                                    zero.add(balanceId);
                                }
                            }
                        }
                        Map<String, Object> map = list.get(list.size() - 1);
                        Long entryId = (Long)map.get("id");
                        BigDecimal periodEndAmt = (BigDecimal)map.get("periodendactualcost");
                        // The last balance's target is the negative of the other targets' sum, so
                        // all adjusted amounts add up to zero, matching the zero total quantity.
                        // Example: price 25, rows (qty −2, cost −30) then (qty 2, cost 40). The
                        // targets are −50 and 50, giving margins −20 and 10 for the non-"B" types.
                        BigDecimal lastCostDiff = BigDecimal.ZERO.subtract(costDiff);
                        BigDecimal lastMargin = (periodEndAmt.subtract(lastCostDiff));
                        lastMargin = biztype.equals("B") ? lastMargin : lastMargin.multiply(new BigDecimal(-1));
                        if (BigDecimal.ZERO.compareTo(lastMargin) != 0) {
                            costAdjustBill = createGroupCostAdjustEntryDivide(costAdjustBill, list.get(list.size() - 1),
                                lastMargin, biztype.equals("B"), seq, sumType, costElementByCostAccount,
                                balanceId_elementId, balanceId_subElementId,
                                balanceId_subamt, balanceId_detail_calsubamt,
                                costAllSubElements, subElement_disabled_error, subElement_delete_error, dupSet,
                                param);
                            seq++;
                            costAdjustBillSeqMap.put(billKey, seq);
                        } else {
                            if (costElementByCostAccount) {
                                String balanceidstr =
                                    map.get("balanceids") == null ? "" : (String)map.get("balanceids");
                                if (!StringUtils.isEmpty(balanceidstr)) {
                                    for (String s : balanceidstr.split(",")) {
                                        if (!StringUtils.isEmpty(s)) {
                                            zero.add(Long.parseLong(s));
                                        }
                                    }
                                }
                            } else {
                                zero.add(entryId);
                            }
                        }
                        if (zero.size() != 0) {
                            balanceids.removeAll(zero);
                        }
                    }
                }
            }
        } else {
            // 第%1$s行数量与调整后金额方向不一致不允许出单。
            String msg = String.format(ResManager
                .loadKDString("第%1$s行数量与调整后金额方向不一致不允许出单。", "ExceCostSummaryBillPlugin_8", "fi-cal-formplugin",
                    new Object[0]), i + 1);
            throw new KDBizException(msg);
        }
    }

}
