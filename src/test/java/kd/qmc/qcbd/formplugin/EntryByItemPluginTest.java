/*
 * Tests the qcbd_entrybyitem form, opened as a child of a qcbd_inspectbill that has two inspection
 * items, three samples and two measured values for item u1. They check which item opens for the
 * rowIndex parameter, and which measure column shows for the item's norm type. They also check how
 * values are judged A or B, how the sample chooser changes the sample list, that nextitem and
 * previtem keep entered values, and that btnok writes judgements back to the bill and closes.
 */
package kd.qmc.qcbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.StandInView;

class EntryByItemPluginTest {

    /** A bill with item u1 (type A, "[ ]" 1..2, measured on samples 12 then 11) and u2 (type B, "=" ok), samples 11..13. */
    static StandInView open(int rowIndex, String billStatus) {
        // ADDNEW status, so only the bill status decides whether the page is editable.
        return open(rowIndex, billStatus, OperationStatus.ADDNEW);
    }

    static StandInView open(int rowIndex, String billStatus, OperationStatus status) {
        FormShowParameter bill = new FormShowParameter();
        bill.setFormId("qcbd_inspectbill");
        StandInView parent = StandInView.open(bill);
        IDataModel pm = parent.getModel();
        pm.setValue("billstatus", billStatus);
        item(pm, "u1", "A", "[ ]", null);
        item(pm, "u2", "B", "=", "ok");
        // Sample ids 11 to 13 are numbered S1 to S3.
        for (long id = 11; id <= 13; id++) {
            int row = pm.createNewEntryRow("subsampleresentity");
            pm.setValue("samplenumid", id, row);
            pm.setValue("samplenum", "S" + (id - 10), row);
        }
        // Only u1 has measured values, on samples 12 then 11, and the expected sample lists for u1
        // keep that order.
        for (long id : new long[]{12, 11}) {
            int row = pm.createNewEntryRow("submeasuredvalentity");
            pm.setValue("projuuid", "u1", row);
            pm.setValue("exmapleid", id, row);
        }
        FormShowParameter p = new FormShowParameter();
        p.setFormId("qcbd_entrybyitem");
        p.setCustomParam("isInsp", true);
        p.setCustomParam("rowIndex", rowIndex);
        p.setStatus(status);
        parent.showForm(p);
        // The entry form is the bill's first child view.
        return parent.getChildren().get(0);
    }

    static void item(IDataModel pm, String uuid, String normType, String flag, String spec) {
        int row = pm.createNewEntryRow("inspsubentity");
        pm.setValue("uquuid", uuid, row);
        pm.setValue("normtype", normType, row);
        // matchflag takes the id of the qcbd_matchflag record with that number.
        pm.setValue("matchflag", InspecStandardBasePluginTest.flag(flag), row);
        pm.setValue("specvalue", spec, row);
        // Every item gets limits 1 and 2, so with "[ ]" 1.5 is inside the range and 2.5 is outside
        // it.
        pm.setValue("downvalue", BigDecimal.ONE, row);
        pm.setValue("topvalue", new BigDecimal(2), row);
    }

    static List<Long> sampleIds(IDataModel model) {
        return model.getEntryEntity("sampentity_t").stream().map(x -> x.getLong("samplenumid_t")).collect(Collectors.toList());
    }

    @Test
    void opensTheItemAtRowIndex() {
        StandInView view = open(0, "A");
        IDataModel model = view.getModel();
        assertEquals("u1", model.getValue("uquuid_t", 0));
        // u1 lists only its measured samples in entry order; u2, which has none, lists all three
        // samples.
        assertEquals(Arrays.asList(12L, 11L), sampleIds(model));
        // Type A shows the numeric column measuredval_rat_t and hides the text column.
        assertTrue(view.isVisible("measuredval_rat_t"));
        assertFalse(view.isVisible("measuredval_deter_t"));
        // Bill status A leaves projentity_t editable, while status B below locks it.
        assertTrue(view.isEnable("projentity_t"));

        StandInView second = open(1, "B");
        assertEquals("u2", second.getModel().getValue("uquuid_t", 0));
        assertEquals(Arrays.asList(11L, 12L, 13L), sampleIds(second.getModel()));
        assertTrue(second.isVisible("measuredval_deter_t"));
        assertFalse(second.isEnable("projentity_t"));
    }

    @Test
    void pageOpenedToViewStaysLockedAfterMoving() {
        StandInView view = open(0, "A", OperationStatus.VIEW);
        assertFalse(view.isEnable("projentity_t"));
        // Moving to another item must not make a page opened in view status editable.
        view.invokeOperation("nextitem");
        assertEquals("u2", view.getModel().getValue("uquuid_t", 0));
        assertFalse(view.isEnable("projentity_t"));
        assertFalse(view.isEnable("advconap1"));
    }

