/*
 * Shows an ErrorCode on a form as an error notification.
 */
package kd.qmc.qcbd.common.errorcode;

import kd.bos.exception.ErrorCode;
import kd.bos.form.IFormView;

/**
 * 错误码提示
 */
public class QmcErrorCodeUtils {

    public static void showMessge(IFormView view, ErrorCode errorCode) {
        // Only the message text reaches the user; the code string is not shown.
        view.showErrorNotification(errorCode.getMessage());
    }
}
