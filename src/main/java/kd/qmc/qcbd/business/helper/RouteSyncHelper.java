/*
 * Copies manufacturing routes (pdm_route) into quality routes (qcbd_qmcroute). A synced route keeps
 * the source route id in srcrouteid, and each process entry keeps the source entry id in
 * route_procentryid and srcopentryid, so a later sync updates the same route and rows.
 */
package kd.qmc.qcbd.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class RouteSyncHelper {
    private static final String ENTITY_PDM_ROUTE = "pdm_route";
    private static final String ENTITY_QMCROUTE = "qcbd_qmcroute";
    private static final String PROCESSENTRY = "processentry";
    // 来源工艺路线ID
    private static final String SRCROUTEID = "srcrouteid";
    private static final String ROUTE_PROCENTRYID = "route_procentryid";
    private static final String SRCOPENTRYID = "srcopentryid";
    private static final String[] HEAD_FIELDS = {"number", "name", "createorg", "useorg"};
    private static final String[] ENTRY_FIELDS = {"operationno", "parent", "operation", "productionworkshop", "workcenter",
        "operationdesc", "entryvaliddate", "entryinvaliddate"};

    /**
     * 处理制造工艺路线业务事件
     *
     * @param businessKeys 制造工艺路线主键
     * @param operation 操作标识，delete 删除已同步的质量工艺路线，其余同步
     */
    public void dealRoute(List<String> businessKeys, String operation) {
        if (businessKeys == null || businessKeys.isEmpty()) {
            return;
        }
        if ("delete".equals(operation)) {
            List<Long> srcIds = businessKeys.stream().map(Long::valueOf).collect(Collectors.toList());
            DeleteServiceHelper.delete(ENTITY_QMCROUTE, new QFilter[] {new QFilter(SRCROUTEID, "in", srcIds)});
            return;
        }
        for (String key : businessKeys) {
            DynamicObject route = BusinessDataServiceHelper.loadSingle(Long.valueOf(key), ENTITY_PDM_ROUTE);
            if (route != null) {
                this.syncRoute(route);
            }
        }
    }

    /**
     * 同步一条制造工艺路线：已同步时更新，否则新建
     *
     * @param route 制造工艺路线
     * @return 质量工艺路线主键
     */
    public Object syncRoute(DynamicObject route) {
        DynamicObject qroute = BusinessDataServiceHelper.loadSingle(ENTITY_QMCROUTE,
            new QFilter[] {new QFilter(SRCROUTEID, "=", route.getPkValue())});
        if (qroute == null) {
            qroute = BusinessDataServiceHelper.newDynamicObject(ENTITY_QMCROUTE);
            qroute.set(SRCROUTEID, route.getPkValue());
        }
        for (String field : HEAD_FIELDS) {
            qroute.set(field, route.get(field));
        }
        // Rows already synced are kept by their source entry id, so the quality fields on them
        // (checktype, firstcheck) stay; rows whose source entry is gone are dropped.
        DynamicObjectCollection rows = qroute.getDynamicObjectCollection(PROCESSENTRY);
        Map<Long, DynamicObject> oldRows = new HashMap<>();
        for (DynamicObject row : rows) {
            oldRows.put(row.getLong(ROUTE_PROCENTRYID), row);
        }
        rows.clear();
        for (DynamicObject srcRow : route.getDynamicObjectCollection(PROCESSENTRY)) {
            DynamicObject row = oldRows.get(srcRow.getLong("id"));
            if (row == null) {
                row = rows.addNew();
            } else {
                rows.add(row);
            }
            for (String field : ENTRY_FIELDS) {
                row.set(field, srcRow.get(field));
            }
            row.set(ROUTE_PROCENTRYID, srcRow.getPkValue());
            row.set(SRCOPENTRYID, srcRow.getPkValue());
        }
        SaveServiceHelper.save(new DynamicObject[] {qroute});
        return qroute.getPkValue();
    }
}
