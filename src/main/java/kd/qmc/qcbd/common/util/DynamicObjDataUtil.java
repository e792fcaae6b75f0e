/*
 * Typed reads of data-model fields that do not fail on a wrong type. A null value, or a value of
 * another type, gives false for booleans, null for objects and collections, and "" for strings.
 */
package kd.qmc.qcbd.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 数据模型取值工具：按类型取值，类型不符或为空时给出空值
 */
public class DynamicObjDataUtil {

    public static boolean getDataModelBooleanData(IDataModel model, String key) {
        Object value = model.getValue(key);
        // instanceof is false for null, so an unset field reads as false.
        return value instanceof Boolean && (Boolean) value;
    }

    public static DynamicObject getDataModelDynamicObjectData(IDataModel model, String key) {
        Object value = model.getValue(key);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public static DynamicObject getDataModelDynamicObjectData(IDataModel model, String key, int row) {
        Object value = model.getValue(key, row);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public static DynamicObjectCollection getDataModelDynamicObjectCollectionData(IDataModel model, String key) {
        Object value = model.getValue(key);
        return value instanceof DynamicObjectCollection ? (DynamicObjectCollection) value : null;
    }

    public static String getDataModelStringData(IDataModel model, String key) {
        Object value = model.getValue(key);
        // Any non-null value is turned into text through toString, so a number 12 gives "12"
        // rather than being refused.
        return value == null ? "" : value.toString();
    }
}
