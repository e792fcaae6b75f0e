/*
 * Import plugin for the inspection-standard form. Before data is loaded, it gathers the
 * checkitems, checkmethod, checkbasis, checkinstruct and checkfreq objects of every imported entry
 * row. It then lets DataImportUtil add their keys under the header's create organisation, with one
 * cache shared across all five base-data types. After loading, it walks model rows and source rows
 * side by side to fix the match flag, standard value and limits according to the indicator type.
 * It collects warnings for each row and passes them to DataImportUtil.cancelAfterImport.
 */
package kd.qmc.qcbd.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.qmc.qcbd.common.util.BigDecimalUtil;
import kd.qmc.qcbd.common.util.DataImportUtil;

/**
 * @description: 检验标准基础页面导入plugin
 */
public class InspecStandardImportPlugin extends AbstractFormPlugin {

    //分录标识
    private static final String ENTRY_ENTITY = "entryentity";
    //指标类型（定量）标识
    private static final String COUNT_TYPE = "A";
    //指标类型（定性）标识
    private static final String METER_TYPE = "B";
    //标准值字段
    private static final String SPEC_VALUE = "specvalue";
    //指标类型
    private static final String NORM_TYPE = "normtype";
    //匹配标志
    private static final String MATCH_FLAG = "matchflag";
    //上限值
    private static final String TOP_VALUE = "topvalue";
    //下限值
    private static final String DOWN_VALUE = "downvalue";

    /**
     * 导入日志记录
     */
    private static final Log logger = LogFactory.getLog(InspecStandardImportPlugin.class);

    private static final String SYSTEM_TYPE = "qmc-qcbd-formplugin";

