/*
 * Judges a measured value by comparing it with the spec value. Qualitative items compare text, and
 * quantitative items compare numbers. The equal flag decides whether a match means qualified or
 * unqualified.
 */
package kd.qmc.qcbd.business.inspbill.project;

import java.math.BigDecimal;
import java.util.Objects;

import kd.qmc.qcbd.common.model.inspbill.project.CheckProjectCaleModel;
import kd.qmc.qcbd.common.util.BigDecimalUtil;

/**
 * 等于/不等于标准值：定量比较定量实测值与标准值的数值，定性比较定性实测值与标准值的文本
 */
public class EqualCheckProjectCaleStrategy implements ICheckProjectCaleStrategy {

    private final boolean deter;
    private final boolean equal;

    /**
     * @param deter 定性（比较文本）
     * @param equal 相等为合格；否则不相等为合格
     */
    public EqualCheckProjectCaleStrategy(boolean deter, boolean equal) {
        this.deter = deter;
        this.equal = equal;
    }

    @Override
    public String judgmentResultMain(CheckProjectCaleModel model) {
        boolean same;
        if (deter) {
            // Exact text match; a null spec and a null measured text count as the same.
            same = Objects.equals(model.getSpecValue(), model.getMeasuredValDeter());
        } else {
            BigDecimal measured = model.getMeasuredValRat();
            if (null == measured) {
                return null;
            }
            // compareTo ignores scale, so a spec of "1.50" matches 1.5. A blank spec compares as
            // 0, and non-numeric spec text throws NumberFormatException.
            same = measured.compareTo(BigDecimalUtil.toBigDecimal(model.getSpecValue())) == 0;
        }
        // For example, with "≠" (equal false) and a matching value, same is true, so the result is
        // UNQUALIFIED.
        return same == equal ? QUALIFIED : UNQUALIFIED;
    }
}
