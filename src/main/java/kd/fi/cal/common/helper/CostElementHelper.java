package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost elements and their sub-elements (cad_subelement: number, element, enable, type "1" for
 * material).
 */
public class CostElementHelper {

    /**
     * The ids of the disabled sub-elements.
     */
    public static Set<Long> getDisableSubElement() {
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cad_subelement", "id", new QFilter("enable", "=", "0").toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * Every sub-element with its element, {sub-element id, element id}, by number.
     */
    public static List<Long[]> getAllCostEle4InitBill() {
        List<Long[]> elements = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_subelement", "id,element", null, "number")) {
            elements.add(new Long[] {row.getLong("id"), row.getLong("element")});
        }
        return elements;
    }

    /**
     * The first enabled material sub-element with its element, {sub-element id, element id};
     * {0, 0} when there is none.
     */
    public static Long[] getDefaultMaterialElements() {
        QFilter filter = new QFilter("type", "=", "1");
        filter.and("enable", "=", "1");
        List<DynamicObject> rows = QueryServiceHelper.query("cad_subelement", "id,element", filter.toArray(), "number");
        return rows.isEmpty() ? new Long[] {0L, 0L} : new Long[] {rows.get(0).getLong("id"), rows.get(0).getLong("element")};
    }
}
