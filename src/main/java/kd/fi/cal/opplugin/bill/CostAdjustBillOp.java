/*
 * Runs on save and audit of a cost adjustment bill. Every save, and any operation on a bill whose
 * period is still empty, derives the period from the book date and cost account. On audit, when
 * the option is set, the bill's entries are joined to the chosen balances and the margins are
 * summed per balance and bill. One cal_balance_costadjust row is then saved per match.
 */
package kd.fi.cal.opplugin.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.host.OperationPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.helper.ExceCostHelper;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 成本调整单保存、审核: the bill's period is the period of its cost account that holds its book
 * date (on save; on audit when a bill saved without the save operation has none). An audit with
 * the option cal_balance_costadjust records in cal_balance_costadjust which of the balances
 * cal_balance_costadjust_ids (a JSON list) the bill's entries adjust, matched on the balance
 * dimensions, and by how much; with checkBalQtyAmtDc it first refuses a bill that leaves such a
 * balance's amount against the direction of its quantity (an entry of business type B issues
 * cost, so it lowers the balance).
 */
public class CostAdjustBillOp implements OperationPlugin {

    @Override
    public void execute(String operateKey, DynamicObject bill, OperateOption option) {
        // An empty period is filled on any operation, not only on save. If no period holds the
        // book date, the period is set to null.
        if ("save".equals(operateKey) || bill.get("period") == null) {
            DynamicObject period = PeriodHelper.getPeriodByDate(bill.getDate("bookdate"), bill.getLong("costaccount"));
            bill.set("period", period == null ? null : period.getPkValue());
        }
        // Options are strings, so only the exact text "true" turns the balance record on.
        if ("audit".equals(operateKey) && "true".equals(option.getVariableValue("cal_balance_costadjust"))) {
            // cal_balance_costadjust_ids must be a JSON array of numbers, such as [101,102].
            saveBalanceCostAdjust(bill, JSON.parseArray(option.getVariableValue("cal_balance_costadjust_ids"), Long.class),
                    "true".equals(option.getVariableValue("checkBalQtyAmtDc")));
        }
    }

    private void saveBalanceCostAdjust(DynamicObject bill, List<Long> balanceIds, boolean checkQtyAmtDc) {
        Set<String> dims = ExceCostHelper.getBalDimFields(null, false);
        DataSet balances = ExceCostHelper.buildBalanceData(new QFilter("id", "in", balanceIds), false);
        DataSet entries = ExceCostHelper.createCostAdjust_matched_BALEND(false, dims,
                new QFilter[] {new QFilter("id", "=", bill.getPkValue())}, bill.getLong("costaccount"), null, false);
        // A balance and an entry match only when every balance dimension field is equal on both
        // sides, so an entry that differs in one dimension adjusts no balance.
        JoinDataSet join = balances.join(entries);
        for (String dim : dims) {
            join.on(dim, dim);
        }
        // Grouping on the balance and bill columns adds up the margins of several entries that hit
        // the same balance. For example, margins 30 and -10 on balance 101 give one row with
        // margin 20.
        DataSet matched = join.select(new String[] {"id", "periodendqty", "periodendactualcost"},
                new String[] {"costadjustbillid", "costadjustbillno", "margin"}).finish()
                .groupBy(new String[] {"id", "periodendqty", "periodendactualcost", "costadjustbillid", "costadjustbillno"})
                .sum("margin").finish();
        List<DynamicObject> rows = new ArrayList<>();
        for (Row row : matched) {
            // Business type B lowers the balance and other types raise it. For example, cost 100
            // with margin 20 gives 80 for B and 120 otherwise.
            BigDecimal after = "B".equals(bill.getString("biztype"))
                    ? row.getBigDecimal("periodendactualcost").subtract(row.getBigDecimal("margin"))
                    : row.getBigDecimal("periodendactualcost").add(row.getBigDecimal("margin"));
            // The check fails only when quantity and adjusted cost have opposite non-zero signs:
            // quantity 5 with cost -10 throws, while a zero on either side passes. The first
            // failing balance stops the audit before any row is saved.
            if (checkQtyAmtDc && row.getBigDecimal("periodendqty").signum() * after.signum() < 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("成本调整单“%1$s”调整后余额的金额与数量方向不一致。",
                        "CostAdjustBillOp_0", "fi-cal-opplugin", new Object[0]), bill.getString("billno")));
            }
            DynamicObject adjust = BusinessDataServiceHelper.newDynamicObject("cal_balance_costadjust");
            adjust.set("balanceid", row.getLong("id"));
            adjust.set("costadjustbillid", row.getLong("costadjustbillid"));
            adjust.set("costadjustbillno", row.getString("costadjustbillno"));
            // The stored adjustment is the summed margin as the entries hold it; the B direction
            // is applied only in the check.
            adjust.set("adjustamt", row.getBigDecimal("margin"));
            rows.add(adjust);
        }
        // All matched rows are saved in one call, and with no match an empty array is saved.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
