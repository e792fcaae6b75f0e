/*
 * Serves the qcbd_qmcroute list in two roles. As a lookup opened from a parent form, the OK button
 * or a double-click copies the chosen route and its process-entry fields into the parent's entry
 * rows. As a manager list, the synroute item checks permission, opens a modal rule form and
 * dispatches a realtime background job with the filter that form returns. closedCallBack routes
 * each step by action id: a closed rule form leads to dispatch, a closed job leads to taskCallBack
 * and the result form, and a closed result form refreshes the list. The page cache holds the org
 * ID used by the permission check.
 */
package kd.qmc.qcbd.formplugin.basedata;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.qmc.qcbd.common.enums.ErrorTypeEnum;
import kd.qmc.qcbd.common.errorcode.QmcBaseErrorCode;
import kd.qmc.qcbd.common.errorcode.QmcErrorCodeUtils;
import kd.qmc.qcbd.formplugin.task.SynResult;

public class QrouteBaseListPlugin extends AbstractListPlugin {
    private static final String QROUTE = "qroute";
    /**
     * Custom-parameter keys read in dealCallBack: a parentrow value selects single-row mode, and
     * writeoperationno decides whether process fields are copied beyond the route itself.
     */
    private static final String PARENTROW = "parentrow";
    private static final String WRITEOPERATIONNO = "writeoperationno";
    private static final String ENTRYVALIDDATE = "entryvaliddate";
    /**
     * 失效日期
     */
    private static final String ENTRYINVALIDDATE = "entryinvaliddate";
    /**
     * 工艺路线子项ID
     */
    private static final String ROUTE_PROCENTRYID = "route_procentryid";
    /**
     * 工艺路线关联编码
     */
    private static final String SRCOPENTRYID = "srcopentryid";
    // 制造工艺路线分录,工序号
    private static final String PROCESSSEQ = "processseq";
    // 工序号
    private static final String OPERATIONNO = "operationno";
    // 工序
    private static final String OPROPERATION = "oproperation";
    // 同步制造工艺路线操作
    private static final String SYNROUTE = "synroute";
    // 生产车间
    private static final String PRODUCTIONWORKSHOP = "productionworkshop";
    // 工作中心
    private static final String OPRWORKCENTER = "oprworkcenter";
    // 工序描述
    private static final String OPERATIONDESC = "operationdesc";
    // 标识制造工艺路线同步规则标识
    private static final String QMCROUTERSYNCRULEPLUGIN = "qmcRouterSyncRulePlugin";
    // 制造工艺路线实体
    private static final String ENTITY_PDM_ROUTE = "pdm_route";

    /**
     * Page-cache key holding the org ID as a string; afterCreateNewData and
     * filterContainerSearchClick write it, and hasPermNew parses it back with Long.parseLong.
     */
    private static final String CACHE_USEORG="cahe_userorg";

    private static final Log log = LogFactory.getLog(QrouteBaseListPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册监听
        this.addClickListeners("btnok");
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //获取当前组织
        Long orgID = RequestContext.get().getOrgId();
        // Seeds the permission org with the current request org, so a permission check works
        // before the user searches by use-org.
        this.getPageCache().put(CACHE_USEORG,String.valueOf(orgID));

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        Object focusRowPkId = this.getFocusRowPkId();
        // Clicks are ignored when no row has focus, so the OK button does nothing without a
        // selection.
        if (focusRowPkId == null) {
            return;
        }
        switch (key) {
            case "btnok":
                this.dealCallBack(focusRowPkId);
                break;
            default:
                break;
        }
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // A double-click goes down the same path as the OK button, with the same null-focus guard.
        Object focusRowPkId = this.getFocusRowPkId();
        if (focusRowPkId == null) {
            return;
        }
        dealCallBack(focusRowPkId);
    }

