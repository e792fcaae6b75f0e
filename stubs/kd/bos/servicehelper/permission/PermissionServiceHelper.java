// Stand-in for the form platform (host): permission checks; grants the permission items listed in System property kd.perm.granted (comma separated), refuses others.
package kd.bos.servicehelper.permission;

import java.util.Arrays;

public class PermissionServiceHelper {
    public static int checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
        return Arrays.asList(System.getProperty("kd.perm.granted", "").split(",")).contains(permItemId) ? 1 : 0;
    }
}
