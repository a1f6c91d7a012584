/*
 * Brings bills into cost accounting by action name. The array overload handles un-audit, write-off
 * and audit per bill, and the id-set overload handles re-estimation. doServiceSync simply runs the
 * array overload. Bills are tied to cost records by entity name and bill id, actions without a
 * branch are ignored, and every method returns null.
 */
package kd.fi.cal.service;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.BalanceSourceEnum;
import kd.fi.cal.common.enums.ActionEnum;

/**
 * Stand-in of the module's cost accounting service (fi/cal CalBizService), called by name: it
 * brings source bills into cost accounting. In its plainest honest form, on the store:
 * AUDIT writes one audited cost record (cal_costrecord: bizbillid, bizentityobject, billno,
 * billstatus C) per bill that has none, audits (billstatus C) the records a
 * bill has and updates their balances (the param's "type" names the balance source), and logs each
 * audited bill in the business log (cal_businesslog: bizbillid, actionname, success "0");
 * UNAUDIT deletes the bills' cost records; PURWRITEOFF and SALEWRITEOFF write one split cost record per write-off record (issplitcreate, entry.writeoffid);
 * REESTIMATE writes one re-estimation row (cal_reestimatelog: bizbillid, bizentityobject) per bill.
 */
public class CalBizService {

    public Object doService(String action, Object param, DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            // The name of the bill's own entity type is the key that ties it to its cost records
            // and log rows.
            String entity = bill.getDataEntityType().getName();
            if (ActionEnum.UN_AUDIT.getValue().equals(action)) {
                for (DynamicObject record : costRecords(entity, bill.getPkValue())) {
                    // Each of the bill's records is deleted by its id through Store.
                    Store.delete("cal_costrecord", record.getPkValue());
                }
            } else if (ActionEnum.PUR_WRITEOFF.getValue().equals(action) || ActionEnum.SALE_WRITEOFF.getValue().equals(action)) {
                // A write-off creates a new record on every call without looking for an existing
                // one, so repeating the call for the same bill adds another record.
                DynamicObject record = newCostRecord(entity, bill);
                record.set("issplitcreate", true);
                // The write-off id is the passed object's own id, kept on a new entry row of the
                // record.
                record.getDynamicObjectCollection("entry").addNew().set("writeoffid", bill.getPkValue());
                SaveServiceHelper.save(new DynamicObject[] {record});
            } else if (ActionEnum.AUDIT.getValue().equals(action)) {
                audit(entity, bill, param);
            }
        }
        return null;
    }

    public Object doService(String action, Object param, Set<Long> billIds, String entity) {
        // Copying into a HashSet drops duplicate ids, so each bill gets one log row per call.
        for (Long billId : new HashSet<>(billIds)) {
            if (ActionEnum.REESTIMATE.getValue().equals(action)) {
                DynamicObject log = BusinessDataServiceHelper.newDynamicObject("cal_reestimatelog");
                log.set("bizbillid", billId);
                log.set("bizentityobject", entity);
                SaveServiceHelper.save(new DynamicObject[] {log});
            }
        }
        return null;
    }

    public Object doServiceSync(String action, Object param, DynamicObject[] bills) {
        return doService(action, param, bills);
    }

    private static void audit(String entity, DynamicObject bill, Object param) {
        DynamicObject[] records = costRecords(entity, bill.getPkValue());
        // A bill with no cost record gets a new one, created already audited (status C).
        if (records.length == 0) {
            SaveServiceHelper.save(new DynamicObject[] {newCostRecord(entity, bill)});
        }
        Set<Long> ids = new HashSet<>();
        // Existing records are set to audited, and their ids are collected for the balance update.
        for (DynamicObject record : records) {
            record.set("billstatus", "C");
            ids.add(record.getLong("id"));
        }
        SaveServiceHelper.save(records);
        // The balance source is the BalanceSourceEnum whose value equals the param's "type". A
        // param that is not a Map, or has no matching type, passes null.
        Object type = param instanceof Map ? ((Map<?, ?>) param).get("type") : null;
        new BalanceOpInvoker().invokeCostRecordUpdateBalOp(ids, Arrays.stream(BalanceSourceEnum.values())
                .filter(source -> source.getValue().equals(type)).findFirst().orElse(null));
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("cal_businesslog");
        log.set("bizbillid", bill.getPkValue());
        log.set("bizentityobject", entity);
        log.set("actionname", ActionEnum.AUDIT.getValue());
        // success is stored as the text "0" for every audited bill.
        log.set("success", "0");
        SaveServiceHelper.save(new DynamicObject[] {log});
    }

    /**
     * The new record copies the bill's id, entity and number and starts in status C. It is not
     * saved here.
     */
    private static DynamicObject newCostRecord(String entity, DynamicObject bill) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("cal_costrecord");
        record.set("bizbillid", bill.getPkValue());
        record.set("bizentityobject", entity);
        record.set("billno", bill.getString("billno"));
        record.set("billstatus", "C");
        return record;
    }

    /**
     * Only id and billstatus are loaded, which is enough to audit or delete the records.
     */
    private static DynamicObject[] costRecords(String entity, Object billId) {
        QFilter filter = new QFilter("bizentityobject", "=", entity);
        filter.and("bizbillid", "=", billId);
        return BusinessDataServiceHelper.load("cal_costrecord", "id,billstatus", filter.toArray());
    }
}
