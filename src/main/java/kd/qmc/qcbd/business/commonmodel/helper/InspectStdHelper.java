/*
 * Fills the rows of an inspection-item entry from one of two sources: items picked in an F7 list,
 * or the entries of an inspection standard. checkItemAfterF7 loads the picked items in one cache
 * call and writes the first hit into the current row, or into a new row when the index is not a
 * valid row. Every later hit gets its own new row. setProjEntryByStd adds one row per standard
 * entry and hands each row to setRow, which copies the standard fields and then any extra values.
 * The target field names always come from the InspectProjModel passed in, so one helper can serve
 * forms whose rows use a different unit field.
 */
package kd.qmc.qcbd.business.commonmodel.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.qmc.qcbd.common.model.InspectProjModel;

/**
 * 检验标准助手：检验项目F7、检验标准带出检验项目行
 */
public class InspectStdHelper {

    /**
     * Base data loaded for the picked rows; its checkmethod, normtype and unit values are copied
     * onto each written row.
     */
    private static final String ENTITY_ITEMS = "qcbd_inspectionitems";

    /**
     * F7选择检验项目：第一个写入当前行，其余各写入一个新行，并带出检验项目的检验方法、指标类型和计量单位
     *
     * @param curRow       当前行索引
     * @param selectedRows 选中的检验项目
     * @param itemRows     检验项目行
     * @param projModel    行字段模型
     * @return 写入的行
     */
    public static DynamicObjectCollection checkItemAfterF7(int curRow, ListSelectedRowCollection selectedRows,
            DynamicObjectCollection itemRows, InspectProjModel projModel) {
        // Collects only the rows this call wrote, in selection order, using the row type of
        // itemRows.
        DynamicObjectCollection filled = new DynamicObjectCollection(itemRows.getDynamicObjectType(), null);
        Map<String, DynamicObject> items = new HashMap<>();
        // Keys are the string form of the primary key, so the lookup at the next loop still
        // matches if the selected row holds the key as a different type than the loaded object.
        for (DynamicObject item : BusinessDataServiceHelper.loadFromCache(selectedRows.getPrimaryKeyValues(), ENTITY_ITEMS).values()) {
            items.put(String.valueOf(item.getPkValue()), item);
        }
        // Loops over the selection rather than the map, so rows are written in the order the user
        // picked, not in HashMap order.
        for (ListSelectedRow selectedRow : selectedRows) {
            DynamicObject item = items.get(String.valueOf(selectedRow.getPrimaryKeyValue()));
            // A picked key with no loaded item takes no row, so a later hit can still land in the
            // current row.
            if (item == null) {
                continue;
            }
            DynamicObject row;
            // Only the first written item reuses the current row. For example, with curRow -1 or
            // curRow equal to the row count, every item gets a new row.
            if (filled.isEmpty() && curRow >= 0 && curRow < itemRows.size()) {
                row = itemRows.get(curRow);
                // Only a reused row can hold values from an earlier item, so clearing is limited
                // to it.
                if (projModel.isClearOld()) {
                    clearOld(row, projModel);
                }
            } else {
                row = itemRows.addNew();
            }
            row.set(projModel.getCheckItems(), item);
            row.set(projModel.getCheckMethod(), item.get("checkmethod"));
            row.set(projModel.getNormType(), item.get("normtype"));
            row.set(projModel.getUnitField(), item.get("unit"));
            filled.add(row);
        }
        return filled;
    }

    /**
     * Sets to null each listed field the row type has; containsProperty skips fields the row lacks
     * instead of failing. Item, method, normtype and unit are left out because the caller
     * overwrites them right after.
     */
    private static void clearOld(DynamicObject row, InspectProjModel m) {
        for (String field : new String[]{m.getCheckBasis(), m.getCheckInstruct(), m.getCheckFreq(), m.getMatchFlag(),
                m.getSpecValue(), m.getTopValue(), m.getDownValue(), m.getStdEntryId()}) {
            if (row.containsProperty(field)) {
                row.set(field, null);
            }
        }
    }

    /**
     * 按检验标准的分录生成检验项目行，每个分录一行
     *
     * @param std         检验标准，为空时不生成
     * @param itemRows    检验项目行
     * @param projModel   行字段模型
     * @param append      true：保留已有行，在其后追加；false：先清空已有行
     * @param customProps 标准分录ID对应的其他带出字段值
     */
    public static void setProjEntryByStd(DynamicObject std, DynamicObjectCollection itemRows, InspectProjModel projModel,
            boolean append, Map<Long, Map<String, Object>> customProps) {
        // The clear runs before the null check, so a null standard with append false leaves no
        // rows at all.
        if (!append) {
            itemRows.clear();
        }
        if (std == null) {
            return;
        }
        // One row is added per entry of the standard's entryentity collection, in that
        // collection's order.
        for (DynamicObject stdEntry : std.getDynamicObjectCollection("entryentity")) {
            DynamicObject row = itemRows.addNew();
            // After addNew the new row is the last one, so size minus one is its index. For
            // example, appending to three rows gives index 3 and seq 4.
            setRow(projModel, stdEntry, row, itemRows.size() - 1, customProps);
        }
    }

    /**
     * 按检验标准分录刷新一个检验项目行
     *
     * @param projModel   行字段模型
     * @param stdEntry    检验标准分录
     * @param itemRow     检验项目行
     * @param row         行索引（行号为其加一）
     * @param customProps 标准分录ID对应的其他带出字段值
     */
    public static void setRow(InspectProjModel projModel, DynamicObject stdEntry, DynamicObject itemRow, int row,
            Map<Long, Map<String, Object>> customProps) {
        itemRow.set(projModel.getCheckItems(), stdEntry.get("checkitems"));
        itemRow.set(projModel.getCheckMethod(), stdEntry.get("checkmethod"));
        itemRow.set(projModel.getCheckBasis(), stdEntry.get("checkbasis"));
        itemRow.set(projModel.getCheckInstruct(), stdEntry.get("checkinstruct"));
        itemRow.set(projModel.getCheckFreq(), stdEntry.get("checkfreq"));
        itemRow.set(projModel.getNormType(), stdEntry.get("normtype"));
        itemRow.set(projModel.getMatchFlag(), stdEntry.get("matchflag"));
        itemRow.set(projModel.getSpecValue(), stdEntry.get("specvalue"));
        itemRow.set(projModel.getTopValue(), stdEntry.get("topvalue"));
        itemRow.set(projModel.getDownValue(), stdEntry.get("downvalue"));
        itemRow.set(projModel.getUnitField(), stdEntry.get("unit"));
        // Links the row back to its standard entry; the customProps map is keyed by the same id.
        itemRow.set(projModel.getStdEntryId(), stdEntry.getPkValue());
        // seq is written only when the row type has it, so rows without a seq field still work.
        if (itemRow.containsProperty("seq")) {
            itemRow.set("seq", row + 1);
        }
        // Extra values are applied last, so they overwrite any standard field copied above that
        // has the same name.
        Map<String, Object> props = customProps == null ? null : customProps.get(stdEntry.getLong("id"));
        if (props != null) {
            props.forEach(itemRow::set);
        }
    }
}
