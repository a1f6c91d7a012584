/*
 * Groups every cal_balance row of the given cost accounts by period plus the balance dimensions.
 * It then either folds each duplicate group into its first row or throws, listing the duplicate
 * keys. groups() loads afresh on each call.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * Rows of the old balance model (cal_balance) of some cost accounts that share all dimensions and
 * the period: merged into one (their amounts added), or reported.
 */
public class BalanceDistinctValidatorHelper {
    private final Set<Long> costAccountIds;

    public BalanceDistinctValidatorHelper(Set<Long> costAccountIds) {
        this.costAccountIds = costAccountIds;
    }

    /** Each group of rows with the same dimensions and period becomes its first row, amounts added. */
    public void mergeDuplicateDimensions() {
        for (List<DynamicObject> rows : groups().values()) {
            DynamicObject first = rows.get(0);
            for (DynamicObject other : rows.subList(1, rows.size())) {
                // Every BigDecimal property of a later row is added into the first row, with a
                // null on the first row counting as zero; fields of other types keep the first
                // row's values. For example, periodendqty values of 3 and 4 leave one row with 7.
                for (DynamicProperty p : other.getDataEntityType().getProperties()) {
                    Object v = other.get(p.getName());
                    if (v instanceof BigDecimal) {
                        BigDecimal sum = first.getBigDecimal(p.getName());
                        first.set(p.getName(), (sum == null ? BigDecimal.ZERO : sum).add((BigDecimal) v));
                    }
                }
                // Each duplicate is deleted by its primary key right away, before the first row is
                // saved.
                Store.delete("cal_balance", other.getPkValue());
            }
            // Only groups that had duplicates are saved again.
            if (rows.size() > 1) {
                SaveServiceHelper.save(new DynamicObject[] {first});
            }
        }
    }

    /** Refuses when rows with the same dimensions and period remain. */
    public void distinctValidator() {
        List<String> duplicated = new ArrayList<>();
        groups().forEach((key, rows) -> {
            if (rows.size() > 1) {
                duplicated.add(key);
            }
        });
        if (!duplicated.isEmpty()) {
            // The message lists every duplicate key, joined by ';'.
            throw new KDBizException("核算余额表存在维度重复的数据：" + String.join(";", duplicated));
        }
    }

    private Map<String, List<DynamicObject>> groups() {
        String[] dims = CalBalanceModelHelper.getDimFields(false).split(",");
        // A LinkedHashMap keeps load order, so the first row of a group is the first one loaded.
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject row : CommonUtils.loadWhole("cal_balance", new QFilter("costaccount", "in", costAccountIds).toArray())) {
            // The key is the period's string form followed by each dimension, joined by '|', with
            // references given by their primary key. Two rows fall together only when every part
            // matches.
            StringBuilder key = new StringBuilder(String.valueOf(row.get("period")));
            for (String dim : dims) {
                Object v = row.get(dim);
                key.append('|').append(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            groups.computeIfAbsent(key.toString(), k -> new ArrayList<>()).add(row);
        }
        return groups;
    }
}
