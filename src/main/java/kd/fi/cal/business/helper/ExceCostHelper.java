/*
 * Builds the DataSets that the period-end balance exception report compares. One side is the
 * balances, read from the balance entity of the current model and, with cost elements, joined per
 * dimension. The other side is the adjustment bill entries, queried under the same dimension names
 * so the two line up column for column. All methods share the DIMS list and the model switches of
 * CalBalanceModelHelper. getBalDimFields feeds both the balance query and the bills' field list,
 * so a change to DIMS changes both sides together.
 */
package kd.fi.cal.business.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.ParamsHelper;

/**
 * The data sets of the period-end balance exceptions: the balances (cal_balance, or cal_bal under
 * the new model) and the end-balance adjustment bills matched to them on the balance dimensions.
 */
public class ExceCostHelper {
    /** The dimensions of a balance that an adjustment bill's entry repeats. */
    private static final String[] DIMS = {"storageorgunit", "ownertype", "owner", "material", "assist", "lot",
        "warehouse", "location", "invtype", "invstatus", "project", "configuredcode", "tracknumber"};

    /**
     * Whether the export runs in the newer export plug-in instead of the report form (parameter
     * excecost_new_plugin); false when it is not set.
     */
    public static boolean newPlugin() {
        return CalDbParamServiceHelper.getBoolean("excecost_new_plugin");
    }

    /**
     * True only when the balances use the new model and the account's own parameter asks for
     * costing by element. Under the old model the && stops first, so the account's setting is
     * never read.
     */
    public static boolean getCostElementByCostAccount(long costAccountId) {
        return CalBalanceModelHelper.isNewBalance() && ParamsHelper.getCostElementByCostAccount(costAccountId);
    }

    /**
     * The balance dimensions that balances and their adjustment bills are matched on: those an
     * adjustment bill's entry repeats. An entry keeps its cost elements in its sub-entries, not
     * among these, so withElement (which the new model's query passes for every account, whether
     * or not it costs by element) adds no field.
     */
    public static Set<String> getBalDimFields(String sumType, boolean withElement) {
        // Neither argument changes the result. Each call returns a fresh insertion-ordered copy of
        // DIMS, so a caller may change it freely, and its order is the order buildBalanceData
        // queries in.
        return new LinkedHashSet<>(Arrays.asList(DIMS));
    }

    /**
     * The balance fields the report reads, comma-separated: the id, org, account, dimensions,
     * unit, profit centre, currency and the period-end quantity and cost (under the new model
     * with elements, also the element fields). The new model's quantity and cost fields are
     * named periodendqty and periodendactualcost for display and aliased so in a query; else
     * they keep the model's own names (to load a balance).
     */
    public static String getBalanceFields(boolean forDisplay, boolean forQuery, boolean costElementByCostAccount) {
        StringBuilder sb = new StringBuilder("id,calorg,costaccount");
        for (String dim : DIMS) {
            sb.append(',').append(dim);
        }
        // Example: when the model's quantity field is not already named periodendqty, forDisplay
        // yields periodendqty, forQuery alone yields "field as periodendqty", and neither flag
        // yields the bare field name.
        sb.append(",baseunit,profitcenter,currency,").append(named(CalBalanceModelHelper.qtyField(), "periodendqty", forDisplay, forQuery))
                .append(',').append(named(CalBalanceModelHelper.costField(), "periodendactualcost", forDisplay, forQuery));
        if (costElementByCostAccount) {
            sb.append(",costelement,costsubelement");
        }
        return sb.toString();
    }

    /**
     * The balances of the filter with their dimensions, unit, profit centre and WBS, period-end
     * quantity and cost (named periodendqty and periodendactualcost under either model). With
     * cost elements a balance is one row per element: the rows of one dimension join into one,
     * their quantity and cost summed and their ids, comma-separated, in balanceids.
     */
    public static DataSet buildBalanceData(QFilter filter, boolean costElementByCostAccount) {
        // The field order here fixes the positions the join below relies on: id at 0, the thirteen
        // dimensions at 1 to 13, baseunit at 14, profitcenter at 15, wbs at 16, quantity at 17 and
        // cost at 18.
        StringBuilder fields = new StringBuilder("id");
        for (String dim : getBalDimFields(null, false)) {
            fields.append(',').append(dim);
        }
        fields.append(",baseunit,profitcenter,wbs,").append(CalBalanceModelHelper.qtyField()).append(" as periodendqty,").append(CalBalanceModelHelper.costField())
                .append(" as periodendactualcost");
        DataSet balances = QueryServiceHelper.queryDataSet(ExceCostHelper.class.getName(), CalBalanceModelHelper.balanceEntity(), fields.toString(),
                new QFilter[] {filter}, null);
        if (!costElementByCostAccount) {
            return balances;
        }
        // One extra string column, balanceids, is appended, so each row has 20 fields and ids is
        // 19.
        Field[] rowFields = Arrays.copyOf(balances.getRowMeta().getFields(), balances.getRowMeta().getFieldCount() + 1);
        int ids = rowFields.length - 1;
        rowFields[ids] = new Field("balanceids", DataType.StringType);
        Map<List<Object>, Object[]> joined = new LinkedHashMap<>();
        for (Row row : balances) {
            Object[] values = new Object[rowFields.length];
            for (int i = 0; i < ids; i++) {
                values[i] = row.get(i);
            }
            // A balance's id list starts with its own id; rows joined into it append theirs below.
            values[ids] = String.valueOf(values[0]);
            // The key is a view of positions 1 to 16 (dimensions, unit, profit centre, WBS) and
            // leaves out id, quantity, cost and balanceids. It is backed by the first row's array,
            // yet it stays stable because later additions write only positions 17 to 19. Example:
            // rows with ids 11 and 12, equal keys and quantities 3 and 2 become one row with
            // quantity 5, id 11 and balanceids "11,12".
            Object[] first = joined.putIfAbsent(Arrays.asList(values).subList(1, ids - 2), values);
            if (first != null) {
                first[ids - 2] = ((BigDecimal) first[ids - 2]).add((BigDecimal) values[ids - 2]);
                first[ids - 1] = ((BigDecimal) first[ids - 1]).add((BigDecimal) values[ids - 1]);
                first[ids] = first[ids] + "," + values[0];
            }
        }
        // The joined rows keep the order in which their first row arrived, because LinkedHashMap
        // keeps insertion order.
        return Algo.create(ExceCostHelper.class.getName()).createDataSet(joined.values(), new RowMeta(rowFields));
    }

