/*
 * Reduces each group of balance rows to one summary row: the row keeps the last input row's column
 * values, sums period-end quantity, actual cost and margin, and gathers the balance ids used for
 * drill-down. It then tags the row with anomaly codes A to F, judged from the group totals and
 * from per-row flags set while iterating. The result schema is the input schema with
 * balanceids_tag and exptype_tag appended. Because the input fields keep their positions in that
 * schema, result-schema indexes can read input rows. When the parameter carries anomaly types,
 * only rows tagged with at least one of them are collected.
 */
package kd.fi.cal.formplugin.summary;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.fi.cal.formplugin.summary.service.ExceCostQueryFilterParam;

public class ExceCostSummaryGroupFunction extends GroupReduceFunction {
    /**
     * Schema of the incoming rows; its fields fill the first positions of resultMeta.
     */
    private RowMeta rowMeta;
    private RowMeta resultMeta;
    /**
     * Anomaly codes to filter on; an empty set means every group is emitted.
     */
    private Set<String> exptypes;

    ExceCostSummaryGroupFunction(RowMeta rowMeta, ExceCostQueryFilterParam param) {
        this.rowMeta = rowMeta;
        this.resultMeta = this.buildResultMeta();
        // A null parameter gives an empty set, which turns the filter off.
        this.exptypes = param == null ? new HashSet<>() : param.getExptypes();
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        BigDecimal periodendqty = BigDecimal.ZERO;
        BigDecimal periodendactualcost = BigDecimal.ZERO;
        BigDecimal margin = BigDecimal.ZERO;
        StringBuilder balanceidsTag = new StringBuilder();
        Long balanceid_export = null;
        String exportflag_export = null;
        String exportflagbak_export = null;
        StringBuilder costadjustbillids_export_builder = new StringBuilder();
        Long costadjustbillid_export = null;

        //结果集
        Field[] fields = resultMeta.getFields();
        // Sized to the result schema, so the two appended tag columns have slots that the loop
        // never fills from input.
        Object[] values = new Object[fields.length];

        //联查排重
        StringBuilder balanceids_tag_tmp = new StringBuilder();
        List<List<String>> balanceList = new ArrayList<>();

        // 异常小标签
        boolean hasDetailZeroQtyNonZeroAmt = false;
        boolean hasDetailNegativeUnitCost =  false;
        boolean hasPositiveAmt = false;
        boolean hasNegativeAmt = false;
        for (RowX rowX : iterable) {
            for (int i = 0; i < rowMeta.getFields().length; i++) {
                // Copies every input column, overwriting on each pass, so non-summed columns end
                // up holding the last row's values.
                values[i] = rowX.get(resultMeta.getFieldIndex(fields[i].getName()));
            }

            //数量金额合计
            BigDecimal detailQty = rowX.getBigDecimal(resultMeta.getFieldIndex("periodendqty"));
            BigDecimal detailAmt = rowX.getBigDecimal(resultMeta.getFieldIndex("periodendactualcost"));
            // Missing quantity or cost counts as zero, so sums and sign tests never meet null.
            if (detailQty == null) {
                detailQty = BigDecimal.ZERO;
            }
            if (detailAmt == null) {
                detailAmt = BigDecimal.ZERO;
            }

            periodendqty = periodendqty.add(detailQty);
            periodendactualcost = periodendactualcost.add(detailAmt);
            margin = sum(rowX, "margin", margin);

            // 异常小标签
            boolean isDetailQtyZero = detailQty.compareTo(BigDecimal.ZERO) == 0;
            boolean isDetailAmtNotZero = detailAmt.compareTo(BigDecimal.ZERO) != 0;
            if (isDetailQtyZero && isDetailAmtNotZero) {
                // D、存在明细期末数量为0但期末金额不为零
                hasDetailZeroQtyNonZeroAmt = true;
            }
            // Flags a row whose quantity and cost are both non-zero but opposite in sign, e.g. qty
            // 2 with cost -6.
            if (!isDetailQtyZero && isDetailAmtNotZero && detailAmt.signum() != detailQty.signum()) {
                // E、除零外，明细存在期末金额与期末数量符号不一致
                hasDetailNegativeUnitCost = true;
            }
            if (detailAmt.compareTo(BigDecimal.ZERO) > 0) {
                // 正金额
                hasPositiveAmt = true;
            } else if (detailAmt.compareTo(BigDecimal.ZERO) < 0) {
                // 负金额
                hasNegativeAmt = true;
            }

            // 费用调整单id与编号
            Long costadjustbillid = rowX.getLong(resultMeta.getFieldIndex("costadjustbillid"));
            values[resultMeta.getFieldIndex("costadjustbillid")] = costadjustbillid;
            //最终导出
            Long cur_balanceid = rowX.getLong(resultMeta.getFieldIndex("balanceid"));
            String cur_exportflag = rowX.getString(resultMeta.getFieldIndex("exportflag"));
            // Only rows carrying an export flag set the exported balance id and flags; a later
            // flagged row replaces an earlier one.
            if (cur_exportflag != null) {  //涉及非导出但是汇总的情况
                balanceid_export = cur_balanceid;
                exportflag_export = cur_exportflag;
                exportflagbak_export = cur_exportflag;
            }
            if (null != costadjustbillid && costadjustbillid != 0L) {
                String costadjustbillno = rowX.getString(resultMeta.getFieldIndex("costadjustbillno"));
                values[resultMeta.getFieldIndex("costadjustbillno")] = costadjustbillno;
                //涉及非导出但是汇总的情况
                if(cur_exportflag != null){
                    // Builds a list with a leading comma, e.g. ",11,12", and keeps the last
                    // exported bill id.
                    costadjustbillids_export_builder.append(",").append(costadjustbillid);
                    costadjustbillid_export = costadjustbillid;
                }
            }
            //明细中的balanceids_tag_tmp
            Set<String> allfields = Stream.of(resultMeta.getFields()).map(s->s.getName()).collect(Collectors.toSet());
            // The temporary drill-down column is optional, so its presence is checked by name
            // before reading.
            if (allfields.contains("balanceids_tag_tmp")) {
                String cur_balanceids_tag_tmp = rowX.getString(resultMeta.getFieldIndex("balanceids_tag_tmp"));
                if (cur_balanceids_tag_tmp != null) {
                    balanceids_tag_tmp = balanceids_tag_tmp.append(cur_balanceids_tag_tmp);
                }
                if (!StringUtils.isEmpty(cur_balanceids_tag_tmp)) {
                    // Each non-empty value is parsed as a JSON list and kept, so the group's lists
                    // can be re-serialised together.
                    balanceList.add(JSONObject.parseObject(cur_balanceids_tag_tmp, List.class));
                }
            }
            //balanceids_tag
            long id = rowX.getLong(resultMeta.getFieldIndex("id")) == null ? 0:rowX.getLong(resultMeta.getFieldIndex("id"));
            balanceidsTag.append(",").append(id);
        }

        // Set only if some row had an export flag; the bill number is replaced by a localised
        // drill-down label, and both id-list columns get the collected comma list.
        if (exportflag_export != null) {
            values[resultMeta.getFieldIndex("balanceid")] = balanceid_export;
            values[resultMeta.getFieldIndex("exportflag")] = exportflag_export;
            values[resultMeta.getFieldIndex("exportflagbak")] = exportflagbak_export;
            values[resultMeta.getFieldIndex("costadjustbillno")] = ResManager.loadKDString("联查", "ExceCostSummaryBillPlugin_52", "fi-cal-formplugin", new Object[0]);
            values[resultMeta.getFieldIndex("costadjustbillid")] = costadjustbillid_export;
            values[resultMeta.getFieldIndex("costadjustbillids")] = costadjustbillids_export_builder.toString();
            values[resultMeta.getFieldIndex("costadjustbillids_tag")] = costadjustbillids_export_builder.toString();
        }

        //数量&金额汇总
        values[resultMeta.getFieldIndex("periodendqty")] = periodendqty;
        values[resultMeta.getFieldIndex("periodendactualcost")] = periodendactualcost;
        values[resultMeta.getFieldIndex("margin")] = margin;

        // If any row supplied temporary drill-down data, balanceids_tag becomes a JSON array of
        // those lists; otherwise it is the comma list of row ids.
        if (!StringUtils.isEmpty(balanceids_tag_tmp.toString())) {
            values[resultMeta.getFieldIndex("balanceids_tag")] = JSONObject.toJSONString(balanceList);
        } else {
            //汇总balanceids
            values[resultMeta.getFieldIndex("balanceids_tag")] = balanceidsTag.toString();
        }

        // 异常小标签
        StringBuilder expTypeTag = new StringBuilder();
        boolean isQtyZero = periodendqty.compareTo(BigDecimal.ZERO) == 0;  // 是否为零
        boolean isAmtZero = periodendactualcost.compareTo(BigDecimal.ZERO) == 0;
        boolean isAmtNotZero = !isAmtZero;
        boolean isQtyNotZero = !isQtyZero;
        boolean filterData = false;  // 是否命中过滤条件
        if (isQtyZero && isAmtNotZero) {
            // A、数量为0，金额不为0
            expTypeTag.append("A,");
            filterData |= exptypes.contains("A");
        }
        // Example: rows (qty 5, cost 10) and (qty -5, cost -10) total 0 and 0 with both signs
        // present, so B is tagged.
        if (isQtyZero && isAmtZero && hasPositiveAmt && hasNegativeAmt) {
            // B、汇总数量为0, 汇总金额 == 正金额-负金额 = 0
            expTypeTag.append("B,");
            filterData |= exptypes.contains("B");
        }
        if (isQtyNotZero && isAmtNotZero && periodendqty.signum() != periodendactualcost.signum()) {
            // C、除零外，汇总期末金额与期末数量符号不一致
            expTypeTag.append("C,");
            filterData |= exptypes.contains("C");
        }
        if (isQtyNotZero && isAmtZero) {
            // F、汇总期末数量不为0，期末金额 == 0
            expTypeTag.append("F,");
            filterData |= exptypes.contains("F");
        }
        // D and E are tagged only when the totals are both non-zero and share a sign; A, B, C and
        // F cover the other cases.
        boolean qtyAmtDirectionConsistent = isQtyNotZero && isAmtNotZero && periodendqty.signum() == periodendactualcost.signum();
        // Example: rows (qty 0, cost 3) and (qty 2, cost 4) total qty 2, cost 7, which gives D.
        if (qtyAmtDirectionConsistent && hasDetailZeroQtyNonZeroAmt) {
            // D、明细存在期末数量为0但期末金额不为零
            expTypeTag.append("D,");
            filterData |= exptypes.contains("D");
        }
        if (qtyAmtDirectionConsistent && hasDetailNegativeUnitCost) {
            // E、除零外，明细存在期末金额与期末数量符号不一致
            expTypeTag.append("E,");
            filterData |= exptypes.contains("E");
        }

        // Drops the trailing comma, so "D,E," becomes "D,E" and no tags give "".
        String expTypeTagStr = expTypeTag.length() > 0 ? expTypeTag.substring(0, expTypeTag.length() - 1) : "";
        values[resultMeta.getFieldIndex("exptype_tag")] = expTypeTagStr;

        if (!exptypes.isEmpty()) {
            // 异常类型过滤
            if (filterData) {
                collector.collect(new RowX(values));
            }
        } else {
            collector.collect(new RowX(values));
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.resultMeta;
    }

    /**
     * Adds the named column of rowX to value, treating null as zero.
     */
    private BigDecimal sum(RowX rowX, String field, BigDecimal value) {
        BigDecimal fieldValue = rowX.getBigDecimal(resultMeta.getFieldIndex(field));
        if (fieldValue == null) {
            fieldValue = BigDecimal.ZERO;
        }
        return value.add(fieldValue);
    }

    /**
     * 构建结果表
     */
    private RowMeta buildResultMeta() {
        Field[] fields = rowMeta.getFields();
        // Two extra slots hold the balanceids_tag and exptype_tag string columns, in that order
        // after the input fields.
        Field[] resultFields = new Field[fields.length + 2];

        for (int i = 0; i < resultFields.length; i++) {
            if (i == fields.length) {
                resultFields[i] = new Field("balanceids_tag", DataType.StringType);
            } else if (i == fields.length + 1) {
                resultFields[i] = new Field("exptype_tag", DataType.StringType);
            } else {
                resultFields[i] = fields[i];
            }
        }
        return new RowMeta(resultFields);
    }

}
