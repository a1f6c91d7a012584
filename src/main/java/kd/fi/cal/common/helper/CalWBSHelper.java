/*
 * Form-event helpers that keep a row's WBS element and project in step: one narrows the WBS lookup
 * to the row's project, and the other copies the chosen element's project back to the row.
 */
package kd.fi.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * A row's WBS element belongs to its project (bd_wbs: project).
 */
public class CalWBSHelper {

    /**
     * The WBS list offers the audited elements of the row's project, when it has one.
     */
    public static void beforeF7WBS(ListShowParameter showParameter, int row, IDataModel model, String projectField) {
        // Status "C" always applies; with no project on the row, elements of every project are
        // listed.
        QFilter filter = new QFilter("status", "=", "C");
        DynamicObject project = (DynamicObject) model.getValue(projectField, row);
        if (project != null) {
            filter.and("project", "=", project.getPkValue());
        }
        showParameter.getListFilterParameter().getQFilters().add(filter);
    }

    /**
     * A chosen WBS element sets its project on the row.
     */
    public static void changeWBSWithProject(DynamicObject wbs, int row, IFormView view, String projectField) {
        // Clearing the WBS, or choosing one with no project, leaves the row's project as it is.
        if (wbs != null && wbs.get("project") != null) {
            view.getModel().setValue(projectField, wbs.get("project"), row);
        }
    }
}
