package kd.fi.cal.common.helper;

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
}
