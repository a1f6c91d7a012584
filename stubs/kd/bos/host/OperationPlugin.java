// Stand-in host's hook for an operation's own service logic: the registry names one per entity
// and operation key (<entity>.op.<key>); the host runs it before the platform's part of the
// operation (for save: the write to the store).
package kd.bos.host;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

public interface OperationPlugin {
    void execute(String operateKey, DynamicObject dataEntity, OperateOption option);
}
