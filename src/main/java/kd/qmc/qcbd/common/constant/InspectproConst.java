/*
 * Drop-down values of the inspection plan setup type.
 */
package kd.qmc.qcbd.common.constant;

/**
 * 检验方案常量
 */
public class InspectproConst {

    /**
     * 设置方式：物料、物料分类（setuptype 下拉值）
     */
    public enum SETUPENUM {
        /**
         * The stored drop-down value is the string passed here, not the constant name.
         */
        MAT("A"),
        MATTYPE("B");

        private final String value;

        SETUPENUM(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
