/*
 * Copies each row unchanged and, only when the export selection includes D and the row's
 * exptype_tag lists D, sets afteramount to the period-end actual cost and margin to zero. The
 * inherited source meta is also the result meta, so columns are overwritten but never added, and
 * each write is skipped when its column is absent. The private helpers turn lookup failures into
 * defaults: zero for amounts, null for strings and -1 for indexes.
 */
package kd.fi.cal.formplugin.summary;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Set;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 异常成本导出：D类尾差处理
 *
 * <p>触发条件：导出勾选包含D，且 exptype_tag 命中 D（exptype_tag 形如 "A,B,C,D" 包含 D）。</p>
 *
 * <p>触发后写入以下字段（字段存在时）：
 * <ul>
 *   <li>afteramount：期末成本金额（periodendactualcost）</li>
 *   <li>margin：0</li>
 * </ul>
 */
public class ExceCostExportDTypeTailDiffFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private static final Log logger = LogFactory.getLog(ExceCostExportDTypeTailDiffFunction.class);

    /**
     * 导出勾选的 exptype 集合（含 D 才会触发D尾差）
     */
    private final Set<String> exptype;

    public ExceCostExportDTypeTailDiffFunction(RowMeta sourceRowMeta, Set<String> exptype) {
        this.sourceRowMeta = sourceRowMeta;
        // A null selection becomes an empty set, so map then returns plain copies without reading
        // the tag.
        this.exptype = exptype == null ? Collections.<String>emptySet() : exptype;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    @Override
    public Object[] map(Row row) {
        // Copies by position, so the incoming row must have the source meta's field order and
        // count.
        Object[] newRow = new Object[sourceRowMeta.getFieldCount()];
        for (int i = 0; i < sourceRowMeta.getFieldCount(); i++) {
            newRow[i] = row.get(i);
        }

        if (!exptype.contains("D")) {
            return newRow;
        }

        boolean hitD = hitDType(row);
        if (!hitD) {
            return newRow;
        }

        BigDecimal periodendactualcost = getBigDecimalSafe(row, "periodendactualcost");
        int afteramountIdx = getFieldIndexSafe(sourceRowMeta, "afteramount");
        int marginIdx = getFieldIndexSafe(sourceRowMeta, "margin");

        if (afteramountIdx >= 0) {
            newRow[afteramountIdx] = periodendactualcost;
        }
        if (marginIdx >= 0) {
            newRow[marginIdx] = BigDecimal.ZERO;
        }

        return newRow;
    }

    private boolean hitDType(Row row) {
        // Matching is exact per comma-separated item after trimming, so "A, D" hits while "DD"
        // does not.
        String expTypeTag = getStringSafe(row, "exptype_tag");
        if (StringUtils.isEmpty(expTypeTag)) {
            return false;
        }
        if (expTypeTag != null && !expTypeTag.isEmpty()) {
            String[] split = expTypeTag.split(",");
            for (String tag : split) {
                if ("D".equals(tag.trim())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the value only when it is already a BigDecimal. A null, another numeric type or a
     * missing field gives ZERO, so a D row with no cost gets afteramount 0.
     */
    private BigDecimal getBigDecimalSafe(Row row, String fieldName) {
        try {
            int idx = sourceRowMeta.getFieldIndex(fieldName);
            if (idx >= 0) {
                Object val = row.get(idx);
                if (val instanceof BigDecimal) {
                    return (BigDecimal) val;
                }
            }
        } catch (Exception e) {
            logger.warn("getBigDecimalSafe: failed to get field [{}], return ZERO. error: {}", fieldName,
                    e.getMessage());
        }
        return BigDecimal.ZERO;
    }

    private String getStringSafe(Row row, String fieldName) {
        try {
            Object val = row.get(fieldName);
            return val == null ? null : val.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returning -1 lets map skip a column that the meta does not contain.
     */
    private int getFieldIndexSafe(RowMeta meta, String fieldName) {
        try {
            return meta.getFieldIndex(fieldName);
        } catch (Exception e) {
            return -1;
        }
    }
}
