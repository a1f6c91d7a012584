/*
 * Runs for each cost account being saved. It compares the owner and profit-center id sets of the
 * stored account with those of the incoming one. On any change it resets every accounting range of
 * the account to status A, saves them, and leaves their ids in the app cache under a key the
 * caller supplies.
 */
package kd.fi.cal.opplugin.base;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.host.OperationPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 成本账簿保存: when the save changes the owners or profit centers of a saved account, the
 * accounting ranges (cal_bd_calrange) of the account must be maintained again, so they go back
 * to saved (A) and their ids, comma-separated, are put in AppCache("cal") under the option
 * variable randomid for the form to list them.
 */
public class CostAccountSaveOp implements OperationPlugin {

    @Override
    public void execute(String operateKey, DynamicObject account, OperateOption option) {
        String randomid = option.getVariableValue("randomid");
        // A new account (id 0) has no stored copy to compare with, so it is skipped, as is any
        // call without the randomid variable.
        DynamicObject old = account.getLong("id") == 0L ? null : BusinessDataServiceHelper.loadSingle(account.getPkValue(), "cal_bd_costaccount");
        if (randomid == null || old == null) {
            return;
        }
        // Sets ignore order and duplicates, so reordering or repeating rows is no change. For
        // example, orgs {1,2} and {2,1} match, while {1,2} and {1,3} do not.
        if (getRange(old, "orgentry", "org").equals(getRange(account, "orgentry", "org"))
                && getRange(old, "profitcenterentry", "profitcenter").equals(getRange(account, "profitcenterentry", "profitcenter"))) {
            return;
        }
        DynamicObject[] ranges = BusinessDataServiceHelper.load("cal_bd_calrange", "id,status",
                new QFilter("costaccount", "=", account.getPkValue()).toArray());
        List<String> ids = new ArrayList<>(ranges.length);
        for (DynamicObject range : ranges) {
            range.set("status", "A");
            ids.add(range.getPkValue().toString());
        }
        // The ranges are saved even when none were found. The cache entry is written only for a
        // non-empty list, so the caller finds no entry under randomid when the account has no
        // range.
        SaveServiceHelper.save(ranges);
        if (!ids.isEmpty()) {
            AppCache.get("cal").put(randomid, String.join(",", ids));
        }
    }

    private Set<Long> getRange(DynamicObject account, String entry, String field) {
        // Rows with an empty field (id 0) are left out, so a blank row never counts as a change.
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject row : account.getDynamicObjectCollection(entry)) {
            if (row.getLong(field) != 0L) {
                ids.add(row.getLong(field));
            }
        }
        return ids;
    }
}
