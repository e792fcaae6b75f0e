/*
 * Drives an inspection form that edits one inspection item at a time: the "_v" entries hold every
 * item, its samples and its measurements, while projentity_t (one row) and sampentity_t show only
 * the current item. refreshEntryT copies the item at a row index from the "_v" entries into the
 * "_t" entries, and saveTabV writes the current "_t" sample rows back into submeasuredvalentity_v.
 * Moving with nextitem/previtem must save before refreshing, or edits to the shown item are
 * overwritten. A modal sample chooser returns through closedCallBack, and its choice is kept in
 * the page cache so later items can get the same samples. Entering a measured value picks a
 * judging strategy from the item's norm type and match flag and writes the judgment into the
 * sample row.
 */
package kd.qmc.qcbd.formplugin.inspection;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.util.StringUtils;
import kd.qmc.qcbd.business.inspbill.project.CheckProjectCaleFactory;
import kd.qmc.qcbd.business.inspbill.project.ICheckProjectCaleStrategy;
import kd.qmc.qcbd.common.enums.ErrorTypeEnum;
import kd.qmc.qcbd.common.errorcode.QmcBaseErrorCode;
import kd.qmc.qcbd.common.errorcode.QmcErrorCodeUtils;
import kd.qmc.qcbd.common.model.inspbill.project.CheckProjectCaleModel;
import kd.qmc.qcbd.common.util.BigDecimalUtil;
import kd.qmc.qcbd.common.util.DynamicObjDataUtil;
import kd.qmc.qcbd.common.util.StringQMCUtil;

/**
 * 检验单-分录按项目插件
 **/
public class EntryByItemPlugin extends EntryByTplPlugin {

