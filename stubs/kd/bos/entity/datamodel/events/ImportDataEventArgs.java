// Stand-in of the platform's event after imported data was put in the model.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class ImportDataEventArgs extends EventObject {
    public ImportDataEventArgs(Object source) {
        super(source);
    }
}
