/*
 * Looks up a material's inventory info, preferring the row made by the given org and falling back
 * to any row of the material.
 */
package kd.fi.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MaterialHelper {

    /**
     * The material's inventory info (bd_materialinventoryinfo: masterid, createorg) that the org
     * made, else any of the material's; null when it has none.
     */
    public static DynamicObject getMaterialInvInf4Org(DynamicObject material, String fields, long orgId) {
        QFilter filter = new QFilter("masterid", "=", material.getPkValue());
        DynamicObject own = QueryServiceHelper.queryOne("bd_materialinventoryinfo", fields,
                new QFilter[] {filter, new QFilter("createorg", "=", orgId)});
        // The fallback reuses the masterid filter without the createorg condition, so the second
        // query runs only when the org has no row of its own.
        return own != null ? own : QueryServiceHelper.queryOne("bd_materialinventoryinfo", fields, filter.toArray());
    }
}
