/*
 * Drives the KSQL tool form end to end and checks what its plugin produces: the SQL text in the
 * ksqltext code editor, notifications, child forms and download URLs. Helpers save schemes, entity
 * objects and bills through StandInStore and copy each bill as rows into the qmc tables with
 * DB.execute. The tests then put the scheme into ksqlschemeid and the bill id into dataid, and the
 * plugin builds its SQL from those two fields. Most tests call clickBehindCheck, which reaches the
 * plugin's own click handler without the platform's beforeClick step. Nothing in this class clears
 * the store or the tables, so each test works from the ids it has just created.
 */
package kd.qmc.qcbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.StandInView;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.StandInStore;
import kd.qmc.qcbd.common.util.DynamicObjPropUtil;

class KsqlToolTest {

    /**
     * Form id of the test bill. It is also the entity number the schemes point to and the prefix
     * of field paths such as BILL + ".id". With t_ in front, it is the name of the main table.
     */
    static final String BILL = "qcbd_ksqltestbill";
    /**
     * Route of the tables the bills are copied into; schemeFillsEntityAndEntityFillsTables expects
     * the tool to show the same name, "qmc", in its database field.
     */
    static final DBRoute ROUTE = new DBRoute("qmc");

    /**
     * Each call opens a new tool form with its own model and plugin, so no view state passes from
     * one test to the next.
     */
    static StandInView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("qcbd_ksqltool");
        return StandInView.open(parameter);
    }

    /** A user click that passed the platform's beforeClick: the tool's own click(). */
    static void clickBehindCheck(StandInView view, String key) {
        ((KsqlToolBillPlugin) view.getPlugins().get(0)).click(new EventObject(view.getControl(key)));
    }

    /**
     * Saves a bos_entityobject whose id and number are both the key, so a scheme can reference it
     * and the tool can read the entity's number from it.
     */
    static DynamicObject entityObject(String key) {
        DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        entity.set("id", key);
        entity.set("number", key);
        StandInStore.save(new DynamicObject[]{entity});
        return entity;
    }

    /** A scheme of the test bill selecting the fields "entry.field". */
    static DynamicObject scheme(String form, boolean withEntity, String... paths) {
        // nextId gives each scheme a unique number, because several tests save schemes into the
        // same store.
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject(form);
        scheme.set("number", "S" + StandInStore.nextId());
        // A scheme without an entity is the broken case; the tool answers it with "请检查导出方案是否正确。".
        if (withEntity) {
            scheme.set("entryobject", entityObject(BILL));
        }
        for (String path : paths) {
            // A path splits at the dot into entity and field, e.g. "entryentity.remark" gives
            // identification entryentity and srcfieldtag remark; a path without a dot fails at
            // p[1].
            String[] p = path.split("\\.");
            DynamicObject row = scheme.getDynamicObjectCollection("entryentity").addNew();
            row.set("select", true);
            row.set("identification", p[0]);
            row.set("srcfieldtag", p[1]);
            // The caption is looked up in the bill's metadata, where the header entity is found
            // under the key BILL itself, so every path must name an entity that exists.
            row.set("srcfieldtagname", DynamicObjPropUtil.getPropCap(
                    EntityMetadataCache.getDataEntityType(BILL).getAllEntities().get(p[0]).getProperty(p[1])));
        }
        // Returns the object that save hands back rather than the local one, and that object is
        // what goes into ksqlschemeid.
        return (DynamicObject) StandInStore.save(new DynamicObject[]{scheme})[0];
    }

    /** Two bills in the store and in the tables of their metadata's aliases; the first references the second. */
    static long[] bills() {
        // The tables are created only if absent because several tests call bills(). Their rows are
        // never deleted here, so rows from earlier tests stay in them.
        DB.execute(ROUTE, "create table if not exists t_qcbd_ksqltestbill (fid bigint, fnumber varchar(40), fname varchar(40), fqty decimal(23,10), fparent bigint)");
        DB.execute(ROUTE, "create table if not exists t_qcbd_ksqltestbill_l (fpkid varchar(40), fid bigint, flocaleid varchar(10), fname varchar(40))");
        DB.execute(ROUTE, "create table if not exists t_qcbd_ksqltestbill_e (fentryid bigint, fid bigint, fremark varchar(40))");
        // t_tags and t_tags2 belong to the bill's metadata, as the table list in
        // schemeFillsEntityAndEntityFillsTables shows. Only t_tags2 is ever given a row, in
        // oneKeySqlQuotesTextAndListsEachMultiSelectTableOnce.
        DB.execute(ROUTE, "create table if not exists t_tags (fpkid bigint, fid bigint, fbasedataid bigint)");
        DB.execute(ROUTE, "create table if not exists t_tags2 (fpkid bigint, fid bigint, fbasedataid bigint)");
        // B2 is saved first so that B1 can take it as parent. The result is {B1 id, B2 id}, and
        // B1's fparent column holds B2's id.
        long low = bill("B2", null);
        return new long[]{bill("B1", StandInStore.find(BILL, low)), low};
    }

    /**
     * Saving to the store assigns the primary key. That key is then reused as fid in all three
     * tables, so the store and the SQL rows describe the same bill.
     */
    static long bill(String number, DynamicObject parent) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL);
        bill.set("number", number);
        bill.set("parent", parent);
        bill.getDynamicObjectCollection("entryentity").addNew().set("remark", "r" + number);
        StandInStore.save(new DynamicObject[]{bill});
        long id = (Long) bill.getPkValue();
        // fname is "名" + number and fqty is always 2.5, which is why the expected INSERT reads
        // ('B1','名B1',2.5); a bill without a parent gets fparent 0.
        DB.execute(ROUTE, "insert into t_qcbd_ksqltestbill values (?,?,?,?,?)", id, number, "名" + number,
                new BigDecimal("2.5"), parent == null ? 0L : parent.getPkValue());
        // The multilingual row's key is the text "L" + id, e.g. L42 for bill 42, so the generated
        // DELETE quotes it as a string.
        DB.execute(ROUTE, "insert into t_qcbd_ksqltestbill_l values (?,?,?,?)", "L" + id, id, "zh_CN", "名" + number);
        // fentryid is the pk the store gave the bill's single entry row, and the remark repeats
        // the "r" + number set above.
        DB.execute(ROUTE, "insert into t_qcbd_ksqltestbill_e values (?,?,?)",
                bill.getDynamicObjectCollection("entryentity").get(0).getPkValue(), id, "r" + number);
        return id;
    }

    /**
     * The generated SQL is read back from the ksqltext code editor, where the plugin writes it.
     */
    static String ksqlText(StandInView view) {
        return ((CodeEdit) view.getControl("ksqltext")).getText();
    }

    /**
     * Uses view.click, so the platform's beforeClick runs. The test expects it to refuse with
     * "当前环境无权限。" and to open no child form.
     */
    @Test
    void tenantCheckRefusesTheButtons() {
        StandInView view = open();
        view.click("oneksql");
        assertTrue(view.getNotifications().contains("当前环境无权限。"));
        assertTrue(view.getChildren().isEmpty());
    }

    /**
     * dataid is set before the scheme to show that choosing a scheme clears it.
     */
    @Test
    void schemeFillsEntityAndEntityFillsTables() {
        StandInView view = open();
        IDataModel model = view.getModel();
        model.setValue("dataid", "1");
        model.setValue("ksqlschemeid", scheme("qcbd_ksqlscheme", true));
        DynamicObject entity = (DynamicObject) model.getValue("entryobjectid");
        assertEquals(BILL, entity.getString("number"));
        assertNull(model.getValue("dataid"));
        Set<String> tables = new TreeSet<>();
        // The items are collected into a TreeSet so the comparison ignores order. bills() never
        // creates the expected t_qcbd_ksqltestbill_g1, so the list comes from the bill's metadata,
        // not from the database.
        for (ComboItem item : ((ComboEdit) view.getControl("tablename")).getComboItems()) {
            tables.add(item.getValue());
        }
        assertEquals(new TreeSet<>(java.util.Arrays.asList("t_qcbd_ksqltestbill", "t_qcbd_ksqltestbill_e",
                "t_qcbd_ksqltestbill_l", "t_qcbd_ksqltestbill_g1", "t_tags", "t_tags2")), tables);
        assertEquals("qmc", model.getValue("database"));
        model.setValue("ksqlschemeid", scheme("qcbd_ksqlscheme", false));
        assertTrue(view.getNotifications().contains("请检查导出方案是否正确。"));
    }

    @Test
    void oneKeySqlDeletesAndInsertsEachRowOfTheSelectedTables() {
        // bills() returns {B1, B2}, and only B1 is exported here.
        long id = bills()[0];
        StandInView view = open();
        IDataModel model = view.getModel();
        // Selects four header fields and two entry fields but leaves out fparent, so the expected
        // INSERT lists only the selected columns.
        model.setValue("ksqlschemeid", scheme("qcbd_ksqlscheme", true, BILL + ".id", BILL + ".number", BILL + ".name",
                BILL + ".qty", "entryentity.id", "entryentity.remark"));
        model.setValue("dataid", String.valueOf(id));
        clickBehindCheck(view, "oneksql");
        String sql = ksqlText(view);
        // The whole script sits between "-- Begin" and "-- End"; the message argument prints the
        // script if the check fails.
        assertTrue(sql.startsWith("-- Begin") && sql.endsWith("-- End"), sql);
        // Each table gets a caption comment, a DELETE by its primary key and an INSERT. Table and
        // column names are upper-cased, numbers such as 2.5 stay bare and text is single-quoted.
        assertTrue(sql.contains("-- KSQL测试单\n DELETE FROM T_QCBD_KSQLTESTBILL WHERE FID = " + id + ";\n"
                + " INSERT INTO T_QCBD_KSQLTESTBILL (FID,FNUMBER,FNAME,FQTY) VALUES (" + id + ",'B1','名B1',2.5);"), sql);
        // The multilingual table is keyed by FPKID, so its DELETE compares against the quoted 'L'
        // + id value.
        assertTrue(sql.contains("-- KSQL测试单_多语言表\n DELETE FROM T_QCBD_KSQLTESTBILL_L WHERE FPKID = 'L" + id + "';\n"
                + " INSERT INTO T_QCBD_KSQLTESTBILL_L (FPKID,FID,FLOCALEID,FNAME) VALUES ('L" + id + "'," + id + ",'zh_CN','名B1');"), sql);
        // The entry id is assigned by the store, so the test checks only the start of the entry
        // DELETE and the quoted remark 'rB1'.
        assertTrue(sql.contains("-- 明细\n DELETE FROM T_QCBD_KSQLTESTBILL_E WHERE FENTRYID = "), sql);
        assertTrue(sql.contains("'rB1');"), sql);
        // With downloadsqlfile unset, no file URL is produced.
        assertTrue(view.getUrls().isEmpty());
    }

    @Test
    void oneKeySqlOfTypeBChecksExistenceAndDownloads() {
        long id = bills()[0];
        StandInView view = open();
        IDataModel model = view.getModel();
        // The checks run in order: the scheme first, then the data id, and each missing input
        // gives its own notification.
        clickBehindCheck(view, "oneksql");
        assertTrue(view.getNotifications().contains("请填写“导出方案”。"));
        model.setValue("ksqlschemeid", scheme("qcbd_ksqlscheme", true, BILL + ".id", BILL + ".number"));
        clickBehindCheck(view, "oneksql");
        assertTrue(view.getNotifications().contains("请选择要执行的数据。"));
        model.setValue("dataid", String.valueOf(id));
        // Generation type B replaces the DELETE with an IF NOT EXISTS guard around the INSERT.
        model.setValue("generationtype", "B");
        model.setValue("downloadsqlfile", true);
        clickBehindCheck(view, "oneksql");
        assertTrue(ksqlText(view).contains(" IF NOT EXISTS ( SELECT 1 FROM T_QCBD_KSQLTESTBILL WHERE FID = " + id + " )\n"
                + " INSERT INTO T_QCBD_KSQLTESTBILL (FID,FNUMBER) VALUES (" + id + ",'B1');"), ksqlText(view));
        // With downloadsqlfile set, the script is also saved and exactly one URL is shown.
        assertEquals(1, view.getUrls().size());
    }

    @Test
    void oneKeySqlQuotesTextAndListsEachMultiSelectTableOnce() {
        // Called only to create the tables; this test exports a new bill of its own.
        bills();
        // The apostrophe tests quoting: O'Neil must come out as 'O''Neil'.
        long id = bill("O'Neil", null);
        // Adds a t_tags2 row with pk id + 1 and base data 7 that points at the bill, so the script
        // must contain an INSERT for exactly that row.
        DB.execute(ROUTE, "insert into t_tags2 values (?,?,?)", id + 1, id, 7L);
        StandInView view = open();
        view.getModel().setValue("ksqlschemeid", scheme("qcbd_ksqlscheme", true, BILL + ".id", BILL + ".number"));
        view.getModel().setValue("dataid", String.valueOf(id));
        clickBehindCheck(view, "oneksql");
        String sql = ksqlText(view);
        assertTrue(sql.contains(" VALUES (" + id + ",'O''Neil');"), sql);
        assertTrue(sql.contains(" INSERT INTO T_TAGS2 (FPKID,FID,FBASEDATAID) VALUES (" + (id + 1) + "," + id + ",7);"), sql);
    }

    @Test
    void manualSqlNeedsEachInputAndThePrimaryKey() {
        long id = bills()[0];
        StandInView view = open();
        IDataModel model = view.getModel();
        model.setValue("ksqlschemeid", scheme("qcbd_ksqlscheme", true));
        clickBehindCheck(view, "ksql");
        assertTrue(view.getNotifications().contains("请选择表名。"));
        model.setValue("tablename", "t_qcbd_ksqltestbill");
        clickBehindCheck(view, "ksql");
        assertTrue(view.getNotifications().contains("请输入所需字段。"));
        model.setValue("manualfield", "fnumber");
        clickBehindCheck(view, "ksql");
        assertTrue(view.getNotifications().contains("值不能为空。"));
        model.setValue("condition", "fid = " + id);
        clickBehindCheck(view, "ksql");
        assertTrue(view.getNotifications().contains("请在字段中添加主键id。"));
        model.setValue("manualfield", "fid,fnumber");
        clickBehindCheck(view, "ksql");
        // Unlike the one-key script, names keep the case they were typed in, and there are no
        // caption comments or Begin/End markers.
        assertEquals("DELETE FROM t_qcbd_ksqltestbill WHERE fid = " + id + ";\n"
                + "INSERT INTO t_qcbd_ksqltestbill (fid,fnumber) VALUES (" + id + ",'B1');\n", ksqlText(view));
    }

    @Test
    void manualSqlBindsTheConditionValuesAndRefusesOtherSql() {
        long[] ids = bills();
        StandInView view = open();
        IDataModel model = view.getModel();
        model.setValue("ksqlschemeid", scheme("qcbd_ksqlscheme", true));
        model.setValue("tablename", "t_qcbd_ksqltestbill");
        model.setValue("manualfield", "fid,fname");
        // Both ids are in the list, but only B1 matches fnumber = 'B1', so there is a single
        // DELETE and INSERT pair; the order by clause is accepted as well.
        model.setValue("condition", "fnumber = 'B1' and fid in (" + ids[0] + ", " + ids[1] + ")");
        model.setValue("orderby", "fid desc");
        clickBehindCheck(view, "ksql");
        assertEquals("DELETE FROM t_qcbd_ksqltestbill WHERE fid = " + ids[0] + ";\n"
                + "INSERT INTO t_qcbd_ksqltestbill (fid,fname) VALUES (" + ids[0] + ",'名B1');\n", ksqlText(view));
        // A sub-select in the condition is refused with a notification.
        model.setValue("condition", "fid = (select max(fid) from t_qcbd_ksqltestbill)");
        clickBehindCheck(view, "ksql");
        assertTrue(view.getNotifications().contains("请规范输入查询语句的各项内容。"));
    }

    @Test
    void selectedDataIdsAreListedAndTranslateOpens() {
        long[] ids = bills();
        StandInView view = open();
        view.getModel().setValue("ksqlschemeid", scheme("qcbd_ksqlscheme", true));
        // Opens a selection form for the scheme's entity, and its entityid parameter names the
        // bill.
        clickBehindCheck(view, "selectdata");
        StandInView select = view.getChildren().get(0);
        assertEquals(BILL, select.getFormShowParameter().getCustomParam("entityid"));
        // The selection comes back as comma-separated ids.
        select.returnDataToParent(ids[0] + "," + ids[1]);
        select.close();
        clickBehindCheck(view, "lookbill");
        // Children keep the order in which they were opened, so the bill list sits at index 1,
        // after the closed selection form.
        kd.bos.list.ListShowParameter list = view.getChildren().get(1).getFormShowParameter();
        assertEquals(BILL, list.getBillFormId());
        // The list filter holds the returned ids as a set of Long values, so the comma-separated
        // text was parsed into numbers.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(ids[0], ids[1])), list.getListFilterParameter().getQFilters().get(0).getValue());
        clickBehindCheck(view, "translate");
        assertEquals("bos_frame_ksqltrans", view.getChildren().get(2).getFormShowParameter().getFormId());
    }
}
