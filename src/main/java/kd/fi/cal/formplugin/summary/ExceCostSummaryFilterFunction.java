/*
 * Filter over algox rows that also normalises the cost-adjustment bill id columns, as a side
 * effect, before deciding. test fills costadjustbillids and costadjustbillids_tag from
 * costadjustbillid when they are empty, and sets both to an empty string when costadjustbillid is
 * null. It then keeps or drops the row based on the period-end quantity and actual cost, whether
 * exportflag holds a value, and whether any export type was selected.
 */
package kd.fi.cal.formplugin.summary;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;

public class ExceCostSummaryFilterFunction extends FilterFunction {
    private RowMeta rowMeta;
    private boolean costElementByCostAccount;
    private boolean isexcedata;
    private Set<String> exptype;

    public ExceCostSummaryFilterFunction(RowMeta rowMeta, boolean costElementByCostAccount, boolean isexcedata,
        Set<String> exptype) {
        this.rowMeta = rowMeta;
        this.costElementByCostAccount = costElementByCostAccount;
        this.isexcedata = isexcedata;
        this.exptype = exptype;
    }

    public boolean test(RowX rowX) {
        Object costadjustbillid = rowX.get(rowMeta.getFieldIndex("costadjustbillid"));
        Object costadjustbillids = rowX.get(rowMeta.getFieldIndex("costadjustbillids"));
        // Example: costadjustbillid 1001 with an empty costadjustbillids writes "1001", and an
        // existing "1001,1002" is kept. A null costadjustbillid writes "" even when the list had
        // values.
        boolean costAdjIdsNotEmpty = costadjustbillids != null && !StringUtils.isEmpty((String)costadjustbillids);
        rowX.set(rowMeta.getFieldIndex("costadjustbillids"),
            costadjustbillid == null ? "" :
                (costAdjIdsNotEmpty ? costadjustbillids.toString() : costadjustbillid.toString()));

        Object costadjustbillids_tag = rowX.get(rowMeta.getFieldIndex("costadjustbillids_tag"));
        boolean costAdjIds_tag_NotEmpty = costadjustbillids_tag != null && !StringUtils.isEmpty((String)costadjustbillids_tag);
        rowX.set(rowMeta.getFieldIndex("costadjustbillids_tag"),
                costadjustbillid == null ? "" :
                        (costAdjIds_tag_NotEmpty ? costadjustbillids_tag.toString() : costadjustbillid.toString()));

        BigDecimal periodendqty = rowX.getBigDecimal(rowMeta.getFieldIndex("periodendqty"));
        if (periodendqty == null) {
            periodendqty = BigDecimal.ZERO;
        }
        BigDecimal periodendactualcost = rowX.getBigDecimal(rowMeta.getFieldIndex("periodendactualcost"));
        if (periodendactualcost == null) {
            periodendactualcost = BigDecimal.ZERO;
        }
        // Only nullness counts here: any non-null exportflag value, even false, becomes true.
        Object exportflag = rowX.get(rowMeta.getFieldIndex("exportflag"));
        if (exportflag == null) {
            exportflag = false;
        } else
            exportflag = true;

        // A null exptype throws here, and a non-empty selection alone keeps the row.
        boolean filter_exptype = !exptype.isEmpty();
        if (costElementByCostAccount && isexcedata) {
            return periodendqty.compareTo(BigDecimal.ZERO) != 0
                || periodendactualcost.compareTo(BigDecimal.ZERO) != 0
                || (periodendqty.compareTo(BigDecimal.ZERO) == 0
                && periodendactualcost.compareTo(BigDecimal.ZERO) == 0)
                || (Boolean) exportflag
                || filter_exptype;
        } else {
            // Example: qty 0, cost 0, a null exportflag and an empty selection drop the row, while
            // qty 0 with cost 5 keeps it.
            return periodendqty.compareTo(BigDecimal.ZERO) != 0
                || periodendactualcost.compareTo(BigDecimal.ZERO) != 0
                || (Boolean) exportflag
                || filter_exptype;
        }
    }
}
