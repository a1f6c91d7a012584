/*
 * An entry grid and the fields added to it at run time. registerEntryProp puts each listed field
 * on the entry's row type as a decimal property, so rows can hold amounts for those fields.
 */
package kd.fi.cal.common.metadata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.DecimalProp;

/**
 * An entry grid with the amount fields a form adds to it at run time.
 */
public class EntryElement extends Element {
    /**
     * Starts empty, so registerEntryProp adds nothing until items are given.
     */
    private List<Element> items = new ArrayList<>();

    public EntryElement() {
    }

    public EntryElement(String name) {
        // The key doubles as the caption.
        super(name, name);
    }

    public List<Element> getItems() {
        return items;
    }

    public void setItems(List<Element> items) {
        this.items = items;
    }

    /** Declares each field on the entry's row type as an amount. */
    public void registerEntryProp(DynamicObjectType entryType) {
        for (Element item : items) {
            // Fields the row type already has are left as they are, so calling this twice adds
            // each property only once.
            if (entryType.findProperty(item.getName()) == null) {
                entryType.addProperty(new DecimalProp(item.getName(), entryType));
            }
        }
    }
}
