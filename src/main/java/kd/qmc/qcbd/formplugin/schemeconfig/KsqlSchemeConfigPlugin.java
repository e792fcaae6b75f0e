/*
 * Builds a tree of export schemes on a form and turns selected records into a script of SQL
 * statements that rebuild their rows, either DELETE then INSERT or an IF NOT EXISTS guard before
 * each INSERT. Choosing a main scheme fills the entry grid with one row per basedata field ticked
 * in that scheme, and each row carries a "parent->child" tree path. Choosing a lower scheme on a
 * row adds that scheme's basedata fields as child rows, and the delete handlers follow the tree
 * paths to remove whole subtrees. Generation starts in previousKsql, which snapshots the grid and
 * calls oneKeySql for the selected ids. oneKeySql writes statements for every table of the entity
 * and queues referenced basedata ids together with their lower schemes. circulateGenerateSql then
 * runs oneKeySql for each queued id until the queue is empty, shows the whole script and can offer
 * it as a file.
 */
package kd.qmc.qcbd.formplugin.schemeconfig;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.qmc.qcbd.common.util.DynamicObjPropUtil;

/**
 * Keeps generation state in fields across the recursive run: schemeMap queues basedata ids with
 * the lower scheme to export them with, allMaterialId lists every id ever queued, subSchemes is
 * the grid snapshot searched for lower schemes, allResult accumulates the script from its opening
 * marker, and criterion holds the generation type. oneKeySql sets entryObject and frontScheme for
 * each scheme it processes, and buildTableSql reads the preset values from them.
 */
