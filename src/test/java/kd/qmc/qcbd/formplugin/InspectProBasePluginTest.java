package kd.qmc.qcbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.StandInView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.StandInStore;

class InspectProBasePluginTest {

    static DynamicObject save(DynamicObject obj) {
        StandInStore.save(new DynamicObject[]{obj});
        return obj;
    }

    static DynamicObject make(String entity, String number) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("number", number);
        return obj;
    }

    /** A route with process rows: each is {checktype, operationno, firstcheck}. */
    static DynamicObject route(String number, Object[]... procs) {
        DynamicObject route = make("qcbd_qmcroute", number);
        for (Object[] proc : procs) {
            DynamicObject row = route.getDynamicObjectCollection("processentry").addNew();
            row.set("checktype", proc[0]);
            row.set("operationno", proc[1]);
            row.set("firstcheck", proc[2]);
            row.set("operation", save(make("bd_operation", "OP" + proc[1])));
            row.set("entryvaliddate", new Date(System.currentTimeMillis() - 86400000L));
            row.set("entryinvaliddate", new Date(System.currentTimeMillis() + 86400000L));
        }
        return save(route);
    }

    static StandInView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("qcbd_inspectpro");
        return StandInView.open(parameter);
    }

    @Test
    void newSchemeShowsMaterialColumnsAndGetsPresetDimensions() {
        StandInView view = open();
        assertTrue(view.isVisible("materielid") && view.isVisible("materielname"));
        assertFalse(view.isVisible("materieltype") || view.isVisible("materieltypename"));
        Set<Object> dimens = new HashSet<>();
        Set<Object> pkids = new HashSet<>();
        for (DynamicObject row : view.getModel().getDataEntity().getDynamicObjectCollection("promatchdimen")) {
            dimens.add(row.get("fbasedataid_id"));
            pkids.add(row.get("pkid"));
            assertEquals("qcbd_pro_matchdimen", row.getDynamicObject("fbasedataid").getDataEntityType().getName());
        }
        assertEquals(Set.of(1615104834913007616L, 1599303399160004608L), dimens);
        assertEquals(2, pkids.size());
        assertFalse(pkids.contains(0L) || pkids.contains(null));
    }

    @Test
    void visibilityFollowsSetupTypesOfAllRows() {
        StandInView view = open();
        IDataModel model = view.getModel();
        model.setValue("materielid", save(make("bd_material", "M1")), 0);
        model.setValue("setuptype", "B", 0);
        assertEquals(null, model.getValue("materielid", 0));
        assertEquals("10", vis(view));
        int row = model.createNewEntryRow("entryentity");
        assertEquals("11", vis(view));
        model.setValue("materieltype", save(make("bd_materialgroup", "G1")), row);
        model.setValue("setuptype", "C", row);
        assertEquals(null, model.getValue("materieltype", row));
        model.setValue("setuptype", "C", 0);
        assertEquals("00", vis(view));
        model.deleteEntryRow("entryentity", 1);
        model.createNewEntryRow("entryentity");
        assertEquals("01", vis(view));

        model.setValue("setuptype", "B", 0);
        model.getDataEntity().set("number", "P1");
        view.invokeOperation("save");
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId("qcbd_inspectpro");
        bill.setPkId(model.getDataEntity().getPkValue());
        StandInView loaded = StandInView.open(bill);
        assertEquals("11", vis(loaded));
        assertEquals(0, loaded.getModel().getEntryCurrentRowIndex("entryentity"));
    }

    /** Category columns then material columns, "1" for shown. */
    static String vis(StandInView view) {
        assertEquals(view.isVisible("materieltype"), view.isVisible("materieltypename"));
        assertEquals(view.isVisible("materielid"), view.isVisible("materielname"));
        return (view.isVisible("materieltype") ? "1" : "0") + (view.isVisible("materielid") ? "1" : "0");
    }

    @Test
    void qrouteFillsFromFirstInspectionProcessAndClears() {
        StandInView view = open();
        IDataModel model = view.getModel();
        DynamicObject route = route("R1", new Object[]{"1012", "10", true}, new Object[]{"1013", "20", false},
                new Object[]{"1013", "30", false});
        model.setValue("processseq", "S", 0);
        model.setValue("qroute", route, 0);
        assertEquals("20", model.getValue("operationno", 0));
        assertEquals(route.getDynamicObjectCollection("processentry").get(1).getDynamicObject("operation").getPkValue(),
                ((DynamicObject) model.getValue("oproperation", 0)).getPkValue());
        model.setValue("qroute", null, 0);
        assertEquals(null, model.getValue("operationno", 0));
        assertEquals(null, model.getValue("oproperation", 0));
        assertEquals(null, model.getValue("processseq", 0));
    }
}
