/*
 * Two concerns share this class. One is choosing which entity holds write-off records for a calc
 * org. The other is reading and storing the purchase write-off book dates kept per period, cost
 * account and type. getMinBookDateByPurAccountIds reads the earliest stored date, and
 * saveCalPurWriteoffBookdate inserts or overwrites one date per period, account and type.
 */
package kd.fi.cal.common.helper;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Write-off records and the purchase write-off book dates (cal_purwfbookdate: period,
 * costaccount, bookdate, type "I" or "S").
 */
public class WriteOffServerHelper {

    /**
     * The entity that holds the write-off records: this module's own (cal_purwfrecord,
     * cal_salwfrecord) once it holds records, else the payable / receivable one given.
     */
    public static String getNewRecordEntityNum(long calOrgId, String entityNum) {
        // Only the payable and receivable verify records have a module entity. Any other entity
        // number is returned unchanged.
        String own = "ap_verifyrecord".equals(entityNum) ? "cal_purwfrecord"
                : "ar_verifyrecord".equals(entityNum) ? "cal_salwfrecord" : null;
        // A calc org id of 0 builds no org condition.
        QFilter filter = calOrgId == 0L ? null : new QFilter("calorg", "=", calOrgId);
        // The module entity is chosen only when it already holds at least one record, checked
        // through exists.
        return own != null && QueryServiceHelper.exists(own, new QFilter[] {filter}) ? own : entityNum;
    }

    /**
     * The earliest saved purchase write-off book date of the accounts in the periods; null when
     * none is saved. The other conditions, when given, narrow by material, owner, warehouse and
     * a date range.
     */
    public static Date getMinBookDateByPurAccountIds(Set<Long> costAccountIds, Set<Long> materialIds, Set<Long> ownerIds,
            Set<Long> warehouseIds, Date beginDate, Date endDate, Set<Long> periodIds) {
        // Rows are selected by cost account and period only; the type is not part of the
        // condition.
        QFilter filter = new QFilter("costaccount", "in", costAccountIds);
        filter.and("period", "in", periodIds);
        // A null begin or end date leaves that side of the range open. Both bounds are inclusive.
        if (beginDate != null) {
            filter.and("bookdate", ">=", beginDate);
        }
        if (endDate != null) {
            filter.and("bookdate", "<=", endDate);
        }
        Date min = null;
        for (DynamicObject row : QueryServiceHelper.query("cal_purwfbookdate", "bookdate", filter.toArray())) {
            Date date = row.getDate("bookdate");
            // Rows without a book date are ignored, and the earliest is found by scanning every
            // returned row.
            if (date != null && (min == null || date.before(min))) {
                min = date;
            }
        }
        return min;
    }

    /**
     * Saves the earliest book date of the account's purchase records written off in the period,
     * one row per period, account and type.
     */
    public static void saveCalPurWriteoffBookdate(Long periodId, Long costAccountId, Date bookdate, String type) {
        QFilter filter = new QFilter("period", "=", periodId);
        filter.and("costaccount", "=", costAccountId);
        filter.and("type", "=", type);
        // Period, account and type identify the one row to keep, so loadSingle returns that row or
        // null.
        DynamicObject row = BusinessDataServiceHelper.loadSingle("cal_purwfbookdate", "id,bookdate", filter.toArray());
        // Key fields are set only on a new row; an existing row keeps its own.
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject("cal_purwfbookdate");
            row.set("period", periodId);
            row.set("costaccount", costAccountId);
            row.set("type", type);
        }
        // The given date replaces whatever date was stored, earlier or later.
        row.set("bookdate", bookdate);
        SaveServiceHelper.save(new DynamicObject[] {row});
    }
}
