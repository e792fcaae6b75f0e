package kd.qmc.qcbd.common.enums;

/**
 * 错误类型
 */
public enum ErrorTypeEnum {
    /** 无手工同步工艺路线权限 */
    MSG_Synroute_Perm,
    /** 未选择样本 */
    Msg_NoSampId
}
