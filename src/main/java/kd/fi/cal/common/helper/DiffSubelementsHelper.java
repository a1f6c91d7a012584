/*
 * Groups form-event handlers for cost-element sub-rows with a server-side step that adds missing
 * sub-element rows to cost record entries. The form handlers run per event and read the current
 * model. completeCostRecordSubentry creates zero rows, so that a later update of those amounts
 * finds a row for each entry and sub-element pair.
 */
package kd.fi.cal.common.helper;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Difference sub-elements: with the parameter on, a bill's cost-element sub-rows may name a
 * sub-element of their cost element (cad_subelement: element, enable).
 */
public class DiffSubelementsHelper {
    private static final String ENABLE_DIFF_SUBELEMENT = "enable_diff_subelement";

    public static boolean isEnableDiffSubParam() {
        // Read from the all-org row in t_cal_dbparam; an unset value means off.
        return CalDbParamServiceHelper.getBoolean(ENABLE_DIFF_SUBELEMENT);
    }

    /**
     * A new sub-row takes the material of its entry row.
     */
    public static void afterAddSubRow(IDataModel model, AfterAddRowEventArgs e) {
        // The material comes from the entry grid's current row and is read once for all added
        // rows.
        Object material = model.getValue("material", model.getEntryCurrentRowIndex("entryentity"));
        for (RowDataEntity row : e.getRowDataEntities()) {
            // A sub-row that already has a material keeps it, and nothing is set when the entry
            // row has none.
            if (row.getDataEntity().get("sub_material") == null && material != null) {
                row.getDataEntity().set("sub_material", material);
            }
        }
    }

    /**
     * The sub-element list offers the enabled sub-elements of the current sub-row's element.
     */
    public static void beforeSubelementF7Select(IDataModel model, ListShowParameter showParameter) {
        // enable is compared with the string "1"; with no element on the sub-row, all enabled
        // sub-elements are offered.
        QFilter filter = new QFilter("enable", "=", "1");
        DynamicObject element = (DynamicObject) model.getValue("costelement");
        if (element != null) {
            filter.and("element", "=", element.getPkValue());
        }
        showParameter.getListFilterParameter().getQFilters().add(filter);
    }

    /**
     * A chosen sub-element sets its element on the sub-row.
     */
    public static void subelementPropertyChanged(IDataModel model, PropertyChangedArgs e) {
        // Only the first change in the set is handled.
        DynamicObject subElement = (DynamicObject) e.getChangeSet()[0].getNewValue();
        if (subElement != null && subElement.get("element") != null) {
            // Clearing the sub-element leaves the element unchanged.
            e.getChangeSet()[0].getDataEntity().set("costelement", subElement.get("element"));
        }
    }

    /**
     * @param params update parameters; entryIdx and subElementIdx give the entry id and the
     *        sub-element id in each, amountIdx the amounts (left for the update itself)
     */
    public static void completeCostRecordSubentry(List<Object[]> params, int entryIdx, int subElementIdx, int[] amountIdx) {
        Map<Long, Set<Long>> wanted = new HashMap<>();
        for (Object[] p : params) {
            // Values are parsed through toString, so Long, Integer or numeric strings all work; a
            // pair repeated in params is kept once per entry.
            wanted.computeIfAbsent(Long.valueOf(p[entryIdx].toString()), k -> new LinkedHashSet<>()).add(Long.valueOf(p[subElementIdx].toString()));
        }
        for (DynamicObject record : BusinessDataServiceHelper.load("cal_costrecord", "entry", new QFilter("entry.id", "in", wanted.keySet()).toArray())) {
            for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
                // Entries that were not asked for get an empty set and gain no rows.
                Set<Long> missing = new LinkedHashSet<>(wanted.getOrDefault(entry.getLong("id"), new HashSet<>()));
                DynamicObjectCollection subs = entry.getDynamicObjectCollection("subentrycostelement");
                // Removing the existing sub-elements leaves only the missing ones, so a second run
                // adds nothing.
                subs.forEach(sub -> missing.remove(sub.getLong("costsubelement")));
                for (Long subElement : missing) {
                    DynamicObject sub = subs.addNew();
                    sub.set("costsubelement", subElement);
                    // Zero amounts leave the totals that calCostRecordAllCost sums unchanged until
                    // the update fills them.
                    sub.set("sub_unitactualcost", BigDecimal.ZERO);
                    sub.set("sub_actualcost", BigDecimal.ZERO);
                }
            }
            // Each loaded record is saved, whether or not a row was added.
            SaveServiceHelper.save(new DynamicObject[] {record});
        }
    }
}
