// Stand-in of the platform's operation message: one error of an operation on one object.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    Object getPkValue();

    String getMessage();
}