    /**
     * Page cache key for the chooser's selection, stored as JSON from sample id to sample number;
     * refreshSampEntryT reads it to add those samples to every item it shows.
     */
    private static final String TAKE_SAMPID_MAP = "takeSampIdMap";
    /**
     * Page cache key for the item row to show first; afterCreateNewData parses it with
     * Integer.parseInt, so it must already hold an integer text when the form is created.
     */
    private static final String ROW_INDEX = "rowIndex";
    /**
     * Used both as a page cache key and as a key in the chooser's returned map; its value is
     * compared with "true" and "false" ignoring case.
     */
    private static final String TAKE_SAMP = "takesamp";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on the sample number field open the sample chooser (see click).
        addClickListeners("samplenum_t");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c =  (Control)evt.getSource();
        String key = c.getKey();
        if ("samplenum_t".equals(key)) {
            this.showSampChseForm();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Fills projentity_t and sampentity_t from the item row whose index was cached under
        // ROW_INDEX.
        this.refreshEntryT(Integer.parseInt(this.getPageCache().get(ROW_INDEX)));
        Boolean pageEnable = this.isPageEnable();
        // When isPageEnable is true, setPageEnable may still lock the entries by inspect status or
        // parent bill status; when false, both entries are locked outright.
        if (pageEnable) {
            this.setPageEnable();
        } else {
            this.getView().setEnable(pageEnable, "projentity_t", "advconap1");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // The two measured value fields trigger judging; clearing a sample number deletes its row.
        if ("measuredval_deter_t".equals(name) || "measuredval_rat_t".equals(name)) {
            this.measureValChange(e);
        } else if ("samplenum_t".equals(name)) {
            this.samplenumChange(e);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "nextitem":
                // Saving first writes the shown samples back to submeasuredvalentity_v; refreshing
                // without it would replace sampentity_t and lose those edits.
                this.saveTabV();
                this.refreshEntryT(this.findTabNext("inspsubentity_v"));
                break;
            case "previtem":
                this.saveTabV();
                this.refreshEntryT(this.findTabPrev("inspsubentity_v"));
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "nextitem":
            case "previtem":
                // Enablement is worked out again after moving, because the newly shown item may
                // have a different inspect status; a page opened not enabled stays locked.
                if (this.isPageEnable()) {
                    this.setPageEnable();
                }
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // Only the sample chooser's callback with a map result is handled; any other action id or
        // return value is ignored.
        if ("retChooseSamp".equals(actionId) && returnData instanceof Map) {
            this.chooseSampBack((Map)returnData);
        }

    }

    @Override
    protected void saveTabV() {
        IDataModel model = this.getModel();
        // Row 0 of projentity_t is always the shown item; its uquuid_t ties each measurement row
        // to that item.
        String uqUuidT = model.getEntryEntity("projentity_t").get(0).getString("uquuid_t");
        DynamicObjectCollection sampEntityT = model.getEntryEntity("sampentity_t");
        DynamicObjectCollection subMeasureEntryV = model.getEntryEntity("submeasuredvalentity_v");
        // Each "_v" column is filled from the "_t" column of the same name, e.g. measuredval_rat_v
        // from measuredval_rat_t.
        Set<String> colNameMove = subMeasureEntryV.getDynamicObjectType().getProperties().stream()
                .filter(x -> x.getName().endsWith("_v")).map(IMetadata::getName).collect(Collectors.toSet());
        // Removing this item's earlier measurement rows first means saving twice leaves one set of
        // rows, not two.
        subMeasureEntryV.removeIf(x -> uqUuidT.equals(x.getString("projuuid_v")));
        model.updateEntryCache(subMeasureEntryV);
        Iterator<DynamicObject> sampIterator = sampEntityT.iterator();

        // The loop ends only through the return below, once every sample row has been read; the
        // cache and view are refreshed just then.
        while(true) {
            DynamicObject sampObjT;
            Object sampId;
            // skip sample rows without a sample id
            do {
                if (!sampIterator.hasNext()) {
                    model.updateEntryCache(subMeasureEntryV);
                    this.getView().updateView("submeasuredvalentity_v");
                    return;
                }

                sampObjT = sampIterator.next();
                sampId = sampObjT.get("samplenumid_t");
            } while(null == sampId || 0L == (Long)sampId);

            DynamicObject tempObj = subMeasureEntryV.addNew();
            for (String colNameV : colNameMove) {
                String colNameT = colNameV.replace("_v", "_t");
                switch(colNameV) {
                    // These columns do not copy a same-named "_t" column: the sample id comes from
                    // samplenumid_t, the sequence from the row's seq, and projuuid_v from the
                    // item's uuid.
                    case "exmapleid_v":
                        tempObj.set("exmapleid_v", sampObjT.getLong("samplenumid_t"));
                        break;
                    case "samp_seq_v":
                        tempObj.set("samp_seq_v", sampObjT.getInt("seq"));
                        break;
                    case "projuuid_v":
                        tempObj.set("projuuid_v", uqUuidT);
                        break;
                    default:
                        tempObj.set(colNameV, sampObjT.get(colNameT));
                }
            }
        }
    }

    private void samplenumChange(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        List<Integer> deleteRows = new LinkedList<>();
        for (ChangeData changeData : changeSet) {
            // A row counts as cleared when the old value's text is non-empty and the new value's
            // text is empty.
            if (StringUtils.isNotEmpty(String.valueOf(changeData.getOldValue())) && StringUtils.isEmpty(String.valueOf(changeData.getNewValue()))) {
                deleteRows.add(changeData.getRowIndex());
            }
        }

        // All indexes are collected first and deleted in one call, so deleting one row cannot
        // shift the indexes of the others during the loop.
        this.getModel().deleteEntryRows("sampentity_t", deleteRows.stream().mapToInt(i -> i).toArray());
    }

    private void measureValChange(PropertyChangedArgs e) {
        CheckProjectCaleFactory ckProjFactory = CheckProjectCaleFactory.getInstance();
        IDataModel model = this.getModel();
        // The limits, spec value, norm type and match flag all come from the shown item in row 0
        // of projentity_t.
        DynamicObject projEntityT = model.getEntryRowEntity("projentity_t", 0);
        String normType = projEntityT.getString("normtype_t");
        String matchFlag = "";
        DynamicObject matchFlagObj = projEntityT.getDynamicObject("matchflag_t");
        if (null != matchFlagObj) {
            matchFlag = matchFlagObj.getString("number");
        }

        // The strategy is chosen by match flag number and norm type; matchFlag stays an empty
        // string when no flag is set. If no strategy is found, no row is judged.
        ICheckProjectCaleStrategy ckProjStrategy = ckProjFactory.getCkProjectStrategy(matchFlag, normType);
        String specValue = projEntityT.getString("specvalue_t");
        BigDecimal topValue = projEntityT.getBigDecimal("topvalue_t");
        BigDecimal downValue = projEntityT.getBigDecimal("downvalue_t");
        ChangeData[] changeSet = e.getChangeSet();
        for (ChangeData changeData : changeSet) {
            if (null != ckProjStrategy) {
                int rowIndex = changeData.getRowIndex();
                BigDecimal sampIdNo = BigDecimalUtil.toBigDecimal(model.getValue("samplenumid_t", rowIndex));
                // A zero sample id only shows a message; the row is still judged below.
                if (0L == sampIdNo.longValue()) {
                    QmcErrorCodeUtils.showMessge(this.getView(), QmcBaseErrorCode.getErrorInfo(ErrorTypeEnum.Msg_NoSampId));
                }

                // Both measured values are read whichever one changed; the model passes both,
                // together with the norm type, to the strategy.
                String measuredValDeter = String.valueOf(model.getValue("measuredval_deter_t", rowIndex));
                BigDecimal measuredValRat = (BigDecimal)model.getValue("measuredval_rat_t", rowIndex);
                CheckProjectCaleModel paramModel = new CheckProjectCaleModel(normType, matchFlag, specValue, topValue, downValue, measuredValDeter, measuredValRat);
                String measureJudgeRes = ckProjStrategy.judgmentResultMain(paramModel);
                // The judgment is written to the same row as the changed value.
                model.setValue("measuredval_judge_t", measureJudgeRes, rowIndex);
            }
        }

    }

    private void refreshEntryT(int rowIndex) {
        this.refreshProjEntryT(rowIndex);
        this.refreshSampEntryT(rowIndex);
    }

    private void refreshProjEntryT(int rowIndex) {
        IDataModel model = this.getModel();
        // Every "_t" column of row 0 is taken from the same-named "_v" column at rowIndex, e.g.
        // normtype_t from normtype_v.
        List<String> colNames = model.getEntryEntity("projentity_t").getDynamicObjectType().getProperties().stream()
                .filter(x -> x.getName().endsWith("_t")).map(IMetadata::getName).collect(Collectors.toList());
        // The writes are made between beginInit and endInit, and the view is refreshed once at the
        // end.
        model.beginInit();
        for (String colNameT : colNames) {
            String colNameV = colNameT.replace("_t", "_v");
            model.setValue(colNameT, model.getValue(colNameV, rowIndex), 0);
        }

        model.endInit();
        this.getView().updateView("projentity_t");
    }

    private void refreshSampEntryT(int rowIndex) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObjectCollection measureEntity = model.getEntryEntity("submeasuredvalentity_v");
        DynamicObjectCollection inspsubentityV = model.getEntryEntity("inspsubentity_v");
        // The item's uquuid_v picks its measurement rows, which are then ordered by their own seq.
        String uqUuidV = inspsubentityV.get(rowIndex).getString("uquuid_v");
        List<DynamicObject> samps = measureEntity.stream().filter(x -> uqUuidV.equals(x.getString("projuuid_v")))
                .sorted(Comparator.comparingInt(o -> o.getInt("seq")))
                .collect(Collectors.toList());
        // Existing sample rows are cleared so rows from the previous item do not remain.
        model.deleteEntryData("sampentity_t");
        Set<String> colNameTSet = this.getModel().getEntryEntity("sampentity_t").getDynamicObjectType().getProperties().stream()
                .filter(x -> x.getName().endsWith("_t")).map(IMetadata::getName).collect(Collectors.toSet());
        // The id and number columns are set separately: the number is looked up from the sample
        // list rather than copied.
        colNameTSet.remove("samplenumid_t");
        colNameTSet.remove("samplenum_t");
        // Collectors.toMap throws IllegalStateException if subsampleresentity_v holds the same
        // sample id twice.
        Map<Long, String> sampidMap = model.getEntryEntity("subsampleresentity_v").stream().collect(Collectors.toMap(x -> x.getLong("samplenumid_v"),
                x -> x.getString("samplenum_v")));
        int size = samps.size();
        if (size > 0) {
            int[] rows = model.batchCreateNewEntryRow("sampentity_t", size);
            model.beginInit();

            for(int i = 0; i < size; ++i) {
                int tempIndex = rows[i];
                DynamicObject sampObj = samps.get(i);
                long sampId = sampObj.getLong("exmapleid_v");
                model.setValue("samplenumid_t", sampId, tempIndex);
                model.setValue("samplenum_t", sampidMap.get(sampId), tempIndex);
                for (String colNameT : colNameTSet) {
                    String colNameV = colNameT.replace("_t", "_v");
                    model.setValue(colNameT, sampObj.get(colNameV), tempIndex);
                }
            }

            model.endInit();
            view.updateView("sampentity_t");
        }

        IPageCache pageCache = this.getPageCache();
        String takeSampIdMap = pageCache.get(TAKE_SAMPID_MAP);
        // Unless takesamp is "false", each cached sample missing from the rebuilt rows is appended
        // in ascending id order. Example: cache {"3":"S3","5":"S5"} with a row for 5 already
        // present adds one row, id 3, number "S3".
        if (!"false".equalsIgnoreCase(pageCache.get(TAKE_SAMP)) && StringUtils.isNotEmpty(takeSampIdMap)) {
            JSONObject takMapObj = JSON.parseObject(takeSampIdMap);
            List<Long> sampIdList = takMapObj.keySet().stream().map(Long::valueOf).collect(Collectors.toList());
            List<Long> sampIdChoosed = model.getEntryEntity("sampentity_t").stream().map(x -> x.getLong("samplenumid_t")).collect(Collectors.toList());
            sampIdList.removeAll(sampIdChoosed);
            sampIdList.sort(Comparator.comparingLong(Long::longValue));
            size = sampIdList.size();
            if (size > 0) {
                int[] rows = model.batchCreateNewEntryRow("sampentity_t", size);
                int i = 0;
                model.beginInit();

                for (Long sampId : sampIdList) {
                    int tempIndex = rows[i++];
                    model.setValue("samplenumid_t", sampId, tempIndex);
                    model.setValue("samplenum_t", takMapObj.get(String.valueOf(sampId)), tempIndex);
                }

                model.endInit();
                view.updateView("sampentity_t");
            }
        }

        // With no rows at all, one row is created per sample in subsampleresentity_v.
        if (0 == model.getEntryEntity("sampentity_t").size()) {
            this.createNewEntryRow();
        }

        Object normType = model.getValue("normtype_t", 0);
        // Norm type "B" shows the determination column and hides the ratio column; any other value
        // does the reverse.
        Boolean isDeterShow = "B".equals(normType);
        view.setVisible(isDeterShow, "measuredval_deter_t");
        view.setVisible(!isDeterShow, "measuredval_rat_t");
    }

    private void showSampChseForm() {
        IFormView view = this.getView();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("qcbd_insp_sampchse");
        // The chooser gets the ids already on the rows, the full sample id-to-number map, and the
        // cached takesamp flag.
        Set<Object> chooseIds = this.getModel().getEntryEntity("sampentity_t").stream().filter(x -> null != x.get("samplenumid_t")).map(x -> x.get("samplenumid_t")).collect(Collectors.toSet());
        Map<Long, String> sampIdMap = this.getModel().getEntryEntity("subsampleresentity_v").stream().collect(Collectors.toMap(x -> x.getLong("samplenumid_v"), x -> x.getString("samplenum_v")));
        showParameter.setCustomParam("sampIdMap", sampIdMap);
        showParameter.setCustomParam("chooseIds", chooseIds);
        IPageCache pageCache = this.getPageCache();
        showParameter.setCustomParam("takesamp", pageCache.get("takesamp"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The result comes back through closedCallBack under the action id "retChooseSamp".
        showParameter.setCloseCallBack(new CloseCallBack(this, "retChooseSamp"));
        view.showForm(showParameter);
    }

    private void chooseSampBack(Map<String, Object> retMap) {
        IDataModel model = this.getModel();
        String takesamp = String.valueOf(retMap.get(TAKE_SAMP));
        IPageCache pageCache = this.getPageCache();
        // The returned flag is always cached; the selection map is cached only when the flag is
        // "true". A "false" flag makes refreshSampEntryT ignore any earlier cached map.
        pageCache.put(TAKE_SAMP, takesamp);
        Map<Long, String> selectSampMap = (Map)retMap.get("sampIdMap");
        if ("true".equalsIgnoreCase(takesamp)) {
            pageCache.put(TAKE_SAMPID_MAP, JSON.toJSONString(selectSampMap, SerializerFeature.WriteNonStringKeyAsString));
        }

        Set<Long> retSampIds = selectSampMap.keySet();
        DynamicObjectCollection sampEntryT = model.getEntryEntity("sampentity_t");
        Set<Long> chooseIds = sampEntryT.stream().filter(x -> null != x.get("samplenumid_t"))
                .map(x -> x.getLong("samplenumid_t"))
                .collect(Collectors.toSet());
        // addSampIds becomes returned ids minus present ids, and chooseIds becomes present ids
        // minus returned ids. Example: present {1,2}, returned {2,3}: id 3 is added and the row
        // for id 1 is removed.
        Set<Long> addSampIds = new HashSet<>(retSampIds);
        addSampIds.removeAll(chooseIds);
        chooseIds.removeAll(retSampIds);
        // Rows with sample id 0 are removed as well, so empty rows do not remain next to the
        // chosen samples.
        sampEntryT.removeIf(x -> 0L == x.getLong("samplenumid_t") || chooseIds.contains(x.getLong("samplenumid_t")));
        model.updateEntryCache(sampEntryT);
        this.getView().updateView("sampentity_t");
        // New rows are appended in ascending id order after the kept rows.
        List<Long> sortedIds = addSampIds.stream().sorted().collect(Collectors.toList());
        int size = sortedIds.size();
        if (0 == size) {
            return;
        }
        int[] rows = model.batchCreateNewEntryRow("sampentity_t", size);
        for(int i = 0; i < size; ++i) {
            int rowIndex = rows[i];
            Long sampId = sortedIds.get(i);
            model.setValue("samplenumid_t", sampId, rowIndex);
            model.setValue("samplenum_t", selectSampMap.get(sampId), rowIndex);
        }
    }

    private void setPageEnable() {
        IFormView view = this.getView();
        // The check applies only when the form was opened with the custom parameter isInsp set to
        // true.
        if ((Boolean)view.getFormShowParameter().getCustomParam("isInsp")) {
            IDataModel model = this.getModel();
            String joinInspectStatus = DynamicObjDataUtil.getDataModelStringData(model, "joininspectstatus_t");
            // The item is locked when its join inspect status is "P" or "Y", or when the parent
            // form's billstatus is not "A".
            Boolean unEnable = StringQMCUtil.inside(joinInspectStatus, new String[]{"P", "Y"}) || !"A".equals(this.getView().getParentView().getModel().getValue("billstatus"));
            view.setEnable(!unEnable, "projentity_t", "advconap1");
        }
    }

    private void createNewEntryRow() {
        Map<Long, String> sampIdMap = this.getModel().getEntryEntity("subsampleresentity_v").stream().collect(Collectors.toMap(x -> x.getLong("samplenumid_v"),
                x -> x.getString("samplenum_v")));
        // One sample row is created for each sample in subsampleresentity_v, in ascending id
        // order, with its number taken from the same map.
        List<Long> sortedIds = sampIdMap.keySet().stream().sorted().collect(Collectors.toList());
        int size = sortedIds.size();
        int[] rows = this.getModel().batchCreateNewEntryRow("sampentity_t", size);
        for(int i = 0; i < size; ++i) {
            Long sampId = sortedIds.get(i);
            int rowIndex = rows[i];
            this.getModel().setValue("samplenumid_t", sampId, rowIndex);
            this.getModel().setValue("samplenum_t", sampIdMap.get(sampId), rowIndex);
        }
    }

}
