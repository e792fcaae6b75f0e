/*
 * Lets a user test how business-type configuration resolves for real records. The user first picks
 * a source bill type (srcbilltype), then clicks selectbill, which opens a multi-select list of
 * that bill type. The closed callback writes the chosen numbers into selectbill. It also writes
 * the chosen primary keys, joined by semicolons, into the page cache under idcache. The donothing
 * operation reads that cache, loads the records, sends them to the remote IBizTypeConfigService
 * and prints the returned JSON in the code editor. Changing either field empties the cache, so a
 * run always uses the latest selection.
 */
package kd.qmc.qcbd.formplugin.basedata.bitypeconfig;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * @desc: 业务类型配置解析测试
 */
public class BizTypeCongfigTestPlugin extends AbstractFormPlugin {
    private static final String SELECTBILL = "selectbill";
    private static final String SRCBILLTYPE = "srcbilltype";
    private static final String CODEEDITAP = "codeeditap";
    /**
     * Action id that links the list opened by showModal to the matching branch in closedCallBack.
     */
    private static final String SRCBILLCLOSE = "srcBillClose";
    private static final String SYSTEM_TYPE = "qmc-qcbd-formplugin";
    /**
     * Page-cache key for the selected primary keys as one semicolon-joined string; a null or empty
     * value means nothing is selected.
     */
    private static final String IDCACHE = "idcache";

    /**
     * Only selectbill gets a click listener; the null check lets the form open even if that
     * control is absent.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit edit = this.getControl(SELECTBILL);
        if (!Objects.isNull(edit)) {
            edit.addClickListener(this);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // Cancelling here stops click from running, so click can rely on srcbilltype being filled
        // when it reads its number.
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        if (SELECTBILL.equals(control.getKey())) {
            Object obj = getModel().getValue(SRCBILLTYPE);
            if (Objects.isNull(obj)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择来源单据类型。", "BizTypeCongfigTestPlugin_0", SYSTEM_TYPE));
                evt.setCancel(true);
            }
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if (SELECTBILL.equals(control.getKey())) {
            // srcbilltype is non-null here because beforeClick cancels otherwise; its number names
            // the entity whose list is opened.
            DynamicObject srcBillType = getModel().getDataEntity().getDynamicObject(SRCBILLTYPE);
            String srcNumber = srcBillType.getString("number");
            showModal(srcNumber);
        }
    }

    /**
     * 数据更新事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // The same action runs once per change row; the contents of changeData are not read.
        for (ChangeData changeData : changeSet) {
            switch (name) {
                case SRCBILLTYPE:
                    // A new source type makes the old selection meaningless, so both the displayed
                    // numbers and the cached keys are reset.
                    this.getModel().setValue(SELECTBILL, null);
                    // 清空缓存
                    this.getView().getPageCache().put(IDCACHE, null);
                    break;
                case SELECTBILL:
                    this.getView().getPageCache().put(IDCACHE, null);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        switch (operateKey) {
            case "donothing":
                // A null cache and an empty string both count as no selection, and the operation
                // is cancelled with a tip.
                String idCache = this.getView().getPageCache().get(IDCACHE);
                if (StringUtils.isEmpty(idCache)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BizTypeCongfigTestPlugin_1", SYSTEM_TYPE));
                    args.setCancel(true);
                    break;
                }
                String[] idArr = idCache.split(";");
                // The service call runs here, before the operation goes on. The ids come from
                // splitting the cache on ";", so "101;102" gives ["101","102"].
                doDispatchServer(idArr);
                break;
            default:
                break;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closeEvent) {
        super.closedCallBack(closeEvent);
        String actionId = closeEvent.getActionId();

        // Return data is handled only for the srcBillClose action; other callbacks are ignored.
        Object obj = closeEvent.getReturnData();
        if (SRCBILLCLOSE.equals(actionId)) {
            dealClose(obj);
        }
    }


    private void dealClose(Object obj) {
        // Closing the list without choosing gives null or an empty collection, and the previous
        // selection is kept.
        if (Objects.isNull(obj)) {
            return;
        }
        ListSelectedRowCollection rowIds = (ListSelectedRowCollection) obj;
        if (rowIds.isEmpty()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        Set<Long> set = new HashSet<>();
        // Duplicate primary keys are skipped, and each row shows its number, else its bill number.
        // Example: rows (101,"A"), (102, bill "B"), (101,"A") give "A;B;" and the key set
        // {101,102}.
        for (ListSelectedRow row : rowIds) {
            if (set.contains(row.getPrimaryKeyValue())) {
                continue;
            }
            if (!Objects.isNull(row.getNumber())) {
                sb.append(row.getNumber());
                sb.append(";");
            } else if (!Objects.isNull(row.getBillNo())) {
                sb.append(row.getBillNo());
                sb.append(";");
            }
            set.add((Long) row.getPrimaryKeyValue());
        }

        // Drops the trailing ";", so "A;B;" becomes "A;B"; rows without numbers give "".
        String selectStr = sb.length() == 0 ? "" : sb.substring(0, sb.length() - 1);
        getModel().setValue(SELECTBILL, selectStr);
        String join = StringUtils.join(set.toArray(), ";");
        // This is written after selectbill is set, because a selectbill change clears idcache in
        // propertyChanged. The key order follows the HashSet, not the list.
        this.getView().getPageCache().put(IDCACHE, join);
    }

    /**
     * 展示页面
     *
     * @param srcNumber
     */
    private void showModal(String srcNumber) {
        // 打开来源单据列表进行选择
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(srcNumber, true);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, SRCBILLCLOSE));
        this.getView().showForm(listShowParameter);
    }


    private void doDispatchServer(String[] idArr) {

        // Duplicate ids collapse in the set, and each piece must parse as a long.
        Set<Long> longSet = Arrays.stream(idArr).map(el -> Long.valueOf(el)).collect(Collectors.toSet());
        DynamicObject srcBillType = getModel().getDataEntity().getDynamicObject(SRCBILLTYPE);
        // The new empty object only supplies the entity type of the chosen source bill type, which
        // load needs to read the records by id.
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(srcBillType.getString("number"));
        DynamicObject[] loadData = BusinessDataServiceHelper.load(longSet.toArray(new Object[longSet.size()]), obj.getDynamicObjectType());
        DynamicObjectCollection col = new DynamicObjectCollection();
        for (DynamicObject dynObj : loadData) {
            col.add(dynObj);
        }
        // The loaded records go as one collection to getBiztypeByDynamicObjects of
        // IBizTypeConfigService, reached through the bd/sbd dispatch. The result is cast to a
        // JSONObject.
        Object result = DispatchServiceHelper.invokeBizService("bd", "sbd", "IBizTypeConfigService", "getBiztypeByDynamicObjects", new Object[]{col});
        JSONObject jsonObject = (JSONObject) result;
        // Pretty printing keeps null-valued keys and formats dates, so every field in the result
        // appears in the editor.
        String pretty = JSON.toJSONString(jsonObject, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat);
        CodeEdit codeEdit = this.getView().getControl(CODEEDITAP);
        codeEdit.setText(pretty);
    }


}
