/*
 * Rewrites the cal_costdomaingroup rows of a set of calc bills. The rows already held for those
 * bills are deleted first, then one new row per calc bill is saved with the given domain id, which
 * may be null. Calling insertAndUpdateCostDomainGroup twice with the same bills therefore leaves
 * one row per bill, not two.
 */
package kd.fi.cal.business.calculate.billgroup;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The cost domain groups of the new group model: one cal_costdomaingroup row (calbillid, and the
 * domain when one is given) per audited calc bill in a group.
 */
public class CostDomainGroupHelper {

    public void insertAndUpdateCostDomainGroup(Set<Long> calBillIds, Long domainId) {
        deleteAndUpdateCostDomainGroup(calBillIds);
        for (Long calBillId : calBillIds) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("cal_costdomaingroup");
            row.set("calbillid", calBillId);
            row.set("domain", domainId);
            SaveServiceHelper.save(new DynamicObject[] {row});
        }
    }

    public void deleteAndUpdateCostDomainGroup(Set<Long> calBillIds) {
        DeleteServiceHelper.delete("cal_costdomaingroup", new QFilter("calbillid", "in", calBillIds).toArray());
    }
}
