/*
 * Two static helpers over a report form's data model: one empties both profit centre selections,
 * the other narrows the profit centre picker before it opens.
 */
package kd.fi.cal.common.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.common.helper.profitcenter.ProfitCenterCommomHelper;

/**
 * The report forms' profit centre filter fields (mulprofitcenter, mulprofitcentergroup).
 */
public class ReportUtil {

    /** Empties the chosen profit centres and profit centre groups. */
    public static void clearProfitCenterOrGroup(IDataModel model) {
        for (String field : new String[] {"mulprofitcenter", "mulprofitcentergroup"}) {
            DynamicObjectCollection chosen = model.getDataEntity().getDynamicObjectCollection(field);
            // A null collection is skipped.
            if (chosen != null) {
                chosen.clear();
            }
        }
    }

    /**
     * The profit centre list shows the profit centres of the chosen groups, when there are some,
     * or else those of the chosen org (bos_org with isprofitcenter and that org as its parent).
     */
    public static void beforeF7Select4NewMulProfitcenter(IDataModel model, BeforeF7SelectEvent e, String groupField, String orgField) {
        ListShowParameter p = (ListShowParameter) e.getFormShowParameter();
        DynamicObjectCollection groups = (DynamicObjectCollection) model.getValue(groupField);
        if (groups != null && !groups.isEmpty()) {
            // Groups take precedence: the ids come from the helper for the chosen groups, and the
            // return keeps the org filter from being added.
            Set<Long> ids = new HashSet<>(ProfitCenterCommomHelper.getProfitcenterByProfitcenterGroup(groups, true));
            p.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
            return;
        }
        DynamicObject org = (DynamicObject) model.getValue(orgField);
        QFilter filter = new QFilter("isprofitcenter", "=", true);
        if (org != null) {
            // Without an org the picker lists every profit centre; with one, only those whose
            // parent is that org.
            filter.and("parent", "=", org.getPkValue());
        }
        // Added to the list's filters, so any filters already there still apply.
        p.getListFilterParameter().getQFilters().add(filter);
    }
}
