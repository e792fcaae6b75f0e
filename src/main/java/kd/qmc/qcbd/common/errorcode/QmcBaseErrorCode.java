/*
 * Turns an error type into an ErrorCode that carries a fixed code and a localized message loaded
 * from the qmc-qcbd-common resources.
 */
package kd.qmc.qcbd.common.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.qmc.qcbd.common.enums.ErrorTypeEnum;

/**
 * 质量基础资料错误码
 */
public class QmcBaseErrorCode {

    private static final String SYSTEM_TYPE = "qmc-qcbd-common";

    public static ErrorCode getErrorInfo(ErrorTypeEnum type) {
        // A null type throws NullPointerException from the switch.
        switch (type) {
            case MSG_Synroute_Perm:
                return new ErrorCode("qmc.qcbd.synroute.perm",
                        ResManager.loadKDString("无“手工同步工艺路线”权限，请联系管理员。", "QmcBaseErrorCode_0", SYSTEM_TYPE));
            case Msg_NoSampId:
                return new ErrorCode("qmc.qcbd.nosampid",
                        ResManager.loadKDString("请先选择样本。", "QmcBaseErrorCode_1", SYSTEM_TYPE));
            default:
                // Both current constants return above; this branch is reached only by a constant
                // with no case here.
                throw new IllegalArgumentException(String.valueOf(type));
        }
    }
}
