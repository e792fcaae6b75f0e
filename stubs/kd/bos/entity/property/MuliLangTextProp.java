// Stand-in for the form platform (host): a multi-language text field (kept in the <table>_l table; GL also on the main table).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MuliLangTextProp extends DynamicProperty {
    private boolean gl;

    public MuliLangTextProp(String name) {
        super(name, ILocaleString.class);
    }

    public boolean isGL() {
        return gl;
    }

    public void setGL(boolean gl) {
        this.gl = gl;
    }
}
