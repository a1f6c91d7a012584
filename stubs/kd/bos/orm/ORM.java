// Stand-in of the platform's ORM: the row meta of an entity's selected fields; DataSet rows as
// plain data objects with the same fields.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public RowMeta createRowMeta(String entity, String fields) {
        return QueryServiceHelper.queryDataSet(ORM.class.getName(), entity, fields, null, null).getRowMeta();
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        DynamicObjectType type = new DynamicObjectType("plain");
        String[] names = dataSet.getRowMeta().getFieldNames();
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Row row : dataSet) {
            DynamicObject obj = new DynamicObject(type);
            for (int i = 0; i < names.length; i++) {
                obj.set(names[i], row.get(i));
            }
            rows.add(obj);
        }
        return rows;
    }
}
