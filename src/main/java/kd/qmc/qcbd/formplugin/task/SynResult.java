/*
 * One route the sync could not copy: its number and the reason. The task hands a list of these back
 * as JSON, and the result form qcbd_synresult shows them by number and reason.
 */
package kd.qmc.qcbd.formplugin.task;

import java.io.Serializable;

public class SynResult implements Serializable {
    private static final long serialVersionUID = 1L;
    // 工艺路线编码
    private String number;
    // 失败原因
    private String reason;

    public SynResult() {
    }

    public SynResult(String number, String reason) {
        this.number = number;
        this.reason = reason;
    }

    public String getNumber() {
        return number;
    }

    public String getReason() {
        return reason;
    }
}
