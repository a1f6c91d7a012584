/*
 * Resolves profit centre groups to profit centre ids. Group ids come from the selected rows, then
 * every profit centre listed in those groups' entries is read. With onlyEnabled, the ids are
 * narrowed to enabled bos_org rows. A null or empty selection returns an empty set without
 * querying.
 */
package kd.fi.cal.common.helper.profitcenter;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Profit centres and their groups.
 */
public class ProfitCenterCommomHelper {

    /**
     * The profit centres (bos_org with isprofitcenter) of the chosen groups (fbasedataid rows of
     * bd_profitcentergroup, whose entry lists its profit centres); with onlyEnabled, the enabled
     * ones only. None without groups.
     */
    public static Set<Long> getProfitcenterByProfitcenterGroup(DynamicObjectCollection groups, boolean onlyEnabled) {
        Set<Long> groupIds = new HashSet<>(16);
        if (groups == null || groups.isEmpty()) {
            return groupIds;
        }
        for (DynamicObject row : groups) {
            DynamicObject group = row.getDynamicObject("fbasedataid");
            // Multi-select rows carry the group in fbasedataid. A row without it is read as the
            // group itself through its own id.
            groupIds.add(group != null ? (Long) group.getPkValue() : row.getLong("id"));
        }
        Set<Long> ids = new HashSet<>(16);
        // The query returns one row per entry line, so a centre shared by two groups is read twice
        // and collapses in the set.
        for (DynamicObject row : QueryServiceHelper.query("bd_profitcentergroup", "entry.profitcenter as pc",
                new QFilter("id", "in", groupIds).toArray())) {
            ids.add(row.getLong("pc"));
        }
        // An empty result is returned as is, skipping the enabled query.
        if (onlyEnabled && !ids.isEmpty()) {
            Set<Long> enabled = new HashSet<>(16);
            for (DynamicObject row : QueryServiceHelper.query("bos_org", "id",
                    new QFilter("id", "in", ids).and("enable", "=", true).toArray())) {
                enabled.add(row.getLong("id"));
            }
            ids = enabled;
        }
        return ids;
    }
}
