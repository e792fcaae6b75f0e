/*
 * Drives the qcbd_ksqlscheme_config form, which chains schemes into levels through base data
 * fields and produces SQL text for chosen records. configScheme builds a scheme over
 * KsqlToolTest.BILL. pick opens the scheme list from the current row and returns a new scheme to
 * it. paths flattens the entry rows into one string for comparison. last takes the most recently
 * opened child form, so each call must directly follow the operation that opened that child.
 */
package kd.qmc.qcbd.formplugin;

import static kd.qmc.qcbd.formplugin.KsqlToolTest.BILL;
import static kd.qmc.qcbd.formplugin.KsqlToolTest.bills;
import static kd.qmc.qcbd.formplugin.KsqlToolTest.scheme;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.StandInView;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

class KsqlSchemeConfigTest {

    static StandInView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("qcbd_ksqlscheme_config");
        return StandInView.open(parameter);
    }

    static DynamicObject configScheme() {
        // Each call creates a new scheme, so the main level and each lower level are separate
        // records.
        return scheme("qcbd_schemetoconfig", true, BILL + ".id", BILL + ".number", BILL + ".name", BILL + ".parent");
    }

    /** Picks the main scheme, then on its first row a lower scheme through the scheme list; gives the lower scheme. */
    static DynamicObject twoLevels(StandInView view) {
        view.getModel().setValue("ksqlschemeid", configScheme());
        return pick(view, 0);
    }

    /** On the row, selectscheme and a new scheme returned by the scheme list. */
    static DynamicObject pick(StandInView view, int row) {
        DynamicObject low = configScheme();
        // selectscheme works on the current row, so that row is made current before the operation.
        view.getModel().setEntryCurrentRowIndex("entryentity", row);
        view.invokeOperation("selectscheme");
        StandInView list = last(view);
        assertEquals("qcbd_schemetoconfig", list.getEntityId());
        // Returning the pk and then closing the list hands the chosen scheme back to the row.
        list.returnDataToParent(low.getPkValue());
        list.close();
        return low;
    }

    static StandInView last(StandInView view) {
        return view.getChildren().get(view.getChildren().size() - 1);
    }

    /**
     * Each row's treepath is followed by "*" when a lower scheme is set, or by a space otherwise,
     * and topnumber comes last. With three levels and the last row unfilled this reads "0->1*
     * 1->2* 2->3 3".
     */
    static String paths(IDataModel model) {
        StringBuilder paths = new StringBuilder();
        for (DynamicObject row : model.getEntryEntity("entryentity")) {
            paths.append(row.getString("treepath")).append(row.get("lowksqlschemeid") == null ? " " : "* ");
        }
        return paths.append(model.getValue("topnumber")).toString();
    }

    @Test
    void schemeListsItsBaseDataFieldsAndSelectSchemeAddsTheLowerLevel() {
        StandInView view = open();
        IDataModel model = view.getModel();
        model.setValue("ksqlschemeid", configScheme());
        DynamicObjectCollection rows = model.getEntryEntity("entryentity");
        assertEquals(1, rows.size());
        // The main scheme yields one row for its parent field, which points at the bill entity, so
        // numbering starts at "0->1" with topnumber 1.
        assertEquals("0->1", rows.get(0).getString("treepath"));
        assertEquals("parent", rows.get(0).getString("fieldcode"));
        assertEquals(BILL, rows.get(0).getDynamicObject("lowentryobject").getString("number"));
        assertEquals(1, model.getValue("topnumber"));
        // Choosing a lower scheme on row 0 marks that row and appends the next level, "1->2",
        // raising topnumber to 2.
        DynamicObject low = twoLevels(view);
        rows = model.getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        assertEquals(low.getPkValue(), rows.get(0).getDynamicObject("lowksqlschemeid").getPkValue());
        assertEquals("1->2", rows.get(1).getString("treepath"));
        assertEquals(2, model.getValue("topnumber"));
    }

    @Test
    void oneKeySqlShowsTheMainRecordAndTheRecordsOfTheLowerScheme() {
        long[] ids = bills();
        StandInView view = open();
        IDataModel model = view.getModel();
        twoLevels(view);
        // Without selectdata the operation only gives a notification.
        view.invokeOperation("oneksql");
        assertTrue(view.getNotifications().contains("请选择要执行的数据。"));
        model.setValue("selectdata", String.valueOf(ids[0]));
        view.invokeOperation("oneksql");
        StandInView show = last(view);
        assertEquals("qcbd_ksqtool_show", show.getEntityId());
        // The generated text is read from the allResult parameter of the show form.
        String sql = show.getFormShowParameter().getCustomParam("allResult");
        assertTrue(sql.startsWith("-- Begin\n") && sql.endsWith("-- End"), sql);
        for (long id : ids) {
            // Every id from bills() gets one delete for the main table and one for the _L table,
            // keyed by "L" plus the id.
            assertTrue(sql.contains(" DELETE FROM T_QCBD_KSQLTESTBILL WHERE FID = " + id + ";\n"), sql);
            assertTrue(sql.contains(" DELETE FROM T_QCBD_KSQLTESTBILL_L WHERE FPKID = 'L" + id + "';\n"), sql);
        }
        // The main record's parent column holds ids[1], the record reached through the lower
        // scheme.
        assertTrue(sql.contains(" INSERT INTO T_QCBD_KSQLTESTBILL (FID,FNUMBER,FNAME,FPARENT) VALUES (" + ids[0]
                + ",'B1','名B1'," + ids[1] + ");"), sql);
        // Running the operation again gives identical text, so the output order is the same from
        // run to run.
        view.invokeOperation("oneksql");
        assertEquals(sql, last(view).getFormShowParameter().getCustomParam("allResult"));
    }

    @Test
    void oneKeySqlQuotesTextAndListsEachMultiSelectTableOnce() {
        bills();
        // The name O'Neil checks quoting, and the null parent shows up as 0.
        long id = KsqlToolTest.bill("O'Neil", null);
        // Adds a t_tags2 row on the new bill with FPKID id + 1 and base data 7, so the
        // multi-select table appears in the output.
        DB.execute(KsqlToolTest.ROUTE, "insert into t_tags2 values (?,?,?)", id + 1, id, 7L);
        StandInView view = open();
        view.getModel().setValue("ksqlschemeid", configScheme());
        view.getModel().setValue("selectdata", String.valueOf(id));
        view.invokeOperation("oneksql");
        String sql = last(view).getFormShowParameter().getCustomParam("allResult");
        // Single quotes are doubled inside text literals: O'Neil becomes 'O''Neil'.
        assertTrue(sql.contains(" VALUES (" + id + ",'O''Neil','名O''Neil',0);"), sql);
        assertTrue(sql.contains(" INSERT INTO T_TAGS2 (FPKID,FID,FBASEDATAID) VALUES (" + (id + 1) + "," + id + ",7);"), sql);
    }

    @Test
    void tbDeleteTakesTheDescendantsAndOneDeleteTheRowsWithoutScheme() {
        StandInView view = open();
        IDataModel model = view.getModel();
        twoLevels(view);
        // A second pick, on row 1, adds a third level, leaving the last row without a lower
        // scheme.
        pick(view, 1);
        assertEquals("0->1* 1->2* 2->3 3", paths(model));
        ((EntryGrid) view.getControl("entryentity")).selectRows(1);
        // Deleting row 1 removes it together with the level below it and returns topnumber to 1;
        // row 0 keeps its lower scheme.
        view.invokeOperation("tb_delete");
        assertEquals("0->1* 1", paths(model));
        pick(view, 0);
        // The "1->2" row added by pick has no lower scheme yet, so onedelete removes it and the
        // state matches the one before.
        view.invokeOperation("onedelete");
        assertEquals("0->1* 1", paths(model));
    }

    @Test
    void selectDataFillsTheIdsThatLookLists() {
        long[] ids = bills();
        StandInView view = open();
        // look with no scheme or data chosen only gives the notification.
        view.invokeOperation("look");
        assertTrue(view.getNotifications().contains("请选择要执行的数据。"));
        view.getModel().setValue("ksqlschemeid", configScheme());
        // Clicking selectdata opens a picker that receives the scheme's entity as entityid.
        view.click("selectdata");
        StandInView select = last(view);
        assertEquals(BILL, select.getFormShowParameter().getCustomParam("entityid"));
        // The picker returns the ids as one comma-separated string.
        select.returnDataToParent(ids[0] + "," + ids[1]);
        select.close();
        view.invokeOperation("look");
        ListShowParameter list = last(view).getFormShowParameter();
        assertEquals(BILL, list.getBillFormId());
        // look opens the bill list filtered to "id in" the set of parsed ids.
        QFilter filter = list.getListFilterParameter().getQFilters().get(0);
        assertEquals("id in", filter.getProperty() + " " + filter.getCP());
        assertEquals(new HashSet<>(Arrays.asList(ids[0], ids[1])), filter.getValue());
    }
}
