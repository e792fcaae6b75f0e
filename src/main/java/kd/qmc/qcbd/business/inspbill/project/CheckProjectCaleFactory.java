/*
 * Picks the rule that judges a measured value from the match flag code and the indicator type.
 * Flags "=" and "≠" compare with the spec value. The four interval flags use a range check on
 * quantitative items and plain text equality on qualitative ones. Unknown flags give no rule.
 */
package kd.qmc.qcbd.business.inspbill.project;

import kd.qmc.qcbd.common.constant.basedata.inspectstd.InspectstdConst;

/**
 * 按匹配标志编码与指标类型给出实测值判定策略
 */
public class CheckProjectCaleFactory {

    /**
     * Created eagerly; the factory holds no state, so one shared instance is enough.
     */
    private static final CheckProjectCaleFactory INSTANCE = new CheckProjectCaleFactory();

    private CheckProjectCaleFactory() {
    }

    public static CheckProjectCaleFactory getInstance() {
        return INSTANCE;
    }

    /**
     * 定性（B）比较文本，"≠" 时不相等为合格，其余标志相等为合格；定量按标志比较标准值或上下限。
     * 未知的匹配标志没有策略，返回 null。
     */
    public ICheckProjectCaleStrategy getCkProjectStrategy(String matchFlagNumber, String normType) {
        // Only the exact name "B" counts as qualitative; "A", null or any other text is treated as
        // quantitative.
        boolean deter = InspectstdConst.NORMTYPEENUM.B.name().equals(normType);
        // A null match flag code throws NullPointerException from the string switch.
        switch (matchFlagNumber) {
            case "=":
                return new EqualCheckProjectCaleStrategy(deter, true);
            case "≠":
                return new EqualCheckProjectCaleStrategy(deter, false);
            // "[" and "]" mean a closed end, "(" and ")" an open one. For example, "[ )" with
            // bounds 1.0 and 2.0 accepts 1.0 and rejects 2.0.
            case "[ ]":
                return deter ? new EqualCheckProjectCaleStrategy(true, true) : new RangeCheckProjectCaleStrategy(true, true);
            case "( )":
                return deter ? new EqualCheckProjectCaleStrategy(true, true) : new RangeCheckProjectCaleStrategy(false, false);
            case "[ )":
                return deter ? new EqualCheckProjectCaleStrategy(true, true) : new RangeCheckProjectCaleStrategy(true, false);
            case "( ]":
                return deter ? new EqualCheckProjectCaleStrategy(true, true) : new RangeCheckProjectCaleStrategy(false, true);
            default:
                return null;
        }
    }
}
