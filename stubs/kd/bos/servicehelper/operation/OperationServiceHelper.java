// Stand-in of the platform's operation service: runs an operation on objects through the host's
// operation registry (the entity's service logic, then the store for save).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operateKey, String entity, DynamicObject[] objs, OperateOption option) {
        return Host.executeOperate(operateKey, entity, objs, option);
    }
}
