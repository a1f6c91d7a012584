// Stand-in of the platform's ORM: turns DataSet rows into plain data objects with the same fields.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ORM {
    public static ORM create() {
        return new ORM();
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
