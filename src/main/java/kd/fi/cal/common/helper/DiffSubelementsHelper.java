package kd.fi.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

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
}
