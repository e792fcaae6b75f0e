/*
 * Tests for the qcbd_biztypetest form and the qcbd_baddeal bill. On the first form, a source type
 * is chosen and selectbill opens a list. The rows returned from that list become a ";"-joined
 * number text and an "idcache" page-cache entry of keys, and donothing shows its answer as pretty
 * JSON keyed by record id. The bad-deal tests split a material row, then check how quantities are
 * shared and how new row ids map back to saved rows in the "billIdNewSeqSaveSeqMap" page cache.
 * Records are saved through KsqlSchemeTest's save helper.
 */
package kd.qmc.qcbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.qmc.qcbd.formplugin.KsqlSchemeTest.save;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.StandInView;
import kd.bos.form.control.CodeEdit;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.StandInStore;

class BizTypeAndBadDealTest {

    /**
     * Opens a form by id with no status or custom parameters.
     */
    static StandInView open(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return StandInView.open(parameter);
    }

    /** Picks the rows a, b, a in the list that selectbill opens, and closes it. */
    static StandInView selectTwoBills(Object[] pks) {
        // selectbill is clicked first with no source type, so it must notify and open no child
        // view.
        StandInView view = open("qcbd_biztypetest");
        view.click("selectbill");
        assertTrue(view.getNotifications().contains("请选择来源单据类型。"));
        assertTrue(view.getChildren().isEmpty());

        // The bos_entityobject record for bd_biztype is saved before it serves as a source type,
        // then two business types numbered A and B are saved.
        save("bos_entityobject", "bd_biztype", "bd_biztype");
        pks[0] = save("bd_biztype", null, "A").getPkValue();
        pks[1] = save("bd_biztype", null, "B").getPkValue();
        // pks[0] is picked twice so that the form's handling of a duplicate pick is covered.
        return pick(view, "bd_biztype", pks[0], pks[1], pks[0]);
    }

    /** Picks the records in the list of the source type that selectbill opens, and closes it. */
    static StandInView pick(StandInView view, String srcBillType, Object... pks) {
        view.getModel().setValue("srcbilltype", srcBillType);
        view.click("selectbill");
        // The list just opened by selectbill is the last child of the view.
        StandInView list = view.getChildren().get(view.getChildren().size() - 1);
        list.selectListRows(null, pks);
        // The list's selected rows go back to the parent before the list closes.
        list.returnDataToParent(((BillList) list.getControl("billlistap")).getSelectedRows());
        list.close();
        return view;
    }

    @Test
    void selectBillNeedsSourceTypeThenListCloseWritesNumbersAndKeysWithoutDuplicates() {
        Object[] pks = new Object[2];
        StandInView view = selectTwoBills(pks);
        // Picking A, B, A gives "A;B": the duplicate drops and the first-pick order stays.
        assertEquals("A;B", view.getModel().getValue("selectbill"));
        // idcache is compared as a set, so the test does not fix the order of keys there.
        assertEquals(new HashSet<>(Arrays.asList(pks[0].toString(), pks[1].toString())),
                new HashSet<>(Arrays.asList(view.getPageCache().get("idcache").split(";"))));
    }

    @Test
    void doNothingSendsTheSelectedRecordsAndPrettyPrintsTheAnswer() {
        Object[] pks = new Object[2];
        StandInView view = selectTwoBills(pks);
        // Comparing against false accepts any result except a cancelled operation.
        assertNotEquals(false, view.invokeOperation("donothing"));
        String text = ((CodeEdit) view.getControl("codeeditap")).getText();
        // A newline in the text is how the pretty printing is checked.
        assertTrue(text.contains("\n"), text);
        assertEquals(new HashSet<>(Arrays.asList(pks[0].toString(), pks[1].toString())), JSON.parseObject(text).keySet());
    }

    @Test
    void doNothingAnswersEachSchemeItsBusinessTypeNumber() {
        save("bos_entityobject", "qcbd_inspectpro", "qcbd_inspectpro");
        // The third scheme gets no business type, so its expected answer is null.
        String[] bizTypes = {"BT-PUR", "BT-PRD", null};
        Object[] pks = new Object[3];
        for (int i = 0; i < 3; i++) {
            DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("qcbd_inspectpro");
            scheme.set("number", "QP-00" + (i + 1));
            scheme.set("biztypeid", bizTypes[i] == null ? null : save("bd_biztype", null, bizTypes[i]));
            StandInStore.save(new DynamicObject[]{scheme});
            pks[i] = scheme.getPkValue();
        }
        StandInView view = pick(open("qcbd_biztypetest"), "qcbd_inspectpro", pks);
        view.invokeOperation("donothing");
        Map<String, Object> answer = JSON.parseObject(((CodeEdit) view.getControl("codeeditap")).getText());
        for (int i = 0; i < 3; i++) {
            // With a null expected value, a key missing from the answer passes too, since get
            // returns null either way.
            assertEquals(bizTypes[i], answer.get(pks[i].toString()));
        }
    }

    @Test
    void listRowsWithoutNumbersKeepTheirKeys() {
        save("bos_entityobject", "qcbd_baddeal", "qcbd_baddeal");
        // The bill is saved without a number.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("qcbd_baddeal");
        StandInStore.save(new DynamicObject[]{bill});
        StandInView view = pick(open("qcbd_biztypetest"), "qcbd_baddeal", bill.getPkValue());
        // A record with no number adds nothing to the text, but its key still goes into idcache.
        assertEquals("", view.getModel().getValue("selectbill"));
        assertEquals(bill.getPkValue().toString(), view.getPageCache().get("idcache"));
    }

    @Test
    void doNothingWithoutSelectionIsCancelled() {
        StandInView view = open("qcbd_biztypetest");
        // With nothing selected, donothing returns false and gives a notification.
        assertEquals(false, view.invokeOperation("donothing"));
        assertTrue(view.getNotifications().contains("请选择要执行的数据。"));
    }

