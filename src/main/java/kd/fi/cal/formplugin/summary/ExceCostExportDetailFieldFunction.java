/*
 * Builds detail export rows. Each source row is copied and then given afteramount 0, margin equal
 * to the negated period-end actual cost, and the biztype and billtype fixed at construction.
 * getResultRowMeta lazily extends the source meta with whichever of afteramount, biztype and
 * billtype it lacks, appended in that order, and caches the result. map writes through that meta,
 * so values land in existing columns when present and in the appended ones otherwise.
 */
package kd.fi.cal.formplugin.summary;

import java.math.BigDecimal;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 异常成本导出：明细分录专用 Field + Map
 *
 * 规则：
 * - afteramount = 0
 * - margin = 0 - periodendactualcost
 * - biztype 和 billtype 取构造时传入的值
 */
public class ExceCostExportDetailFieldFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private static final Log logger = LogFactory.getLog(ExceCostExportDetailFieldFunction.class);

    private final String biztype;

    private final String billtype;

    /**
     * Built on the first call to getResultRowMeta and reused for every later row.
     */
    private RowMeta resultRowMeta;

    public ExceCostExportDetailFieldFunction(RowMeta sourceRowMeta, String biztype, String billtype) {
        this.sourceRowMeta = sourceRowMeta;
        this.biztype = biztype;
        this.billtype = billtype;
    }

    @Override
    public RowMeta getResultRowMeta() {
        if (resultRowMeta == null) {
            Field[] sourceFields = sourceRowMeta.getFields();

            boolean hasAfteramount = getFieldIndexSafe(sourceRowMeta, "afteramount") >= 0;
            boolean hasBiztype = getFieldIndexSafe(sourceRowMeta, "biztype") >= 0;
            boolean hasBilltype = getFieldIndexSafe(sourceRowMeta, "billtype") >= 0;

            // Example: a source that has biztype but lacks afteramount and billtype gives extra 2,
            // which appends afteramount and then billtype.
            int extra = (hasAfteramount ? 0 : 1) + (hasBiztype ? 0 : 1) + (hasBilltype ? 0 : 1);
            Field[] resultFields = new Field[sourceFields.length + extra];

            System.arraycopy(sourceFields, 0, resultFields, 0, sourceFields.length);

            int idx = sourceFields.length;
            if (!hasAfteramount) {
                resultFields[idx++] = new Field("afteramount", DataType.BigDecimalType);
            }
            if (!hasBiztype) {
                resultFields[idx++] = new Field("biztype", DataType.StringType);
            }
            if (!hasBilltype) {
                // This is the last possible slot, so idx needs no further increment.
                resultFields[idx] = new Field("billtype", DataType.StringType);
            }

            resultRowMeta = new RowMeta(resultFields);
        }
        return resultRowMeta;
    }

    @Override
    public Object[] map(Row row) {
        RowMeta resultMeta = getResultRowMeta();
        Object[] newRow = new Object[resultMeta.getFieldCount()];

        // 复制原字段值
        for (int i = 0; i < sourceRowMeta.getFieldCount(); i++) {
            newRow[i] = row.get(i);
        }

        BigDecimal periodendactualcost = getBigDecimalSafe(row, "periodendactualcost");

        newRow[resultMeta.getFieldIndex("afteramount")] = BigDecimal.ZERO;
        // Example: a period-end actual cost of 120.50 gives margin -120.50, while a missing or
        // non-BigDecimal cost gives margin 0.
        newRow[resultMeta.getFieldIndex("margin")] = BigDecimal.ZERO.subtract(periodendactualcost);
        newRow[resultMeta.getFieldIndex("biztype")] = biztype;
        newRow[resultMeta.getFieldIndex("billtype")] = billtype;

        return newRow;
    }

    /**
     * Reads through sourceRowMeta, whose indexes match the incoming row, and falls back to ZERO.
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

    /**
     * A lookup failure becomes -1 so that getResultRowMeta can test whether a column is present.
     */
    private int getFieldIndexSafe(RowMeta meta, String fieldName) {
        try {
            return meta.getFieldIndex(fieldName);
        } catch (Exception e) {
            return -1;
        }
    }
}
