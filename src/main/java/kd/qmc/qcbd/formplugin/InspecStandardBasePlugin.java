/*
 * Form plugin for an inspection-standard form whose entry grid (entryentity) holds inspection
 * items, each with an indicator type, match flag, standard value and upper and lower limits. It
 * registers itself to run after an F7 selection on checkitems and before an F7 selection on
 * matchflag. It reacts to field changes on a row by clearing or checking the dependent fields of
 * that same row: normtype clears everything after it, matchflag clears the values, and specvalue
 * and the limits are validated only for type A. Before insert and delete entry operations it can
 * cancel the operation when a system parameter is on and inspection plans use this standard for
 * joint inspection.
 */
package kd.qmc.qcbd.formplugin;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.qmc.qcbd.business.commonmodel.helper.InspectStdHelper;
import kd.qmc.qcbd.common.constant.basedata.inspectstd.InspectstdConst;
import kd.qmc.qcbd.common.model.InspectProjModel;
import kd.qmc.qcbd.common.util.BigDecimalUtil;
import kd.qmc.qcbd.common.util.ControlUtil;
import kd.qmc.qcbd.common.util.ParameterUtil;

/**
 * @description: 检验标准基础插件
 */
public class InspecStandardBasePlugin extends AbstractFormPlugin implements AfterF7SelectListener, BeforeF7SelectListener {


    @Override
    public void registerListener(EventObject e) {
        // The listeners must be attached here, before any F7 opens. afterF7Select acts only on
        // checkitems and beforeF7Select only on matchflag, which matches these two registrations.
        super.registerListener(e);
        BasedataEdit checkitems = this.getView().getControl("checkitems");
        checkitems.addAfterF7SelectListener(this);
        BasedataEdit matchflag = this.getView().getControl("matchflag");
        matchflag.addBeforeF7SelectListener(this);
    }

