/*
 * Keeps cost records in step with one voucher. It sets or clears the records' voucher flag, id and
 * number, then rebuilds the links between those records and the voucher. Any type other than "1"
 * is treated as removal.
 */
package kd.fi.cal.service;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Plain stand-in: writes a voucher back to the cost records it was made from: their voucher fields and the
 * record-voucher links (cal_voucher: costrecordid, voucherid).
 */
public class VoucherWriteBackService {

    /**
     * "1": the voucher was made from the records; "2": it was deleted.
     */
    public void costRecordWriteBack(String type, Set<Long> recordIds, Long voucherId, String voucherNo) {
        boolean create = "1".equals(type);
        DynamicObject[] records = BusinessDataServiceHelper.load("cal_costrecord", "id,isvoucher,fivoucherid,fivouchernum",
                new QFilter("id", "in", recordIds).toArray());
        for (DynamicObject record : records) {
            record.set("isvoucher", create);
            // On removal the id becomes 0 and the number a single space, so cleared records no
            // longer hold the old voucher.
            record.set("fivoucherid", create ? voucherId : 0L);
            record.set("fivouchernum", create ? voucherNo : " ");
        }
        SaveServiceHelper.save(records);
        // Old links of these records to this voucher are deleted one by one first, so repeating a
        // create does not duplicate them.
        QFilter links = new QFilter("costrecordid", "in", recordIds);
        links.and("voucherid", "=", voucherId);
        for (DynamicObject link : QueryServiceHelper.query("cal_voucher", "id", links.toArray())) {
            DeleteServiceHelper.delete("cal_voucher", new QFilter("id", "=", link.getLong("id")).toArray());
        }
        if (create) {
            // One link is saved per requested id, including ids for which no record was loaded.
            for (Long recordId : recordIds) {
                DynamicObject link = BusinessDataServiceHelper.newDynamicObject("cal_voucher");
                link.set("costrecordid", recordId);
                link.set("voucherid", voucherId);
                SaveServiceHelper.save(new DynamicObject[] {link});
            }
        }
    }
}
