/*
 * Keeps every row when no export types are selected. Otherwise it keeps only rows where at least
 * one trimmed item of the comma-separated exptype_tag is in the selected set, and it drops rows
 * with a null or empty tag.
 */
package kd.fi.cal.formplugin.summary;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.util.StringUtils;

/**
 * 异常成本导出：按 exptype 过滤的 FilterFunction
 *
 * 过滤语义：
 * - exptype 为空：不过滤
 * - exptype 非空：仅保留 exptype_tag（形如 "A,B,C,D"）与 exptype 有交集的行
 */
public class ExceCostExportExpTypeFilterFunction extends FilterFunction {

    private static final long serialVersionUID = 1L;

    private final Set<String> exptype;

    public ExceCostExportExpTypeFilterFunction(Set<String> exptype) {
        // Treating null as an empty set makes test keep every row.
        this.exptype = exptype == null ? Collections.<String>emptySet() : exptype;
    }

    @Override
    public boolean test(Row row) {
        if (exptype.isEmpty()) {
            return true;
        }

        String exptypeTag = getStringSafe(row, "exptype_tag");
        if (StringUtils.isEmpty(exptypeTag)) {
            return false;
        }

        Set<String> rowExpTypes = new HashSet<>(4);
        if (exptypeTag != null && !exptypeTag.isEmpty()) {
            String[] split = exptypeTag.split(",");
            for (String code : split) {
                if (!StringUtils.isEmpty(code)) {
                    rowExpTypes.add(code.trim());
                }
            }
        }

        // Example: tag "A, C" with selection {C, D} yields {A, C}, which shares C with the
        // selection, so the row is kept.
        return !Collections.disjoint(rowExpTypes, exptype);
    }

    /**
     * Any failure reading the field counts as having no tag.
     */
    private String getStringSafe(Row row, String fieldName) {
        try {
            Object val = row.get(fieldName);
            return val == null ? null : val.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
