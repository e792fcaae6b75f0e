package kd.qmc.qcbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.StandInView;
import kd.bos.form.control.CodeEdit;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.StandInStore;

class BizTypeAndBadDealTest {

    static DynamicObject save(String entity, Object id, String number) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        if (id != null) {
            obj.set("id", id);
        }
        obj.set("number", number);
        StandInStore.save(new DynamicObject[]{obj});
        return obj;
    }

    static StandInView open(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return StandInView.open(parameter);
    }

    @Test
    void selectBillNeedsSourceTypeThenListCloseWritesNumbersAndKeys() {
        StandInView view = open("qcbd_biztypetest");
        view.click("selectbill");
        assertTrue(view.getNotifications().contains("请选择来源单据类型。"));
        assertTrue(view.getChildren().isEmpty());

        save("bos_entityobject", "bd_biztype", "bd_biztype");
        Object a = save("bd_biztype", null, "A").getPkValue();
        Object b = save("bd_biztype", null, "B").getPkValue();
        view.getModel().setValue("srcbilltype", "bd_biztype");
        view.click("selectbill");
        StandInView list = view.getChildren().get(0);
        list.selectListRows(null, a, b, a);
        list.returnDataToParent(((BillList) list.getControl("billlistap")).getSelectedRows());
        list.close();
        assertEquals("A;B", view.getModel().getValue("selectbill"));
        String ids = view.getPageCache().get("idcache");
        assertEquals(2, ids.split(";").length);
        assertTrue(ids.contains(String.valueOf(a)) && ids.contains(String.valueOf(b)));

        assertTrue(view.invokeOperation("donothing") != Boolean.FALSE);
        String text = ((CodeEdit) view.getControl("codeeditap")).getText();
        assertTrue(text.contains(String.valueOf(a)) && text.contains(String.valueOf(b)), text);

        view.getModel().setValue("selectbill", "X");
        assertNull(view.getPageCache().get("idcache"));
        view.getPageCache().put("idcache", "1");
        view.getModel().setValue("srcbilltype", null);
        assertNull(view.getModel().getValue("selectbill"));
        assertNull(view.getPageCache().get("idcache"));
    }

    @Test
    void doNothingWithoutSelectionIsCancelled() {
        StandInView view = open("qcbd_biztypetest");
        assertEquals(false, view.invokeOperation("donothing"));
        assertTrue(view.getNotifications().contains("请选择要执行的数据。"));
    }
}
