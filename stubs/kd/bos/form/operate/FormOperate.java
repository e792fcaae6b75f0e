// Stand-in for the form platform (host): an operation run by a form's view.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey, String entityKey) {
        super(operateKey, entityKey);
    }
}