    /**
     * F7返回
     *
     * @param e 事件对象
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent e) {
        BasedataEdit basedataEdit = (BasedataEdit) e.getSource();
        String key = basedataEdit.getKey();
        // This runs before the key check, so every F7 source that reaches this handler gets its
        // input primary key set.
        ControlUtil.setAfterF7InputPk(e);
        ListSelectedRowCollection selectedRowColls = e.getListSelectedRowCollection();
        if ("checkitems".equals(key)) {
            checkItemAfterF7(selectedRowColls);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // The change set can hold several rows, for example after a batch fill. Each ChangeData is
        // handled on its own with its own row index, while the property name is the same for all
        // of them.
        for (ChangeData changeData : changeSet) {
            switch (name) {
                case "normtype":
                    normTypeChange(changeData);
                    break;
                case "matchflag":
                    matchFlagChange(changeData);
                    break;
                case "specvalue":
                    specValueChange(changeData);
                    break;
                case "topvalue":
                case "downvalue":
                    topDownValueChange(changeData, name);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only insertentry and deleteentry are guarded here; every other operation key passes
        // through untouched.
        switch (operateKey) {
            case "insertentry":
                beforeInsertEntry(args);
                break;
            case "deleteentry":
                beforeDeleteEntry(args);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String oprKey = args.getOperateKey();
        switch (oprKey) {
            case "copyentryrow":
                // The copy is taken to be the last row (rowCount - 1). For example, copying row 1
                // of a grid that now has 4 rows writes into row 3. matchflag is set before
                // specvalue because setting matchflag fires matchFlagChange, which clears
                // specvalue on that row.
                int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                int rowCount = this.getModel().getEntryRowCount("entryentity");
                this.getModel().setValue("matchflag", this.getModel().getValue("matchflag",rowIndex),rowCount-1);
                this.getModel().setValue("specvalue", this.getModel().getValue("specvalue",rowIndex),rowCount-1);
                break;
            default:
                break;
        }
    }

    /**
     * 当指标类型为定性时：匹配标志只可选择 =、≠ 两个基础数据，其他情况不过滤
     *
     * @param arg 事件对象
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        String fieldKey =  arg.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) arg.getFormShowParameter();
        if(StringUtils.equals(fieldKey,"matchflag")){
            // The list is narrowed to the numbers = and ≠ only when the header normtype equals the
            // B enum name. Ordering by createtime applies in every case.
            QFilter qFilter = new QFilter("number", "in", new Object[]{"=", "≠"});
            if(InspectstdConst.NORMTYPEENUM.B.name().equals(getModel().getValue("normtype"))){
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
            showParameter.getListFilterParameter().setOrderBy("createtime");
            this.getPageCache().getAll();
        }
    }

    /**
     * F7检验项目带出检验标准
     *
     * @param selectedRowColls 事件对象
     */
    private void checkItemAfterF7(ListSelectedRowCollection selectedRowColls) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObjectCollection projEntrys = model.getDataEntity(true).getDynamicObjectCollection("entryentity");
        int curProjRowIndex = model.getEntryCurrentRowIndex("entryentity");
        InspectProjModel projModel = new InspectProjModel(false);
        // The helper receives the current row, the selected rows and the live entry collection.
        // Every row it returns is then forced to normtype A.
        DynamicObjectCollection returnDyos = InspectStdHelper.checkItemAfterF7(curProjRowIndex, selectedRowColls, projEntrys, projModel);
        returnDyos.forEach(o -> o.set("normtype",InspectstdConst.NORMTYPEENUM.A.name()));
        // The entry collection was changed directly on the data entity, so the model cache is
        // refreshed before any value is set through the model.
        model.updateEntryCache(projEntrys);
        // checkitems is written again through the model for every row, not only the returned ones,
        // and then the whole grid is redrawn.
        for(int i=0;i<projEntrys.size();i++){
            model.setValue("checkitems",projEntrys.get(i).get("checkitems"),i);
        }
        view.updateView("entryentity");
    }

    /**
     * 指标类型为A时，标准值数值
     *
     * @param changeData 事件对象
     */
    private void specValueChange(ChangeData changeData) {
        IDataModel model = this.getModel();
        int index = changeData.getRowIndex();
        // Only type A is checked. A non-empty value that is not numeric is cleared and a tip is
        // shown. Any other value, including empty or null, goes through parserBigDecimal with 10
        // as its second argument and is written back to the changed row.
        if("A".equals(model.getValue("normtype", index))){
            String specvalue = (String)model.getValue("specvalue", index);
            if(StringUtils.isNotEmpty(specvalue) && !BigDecimalUtil.stringIsDouble(specvalue)){
                model.setValue("specvalue",null,index);
                this.getView().showTipNotification(ResManager.loadKDString("指标类型为定量时，标准值请输入数值。","InspecStandardBasePlugin_0", "qmc-qcbd-formplugin"));
            }else{
                model.setValue("specvalue", BigDecimalUtil.parserBigDecimal(specvalue,10),index);
            }
        }
    }

    /**
     * 匹配标志变化时，清空标准值和上下限
     *
     * @param changeData 事件对象
     */
    private void matchFlagChange(ChangeData changeData) {
        IDataModel model = this.getModel();
        int index = changeData.getRowIndex();

        // Writes between beginInit and endInit do not raise propertyChanged, so clearing the
        // limits does not re-enter topDownValueChange. Because of that, each field's view is
        // refreshed by hand afterwards.
        model.beginInit();
        model.setValue("specvalue", "", index);
        model.setValue("topvalue", null, index);
        model.setValue("downvalue", null, index);
        model.endInit();
        IFormView view=this.getView();
        view.updateView("specvalue", index);
        view.updateView("topvalue",index);
        view.updateView("downvalue",index);

    }

    /**
     * 指标类型变化时，清空匹配标志、标准值和上下限
     *
     * @param changeData 事件对象
     */
    private void normTypeChange(ChangeData changeData) {
        IDataModel model = this.getModel();
        int index = changeData.getRowIndex();
        // This uses the same silent-write pattern as matchFlagChange but also clears matchflag.
        // Since these writes raise no events, matchFlagChange does not run as a result.
        model.beginInit();
        model.setValue("matchflag",null, index);
        model.setValue("specvalue",null, index);
        model.setValue("topvalue", null, index);
        model.setValue("downvalue", null, index);
        model.endInit();
        IFormView view = this.getView();
        view.updateView("matchflag",index);
        view.updateView("specvalue",index);
        view.updateView("topvalue",index);
        view.updateView("downvalue",index);
    }

    /**
     * 指标类型为A时，修改上下限
     *
     * @param changeData 事件对象
     * @param name 变化的字段标识
     */
    private boolean topDownValueChange(ChangeData changeData, String name) {
        int index = changeData.getRowIndex();
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        // Returns true when there is nothing to check, meaning no match flag or a missing limit,
        // and false otherwise. The caller ignores the result.
        DynamicObject matchflagValue = (DynamicObject) model.getValue("matchflag", index);

        if (null == matchflagValue) {
            return true;
        }
        // The order check applies only to type A rows whose flag number is one of the four
        // interval forms [ ], ( ), [ ) or ( ].
        if (InspectstdConst.NORMTYPEENUM.A.name().equals(model.getValue("normtype", index)) &&
                ("[ ]".equals(matchflagValue.getString("number")) ||
                        "( )".equals(matchflagValue.getString("number")) ||
                        "[ )".equals(matchflagValue.getString("number")) ||
                        "( ]".equals(matchflagValue.getString("number")))) {
            BigDecimal topvaluebig = (BigDecimal) model.getValue("topvalue", index);
            BigDecimal downvaluebig = (BigDecimal) model.getValue("downvalue", index);
            if(null==topvaluebig || null==downvaluebig){
                return true;
            }
            //下限值不小于上限值且上下限不全为0时，恢复原值并提示
            if (downvaluebig.compareTo(topvaluebig) >= 0 && "topvalue".equals(name) && (topvaluebig.compareTo(BigDecimal.ZERO) != 0 || downvaluebig.compareTo(BigDecimal.ZERO) != 0)) {
                // The rejected value is replaced by the change's old value through a silent write,
                // so this handler is not re-entered. For example, with downvalue 5, changing
                // topvalue from 8 to 5 gives 5 >= 5 with the values not both zero, so topvalue
                // goes back to 8.
                model.beginInit();
                model.setValue("topvalue", changeData.getOldValue(), index);
                model.endInit();
                view.updateView("topvalue", index);
                view.showTipNotification(ResManager.loadKDString("上限值须大于下限值,请重新输入上限值。","InspecStandardBasePlugin_1", "qmc-qcbd-formplugin"));
            }
            if (downvaluebig.compareTo(topvaluebig) >= 0 && "downvalue".equals(name) && (topvaluebig.compareTo(BigDecimal.ZERO) != 0 || downvaluebig.compareTo(BigDecimal.ZERO) != 0)) {
                model.beginInit();
                model.setValue("downvalue", changeData.getOldValue(), index);
                model.endInit();
                view.updateView("downvalue", index);
                view.showTipNotification(ResManager.loadKDString("下限值须小于上限值,请重新输入下限值。","InspecStandardBasePlugin_2", "qmc-qcbd-formplugin"));
            }
        }
        return false;
    }


    /**
     * 开启分录操作校验且当前检验标准的所选分录行被检验方案联合检验引用时，不允许删行并弹出提示
     *
     * @param args 事件对象
     */
    private void beforeDeleteEntry(BeforeDoOperationEventArgs args) {
        // The check stays off unless the qmc system parameter entry_operate_check under
        // inspect_std_cfg equals the string true, in any letter case.
        String entryOperateCheck = ParameterUtil.getQmcSystemProp("inspect_std_cfg", "entry_operate_check");
        if(!"true".equalsIgnoreCase(entryOperateCheck)) return;
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        // A primary key of 0L is skipped, because no inspection plan can hold that key.
        if(Objects.equals(0L, pkValue)) return;
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) return;
        // Each selected row is checked on its own by its entry id, against plans whose sub-project
        // entries point at that standard entry with joint inspection on. Every row that gets a hit
        // shows its own tip and cancels the operation.
        for (int selectRow : selectRows) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", selectRow);
            long entryId = entryRowEntity.getLong("id");
            QFilter qFilter = new QFilter("entryentity.inspectstd", "=", pkValue);
            qFilter.and("entryentity.joininspectflag", "=", true);
            qFilter.and("entryentity.subprojentry.stdentryid", "=", entryId);
            DynamicObjectCollection inspectProInfos = QueryServiceHelper.query("qcbd_inspectpro", "number", new QFilter[]{qFilter});
            if (!CollectionUtils.isEmpty(inspectProInfos)) {
                String errMsgDemo = ResManager.loadKDString("检验方案%s已引用该检验标准进行联合检验设置，不允许增行，删行，复制行，插入行。","InspecStandardBasePlugin_3", "qmc-qcbd-formplugin");
                // Plan numbers go into a set, so a plan matched by several entries is listed once,
                // for example P1,P2.
                String inspectProNums = String.join(",", inspectProInfos.stream().map(x -> x.getString("number")).collect(Collectors.toSet()));
                this.getView().showTipNotification(String.format(errMsgDemo, inspectProNums));
                args.setCancel(true);
            }
        }
    }

    /**
     * 开启分录操作校验且当前检验标准被检验方案联合检验引用时，不允许插入行并弹出提示
     *
     * @param args 事件对象
     */
    private void beforeInsertEntry(BeforeDoOperationEventArgs args) {
        String entryOperateCheck = ParameterUtil.getQmcSystemProp("inspect_std_cfg", "entry_operate_check");
        if(!"true".equalsIgnoreCase(entryOperateCheck)) return;
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        if(Objects.equals(0L, pkValue)) return;
        // Unlike delete, insert is blocked whenever any plan uses the standard with joint
        // inspection on, no matter which rows are selected.
        QFilter qFilter = new QFilter("entryentity.inspectstd", "=", pkValue);
        qFilter.and("entryentity.joininspectflag", "=", true);
        DynamicObjectCollection inspectProInfos = QueryServiceHelper.query("qcbd_inspectpro", "number", new QFilter[]{qFilter});
        if (CollectionUtils.isEmpty(inspectProInfos)) return;
        String errMsgDemo = ResManager.loadKDString("检验方案%1$s已引用该检验标准进行联合检验设置，无法插入行。","InspecStandardBasePlugin_4", "qmc-qcbd-formplugin");
        String inspectProNums = String.join(",", inspectProInfos.stream().map(x -> x.getString("number")).collect(Collectors.toSet()));
        this.getView().showTipNotification(String.format(errMsgDemo, inspectProNums));
        args.setCancel(true);
    }
}
