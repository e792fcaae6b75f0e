/*
 * Shared checks and bulk setters for inspection plan forms. One method writes one value into a
 * field on every entry row through the model. The other refuses an empty match dimension, restores
 * the old value and shows a tip.
 */
package kd.qmc.qcbd.business.commonmodel.helper.basedata;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;

/**
 * 检验方案助手
 */
public class InspectProHelper {

    /**
     * Field key used when the caller passes no key.
     */
    private static final String PROMATCHDIMEN = "promatchdimen";

    /**
     * 经模型给每一行的字段设值
     *
     * @param model 数据模型
     * @param rows  分录行
     * @param field 字段标识
     * @param value 值
     */
    public static void setEntryValueEach(IDataModel model, DynamicObjectCollection rows, String field, Object value) {
        // Only the size of rows is used; each index is set through the model. The calls are not
        // wrapped in beginInit/endInit as the restore below is, so ordinary change handling
        // applies.
        for (int i = 0; i < rows.size(); i++) {
            model.setValue(field, value, i);
        }
    }

    /**
     * 匹配维度不能为空：新值为空时提示，并不触发事件地恢复原值
     *
     * @param view       视图
     * @param field      匹配维度字段标识，为空时为 promatchdimen
     * @param changeData 改变信息
     */
    public static void validDataByPromatchDimen(IFormView view, String field, ChangeData changeData) {
        Object newValue = changeData.getNewValue();
        // Only a non-empty collection is accepted. Null, an empty collection, or any value that is
        // not a collection is treated as empty and reverted.
        if (newValue instanceof Collection && !((Collection<?>) newValue).isEmpty()) {
            return;
        }
        String key = field == null ? PROMATCHDIMEN : field;
        IDataModel model = view.getModel();
        // The restore is wrapped in beginInit/endInit so that putting back the old value does not
        // raise another change event into this same check. updateView then pushes the restored
        // value to the screen.
        model.beginInit();
        model.setValue(key, changeData.getOldValue(), changeData.getRowIndex(), changeData.getParentRowIndex());
        model.endInit();
        view.updateView(key);
        view.showTipNotification(ResManager.loadKDString("匹配维度不能为空。", "InspectProHelper_0", "qmc-qcbd-business"));
    }
}