    /**
     * The balances of the filter (id, balanceids, period-end quantity and cost under the model's
     * own names).
     */
    public static DataSet getCalBal_balanceDataSet(boolean costElementByCostAccount, QFilter filter, boolean isNewBalance) {
        String fields = "id,id as balanceids," + CalBalanceModelHelper.qtyField() + "," + CalBalanceModelHelper.costField();
        if (costElementByCostAccount) {
            // With cost elements the quantity and cost take the same aliases as buildBalanceData's
            // columns; without them they keep the model's field names.
            fields = "id,id as balanceids," + CalBalanceModelHelper.qtyField() + " as periodendqty," + CalBalanceModelHelper.costField() + " as periodendactualcost";
        }
        return QueryServiceHelper.queryDataSet(ExceCostHelper.class.getName(), CalBalanceModelHelper.balanceEntity(), fields, new QFilter[] {filter}, null);
    }

    /**
     * The entries of the account's end-balance adjustment bills (created by the balance report or
     * by the zero-quantity balancing), of the period when one is given: their dimensions, bill id
     * and number, adjusted amount (margin) and export state: C audited, D submitted and being
     * processed, E audited and being processed, else B.
     */
    public static DataSet createCostAdjust_matched_BALEND(boolean costElementByCostAccount, Set<String> dims,
            QFilter[] filters, Long costAccountId, Long periodId, boolean fromPage) {
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        // Only bills of the given account with creation type E or F are taken; the period narrows
        // them only when it is non-null.
        filter.and("createtype", "in", Arrays.asList(CostAdjustBilCreateTypeEnum.END_BAL_BILL.getValue(),
                CostAdjustBilCreateTypeEnum.CAL_OUT_TAILING.getValue()));
        if (periodId != null) {
            filter.and("period", "=", periodId);
        }
        // Null entries in filters are skipped, so callers may pass optional filters in place.
        for (QFilter f : filters) {
            if (f != null) {
                filter.and(f);
            }
        }
        StringBuilder fields = new StringBuilder();
        for (String dim : dims) {
            // Each entry dimension is aliased to its plain name so the columns match the balance
            // data set's.
            fields.append("entryentity.").append(dim).append(" as ").append(dim).append(',');
        }
        fields.append("id as costadjustbillid,billno as costadjustbillno,billstatus,calstatus,entryentity.adjustamt as margin");
        DataSet bills = QueryServiceHelper.queryDataSet(ExceCostHelper.class.getName(), "cal_costadjust_subentity",
                fields.toString(), new QFilter[] {filter}, null);
        // The cases are tried in order. Billstatus C with calstatus null or A gives C; billstatus
        // B with calstatus C gives D; billstatus C with calstatus C gives E; any other pair, such
        // as billstatus A, gives B.
        String flag = "case when billstatus = 'C' and (calstatus is null or calstatus = 'A') then 'C'"
                + " when billstatus = 'B' and calstatus = 'C' then 'D' when billstatus = 'C' and calstatus = 'C' then 'E' else 'B' end";
        // Five fixed columns follow the dimensions: bill id, bill number, the flag twice
        // (exportflagbak holds a second copy of the same value) and margin. With the thirteen DIMS
        // the array holds 18 entries.
        String[] out = new String[dims.size() + 5];
        int i = 0;
        for (String dim : dims) {
            out[i++] = dim;
        }
        out[i++] = "costadjustbillid";
        out[i++] = "costadjustbillno";
        out[i++] = flag + " as exportflag";
        out[i++] = flag + " as exportflagbak";
        out[i] = "margin";
        return bills.select(out);
    }

    /**
     * Display always uses the report's name. Otherwise a query aliases a field whose name differs,
     * and a load keeps the model's own field name.
     */
    private static String named(String field, String name, boolean forDisplay, boolean forQuery) {
        if (field.equals(name) || forDisplay) {
            return name;
        }
        return forQuery ? field + " as " + name : field;
    }
}
