package kd.fi.cal.common.helper;

import java.util.Set;
import java.util.List;
import java.util.HashSet;
import java.util.ArrayList;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost elements (cad_elementdetail pairs an element with its sub-elements).
 */
public class CostElementHelper {

    /**
     * The default material pair {sub-element, element}: the pair of the sub-element marked as the
     * material default (cad_subelement.ismaterialdefault); nulls when there is none.
     */
    public static Long[] getDefaultMaterialElements() {
        DynamicObject pair = QueryServiceHelper.queryOne("cad_elementdetail", "element,subelement",
                new QFilter("subelement.ismaterialdefault", "=", true).toArray());
        return pair == null ? new Long[2] : new Long[] {pair.getLong("subelement"), pair.getLong("element")};
    }

    /**
     * The ids of the disabled sub-elements (cad_subelement.enable).
     */
    public static Set<Long> getDisableSubElement() {
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cad_elementdetail", "subelement",
                new QFilter("subelement.enable", "=", "0").toArray())) {
            ids.add(row.getLong("subelement"));
        }
        return ids;
    }

    /**
     * Every pair {sub-element, element}, by sub-element number.
     */
    public static List<Long[]> getAllCostEle4InitBill() {
        List<Long[]> pairs = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_elementdetail", "element,subelement", null, "subelement.number")) {
            pairs.add(new Long[] {row.getLong("subelement"), row.getLong("element")});
        }
        return pairs;
    }
}