    /**
     * 按创建组织为分录中的基础数据补充主键
     * @param e 事件对象
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        Map<String, Object> sourceData = e.getSourceData();
        // createorg is read as a JSON object with a number, and that number scopes all five key
        // lookups below.
        String createOrgNumber = ((JSONObject) sourceData.get("createorg")).getString("number");
        JSONArray entryArray = (JSONArray) sourceData.get(ENTRY_ENTITY);

        // A single cache map is passed to every lookup, so results can be shared across the five
        // calls.
        Map<Object, Object> cacheMap = new HashMap<>(16);
        List<Map> checkitemsList = new ArrayList<>(16);
        List<Map> checkmethodList = new ArrayList<>(16);
        List<Map> checkbasisList = new ArrayList<>(16);
        List<Map> checkinstructList = new ArrayList<>(16);
        List<Map> checkfreqList = new ArrayList<>(16);

        int size = entryArray.size();
        for (int i = 0; i < size; i++) {
            JSONObject entry = (JSONObject) entryArray.get(i);
            // The lists are positional: index i in each list is entry row i. A row without that
            // field puts null in its slot, because getJSONObject returns null for a missing key.
            checkitemsList.add(entry.getJSONObject("checkitems"));
            checkmethodList.add(entry.getJSONObject("checkmethod"));
            checkbasisList.add(entry.getJSONObject("checkbasis"));
            checkinstructList.add(entry.getJSONObject("checkinstruct"));
            checkfreqList.add(entry.getJSONObject("checkfreq"));
        }
        DataImportUtil.newAddKeyId(checkitemsList, createOrgNumber, "qcbd_inspectionitems",cacheMap);
        DataImportUtil.newAddKeyId(checkmethodList, createOrgNumber, "qcbd_inspectionmethod",cacheMap);
        DataImportUtil.newAddKeyId(checkbasisList, createOrgNumber, "qcbd_inspectioncrit",cacheMap);
        DataImportUtil.newAddKeyId(checkinstructList, createOrgNumber, "qcbd_inspectioninstru",cacheMap);
        DataImportUtil.newAddKeyId(checkfreqList, createOrgNumber, "qcbd_inspectionfreq",cacheMap);

    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity(ENTRY_ENTITY);
        if (entryEntity == null || entryEntity.isEmpty()) {
            return;
        }
        Map<String, Object> sourceData = e.getSourceData();
        JSONArray entryArray = (JSONArray) sourceData.get(ENTRY_ENTITY);
        int size = entryEntity.size();
        int arraySize = entryArray.size();
        // Model rows and source rows are paired by index and the loop stops at the shorter of the
        // two. For example, 5 model rows and 4 source rows means rows 0 to 3 are handled.
        for (int i = 0; i < size && i < arraySize; i++) {
            // A new list is made for each row, so cancelAfterImport receives only the warnings of
            // row i.
            List<String> warnList = new LinkedList<>();
            DynamicObject obj = entryEntity.get(i);
            JSONObject entry = (JSONObject) entryArray.get(i);
            String normType = obj.getString(NORM_TYPE);
            if (METER_TYPE.equals(normType)) {
                //如果标准类型为定性设置匹配标准数单独处理
                obj.set(SPEC_VALUE, entry.get(SPEC_VALUE));
                Object matchFlag = entry.get(MATCH_FLAG);
                //查询匹配类型基础数据
                DynamicObjectCollection matchFlags = QueryServiceHelper.query("qcbd_matchflag", "id,number",
                        new QFilter[]{new QFilter("name", "in", new Object[]{"=", "≠"})});
                if (null != matchFlag && !matchFlags.isEmpty()) {
                    Object matchNumber = ((JSONObject) matchFlag).get("number");
                    // The source flag's number is compared with the numbers of the queried flags,
                    // and the first matching id is set on the row. If nothing matches, the row's
                    // flag is left as imported.
                    List<Object> idList = matchFlags.stream().filter(x -> matchNumber.equals(x.get("number"))).map(x -> x.get("id")).collect(Collectors.toList());
                    if (!idList.isEmpty()) {
                        model.setValue(MATCH_FLAG, idList.get(0), i);
                    }
                }
            } else if (COUNT_TYPE.equals(normType)) {
                String specValue=entry.getString(SPEC_VALUE);
                // This follows the same rule as the form: a non-numeric value is blanked and a
                // warning is added, and anything else is normalised through parserBigDecimal with
                // 10 as its second argument.
                if(StringUtils.isNotEmpty(specValue) && !BigDecimalUtil.stringIsDouble(specValue)){
                    model.setValue(SPEC_VALUE, "", i);
                    warnList.add(ResManager.loadKDString("指标类型为定量时，标准值只能录入数值。","InspecStandardImportPlugin_0", SYSTEM_TYPE));
                }else{
                    obj.set(SPEC_VALUE, BigDecimalUtil.parserBigDecimal(specValue,10));
                }
                //设置匹配标准值时需要校验上下限
                BigDecimal topValue = obj.getBigDecimal(TOP_VALUE);
                BigDecimal downValue = obj.getBigDecimal(DOWN_VALUE);
                // The limit rule matches the form: warn when top <= down unless both are zero. For
                // example, top 3 and down 3 gives a warning, while top 0 and down 0 does not. The
                // values are only warned about here, not reset.
                if (null != topValue && null != downValue && topValue.compareTo(downValue) <= 0 && (BigDecimal.ZERO.compareTo(topValue) != 0 || BigDecimal.ZERO.compareTo(downValue) != 0)) {
                    warnList.add(ResManager.loadKDString("上限值须大于下限值，请重新输入上限值。","InspecStandardImportPlugin_1", SYSTEM_TYPE));
                }
                // For type A, a row without a match flag also loses its standard value.
                if(StringUtils.isEmpty(obj.getString(MATCH_FLAG))){
                    obj.set(SPEC_VALUE, null);
                }
            }
            //未设置匹配标志时，清空上下限
            if(StringUtils.isEmpty(obj.getString(MATCH_FLAG))){
                obj.set(TOP_VALUE, null);
                obj.set(DOWN_VALUE, null);
            }
            DataImportUtil.cancelAfterImport(e, warnList, i);
        }
    }
}
