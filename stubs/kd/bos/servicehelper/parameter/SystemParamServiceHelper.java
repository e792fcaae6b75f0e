// Stand-in for the form platform (host): system parameters of an application, read from System properties qmc.param.<group>.<key> (unset: null).
package kd.bos.servicehelper.parameter;

public class SystemParamServiceHelper {
    public static Object getParameter(String appNumber, String group, String key) {
        return System.getProperty(appNumber + ".param." + group + "." + key);
    }
}