    @Test
    void changingSourceTypeEmptiesSelectionAndCacheAndChangingSelectionEmptiesCache() {
        StandInView view = open("qcbd_biztypetest");
        // idcache is seeded by hand so the test can see it cleared.
        view.getPageCache().put("idcache", "1");
        view.getModel().setValue("selectbill", "X");
        assertNull(view.getPageCache().get("idcache"));

        save("bos_entityobject", "bd_biztype", "bd_biztype");
        view.getPageCache().put("idcache", "1");
        view.getModel().setValue("srcbilltype", "bd_biztype");
        // A new source type clears both the selected text and idcache.
        assertNull(view.getModel().getValue("selectbill"));
        assertNull(view.getPageCache().get("idcache"));
    }

    /**
     * Saves a bad-deal bill with one material row (id 100, material M1, the given unqualified and
     * base quantities; unqualified is null when qty is null) and opens it as a bill.
     */
    static StandInView badDeal(String qty, String baseQty) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("qcbd_baddeal");
        DynamicObject row = bill.getDynamicObjectCollection("materialentry").addNew();
        row.set("id", 100L);
        row.set("materielid", save("bd_material", null, "M1"));
        row.set("unqualiqty", qty == null ? null : new BigDecimal(qty));
        row.set("baseqty", new BigDecimal(baseQty));
        StandInStore.save(new DynamicObject[]{bill});
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("qcbd_baddeal");
        parameter.setPkId(bill.getPkValue());
        return StandInView.open(parameter);
    }

    @Test
    void splitShareQuantityAtTheSourceScaleRestOnSourceBaseQuantityInRatio() {
        StandInView view = badDeal("10", "20");
        // Splitting row 0 into two new rows inserts them at rows 1 and 2.
        assertEquals(Arrays.asList(1, 2), view.splitEntryRow("materialentry", 0, 2));
        // Worked numbers: each new row gets 10/3 at the source's scale of 0, which is 3, and the
        // source keeps the rest, 10-3-3=4. Base quantities follow the 20:10 ratio, giving 8, 6, 6.
        String[] qty = {"4", "3", "3"};
        String[] baseQty = {"8", "6", "6"};
        for (int i = 0; i < 3; i++) {
            assertEquals(new BigDecimal(qty[i]), view.getModel().getValue("unqualiqty", i));
            assertEquals(new BigDecimal(baseQty[i]), view.getModel().getValue("baseqty", i));
            assertEquals("M1", ((DynamicObject) view.getModel().getValue("materielid", i)).getString("number"));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void splitOfASplitRowMapsItsNewRowToTheFirstSavedRow() {
        StandInView view = badDeal("10", "10");
        List<Integer> first = view.splitEntryRow("materialentry", 0, 1);
        // The row made by the first split is split again.
        List<Integer> second = view.splitEntryRow("materialentry", first.get(0), 1);
        long id200 = ((DynamicObject) view.getModel().getEntryEntity("materialentry").get(first.get(0))).getLong("id");
        long id300 = ((DynamicObject) view.getModel().getEntryEntity("materialentry").get(second.get(0))).getLong("id");
        // Every split row gets its own new id, different from the saved row 100.
        assertTrue(id200 != 100L && id300 != 100L && id200 != id300);
        Map<Long, Map<Long, Long>> cache = (Map<Long, Map<Long, Long>>) SerializationUtils.deSerializeFromBase64(
                view.getPageCache().get("billIdNewSeqSaveSeqMap"));
        Map<Long, Long> map = cache.get((Long) view.getModel().getValue("id"));
        // Both new rows lead back to saved row 100, including the one split from a row that was
        // itself new.
        assertEquals(Long.valueOf(100L), map.get(id200));
        assertEquals(Long.valueOf(100L), map.get(id300));
    }

    @Test
    @SuppressWarnings("unchecked")
    void splitOfAnUnsavedRowMapsItsNewRowToTheSourceRowsNewId() {
        StandInView view = badDeal("10", "10");
        // The source row is added in the form and never saved.
        int src = view.getModel().createNewEntryRow("materialentry");
        view.getModel().setValue("materielid", view.getModel().getValue("materielid", 0), src);
        view.getModel().setValue("unqualiqty", new BigDecimal("4"), src);
        view.getModel().setValue("baseqty", new BigDecimal("4"), src);
        int added = view.splitEntryRow("materialentry", src, 1).get(0);
        long srcId = ((DynamicObject) view.getModel().getEntryEntity("materialentry").get(src)).getLong("id");
        long newId = ((DynamicObject) view.getModel().getEntryEntity("materialentry").get(added)).getLong("id");
        Map<Long, Map<Long, Long>> cache = (Map<Long, Map<Long, Long>>) SerializationUtils.deSerializeFromBase64(
                view.getPageCache().get("billIdNewSeqSaveSeqMap"));
        // The unsaved source row already has a nonzero id, and the new row maps to that id.
        assertNotEquals(0L, srcId);
        assertEquals(Long.valueOf(srcId), cache.get((Long) view.getModel().getValue("id")).get(newId));
    }

    @Test
    void splitOfARowWithoutQuantityIsRefused() {
        // Unqualified quantity is null and base quantity is 0.
        StandInView view = badDeal(null, "0");
        // The refusal returns no rows, adds none, and gives exactly one notification.
        assertTrue(view.splitEntryRow("materialentry", 0, 2).isEmpty());
        assertEquals(1, view.getModel().getEntryRowCount("materialentry"));
        assertEquals(List.of("未填写数量，拆分行数量金额等字段无法计算。"), view.getNotifications());
    }
}