    @Test
    void judgesMeasuredValuesByStrategy() {
        StandInView view = open(0, "A");
        IDataModel model = view.getModel();
        model.setValue("measuredval_rat_t", new BigDecimal("1.5"), 0);
        // 1.5 lies within [1, 2] and is judged A; 2.5 is judged B, with no notification.
        assertEquals("A", model.getValue("measuredval_judge_t", 0));
        model.setValue("measuredval_rat_t", new BigDecimal("2.5"), 0);
        assertEquals("B", model.getValue("measuredval_judge_t", 0));
        assertTrue(view.getNotifications().isEmpty());

        view.invokeOperation("nextitem");
        // u2 is type B with "=" and spec "ok", so matching text is judged A and other text B.
        model.setValue("measuredval_deter_t", "ok", 0);
        assertEquals("A", model.getValue("measuredval_judge_t", 0));
        model.setValue("measuredval_deter_t", "bad", 0);
        assertEquals("B", model.getValue("measuredval_judge_t", 0));

        // A sample row added by hand is still judged, but gives one notification.
        int row = model.createNewEntryRow("sampentity_t");
        model.setValue("measuredval_deter_t", "ok", row);
        assertEquals("A", model.getValue("measuredval_judge_t", row));
        assertEquals(1, view.getNotifications().size());
    }

    @Test
    void chooserAddsAndRemovesSamples() {
        StandInView view = open(0, "A");
        IDataModel model = view.getModel();
        view.click("samplenum_t");
        StandInView chooser = view.getChildren().get(0);
        assertEquals("qcbd_insp_sampchse", chooser.getFormShowParameter().getFormId());
        Map<Long, String> chosen = new HashMap<>();
        chosen.put(13L, "S3");
        chosen.put(12L, "S2");
        Map<String, Object> ret = new HashMap<>();
        // The return data copies the chooser's format: a takesamp flag and a map from sample id to
        // sample number.
        ret.put("takesamp", "true");
        ret.put("sampIdMap", chosen);
        chooser.returnDataToParent(ret);
        chooser.close();
        // Choosing 12 and 13 replaces u1's list, so sample 11 drops out.
        assertEquals(Arrays.asList(12L, 13L), sampleIds(model));
        assertEquals("S3", model.getValue("samplenum_t", 1));

        view.invokeOperation("nextitem");
        assertEquals("u2", model.getValue("uquuid_t", 0));
        // The chosen samples carry over to the next item.
        assertEquals(Arrays.asList(12L, 13L), sampleIds(model));

        // Clearing a row's sample number removes that sample from the list.
        model.setValue("samplenum_t", "", 0);
        assertEquals(Arrays.asList(13L), sampleIds(model));
    }

    @Test
    void saveThenMoveKeepsEnteredValues() {
        StandInView view = open(0, "A");
        IDataModel model = view.getModel();
        // Row 1 of u1 is sample 11.
        model.setValue("measuredval_rat_t", new BigDecimal("1.8"), 1);
        view.invokeOperation("nextitem");
        assertEquals("u2", model.getValue("uquuid_t", 0));
        // nextitem on the last item stays on u2, and previtem stops at u1 in the same way.
        view.invokeOperation("nextitem");
        assertEquals("u2", model.getValue("uquuid_t", 0));
        view.invokeOperation("previtem");
        view.invokeOperation("previtem");
        assertEquals("u1", model.getValue("uquuid_t", 0));
        assertEquals(Arrays.asList(12L, 11L), sampleIds(model));
        // compareTo is used so a change in scale does not fail the check.
        assertEquals(0, new BigDecimal("1.8").compareTo((BigDecimal) model.getValue("measuredval_rat_t", 1)));
        assertEquals("A", model.getValue("measuredval_judge_t", 1));
    }

    @Test
    void confirmWritesJudgedValuesOfBothItemsBackToTheBill() {
        StandInView view = open(0, "A");
        IDataModel model = view.getModel();
        model.setValue("measuredval_rat_t", new BigDecimal("2.5"), 1);
        view.invokeOperation("nextitem");
        model.setValue("measuredval_deter_t", "ok", 0);
        view.invokeOperation("btnok");
        assertTrue(view.isClosed());
        List<String> judged = view.getParentView().getModel().getEntryEntity("submeasuredvalentity").stream()
                .filter(x -> x.get("measuredval_judge") != null)
                .map(x -> x.getString("projuuid") + "/" + x.getLong("exmapleid") + "/" + x.get("measuredval_judge")).collect(Collectors.toList());
        // Only judged rows are kept: u1 on sample 11 (2.5 gives B) and u2 on sample 11 ("ok" gives
        // A), in the bill's entry order.
        assertEquals(Arrays.asList("u1/11/B", "u2/11/A"), judged);
    }
}
