// Stand-in of the platform's bill data model: a form data model that loads a stored bill by its
// primary key.
package kd.bos.mvc.bill;

import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.impl.Store;

public class BillModel extends FormDataModel {
    private Object pkValue;

    public BillModel(DynamicObject dataEntity, Consumer<PropertyChangedArgs> listener) {
        super(dataEntity, listener);
    }

    public void setPKValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    public Object getPKValue() {
        return pkValue;
    }

    /** Shows the stored bill of that key in place of the current data. */
    public void load(Object pk) {
        DynamicObject stored = Store.load(getDataEntityType().getName(), pk);
        if (stored != null) {
            setDataEntity(stored);
        }
    }
}
