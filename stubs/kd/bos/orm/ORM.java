// Stand-in of the platform's ORM: the row meta of an entity's selected fields.
package kd.bos.orm;

import kd.bos.algo.RowMeta;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public RowMeta createRowMeta(String entity, String fields) {
        return QueryServiceHelper.queryDataSet(ORM.class.getName(), entity, fields, null, null).getRowMeta();
    }
}
