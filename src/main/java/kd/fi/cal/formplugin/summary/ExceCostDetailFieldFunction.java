/*
 * Row-by-row map over an algox dataset that wraps one JSON column and derives an exception-type
 * tag. map parses balanceids_tag_tmp as a JSON list, nests it in a one-element outer list and
 * writes the JSON to balanceids_tag. Then, only when the meta has an exptype_tag column, it sets
 * that column from the period-end quantity and actual cost. The constructor's RowMeta is used for
 * every index lookup and is returned unchanged as the result meta.
 */
package kd.fi.cal.formplugin.summary;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public class ExceCostDetailFieldFunction extends MapFunction {
    private RowMeta rowMeta;

    public ExceCostDetailFieldFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public RowX map(RowX rowX) {
        String balanceids_tag_tmp = rowX.getString(rowMeta.getFieldIndex("balanceids_tag_tmp"));
        List<String> list = JSONObject.parseObject(balanceids_tag_tmp, List.class);
        // Example: a stored value of ["1","2"] is written back as [["1","2"]].
        List<List<String>> cur = new ArrayList();
        cur.add(list);
        rowX.set(rowMeta.getFieldIndex("balanceids_tag"), JSONObject.toJSONString(cur));

        // 计算 exptype_tag：本期数量为0且实际成本非0 -> A; 本期数量非0且实际成本非0且方向相反 -> C
        // rowMeta 可能不含 exptype_tag 字段，先判断字段是否存在
        boolean hasExpTypeTag = false;
        for (String fieldName : rowMeta.getFieldNames()) {
            if ("exptype_tag".equals(fieldName)) {
                hasExpTypeTag = true;
                break;
            }
        }
        if (hasExpTypeTag) {
            int expTypeTagIdx = rowMeta.getFieldIndex("exptype_tag");
            BigDecimal qty = rowX.getBigDecimal(rowMeta.getFieldIndex("periodendqty"));
            BigDecimal amt = rowX.getBigDecimal(rowMeta.getFieldIndex("periodendactualcost"));
            if (qty == null) {
                qty = BigDecimal.ZERO;
            }
            if (amt == null) {
                amt = BigDecimal.ZERO;
            }
            StringBuilder tag = new StringBuilder();
            boolean isQtyZero = qty.compareTo(BigDecimal.ZERO) == 0;
            boolean isAmtNotZero = amt.compareTo(BigDecimal.ZERO) != 0;
            boolean isQtyNotZero = !isQtyZero;
            // A：数量为0 且 金额非0
            if (isQtyZero && isAmtNotZero) {
                tag.append("A,");
            }
            // C：数量非0 且 金额非0 且 方向相反
            if (isQtyNotZero && isAmtNotZero && qty.signum() != amt.signum()) {
                tag.append("C,");
            }
            // Strips the trailing comma. A needs a zero quantity and C a non-zero one, so at most
            // one code is set. Example: qty 5 with cost -3 gives "C", qty 0 with cost 7 gives "A",
            // and qty 0 with cost 0 gives "".
            String expTypeTagStr = tag.length() > 0 ? tag.substring(0, tag.length() - 1) : "";
            rowX.set(expTypeTagIdx, expTypeTagStr);
        }
        return rowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
