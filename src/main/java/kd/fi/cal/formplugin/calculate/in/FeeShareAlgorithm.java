/*
 * Drives the share of one payable entry. excuteFeeShare sums the subclass weights and splits the
 * amount pro rata. Each share goes to FeeShareUpdateParams, which builds the cost adjustment bill
 * and the sub-element details. The shared FeeShareRelation is pointed at each cost record entry
 * before that entry's bill is made, because the bill builder reads the pair from it. Cost record
 * ids are noted in the prepare during the loop. The payable entry id is noted only after the save
 * returns.
 */
package kd.fi.cal.formplugin.calculate.in;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.enums.CostAdjustBillDiffTypeEnum;

/**
 * Shares the amount of one payable entry (unallocatedamt, else e_amount) onto the matched cost
 * record entries, in proportion to each entry's weight; the last entry takes what rounding leaves.
 * Each share, less the first estimate already booked, becomes a cost adjustment bill of the entry
 * (difference type actual cost); an expense item's share has a sub-element row of its element (the
 * expense item's where the account costs by element). The bills are saved merged; the shared
 * records and the payable entry are noted in the prepare.
 */
public abstract class FeeShareAlgorithm {
    /**
     * Every share but the last is rounded to two decimals.
     */
    private static final int AMT_PRECISION = 2;

    /** The weight of a cost record entry in the share. */
    protected abstract BigDecimal weight(DynamicObject asstEntry);

    public void excuteFeeShare(FeeSharePrepare prepare, Map<String, Object> context, FeeShareRelation relation, List<DynamicObject> asstBills) {
        DynamicObject mainBill = relation.getMainBill();
        BigDecimal amount = mainBill.getBigDecimal("unallocatedamt");
        // A zero or missing unallocated amount falls back to the entry's full amount.
        if (amount == null || amount.signum() == 0) {
            amount = mainBill.getBigDecimal("e_amount");
        }
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject asst : asstBills) {
            total = total.add(weight(asst));
        }
        // Fails the whole entry before any bill is built when there is no amount or the weights
        // sum to zero.
        if (amount == null || total.signum() == 0) {
            throw new KDBizException(ResManager.loadKDString("没有可分摊的金额或分摊依据。", "FeeShareAlgorithm_0", "fi-cal-formplugin"));
        }
        DynamicObject payable = relation.getMainParentObj();
        FeeShareUpdateParams update = new FeeShareUpdateParams(payable.getLong("id"));
        // A payable without a counterparty is booked with supplier id 0.
        long supplierId = payable.getDynamicObject("asstact") == null ? 0L : payable.getDynamicObject("asstact").getLong("id");
        BigDecimal left = amount;
        for (int i = 0; i < asstBills.size(); i++) {
            DynamicObject asst = asstBills.get(i);
            // Example: amount 100.00 and weights 1, 1, 1 give a total of 3. The first two shares
            // are 100×1/3 rounded half up, 33.33 each. The last share takes 100.00 − 66.66 =
            // 33.34, so the shares always add up to the amount exactly.
            BigDecimal share = i == asstBills.size() - 1 ? left
                    : amount.multiply(weight(asst)).divide(total, AMT_PRECISION, RoundingMode.HALF_UP);
            left = left.subtract(share);
            relation.setAsstBill(asst);
            // The bill count before the call shows whether createCostAdjustBill appended a bill
            // for this entry, and the new bill sits at that index.
            int bills = update.getCostAdjustList().size();
            update.createCostAdjustBill(relation, share, 0L, supplierId, prepare, false, CostAdjustBillDiffTypeEnum.ACT_COST.getValue());
            // Only an expense item's fee gets a sub-element row, and only when a bill was actually
            // made for this entry.
            if (mainBill.getDynamicObject("expenseitem") != null && update.getCostAdjustList().size() > bills) {
                // The bill's entry keeps an expense item's share by the detail's sub-element.
                DynamicObject account = relation.getAsstParentObj().getDynamicObject("costaccount");
                // The result becomes the row's sub_adjustamt. The detail that this call appends
                // last supplies the sub-element in its third slot.
                BigDecimal net = update.addCostRecordDetailList(prepare, asst, share, relation, account.getLong("costtype_id"), account.getLong("id"));
                List<Object[]> details = update.getCostRecordDetailList();
                // The row goes under the first entry of the bill made in this pass, not under an
                // earlier entry's bill.
                DynamicObject sub = update.getCostAdjustList().get(bills).getDynamicObjectCollection("entryentity").get(0)
                        .getDynamicObjectCollection("subentryentity").addNew();
                sub.set("costsubelement", details.get(details.size() - 1)[2]);
                sub.set("sub_adjustamt", net);
            }
            prepare.getSuccAssBillIds().add(relation.getAsstParentObj().getLong("id"));
        }
        // Bills are gathered during the loop and saved together in one call. An exception inside
        // the loop therefore saves none of this payable entry's bills.
        update.setCostAdjustCollection();
        SaveServiceHelper.save(update.getCostAdjustCollection().toArray(new DynamicObject[0]));
        prepare.getSuccMainBillEntryIds().add(mainBill.getLong("id"));
    }
}
