package kd.qmc.qcbd.business.commonmodel.helper.control;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

/**
 * 界面控制助手
 */
public class CommonViewControlHelper {

    /**
     * 有行时焦点移到第一行并选中，刷新该行的字段
     *
     * @param model 数据模型
     * @param view  视图
     * @param entry 分录标识
     * @param field 字段标识
     */
    public static void selectFirstMatRow(IDataModel model, IFormView view, String entry, String field) {
        if (model.getEntryRowCount(entry) == 0) {
            return;
        }
        model.setEntryCurrentRowIndex(entry, 0);
        EntryGrid grid = view.getControl(entry);
        grid.selectRows(0);
        view.updateView(field, 0);
    }
}
