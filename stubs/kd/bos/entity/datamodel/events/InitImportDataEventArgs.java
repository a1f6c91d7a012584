// Stand-in of the platform's event before imported data is put in the model.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class InitImportDataEventArgs extends EventObject {
    public InitImportDataEventArgs(Object source) {
        super(source);
    }
}
