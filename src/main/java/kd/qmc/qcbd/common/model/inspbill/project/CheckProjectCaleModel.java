/*
 * Carries the inputs for judging one inspection item: its limits and spec value from the standard,
 * plus the sample's text and numeric measurements. The strategies read from it.
 */
package kd.qmc.qcbd.common.model.inspbill.project;

import java.math.BigDecimal;

/**
 * 检验项目判定参数：项目的指标类型、匹配标志、标准值、上下限，样本的定性与定量实测值
 */
public class CheckProjectCaleModel {

    private final String normType;
    private final String matchFlag;
    private final String specValue;
    private final BigDecimal topValue;
    private final BigDecimal downValue;
    /**
     * Text measurement used when the item is qualitative.
     */
    private final String measuredValDeter;
    /**
     * Numeric measurement; when it is null, the quantitative checks return null instead of a
     * judgment.
     */
    private final BigDecimal measuredValRat;

    public CheckProjectCaleModel(String normType, String matchFlag, String specValue, BigDecimal topValue,
                                 BigDecimal downValue, String measuredValDeter, BigDecimal measuredValRat) {
        this.normType = normType;
        this.matchFlag = matchFlag;
        this.specValue = specValue;
        this.topValue = topValue;
        this.downValue = downValue;
        this.measuredValDeter = measuredValDeter;
        this.measuredValRat = measuredValRat;
    }

    /**
     * Kept as text; the equal rule parses it for quantitative items and compares it as-is for
     * qualitative ones.
     */
    public String getSpecValue() {
        return specValue;
    }

    public BigDecimal getTopValue() {
        return topValue;
    }

    public BigDecimal getDownValue() {
        return downValue;
    }

    public String getMeasuredValDeter() {
        return measuredValDeter;
    }

    public BigDecimal getMeasuredValRat() {
        return measuredValRat;
    }
}
