/*
 * Maps each constant to its business type code, which uses a hyphen where the name uses an
 * underscore.
 */
package kd.qmc.qcbd.common.enums;

/**
 * 质量业务类型，值为业务类型编码
 */
public enum BizTypeEnum {
    QCP_001("QCP-001"),
    QCPP_001("QCPP-001"),
    QCPP_003("QCPP-003"),
    QCPP_004("QCPP-004");

    private final String value;

    BizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
