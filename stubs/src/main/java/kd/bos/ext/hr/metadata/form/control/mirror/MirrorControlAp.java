// Host stand-in: the designer element of a mirror control.
package kd.bos.ext.hr.metadata.form.control.mirror;

import kd.bos.metadata.form.ControlAp;

public class MirrorControlAp extends ControlAp<Object> {
    private MirrorFieldParam mirrorParam;

    public MirrorFieldParam getMirrorParam() {
        return mirrorParam;
    }

    public void setMirrorParam(MirrorFieldParam mirrorParam) {
        this.mirrorParam = mirrorParam;
    }
}
