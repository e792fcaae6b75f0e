/*
 * Builds a filter on bos_user id, taking the users that have an entryentity row whose dpt equals
 * orgId.
 */
package kd.qmc.qcbd.common.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 用户工具
 */
public class UserUtil {

    /**
     * 组织下的用户过滤条件（bos_user 的 id）
     */
    public static QFilter getQualityOrgUserByOrgid(Long orgId) {
        List<Object> userIds = QueryServiceHelper.query("bos_user", "id",
                new QFilter[]{new QFilter("entryentity.dpt", "=", orgId)})
                .stream().map(user -> user.get("id")).distinct().collect(Collectors.toList());
        return new QFilter("id", "in", userIds);
    }
}
