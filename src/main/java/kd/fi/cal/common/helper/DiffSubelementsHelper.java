package kd.fi.cal.common.helper;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.common.util.CommonUtils;

/**
 * Difference sub-elements: with the parameter on, a bill's cost-element sub-rows may name a
 * sub-element of their cost element (cad_subelement: element, enable).
 */
public class DiffSubelementsHelper {
    private static final String ENABLE_DIFF_SUBELEMENT = "enable_diff_subelement";

    public static boolean isEnableDiffSubParam() {
        return CalDbParamServiceHelper.getBoolean(ENABLE_DIFF_SUBELEMENT);
    }

    /**
     * A new sub-row takes the material of its entry row.
     */
    public static void afterAddSubRow(IDataModel model, AfterAddRowEventArgs e) {
        Object material = model.getValue("material", model.getEntryCurrentRowIndex("entryentity"));
        for (RowDataEntity row : e.getRowDataEntities()) {
            if (row.getDataEntity().get("sub_material") == null && material != null) {
                row.getDataEntity().set("sub_material", material);
            }
        }
    }

    /**
     * The sub-element list offers the enabled sub-elements of the current sub-row's element.
     */
    public static void beforeSubelementF7Select(IDataModel model, ListShowParameter showParameter) {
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
        DynamicObject subElement = (DynamicObject) e.getChangeSet()[0].getNewValue();
        if (subElement != null && subElement.get("element") != null) {
            e.getChangeSet()[0].getDataEntity().set("costelement", subElement.get("element"));
        }
    }

    /**
     * @param params update parameters; entryIdx and subElementIdx give the entry id and the
     *        sub-element id in each, amountIdx the amounts (left for the update itself)
     */
    public static void completeCostRecordSubentry(List<Object[]> params, int entryIdx, int subElementIdx, int[] amountIdx) {
        Set<String> existing = new HashSet<>();
        try (DataSet ds = DB.queryDataSet(DiffSubelementsHelper.class.getName(), CommonUtils.getCalDBRouteKey(),
                "select fentryid, fcostsubelementid from t_cal_costrecord_detail")) {
            for (Row row : ds) {
                existing.add(row.getLong("fentryid") + "|" + row.getLong("fcostsubelementid"));
            }
        }
        List<Object[]> inserts = new ArrayList<>();
        for (Object[] p : params) {
            String key = Long.valueOf(p[entryIdx].toString()) + "|" + Long.valueOf(p[subElementIdx].toString());
            if (existing.add(key)) {
                inserts.add(new Object[] {p[entryIdx], p[subElementIdx]});
            }
        }
        if (!inserts.isEmpty()) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(),
                    "insert into t_cal_costrecord_detail (fentryid, fcostsubelementid, funitactualcost, factualcost) values (?, ?, 0, 0)", inserts);
        }
    }
}