public class KsqlSchemeConfigPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(KsqlSchemeConfigPlugin.class);

    /**
     * The same separator splits the selected id list and the column lists that mapStr stores as
     * bracketed strings such as "[c1, c2]".
     */
    private static final String PARTITION = ",";
    /**
     * 实体id
     */
    private static final String ENTITYID = "entityid";
    /**
     * 传递数据id的参数
     */
    private static final String QCBD_SELECTDATA = "qcbd_selectdata";
    /**
     * fpkid
     */
    private static final String FPKID = "fpkid";
    /**
     * 表单插件
     */
    private static final String FORMPLUGIN = "qmc-qcbd-formplugin";
    /**
     * fpkid
     */
    private static final String SELECTFPKID = "select fpkid from %s where %s = ?";
    /**
     * 基础资料id数据集合
     */
    private static final String SELECTDATA = "selectdata";
    /**
     * 基础资料实体加载分录
     */
    private static final String ENTRYENTITY = "entryentity";
    /**
     * 树形最大值
     */
    private static final String TOPNUMBER = "topnumber";
    /**
     * 分录字段实体
     */
    private static final String LOWENTRYOBJECT = "lowentryobject";
    /**
     * 字段名称
     */
    private static final String FIELDNAME = "fieldname";
    /**
     * 树形层级
     */
    private static final String TREEPATH = "treepath";
    /**
     * 下层方案
     */
    private static final String LOWKSQLSCHEMEID = "lowksqlschemeid";
    /**
     * 树形连接数
     */
    private static final String TREEEDGE = "->";
    /**
     * 编码
     */
    private static final String NUMBER = "number";
    /**
     * id
     */
    private static final String ID = "id";
    /**
     * 删除行按钮
     */
    private final static String DELETEENTRY = "deleteentry";

    /**
     * 存储连动实体主键id和关联方案
     */
    private HashMap<Object, DynamicObject> schemeMap = new HashMap<>();
    /**
     * 所有数据id
     */
    private List<Object> allMaterialId = new ArrayList<>();
    /**
     * 下层方案集合
     */
    private DynamicObjectCollection subSchemes = new DynamicObjectCollection();
    /**
     * 所有语句
     */
    private String allResult = "-- Begin\n";
    /**
     * 按哪个条件清删数据
     */
    private String criterion = "A";
    /**
     * 实体
     */
    private DynamicObject entryObject;
    /**
     * 主方案
     */
    private DynamicObject frontScheme;

    /**
     * Registers the main toolbar and the selectdata field, so that clicks on that field reach
     * beforeClick, which opens the record picker.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain");
        // The field may be missing from the layout, so the listener is added only when the control
        // exists.
        TextEdit ed = this.getControl(SELECTDATA);
        if (ed != null) ed.addClickListener(this);
    }

    /**
     * 监听属性变化事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only a change of the main scheme rebuilds the tree. The rows, the selected ids and the
        // counter are cleared first, so takeEntry numbers the new root children from 1 again.
        if ("ksqlschemeid".equals(propName)) {
            getModel().deleteEntryData(ENTRYENTITY);
            getModel().setValue(SELECTDATA, null);
            // topnumber holds the largest child number in use, and buildRowData numbers new rows
            // after it. Resetting it to 0 makes the first rebuilt row 0->1.
            getModel().setValue(TOPNUMBER, 0);
            takeEntry();
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Maps each operation key to a handler. Operations that remove rows call updateTopNumber
        // afterwards, so rows added later are numbered above the largest remaining child number.
        switch (operateKey) {
            case "look":
                openDetail();
                break;
            // Picking a lower scheme first removes every descendant of the current row, because
            // the ksqlscheme callback adds the new scheme's fields as fresh children of that row.
            // Without this step the old children would stay next to the new ones.
            case "selectscheme":
                deleteExist();
                updateTopNumber();
                openSchemeList(0);
                break;
            // This variant only records the chosen scheme on the row. Its callback adds no child
            // rows.
            case "selectschemeone":
                openSchemeList(1);
                break;
            // Starts SQL generation after previousKsql checks the form.
            case "oneksql":
                previousKsql();
                break;
            // Removes the rows that have no lower scheme. The counter is then recomputed from the
            // rows that remain.
            case "onedelete":
                oneDelete();
                updateTopNumber();
                break;
            // Deletes the selected rows together with all of their descendants.
            case "tb_delete":
                deleteExistBeforeTbDel();
                updateTopNumber();
                break;
            default:
                break;
        }
    }

    /**
     * BeforeClick
     *
     * @param evt 事件
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        String fieldKey = source.getKey();
        // Only the selectdata field opens a dialog. Clicks on other controls fall through
        // unchanged.
        if (SELECTDATA.equalsIgnoreCase(fieldKey)) {
            this.openSelectData();
        }
    }

    /**
     * 添加主方案关联实体字段
     */
    private void takeEntry() {
        // The main scheme's entryobject is the entity whose data gets exported, and it is copied
        // into entryobjectid.
        DynamicObject scheme = (DynamicObject) getModel().getValue("ksqlschemeid");
        // Clears the rows here as well, so takeEntry called on its own also starts from an empty
        // grid.
        getModel().deleteEntryData(ENTRYENTITY);
        if (ObjectUtils.isEmpty(scheme)) {
            getModel().setValue("entryobjectid", null);
            return;
        }
        // A scheme without an entry object leaves entryobjectid as it was and shows a
        // configuration tip.
        if (ObjectUtils.isEmpty(scheme.get("entryobject"))) {
            this.getView().showTipNotification(ResManager.loadKDString("导出方案配置不正确，请在“开发平台＞KSQL方案配置”中进行设置。", "KsqlSchemeConfigPlugin_0", FORMPLUGIN));
            return;
        }
        getModel().setValue("entryobjectid",
                scheme.get("entryobject"));
        getModel().setValue(SELECTDATA, null);
        this.getView().updateView(ENTRYENTITY);
        // A null scheme makes findMaterialData read the main scheme from the model. Level "0"
        // makes the new rows root children, for example 0->1 and 0->2.
        this.findMaterialData(null, "0");
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The picker returns the chosen ids as one comma-separated string. A null return leaves
        // the current selection unchanged.
        if (QCBD_SELECTDATA.equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                getModel().setValue("selectdata", returnData);
            }
        }
        // Callback of openSchemeList(0). The chosen scheme is loaded by id, stored on the current
        // row, and its basedata fields are then added as children of that row.
        if ("ksqlscheme".equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                QFilter qf = new QFilter("id", "=", returnData);
                DynamicObject scheme = BusinessDataServiceHelper.loadSingle("qcbd_schemetoconfig", qf.toArray());
                if (scheme != null) {
                    IDataModel model = getModel();
                    int index = model.getEntryCurrentRowIndex(ENTRYENTITY);
                    DynamicObject row = model.getEntryRowEntity(ENTRYENTITY, index);
                    String treePath = row.getString(TREEPATH);
                    model.setValue(LOWKSQLSCHEMEID, scheme, index);
                    // The row's own number is the part after "->". For example, path 0->3 gives 3,
                    // which becomes the level of the rows added below it.
                    String[] number = treePath.split(TREEEDGE);
                    this.findMaterialData(scheme, number[1]);
                }
            }
        }
        // Callback of openSchemeList(1). It only stores the scheme on the current row and adds no
        // child rows.
        if ("ksqlschemeone".equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                QFilter qf = new QFilter("id", "=", returnData);
                DynamicObject scheme = BusinessDataServiceHelper.loadSingle("qcbd_schemetoconfig", qf.toArray());
                if (scheme != null) {
                    IDataModel model = getModel();
                    int index = model.getEntryCurrentRowIndex(ENTRYENTITY);
                    model.setValue(LOWKSQLSCHEMEID, scheme, index);
                }
            }
        }
    }

    /**
     * 更新树形最大值
     */
    public void updateTopNumber() {
        IDataModel model = getModel();
        DynamicObjectCollection entryColl = model.getEntryEntity(ENTRYENTITY);
        // Keeps the largest child number over all rows, and an empty grid gives 0. For example,
        // paths 0->1, 0->2 and 2->5 give 5, so the next row added is numbered 6.
        int topNumber = 0;
        for (int j = 0; j < entryColl.size(); j++) {
            DynamicObject row = entryColl.get(j);
            String treePath = row.getString(TREEPATH);
            String[] numbers = treePath.split(TREEEDGE);
            // Every tree path must hold "->" followed by an integer, because the part after the
            // arrow is parsed here.
            int number = Integer.parseInt(numbers[1]);
            topNumber = Math.max(topNumber, number);
        }
        getModel().setValue(TOPNUMBER, topNumber);
    }

    /**
     * 删除下级方案，并当前下级方案对象被清除
     */
    private void deleteExistBeforeTbDel() {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        int currRowCnt = getModel().getEntryRowCount(ENTRYENTITY);
        int[] selected = entryGrid.getSelectRows();
        // Nothing is deleted when no row is selected. A tip is shown instead.
        if (selected.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "KsqlSchemeConfigPlugin_1", FORMPLUGIN));
            return;
        }
        // A set is used so that a row reached both as a selected row and as a descendant is
        // deleted only once.
        Set<Integer> selectRows = new HashSet<>(currRowCnt);
        IDataModel model = getModel();
        // 方法局部变量 存储待遍历数据行索引
        List<Integer> traverseList = new ArrayList<>(selected.length);
        for (int k : selected) {
            traverseList.add(k);
        }
        // traverseList acts as a breadth-first queue. len grows as children are appended, so the
        // loop also visits children of children until no new ones turn up.
        int len = traverseList.size();
        for (int i = 0; i < len; i++) {
            DynamicObject entryRow = model.getEntryRowEntity(ENTRYENTITY, traverseList.get(i));
            String treePath = entryRow.getString(TREEPATH);
            String[] number = treePath.split(TREEEDGE);
            String deleteNumber = number[1];
            DynamicObjectCollection entryColl = model.getEntryEntity(ENTRYENTITY);
            for (int j = 0; j < entryColl.size(); j++) {
                DynamicObject row = entryColl.get(j);
                String treePath2 = row.getString(TREEPATH);
                String[] number2 = treePath2.split(TREEEDGE);
                String deleteNumber2 = number2[0];
                // A row is a child when the part of its path before "->" equals the current row's
                // number. For example, selecting 0->2 finds 2->4 and 2->5, and then 4->7 through
                // 2->4.
                if (deleteNumber.equals(deleteNumber2)) {
                    selectRows.add(j);
                    traverseList.add(j);
                    len++;
                }
            }
        }
        // The selected rows themselves are added after the walk, because the walk collects only
        // descendants.
        for (int k : selected) {
            selectRows.add(k);
        }
        // 选中集合数据行 删除
        Integer[] selectRowsInteger = selectRows.toArray(new Integer[0]);
        int[] selectRowsInt = new int[selectRows.size()];
        for (int i = 0; i < selectRowsInteger.length; i++) {
            selectRowsInt[i] = selectRowsInteger[i];
        }
        // Rows are removed by selecting them in the grid and running the deleteentry operation,
        // not by editing the model directly.
        entryGrid.selectRows(selectRowsInt, selectRowsInt[0]);
        this.getView().invokeOperation(DELETEENTRY);
    }

    /**
     * 删除下级方案，并当前下级方案对象被清除
     */
    private void deleteExist() {
        IDataModel model = getModel();
        // Starts from the current row. That row is kept, and only its descendants are collected.
        int index = model.getEntryCurrentRowIndex(ENTRYENTITY);
        int currRowCnt = model.getEntryRowCount(ENTRYENTITY);
        List<Integer> selectRows = new ArrayList<Integer>(currRowCnt);
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        // 方法局部变量 存储待遍历数据行索引
        List<Integer> traverseList = new ArrayList<Integer>(10);
        traverseList.add(index);
        int len = traverseList.size();
        for (int i = 0; i < len; i++) {
            DynamicObject entryRow = model.getEntryRowEntity(ENTRYENTITY, traverseList.get(i));
            String treePath = entryRow.getString(TREEPATH);
            String[] number = treePath.split(TREEEDGE);
            String deleteNumber = number[1];
            DynamicObjectCollection entryColl = model.getEntryEntity(ENTRYENTITY);
            for (int j = 0; j < entryColl.size(); j++) {
                DynamicObject row = entryColl.get(j);
                String treePath2 = row.getString(TREEPATH);
                String[] number2 = treePath2.split(TREEEDGE);
                String deleteNumber2 = number2[0];
                if (deleteNumber.equals(deleteNumber2)) {
                    selectRows.add(j);
                    traverseList.add(j);
                    len++;
                }
            }
        }
        // A row without children needs no deletion. Returning here also avoids reading index 0 of
        // an empty array below.
        if (selectRows.size() == 0) {
            return;
        }
        int[] selectRowsInt = new int[selectRows.size()];
        for (int i = 0; i < selectRowsInt.length; i++) {
            selectRowsInt[i] = selectRows.get(i);
        }
        // Selecting the descendants replaces the grid selection, and deleteentry then removes
        // exactly those rows.
        entryGrid.selectRows(selectRowsInt, selectRowsInt[0]);
        this.getView().invokeOperation(DELETEENTRY);
    }

    /**
     * 打开方案列表
     *
     * @param type 区别 toswitch
     */
    private void openSchemeList(int type) {
        IDataModel model = getModel();
        int index = model.getEntryCurrentRowIndex(ENTRYENTITY);
        DynamicObject row = model.getEntryRowEntity(ENTRYENTITY, index);
        // Lower schemes are offered only for the entity referenced by the row's lowentryobject.
        // Without that entity a tip is shown and no list opens.
        DynamicObject lowEntryObject = row.getDynamicObject(LOWENTRYOBJECT);
        if (lowEntryObject != null) {
            String entryObjectCode = lowEntryObject.getString(NUMBER);
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId("qcbd_schemetoconfig");
            listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            listShowParameter.setFormId("bos_list");
            StyleCss styleCss = new StyleCss();
            styleCss.setWidth("900");
            styleCss.setHeight("500");
            listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
            List<QFilter> qFilters = new ArrayList<>();
            // Limits the list of qcbd_schemetoconfig records to schemes whose entryobject is the
            // row's entity number.
            qFilters.add(new QFilter("entryobject", "in", entryObjectCode));
            listShowParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
            // Type 0 leads to the callback that adds child rows, and any other type to the
            // callback that only stores the scheme.
            String CloseCallBackName = (type == 0) ? "ksqlscheme" : "ksqlschemeone";
            listShowParameter.setCloseCallBack(new CloseCallBack(this,
                    CloseCallBackName));
            this.getView().showForm(listShowParameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“字段实体”。", "KsqlSchemeConfigPlugin_2", FORMPLUGIN));
        }
    }

    /**
     * 查找标识基资料数据
     *
     * @param scheme 方案
     * @param level  层级
     */
    private void findMaterialData(DynamicObject scheme, String level) {
        // A null scheme means the form's main scheme. The lower-scheme callback passes its own
        // scheme explicitly.
        if (scheme == null) {
            scheme = (DynamicObject) getModel().getValue("ksqlschemeid");
            if (scheme == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择“生成方案”。", "KsqlSchemeConfigPlugin_3", FORMPLUGIN));
                return;
            }
        }
        // A scheme without an entry object adds no rows.
        DynamicObject entityDyn = scheme.getDynamicObject("entryobject");
        if (entityDyn == null) {
            return;
        }
        DynamicObjectCollection entryEntitys = scheme.getDynamicObjectCollection("entryentity");
        List<String> fieldTags = new ArrayList<>();
        // 筛选选中的字段并放到集合中
        for (DynamicObject entryEntity : entryEntitys) {
            boolean select = entryEntity.getBoolean("select");
            if (select) {
                fieldTags.add(entryEntity.getString("srcfieldtagname"));
            }
        }
        DynamicObject entryObject = scheme.getDynamicObject("entryobject");
        String entityNumber = entryObject.getString(NUMBER);
        // 实体名称和引用实体标识
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        String parentName = mainEntityType.getName();
        Map<String, EntityType> mapEntrys = mainEntityType.getAllEntities();
        // 声明方法局部变量 用于记录字段的名称和一级字段编码
        List<String> fieldNames = new ArrayList<>();
        List<String> fieldCodes = new ArrayList<>();
        List<String> parentNames = new ArrayList<>();
        List<String> fieldPath = new ArrayList<>();
        List<DynamicObject> baseDataList = new ArrayList<>();
        // Walks the header and every entry entity of the metadata. Entity types without a table
        // alias are skipped.
        for (EntityType entityType : mapEntrys.values()) {
            DataEntityPropertyCollection props = entityType.getProperties();
            // 取出名称后三位判断是否是多语言字段
            String name = entityType.getName();
            String tableName = entityType.getAlias();
            if (StringUtils.isBlank(tableName)) {
                continue;
            }
            // smc_pushflag_lk 相同字段相同字段 判断是否是多语言字段
            for (IDataEntityProperty prop : props) {
                if (entityType.toString().isEmpty() || prop.getAlias().isEmpty()) {
                    continue;
                }
                String fieldTag = DynamicObjPropUtil.getPropCap(prop);
                // Every property of an entity whose name ends in "_lk" is skipped.
                if (StringUtils.equals(name.substring(name.length() - 3), "_lk")) {
                    continue;
                }
                // The "_id" suffix test needs a caption longer than three characters. Shorter
                // captions skip that test and are otherwise handled by the same rules in the else
                // branch.
                if (fieldTag.length() > 3) {
                    if (StringUtils.equals(fieldTag.substring(fieldTag.length() - 3), "_id")) {
                        continue;
                    }
                    if (!fieldTags.contains(fieldTag)) {
                        continue;
                    }
                    String type = prop.getClass().getName();
                    // The class name must match exactly, so subclasses of BasedataProp do not get
                    // a row.
                    if ("kd.bos.entity.property.BasedataProp".equals(type)) {
                        String baseEntityId = ((BasedataProp) prop).getBaseEntityId();
                        // Basedata whose entity id starts with "bos_" gets no child row.
                        if (baseEntityId.startsWith("bos_")) {
                            continue;
                        }
                        QFilter qf = new QFilter(NUMBER, "=", baseEntityId);
                        // The row stores the bos_entityobject record of the referenced entity. If
                        // no such record exists, the field is skipped.
                        DynamicObject bos_entityobject = BusinessDataServiceHelper.loadSingle("bos_entityobject", qf.toArray());
                        if (bos_entityobject == null) {
                            continue;
                        }
                        // 得到一级字段名称，名称，编码
                        parentNames.add(parentName);
                        baseDataList.add(bos_entityobject);
                        fieldNames.add(fieldTag);
                        fieldCodes.add(prop.getName());
                        // fieldpath is the owning entity's name when that entity has no parent, or
                        // "parent.owner" otherwise. For example, an entry field gives
                        // header.entry.
                        Object parent = prop.getParent().getParent();
                        String path;
                        if (parent == null) {
                            path = prop.getParent().getName();
                        } else {
                            path = prop.getParent().getParent().getName() + "." + prop.getParent().getName();
                        }
                        fieldPath.add(path);
                    }
                } else {
                    if (!fieldTags.contains(fieldTag)) {
                        continue;
                    }
                    String type = prop.getClass().getName();
                    if ("kd.bos.entity.property.BasedataProp".equals(type)) {
                        String baseEntityId = ((BasedataProp) prop).getBaseEntityId();
                        if (baseEntityId.startsWith("bos_")) {
                            continue;
                        }
                        QFilter qf = new QFilter(NUMBER, "=", baseEntityId);
                        DynamicObject bos_entityobject = BusinessDataServiceHelper.loadSingle("bos_entityobject", qf.toArray());
                        if (bos_entityobject == null) {
                            continue;
                        }
                        // Fills the same parallel lists as the branch above, with the path added
                        // first. Index k in each list describes the same field.
                        Object parent = prop.getParent().getParent();
                        String path;
                        if (parent == null) {
                            path = prop.getParent().getName();
                        } else {
                            path = prop.getParent().getParent().getName() + "." + prop.getParent().getName();
                        }
                        fieldPath.add(path);
                        parentNames.add(parentName);
                        baseDataList.add(bos_entityobject);
                        fieldNames.add(fieldTag);
                        fieldCodes.add(prop.getName());
                    }
                }
            }
        }
        // The five lists are parallel: element k of each describes one new row.
        this.buildRowData(baseDataList, fieldNames, parentNames, fieldCodes, fieldPath, level);
    }

    /**
     * 生成面板数据行
     *
     * @param baseDataList 标识基础资料实体
     * @param fieldNames   字段中文名称
     * @param parentNames  实体中文名称
     */
    private void buildRowData(List<DynamicObject> baseDataList, List<String> fieldNames, List<String> parentNames,
                              List<String> fieldCodes, List<String> fieldPath, String level) {
        int size = baseDataList.size();
        IDataModel dataModel = getModel();
        // New rows are appended after the existing ones. That offset maps each grid index back to
        // its list position.
        int currRowCnt = dataModel.getEntryRowCount(ENTRYENTITY);
        // 批量生成与实体列表同数量的新分录行
        if (size > 0) {
            // Creates all rows in one call. When no fields qualify, no rows are added and
            // topnumber is left unchanged.
            dataModel.batchCreateNewEntryRow(ENTRYENTITY, size);
        }
        this.getView().updateView(ENTRYENTITY);
        // 分录字段赋值
        int topNumber = (int) getModel().getValue(TOPNUMBER);
        // The grid index i maps to list position i - currRowCnt.
        for (int i = currRowCnt; i < size + currRowCnt; i++) {
            DynamicObject object = baseDataList.get(i - currRowCnt);
            dataModel.setValue(LOWENTRYOBJECT, object, i);
            dataModel.setValue(FIELDNAME, fieldNames.get(i - currRowCnt), i);
            dataModel.setValue("parentcode", parentNames.get(i - currRowCnt), i);
            dataModel.setValue("fieldcode", fieldCodes.get(i - currRowCnt), i);
            dataModel.setValue("fieldpath", fieldPath.get(i - currRowCnt), i);
            // 设置树形层级
            String treePath = level + TREEEDGE + (topNumber + i - currRowCnt + 1);
            dataModel.setValue(TREEPATH, treePath, i);
        }
        getModel().setValue(TOPNUMBER, topNumber + size);
        this.getView().updateView(ENTRYENTITY);
    }

    /**
     * 删除没有方案的行
     */
    private void oneDelete() {
        IDataModel dataModel = getModel();
        int currRowCnt = dataModel.getEntryRowCount(ENTRYENTITY);
        EntryGrid entryentityGrid = this.getControl(ENTRYENTITY);
        List<Integer> selectRows = new ArrayList<Integer>(currRowCnt);
        DynamicObjectCollection entryColl = dataModel.getEntryEntity(ENTRYENTITY);
        // Collects every row whose lowksqlschemeid is empty, at any level of the tree.
        for (int i = 0; i < entryColl.size(); i++) {
            DynamicObject row = entryColl.get(i);
            if (row.getDynamicObject(LOWKSQLSCHEMEID) == null) {
                selectRows.add(i);
            }
        }
        // When every row has a scheme there is nothing to delete, and the selection is left
        // untouched.
        if (selectRows.size() == 0) {
            return;
        }
        int[] selectRowsInt = new int[selectRows.size()];
        for (int i = 0; i < selectRowsInt.length; i++) {
            selectRowsInt[i] = selectRows.get(i);
        }
        // Deletion again goes through grid selection and the deleteentry operation.
        entryentityGrid.selectRows(selectRowsInt, selectRowsInt[0]);
        this.getView().invokeOperation(DELETEENTRY);
    }

    /**
     * 打开数据选择
     */
    private void openSelectData() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(QCBD_SELECTDATA);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // Without a main entity, getEntityId shows the tip and returns an empty string, and no
        // dialog opens.
        String entityId = this.getEntityId();
        if (StringUtils.isEmpty(entityId)) {
            return;
        }
        // The picker receives the entity number under the entityid key. The ids it returns arrive
        // in closedCallBack under the qcbd_selectdata action id.
        fsp.setCustomParam(ENTITYID, entityId);
        fsp.setCloseCallBack(new CloseCallBack(this, QCBD_SELECTDATA));
        this.getView().showForm(fsp);
    }

    /**
     * 获取主实体对象
     */
    private String getEntityId() {
        // Returns the main entity's number, which the record picker and the detail list use as the
        // form id.
        DynamicObject dynamicObject = (DynamicObject) getModel().getValue("entryobjectid");
        if (dynamicObject == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“主实体对象”。", "KsqlSchemeConfigPlugin_4", FORMPLUGIN));
            return "";
        }
        return dynamicObject.getString(NUMBER);
    }

    /**
     * 查看所选数据
     */
    private void openDetail() {
        String ids = (String) getModel().getValue(SELECTDATA);
        if (StringUtils.isNotEmpty(ids)) {
            // selectdata holds comma-separated ids, as returned by the picker.
            String[] idArr = ids.split(PARTITION);
            String entityId = this.getEntityId();
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId(entityId);
            listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            listShowParameter.setStatus(OperationStatus.VIEW);
            StyleCss styleCss = new StyleCss();
            styleCss.setWidth("900");
            styleCss.setHeight("500");
            listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
            List<QFilter> qFilters = new ArrayList<>();
            Set<Long> idSet = new HashSet<>(32);
            for (String id : idArr) {
                // Each id is parsed with Long.valueOf, so this view expects numeric ids.
                idSet.add(Long.valueOf(id));
            }
            // Shows the main entity's list in view status, limited to the selected ids.
            qFilters.add(new QFilter("id", "in", idSet));
            listShowParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
            this.getView().showForm(listShowParameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "KsqlSchemeConfigPlugin_5", FORMPLUGIN));
        }
    }

    /**
     * 校验后根据主方案一键生成sql
     */
    private void previousKsql() {
        DynamicObject mainScheme = (DynamicObject) getModel().getValue("ksqlschemeid");
        DynamicObject mainEntityDyne = (DynamicObject) getModel().getValue("entryobjectid");
        String mainDataId = (String) getModel().getValue(SELECTDATA);
        String generationType = (String) getModel().getValue("generationtype");
        // Generation needs a main scheme with its entity, at least one selected id and a
        // generation type. Each missing input stops with its own tip.
        if (mainScheme == null || mainEntityDyne == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“主导出方案”。", "KsqlSchemeConfigPlugin_6", FORMPLUGIN));
            return;
        }
        if (StringUtils.isEmpty(mainDataId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "KsqlSchemeConfigPlugin_5", FORMPLUGIN));
            return;
        }
        if (StringUtils.isEmpty(generationType)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择“生成方式”。", "KsqlSchemeConfigPlugin_7", FORMPLUGIN));
            return;
        }
        // The grid rows become subSchemes. allBaseDataId searches them for the lower scheme that
        // belongs to each referenced field.
        subSchemes = getModel().getEntryEntity(ENTRYENTITY);
        // Generation type "B" makes buildTableSql guard each INSERT with IF NOT EXISTS. Any other
        // value produces a DELETE before each INSERT.
        criterion = generationType;
        // A null material id marks the root run, which reads its ids from selectdata.
        this.oneKeySql(mainScheme, null);
    }

    /**
     * 获取所有子表基础资料id
     *
     * @param idAll  所有id
     * @param scheme 主方案
     */
    private void allBaseDataId(List<Object> idAll, DynamicObject scheme) {
        DynamicObject entityDyn = scheme.getDynamicObject("entryobject");
        // The entity object's primary key is used both as the form id to load records from and as
        // the identification value that marks header-level fields.
        String code = entityDyn.getPkValue().toString();
        String primaryKey = entityDyn.getDataEntityType().getPrimaryKey().getName();
        DynamicObjectCollection entryEntitys = scheme.getDynamicObjectCollection("entryentity");
        for (DynamicObject entryEntity : entryEntitys) {
            // Only ticked scheme fields can lead to a lower scheme.
            if ((Boolean) entryEntity.get("select")) {
                String identification = entryEntity.getString("srcfieldtag");
                for (DynamicObject subScheme : subSchemes) {
                    // 筛选下级方案
                    if (subScheme.getString("fieldcode").equals(identification) && entityDyn.getString(NUMBER).equals(subScheme.getString("parentcode"))) {
                        Map<Object, DynamicObject> objects = new HashMap<>();
                        // Loads the exported records by primary key. If that throws and the ids
                        // are Longs, it retries with the ids as strings. Otherwise only the
                        // message is logged and objects stays empty.
                        try {
                            QFilter qf = new QFilter(primaryKey, "in", idAll);
                            objects = BusinessDataServiceHelper.loadFromCache(code, qf.toArray());
                        } catch (Exception e) {
                            if (idAll.get(0) instanceof Long) {
                                List<String> idStr = new ArrayList<>();
                                idAll.forEach(x -> idStr.add(String.valueOf(x)));
                                QFilter qf = new QFilter(primaryKey, "in", idStr);
                                objects = BusinessDataServiceHelper.loadFromCache(code, qf.toArray());
                            } else {
                                String message = e.getMessage();
                                logger.info(ResManager.loadKDString("数据类型转换异常", "KsqlSchemeConfigPlugin_12",
                                        FORMPLUGIN) + message);
                            }
                        }
                        if (objects != null) {
                            for (DynamicObject obj : objects.values()) {
                                // An identification different from the entity means the field
                                // lives in an entry. Each entry row's basedata value is then
                                // collected, and otherwise the value is read from the header
                                // record.
                                if (!code.equals(entryEntity.get("identification"))) {
                                    String identy = entryEntity.get("identification").toString();
                                    DynamicObjectCollection entry = null;
                                    try {
                                        // A record whose entry cannot be read as a collection is
                                        // skipped.
                                        entry = (DynamicObjectCollection) obj.get(identy);
                                    } catch (Exception ignored) {
                                        continue;
                                    }
                                    for (DynamicObject entryObj : entry) {
                                        String srcfieldtag = entryEntity.get("srcfieldtag").toString();
                                        DynamicObject material = (DynamicObject) entryObj.get(srcfieldtag);
                                        if (material == null) {
                                            continue;
                                        }
                                        Object materialId = material.get("id");
                                        // allMaterialId queues each basedata id at most once in a
                                        // run. Records that reference each other therefore do not
                                        // requeue ids that have already been handled.
                                        if (!allMaterialId.contains(materialId)) {
                                            allMaterialId.add(materialId);
                                            // Pairs the id with the lower scheme chosen on the
                                            // matching grid row. circulateGenerateSql later runs
                                            // that scheme for this id.
                                            schemeMap.put(materialId, subScheme.getDynamicObject(LOWKSQLSCHEMEID));
                                        }
                                    }
                                } else {
                                    String srcfieldtag = entryEntity.get("srcfieldtag").toString();
                                    DynamicObject material = (DynamicObject) obj.get(srcfieldtag);
                                    if (material == null) {
                                        continue;
                                    }
                                    Object materialId = material.get("id");
                                    if (!allMaterialId.contains(materialId)) {
                                        allMaterialId.add(materialId);
                                        schemeMap.put(materialId, subScheme.getDynamicObject(LOWKSQLSCHEMEID));
                                    }
                                }
                            }
                        }
                        subSchemes.remove(scheme);
                        // Stops at the first matching grid row for this field.
                        break;
                    }
                }
            }
        }
    }

    /**
     * 循环生成下级sql
     */
    private void circulateGenerateSql() {
        Set<Map.Entry<Object, DynamicObject>> entries = schemeMap.entrySet();
        Iterator<Map.Entry<Object, DynamicObject>> iterator = entries.iterator();
        // Takes one queued entry and removes it before recursing, then generates its statements.
        // oneKeySql calls back here, so the queue drains through recursion, one nesting level per
        // queued id.
        if (iterator.hasNext()) {
            Map.Entry<Object, DynamicObject> next = iterator.next();
            Object key = next.getKey();
            DynamicObject scheme = next.getValue();
            schemeMap.remove(key);
            this.oneKeySql(scheme, key);
        } else {
            // Once the queue is empty, the script is closed and shown in the qcbd_ksqtool_show
            // form. downloadFile may then also offer it as a file.
            allResult += "-- End";
            schemeMap.clear();
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("qcbd_ksqtool_show");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setCustomParam("allResult", allResult);
            this.getView().showForm(showParameter);
            this.downloadFile(allResult);
        }
    }

    /**
     * 一键生成Sql
     *
     * @param scheme     方案
     * @param materialId 标识基础数据id
     */
    public void oneKeySql(DynamicObject scheme, Object materialId) {
        DynamicObject entityDyn = scheme.getDynamicObject("entryobject");
        // Stored in fields because buildTableSql reads the entity and the preset values from them.
        // Each recursive call overwrites them with the scheme in progress.
        entryObject = entityDyn;
        frontScheme = scheme;
        String entityKey = entityDyn.getString(NUMBER);
        // 实体名称和引用实体标识
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityKey);
        Map<String, EntityType> mapEntrys = mainEntityType.getAllEntities();
        ArrayList<String> ListStr;
        ArrayList<String> splitTables = new ArrayList<>();
        HashMap<String, String> mapStr;
        mapStr = new HashMap<>();
        DynamicObjectCollection entryEntitys = scheme.getDynamicObjectCollection("entryentity");
        //获取到所有引用实体的别名和属性 n用来跳过重复的主键
        for (Map.Entry<String, EntityType> entrys : mapEntrys.entrySet()) {
            String entry = entrys.getKey();
            // n makes the parent's key column be added at most once per entity, so repeated fields
            // do not duplicate it.
            int n = 0;
            ListStr = new ArrayList<>();
            for (DynamicObject entryentity : entryEntitys) {
                if (entryentity.getBoolean("select")) {
                    EntityType entityType = entrys.getValue();
                    DataEntityPropertyCollection properties = entityType.getProperties();
                    if (StringUtils.equals(entry, entryentity.get("identification").toString())) {
                        if (!mapStr.containsKey(entityType.getAlias())) {
                            ListStr.clear();
                        }
                        for (IDataEntityProperty prop : properties) {
                            if (StringUtils.equals(prop.getName(), entryentity.getString("srcfieldtag"))) {
                                // Fields without a table group go into the entity's own table.
                                // Fields with a group only register a split table named
                                // alias_group, whose columns the next pass fills in.
                                if (StringUtils.isEmpty(prop.getTableGroup())) {
                                    // For an entity with a parent, the parent's primary-key column
                                    // is added once as the link column. Multi-select basedata does
                                    // not add it, and multilingual text adds it only when isGL.
                                    if (ObjectUtils.isEmpty(prop.getParent().getParent()) || n != 0 || prop instanceof MulBasedataProp) {
                                    } else {
                                        if (prop instanceof MuliLangTextProp) {
                                            if (((MuliLangTextProp) prop).isGL()) {
                                                ListStr.add(prop.getParent().getParent().getPrimaryKey().getAlias());
                                                n = 1;
                                            }
                                        } else {
                                            ListStr.add(prop.getParent().getParent().getPrimaryKey().getAlias());
                                            n = 1;
                                        }

                                    }
                                    // Multi-select basedata columns are never listed here, because
                                    // getDataType maps their own tables. Multilingual text needs
                                    // isGL and an alias, and other fields need an alias.
                                    if (prop instanceof MulBasedataProp) {
                                    } else if (prop instanceof MuliLangTextProp) {
                                        if (((MuliLangTextProp) prop).isGL() && StringUtils.isNotEmpty(prop.getAlias())) {
                                            ListStr.add(prop.getAlias());
                                        }
                                    } else {
                                        if (StringUtils.isNotEmpty(prop.getAlias())) {
                                            ListStr.add(prop.getAlias());
                                        }
                                    }
                                } else if (!splitTables.contains(entityType.getAlias() + "_" + prop.getTableGroup())
                                        && !(prop instanceof MulBasedataProp)) {
                                    splitTables.add(entityType.getAlias() + "_" + prop.getTableGroup());
                                }
                            }
                        }
                        // String.valueOf gives the bracketed form that buildTableSql strips back
                        // into columns. Each later ticked field of the same entity replaces the
                        // entry with the longer list.
                        if (!ListStr.isEmpty()) {
                            mapStr.put(entityType.getAlias(), String.valueOf(ListStr));
                        }
                    }
                }
            }
        }
        //处理拆分字段
        for (String splitTable : splitTables) {
            int i = 1;
            ListStr = new ArrayList<>();
            for (Map.Entry<String, EntityType> entrys : mapEntrys.entrySet()) {
                EntityType entityType = entrys.getValue();
                DataEntityPropertyCollection properties = entityType.getProperties();
                for (DynamicObject entryentity : entryEntitys) {
                    if (entryentity.getBoolean("select")) {
                        for (IDataEntityProperty prop : properties) {
                            if (StringUtils.isEmpty(prop.getTableGroup()) || !StringUtils.equals(splitTable,
                                    entityType.getAlias() + "_" + prop.getTableGroup())
                                    || !StringUtils
                                    .equals(entryentity.getString("srcfieldtag"), prop.getName())) {
                                continue;
                            }
                            if (i == 1) {
                                ListStr.add(prop.getParent().getPrimaryKey().getAlias());
                                if (prop.getParent().getParent() != null) {
                                    ListStr.add(prop.getParent().getParent().getPrimaryKey().getAlias());
                                }
                                i = 0;
                            }
                            ListStr.add(prop.getAlias());
                            mapStr.put(splitTable, String.valueOf(ListStr));
                        }
                    }
                }
            }
        }
        int judge = 0;
        // 获取标识对象id
        String dataId = materialId == null ? (String) getModel().getValue(SELECTDATA) : materialId.toString();
        if (materialId == null) {
            judge++;
        }
        if (StringUtils.isEmpty(dataId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "KsqlSchemeConfigPlugin_5", FORMPLUGIN));
            return;
        }

        // 获取对应的id
        String[] ids = dataId.split(PARTITION);
        // 把id放到所有id中
        List<Object> idAll = new ArrayList<>();
        // 判断所有id是否为Long类型
        if (judge != 0) {
            // Only the first id is tested. If it is all digits, every id is parsed as a Long, and
            // otherwise all ids stay strings.
            if (ids[0].matches("\\d+")) {
                for (String id : ids) {
                    idAll.add(Long.valueOf(id));
                }
            } else {
                idAll.addAll(Arrays.asList(ids));
            }
        } else {
            // Recursive runs keep the id exactly as it was read from the basedata record.
            idAll.add(materialId);
        }

        // 收集所有子表方案id
        this.allBaseDataId(idAll, scheme);

        //生成语句
        StringBuilder result = new StringBuilder();
        //生成标注
        String annotation = scheme.get("annotation").toString();
        if (!annotation.isEmpty()) {
            result.append(annotation);
        }
        result.append("\n");
        //排序 用来安标记存放数据
        HashMap<String, ArrayList<Object>> sort = new HashMap<>();
        // 构建主实体插入sql语句
        for (Map.Entry<String, EntityType> entrys : mapEntrys.entrySet()) {
            EntityType entityType = entrys.getValue();
            DynamicProperty id = entityType.getProperty("id");
            String tableName = entityType.getAlias();
            String dbRouteKey = entityType.getDBRouteKey();

            // Entities without a table are skipped.
            if (tableName == null) {
                continue;
            }
            // Called for every entity that has a table, so it also registers the _l and
            // multi-select column lists in mapStr before they are looked up.
            HashMap<String, String> fields = getDataType(entityType, id, mapStr);

            // Only tables that received columns from the scheme produce statements.
            if (mapStr.containsKey(tableName)) {
                // 循环根据id生成和主表对应的sql
                for (int i = 0; i < ids.length; i++) {
                    SqlBuilder sqlSelectId = new SqlBuilder();
                    IDataEntityType parent = entityType.getParent();
                    int grade;
                    // An entity with a parent is an entry or a subentry. Its row keys are found
                    // through the header id: directly for an entry (grade 2), or through the
                    // intermediate entry table for a subentry (grade 3).
                    if (!ObjectUtils.isEmpty(parent)) {
                        // 字段查sql；
                        if (ObjectUtils.isEmpty(parent.getParent())) {
                            sqlSelectId.append(String.format("select %s from %s", entityType.getPrimaryKey().getAlias(), entityType.getAlias()));
                            sqlSelectId.append(String.format("where %s = ?", parent.getPrimaryKey().getAlias()), ids[i]);
                            grade = 2;
                        } else {
                            sqlSelectId.append(String.format("select %s from %s where %s in", entityType.getPrimaryKey().getAlias(), entityType.getAlias(), parent.getPrimaryKey().getAlias()));
                            sqlSelectId.append(String.format("(select %s from %s where %s = ?)", parent.getPrimaryKey().getAlias(), parent.getAlias(), parent.getParent().getPrimaryKey().getAlias()), ids[i]);
                            grade = 3;
                        }
                        // 获取所有id
                        try (DataSet idSets = selectResult(dbRouteKey, sqlSelectId)) {
                            for (Row idSet : idSets) {
                                // idSet主从Sql语句 tableName 表类型 整理type和表类型
                                String data = buildTableSql(mapStr, id.getAlias(), tableName,
                                        idSet.toString().substring(1, idSet.toString().length() - 1), dbRouteKey, fields, ids[i]);
                                ArrayList<Object> typeAndName = new ArrayList<>();
                                typeAndName.add(grade);
                                typeAndName.add(tableName);
                                sort.put(data, typeAndName);
                                // 整理拆分表
                                for (String splitTable : splitTables) {
                                    // A split table belongs to this table when its name minus the
                                    // last two characters, an underscore and a one-character
                                    // group, equals the table name.
                                    if (StringUtils.equals(tableName, splitTable.substring(0, splitTable.length() - 2))) {
                                        data = buildTableSql(mapStr, id.getAlias(), splitTable,
                                                idSet.toString().substring(1, idSet.toString().length() - 1), dbRouteKey, fields, ids[i]);
                                        typeAndName = new ArrayList<>();
                                        typeAndName.add(5);
                                        typeAndName.add(splitTable);
                                        sort.put(data, typeAndName);
                                    }
                                }
                                // 根据id查询多语言fkpid
                                if (mapStr.containsKey(tableName + "_l")) {
                                    SqlBuilder fpkid = new SqlBuilder();
                                    fpkid.append(String.format(SELECTFPKID, tableName + "_l",
                                            id.getAlias()), idSet.toString().substring(1, idSet.toString().length() - 1));
                                    try (DataSet fpkidSets = selectResult(dbRouteKey, fpkid)) {
                                        for (Row fpkidSet : fpkidSets) {
                                            // idSet主从Sql语句 tableName 表类型 整理sort
                                            data = buildTableSql(mapStr, FPKID, tableName + "_l", fpkidSet.toString()
                                                    .substring(1, fpkidSet.toString().length() - 1), dbRouteKey, fields, ids[i]);
                                            typeAndName = new ArrayList<>();
                                            typeAndName.add(4);
                                            typeAndName.add(tableName + "_l");
                                            sort.put(data, typeAndName);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // idSet主从Sql语句 tableName 表类型 整理sort
                        String data = buildTableSql(mapStr, id.getAlias(), tableName, ids[i], dbRouteKey, fields, ids[i]);
                        ArrayList<Object> typeAndName = new ArrayList<>();
                        // Mode B gives header rows grade 7 so that they are written last.
                        if ("B".equals(criterion)) {
                            typeAndName.add(7);
                        } else {
                            typeAndName.add(1);
                        }
                        typeAndName.add(tableName);
                        sort.put(data, typeAndName);
                        // 整理拆分表
                        for (String splitTable : splitTables) {
                            if (StringUtils.equals(tableName, splitTable.substring(0, splitTable.length() - 2))) {
                                data = buildTableSql(mapStr, id.getAlias(), splitTable, ids[i], dbRouteKey, fields, ids[i]);
                                typeAndName = new ArrayList<>();
                                typeAndName.add(5);
                                typeAndName.add(splitTable);
                                sort.put(data, typeAndName);
                            }
                        }
                        if (mapStr.containsKey(tableName + "_l")) {
                            SqlBuilder fpkid = new SqlBuilder();
                            fpkid.append(String.format(SELECTFPKID, tableName + "_l", id.getAlias()), ids[i]);
                            try (DataSet fpkidSets = selectResult(dbRouteKey, fpkid)) {
                                for (Row fpkidSet : fpkidSets) {
                                    data = buildTableSql(mapStr, FPKID, tableName + "_l", fpkidSet.toString()
                                            .substring(1, fpkidSet.toString().length() - 1), dbRouteKey, fields, ids[i]);
                                    // Header multilingual rows whose statement contains 'zh_TW'
                                    // are left out.
                                    if (data.contains("'zh_TW'")) continue;
                                    typeAndName = new ArrayList<>();
                                    typeAndName.add(4);
                                    typeAndName.add(tableName + "_l");
                                    sort.put(data, typeAndName);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Third pass. It covers every multi-select basedata property of every entity, ticked or
        // not. fields is a fresh empty map, so buildTableSql writes this table's key unquoted and
        // treats all its values as numbers.
        for (Map.Entry<String, EntityType> entrys : mapEntrys.entrySet()) {
            EntityType entityType = entrys.getValue();
            DataEntityPropertyCollection properties = entityType.getProperties();
            for (int i = 0; i < ids.length; i++) {
                for (IDataEntityProperty prop : properties) {
                    // 判断是否是多选
                    if (prop instanceof MulBasedataProp) {
                        HashMap<String, String> fields = new HashMap<>();
                        // The owning entity's primary-key column links the multi-select table to a
                        // row of that entity.
                        String alias = prop.getParent().getPrimaryKey().getAlias();
                        SqlBuilder sqlSelectId = new SqlBuilder();
                        IDataEntityType parent = entityType.getParent();
                        if (!ObjectUtils.isEmpty(parent)) {
                            // 字段查sql；
                            if (ObjectUtils.isEmpty(parent.getParent())) {
                                sqlSelectId.append(String.format("select %s from %s", entityType.getPrimaryKey().getAlias(), entityType.getAlias()));
                                sqlSelectId.append(String.format("where %s = ?", parent.getPrimaryKey().getAlias()), ids[i]);
                            } else {
                                sqlSelectId.append(String.format("select %s from %s where %s in", entityType.getPrimaryKey().getAlias(), entityType.getAlias(), parent.getPrimaryKey().getAlias()));
                                // For a subentry, the intermediate entry rows are matched on a
                                // column literally named fid.
                                sqlSelectId.append(String.format("(select %s from %s where fid = ?)", parent.getPrimaryKey().getAlias(), parent.getAlias()), ids[i]);
                            }
                            // 获取所有id
                            try (DataSet idSets = selectResult(entityType.getDBRouteKey(), sqlSelectId)) {
                                for (Row idSet : idSets) {
                                    // 整理 多选基础资料的id
                                    SqlBuilder fpkid = new SqlBuilder();
                                    // Each child row's key selects the fpkid values of its
                                    // multi-select rows.
                                    fpkid.append(String.format(SELECTFPKID, prop.getAlias(), alias), idSet.toString().substring(1, idSet.toString().length() - 1));
                                    try (DataSet fpkidSets = selectResult(entityType.getDBRouteKey(), fpkid)) {
                                        for (Row fpkidSet : fpkidSets) {
                                            // 生成 多选基础资料sql
                                            String data = buildTableSql(mapStr, FPKID, prop.getAlias(), fpkidSet.toString()
                                                    .substring(1, fpkidSet.toString().length() - 1), entityType.getDBRouteKey(), fields, ids[i]);
                                            if (data.isEmpty()) continue;
                                            // idSet主从Sql语句 tableName 表类型 整理sort
                                            ArrayList<Object> typeAndName = new ArrayList<>();
                                            typeAndName.add(6);
                                            typeAndName.add(prop.getAlias());
                                            sort.put(data, typeAndName);
                                        }
                                    }
                                }
                            }
                        } else {
                            // 整理 多选基础资料的id
                            SqlBuilder fpkid = new SqlBuilder();
                            // Header-level multi-select rows are looked up with the selected id
                            // directly.
                            fpkid.append(String.format(SELECTFPKID, prop.getAlias(), alias), ids[i]);
                            try (DataSet fpkidSets = selectResult(entityType.getDBRouteKey(), fpkid)) {
                                for (Row fpkidSet : fpkidSets) {
                                    // 生成 多选基础资料sql
                                    String data = buildTableSql(mapStr, FPKID, prop.getAlias(), fpkidSet.toString()
                                            .substring(1, fpkidSet.toString().length() - 1), entityType.getDBRouteKey(), fields, ids[i]);
                                    if (data.isEmpty()) continue;
                                    // idSet主从Sql语句 tableName 表类型 整理sort
                                    ArrayList<Object> typeAndName = new ArrayList<>();
                                    typeAndName.add(6);
                                    typeAndName.add(prop.getAlias());
                                    sort.put(data, typeAndName);
                                }
                            }
                        }
                    }
                }
            }
        }

        // 按类型顺序输出语句
        ArrayList<String> tableNames = new ArrayList<>();
        // Mode A walks grades 1 to 6, header first. Mode B walks 2 to 7, so the guarded header
        // inserts follow the entry, multilingual, split and multi-select rows.
        int count = "B".equals(criterion) ? 2 : 1;
        for (int i = count; i <= count + 5; i++) {
            // Collects every table name that occurs in sort. sort does not change during output,
            // so the list is the same on every pass.
            for (Map.Entry<String, ArrayList<Object>> entrys : sort.entrySet()) {
                ArrayList<Object> val = entrys.getValue();
                String tableName = val.get(1).toString();
                if (!tableNames.contains(tableName)) {
                    tableNames.add(val.get(1).toString());
                }
            }
            //输出语句
            for (int j = tableNames.size() - 1; j >= 0; j--) {
                // enter limits the heading comment to once per table and grade, and causes a blank
                // line after the group.
                int enter = 0;
                for (Map.Entry<String, ArrayList<Object>> entry : sort.entrySet()) {
                    String data = entry.getKey();
                    ArrayList<Object> val = entry.getValue();
                    if (val.get(0).equals(i) && val.get(1).equals(tableNames.get(j))) {
                        // Finds the entity that owns the table, so its display name and route key
                        // can head the group.
                        for (Map.Entry<String, EntityType> entrys : mapEntrys.entrySet()) {
                            EntityType entityType = entrys.getValue();
                            String alias = entityType.getAlias();
                            if (alias == null) {
                                continue;
                            }
                            String tableName = val.get(1).toString();
                            // Collects the ancestor display names, grandparent first.
                            ArrayList<String> annoTable = new ArrayList<>();
                            StringBuilder sb = new StringBuilder();
                            //添加标注说明
                            if (!ObjectUtils.isEmpty(entityType.getParent())) {
                                if (!ObjectUtils.isEmpty(entityType.getParent().getParent())) {
                                    annoTable.add(entityType.getParent().getParent().getDisplayName().getLocaleValue());
                                }
                                annoTable.add(entityType.getParent().getDisplayName().getLocaleValue());
                            }

                            if (!annoTable.isEmpty()) {
                                // Joins all ancestors except the last with "_". A subentry
                                // therefore gets "Header_" as prefix, while an entry or header
                                // gets none.
                                for (int k = 0; k < annoTable.size() - 1; k++) {
                                    sb.append(annoTable.get(k));
                                    sb.append("_");
                                }
                            }

                            if (enter == 0) {
                                // A heading for the table's own rows shows the ancestor prefix,
                                // the display name and the route key.
                                if (alias.equals(tableName)) {
                                    result.append("-- ");
                                    if (!annoTable.isEmpty()) {
                                        String sql = sb.toString();
                                        result.append(sql);
                                    }
                                    result.append(entityType.getDisplayName().getLocaleValue());
                                    result.append("    -- ");
                                    result.append(entityType.getDBRouteKey());
                                    result.append("\n");
                                } else if (i == 4 && alias.equals(tableName.substring(0, tableName.length() - 2))) {
                                    result.append("-- ");
                                    if (!annoTable.isEmpty()) {
                                        String sql = sb.toString();
                                        result.append(sql);
                                    }
                                    result.append(String.format(ResManager.loadKDString("%s_多语言表",
                                            "KsqlSchemeConfigPlugin_8", FORMPLUGIN), entityType.getDisplayName().getLocaleValue()));
                                    result.append("\n");
                                } else if (i == 5 && alias.equals(tableName.substring(0, tableName.length() - 2))) {
                                    result.append("-- ");
                                    if (!annoTable.isEmpty()) {
                                        result.append(sb);
                                    }
                                    result.append(String.format(ResManager.loadKDString("%s_拆分表",
                                            "KsqlSchemeConfigPlugin_9", FORMPLUGIN), entityType.getDisplayName().getLocaleValue()));
                                    result.append("\n");
                                } else if (i == 6) {
                                    DataEntityPropertyCollection properties = entityType.getProperties();
                                    for (IDataEntityProperty prop : properties) {
                                        if (prop instanceof MulBasedataProp) {
                                            if (prop.getAlias().equals(tableName)) {
                                                result.append("-- ");
                                                result.append(prop.getDisplayName().toString());
                                                result.append("_");
                                                result.append(ResManager.loadKDString("多选基础资料表",
                                                        "KsqlSchemeConfigPlugin_10", FORMPLUGIN));
                                                result.append("\n");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The statement follows any heading. enter then blocks further headings
                        // for this table and grade.
                        result.append(data);
                        enter = 1;
                    }
                }
                if (enter == 1) result.append("\n");
            }
        }
        // This scheme's section is added to the shared script before the next queued id is
        // processed.
        allResult += result;

        // 生成下一层级sql
        this.circulateGenerateSql();
    }

    /**
     * 获取需特殊处理的数据类型
     *
     * @param entityType 实体类型
     * @param id         id属性
     * @param mapStr     字段缓存
     * @return 指定字段的数据类型
     */
    private HashMap<String, String> getDataType(EntityType entityType, DynamicProperty id,
                                                HashMap<String, String> mapStr) {
        // Starts with the three base columns of a multilingual table. Any extra entry means the
        // entity has multilingual text, and only then is an _l column list registered.
        ArrayList<String> multiLanguageField = new ArrayList<>();
        multiLanguageField.add(FPKID);
        multiLanguageField.add(id.getAlias());
        multiLanguageField.add("flocaleid");
        HashMap<String, String> fields = new HashMap<>();
        ArrayList<String> baseDatas = new ArrayList<>();
        // fpkid and flocaleid are always quoted, so multilingual keys and locale values are
        // written as strings.
        fields.put(FPKID, "String");
        fields.put("flocaleid", "String");
        DataEntityPropertyCollection properties = entityType.getProperties();
        for (IDataEntityProperty prop : properties) {
            // When the entity has a parent whose primary key is a String, that key column is also
            // quoted.
            if (!ObjectUtils.isEmpty(prop.getParent().getParent())) {
                ISimpleProperty primaryKey = prop.getParent().getParent().getPrimaryKey();
                Class<?> type = primaryKey.getPropertyType();
                if (type.equals(String.class)) {
                    fields.put(primaryKey.getAlias(), "String");
                }
            }
            Class<?> propertyType = prop.getPropertyType();
            if (propertyType != null && !"".equals(prop.getAlias())) {
                // Audit timestamps become defDate, which can be replaced by presetdate. Creator
                // fields become User and org becomes Org, which can be replaced by presetuser and
                // presetorg.
                if (StringUtils.equals(prop.getName(), "createtime") || StringUtils.equals(prop.getName(), "modifytime")
                        || StringUtils.equals(prop.getName(), "audittime") || StringUtils.equals(prop.getName(), "auditdate")) {
                    fields.put(prop.getAlias(), "defDate");
                } else if (StringUtils.equals(prop.getName(), "creator") || StringUtils.equals(prop.getName(), "modifier")
                        || StringUtils.equals(prop.getName(), "auditor")) {
                    fields.put(prop.getAlias(), "User");
                } else if (StringUtils.equals(prop.getName(), "org")) {
                    fields.put(prop.getAlias(), "Org");
                } else if (propertyType.equals(String.class)) {
                    fields.put(prop.getAlias(), "String");
                } else if (propertyType.equals(Boolean.class) || propertyType.equals(boolean.class)) {
                    fields.put(prop.getAlias(), "Boolean");
                } else if (propertyType.equals(Date.class)) {
                    fields.put(prop.getAlias(), "Date");
                } else if (propertyType.equals(ILocaleString.class)) {
                    fields.put(prop.getAlias(), "ILocaleString");
                } else if (propertyType.equals(DynamicObject.class)) {
                    // A multi-select basedata field registers "[fpkid, <id alias>, fbasedataid]"
                    // as the column list of its own table. baseDatas is reused, but toString
                    // stores a separate string.
                    if (prop instanceof MulBasedataProp) {
                        baseDatas.clear();
                        baseDatas.add(FPKID);
                        baseDatas.add(id.getAlias());
                        baseDatas.add("fbasedataid");
                        mapStr.put(prop.getAlias(), baseDatas.toString());
                    } else {
                        // Single basedata is quoted only when its referenced id is a String.
                        // Numeric ids stay untyped and are written as numbers.
                        DynamicObjectType dynamicComplexPropertyType = ((BasedataProp) prop).getDynamicComplexPropertyType();
                        Class<?> type = dynamicComplexPropertyType.getProperty("id").getPropertyType();
                        if (type.equals(String.class)) {
                            fields.put(prop.getAlias(), "String");
                        }
                    }
                }
            }
            if (prop instanceof MuliLangTextProp) {
                multiLanguageField.add(prop.getAlias());
            }
        }
        // For example, an entity aliased t_x with one multilingual field aliased fname and id
        // alias fid registers t_x_l as "[fpkid, fid, flocaleid, fname]".
        if (multiLanguageField.size() != 3) mapStr.put(entityType.getAlias() + "_l", multiLanguageField.toString());
        return fields;

    }

    /**
     * 查询数据
     *
     * @param dbRouteKey   dbRouteKey
     * @param sqlSelectId select 子句
     * @return 数据行
     */
    private DataSet selectResult(String dbRouteKey, SqlBuilder sqlSelectId) {
        // Runs the SQL on the given database route, with the plugin class name as the query key.
        // Callers close each DataSet with try-with-resources.
        return DB.queryDataSet(this.getClass().getName(), new DBRoute(dbRouteKey), sqlSelectId);
    }


    /**
     * 构建表srl
     *
     * @param mapStr    map缓存
     * @param alias     别名
     * @param tableName 表名
     * @param ids       ids
     * @param dbRouteKey      dbRouteKey
     * @param difFields 差异化字段
     * @return 构建的sql
     */
    private String buildTableSql(HashMap<String, String> mapStr, String alias, String tableName, String ids,
                                 String dbRouteKey, HashMap<String, String> difFields, String id) {
        // 分割所需字段
        String newFields = mapStr.get(tableName)
                .substring(1, mapStr.get(tableName).length() - 1);
        // mapStr values look like "[c1, c2]". The brackets are dropped, spaces removed and the
        // rest split into column names, in the same order as the INSERT column list.
        newFields = newFields.replace(" ", "");
        String[] newField = newFields.split(PARTITION);
        // 关联fpkid
        String[] resultData = new String[newField.length];
        // 指定字段赋值
        for (int i = 0; i < newField.length; i++) {
            SqlBuilder sqlStr = new SqlBuilder();
            // 生成查询语句
            sqlStr.append(String.format("select %s", newField[i]));
            sqlStr.append(String.format("from %s", tableName));
            sqlStr.append(String.format("where %s = ?", alias), ids);
            try (DataSet rows = selectResult(dbRouteKey, sqlStr)) {
                for (Row row : rows) {
                    resultData[i] = row.toString().substring(1, row.toString().length() - 1);
                }
            } catch (Exception e) {
                // A failing query is rethrown as a business error that names the column, so a
                // column missing from the database points straight at its name.
                throw new KDBizException(e,
                        new ErrorCode("ksql_nullfield",
                                String.format(ResManager.loadKDString("请检查数据库中的字段“%s”是否存在。", "KsqlSchemeConfigPlugin_11", FORMPLUGIN),
                                        newField[i])),
                        ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }

        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entryObject.getString(NUMBER));
        mainEntityType.getAlias();
        mainEntityType.getPrimaryKey().getAlias();
        // Presets come from the scheme currently being generated and replace the exported dates,
        // users and organisations.
        String presetDate = frontScheme.get("presetdate").toString();
        String presetUser = frontScheme.get("presetuser").toString();
        String presetOrg = frontScheme.get("presetorg").toString();
        Boolean disposeData = frontScheme.getBoolean("disposedata");
        StringBuilder sb = new StringBuilder();
        String idAlias = "";
        String idValue = "";
        // 清除主表旧sql
        if ("B".equals(criterion)) {
            sb.append(" ");
            sb.append("IF NOT EXISTS ( SELECT 1 FROM ");
            sb.append(tableName);
            sb.append(" WHERE ");
            idAlias = alias;
            idValue = ids;
        } else {
            sb.append(" ");
            sb.append("DELETE FROM ");
            sb.append(tableName);
            sb.append(" WHERE ");
            idAlias = alias;
            idValue = ids;
        }
        sb.append(idAlias);
        sb.append(" = ");
        // Marks the key value's position so that the upper-casing below can leave it as it is.
        int keyStart = sb.length();
        // The key value is quoted only when the column is typed String, for example fpkid or a
        // String primary key.
        if (difFields.containsKey(idAlias)) {
            switch (difFields.get(idAlias)) {
                case "String":
                    sb.append("'");
                    sb.append(idValue);
                    sb.append("'");
                    difFields.put(idAlias, "String");
                    break;
                default:
                    sb.append(idValue);
                    break;
            }
        } else {
            sb.append(idValue);
        }
        int keyEnd = sb.length();
        if ("B".equals(criterion)) {
            sb.append(" )\n");
        } else {
            sb.append(";\n");
        }
        // 插入
        sb.append(" ");
        sb.append("INSERT INTO ");
        sb.append(tableName);
        sb.append(" (");
        String fields = mapStr.get(tableName).substring(1, mapStr.get(tableName).length() - 1);
        fields = fields.replace(" ", "");
        sb.append(fields);
        sb.append(")");
        sb.append(" VALUES ");
        sb.append("(");
        String[] field = fields.split(PARTITION);
        // 语句转为大写，主键的值保持原样
        sb = new StringBuilder(sb.substring(0, keyStart).toUpperCase() + sb.substring(keyStart, keyEnd)
                + sb.substring(keyEnd).toUpperCase());
        for (int i = 0; i < field.length; i++) {
            // An empty value is written as "' '" whatever the column type.
            if (!StringUtils.equals(resultData[i], "")) {
                if (difFields.containsKey(field[i])) {
                    switch (difFields.get(field[i])) {
                        case "defDate":
                            // A null date gives NULL, and presetdate replaces any other value.
                            // Otherwise the spaces are removed, 18 characters kept and two spaces
                            // inserted before index 10, so "yyyy-MM-dd HH:mm:ss.S" becomes
                            // {ts'yyyy-MM-dd  HH:mm:ss'}.
                            if ("null".equals(resultData[i]) || resultData[i].isEmpty()) {
                                sb.append("NULL");
                                sb.append(",");
                                break;
                            }
                            if (!presetDate.isEmpty()) {
                                sb.append("{ts'");
                                sb.append(presetDate);
                                sb.append("'},");
                                break;
                            }
                            sb.append("{ts'");
                            char[] subDate = resultData[i].replace(" ", "").substring(0, 18).toCharArray();
                            for (int j = 0; j < subDate.length; j++) {
                                if (j == 10) {
                                    sb.append("  ");
                                }
                                sb.append(subDate[j]);
                            }
                            sb.append("'},");
                            break;
                        case "User":
                            // A zero user, or an empty presetuser, keeps the exported value. Any
                            // other user id is replaced by the preset.
                            if ("0".equals(resultData[i]) || presetUser.isEmpty()) {
                                sb.append(resultData[i]);
                                sb.append(",");
                                break;
                            }
                            sb.append(presetUser);
                            sb.append(",");
                            break;
                        case "Org":
                            // A zero organisation, or an empty presetorg, keeps the exported
                            // value. Any other organisation id is replaced by the preset.
                            if ("0".equals(resultData[i]) || presetOrg.isEmpty()) {
                                sb.append(resultData[i]);
                                sb.append(",");
                                break;
                            }
                            sb.append(presetOrg);
                            sb.append(",");
                            break;
                        case "String":
                        case "Boolean":
                        case "ILocaleString":
                            // Text, boolean and locale values are single-quoted with embedded
                            // quotes doubled, so a'b becomes 'a''b'. Null becomes "' '".
                            if (StringUtils.equals(resultData[i], "") || StringUtils.equals(resultData[i], "null")) {
                                sb.append("' ',");
                                break;
                            }
                            sb.append("'");
                            sb.append(resultData[i].replace("'", "''"));
                            sb.append("',");
                            break;
                        case "Date":
                            // Plain dates are written like defDate values but ignore presetdate.
                            if ("null".equals(resultData[i]) || resultData[i].isEmpty()) {
                                sb.append("NULL");
                                sb.append(",");
                                break;
                            }
                            sb.append("{ts'");
                            String substring = resultData[i].replace(" ", "").substring(0, 18);
                            char[] chars = substring.toCharArray();
                            for (int j = 0; j < chars.length; j++) {
                                if (j == 10) {
                                    sb.append("  ");
                                }
                                sb.append(chars[j]);
                            }
                            sb.append("'},");
                            break;
                        default:
                            break;
                    }
                } else {
                    // Untyped values are treated as numbers with trailing zeros removed. For
                    // example, 12.500 becomes 12.5, and 100 stays 100 because toPlainString avoids
                    // 1E+2.
                    if (!StringUtils.isEmpty(resultData[i]) && !"null".equals(resultData[i])) {
                        BigDecimal bigDecimal = new BigDecimal(resultData[i]);
                        BigDecimal deleteEndZero = bigDecimal.stripTrailingZeros();
                        String sDeleteEndZero = deleteEndZero.toPlainString();
                        sb.append(sDeleteEndZero);
                        sb.append(",");
                    } else {
                        // A missing number becomes 0 when the scheme's disposedata is ticked, and
                        // null otherwise.
                        if (disposeData.equals(Boolean.TRUE)) {
                            sb.append("0");
                            sb.append(",");
                        } else {
                            sb.append("null");
                            sb.append(",");
                        }
                    }
                }
            } else {
                sb.append("' ',");
            }
        }
        // Removes the comma after the last value before the closing parenthesis.
        sb.deleteCharAt(sb.length() - 1);
        sb.append(");\n");
        return sb.toString();
    }

    /**
     * 是否下载sql文件
     *
     * @param sql 所有sql语句
     */
    private void downloadFile(String sql) {
        Boolean file = (Boolean) getModel().getValue("downloadsqlfile");
        // The script is offered as a file only when downloadsqlfile is ticked.
        if (file) {
            String entryObject = ((DynamicObject) getModel().getValue("entryobjectid")).getPkValue().toString();
            // The file name joins the main entity's primary key with a yyyyMMddHHmmss timestamp,
            // for example <pk>_yyyyMMddHHmmss.sql.
            String sqlFileName = String.format("%s_%s.sql", entryObject,
                    new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
            InputStream ins = new ByteArrayInputStream(sql.getBytes(StandardCharsets.UTF_8));
            // The UTF-8 bytes are stored in the temporary file cache with 5000 as the timeout
            // argument, and the returned URL is opened in the view.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(sqlFileName, ins, 5000);
            this.getView().openUrl(url);
        }
    }
}
