/*
 * Reads which calc dimension fields a material's inventory info for one storage org keeps out of
 * automatic filling, as a comma-joined string.
 */
package kd.fi.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MaterialNoUpdateFieldHelper {

    /**
     * The calc dimension fields that the material's inventory info of the storage org keeps out
     * of automatic filling (noupdatecalfield, field names joined by commas); empty when none.
     */
    public static String getNoupdateCalfieldBymateStoraId(long materialId, Long storageOrgId) {
        DynamicObject info = QueryServiceHelper.queryOne("bd_materialinventoryinfo", "noupdatecalfield",
                new QFilter[] {new QFilter("masterid", "=", materialId), new QFilter("createorg", "=", storageOrgId)});
        // A missing info row and a null field both come back as the empty string, so callers can
        // split or search the result without a null check.
        return info == null || info.getString("noupdatecalfield") == null ? "" : info.getString("noupdatecalfield");
    }
}
