/*
 * Reads one system parameter of the "qmc" application by group and key, as text, or null when it
 * is unset.
 */
package kd.qmc.qcbd.common.util;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 质量管理系统参数
 */
public class ParameterUtil {

    /**
     * 取质量管理系统参数，未设置时为空
     */
    public static String getQmcSystemProp(String group, String key) {
        Object value = SystemParamServiceHelper.getParameter("qmc", group, key);
        return value == null ? null : value.toString();
    }
}
