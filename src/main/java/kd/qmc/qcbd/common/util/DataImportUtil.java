/*
 * Fills base-data primary keys into import rows by number, and records per-row import warnings.
 * newAddKeyId runs at most one query per distinct entity, org and number key, and keeps each
 * result in the caller's cache. cancelAfterImport puts a row's warning list into the event's
 * cancel messages, keyed by row index.
 */
package kd.qmc.qcbd.common.util;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 引入工具
 */
public class DataImportUtil {

    /**
     * 按编码为引入行补充基础资料主键 id，同编码优先取该创建组织的资料；查过的编码记在缓存中
     */
    public static void newAddKeyId(List<Map> rows, String orgNumber, String entity, Map<Object, Object> cache) {
        // The creating organisation is selected and compared only when the entity has a createorg
        // property; otherwise the first id the query returns is kept.
        boolean hasOrg = EntityMetadataCache.getDataEntityType(entity).getProperty("createorg") != null;
        for (Map row : rows) {
            if (row == null || row.get("number") == null) {
                continue;
            }
            Object number = row.get("number");
            String cacheKey = entity + "#" + orgNumber + "#" + number;
            if (!cache.containsKey(cacheKey)) {
                Object id = null;
                for (DynamicObject obj : QueryServiceHelper.query(entity, hasOrg ? "id,createorg.number" : "id",
                        new QFilter[]{new QFilter("number", "=", number)})) {
                    // The first record's id is kept unless a record created by orgNumber's
                    // organisation comes later. For example, ids 5 (org X) then 7 (org O1) with
                    // orgNumber O1 give 7; if several match, the last one wins.
                    if (id == null || hasOrg && orgNumber != null && orgNumber.equals(obj.get("createorg.number"))) {
                        id = obj.get("id");
                    }
                }
                // A null id is cached as well, so a number that matched nothing is not queried
                // again.
                cache.put(cacheKey, id);
            }
            // A row whose number matched nothing keeps whatever id it already had.
            if (cache.get(cacheKey) != null) {
                row.put("id", cache.get(cacheKey));
            }
        }
    }

    /**
     * 记录引入行的警告信息，由引入报告给出；无警告时不处理
     */
    public static void cancelAfterImport(ImportDataEventArgs e, List<String> warnings, int rowIndex) {
        if (warnings == null || warnings.isEmpty()) {
            return;
        }
        // Any list already stored for this row index is replaced, not merged.
        e.getCancelMessages().put(rowIndex, warnings);
    }
}
