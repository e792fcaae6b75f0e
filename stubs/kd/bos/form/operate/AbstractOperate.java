// Stand-in for the form platform (host): an operation of a form.
package kd.bos.form.operate;

public abstract class AbstractOperate {
    private final String operateKey;

    protected AbstractOperate(String operateKey, String entityKey) {
        this.operateKey = operateKey;
    }

    private final kd.bos.dataentity.OperateOption option = kd.bos.dataentity.OperateOption.create();

    public kd.bos.dataentity.OperateOption getOption() {
        return option;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
