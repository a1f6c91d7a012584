/*
 * Builds an EntryElement that describes the extra columns, caches it as JSON, registers its
 * properties on the grid's row type and asks the view to add the controls. getEntryElement
 * rebuilds the layout from that JSON on later requests, so both methods must be given the same
 * formId.
 */
package kd.fi.cal.common.helper;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.fi.cal.common.metadata.Element;
import kd.fi.cal.common.metadata.EntryElement;

/**
 * The cost columns a costing form adds to its grid (entryentity) for the chosen cost
 * sub-elements: "number_unitcost" and "number_cost" per sub-element (number lower-cased). The
 * page cache keeps them (key formId + "_entryelement") so that each later request of the page
 * knows the grid.
 */
public class DynamicFieldCreateHelper {
    private static final String ENTRY = "entryentity";

    /** Adds the sub-elements' columns to the form's grid and to its rows' type. */
    public static void dynAddElementCostFields(DynamicObjectCollection costSubElements, IFormView view, String formId, DynamicObject currency) {
        EntryElement entry = new EntryElement(ENTRY);
        for (DynamicObject row : costSubElements) {
            // Each row's fbasedataid must be set; a null one throws on the next line.
            DynamicObject element = row.getDynamicObject("fbasedataid");
            // The keys are lower case, as the platform's field keys are and the forms' change handling matches them.
            String number = element.getString("number").toLowerCase();
            String name = element.getString("name");
            entry.getItems().add(new Element(number + "_unitcost", name));
            // Example: number "MAT01" gives the keys mat01_unitcost and mat01_cost, both captioned
            // with the element's name.
            entry.getItems().add(new Element(number + "_cost", name));
        }
        // Replaces any layout cached earlier for this form id.
        view.getPageCache().put(formId + "_entryelement", JSON.toJSONString(entry));
        DynamicProperty grid = view.getModel().getDataEntityType().findProperty(ENTRY);
        // Without an entryentity property on the form's type, only the registration is skipped;
        // the cache and the control call still happen.
        if (grid != null && grid.getEntryType() != null) {
            entry.registerEntryProp(grid.getEntryType());
        }
        view.addCustomControls(ENTRY);
    }

    /** The grid with its added columns; none when the form added none. */
    public static EntryElement getEntryElement(IPageCache pageCache, String formId) {
        String json = pageCache.get(formId + "_entryelement");
        // A missing cache entry gives an empty layout, never null.
        return json == null ? new EntryElement(ENTRY) : JSON.parseObject(json, EntryElement.class);
    }
}
