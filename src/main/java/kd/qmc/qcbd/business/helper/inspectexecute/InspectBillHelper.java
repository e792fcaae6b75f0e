/*
 * Works out which extra standard-entry fields should follow a standard onto a form's
 * inspection-item rows. itemRowType finds the entry on the form that has stdentryid. The standard
 * entry's properties are then filtered to plain fields that this entry also has and that the
 * standard fill does not already copy. The result maps each standard entry id to those values and
 * is meant for the customProps argument of InspectStdHelper.setRow.
 */
package kd.qmc.qcbd.business.helper.inspectexecute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.qmc.qcbd.common.model.InspectProjModel;

/**
 * 检验单据助手
 */
public class InspectBillHelper {

    /**
     * Marker field used to tell which entry of the form holds the inspection-item rows.
     */
    private static final String STDENTRYID = "stdentryid";

    /**
     * 检验标准分录的其他带出字段：表单检验项目行（含 stdentryid 的分录）也有、且不是标准带出字段的字段值
     *
     * @param std      检验标准，为空时返回空
     * @param entityId 表单标识
     * @return 标准分录ID -> 字段值
     */
    public static Map<Long, Map<String, Object>> getStdEntryCustomProp(DynamicObject std, String entityId) {
        // Callers always get a map, never null; it is empty when there is no standard or no
        // matching entry.
        Map<Long, Map<String, Object>> result = new HashMap<>();
        if (std == null) {
            return result;
        }
        DynamicObjectCollection stdEntrys = std.getDynamicObjectCollection("entryentity");
        DynamicObjectType itemType = itemRowType(entityId);
        if (itemType == null) {
            return result;
        }
        // The model is built only for its list of field names, which setRow already copies, so
        // these are left out here.
        List<String> stdFields = new InspectProjModel(false).getFields();
        DynamicObjectType stdEntryType = stdEntrys.getDynamicObjectType();
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty p : stdEntryType.getProperties()) {
            String name = p.getName();
            // Skips nested entries, refid fields, the primary key, seq, and fields the standard
            // fill already writes.
            if (p instanceof EntryProp || "refid".equals(((DynamicProperty) p).getFieldType())
                    || p == stdEntryType.getPrimaryKey() || "seq".equals(name) || stdFields.contains(name)) {
                continue;
            }
            // Keeps only names the item row type also has, so the later setter calls never target
            // a missing property.
            if (itemType.getProperty(name) != null) {
                fields.add(name);
            }
        }
        for (DynamicObject stdEntry : stdEntrys) {
            Map<String, Object> values = new HashMap<>();
            fields.forEach(f -> values.put(f, stdEntry.get(f)));
            // Every standard entry gets a map, even when no extra field qualifies; the key matches
            // the one setRow looks up.
            result.put(stdEntry.getLong("id"), values);
        }
        return result;
    }

    /** 表单中含 stdentryid 的分录 */
    private static DynamicObjectType itemRowType(String entityId) {
        // Returns the first entity found that has stdentryid, so if several entities have it, the
        // iteration order of getAllEntities decides which one is used.
        for (EntityType entity : MetadataServiceHelper.getDataEntityType(entityId).getAllEntities().values()) {
            if (entity.getProperty(STDENTRYID) != null) {
                return entity;
            }
        }
        return null;
    }
}
