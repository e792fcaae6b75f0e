/*
 * Judges a quantitative measured value against the lower and upper limits. Each end is inclusive
 * or exclusive as set at construction, and a missing measured value gives no result.
 */
package kd.qmc.qcbd.business.inspbill.project;

import java.math.BigDecimal;

import kd.qmc.qcbd.common.model.inspbill.project.CheckProjectCaleModel;

/**
 * 定量实测值在下限与上限之间为合格，两端按匹配标志为闭区间或开区间
 */
public class RangeCheckProjectCaleStrategy implements ICheckProjectCaleStrategy {

    private final boolean downClosed;
    private final boolean topClosed;

    public RangeCheckProjectCaleStrategy(boolean downClosed, boolean topClosed) {
        this.downClosed = downClosed;
        this.topClosed = topClosed;
    }

    @Override
    public String judgmentResultMain(CheckProjectCaleModel model) {
        BigDecimal measured = model.getMeasuredValRat();
        if (null == measured) {
            return null;
        }
        // A null limit throws NullPointerException here, so both limits must be set.
        int toDown = measured.compareTo(model.getDownValue());
        int toTop = measured.compareTo(model.getTopValue());
        // For example, with "( ]", down 1 and top 2: 1 is rejected, 1.5 and 2 pass, and 2.1 is
        // rejected.
        boolean inside = (downClosed ? toDown >= 0 : toDown > 0) && (topClosed ? toTop <= 0 : toTop < 0);
        return inside ? QUALIFIED : UNQUALIFIED;
    }
}
