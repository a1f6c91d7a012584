/*
 * Base of the entry row recalculations. The caller sets the filters through the setters and then
 * calls handle with an entity name; the subclass's reCal changes each row that passes. handle
 * loads the bills booked in the date range, walks their entry rows, passes each chosen row to
 * reCal and counts it, and saves the changed bills in batches. The entry row count grows across
 * calls to handle on the same instance.
 */
package kd.fi.cal.business.calculate.domain;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * What the cost domain and sub-element recalculations share: the accounting bills of an entity
 * booked in [startDate, endDate) of the cost accounts, passing the bill filter, and their entry
 * rows (entry, or entryentity) of the materials and lots chosen; each chosen row is recalculated by
 * the subclass and the bills saved in batches.
 */
abstract class BillReCalHandle {
    /**
     * Null or empty means no cost account condition.
     */
    private List<Long> costActIds = new ArrayList<>();
    /**
     * Null means any material; an empty list, unlike the lot filter, lets no row pass.
     */
    private List<Long> matIds;
    /**
     * Null or empty means any lot; otherwise a row passes only when its lot string is in the set.
     */
    private Set<String> lotNums = new HashSet<>();
    private QFilter billFs;
    private Date startDate;
    private Date endDate;
    /**
     * Bills per save; zero or less means 1000.
     */
    private int updateBatch;
    private int entryCount;

    public void setCostActIds(List<Long> costActIds) {
        this.costActIds = costActIds;
    }

    public void setMatIds(List<Long> matIds) {
        this.matIds = matIds;
    }

    public void setLotNums(Set<String> lotNums) {
        this.lotNums = lotNums;
    }

    public void setBillFs(QFilter billFs) {
        this.billFs = billFs;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setUpdateBatch(int updateBatch) {
        this.updateBatch = updateBatch;
    }

    /** The entry rows recalculated so far. */
    public int getEntryCount() {
        return entryCount;
    }

    public void handle(String entity) {
        List<QFilter> fs = new ArrayList<>();
        // Start inclusive and end exclusive, so a range ending where the next one starts never
        // reads a bill twice.
        fs.add(new QFilter("bookdate", ">=", startDate));
        fs.add(new QFilter("bookdate", "<", endDate));
        if (costActIds != null && !costActIds.isEmpty()) {
            fs.add(new QFilter("costaccount", "in", costActIds));
        }
        if (billFs != null) {
            fs.add(billFs);
        }
        List<DynamicObject> changed = new ArrayList<>();
        int batch = updateBatch <= 0 ? 1000 : updateBatch;
        for (DynamicObject bill : CommonUtils.loadWhole(entity, fs.toArray(new QFilter[0]))) {
            // Bills of an entity with an entry collection named entry use it; all others are read
            // through entryentity.
            String entry = bill.getDataEntityType().findProperty("entry") != null ? "entry" : "entryentity";
            boolean any = false;
            for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
                DynamicObject mat = row.getDynamicObject("material");
                if (matIds != null && (mat == null || !matIds.contains(mat.getLong("id")))) {
                    continue;
                }
                if (lotNums != null && !lotNums.isEmpty() && !lotNums.contains(row.getString("lot"))) {
                    continue;
                }
                reCal(bill, row);
                entryCount++;
                any = true;
            }
            // Only bills with at least one recalculated row are saved.
            if (any) {
                changed.add(bill);
            }
            // The batch counts bills, not rows: with batch 1000, a save runs when the 1000th
            // changed bill is added, and then the list starts again.
            if (changed.size() >= batch) {
                SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
                changed.clear();
            }
        }
        // Saves what is left after the last full batch.
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }

    /** Recalculates one entry row of the bill. */
    abstract void reCal(DynamicObject bill, DynamicObject row);
}
