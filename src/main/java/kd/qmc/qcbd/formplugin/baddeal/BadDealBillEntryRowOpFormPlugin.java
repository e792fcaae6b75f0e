/*
 * Handles splitting a bill entry row into several rows. First it records, in the page cache, which
 * saved entry row each new row descends from, resolving chains of earlier splits back to the first
 * source. It then gathers quantity data for the source and new rows and has BillEntryRowOpUtil
 * distribute "unqualiqty" and "baseqty" across them. A split with no quantity data is rejected
 * with KDBizException.
 */
package kd.qmc.qcbd.formplugin.baddeal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.operation.entryrowop.model.EntryRowOpArgs;
import kd.bos.ext.scmc.plugin.operation.IEntryRowOpFormPlugin;
import kd.bos.form.IFormView;
import kd.bos.mvc.bill.BillModel;
import kd.qmc.qcbd.common.model.BillEntryQtyModel;
import kd.qmc.qcbd.common.util.BillEntryRowOpUtil;

public class BadDealBillEntryRowOpFormPlugin implements IEntryRowOpFormPlugin {
    @Override
    public void calQtyTypeFields(EntryRowOpArgs args) {
        IEntryRowOpFormPlugin.super.calQtyTypeFields(args);
        String entryKey = args.getEntryKey();
        Integer srcRowIndex = args.getSrcRowIndex();
        List<Integer> newRowIndex = args.getNewRowIndex();
        IFormView billView = args.getView();
        IDataModel model = billView.getModel();
        //原行和新拆分行id缓存
        cahe4SnSplitRow(srcRowIndex, newRowIndex, billView, model);
        DynamicObjectCollection matEntrys = model.getDataEntity().getDynamicObjectCollection(entryKey);
        Map<Integer, BillEntryQtyModel> rowQtyMap = getRowIndexQtyMapping(srcRowIndex, newRowIndex, matEntrys);

        BillEntryRowOpUtil.setQtyValue(billView, model, srcRowIndex, newRowIndex, rowQtyMap, "unqualiqty", "baseqty");
    }

    /**
     * 缓存原行和新拆分行id缓存，用于后续流程处理
     *
     * @param srcRowIndex
     * @param newRowIndex
     * @param billView
     * @param model
     */
    private void cahe4SnSplitRow(Integer srcRowIndex, List<Integer> newRowIndex, IFormView billView, IDataModel model) {
        /* 缓存原行和新拆分行id缓存，用于后续流程处理 */
        Object id = model.getValue("id");
        if (id != null) {
            String idNewSeqSaveSeqMapStr = billView.getPageCache().get("billIdNewSeqSaveSeqMap");
            Map<Long, Map<Long, Long>> billIdNewIdSaveIdMap = new HashMap<>(16);
            if (StringUtils.isNotEmpty(idNewSeqSaveSeqMapStr)) {
                billIdNewIdSaveIdMap = (Map<Long, Map<Long, Long>>) SerializationUtils.deSerializeFromBase64(idNewSeqSaveSeqMapStr);
            }
            Map<Long, Long> newIdSaveIdMap = billIdNewIdSaveIdMap.get((Long) id);
            newIdSaveIdMap = newIdSaveIdMap == null ? new HashMap<>(16) : newIdSaveIdMap;
            DynamicObject srcDyc = ((BillModel) model).getEntryEntity("materialentry", srcRowIndex);
            long srcEntId = srcDyc.getLong("id");
            // A source row with id 0 gets a freshly generated id so it can be referenced.
            if (srcEntId == 0) {
                srcEntId = DB.genLongId("");
                srcDyc.set("id", srcEntId);
            }
            Long saveSrcId = srcEntId;
            // Every new row gets a new generated id, replacing any id it held.
            for (Integer rowIndex : newRowIndex) {
                DynamicObject newDyc = ((BillModel) model).getEntryEntity("materialentry", rowIndex);
                long newEntId = DB.genLongId("");
                newDyc.set("id", newEntId);
                // Follow the chain to its root. Example: row 100 splits into 200, recorded
                // {200:100}. Splitting 200 looks up 200→100 and then 100→null, so new row 300 maps
                // to 100.
                Long lastSaveSrcId = newIdSaveIdMap.get(saveSrcId);
                while (lastSaveSrcId != null) {
                    saveSrcId = lastSaveSrcId;
                    lastSaveSrcId = newIdSaveIdMap.get(saveSrcId);
                }
                newIdSaveIdMap.put(newEntId, saveSrcId);
            }
            billIdNewIdSaveIdMap.put((Long) id, newIdSaveIdMap);
            // The whole map for all bills is written back, replacing the previous cache value.
            String paramStr = SerializationUtils.serializeToBase64(billIdNewIdSaveIdMap);
            billView.getPageCache().put("billIdNewSeqSaveSeqMap", paramStr);
            /* 缓存原行和新拆分行id缓存，用于后续流程处理 */
        }
    }

    /**
     * 获取每行的需要计算的基础数据
     *
     * @param srcRowIndex
     * @param newRowIndex
     * @param matEntrys
     * @return java.util.Map<java.lang.Integer, kd.qmc.qcbd.common.model.BillEntryQtyModel>
     */
    private static Map<Integer, BillEntryQtyModel> getRowIndexQtyMapping(Integer srcRowIndex, List<Integer> newRowIndex, DynamicObjectCollection matEntrys) {
        // Built from "unqualiqty", "materielid", "unit" and "baseunit" on the source and new rows.
        Map<Integer, BillEntryQtyModel> rowQtyMap = BillEntryRowOpUtil.getRowIndexQtyMapping(matEntrys, "unqualiqty", "materielid", "unit", "baseunit",
                srcRowIndex, newRowIndex);
        // An empty map means no quantity is filled, so the split's quantity and amount fields
        // cannot be computed.
        if (rowQtyMap.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("未填写数量，拆分行数量金额等字段无法计算。", "BadDealBillEntryRowOpFormPlugin_0", "qmc-qcbd-formplugin"));
        }
        return rowQtyMap;
    }
}
