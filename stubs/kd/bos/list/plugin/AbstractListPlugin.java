// Stand-in of the platform's list plug-in base: the filter panel events and the panel's values.
package kd.bos.list.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
    /** The list's filters before it loads its rows: a plug-in adds its own and the order. */
    public void setFilter(SetFilterEvent e) {
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs e) {
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs e) {
    }

    /** Formats one cell of the list's rows. */
    public void packageData(kd.bos.entity.datamodel.events.PackageDataEvent e) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs e) {
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void filterColumnSetFilter(SetFilterEvent args) {
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
    }

    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
    }

    public ControlFilters getControlFilters() {
        return ((ListView) getView()).getControlFilters();
    }

    /** The org ids chosen in the filter panel's main org column. */
    public List<Long> getSelectedMainOrgIds() {
        String mainOrg = EntityMetadataCache.getDataEntityType(((ListView) getView()).getBillFormId()).getMainOrg();
        List<Object> values = getControlFilters().getFilter(mainOrg + ".id");
        List<Long> ids = new ArrayList<>();
        for (Object v : values == null ? List.of() : values) {
            ids.add(Long.valueOf(v.toString()));
        }
        return ids;
    }
}
