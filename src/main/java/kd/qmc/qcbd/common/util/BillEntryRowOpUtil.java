/*
 * Splits the quantity of one entry row across itself and rows newly made from it.
 * getRowIndexQtyMapping reads the quantities of the source row and the new rows, and returns
 * nothing when the source quantity is null or zero. setQtyValue then shares the quantity out
 * evenly and recalculates the base quantity. It needs the source row in the map, so it should run
 * only when the first method returned a non-empty result.
 */
package kd.qmc.qcbd.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.qmc.qcbd.common.model.BillEntryQtyModel;

/**
 * 分录行拆分工具
 */
public class BillEntryRowOpUtil {

    /**
     * 原行与各新行的数量、物料、单位、基本单位；原行无数量时为空
     */
    public static Map<Integer, BillEntryQtyModel> getRowIndexQtyMapping(DynamicObjectCollection entries, String qtyField, String materialField,
            String unitField, String baseUnitField, Integer srcRow, List<Integer> newRows) {
        Map<Integer, BillEntryQtyModel> result = new HashMap<>(16);
        // A null or zero source quantity returns an empty map, which also keeps setQtyValue from
        // dividing by zero.
        BigDecimal srcQty = entries.get(srcRow).getBigDecimal(qtyField);
        if (srcQty == null || srcQty.signum() == 0) {
            return result;
        }
        result.put(srcRow, toModel(entries.get(srcRow), qtyField, materialField, unitField, baseUnitField));
        for (Integer row : newRows) {
            result.put(row, toModel(entries.get(row), qtyField, materialField, unitField, baseUnitField));
        }
        return result;
    }

    private static BillEntryQtyModel toModel(DynamicObject row, String qtyField, String materialField, String unitField, String baseUnitField) {
        return new BillEntryQtyModel(row.getBigDecimal(qtyField), row.getDynamicObject(materialField),
                row.getDynamicObject(unitField), row.getDynamicObject(baseUnitField));
    }

    /**
     * 原行数量按原值精度均分到原行和新行（余数留在原行），基本数量按原行的换算比例计算
     */
    public static void setQtyValue(IFormView view, IDataModel model, Integer srcRow, List<Integer> newRows,
            Map<Integer, BillEntryQtyModel> qtyMap, String qtyField, String baseQtyField) {
        BigDecimal total = qtyMap.get(srcRow).getQty();
        BigDecimal baseTotal = BigDecimalUtil.toBigDecimal(model.getValue(baseQtyField, srcRow));
        // For example, 10.00 over two new rows is divided by three at scale 2, rounding down, so
        // each new row gets 3.33 and the source row keeps 3.34.
        BigDecimal part = total.divide(BigDecimal.valueOf(newRows.size() + 1L), total.scale(), RoundingMode.DOWN);
        // The base share keeps the source row's ratio at the base quantity's scale. For example, a
        // base of 20.0 gives 20.0 × 3.33 / 10.00 = 6.6 per new row and 6.8 on the source row.
        BigDecimal basePart = baseTotal.multiply(part).divide(total, baseTotal.scale(), RoundingMode.DOWN);
        for (Integer row : newRows) {
            model.setValue(qtyField, part, row);
            model.setValue(baseQtyField, basePart, row);
        }
        BigDecimal count = BigDecimal.valueOf(newRows.size());
        model.setValue(qtyField, total.subtract(part.multiply(count)), srcRow);
        model.setValue(baseQtyField, baseTotal.subtract(basePart.multiply(count)), srcRow);
        // Refreshes the whole view, since several rows and two fields changed.
        view.updateView();
    }
}
