/*
 * Keeps an entry row's sub-element costs and its actual cost consistent when a user edits a
 * sub-element unit cost or amount. getSubEleFieldNumSet builds the editable field names as each
 * sub-element number plus "_unitcost" or "_cost", and subEleCostChange relies on exactly those
 * suffixes to find the paired field. Each edit adds its amount difference to actualcost and
 * recomputes unitactualcost through calUnitCostByAct. getOminBizObjectSet separately reads the
 * primary keys of the "ominbiztype" entries from the common setting.
 */
package kd.fi.cal.formplugin.calculate.in;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.fi.cal.common.helper.CommonSettingHelper;

public class SubEntityUtil {

    private static final String UNITACTUALCOST = "unitactualcost";

    private static final String ACTUALCOST = "actualcost";

    private static final String BASEQTY = "baseqty";

    /**
     * 获取费用价格和费用金额字段集合
     */
    public static Set<String> getSubEleFieldNumSet(DynamicObjectCollection costSubElements) {
        // Numbers are lower-cased so the names match the lower-case field keys; repeated numbers
        // collapse into one pair of names in the set.
        Set<String> resultSet = new HashSet<>(costSubElements.size());
        for (DynamicObject subElement : costSubElements) {
            DynamicObject info = subElement.getDynamicObject("fbasedataid");
            String subEleNum = info.getString("number").toLowerCase();
            resultSet.add(subEleNum + "_unitcost");
            resultSet.add(subEleNum + "_cost");
        }
        return resultSet;
    }

    /**
     * 费用价格或者费用金额修改联动增加处理
     */
    public static void subEleCostChange(String propertyName, ChangeData changeData, IDataModel model, int precision, IFormView view) {
        // A cleared field (null) counts as zero, so clearing an amount subtracts its whole old
        // value from actualcost.
        BigDecimal oldValue = changeData.getOldValue() == null ? BigDecimal.ZERO : (BigDecimal) changeData.getOldValue();
        BigDecimal newValue = changeData.getNewValue() == null ? BigDecimal.ZERO : (BigDecimal) changeData.getNewValue();

        int rowIndex = changeData.getRowIndex();
        BigDecimal baseQty = (BigDecimal) model.getValue(BASEQTY, rowIndex);
        BigDecimal actualCost = (BigDecimal) model.getValue(ACTUALCOST, rowIndex);

        BigDecimal diffAmt;
        // A name that does not end in "_unitcost" is treated as a "_cost" field, so the caller
        // should pass only names from getSubEleFieldNumSet.
        if (propertyName.endsWith("_unitcost")) {
            //修改了子成本单价
            String costName = propertyName.substring(0, propertyName.length() - 9) + "_cost";
            BigDecimal oldCost = (BigDecimal) model.getValue(costName, rowIndex);
            // Example: unit cost 2.5, baseqty 4 and precision 2 give 10.00; with an old cost of
            // 8.00 the difference is 2.00.
            BigDecimal newCost = newValue.multiply(baseQty).setScale(precision, RoundingMode.HALF_UP);
            // The old cost is read before setValue below overwrites it, otherwise the difference
            // would always be zero.
            diffAmt = newCost.subtract(oldCost);

            model.setValue(costName, newCost, rowIndex);
            view.updateView(costName, rowIndex);
        } else {
            // Here the amount was edited directly, so the change is simply new minus old, and the
            // unit cost is derived from the new amount.
            diffAmt = newValue.subtract(oldValue);
            // Strips the 5-character "_cost" suffix, e.g. "abc_cost" becomes "abc_unitcost".
            String unitCostName = propertyName.substring(0, propertyName.length() - 5) + "_unitcost";
            model.setValue(unitCostName, calUnitCostByAct(baseQty, newValue), rowIndex);
            view.updateView(unitCostName, rowIndex);
        }

        // 实际总成本更新
        BigDecimal newActualCost = actualCost.add(diffAmt);
        // The actual cost moves by the same difference, e.g. 100.00 plus 2.00 gives 102.00, and
        // its unit price is then recomputed from baseqty.
        model.setValue(ACTUALCOST, newActualCost, rowIndex);
        // 计算实际费用总成本价格
        model.setValue(UNITACTUALCOST, calUnitCostByAct(baseQty, newActualCost), rowIndex);
        view.updateView(ACTUALCOST, rowIndex);
        view.updateView(UNITACTUALCOST, rowIndex);
    }

    /**
     * 计算实际成本单价
     */
    public static BigDecimal calUnitCostByAct(BigDecimal qty, BigDecimal cost) {
        BigDecimal unitCost = BigDecimal.ZERO;
        // A zero quantity yields a unit cost of zero instead of dividing by zero; otherwise the
        // result has 10 decimals, e.g. 10 / 3 gives 3.3333333333.
        if (qty.compareTo(BigDecimal.ZERO) != 0) {
            unitCost = cost.divide(qty, 10, RoundingMode.HALF_UP);
        }
        return unitCost;
    }

    public static Set<String> getOminBizObjectSet() {
        DynamicObject setting = CommonSettingHelper.getSettingObj();
        DynamicObjectCollection ominBizObjects = setting.getDynamicObjectCollection("ominbiztype");
        // Returns null, not an empty set, when the setting has no entries, so callers must check
        // for null.
        if (ominBizObjects == null || ominBizObjects.isEmpty()) {
            return null;
        }
        Set<String> ominBizObjectSet = new HashSet<>(ominBizObjects.size());
        for (DynamicObject ominBizObject : ominBizObjects) {
            ominBizObjectSet.add((String) ominBizObject.getDynamicObject("fbasedataid").getPkValue());
        }
        return ominBizObjectSet;
    }
}
