/*
 * Base of the inspection forms that edit a bill's inspection items one at a time. On a new form it
 * caches the item row to show (custom param rowIndex, default 0) under "rowIndex" and copies the
 * parent bill's item, measurement and sample entries into the form's "_v" entries (each field x
 * into x_v). findTabNext / findTabPrev move that cached index within the rows; saveTabV is the
 * subclass's hook that writes the shown rows back into the "_v" entries. The confirming operation
 * btnok saves the shown item, copies the "_v" entries back into the parent's entries and closes.
 */
package kd.qmc.qcbd.formplugin.inspection;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 检验单-分录录入模板插件
 **/
public abstract class EntryByTplPlugin extends AbstractFormPlugin {

    private static final String ROW_INDEX = "rowIndex";
    private static final String[] ENTRY_V = {"inspsubentity_v", "submeasuredvalentity_v", "subsampleresentity_v"};

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView view = this.getView();
        Object rowIndex = view.getFormShowParameter().getCustomParam(ROW_INDEX);
        this.getPageCache().put(ROW_INDEX, null == rowIndex ? "0" : String.valueOf(rowIndex));
        for (String entryV : ENTRY_V) {
            copyEntry(view.getParentView().getModel(), entryV.substring(0, entryV.length() - 2), this.getModel(), entryV);
            view.updateView(entryV);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (!"btnok".equals(args.getOperateKey())) {
            return;
        }
        // 确定：当前显示的项目写回 "_v" 分录，再把各 "_v" 分录写回父单据的同名分录，刷新父页面后关闭
        this.saveTabV();
        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        for (String entryV : ENTRY_V) {
            String entry = entryV.substring(0, entryV.length() - 2);
            copyEntry(this.getModel(), entryV, parentView.getModel(), entry);
            parentView.updateView(entry);
        }
        view.sendFormAction(parentView);
        view.close();
    }

    /**
     * 页面可编辑：不是以查看状态打开
     */
    protected boolean isPageEnable() {
        return OperationStatus.VIEW != this.getView().getFormShowParameter().getStatus();
    }

    /**
     * 下一个项目的行号（已是最后一行时不变），并记入页面缓存
     */
    protected int findTabNext(String entry) {
        int rowCount = this.getModel().getEntryRowCount(entry);
        return this.cacheRowIndex(Math.min(this.getCachedRowIndex() + 1, rowCount - 1));
    }

    /**
     * 上一个项目的行号（已是第一行时不变），并记入页面缓存
     */
    protected int findTabPrev(String entry) {
        return this.cacheRowIndex(Math.max(this.getCachedRowIndex() - 1, 0));
    }

    /**
     * 把当前显示的行写回 "_v" 分录
     */
    protected abstract void saveTabV();

    /**
     * 用 from 分录的行替换 to 分录的行，按 "_v" 一侧的字段 x_v 与另一侧的字段 x 对应
     */
    private static void copyEntry(IDataModel fromModel, String from, IDataModel toModel, String to) {
        DynamicObjectCollection fromRows = fromModel.getEntryEntity(from);
        DynamicObjectCollection toRows = toModel.getEntryEntity(to);
        boolean toV = to.endsWith("_v");
        List<String> colNamesV = (toV ? toRows : fromRows).getDynamicObjectType().getProperties().stream()
                .filter(x -> x.getName().endsWith("_v")).map(IMetadata::getName).collect(Collectors.toList());
        toRows.clear();
        for (DynamicObject row : fromRows) {
            DynamicObject toRow = toRows.addNew();
            for (String colNameV : colNamesV) {
                String colName = colNameV.substring(0, colNameV.length() - 2);
                toRow.set(toV ? colNameV : colName, row.get(toV ? colName : colNameV));
            }
        }
        toModel.updateEntryCache(toRows);
    }

    private int getCachedRowIndex() {
        return Integer.parseInt(this.getPageCache().get(ROW_INDEX));
    }

    private int cacheRowIndex(int rowIndex) {
        this.getPageCache().put(ROW_INDEX, String.valueOf(rowIndex));
        return rowIndex;
    }
}
