/*
 * Exercises the forms that build and use field-selection schemes. qcbd_ksqlscheme and
 * qcbd_schemetoconfig list the fields of a main entity and its entries, the scheme list picks a
 * scheme for a config row, and qcbd_ksqtool_show displays generated text. open saves the sample
 * entity object before each form opens, so the code SAMPLE resolves. rows renders each entry row
 * as caption, tag and entity, adding ",x" when ticked, so tests can compare whole field lists and
 * their ticks.
 */
package kd.qmc.qcbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StandInView;
import kd.bos.form.control.CodeEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.StandInStore;

class KsqlSchemeTest {

    static final String SAMPLE = "qcbd_ksqlsample";

    /**
     * When id is null no id is set before saving. Otherwise the given id is used, as for the
     * sample entity object, whose id equals its number.
     */
    static DynamicObject save(String entity, Object id, String number) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        if (id != null) {
            obj.set("id", id);
        }
        obj.set("number", number);
        StandInStore.save(new DynamicObject[]{obj});
        return obj;
    }

    static StandInView open(String formId, String key, Object value) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        if (key != null) {
            parameter.setCustomParam(key, value);
        }
        // Saving the entity object on every open keeps it present whichever form a test opens
        // first.
        save("bos_entityobject", SAMPLE, SAMPLE);
        return StandInView.open(parameter);
    }

    /** The scheme list as the menu opens it, filtered to the sample entity. */
    static StandInView schemeList() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("qcbd_schemetoconfig");
        // The entity code in this filter is what a new bill opened from the list receives as
        // entryObjectCode.
        parameter.getListFilterParameter().setFilter(new kd.bos.orm.query.QFilter("entryobject", "in", SAMPLE));
        return StandInView.open(parameter);
    }

    static List<String> rows(IDataModel model) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : model.getEntryEntity("entryentity")) {
            // Example: "数量,qty,entryentity,x" for the ticked quantity field of the entry.
            rows.add(row.getString("srcfieldtagname") + "," + row.getString("srcfieldtag") + "," + row.getString("identification")
                    + (row.getBoolean("select") ? ",x" : ""));
        }
        return rows;
    }

    @Test
    void schemeBillEntryObjectPickFillsRowsKeepsFlagsAndTicksIdRows() {
        StandInView view = open("qcbd_ksqlscheme", null, null);
        IDataModel model = view.getModel();
        // Picking the entity fills six rows: three main-entity fields and three entry fields.
        model.setValue("entryobject", SAMPLE);
        // no "_lk" entity rows, no "material_id" row; "id" (three characters or fewer) stays
        assertEquals(Arrays.asList("id,id," + SAMPLE, "物料,material," + SAMPLE, "备注,remark," + SAMPLE,
                "id,id,entryentity", "seq,seq,entryentity", "数量,qty,entryentity"), rows(model));
        model.setValue("select", true, 5);
        // Export adds no id ticks; only the row ticked by hand is marked.
        assertTrue(view.invokeOperation("exportfiled") != Boolean.FALSE);
        assertEquals("数量,qty,entryentity,x", rows(model).get(5));
        assertEquals(1, rows(model).stream().filter(r -> r.endsWith(",x")).count());
        // Saving this form ticks the id row of the entry, which has a ticked field, but not the
        // main id row, since no main field is ticked.
        view.invokeOperation("save");
        assertEquals("id,id,entryentity,x", rows(model).get(3));
        assertEquals("id,id," + SAMPLE, rows(model).get(0));
        // Clearing the entity gives the notification.
        model.setValue("entryobject", null);
        assertTrue(view.getNotifications().contains("请选择主实体对象。"));
    }

    @Test
    void schemeToConfigBuildsOnOpenAndTicksIdRowsOnSubmitOnly() {
        StandInView view = open("qcbd_schemetoconfig", "entryObjectCode", SAMPLE);
        IDataModel model = view.getModel();
        // Opening with entryObjectCode builds the same six rows without any edit.
        assertEquals(6, rows(model).size());
        model.setValue("select", true, 1);
        // On this form, save leaves the id rows alone; only submit ticks them.
        view.invokeOperation("save");
        assertEquals("id,id," + SAMPLE, rows(model).get(0));
        view.invokeOperation("submit");
        // The ticked main material row makes submit tick the main id row. The entry id row stays
        // unticked because no entry field is ticked.
        assertEquals("id,id," + SAMPLE + ",x", rows(model).get(0));
        assertEquals("id,id,entryentity", rows(model).get(3));
    }

    @Test
    void submitTicksTheIdRowOfEachEntityWithAFieldOfTheSameCaption() {
        String bill = KsqlToolTest.entityObject(KsqlToolTest.BILL).getString("number");
        StandInView view = open("qcbd_schemetoconfig", "entryObjectCode", bill);
        IDataModel model = view.getModel();
        // Both quantity rows share a caption, one on the main entity and one on the entry, and
        // submit ticks the id rows of both.
        model.setValue("select", true, rows(model).indexOf("数量,qty," + bill));
        model.setValue("select", true, rows(model).indexOf("数量,entryqty,entryentity"));
        view.invokeOperation("submit");
        assertTrue(rows(model).contains("id,id," + bill + ",x"), rows(model).toString());
        assertTrue(rows(model).contains("id,id,entryentity,x"), rows(model).toString());
    }

    @Test
    void noEntryObjectGivesTheError() {
        StandInView bill = open("qcbd_ksqlscheme", null, null);
        // Both forms refuse exportfiled without an entity and answer with different message texts.
        assertEquals(false, bill.invokeOperation("exportfiled"));
        assertTrue(bill.getNotifications().contains("请选择主实体对象。"));
        StandInView config = open("qcbd_schemetoconfig", null, null);
        assertEquals(false, config.invokeOperation("exportfiled"));
        assertTrue(config.getNotifications().contains("请选择“主实体对象”。"));
        // An unknown entity code already gives that single notification when the form opens.
        StandInView unknown = open("qcbd_schemetoconfig", "entryObjectCode", "nosuchentity");
        assertEquals(List.of("请选择“主实体对象”。"), unknown.getNotifications());
    }

    @Test
    void pickerReturnsOneSchemeToTheConfigAndRefusesTwo() {
        Object a = save("qcbd_schemetoconfig", null, "A").getPkValue();
        Object b = save("qcbd_schemetoconfig", null, "B").getPkValue();
        StandInView config = open("qcbd_ksqlscheme_config", null, null);
        IDataModel model = config.getModel();
        int row = model.createNewEntryRow("entryentity");
        // The row's lowentryobject is SAMPLE, and selectschemeone opens the scheme list for the
        // current row.
        model.setValue("lowentryobject", SAMPLE, row);
        model.setEntryCurrentRowIndex("entryentity", row);
        config.invokeOperation("selectschemeone");
        StandInView list = config.getChildren().get(0);
        // Opened as a picker, the list hides the delete, disable and management items and shows
        // determinedata.
        for (String item : new String[]{"tbldel", "tbldisable", "baritemap", "bar_manage"}) {
            assertFalse(list.isVisible(item), item);
        }
        assertTrue(list.isVisible("determinedata"));
        // Two selected rows are refused with a notification and the list stays open. A single row
        // closes the list and writes its scheme into the row's lowksqlschemeid.
        list.selectListRows(null, a, b);
        list.invokeOperation("determinedata");
        assertTrue(list.getNotifications().contains("设置默认只能单行操作。"));
        assertFalse(list.isClosed());
        list.selectListRows(null, b);
        list.invokeOperation("determinedata");
        assertTrue(list.isClosed());
        assertEquals(b, ((DynamicObject) model.getValue("lowksqlschemeid", row)).getPkValue());
    }

    @Test
    void listFromTheMenuHidesDetermineAndOpensBillWithTheEntityCode() {
        StandInView list = schemeList();
        // Opened from the menu, the list is the other way round: determinedata is hidden and
        // delete is shown.
        assertFalse(list.isVisible("determinedata"));
        assertTrue(list.isVisible("tbldel"));
        // A null pk opens a new bill, which gets the entity code from the list filter and builds
        // the six rows.
        StandInView opened = list.showBill(null);
        assertEquals(SAMPLE, opened.getFormShowParameter().getCustomParam("entryObjectCode"));
        assertEquals(6, rows(opened.getModel()).size());
    }

    @Test
    void savedSchemeOpenedFromTheListKeepsItsTicks() {
        StandInView form = open("qcbd_schemetoconfig", "entryObjectCode", SAMPLE);
        form.getModel().setValue("select", true, 1);
        // Ticks the main material row and the entry quantity row, then saves.
        form.getModel().setValue("select", true, 5);
        form.invokeOperation("save");
        List<String> stored = rows(form.getModel());
        StandInView opened = schemeList().showBill(form.getModel().getDataEntity().getPkValue());
        // Reopened through the list, the rows and ticks match what was saved. Exactly two ticks
        // remain, because save added no id ticks.
        assertEquals(stored, rows(opened.getModel()));
        assertEquals(2, stored.stream().filter(r -> r.endsWith(",x")).count());
    }

    @Test
    void resultViewShowsTextAndTranslateOpensModal() {
        StandInView view = open("qcbd_ksqtool_show", "allResult", "select 1;");
        assertEquals("select 1;", ((CodeEdit) view.getControl("ksqltext")).getText());
        // translate opens the translation form modally at 1200 by 900 pixels.
        view.click("translate");
        FormShowParameter trans = view.getChildren().get(0).getFormShowParameter();
        assertEquals("bos_frame_ksqltrans", trans.getFormId());
        assertEquals(ShowType.Modal, trans.getOpenStyle().getShowType());
        assertEquals("1200px", trans.getOpenStyle().getInlineStyleCss().getWidth());
        assertEquals("900px", trans.getOpenStyle().getInlineStyleCss().getHeight());
        assertEquals("KSQL翻译工具。", trans.getCaption());
    }
}
