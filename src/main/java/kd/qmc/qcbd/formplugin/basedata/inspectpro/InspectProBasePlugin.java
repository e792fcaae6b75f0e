/*
 * Drives the inspection scheme form. Each entryentity row holds a setup type, a material or
 * material category, an inspection standard and a route, and has a nested subprojentry of
 * inspection items. Field changes cascade: a new setup type clears the material field that no
 * longer applies, a route fills the operation data, and a change to the standard or
 * joininspectflag rebuilds that row's items. Whether the material and material-category columns
 * show depends on the mix of setup types across all rows. That is recomputed after binding, after
 * adding or deleting rows and after setup changes. F7 lookups for users and routes get filters,
 * and a new record starts with two preset match dimensions.
 */
package kd.qmc.qcbd.formplugin.basedata.inspectpro;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.qmc.qcbd.business.commonmodel.helper.InspectStdHelper;
import kd.qmc.qcbd.business.commonmodel.helper.basedata.InspectProHelper;
import kd.qmc.qcbd.business.commonmodel.helper.control.CommonViewControlHelper;
import kd.qmc.qcbd.business.helper.inspectexecute.InspectBillHelper;
import kd.qmc.qcbd.common.constant.InspectproConst;
import kd.qmc.qcbd.common.enums.BizTypeEnum;
import kd.qmc.qcbd.common.model.InspectProjModel;
import kd.qmc.qcbd.common.util.ControlUtil;
import kd.qmc.qcbd.common.util.DataModelUtil;
import kd.qmc.qcbd.common.util.DynamicObjDataUtil;
import kd.qmc.qcbd.common.util.UserUtil;

/**
 * -检验方案基本信息插件
 *
 */
