/*
 * Form helpers for entry grids and F7 fields. They cover using the first F7 pick as the input key,
 * moving the grid selection up or down with a tip and a cancel at either end, and setting a cell
 * without change events.
 */
package kd.qmc.qcbd.common.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.AfterF7SelectEvent;

/**
 * 控件工具
 */
public class ControlUtil {

    private static final String SYSTEM_TYPE = "qmc-qcbd-common";

    /**
     * F7 返回后，以所选第一行的主键作为录入值
     */
    public static void setAfterF7InputPk(AfterF7SelectEvent e) {
        ListSelectedRowCollection rows = e.getListSelectedRowCollection();
        // A null or empty selection leaves the input key as it was.
        if (rows != null && !rows.isEmpty()) {
            e.setInputPk(rows.get(0).getPrimaryKeyValue());
        }
    }

    /**
     * 上一行：已是第一行时提示并取消操作
     */
    public static void preEntryBeforeDoOpr(BeforeDoOperationEventArgs args, IDataModel model, IFormView view, String entryKey) {
        int row = model.getEntryCurrentRowIndex(entryKey);
        // A row of -1, meaning no current row, is treated like the first row and cancels too.
        if (row <= 0) {
            view.showTipNotification(ResManager.loadKDString("已经是第一行。", "ControlUtil_0", SYSTEM_TYPE));
            args.setCancel(true);
            return;
        }
        ((EntryGrid) view.getControl(entryKey)).selectRows(row - 1);
    }

    /**
     * 下一行：已是最后一行时提示并取消操作
     */
    public static void nextEntryBeforeDoOpr(BeforeDoOperationEventArgs args, IDataModel model, IFormView view, String entryKey) {
        int row = model.getEntryCurrentRowIndex(entryKey);
        // With no rows, the count minus one is -1, so any current index cancels.
        if (row >= model.getEntryRowCount(entryKey) - 1) {
            view.showTipNotification(ResManager.loadKDString("已经是最后一行。", "ControlUtil_1", SYSTEM_TYPE));
            args.setCancel(true);
            return;
        }
        ((EntryGrid) view.getControl(entryKey)).selectRows(row + 1);
    }

    /**
     * 赋值但不触发值改变事件，并刷新该单元格
     */
    public static void setValueWithoutPropchange(IDataModel model, IFormView view, String field, Object value, int row, int parentRow) {
        // beginInit/endInit keep the value change from raising change events; updateView then
        // shows the new value in that one cell.
        model.beginInit();
        model.setValue(field, value, row, parentRow);
        model.endInit();
        view.updateView(field, row);
    }
}
