/*
 * Drives the qcbd_inspectpro form through StandInView to check how it reacts to edits, lookups and
 * operations. Each test starts from an empty StandInStore, so records saved by save, make and
 * route exist only for that test. route builds a routing whose process rows are valid for a set
 * time. vis condenses the visibility of the two material columns into a two-character code.
 * numbers turns a lookup's filters into the set of record numbers they match. Tests open a new
 * scheme with open, or reopen a saved one through a BillShowParameter carrying its primary key.
 */
package kd.qmc.qcbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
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
    /**
     * Milliseconds in one day (24 * 60 * 60 * 1000 = 86400000), used to place each process row's
     * validity window.
     */
    static final long DAY = 86400000L;

    @BeforeEach
    void emptyStore() {
        // Clearing before each test keeps records saved by one test out of the lookups and loads
        // of the next.
        StandInStore.clear();
    }

    /**
     * Stores the object and hands the same instance back, so it can be set straight into a field.
     */
    static DynamicObject save(DynamicObject obj) {
        StandInStore.save(new DynamicObject[]{obj});
        return obj;
    }

    static DynamicObject make(String entity, String number) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("number", number);
        return obj;
    }

    /** Process rows {checktype, operationno, firstcheck}, valid a day around now + shift. */
    static DynamicObject route(String number, long shift, Object[]... procs) {
        DynamicObject route = make("qcbd_qmcroute", number);
        for (Object[] proc : procs) {
            DynamicObject row = route.getDynamicObjectCollection("processentry").addNew();
            row.set("checktype", proc[0]);
            row.set("operationno", proc[1]);
            row.set("firstcheck", proc[2]);
            // Each row gets its own saved operation, numbered "OP" plus its operation number (for
            // example "OP20" for operation 20), so a test can tell which row was copied.
            row.set("operation", save(make("bd_operation", "OP" + proc[1])));
            // The row is valid from one day before to one day after now + shift. With shift 0 it
            // covers the present; with shift 2 * DAY it starts one day ahead and so is not valid
            // yet.
            row.set("entryvaliddate", new Date(System.currentTimeMillis() + shift - DAY));
            row.set("entryinvaliddate", new Date(System.currentTimeMillis() + shift + DAY));
        }
        return save(route);
    }

    /**
     * Opens a new, unsaved scheme; no primary key is given.
     */
    static StandInView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("qcbd_inspectpro");
        return StandInView.open(parameter);
    }

    @Test
    void newSchemeShowsMaterialColumnsAndGetsPresetDimensions() {
        StandInView view = open();
        // A new scheme shows the material column and hides the category column.
        assertEquals("01", vis(view));
        Set<Object> dimens = new HashSet<>();
        Set<Object> pkids = new HashSet<>();
        // Collects the base data id and the pkid of each preset match-dimension row.
        for (DynamicObject row : view.getModel().getDataEntity().getDynamicObjectCollection("promatchdimen")) {
            dimens.add(row.get("fbasedataid_id"));
            pkids.add(row.getLong("pkid"));
        }
        assertEquals(Set.of(1615104834913007616L, 1599303399160004608L), dimens);
        // Two distinct non-zero pkids show that each preset row got its own key rather than 0.
        assertEquals(2, pkids.size());
        assertFalse(pkids.contains(0L));
    }

    @Test
    void visibilityFollowsSetupTypesOfAllRows() {
        StandInView view = open();
        IDataModel model = view.getModel();
        // Setting setup type B on row 0 clears the material already chosen there and switches the
        // row to category.
        model.setValue("materielid", save(make("bd_material", "M1")), 0);
        model.setValue("setuptype", "B", 0);
        assertEquals(null, model.getValue("materielid", 0));
        assertEquals("10", vis(view));
        // Visibility is the union over all rows: the new row brings the material column back while
        // row 0 still needs category, giving "11".
        model.createNewEntryRow("entryentity");
        assertEquals("11", vis(view));
        // After row 0 is deleted, only the new row remains, and it needs just the material column.
        model.deleteEntryRow("entryentity", 0);
        assertEquals("01", vis(view));
        // Setup type C clears the category and needs neither column, so both are hidden.
        model.setValue("materieltype", save(make("bd_materialgroup", "G1")), 0);
        model.setValue("setuptype", "C", 0);
        assertEquals(null, model.getValue("materieltype", 0));
        assertEquals("00", vis(view));
        model.createNewEntryRow("entryentity");
        model.setValue("setuptype", "B", 0);
        model.getDataEntity().set("number", "P1");
        // Saving and reopening by primary key checks that visibility is rebuilt from the stored
        // rows (B on row 0 plus a row of the default type) and that the first row is current.
        view.invokeOperation("save");
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId("qcbd_inspectpro");
        bill.setPkId(model.getDataEntity().getPkValue());
        StandInView loaded = StandInView.open(bill);
        assertEquals("11", vis(loaded));
        assertEquals(0, loaded.getModel().getEntryCurrentRowIndex("entryentity"));
    }

    @Test
    void matchDimensionsAreChosenInTheirLookup() {
        StandInView view = open();
        // Row -1 addresses the header-level promatchdimen field; its lookup lists
        // qcbd_pro_matchdimen records.
        assertEquals("qcbd_pro_matchdimen", view.lookup("promatchdimen", -1).getBillFormId());
        view.choose("promatchdimen", -1, 1599303399160004608L);
        DynamicObjectCollection dimens = view.getModel().getDataEntity().getDynamicObjectCollection("promatchdimen");
        // Only the first row is checked, and choosing raises no notification.
        assertEquals(List.of(1599303399160004608L), List.of(dimens.get(0).get("fbasedataid_id")));
        assertEquals(List.of(), view.getNotifications());
    }

    @Test
    void reopenedSchemeShowsItsStandardAsStoredNow() {
        DynamicObject std = make("qcbd_inspectstd", "S1");
        std.getDynamicObjectCollection("entryentity").addNew().set("specvalue", "1");
        save(std);
        StandInView view = open();
        view.getModel().setValue("inspectstd", std, 0);
        view.getModel().setValue("joininspectflag", true, 0);
        view.invokeOperation("save");
        // The standard is changed after the scheme was saved. The "7" seen on reopening can
        // therefore come only from reading the standard again, not from the value saved with the
        // scheme.
        DynamicObject changed = BusinessDataServiceHelper.loadSingle(std.getPkValue(), "qcbd_inspectstd");
        changed.getDynamicObjectCollection("entryentity").get(0).set("specvalue", "7");
        save(changed);
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId("qcbd_inspectpro");
        bill.setPkId(view.getModel().getDataEntity().getPkValue());
        assertEquals("7", StandInView.open(bill).getModel().getValue("specvalue", 0));
    }

    /** Category, then material: 1 shown. */
    static String vis(StandInView view) {
        // Example: category hidden and material shown gives "01".
        return (view.isVisible("materieltype") ? "1" : "0") + (view.isVisible("materielid") ? "1" : "0");
    }

    @Test
    void qrouteFillsFromFirstInspectionProcessAndClears() {
        IDataModel model = open().getModel();
        // processseq is set first so the test can later see that clearing qroute clears it too.
        model.setValue("processseq", "S", 0);
        // R1 has a 1012 row flagged firstcheck and two 1013 rows. The fields are filled from the
        // first 1013 row (operation 20), not from the firstcheck row 10 or the later row 30.
        model.setValue("qroute", route("R1", 0, new Object[]{"1012", "10", true}, new Object[]{"1013", "20", false},
                new Object[]{"1013", "30", false}), 0);
        assertEquals("20", model.getValue("operationno", 0));
        assertEquals("OP20", ((DynamicObject) model.getValue("oproperation", 0)).getString("number"));
        // R2 has no 1013 row, so the route is kept but the operation number and operation are
        // emptied.
        model.setValue("qroute", route("R2", 0, new Object[]{"1012", "10", true}), 0);
        assertEquals("R2", ((DynamicObject) model.getValue("qroute", 0)).getString("number"));
        assertEquals(null, model.getValue("operationno", 0));
        assertEquals(null, model.getValue("oproperation", 0));
        // Clearing the route also clears processseq.
        model.setValue("qroute", null, 0);
        assertEquals(null, model.getValue("operationno", 0));
        assertEquals(null, model.getValue("oproperation", 0));
        assertEquals(null, model.getValue("processseq", 0));
    }

    @Test
    void itemsRebuildFromStandardWhileJoinInspectIsOn() {
        DynamicObject std = make("qcbd_inspectstd", "S1");
        DynamicObjectCollection rows = std.getDynamicObjectCollection("entryentity");
        rows.addNew().set("specvalue", "1");
        rows.addNew().set("specvalue", "2");
        save(std);
        IDataModel model = open().getModel();
        model.setValue("inspectstd", std, 0);
        // Choosing a standard alone copies nothing while joininspectflag is off.
        assertEquals(0, model.getEntryRowCount("subprojentry"));
        model.setValue("joininspectflag", true, 0);
        DynamicObjectCollection items = model.getEntryEntity("subprojentry");
        assertEquals(2, items.size());
        assertEquals("2", items.get(1).get("specvalue"));
        // Each copied item keeps the pk of its standard entry row in stdentryid.
        assertEquals(rows.get(1).getPkValue(), items.get(1).get("stdentryid"));
        model.setValue("inspectstd", null, 0);
        assertEquals(0, model.getEntryRowCount("subprojentry"));
        // With the flag still on, choosing the standard again refills both items.
        model.setValue("inspectstd", std, 0);
        assertEquals(2, model.getEntryRowCount("subprojentry"));
        model.setValue("joininspectflag", false, 0);
        assertEquals(0, model.getEntryRowCount("subprojentry"));
    }

    @Test
    void lookupsFilterUsersByOrgAndRoutesByBusinessType() {
        DynamicObject org = make("bos_org", "O1");
        // The org takes the id of the request context's org, so the user lookups filter against
        // it.
        org.set("id", RequestContext.get().getOrgId());
        save(org);
        DynamicObject user = make("bos_user", "U1");
        // Only U1 has a department row pointing at the current org; U2 has none and must be
        // filtered out.
        user.getDynamicObjectCollection("entryentity").addNew().set("dpt", org);
        save(user);
        save(make("bos_user", "U2"));
        StandInView view = open();
        IDataModel model = view.getModel();
        for (String field : new String[]{"inspectuser", "joininspector"}) {
            assertEquals(Set.of("U1"), numbers("bos_user", view.lookup(field, 0)));
        }

        // A has a 1013 row, B a firstcheck 1012 row and C neither. D has a firstcheck 1013 row
        // that becomes valid only one day from now.
        route("A", 0, new Object[]{"1013", "10", false});
        route("B", 0, new Object[]{"1012", "10", true});
        route("C", 0, new Object[]{"1012", "10", false});
        route("D", 2 * DAY, new Object[]{"1013", "10", true});
        model.createNewEntryRow("entryentity");
        // The lookup for row 1 carries the callback action "qroute", writeoperationno true and
        // start row 1.
        ListShowParameter list = view.lookup("qroute", 1);
        assertEquals("qroute", list.getCloseCallBack().getActionId());
        assertEquals(true, list.getCustomParam("writeoperationno"));
        assertEquals(1, (int) list.getCustomParam("startRow"));
        // Without a business type, the lookup lists routes that are valid now and have either a
        // 1013 row or a firstcheck row: A and B, but not C or D.
        assertEquals(Set.of("A", "B"), numbers("qcbd_qmcroute", list));
        // Business type QCPP-003 narrows the list to routes with a firstcheck row, and QCPP-001 to
        // routes with a 1013 row.
        model.setValue("biztypeid", save(make("bd_biztype", "QCPP-003")));
        assertEquals(Set.of("B"), numbers("qcbd_qmcroute", view.lookup("qroute", 0)));
        model.setValue("biztypeid", save(make("bd_biztype", "QCPP-001")));
        assertEquals(Set.of("A"), numbers("qcbd_qmcroute", view.lookup("qroute", 0)));
    }

    @Test
    void rowNavigationStopsAtTheEndsAndRefusedValuesGoBack() {
        StandInView view = open();
        IDataModel model = view.getModel();
        model.createNewEntryRow("entryentity");
        // The entry has two rows and starts at row 0. Previous fails, next moves to row 1 and a
        // second next fails; each failure adds a notification.
        assertEquals(false, view.invokeOperation("previousentry"));
        assertEquals(true, view.invokeOperation("nextentry"));
        assertEquals(1, model.getEntryCurrentRowIndex("entryentity"));
        assertEquals(false, view.invokeOperation("nextentry"));
        assertEquals(List.of("已经是第一行。", "已经是最后一行。"), view.getNotifications());

        int item = model.createNewEntryRow("subprojentry");
        int joined = model.createNewEntryRow("subprojentry");
        // Only the joined item accepts a joindept; the value set on the plain item is taken back
        // to null.
        model.setValue("isjoininspect", true, joined);
        DynamicObject org = save(make("bos_org", "O1"));
        model.setValue("joindept", org, item);
        model.setValue("joindept", org, joined);
        assertEquals(null, model.getValue("joindept", item));
        assertEquals(org, model.getValue("joindept", joined));

        // Clearing the match dimensions is refused, and the two preset rows come back.
        model.setValue("promatchdimen", null);
        assertEquals(2, ((List<?>) model.getValue("promatchdimen")).size());
        // The submit operation's msg parameter ends up as the newest notification.
        view.invokeOperation("submit", Map.of("msg", "ok"));
        assertEquals("ok", view.getNotifications().get(view.getNotifications().size() - 1));
    }

    @Test
    void businessTypeQcp001KeepsOutsourcedProcessOthersClearIt() {
        IDataModel model = open().getModel();
        // Business type QCP-001 keeps wstrspro, while QCPP-003 clears it.
        model.setValue("wstrspro", "W", 0);
        model.setValue("biztypeid", save(make("bd_biztype", "QCP-001")));
        assertEquals("W", model.getValue("wstrspro", 0));
        model.setValue("biztypeid", save(make("bd_biztype", "QCPP-003")));
        assertEquals(null, model.getValue("wstrspro", 0));
    }

    /**
     * Loads the number of every record of the entity that passes all of the lookup's list filters,
     * so a test can compare what the lookup offers by number.
     */
    static Set<Object> numbers(String entity, ListShowParameter list) {
        Set<Object> numbers = new HashSet<>();
        for (DynamicObject obj : BusinessDataServiceHelper.load(entity, "number",
                list.getListFilterParameter().getQFilters().toArray(new QFilter[0]))) {
            numbers.add(obj.getString("number"));
        }
        return numbers;
    }
}
