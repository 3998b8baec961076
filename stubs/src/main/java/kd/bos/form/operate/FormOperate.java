// Host stand-in: an operation started on a form, the source of its operation events.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