    /**
     * 选择处理
     *
     * @param focusRowPkId 焦点行主键
     */
    private void dealCallBack(Object focusRowPkId) {
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        Map<String, Object> customParams = listShowParameter.getCustomParams();

        // Selecting processentry.* fields flattens the query, so each returned row is one process
        // entry plus its header id; the code below reads values by these dotted aliases.
        String selectFields = "id,processentry.id," + "processentry.operationno," + "processentry.parent," + "processentry.operation," + "processentry.productionworkshop," + "processentry.workcenter," + "processentry.operationdesc," + "processentry." + ENTRYVALIDDATE + "," + "processentry." + ENTRYINVALIDDATE + "," + "processentry." + SRCOPENTRYID + "," + "processentry." + ROUTE_PROCENTRYID;
        IDataModel parentModel = this.getView().getParentView().getModel();

        // Without custom parameters the list was not opened as a lookup, so nothing is written
        // back and no form action is sent.
        if (customParams == null || customParams.isEmpty()) {
            return;
        }

        boolean writeOperationno = false;
        if (customParams.get(WRITEOPERATIONNO) != null) {
            // A missing key leaves false, and any text other than "true" (case-insensitive) also
            // parses to false.
            writeOperationno = Boolean.parseBoolean(customParams.get(WRITEOPERATIONNO).toString());
        }

        if (null != customParams.get(PARENTROW)) { // 适用于单据界面一行一行选择

            // Single-row mode uses only the first selected row; its entry primary key is the
            // process-entry id. If the query finds nothing, the parent is left untouched. The
            // focused row's primary key is what goes into qroute.
            Integer parentRow = Integer.parseInt(customParams.get(PARENTROW).toString());
            Object entryPrimaryKeyValue = selectedRows.get(0).getEntryPrimaryKeyValue();
            DynamicObjectCollection query = QueryServiceHelper.query("qcbd_qmcroute", selectFields, new QFilter[]{new QFilter("processentry.id", "=", entryPrimaryKeyValue)});
            if (null == query || query.isEmpty()) {
                return;
            }
            parentModel.setValue(QROUTE, focusRowPkId, parentRow);

            if (writeOperationno) {
                parentModel.setValue(PROCESSSEQ, query.get(0).get("processentry.parent"), parentRow);
                parentModel.setValue(OPERATIONNO, query.get(0).get("processentry.operationno"), parentRow);
                // A zero operation id stands for an empty reference, so null is written instead
                // and the parent field is cleared rather than set to 0.
                Object operation = query.get(0).getLong("processentry.operation") == 0 ? null : query.get(0).get("processentry.operation");
                parentModel.setValue(OPROPERATION, operation, parentRow);
                Object productionWorkshop = query.get(0).get("processentry.productionworkshop");
                // The workshop value is compared by its text form, so a zero id is also turned
                // into null here.
                if (productionWorkshop != null && "0".equals(productionWorkshop.toString())) {
                    parentModel.setValue(PRODUCTIONWORKSHOP, null, parentRow);
                } else {
                    parentModel.setValue(PRODUCTIONWORKSHOP, query.get(0).get("processentry.productionworkshop"), parentRow);
                }
                parentModel.setValue(OPRWORKCENTER, query.get(0).get("processentry.workcenter"), parentRow);
                parentModel.setValue(OPERATIONDESC, query.get(0).get("processentry.operationdesc"), parentRow);

                // The parent form may lack these two fields; getProperty returning null skips
                // them, so setValue is never called on a field that is not there.
                IDataEntityProperty propProcentryid = parentModel.getProperty(ROUTE_PROCENTRYID);
                if(propProcentryid!=null){
                    parentModel.setValue(ROUTE_PROCENTRYID,query.get(0).get("processentry.route_procentryid"), parentRow);
                }
                IDataEntityProperty propSrcopentryid = parentModel.getProperty(SRCOPENTRYID);
                if(propSrcopentryid!=null){
                    parentModel.setValue(SRCOPENTRYID,query.get(0).get("processentry.srcopentryid"), parentRow);
                }
            }
        } else if (null != customParams.get("startRow")) { //适用于制造工艺路线跟踪表start
            Integer startRow = Integer.parseInt(customParams.get("startRow").toString());

            // Multi-row mode writes one parent row per returned process entry, starting at
            // startRow. Example: three entries found and startRow 2 gives two new rows on
            // entryentity, then rows 2, 3 and 4 are filled in the order the query returns them,
            // not the selection order.
            List<Long> pkValues = selectedRows.stream().map(o -> Long.parseLong(o.getEntryPrimaryKeyValue().toString())).collect(Collectors.toList());
            QFilter qFilter = new QFilter("processentry.id", "in", pkValues);
            DynamicObjectCollection query = QueryServiceHelper.query("qcbd_qmcroute", selectFields, new QFilter[]{qFilter});
            if(CollectionUtils.isEmpty(query)){
                return;
            }
            if(query.size()>1){
                parentModel.batchCreateNewEntryRow("entryentity",query.size()-1);
            }
            // Field presence is checked here through the entity type's full field map, which plays
            // the same role as getProperty in the single-row branch.
            Map<String, IDataEntityProperty> propertyMap = parentModel.getDataEntityType().getAllFields();
            for(DynamicObject dynamicObject : query){
                parentModel.setValue(QROUTE, dynamicObject.getLong("id"), startRow);
                if(writeOperationno){
                    // In this mode only the route, sequence, operation number, operation and the
                    // optional link ids are copied.
                    parentModel.setValue(PROCESSSEQ, dynamicObject.get("processentry.parent"), startRow);
                    parentModel.setValue(OPERATIONNO, dynamicObject.get("processentry.operationno"), startRow);
                    parentModel.setValue(OPROPERATION, dynamicObject.get("processentry.operation"), startRow);
                    if(propertyMap.get(ROUTE_PROCENTRYID)!=null){
                        parentModel.setValue(ROUTE_PROCENTRYID,dynamicObject.get("processentry.route_procentryid"), startRow);
                    }
                    if(propertyMap.get(SRCOPENTRYID)!=null){
                        parentModel.setValue(SRCOPENTRYID,dynamicObject.get("processentry.srcopentryid"), startRow);
                    }
                }
                startRow ++;
            }
        }

        // Values were set on the parent's model from this list's plugin, so the parent view's
        // pending updates are pushed to the client explicitly.
        this.getView().sendFormAction(this.getView().getParentView());
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case SYNROUTE:
                showSynroute(evt);
                break;
            default:
                break;
        }
    }

    private void showSynroute(BeforeItemClickEvent evt) {
        // Without the permission the toolbar click is cancelled and the rule form is never opened.
        if (!this.hasPermNew()) {
            QmcErrorCodeUtils.showMessge(this.getView(), QmcBaseErrorCode.getErrorInfo(ErrorTypeEnum.MSG_Synroute_Perm));
            evt.setCancel(true);
            return;
        }

        // 检查pdm_route能否读取，失败时提示
        try {
            // The filter id = 0 reads no real row; the query only probes whether pdm_route can be
            // read. On failure a tip is shown and the error logged, and the rule form still opens
            // afterwards.
            QueryServiceHelper.query(ENTITY_PDM_ROUTE, ENTITY_PDM_ROUTE, "id", new QFilter[] {new QFilter("id", "=", 0L)},
                null);
        } catch (Exception e) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("制造工艺路线数据读取失败，请联系管理员。", "QrouteBaseListPlugin_0",
                    "qmc-qcbd-formplugin"));
            log.error(e);
        }

        // 打开同步规则界面
        showSynRule();
    }

    // 同步制造工艺路线
    private void dispatch(final Map<String, Object> params) {
        // Builds a realtime job for SynRouteTask in app qcbd with the caller's language; a random
        // UUID gives each run its own job id, and the SYNROUTE callback sends the job form's close
        // to taskCallBack.
        final JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("qcbd");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(SYNROUTE);
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.qmc.qcbd.formplugin.task.SynRouteTask");
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setParams(params);

        final CloseCallBack closeCallBack = new CloseCallBack(this, SYNROUTE);

        JobForm.dispatch(jobInfo, this.getView(), closeCallBack);
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        final String actionId = closedCallBackEvent.getActionId();

        Object returnData = closedCallBackEvent.getReturnData();

        if (QMCROUTERSYNCRULEPLUGIN.equals(actionId)) {// 同步规则界面关闭的回调
            if (returnData == null) {
                return;
            }
            // 组装动态表单参数
            QFilter qFilter = (QFilter)returnData;
            // The rule form returns one QFilter; recombine turns it and its nested conditions into
            // an array, which is serialized to a JSON string so it can travel in the job
            // parameters.
            QFilter[] recombine = qFilter.recombine();
            String filters = SerializationUtils.toJsonString(recombine);

            Map<String, Object> params = new HashMap<>(16);
            params.put("filter", filters);
            this.dispatch(params);
        } else if (SYNROUTE.equals(actionId)) { // 制造工艺路线同步任务的回调
            // The job form's close event carries the task state as its return data.
            this.taskCallBack(returnData);
        } else if ("showResultDetail".equals(actionId)) {
            // The result form has been closed after a sync, so the list is reloaded to show the
            // synced routes.
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 打开 制造工艺路线同步规则界面
     */
    private void showSynRule() {
        final FormShowParameter showParameter = new FormShowParameter();
        final CloseCallBack closeCallBack = new CloseCallBack(this, QMCROUTERSYNCRULEPLUGIN);
        showParameter.setFormId("qcbd_synrouterule");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void taskCallBack(Object returnData) {
        if (returnData == null) {
            return;
        }
        // Expects a map whose "taskinfo" entry is a JSON-serialized TaskInfo; a missing or blank
        // entry, or a task not yet ended, leads to no action at all.
        Map<String, Object> result = (Map)returnData;
        if (result.containsKey("taskinfo")) {
            String taskInfoStr = (String)result.get("taskinfo");
            // 任务返回结果
            if (!StringUtils.isBlank(taskInfoStr)) {
                TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                // 任务已结束
                if (taskInfo.isTaskEnd()) {
                    String data = taskInfo.getData();
                    // The task's data is JSON holding a success flag, and on success the id,
                    // number and failure lists, or on failure an errMsg text.
                    HashMap<String, Object> map = JSON.parseObject(data, HashMap.class);
                    boolean success = Boolean.parseBoolean(map.get("success").toString());
                    if (success) {
                        // 任务执行成功
                        List<Object> successPkIds = (List)map.get("successPkIds");
                        List<Object> successNumbers = (List)map.get("successNumbers");
                        List<SynResult> failResult = (List)map.get("failResult");
                        this.showResultDetail(successPkIds, successNumbers, failResult);
                    } else {
                        // 获取msg
                        String errMsg = map.get("errMsg").toString();
                        // A blank error message falls back to the generic sync-failure text.
                        this.getView()
                            .showMessage(StringUtils.isBlank(errMsg)
                                ? ResManager.loadKDString("制造工艺路线数据同步失败，请联系管理员。", "QrouteBaseListPlugin_1",
                                "qmc-qcbd-formplugin")
                                : errMsg);
                    }
                }
            }
        }
    }

    /**
     * 打开结果详情界面
     */
    private void showResultDetail(List<Object> successPkList, List<Object> successNumbers, List<SynResult> failResult) {
        // The three lists go to the result form as custom parameters; its close returns through
        // the "showResultDetail" action id, which refreshes this list.
        final FormShowParameter showParameter = new FormShowParameter();
        CloseCallBack closeCallBack = new CloseCallBack(this, "showResultDetail");
        Map<String, Object> params = new HashMap<>(16);

        params.put("successPkList", successPkList);
        params.put("successNumbers", successNumbers);
        params.put("failResult", failResult);

        showParameter.setCustomParams(params);
        showParameter.setFormId("qcbd_synresult");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 是否有权限操作 手工同步
     *
     * @return true-有 false-没有
     */
    private Boolean hasPermNew() {
        // The org comes from the page cache, so it follows the last searched use-org or else the
        // login org.
        Long orgId = Long.parseLong(this.getPageCache().get(CACHE_USEORG));

        Long userId = Long.parseLong(RequestContext.get().getUserId());
        String appId = AppMetadataCache.getAppInfo("qcbd").getId();
        String entityNum = "qcbd_qmcroute";
        String permItemId = "47156aff000000ac";
        Integer hasPermResult = PermissionServiceHelper.checkPermission(userId, orgId, appId, entityNum, permItemId);
        // Only a result of exactly 1 grants the permission; any other value denies it.
        return hasPermResult == 1;
    }
    @Override
    public void filterContainerSearchClick(final FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // A use-org value in the filter panel replaces the cached org for later permission checks;
        // with none chosen, the previous value is kept.
        Object userOrgID = args.getFilterValue("useorg.id");
        if(userOrgID!=null) {
            this.getPageCache().put(CACHE_USEORG, String.valueOf(userOrgID));
        }
    }
}
