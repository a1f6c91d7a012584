/*
 * For each bill, reloads its cost account and gathers each row's value of every divide basis
 * field. It then asks AccountType4InitCalBillHelper for the matching calc range and writes the
 * range, its dimension and its accounting type back onto the row.
 */
package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cal.common.model.CalRangeInfo;

/**
 * Resolves the calc range, calc dimension and costing method of the bills' rows from their
 * cost account's divide basis.
 */
public class AccountType4CostAdjustHelper {
    private final DynamicObject[] bills;

    public AccountType4CostAdjustHelper(DynamicObject[] bills) {
        this.bills = bills;
    }

    /**
     * Sets calrange, caldimension and accounttype on each row of the initial bills.
     */
    public void handleCalRangeAccType4InitBill() {
        for (DynamicObject bill : bills) {
            DynamicObject costAccount = bill.getDynamicObject("costaccount");
            // Bills without a cost account are left unchanged.
            if (costAccount == null) {
                continue;
            }
            // The account is loaded in full by its id before basisOf reads its dividebasis
            // reference.
            costAccount = BusinessDataServiceHelper.loadSingle(costAccount.getPkValue(), "cal_bd_costaccount");
            String basis = String.join(",", AccountType4InitCalBillHelper.basisOf(costAccount));
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                Map<String, Object> values = new HashMap<>(8);
                for (String field : basis.split(",")) {
                    String name = field.trim();
                    // A row field wins over a header field of the same name. For example, with the
                    // basis "warehouse,owner", a row that lacks an owner property takes the owner
                    // from the bill header.
                    values.put(name, row.containsProperty(name) ? row.get(name) : bill.get(name));
                }
                // getCalRangeInfo reads the field list back from this key, not from the map's
                // other keys.
                values.put("dividebasisStr", basis);
                CalRangeInfo info = AccountType4InitCalBillHelper.getCalRangeInfo(costAccount, values, row.getDynamicObject("material"));
                // When no range is found, info holds nulls and these three row fields are cleared.
                row.set("calrange", info.getCalRange());
                row.set("caldimension", info.getCalDimension());
                row.set("accounttype", info.getAccountType());
            }
        }
    }
}
