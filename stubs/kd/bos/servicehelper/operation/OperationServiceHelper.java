// Stand-in of the platform's operation service: runs an operation on stored objects by id. The registry's own
// logic of the entity's operation (<entity>.op.<key>) runs first; then the platform's part: audit and unaudit set
// the bill status (C, A) and save, delete removes. A failure of one object is reported in the result.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.orm.impl.Store;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operateKey, String entity, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        for (Object pk : pks) {
            DynamicObject data = Store.load(entity, pk);
            if (data == null) {
                result.addError(pk, "No " + entity + " " + pk);
                continue;
            }
            try {
                Host.runOperation(entity, operateKey, data, option);
                if ("audit".equals(operateKey) || "unaudit".equals(operateKey)) {
                    data.set("billstatus", "audit".equals(operateKey) ? "C" : "A");
                    Store.save(data);
                } else if ("save".equals(operateKey)) {
                    Store.save(data);
                } else if ("delete".equals(operateKey)) {
                    Store.delete(entity, pk);
                }
            } catch (RuntimeException e) {
                result.addError(pk, e.getMessage());
            }
        }
        return result;
    }

    /** The same on objects the caller holds (a form's data): save writes them as they are. */
    public static OperationResult executeOperate(String operateKey, String entity, DynamicObject[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject data : objs) {
            try {
                Host.runOperation(entity, operateKey, data, option);
                if ("save".equals(operateKey)) {
                    Store.save(data);
                }
            } catch (RuntimeException e) {
                result.addError(data.getPkValue(), e.getMessage());
            }
        }
        return result;
    }
}
