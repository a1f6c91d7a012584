// Stand-in of the platform's base data service: base data of an entity that an org may use (all
// of it here), with the selected fields.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {
    public static DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String fields) {
        return QueryServiceHelper.query(entity, fields, new QFilter[] {filter});
    }
}
