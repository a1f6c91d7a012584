/*
 * Builds one QFilter from a form's start and end material fields, for any entity whose material
 * property the caller names.
 */
package kd.fi.cal.formplugin.calculate.in;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * The material range of a query form: the start materials (a multi-select base data field, each
 * row holding its material in fbasedataid) and the end material, as a filter on a material
 * property. Several start materials pick exactly those; one start material and/or an end material
 * give a range on the material number; none gives a filter that keeps every row.
 */
public class MatFromToFilter {

    public QFilter getMatFilter(DynamicObjectCollection materialFrom, DynamicObject materialTo, String matProp) {
        int size = materialFrom == null ? 0 : materialFrom.size();
        // With several start materials the end material is ignored, and the filter is by primary
        // key rather than by number.
        if (size > 1) {
            Set<Object> pks = new HashSet<>(16);
            for (int i = 0; i < size; i++) {
                pks.add(((DynamicObject) materialFrom.get(i)).getDynamicObject("fbasedataid").getPkValue());
            }
            return new QFilter(matProp, "in", pks);
        }
        // Starts from an always-true filter so the optional bounds can be ANDed onto it.
        QFilter filter = QFilter.of("1 = 1");
        if (size == 1) {
            DynamicObject from = ((DynamicObject) materialFrom.get(0)).getDynamicObject("fbasedataid");
            // Bounds compare material numbers as text and include both ends, so the order is
            // string order. For example, "A10" sorts before "A9".
            filter.and(new QFilter(matProp + ".number", ">=", from.getString("number")));
        }
        if (materialTo != null) {
            filter.and(new QFilter(matProp + ".number", "<=", materialTo.getString("number")));
        }
        return filter;
    }
}
