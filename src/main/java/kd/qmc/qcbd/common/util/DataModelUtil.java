/*
 * Reads and clears the sub-entry collection under one row of an entry. When the parent row is
 * missing, reads return a new empty collection tied to no row, so clearing it changes no data but
 * the sub-entry is still refreshed.
 */
package kd.qmc.qcbd.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 数据模型子分录工具
 */
public class DataModelUtil {

    /**
     * 分录某行的子分录
     */
    public static DynamicObjectCollection getSubEntry(IDataModel model, String entry, String subEntry, int parentRow) {
        DynamicObject parent = model.getEntryRowEntity(entry, parentRow);
        return parent == null ? new DynamicObjectCollection() : parent.getDynamicObjectCollection(subEntry);
    }

    /**
     * 清空分录某行的子分录并刷新
     */
    public static void deleteSubEntry(IDataModel model, IFormView view, String entry, String subEntry, int parentRow) {
        getSubEntry(model, entry, subEntry, parentRow).clear();
        view.updateView(subEntry);
    }
}
