/*
 * Adjusts the cost price scheme list: shows or hides the sub-element and source/destination price
 * columns based on a database parameter, drops the "D" option from the accountcosttype compare
 * types, and lets users filter rangetype and accountcosttype for blank values. filterContainerInit
 * adds a placeholder option with value "X" to those two scheme filter columns, and setFilter later
 * turns any filter on that "X" value into a test for a single space. Those two methods only work
 * together because both use the same "X" marker.
 */
package kd.fi.cal.formplugin.setting.costprice;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

public class CostPriceSchemeListPlugin extends AbstractListPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Visibility is applied both after new data is created and before binding, so the columns
        // are set by the time the list renders.
        setSublementPriceVisible();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        setSublementPriceVisible();
    }

    private void setSublementPriceVisible() {
        Boolean isShowSublement = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.COST_SHCEME_SHOW_SUBLEMENT);
        // A missing parameter comes back as null and is treated like false, so the columns stay
        // hidden.
        if (isShowSublement != null && isShowSublement) {
            getView().setVisible(Boolean.TRUE, new String[]{"mulsubelement.id"});
            getView().setVisible(Boolean.TRUE, new String[]{"mulsubelement.number"});
            getView().setVisible(Boolean.TRUE, new String[]{"mulsubelement.name"});
            getView().setVisible(Boolean.TRUE, new String[]{"srcprice"});
            getView().setVisible(Boolean.TRUE, new String[]{"destprice"});
            getView().setVisible(Boolean.TRUE, new String[]{"srcdisplay"});
            getView().setVisible(Boolean.TRUE, new String[]{"destdisplay"});
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"mulsubelement.id"});
            getView().setVisible(Boolean.FALSE, new String[]{"mulsubelement.number"});
            getView().setVisible(Boolean.FALSE, new String[]{"mulsubelement.name"});
            getView().setVisible(Boolean.FALSE, new String[]{"srcdisplay"});
            getView().setVisible(Boolean.FALSE, new String[]{"destdisplay"});
            getView().setVisible(Boolean.FALSE, new String[]{"srcprice"});
            getView().setVisible(Boolean.FALSE, new String[]{"destprice"});
        }

    }

    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        if ("accountcosttype".equals(args.getListFieldKey())) {
            List<ValueMapItem> comboItems = args.getComboItems();
            // -1 means no "D" option was found; the loop stops at the first match, so only one "D"
            // entry is ever removed.
            int removeIndex = -1;
            if (comboItems != null) {
                for (int i = 0; i < comboItems.size(); i++) {
                    String value = comboItems.get(i).getValue();
                    if ("D".equals(value)) {
                        removeIndex = i;
                        break;
                    }
                }
            }
            if (removeIndex >= 0) {
                args.getComboItems().remove(removeIndex);
            }
        }

        // The base handler runs after the removal, so it sees the trimmed option list.
        super.listColumnCompareTypesSet(args);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        // An explicit iterator is needed so matching filters can be removed during traversal
        // without a ConcurrentModificationException.
        Iterator<QFilter> iterator = qFilters.iterator();
        List<QFilter> replace = new ArrayList<>();
        while (iterator.hasNext()) {
            QFilter qFilter = iterator.next();
            if ("rangetype".equals(qFilter.getProperty()) || "accountcosttype".equals(qFilter.getProperty())) {
                // "X" stands for the empty value; query it as a blank
                if ("X".equals(qFilter.getValue())) {
                    iterator.remove();
                    // For example, a filter rangetype = "X" becomes rangetype = " ", since blank
                    // fields are compared against a single space.
                    replace.add(new QFilter(qFilter.getProperty(), "=", " "));
                }
            }
        }
        List<QFilter> cur = e.getQFilters();
        // Replacements are appended only after the loop ends, because adding to the list while
        // iterating would invalidate the iterator.
        cur.addAll(replace);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> schemeFilterColumns = args.getSchemeFilterColumns();
        if (schemeFilterColumns == null || schemeFilterColumns.isEmpty()) {
            return;
        }
        for (FilterColumn filterColumn : schemeFilterColumns) {
            // The cast assumes every scheme filter column is a SchemeFilterColumn; any other
            // FilterColumn type would throw ClassCastException.
            List<ComboItem> comboItems = ((SchemeFilterColumn) filterColumn).getComboItems();

            if (comboItems == null || comboItems.isEmpty() ||
                    !("rangetype".equals(filterColumn.getFieldName()) || "accountcosttype".equals(
                            filterColumn.getFieldName()))) {
                continue;
            }
            // The placeholder is added only when no existing option has a null or empty value.
            boolean hasEmpty = false;
            for (ComboItem comboItem : comboItems) {
                if (StringUtils.isEmpty(comboItem.getValue())) {
                    hasEmpty = true;
                }
            }
            if (!hasEmpty) {
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(
                        new LocaleString(ResManager.loadKDString("\u7a7a", "BalanceDataCheck_1", "fi-cal-business",
                                new Object[0])));
                // This "X" value is the marker that setFilter looks for and replaces with a blank
                // comparison.
                comboItem.setValue("X");
                comboItems.add(comboItem);
            }
        }
    }
}
