/*
 * Tests the qcbd_inspectstd entry: how norm type A checks and normalises spec values, copying
 * rows, and filling rows from the check-item lookup. They also cover keeping the upper and lower
 * limits in order, filtering the match-flag lookup by norm type, and refusing entry operations
 * while a scheme joins the standard. Importing rows is covered too, with base-data lookup and
 * per-row warnings. Match flags are qcbd_matchflag records found by number through flag, which
 * EntryByItemPluginTest reuses.
 */
package kd.qmc.qcbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.StandInView;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class InspecStandardBasePluginTest {

    static Object flag(String number) {
        // The test relies on a record with that number existing.
        return QueryServiceHelper.queryOne("qcbd_matchflag", "id", new QFilter[]{new QFilter("number", "=", number)}).get("id");
    }

    static StandInView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("qcbd_inspectstd");
        return StandInView.open(parameter);
    }

    @Test
    void specValueOfTypeAIsCheckedAndNormalised() {
        StandInView view = open();
        IDataModel model = view.getModel();
        int row = model.createNewEntryRow("entryentity");
        model.setValue("normtype", "A", row);
        model.setValue("matchflag", flag("[ ]"), row);
        model.setValue("specvalue", "abc", row);
        // Non-numeric text for type A is blanked (null or "" both pass) and a notification is
        // given.
        assertTrue(model.getValue("specvalue", row) == null || "".equals(model.getValue("specvalue", row)));
        assertTrue(view.getNotifications().contains("指标类型为定量时，标准值请输入数值。"));
        model.setValue("specvalue", "1.500", row);
        // "1.500" is stored as "1.5", so trailing zeros are dropped.
        assertEquals("1.5", model.getValue("specvalue", row));
        model.setValue("normtype", "B", row);
        // Switching the row to type B clears its match flag.
        assertNull(model.getValue("matchflag", row));
    }

    @Test
    void copyEntryRowCarriesMatchFlagAndSpecValue() {
        StandInView view = open();
        IDataModel model = view.getModel();
        int row = model.createNewEntryRow("entryentity");
        model.setValue("normtype", "B", row);
        model.setValue("matchflag", flag("="), row);
        model.setValue("specvalue", "ok", row);
        // copyentryrow copies the current row, so the row is focused first.
        model.setEntryCurrentRowIndex("entryentity", row);
        view.invokeOperation("copyentryrow");
        int last = model.getEntryRowCount("entryentity") - 1;
        // The copy lands after the source row and is read from the last row.
        assertTrue(last > row);
        assertEquals(flag("="), ((kd.bos.dataentity.entity.DynamicObject) model.getValue("matchflag", last)).getPkValue());
        assertEquals("ok", model.getValue("specvalue", last));
    }

    @Test
    void checkItemsF7FillsCurrentAndNewRows() {
        StandInView view = open();
        IDataModel model = view.getModel();
        int row = model.createNewEntryRow("entryentity");
        model.setValue("normtype", "B", row);
        DynamicObject a = InspectProBasePluginTest.save(InspectProBasePluginTest.make("qcbd_inspectionitems", "I1"));
        DynamicObject b = InspectProBasePluginTest.save(InspectProBasePluginTest.make("qcbd_inspectionitems", "I2"));
        // Choosing two items on one row fills that row with the first item and adds a row for the
        // second. Both rows end up type A, although row 0 was set to B.
        view.choose("checkitems", row, a.getPkValue(), b.getPkValue());
        assertEquals(2, model.getEntryRowCount("entryentity"));
        assertEquals(a.getPkValue(), ((DynamicObject) model.getValue("checkitems", 0)).getPkValue());
        assertEquals(b.getPkValue(), ((DynamicObject) model.getValue("checkitems", 1)).getPkValue());
        assertEquals("A", model.getValue("normtype", 0));
        assertEquals("A", model.getValue("normtype", 1));
    }

    @Test
    void limitsMustStayInOrderAndMatchFlagClearsValues() {
        StandInView view = open();
        IDataModel model = view.getModel();
        int row = model.createNewEntryRow("entryentity");
        model.setValue("matchflag", flag("[ ]"), row);
        // Top 8 and then down 5 are accepted; top 5, equal to down, is refused and reverts to 8,
        // so equal limits count as out of order.
        model.setValue("topvalue", new BigDecimal("8"), row);
        model.setValue("downvalue", new BigDecimal("5"), row);
        model.setValue("topvalue", new BigDecimal("5"), row);
        assertEquals(0, new BigDecimal("8").compareTo((BigDecimal) model.getValue("topvalue", row)));
        assertTrue(view.getNotifications().contains("上限值须大于下限值,请重新输入上限值。"));
        // Down 9, above top 8, reverts to 5.
        model.setValue("downvalue", new BigDecimal("9"), row);
        assertEquals(0, new BigDecimal("5").compareTo((BigDecimal) model.getValue("downvalue", row)));
        assertTrue(view.getNotifications().contains("下限值须小于上限值,请重新输入下限值。"));
        model.setValue("specvalue", "6", row);
        // Changing the flag to "( )" clears the spec, top and down values.
        model.setValue("matchflag", flag("( )"), row);
        assertTrue(model.getValue("specvalue", row) == null || "".equals(model.getValue("specvalue", row)));
        assertNull(model.getValue("topvalue", row));
        assertNull(model.getValue("downvalue", row));
    }

    static Set<String> flagNumbers(ListShowParameter list) {
        Set<String> numbers = new HashSet<>();
        // Runs the lookup's own filters against qcbd_matchflag to list the flags it offers.
        QueryServiceHelper.query("qcbd_matchflag", "number", list.getListFilterParameter().getQFilters().toArray(new QFilter[0]))
                .forEach(o -> numbers.add(o.getString("number")));
        return numbers;
    }

    @Test
    void matchFlagLookupOfTypeBOffersOnlyEqualAndNotEqual() {
        StandInView view = open();
        IDataModel model = view.getModel();
        model.createNewEntryRow("entryentity");
        model.createNewEntryRow("entryentity");
        model.setValue("normtype", "B", 1);
        ListShowParameter typeB = view.lookup("matchflag", 1);
        // Type B offers only "=" and "≠", while type A offers six flags, and both lists sort by
        // createtime.
        assertEquals(Set.of("=", "≠"), flagNumbers(typeB));
        assertEquals("createtime", typeB.getListFilterParameter().getOrderBy());
        ListShowParameter typeA = view.lookup("matchflag", 0);
        assertEquals(6, flagNumbers(typeA).size());
        assertEquals("createtime", typeA.getListFilterParameter().getOrderBy());
    }

    @Test
    void entryOperationsAreRefusedWhileASchemeJoinsThisStandard() {
        StandInView view = open();
        IDataModel model = view.getModel();
        model.createNewEntryRow("entryentity");
        model.createNewEntryRow("entryentity");
        // The number is set on the data entity directly so that the save can store the standard.
        model.getDataEntity().set("number", "STD1");
        view.invokeOperation("save");
        DynamicObject scheme = InspectProBasePluginTest.make("qcbd_inspectpro", "PRO-JOIN");
        DynamicObject schemeRow = scheme.getDynamicObjectCollection("entryentity").addNew();
        schemeRow.set("inspectstd", model.getDataEntity());
        schemeRow.set("joininspectflag", true);
        // The scheme row refers to the standard's first entry row by its id, with joininspectflag
        // set.
        schemeRow.getDynamicObjectCollection("subprojentry").addNew().set("stdentryid", model.getEntryRowEntity("entryentity", 0).getLong("id"));
        InspectProBasePluginTest.save(scheme);
        EntryGrid grid = view.getControl("entryentity");
        try {
            // The entry check is switched on through this system property, and finally clears it
            // so later tests see it unset.
            System.setProperty("qmc.param.inspect_std_cfg.entry_operate_check", "true");
            grid.selectRows(0);
            // With row 0 referenced, both delete and insert are refused and the row count stays 2.
            assertEquals(false, view.invokeOperation("deleteentry"));
            assertEquals(false, view.invokeOperation("insertentry"));
            assertEquals(2, model.getEntryRowCount("entryentity"));
            assertTrue(view.getNotifications().contains("检验方案PRO-JOIN已引用该检验标准进行联合检验设置，无法插入行。"));
            assertTrue(view.getNotifications().stream().anyMatch(n -> n.startsWith("检验方案PRO-JOIN已引用该检验标准进行联合检验设置，不允许")));
            // Row 1 is not referenced by the scheme, so deleting it succeeds.
            grid.selectRows(1);
            assertEquals(true, view.invokeOperation("deleteentry"));
            assertEquals(1, model.getEntryRowCount("entryentity"));
            // With the check off, insert and delete on the referenced row both go through.
            System.setProperty("qmc.param.inspect_std_cfg.entry_operate_check", "false");
            grid.selectRows(0);
            assertEquals(true, view.invokeOperation("insertentry"));
            assertEquals(true, view.invokeOperation("deleteentry"));
            assertEquals(1, model.getEntryRowCount("entryentity"));
        } finally {
            System.clearProperty("qmc.param.inspect_std_cfg.entry_operate_check");
        }
    }

    @Test
    void importFindsBaseDataAndWarnsRowByRow() {
        DynamicObject org = InspectProBasePluginTest.save(InspectProBasePluginTest.make("bos_org", "ORG1"));
        DynamicObject item = InspectProBasePluginTest.make("qcbd_inspectionitems", "IMP1");
        item.set("createorg", org);
        InspectProBasePluginTest.save(item);
        // Row 0 names base data by number. Row 1 has a non-numeric spec and limits out of order.
        // Row 2 has a spec and limits but no match flag.
        String json = "{createorg:{number:'ORG1'},entryentity:["
                + "{checkitems:{number:'IMP1'},normtype:'B',matchflag:{number:'≠'},specvalue:'good'},"
                + "{normtype:'A',matchflag:{number:'[ ]'},specvalue:'x1',topvalue:1,downvalue:2},"
                + "{normtype:'A',specvalue:'3',topvalue:5,downvalue:1}]}";
        StandInView view = open();
        ImportDataEventArgs result = view.importData(JSONObject.parseObject(json));
        IDataModel model = view.getModel();
        // checkitems is found by number IMP1 and matchflag by its number.
        assertEquals(item.getPkValue(), ((DynamicObject) model.getValue("checkitems", 0)).getPkValue());
        assertEquals(flag("≠"), ((DynamicObject) model.getValue("matchflag", 0)).getPkValue());
        assertEquals("good", model.getValue("specvalue", 0));
        assertFalse(result.getCancelMessages().containsKey(0));
        // Row 1 gets both warnings, spec first and then limits; these import texts use a
        // full-width comma, unlike the messages given while editing.
        List<String> warnings = result.getCancelMessages().get(1);
        assertEquals(List.of("指标类型为定量时，标准值只能录入数值。", "上限值须大于下限值，请重新输入上限值。"), warnings);
        assertTrue(model.getValue("specvalue", 1) == null || "".equals(model.getValue("specvalue", 1)));
        // Row 2 has no match flag, so its spec and limits are cleared without any warning.
        assertNull(model.getValue("specvalue", 2));
        assertNull(model.getValue("topvalue", 2));
        assertNull(model.getValue("downvalue", 2));
        assertFalse(result.getCancelMessages().containsKey(2));
    }

    @Test
    void importBlanksANonNumericValueWithoutCopyingTheFocusedRow() {
        StandInView view = open();
        // Row 0 with the valid "45.500" and row 1 of type B come before row 2, whose "12mm" is
        // blanked and warned about.
        ImportDataEventArgs result = view.importData(JSONObject.parseObject("{createorg:{number:'O1'},entryentity:[{normtype:'A',matchflag:{number:'[ ]'},specvalue:'45.500'},"
                + "{normtype:'B',specvalue:'good'},{normtype:'A',matchflag:{number:'[ ]'},specvalue:'12mm'}]}"));
        assertTrue(result.getCancelMessages().get(2).contains("指标类型为定量时，标准值只能录入数值。"));
        assertTrue(view.getModel().getValue("specvalue", 2) == null || "".equals(view.getModel().getValue("specvalue", 2)));
    }

}
