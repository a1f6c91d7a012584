/*
 * Adds fallback export columns to each row. The result meta is the source meta plus afteramount,
 * margin and periodendqty_export, appended in that order and cached on first use. map copies
 * source values by position and fills the three appended columns from the row's period-end actual
 * cost, a constant zero and the period-end quantity. It then overwrites any existing biztype and
 * billtype columns with the constructor values. Both value reads fall back to zero, so a row
 * missing those amounts still exports numeric columns.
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
 * 异常成本导出：数据文件字段计算（兜底字段生成 Map 函数）
 *
 * <p>在原有字段之后追加导出专有的兜底字段：</p>
 *
 * <ul>
 *   <li>{@code afteramount}（BigDecimal）= 期末数据（periodendactualcost）</li>
 *   <li>{@code margin}（BigDecimal）= 0</li>
 *   <li>{@code periodendqty_export}（BigDecimal）= 期末数量（periodendqty）</li>
 * </ul>
 *
 * <p>原有字段中若存在 biztype / billtype，则以构造时传入的值覆盖。</p>
 */
public class ExceCostExportFieldFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private static final Log logger = LogFactory.getLog(ExceCostExportFieldFunction.class);

    /**
     * 金额精度
     */
    private static final int AMT_SCALE = 10;

    /**
     * 业务类型
     */
    private String biztype;

    /**
     * 单据类型
     */
    private String billtype;

    /**
     * 结果 RowMeta（延迟初始化）
     */
    private RowMeta resultRowMeta;

    /**
     * 构造函数（不包含 biztype/billtype）
     *
     * @param sourceRowMeta 源数据的 RowMeta
     */
    public ExceCostExportFieldFunction(RowMeta sourceRowMeta) {
        // biztype and billtype stay null here, so map writes null into any source biztype or
        // billtype column.
        this.sourceRowMeta = sourceRowMeta;
    }

    /**
     * 构造函数（包含 biztype/billtype）
     *
     * @param sourceRowMeta 源数据的 RowMeta
     * @param biztype 业务类型
     * @param billtype 单据类型
     */
    public ExceCostExportFieldFunction(RowMeta sourceRowMeta, String biztype, String billtype) {
        this.sourceRowMeta = sourceRowMeta;
        this.biztype = biztype;
        this.billtype = billtype;
    }

    @Override
    public RowMeta getResultRowMeta() {
        // 延迟初始化结果 RowMeta
        if (resultRowMeta == null) {
            // 构建新的 Field 数组：原有字段 + 3个新字段（afteramount、margin、periodendqty_export）
            Field[] sourceFields = sourceRowMeta.getFields();
            // With n source fields, the appended fields sit at indexes n, n+1 and n+2; for
            // example, a 20-field source puts them at 20, 21 and 22.
            Field[] resultFields = new Field[sourceFields.length + 3];

            // 复制原有字段
            System.arraycopy(sourceFields, 0, resultFields, 0, sourceFields.length);

            // 添加新字段
            resultFields[sourceFields.length] = new Field("afteramount", DataType.BigDecimalType);
            resultFields[sourceFields.length + 1] = new Field("margin", DataType.BigDecimalType);
            // 期末数量字段：用于导出兜底期末数量列
            resultFields[sourceFields.length + 2] = new Field("periodendqty_export", DataType.BigDecimalType);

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
            // This is a positional copy; the appended slots stay null until they are filled below.
            newRow[i] = row.get(i);
        }

        // ========== 计算兜底字段 ==========

        // 1. 获取期末数量与期末数据
        BigDecimal periodendqty = getBigDecimalSafe(row, "periodendqty");
        // Example: periodendqty 8 and periodendactualcost 96.00 give afteramount 96.00, margin 0
        // and periodendqty_export 8.
        BigDecimal periodendactualcost = getBigDecimalSafe(row, "periodendactualcost");

        // 2. 计算新字段
        // afteramount = 期末数据
        BigDecimal afteramount = periodendactualcost;

        // margin 固定为 0
        BigDecimal margin = BigDecimal.ZERO;

        // periodendqty_export = 期末数量（用于导出兜底期末数量列）
        BigDecimal periodendqtyExport = periodendqty;

        // 3. 设置新字段值
        int afteramountIdx = resultMeta.getFieldIndex("afteramount");
        // These indexes are looked up in resultMeta because the columns exist only there.
        int marginIdx = resultMeta.getFieldIndex("margin");
        int periodendqtyExportIdx = resultMeta.getFieldIndex("periodendqty_export");
        newRow[afteramountIdx] = afteramount;
        newRow[marginIdx] = margin;
        newRow[periodendqtyExportIdx] = periodendqtyExport;

        // 4. 设置 biztype 和 billtype（如果原始数据中存在这些字段，则使用传入的参数值）
        // 注意：这里需要检查 sourceRowMeta 中是否包含 biztype 和 billtype 字段
        int biztypeIdx = getFieldIndexSafe(sourceRowMeta, "biztype");
        // Looked up in the source meta, whose indexes are the same in the result because the
        // appended fields come last.
        int billtypeIdx = getFieldIndexSafe(sourceRowMeta, "billtype");

        // An index of -1 means the column is absent, so nothing is written.
        if (biztypeIdx >= 0) {
            newRow[biztypeIdx] = biztype;
        }
        if (billtypeIdx >= 0) {
            newRow[billtypeIdx] = billtype;
        }

        return newRow;
    }

    /**
     * 安全获取 BigDecimal 字段值（处理字段不存在的情况）
     *
     * @param row 当前行数据
     * @param fieldName 字段名
     * @return BigDecimal 值，如果字段不存在或不是 BigDecimal 则返回 BigDecimal.ZERO
     */
    private BigDecimal getBigDecimalSafe(Row row, String fieldName) {
        // Only a value that is already a BigDecimal is returned. A null or another type falls
        // through to ZERO without logging, and only a thrown lookup is logged.
        try {
            int idx = sourceRowMeta.getFieldIndex(fieldName);
            if (idx >= 0) {
                Object val = row.get(idx);
                if (val instanceof BigDecimal) {
                    return (BigDecimal) val;
                }
            }
        } catch (Exception e) {
            // 字段不存在或索引无效，返回 0
            logger.warn("getBigDecimalSafe: failed to get field [{}], return ZERO. error: {}", fieldName,
                    e.getMessage());
        }
        return BigDecimal.ZERO;
    }

    /**
     * 安全获取字段索引（处理字段不存在的情况）
     *
     * @param meta RowMeta
     * @param fieldName 字段名
     * @return 字段索引，如果字段不存在则返回 -1
     */
    private int getFieldIndexSafe(RowMeta meta, String fieldName) {
        // A thrown lookup is logged and mapped to -1 so that map can skip the overwrite.
        try {
            return meta.getFieldIndex(fieldName);
        } catch (Exception e) {
            // 字段不存在，返回 -1
            logger.warn("getFieldIndexSafe: field [{}] not found in RowMeta, return -1. error: {}", fieldName,
                    e.getMessage());
            return -1;
        }
    }
}
