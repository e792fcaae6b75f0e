/*
 * Tests how pdm_route process routes are copied into qcbd_qmcroute and then used.
 * RouteEventService turns save, audit and delete events into creating, updating and deleting
 * quality routes. Once permission is granted, the manager list's synroute button opens a rule form
 * and syncs the routes its filter selects. The qroute lookup on qcbd_inspectpro copies chosen
 * process rows into that form's entry rows. Helpers build two-row pdm routes in StandInStore and
 * sync them. The store and the kd.perm.granted property are reset after every test, so each test
 * starts empty and without permission.
 */
package kd.qmc.qcbd.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.StandInView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.StandInStore;
import kd.qmc.qcbd.formplugin.basedata.RouteEventService;
import kd.qmc.qcbd.formplugin.task.SynRouteTask;

class RouteTest {
    /**
     * Name of the process entry; pdm_route and qcbd_qmcroute both use it, and the list selection
     * uses it too.
     */
    static final String E = "processentry";

    /**
     * Without this, the permission granted in syncRefusedThenGrantedRunsJobAndShowsResult and the
     * routes saved by one test would reach the next test and throw off the route counts.
     */
    @AfterEach
    void clear() {
        System.clearProperty("kd.perm.granted");
        StandInStore.clear();
    }

    /**
     * Saves an empty record only to get a valid primary key to reference.
     */
    static Object save(String entity) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        StandInStore.save(new DynamicObject[]{obj});
        return obj.getPkValue();
    }

    static DynamicObject pdmRoute(String number) {
        DynamicObject route = BusinessDataServiceHelper.newDynamicObject("pdm_route");
        route.set("number", number);
        // Two process rows: row 10 has no operation or workshop and row 20 has both, so tests can
        // see references copied as well as left empty; parent becomes P10 or P20.
        for (String no : new String[]{"10", "20"}) {
            DynamicObject row = route.getDynamicObjectCollection(E).addNew();
            row.set("operationno", no);
            row.set("parent", "P" + no);
            row.set("operationdesc", "d" + no);
            row.set("operation", "20".equals(no) ? save("bd_operation") : null);
            row.set("productionworkshop", "20".equals(no) ? save("bos_org") : null);
        }
        StandInStore.save(new DynamicObject[]{route});
        return route;
    }

    static DynamicObject[] qroutes() {
        return BusinessDataServiceHelper.load("qcbd_qmcroute", "id", null);
    }

    static List<DynamicObject> rows(DynamicObject obj) {
        return obj.getDynamicObjectCollection(E);
    }

    /**
     * Event id 5 is what handleEvent returns, and the business keys are the route pks as text.
     */
    static EntityEvent event(String operation, DynamicObject... routes) {
        return new EntityEvent(5L, "pdm_route", operation, Arrays.stream(routes).map(r -> r.getPkValue().toString()).collect(Collectors.toList()));
    }

    static DynamicObject synced(DynamicObject route) {
        // A save event creates or refreshes the quality route, which is then found by srcrouteid.
        new RouteEventService().handleEvent(event("save", route));
        DynamicObject qroute = BusinessDataServiceHelper.loadSingle("qcbd_qmcroute", new QFilter[]{new QFilter("srcrouteid", "=", route.getPkValue())});
        // checktype 1013 is set only on the quality side, so a later update can be checked for
        // keeping it.
        rows(qroute).get(0).set("checktype", "1013");
        StandInStore.save(new DynamicObject[]{qroute});
        return qroute;
    }

    static StandInView pickList(boolean parentRow) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("qcbd_inspectpro");
        StandInView parent = StandInView.open(p);
        // This is the lookup for field qroute on entry row 0. The parentrow parameter tells the
        // list to write into that row instead of filling rows from the start.
        ListShowParameter list = parent.lookup("qroute", 0);
        if (parentRow) {
            list.getCustomParams().put("parentrow", 0);
        }
        parent.showForm(list);
        return parent.getChildren().get(0);
    }

    static StandInView managerList() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("qcbd_qmcroute");
        return StandInView.open(p);
    }

    @Test
    void pickWithParentRowWritesThatRow() {
        DynamicObject qroute = synced(pdmRoute("R1"));
        DynamicObject e20 = rows(qroute).get(1);
        StandInView list = pickList(true);
        // Clicking OK with nothing selected leaves the row's qroute empty.
        list.click("btnok");
        DynamicObject row = list.getParentView().getModel().getEntryRowEntity("entryentity", 0);
        assertNull(row.get("qroute"));

        list.selectListRows(E, e20.getPkValue());
        list.click("btnok");
        assertEquals(qroute.getPkValue(), row.getDynamicObject("qroute").getPkValue());
        assertEquals("P20", row.get("processseq"));
        assertEquals("20", row.get("operationno"));
        // The operation lands in oproperation, and srcopentryid passes from the quality row to the
        // target row.
        assertEquals(e20.getLong("operation"), row.getLong("oproperation"));
        assertEquals(e20.getLong("productionworkshop"), row.getLong("productionworkshop"));
        assertEquals("d20", row.get("operationdesc"));
        assertEquals(e20.get("srcopentryid"), row.get("srcopentryid"));

        list.selectListRows(E, rows(qroute).get(0).getPkValue());
        // A double click on row 10 overwrites the same target row, and its empty operation and
        // workshop come across as null.
        list.listRowDoubleClick();
        assertEquals("10", row.get("operationno"));
        assertNull(row.get("oproperation"));
        assertNull(row.get("productionworkshop"));
    }

    @Test
    void pickFromStartRowFillsOneRowPerProcessEntry() {
        DynamicObject qroute = synced(pdmRoute("R1"));
        // R2 is synced as well, so only the selection decides which route's rows are used.
        synced(pdmRoute("R2"));
        StandInView list = pickList(false);
        IDataModel parent = list.getParentView().getModel();
        list.selectListRows(E, rows(qroute).stream().map(DynamicObject::getPkValue).toArray());
        list.click("btnok");
        // Without parentrow, each selected process row fills one entry row, in the order 10 then
        // 20.
        assertEquals(2, parent.getEntryRowCount("entryentity"));
        for (int i = 0; i < 2; i++) {
            DynamicObject row = parent.getEntryRowEntity("entryentity", i);
            assertEquals(qroute.getPkValue(), row.getDynamicObject("qroute").getPkValue());
            assertEquals(i == 0 ? "10" : "20", row.get("operationno"));
        }
    }

    @Test
    void syncRefusedThenGrantedRunsJobAndShowsResult() {
        pdmRoute("R1");
        pdmRoute("R2");
        pdmRoute("R3");
        StandInView list = managerList();
        list.itemClick("toolbarap", "synroute");
        // Without the permission, a notification appears and no rule form opens.
        assertTrue(list.getNotifications().contains("无“手工同步工艺路线”权限，请联系管理员。"));
        assertTrue(list.getChildren().isEmpty());

        // Grants the permission the synroute button checks, for the rest of this test only,
        // because clear() removes it afterwards.
        System.setProperty("kd.perm.granted", "47156aff000000ac");

        list.itemClick("toolbarap", "synroute");
        StandInView rule = list.getChildren().get(0);
        assertEquals("qcbd_synrouterule", rule.getFormShowParameter().getFormId());
        // The rule form returns a filter for R1 and R2, so R3 is left out. Closing the form starts
        // the sync and opens the result form with the lists checked below.
        rule.returnDataToParent(new QFilter("number", "in", Arrays.asList("R1", "R2")));
        rule.close();

        StandInView result = list.getChildren().get(1);
        assertEquals("qcbd_synresult", result.getFormShowParameter().getFormId());
        Map<String, Object> shown = result.getFormShowParameter().getCustomParams();
        assertEquals(Arrays.asList("R1", "R2"), shown.get("successNumbers"));
        assertEquals(2, ((List<?>) shown.get("successPkList")).size());
        assertTrue(((List<?>) shown.get("failResult")).isEmpty());
        assertEquals(2, qroutes().length);
    }

    @Test
    void failingTaskGivesErrMsg() {
        SynRouteTask task = new SynRouteTask();
        // A filter that is not valid JSON makes the task report success as false with a non-empty
        // errMsg instead of throwing.
        task.execute(null, Collections.singletonMap("filter", "{not json"));
        assertEquals(false, task.getCustomData().get("success"));
        assertFalse(task.getCustomData().get("errMsg").toString().isEmpty());

    }

    @Test
    void eventsCreateThenUpdateThenDelete() {
        DynamicObject r1 = pdmRoute("R1");
        DynamicObject r2 = pdmRoute("R2");
        RouteEventService service = new RouteEventService();
        // One event can carry several routes, and the call returns the event id.
        assertEquals(5L, service.handleEvent(event("save", r1, r2)));
        // Repeats the save for r1; the count of 2 below shows that this adds no second quality
        // route.
        DynamicObject q1 = synced(r1);
        // route_procentryid holds the pk of the source process row.
        assertEquals(rows(r1).get(0).getPkValue(), rows(q1).get(0).get("route_procentryid"));

        r1.set("name", "renamed");
        // After r1 is renamed and loses row 20, an audit event updates the existing quality route
        // in place.
        rows(r1).remove(1);
        StandInStore.save(new DynamicObject[]{r1});
        service.handleEvent(event("audit", r1));
        assertEquals(2, qroutes().length);
        DynamicObject updated = BusinessDataServiceHelper.loadSingle(q1.getPkValue(), "qcbd_qmcroute");
        assertEquals("renamed", updated.get("name"));
        assertEquals(1, rows(updated).size());
        // The remaining row still has checktype 1013, so the update keeps values set on the
        // quality side.
        assertEquals("1013", rows(updated).get(0).get("checktype"));

        // A delete event carrying both routes removes both quality routes.
        service.handleEvent(event("delete", r1, r2));
        assertEquals(0, qroutes().length);
    }
}
