// Stand-in of the platform's form operation: its key and the option handed to the operation.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey) {
        super(operateKey);
    }
}