public class InspectProBasePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

  /**
   * Registers this plugin as the before-F7 listener for the user, participant and route fields,
   * all of which arrive in beforeF7Select.
   */
  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // 表单监听用户字段的F7点击事件
    this.addBeforeF7Listener(this, "inspectuser", "qroute", "joininspector");
  }

  /**
   * Field keys with no control on the view are skipped rather than failing.
   */
  private void addBeforeF7Listener(BeforeF7SelectListener form, String... f7Name) {
    for (final String str : f7Name) {
      final BasedataEdit f7Control = this.getView().getControl(str);
      if (null != f7Control) {
        f7Control.addBeforeF7SelectListener(form);
      }
    }
  }

  /**
   * A new record shows the material columns and hides material category (type 0), then gets the
   * default match dimensions.
   */
  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    setVisable(0);
    initDimen();
  }

  @Override
  public void afterBindData(EventObject e) {
    // Order matters: the first row is selected so later current-row lookups work, then item rows
    // are refreshed from their standards, then column visibility is set from the loaded rows.
    super.afterBindData(e);
    final IDataModel model = this.getModel();

    // 初始化第一行选中
    CommonViewControlHelper.selectFirstMatRow(model, this.getView(), "entryentity", "setuptype");
    initProjInfo();
    // 设置字段可见性
    setVisable(getShowType());
  }

  /**
   * F7描述：检验员、参检人员和工艺路线过滤
   *
   * @param event 控件值开始查询事件参数
   */
  public void beforeF7Select(BeforeF7SelectEvent event) {
    // inspectuser and joininspector share one user filter, qroute gets the route filter, and other
    // fields open without a filter.
    final String fieldKey = event.getProperty().getName();
    switch (fieldKey) {
      case "inspectuser":
      case "joininspector":
        // 检验员和参检人员
        fifterInspectUser(event);
        break;
      case "qroute":
        // 工艺路线过滤
        qmcrouteF7Deal(event);
        break;
      default:
        break;
    }
  }

  /**
   * 描述：字段值改变统一触发接口
   *
   * @param e 属性值改变参数
   */
  @Override
  public void propertyChanged(final PropertyChangedArgs e) {
    super.propertyChanged(e);
    String name = e.getProperty().getName();
    ChangeData[] changeDataArr = e.getChangeSet();
    // Each change row is handled on its own, with its new value and its entry row index.
    for (final ChangeData changeData : changeDataArr) {
      // 取新值
      final Object newValue = changeData.getNewValue();
      //取行索引
      final int rowIndex = changeData.getRowIndex();
      switch (name) {
        case "biztypeid":
          // 业务类型变化事件
          biztypeChanged(changeData);
          break;
        case "setuptype":
          // 设置方式
          setuptypeChanged(changeData);
          break;
        case "qroute":
          // 工艺路线变化
          qrouteChanged((DynamicObject) newValue, rowIndex);
          break;
        case "inspectstd":
          // A standard change rebuilds the row's items only while the row's joininspectflag is true.
          if (Boolean.TRUE.equals(this.getModel().getValue("joininspectflag", rowIndex))) {
            // 检验标准
            matchItemsByStd((DynamicObject) newValue, rowIndex);
          }
          break;
        case "joininspectflag":
          // Turning the flag on rebuilds this row's items from its current standard; turning it
          // off deletes the row's subprojentry rows.
          if ((boolean) newValue) {
            DynamicObject std = DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(), "inspectstd", rowIndex);
            matchItemsByStd(std, rowIndex);
          } else {
            DataModelUtil.deleteSubEntry(this.getModel(), this.getView(), "entryentity", "subprojentry", rowIndex);
          }
          break;
        case "joindept":
        case "joininspector":
          // 参检部门和参检人员改变，清值
          setNullValue(name, changeData, rowIndex);
          break;
        case "promatchdimen":
          // Checking the new promatchdimen value is left to InspectProHelper, given the view and
          // the change.
          InspectProHelper.validDataByPromatchDimen(this.getView(), null, changeData);
          break;
        default:
          break;
      }
    }
  }

  @Override
  public void afterAddRow(AfterAddRowEventArgs e) {
    // 添加新行
    if (StringUtils.equals("entryentity", e.getEntryProp().getName())) {
      // A new row can change the mix of setup types, so visibility is recomputed.
      setVisable(getShowType());
    }
  }


  public void afterDeleteRow(AfterDeleteRowEventArgs e) {
    // Deleting a row can remove the last row of a setup type, so visibility is recomputed.
    if (StringUtils.equals("entryentity", e.getEntryProp().getName())) {
      setVisable(getShowType());
    }
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    final FormOperate formOperate = (FormOperate) args.getSource();
    String operateKey = formOperate.getOperateKey();
    switch (operateKey) {
      // previousentry and nextentry move the current entryentity row; ControlUtil gets args as
      // well as the model and view.
      case "previousentry":
        // 上一行
        ControlUtil.preEntryBeforeDoOpr(args, this.getModel(), this.getView(), "entryentity");

        break;
      case "nextentry":
        // 下一行
        ControlUtil.nextEntryBeforeDoOpr(args, this.getModel(), this.getView(), "entryentity");
        break;
      default:
        break;
    }
  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs args) {
    super.afterDoOperation(args);
    final FormOperate formOperate = (FormOperate) args.getSource();
    String operateKey = formOperate.getOperateKey();
    switch (operateKey) {
      case "save":
        // Refreshes the view so values set during save are shown.
        this.getView().updateView();
        break;
      case "submit":
        // submit may carry a message in the option variable msg; only a non-empty one is shown,
        // then the view is refreshed.
        if (formOperate.getOption().containsVariable("msg")) {
          String msg = formOperate.getOption().getVariableValue("msg");
          if (!ObjectUtils.isEmpty(msg)) {
            this.getView().showTipNotification(msg);
          }
        }
        this.getView().updateView();
        break;
      default:
        break;
    }
  }

  private void biztypeChanged(final ChangeData changeData) {
    final Object newValue = null == changeData.getNewValue() ? null : ((DynamicObject) changeData.getNewValue()).getString("number");
    final DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
    if (!BizTypeEnum.QCP_001.getValue().equals(newValue) || BizTypeEnum.QCPP_004.getValue().equals(newValue)) {
          // InspectProHelper sets wstrspro to null on each entryentity row when the business type
          // test above passes.
          InspectProHelper.setEntryValueEach(this.getModel(), entrys, "wstrspro", null);
    }
  }

  private void setuptypeChanged(final ChangeData changeData) {
    // 设置方式改变
    setVisable(getShowType());
    // 取新值
    final Object newValue = changeData.getNewValue();
    // 取改变行
    final int rowIndex = changeData.getRowIndex();
    // Visibility is recomputed before the values are cleared. MAT clears materieltype, MATTYPE
    // clears materielid and any other value clears both, so a row keeps only the field its setup
    // type uses.
    if (StringUtils.equals(InspectproConst.SETUPENUM.MAT.getValue(), (String) newValue)) {
      // 设置为物料，清空物料分类
      this.getModel().setValue("materieltype", null, rowIndex);
    } else if (StringUtils.equals(InspectproConst.SETUPENUM.MATTYPE.getValue(), (String) newValue)) {
      // 设置为物料分类，清空物料
      this.getModel().setValue("materielid", null, rowIndex);
    } else {
      // 其他设置方式，清空物料和物料分类
      this.getModel().setValue("materielid", null, rowIndex);
      this.getModel().setValue("materieltype", null, rowIndex);
    }
  }

  private void qrouteChanged(final DynamicObject newValue, final int rowIndex) {
    if (Objects.nonNull(newValue)) {
      // Takes the first process entry whose checktype equals "1013" and copies its operation
      // number and operation into the changed row; a route without one clears them.
      DynamicObjectCollection processEntrys = newValue.getDynamicObjectCollection("processentry");
      // 取检验类型为1013的工序
      List<DynamicObject> processList =
          processEntrys.stream().filter(o -> "1013".equals(o.getString("checktype"))).collect(Collectors.toList());
      DynamicObject process = processList.isEmpty() ? null : processList.get(0);
      this.getModel().setValue("operationno", null == process ? null : process.get("operationno"), rowIndex);
      this.getModel().setValue("oproperation", null == process ? null : process.get("operation"), rowIndex);
    } else {
      // 清空工序
      this.getModel().setValue("operationno", null, rowIndex);
      this.getModel().setValue("oproperation", null, rowIndex);
      // 清空工序
      this.getModel().setValue("processseq", null, rowIndex);
    }
  }

  private void matchItemsByStd(final DynamicObject inspectionstd, final int rowIndex) {
    IDataModel model = this.getModel();
    // The row's items are rewritten in the data entity's collection directly. updateEntryCache and
    // updateView("subprojentry") then bring the model and the grid in line with the new rows.
    DynamicObjectCollection parentEntrys = model.getDataEntity(true).getDynamicObjectCollection("entryentity");
    final DynamicObjectCollection projEntrys = parentEntrys.get(rowIndex).getDynamicObjectCollection("subprojentry");
    // Existing items are cleared first, so a rebuild replaces them; a null standard is passed on
    // to InspectStdHelper as is.
    projEntrys.clear();
    final InspectProjModel projModel = new InspectProjModel(false);
    projModel.setUnitField("unitid");
    InspectStdHelper.setProjEntryByStd(inspectionstd, projEntrys, projModel, false, InspectBillHelper.getStdEntryCustomProp(inspectionstd, getView().getEntityId()));
    model.updateEntryCache(projEntrys);
    this.getView().updateView("subprojentry");
  }

  private void initProjInfo() {
    IDataModel model = this.getModel();
    DynamicObjectCollection setInfoEntrys = model.getDataEntity(true).getDynamicObjectCollection("entryentity");

    // On load, each item row is refreshed from the standard entry whose id matches its stdentryid.
    // Items with no match stay as saved, and main rows without a standard are skipped.
    for (int i = 0; i < setInfoEntrys.size(); i++) {
      DynamicObject parentEntry = setInfoEntrys.get(i);
      DynamicObjectCollection projEntrys = parentEntry.getDynamicObjectCollection("subprojentry");
      DynamicObject inspectionstd = parentEntry.getDynamicObject("inspectstd");
      Map<Long, Map<String, Object>> stdEntryCustomProp = InspectBillHelper.getStdEntryCustomProp(inspectionstd, getView().getEntityId());
      if (Objects.nonNull(inspectionstd)) {
        // Standard entries are keyed by id for lookup; toMap expects the ids to be unique within
        // the standard.
        Map<Long, DynamicObject> stdEntryMap = inspectionstd.getDynamicObjectCollection("entryentity").stream()
            .collect(Collectors.toMap(o -> o.getLong("id"), o -> o));
        final InspectProjModel projModel = new InspectProjModel(false);
        projModel.setUnitField("unitid");
        for (int j = 0; j < projEntrys.size(); j++) {
          DynamicObject projEntry = projEntrys.get(j);
          DynamicObject stdEntry = stdEntryMap.get(projEntry.getLong("stdentryid"));
          if (Objects.nonNull(stdEntry)) {
            InspectStdHelper.setRow(projModel, stdEntry, projEntry, j, stdEntryCustomProp);
          }
        }
        // The cache update and grid refresh run once for each main row that has a standard.
        model.updateEntryCache(projEntrys);
        this.getView().updateView("subprojentry");
      }
    }

  }


  /***
   * 参检人员设值
   * @param name 字段名
   * @param changeData 改变信息
   * @param rowIndex 改变行索引
   */
  private void setNullValue(final String name, final ChangeData changeData, final int rowIndex) {
    // The sub-entry comes from the currently selected entryentity row, and rowIndex indexes into
    // it. If that item is not marked isjoininspect, ControlUtil sets the changed field back to
    // null, using the parent row index from the change.
    final DynamicObjectCollection subEntrys =
        DataModelUtil.getSubEntry(this.getModel(), "entryentity", "subprojentry",
            this.getModel().getEntryCurrentRowIndex("entryentity"));
    //该行不参检时清空参检人员、参检部门
    if (!subEntrys.get(rowIndex).getBoolean("isjoininspect")) {
      ControlUtil.setValueWithoutPropchange(this.getModel(), this.getView(), name, null, rowIndex, changeData.getParentRowIndex());
    }
  }

  private void qmcrouteF7Deal(final BeforeF7SelectEvent evt) {
    // 工艺路线过滤
    ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
    // The callback key qroute and the params writeoperationno and startRow tell the route list to
    // write operation data into the current entryentity row.
    CloseCallBack closeCallBack = new CloseCallBack(this, "qroute");
    showParameter.setCloseCallBack(closeCallBack);
    Map<String, Object> params = new HashMap<>(16);
    // 此标记表示工艺路线需要更新工序编号，工序名称
    params.put("writeoperationno", true);
    // 明细行索引：检验方案为多行单
    int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
    // 此标记表示工艺路线需要更新的行
    params.put("startRow", entryCurrentRowIndex);
    showParameter.setCustomParams(params);
    // By default a route matches when a process entry has checktype "1013" or firstcheck true.
    // QCPP_003 narrows this to firstcheck only and QCPP_001 to checktype only; other or missing
    // business types keep the default.
    QFilter custfilter = new QFilter("processentry.checktype", "=", "1013").or("processentry.firstcheck", "=", true);
    DynamicObject dynObj = DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(), "biztypeid");
    if (dynObj != null) {
      String bizTypeNumber = dynObj.getString("number");
      if (StringUtils.equals(BizTypeEnum.QCPP_003.getValue(), bizTypeNumber)) {
        // 工序配置中是否首检必须是“是”
        custfilter = new QFilter("processentry.firstcheck", "=", true);
      } else if (StringUtils.equals(BizTypeEnum.QCPP_001.getValue(), bizTypeNumber)) {
        custfilter = new QFilter("processentry.checktype", "=", "1013");
      }
    }
    //增加工序配置生效日期判断
    Date now = KDDateUtils.now();
    // Adds a validity window of entryvaliddate <= now < entryinvaliddate, measured at the time the
    // lookup opens.
    custfilter.and("processentry.entryvaliddate", "<=", now);
    custfilter.and("processentry.entryinvaliddate", ">", now);
    showParameter.getListFilterParameter().setFilter(custfilter);
  }

  /**
   * 描述：检验员、参检人员F7过滤
   */
  private void fifterInspectUser(final BeforeF7SelectEvent event) {
    // 获取创建组织
    final DynamicObject obj = (DynamicObject) this.getModel().getValue("createorg");
    // 获取当前组织下的检验人员id
    final QFilter qFilter = UserUtil.getQualityOrgUserByOrgid((Long) obj.getPkValue());
    // Limits the choices to quality users of the createorg organization. createorg must be filled,
    // since its primary key is read without a null check.
    event.addCustomQFilter(qFilter);
  }

  /**
   * 控制字段的可见包含关系：0-仅物料；1-仅物料分类；2-物料、物料分类;3-都不含
   *
   */
  private int getShowType() {
    // Uses the setup types of all rows. Example: [MAT, MAT] gives 0, [MATTYPE] gives 1, [MAT,
    // MATTYPE] gives 2, and an empty entry or other types only gives 3.
    final DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
    final List<String> setupList =
        dynamicObjects.stream().map(o -> o.getString("setuptype")).collect(Collectors.toList());
    final String setupMat = InspectproConst.SETUPENUM.MAT.getValue();
    final String setupMattype = InspectproConst.SETUPENUM.MATTYPE.getValue();
    int showType;
    if (setupList.contains(setupMat) && !setupList.contains(setupMattype)) {
      showType = 0;
    } else if (!setupList.contains(setupMat) && setupList.contains(setupMattype)) {
      showType = 1;
    } else if (setupList.contains(setupMat) && setupList.contains(setupMattype)) {
      showType = 2;
    } else {
      showType = 3;
    }
    return showType;
  }

  /**
   * Shows or hides the id and name columns of material and material category as pairs; any other
   * value changes nothing.
   */
  private void setVisable(final int showType) {
    switch (showType) {
      case 0:
        this.getView().setVisible(false, "materieltype", "materieltypename");
        this.getView().setVisible(true, "materielid", "materielname");
        break;
      case 1:
        this.getView().setVisible(true, "materieltype", "materieltypename");
        this.getView().setVisible(false, "materielid", "materielname");
        break;
      case 2:
        this.getView().setVisible(true, "materielid", "materielname", "materieltype", "materieltypename");
        break;
      case 3:
        this.getView().setVisible(false, "materielid", "materielname", "materieltype", "materieltypename");
        break;
      default:
    }
  }
  
  /**
   * 描述：无条件赋默认值
   */
  private void initDimen() {
  	// Appends two preset match dimensions, loaded by fixed id, to promatchdimen even if it already
  	// holds entries. Each loaded record gets its own pkid from genLongIds, which is sized to the
  	// number actually loaded, and fbasedataid and fbasedataid_id point to it.
  	DynamicObjectCollection dimens = DynamicObjDataUtil.getDataModelDynamicObjectCollectionData(getModel(), "promatchdimen");
    Long[] ids= {1615104834913007616L,1599303399160004608L};
    DynamicObject[] queryDimenArray = BusinessDataServiceHelper.load(ids, MetadataServiceHelper.getDataEntityType("qcbd_pro_matchdimen"));
    int dimenLength = queryDimenArray.length;
    long[] pkIds = ORM.create().genLongIds("qcbd_pro_matchdimen", dimenLength);
    for(int i = 0; i < dimenLength; i++) {
    	DynamicObject queryDimen = queryDimenArray[i];
    	DynamicObject dimen = dimens.addNew();
    	dimen.set("pkid", pkIds[i]);
    	dimen.set("fbasedataid", queryDimen);
    	dimen.set("fbasedataid_id", queryDimen.getPkValue());
    }
    // Writes the extended collection back through the model so the field takes the new entries.
    getModel().setValue("promatchdimen", dimens);
  }
}
