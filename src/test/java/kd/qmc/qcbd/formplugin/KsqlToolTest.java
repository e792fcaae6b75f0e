package kd.qmc.qcbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.StandInView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.StandInStore;

class KsqlToolTest {

    static StandInView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("qcbd_ksqltool");
        return StandInView.open(parameter);
    }

    static Object scheme(boolean withEntity) {
        DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        entity.set("id", "qcbd_ksqlscheme");
        entity.set("number", "qcbd_ksqlscheme");
        StandInStore.save(new DynamicObject[]{entity});
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("qcbd_ksqlscheme");
        scheme.set("number", "S" + withEntity);
        if (withEntity) {
            scheme.set("entryobject", entity);
        }
        return StandInStore.save(new DynamicObject[]{scheme})[0];
    }

    @Test
    void tenantCheckRefusesTheButtons() {
        StandInView view = open();
        view.click("oneksql");
        assertTrue(view.getNotifications().contains("当前环境无权限。"));
        assertTrue(view.getChildren().isEmpty());
    }

    @Test
    void schemeFillsEntityAndEntityFillsTables() {
        StandInView view = open();
        IDataModel model = view.getModel();
        model.setValue("dataid", "1");
        model.setValue("ksqlschemeid", scheme(true));
        DynamicObject entity = (DynamicObject) model.getValue("entryobjectid");
        assertEquals("qcbd_ksqlscheme", entity.getString("number"));
        assertNull(model.getValue("dataid"));
        model.setValue("ksqlschemeid", scheme(false));
        assertTrue(view.getNotifications().contains("请检查导出方案是否正确。"));
    }
}
