/*
 * Recalculates an entry row's cost domain value and, on request, its base unit, as the row
 * callback of the bill recalculation. Each field named in the division basis is looked up on the
 * row first and then on the bill header, and reference values give their primary key.
 */
package kd.fi.cal.business.calculate.domain;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Plain stand-in of the cost domain recalculation: each chosen entry row gets again its cost
 * domain, the values of the row's fields that the cost account's division basis names
 * (costaccount.dividebasis.dividebasis, e.g. "owner,warehouse"), as ids joined by "_" in
 * dividebasisvalue (0 for an empty field). With isUpdateBaseUnit the row also takes its material's
 * base unit; isMatchRangeDimAcct is kept for the engine and changes nothing here.
 */
public class DomainReCalHandle extends BillReCalHandle {
    private boolean isMatchRangeDimAcct;
    private boolean isUpdateBaseUnit;

    public void setIsMatchRangeDimAcct(boolean isMatchRangeDimAcct) {
        this.isMatchRangeDimAcct = isMatchRangeDimAcct;
    }

    public void setIsUpdateBaseUnit(boolean isUpdateBaseUnit) {
        this.isUpdateBaseUnit = isUpdateBaseUnit;
    }

    void reCal(DynamicObject bill, DynamicObject row) {
        DynamicObject account = bill.getDynamicObject("costaccount");
        DynamicObject divideBasis = account == null ? null : account.getDynamicObject("dividebasis");
        String fields = divideBasis == null ? null : divideBasis.getString("dividebasis");
        StringBuilder value = new StringBuilder();
        // No account, no basis or no field list gives an empty value. Example: the basis
        // owner,warehouse with owner key 101 on the row and no warehouse gives 101_0.
        for (String field : fields == null || fields.isEmpty() ? new String[0] : fields.split(",")) {
            Object v = row.containsProperty(field) ? row.get(field) : bill.get(field);
            v = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            // A separator goes before every value but the first, and null or empty string values
            // are written as 0.
            value.append(value.length() > 0 ? "_" : "").append(v == null || "".equals(v) ? "0" : v);
        }
        row.set("dividebasisvalue", value.toString());
        DynamicObject material = row.getDynamicObject("material");
        // Needs both the option and a material; otherwise the base unit is left as it is.
        if (isUpdateBaseUnit && material != null) {
            row.set("baseunit", material.get("baseunit"));
        }
    }
}
