package kd.qmc.qcbd.business.inspbill.project;

import kd.qmc.qcbd.common.model.inspbill.project.CheckProjectCaleModel;

/**
 * 检验项目实测值判定策略
 */
public interface ICheckProjectCaleStrategy {

    /** 判定结果 measuredval_judge_t 的下拉值：合格 */
    String QUALIFIED = "A";
    /** 判定结果 measuredval_judge_t 的下拉值：不合格 */
    String UNQUALIFIED = "B";

    /**
     * 判定实测值，返回合格或不合格的下拉值
     */
    String judgmentResultMain(CheckProjectCaleModel model);
}
